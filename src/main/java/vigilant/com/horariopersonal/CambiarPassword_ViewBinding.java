/*
 * Connects CambiarPassword's annotated fields to views in its layout and sends clicks on the
 * confirm button to confirmar. The one-argument constructor searches the activity's decor view.
 * unbind clears every field and the click listener and may be called only once.
 */
package vigilant.com.horariopersonal;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CambiarPassword_ViewBinding implements Unbinder {
  private CambiarPassword target;

  private View btConfirmarView;

  public CambiarPassword_ViewBinding(CambiarPassword target) {
    this(target, target.getWindow().getDecorView());
  }

  public CambiarPassword_ViewBinding(final CambiarPassword target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type, with a
    // message naming the field.
    target.passActual = Utils.findRequiredViewAsType(source, R.id.passActual, "field 'passActual'", EditText.class);
    target.passNueva = Utils.findRequiredViewAsType(source, R.id.passNueva, "field 'passNueva'", EditText.class);
    target.passNueva2 = Utils.findRequiredViewAsType(source, R.id.passNueva2, "field 'passNueva2'", EditText.class);
    target.errorMsg = Utils.findRequiredViewAsType(source, R.id.errorMsg, "field 'errorMsg'", TextView.class);
    target.errorMsg2 = Utils.findRequiredViewAsType(source, R.id.errorMsg2, "field 'errorMsg2'", TextView.class);
    target.errorActual = Utils.findRequiredViewAsType(source, R.id.errorActual, "field 'errorActual'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btConfirmar, "field 'btConfirmar' and method 'confirmar'");
    target.btConfirmar = Utils.castView(view, R.id.btConfirmar, "field 'btConfirmar'", Button.class);
    // Kept so unbind can remove the listener after the target's fields are cleared.
    btConfirmarView = view;
    // DebouncingOnClickListener filters clicks that arrive in quick succession, so a double tap
    // does not call confirmar twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmar();
      }
    });
  }

  @Override
  public void unbind() {
    CambiarPassword target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.passActual = null;
    target.passNueva = null;
    target.passNueva2 = null;
    target.errorMsg = null;
    target.errorMsg2 = null;
    target.errorActual = null;
    target.btConfirmar = null;

    btConfirmarView.setOnClickListener(null);
    btConfirmarView = null;
  }
}
