/*
 * Binds the views of a NuevoEventoCalendario screen to that activity's fields, and later releases
 * them. A constructor looks up fifteen views by id under a root view, casts each one to its
 * field's type and stores it in the target. unbind clears the same fields. Binding must run after
 * the layout is set, and each binding can be unbound only once.
 */
package vigilant.com.horariopersonal;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NuevoEventoCalendario_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets this to null, which marks the binding as
   * cleared.
   */
  private NuevoEventoCalendario target;

  /**
   * Searches from the window's decor view, so every id is looked up across the whole activity
   * window. The layout must already be set on the window, or the lookups fail.
   */
  public NuevoEventoCalendario_ViewBinding(NuevoEventoCalendario target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws if the id is absent under source or the view is not of the requested class.
   * The quoted field name is the label shown in that error.
   */
  public NuevoEventoCalendario_ViewBinding(NuevoEventoCalendario target, View source) {
    this.target = target;

    target.linearCompleto = Utils.findRequiredViewAsType(source, R.id.linearCompleto, "field 'linearCompleto'", LinearLayout.class);
    target.linearParcial = Utils.findRequiredViewAsType(source, R.id.linearParcial, "field 'linearParcial'", LinearLayout.class);
    target.radioCompleto = Utils.findRequiredViewAsType(source, R.id.radioCompleto, "field 'radioCompleto'", RadioButton.class);
    target.radioParcial = Utils.findRequiredViewAsType(source, R.id.radioParcial, "field 'radioParcial'", RadioButton.class);
    target.spinnerTipo = Utils.findRequiredViewAsType(source, R.id.spinnerTipo, "field 'spinnerTipo'", Spinner.class);
    target.editFechaInicio = Utils.findRequiredViewAsType(source, R.id.editFechaInicio, "field 'editFechaInicio'", EditText.class);
    target.editFechaFin = Utils.findRequiredViewAsType(source, R.id.editFechaFin, "field 'editFechaFin'", EditText.class);
    target.editDesde = Utils.findRequiredViewAsType(source, R.id.editDesde, "field 'editDesde'", EditText.class);
    target.editHasta = Utils.findRequiredViewAsType(source, R.id.editHasta, "field 'editHasta'", EditText.class);
    target.editFecha = Utils.findRequiredViewAsType(source, R.id.editFecha, "field 'editFecha'", EditText.class);
    target.editDuracion = Utils.findRequiredViewAsType(source, R.id.editDuracion, "field 'editDuracion'", EditText.class);
    target.editObservaciones = Utils.findRequiredViewAsType(source, R.id.editObservaciones, "field 'editObservaciones'", EditText.class);
    target.listaAdjuntos = Utils.findRequiredViewAsType(source, R.id.listaAdjuntos, "field 'listaAdjuntos'", ListView.class);
    target.btAtras = Utils.findRequiredViewAsType(source, R.id.btAtras, "field 'btAtras'", ImageView.class);
    target.btInsertar = Utils.findRequiredViewAsType(source, R.id.btInsertar, "field 'btInsertar'", Button.class);
  }

  @Override
  public void unbind() {
    // Copying target to a local and nulling the field before clearing the views makes a second
    // unbind throw IllegalStateException instead of repeating the work.
    NuevoEventoCalendario target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linearCompleto = null;
    target.linearParcial = null;
    target.radioCompleto = null;
    target.radioParcial = null;
    target.spinnerTipo = null;
    target.editFechaInicio = null;
    target.editFechaFin = null;
    target.editDesde = null;
    target.editHasta = null;
    target.editFecha = null;
    target.editDuracion = null;
    target.editObservaciones = null;
    target.listaAdjuntos = null;
    target.btAtras = null;
    target.btInsertar = null;
  }
}
