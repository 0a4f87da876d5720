/*
 * Blocks entry until the user accepts a privacy policy, with the acceptance stored in Sesion. If
 * acceptance is already stored, onCreate moves at once to PermissionsActivity and finishes.
 * Otherwise the confirm button stays disabled until the privacy checkbox is ticked. confirmar then
 * records the acceptance and moves on the same way.
 */
package vigilant.com.horariopersonal;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import vigilant.com.auxlib.Sesion;

public class Privacidad extends AppCompatActivity {

    private CheckBox cbPrivacidad, cbPublicidad;
    private Button btConfirmar;

    private Sesion sesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacidad);

        cbPrivacidad = findViewById(R.id.cbPrivacidad);
        cbPublicidad = findViewById(R.id.cbPublicidad);
        btConfirmar = findViewById(R.id.btConfirmar);

        // The button starts disabled, and the listener below keeps it in step with the checkbox,
        // so confirmar can run only after the box is ticked.
        btConfirmar.setEnabled(false);

        // The checkbox text is HTML with a link. Without the LinkMovementMethod set next, tapping
        // the link would do nothing.
        cbPrivacidad.setText(Html.fromHtml("Entiendo y acepto la <a href='https://privacy.example/docs/politica-app.pdf'>política de privacidad</a> y el tratamiento de mis datos personales con las finalidades mencionadas."));

        cbPrivacidad.setMovementMethod(LinkMovementMethod.getInstance());

        cbPrivacidad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(cbPrivacidad.isChecked()){
                    btConfirmar.setEnabled(true);
                }else{
                    btConfirmar.setEnabled(false);
                }
            }
        });

        sesion = Sesion.GetInstance(Privacidad.this);

        // The views are built before this check, so the layout is created briefly even when
        // acceptance is already stored. finish keeps this screen out of the back stack.
        if(sesion.aceptadaPrivacidad()){
            // Ya se ha aceptado la privacidad, continuar
            Intent intent = new Intent(Privacidad.this, PermissionsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void confirmar(View view){
        // Acceptance is stored before moving on, so later launches skip this screen through the
        // check in onCreate.
        sesion.setAceptadaPrivacidad(true);

        Intent intent = new Intent(Privacidad.this, PermissionsActivity.class);
        startActivity(intent);
        finish();
    }

}
