/*
 * Connects Login's annotated fields and click methods to its views. The constructor looks up each
 * view by id and assigns it, then routes clicks on the serial number label to cambiarNumeroSerie
 * and on the login button to preLogin. unbind reverses this exactly once, clearing the fields and
 * removing the listeners.
 */
package vigilant.com.horariopersonal;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class Login_ViewBinding implements Unbinder {
  private Login target;

  private View nserieTvView;
  private View btLoginView;

  public Login_ViewBinding(Login target) {
    // With only the activity given, its window's decor view is the root searched for the ids.
    this(target, target.getWindow().getDecorView());
  }

  public Login_ViewBinding(final Login target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if a view is missing or of another type, and the quoted text
    // names the field in that error.
    target.campoUsuario = Utils.findRequiredViewAsType(source, R.id.editUser, "field 'campoUsuario'", EditText.class);
    target.campoPassword = Utils.findRequiredViewAsType(source, R.id.editPassword, "field 'campoPassword'", EditText.class);
    // The label is both a bound field and a click target, so a single lookup serves both.
    view = Utils.findRequiredView(source, R.id.nserie_tv, "field 'numeroSerieTV' and method 'cambiarNumeroSerie'");
    target.numeroSerieTV = Utils.castView(view, R.id.nserie_tv, "field 'numeroSerieTV'", TextView.class);
    // The view is kept so that unbind can remove its listener.
    nserieTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cambiarNumeroSerie();
      }
    });
    target.cbPassword = Utils.findRequiredViewAsType(source, R.id.cbPassword, "field 'cbPassword'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btLogin, "method 'preLogin'");
    btLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.preLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Login target = this.target;
    // A second call fails because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.campoUsuario = null;
    target.campoPassword = null;
    target.numeroSerieTV = null;
    target.cbPassword = null;

    nserieTvView.setOnClickListener(null);
    nserieTvView = null;
    btLoginView.setOnClickListener(null);
    btLoginView = null;
  }
}
