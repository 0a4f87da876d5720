/*
 * Binds editNserie for FirstTime from the activity's decor view and clears it on unbind; a second
 * unbind throws IllegalStateException.
 */
package vigilant.com.horariopersonal;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FirstTime_ViewBinding implements Unbinder {
  private FirstTime target;

  public FirstTime_ViewBinding(FirstTime target) {
    this(target, target.getWindow().getDecorView());
  }

  public FirstTime_ViewBinding(FirstTime target, View source) {
    this.target = target;

    // Throws if the layout has no EditText with this id.
    target.editNserie = Utils.findRequiredViewAsType(source, R.id.editNserie, "field 'editNserie'", EditText.class);
  }

  @Override
  public void unbind() {
    FirstTime target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editNserie = null;
  }
}
