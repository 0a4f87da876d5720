/*
 * Connects the fields of a TiempoTrabajado screen to the views in its layout through ButterKnife's
 * Unbinder contract. The constructor looks up each view by resource id, checking that it is
 * present and of the right type, and stores it in the matching field on the target. unbind()
 * reverses this exactly once, dropping the link to the target and then nulling every field.
 * Creating a binding and unbinding it should follow the lifecycle of the target's layout.
 */
package vigilant.com.horariopersonal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TiempoTrabajado_ViewBinding implements Unbinder {
  /**
   * Set while bound; cleared by unbind(), so null means the bindings are already gone.
   */
  private TiempoTrabajado target;

  /**
   * Searches the whole activity window, so it only finds the views once the target's content view
   * has been set.
   */
  public TiempoTrabajado_ViewBinding(TiempoTrabajado target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup fails with an exception if the id is missing from source or the view has another
   * type. So a layout change that drops or retypes a view breaks construction.
   */
  public TiempoTrabajado_ViewBinding(TiempoTrabajado target, View source) {
    this.target = target;

    target.tvEsperadoHoy = Utils.findRequiredViewAsType(source, R.id.tvEsperadoHoy, "field 'tvEsperadoHoy'", TextView.class);
    target.tvEsperadoMes = Utils.findRequiredViewAsType(source, R.id.tvEsperadoMes, "field 'tvEsperadoMes'", TextView.class);
    target.tvEsperadoSem = Utils.findRequiredViewAsType(source, R.id.tvEsperadoSem, "field 'tvEsperadoSem'", TextView.class);
    target.tvSaldoHoy = Utils.findRequiredViewAsType(source, R.id.tvSaldoHoy, "field 'tvSaldoHoy'", TextView.class);
    target.tvSaldoMes = Utils.findRequiredViewAsType(source, R.id.tvSaldoMes, "field 'tvSaldoMes'", TextView.class);
    target.tvSaldoSem = Utils.findRequiredViewAsType(source, R.id.tvSaldoSem, "field 'tvSaldoSem'", TextView.class);
    target.tvRealizadoHoy = Utils.findRequiredViewAsType(source, R.id.tvRealizadoHoy, "field 'tvRealizadoHoy'", TextView.class);
    target.tvRealizadoSem = Utils.findRequiredViewAsType(source, R.id.tvRealizadoSem, "field 'tvRealizadoSem'", TextView.class);
    target.tvRealizadoMes = Utils.findRequiredViewAsType(source, R.id.tvRealizadoMes, "field 'tvRealizadoMes'", TextView.class);
    target.tvDetalles = Utils.findRequiredViewAsType(source, R.id.tvDetalles, "field 'tvDetalles'", TextView.class);
    target.tvEstado = Utils.findRequiredViewAsType(source, R.id.tvEstado, "field 'tvEstado'", TextView.class);
    // Field names and ids need not match: hist_cliente feeds histCliente, and R.id.tipo feeds
    // imgTipo.
    target.histCliente = Utils.findRequiredViewAsType(source, R.id.hist_cliente, "field 'histCliente'", TextView.class);
    target.histStatus = Utils.findRequiredViewAsType(source, R.id.hist_status, "field 'histStatus'", TextView.class);
    target.histHora = Utils.findRequiredViewAsType(source, R.id.hist_hora, "field 'histHora'", TextView.class);
    target.histFecha = Utils.findRequiredViewAsType(source, R.id.hist_fecha, "field 'histFecha'", TextView.class);
    target.imgTipo = Utils.findRequiredViewAsType(source, R.id.tipo, "field 'imgTipo'", ImageView.class);
    target.btDia = Utils.findRequiredViewAsType(source, R.id.btDia, "field 'btDia'", ImageView.class);
    target.btSemana = Utils.findRequiredViewAsType(source, R.id.btSemana, "field 'btSemana'", ImageView.class);
    target.btMes = Utils.findRequiredViewAsType(source, R.id.btMes, "field 'btMes'", ImageView.class);
  }

  @Override
  public void unbind() {
    TiempoTrabajado target = this.target;
    // A second unbind() call fails here rather than nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so later calls are detected even though the local copy is still
    // used below.
    this.target = null;

    // Nulling the fields lets the target stop holding its views once they are no longer in use.
    target.tvEsperadoHoy = null;
    target.tvEsperadoMes = null;
    target.tvEsperadoSem = null;
    target.tvSaldoHoy = null;
    target.tvSaldoMes = null;
    target.tvSaldoSem = null;
    target.tvRealizadoHoy = null;
    target.tvRealizadoSem = null;
    target.tvRealizadoMes = null;
    target.tvDetalles = null;
    target.tvEstado = null;
    target.histCliente = null;
    target.histStatus = null;
    target.histHora = null;
    target.histFecha = null;
    target.imgTipo = null;
    target.btDia = null;
    target.btSemana = null;
    target.btMes = null;
  }
}
