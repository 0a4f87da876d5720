/*
 * Shows a static permissions information screen, titled from the permisosInfo string resource.
 */
package vigilant.com.horariopersonal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InfoPermisos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_permisos);

        this.setTitle(getString(R.string.permisosInfo));
    }



}
