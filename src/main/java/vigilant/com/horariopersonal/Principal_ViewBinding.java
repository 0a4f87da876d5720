/*
 * Binds twelve views of the Principal screen to that activity's fields and clears them again. The
 * constructor finds each id under a root view, casts the view and stores it in the target. unbind
 * sets the same fields to null and may run only once per binding.
 */
package vigilant.com.horariopersonal;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Principal_ViewBinding implements Unbinder {
  private Principal target;

  /**
   * Searches from the decor view, so the layout must already be set on the window before this
   * runs.
   */
  public Principal_ViewBinding(Principal target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Several fields take ids with other names: nombreOperario comes from nombreOperarioTV, ficharIN
   * from fichar_entrada and textEntrada from horaEntrada. Renaming a layout id means changing it
   * here too. A missing id or a view of another class throws, naming the field given in the quoted
   * label.
   */
  public Principal_ViewBinding(Principal target, View source) {
    this.target = target;

    target.nombreClienteTV = Utils.findRequiredViewAsType(source, R.id.nombreClienteTV, "field 'nombreClienteTV'", TextView.class);
    target.nombreOperario = Utils.findRequiredViewAsType(source, R.id.nombreOperarioTV, "field 'nombreOperario'", TextView.class);
    target.ficharIN = Utils.findRequiredViewAsType(source, R.id.fichar_entrada, "field 'ficharIN'", Button.class);
    target.ficharOUT = Utils.findRequiredViewAsType(source, R.id.fichar_salida, "field 'ficharOUT'", Button.class);
    target.ficharFINJORNADA = Utils.findRequiredViewAsType(source, R.id.fichar_finJornada, "field 'ficharFINJORNADA'", Button.class);
    target.fichar = Utils.findRequiredViewAsType(source, R.id.fichar, "field 'fichar'", Button.class);
    target.linearEntrada = Utils.findRequiredViewAsType(source, R.id.linearEntrada, "field 'linearEntrada'", LinearLayout.class);
    target.textEntrada = Utils.findRequiredViewAsType(source, R.id.horaEntrada, "field 'textEntrada'", TextView.class);
    target.imgEntrada = Utils.findRequiredViewAsType(source, R.id.imgEntrada, "field 'imgEntrada'", ImageView.class);
    target.btPendientes = Utils.findRequiredViewAsType(source, R.id.btPendientes, "field 'btPendientes'", Button.class);
    target.imgLogo = Utils.findRequiredViewAsType(source, R.id.imgLogo, "field 'imgLogo'", ImageView.class);
    target.btMensajes = Utils.findRequiredViewAsType(source, R.id.btMensajes, "field 'btMensajes'", Button.class);
  }

  @Override
  public void unbind() {
    // Clearing this.target first makes a repeated unbind throw IllegalStateException instead of
    // clearing the fields twice.
    Principal target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nombreClienteTV = null;
    target.nombreOperario = null;
    target.ficharIN = null;
    target.ficharOUT = null;
    target.ficharFINJORNADA = null;
    target.fichar = null;
    target.linearEntrada = null;
    target.textEntrada = null;
    target.imgEntrada = null;
    target.btPendientes = null;
    target.imgLogo = null;
    target.btMensajes = null;
  }
}
