/*
 * Receives the serial, user and password extras, passes them straight on to FirstTime, and closes
 * itself. onCreate reads the three extras and calls abrirFirstTime at once. The class also handles
 * a permission result for request code 13. On that result it either opens FirstTime the same way
 * or shows a blocking error dialog whose only button closes the activity.
 */
package vigilant.com.horariopersonal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * These stay null when the launching intent lacks them, and are then forwarded as null.
     */
    private String nserieIntent, userIntent, passwordIntent;

    /**
     * The request code matched in onRequestPermissionsResult; results for any other code are
     * ignored.
     */
    private static final int MY_PERMISSION_ACCESS_PHONE = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        if(i != null) {
            nserieIntent = i.getStringExtra("nserie");
            userIntent = i.getStringExtra("user");
            passwordIntent = i.getStringExtra("pass");
        }

        abrirFirstTime();
    }

    private void abrirFirstTime(){
        Intent intent = new Intent(this, FirstTime.class);
        intent.putExtra("nserie", nserieIntent);
        intent.putExtra("user", userIntent);
        intent.putExtra("pass", passwordIntent);

        startActivity(intent);
        // finish removes this screen, so pressing back in FirstTime does not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_PHONE: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    abrirFirstTime();
                } else {
                    // mostrar error
                    mostrarErrorPermisos();
                }
            }
        }
    }

    public void mostrarErrorPermisos(){
        // Because cancelable is false, back or a tap outside cannot close the dialog. The accept
        // button, which finishes the activity, is the only way out.
        new MaterialDialog.Builder(this)
                .content(R.string.error_permisos)
                .title(R.string.error_permisos_title)
                .cancelable(false)
                .icon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

}
