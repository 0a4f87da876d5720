/*
 * Shows and saves three options held in the shared Sesion: the fichaje mode, pedirNovedades and
 * pedirStatus. onCreate copies the stored values into checkboxes. It then hides parts of the
 * screen depending on the session's serial and on another session flag. Otherwise it links the two
 * mode checkboxes so that exactly one is ticked. guardar writes the states back and closes the
 * screen; cambiarPassword opens CambiarPassword.
 */
package vigilant.com.horariopersonal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import vigilant.com.auxlib.Sesion;

public class Opciones extends AppCompatActivity {

    private CheckBox cbModoES, cbModoLibre, cbObservaciones, cbPedirEstado;
    private LinearLayout linearModoFichaje;
    private Sesion sesion;
    private String nserie;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferencias);

        sesion = Sesion.GetInstance(Opciones.this);

        // Obtener referencias a los elementos de la UI
        cbModoES = findViewById(R.id.cbModoES);
        cbModoLibre = findViewById(R.id.cbModoSimple);
        cbObservaciones = findViewById(R.id.cbObservaciones);
        cbPedirEstado = findViewById(R.id.cbPedirEstado);

        linearModoFichaje = findViewById(R.id.modoFichaje);

        // Recuperar configuraciones
        if(sesion.esModoLibre()){
            cbModoES.setChecked(false);
            cbModoLibre.setChecked(true);
        }else{
            cbModoES.setChecked(true);
            cbModoLibre.setChecked(false);
        }
        cbObservaciones.setChecked(sesion.getPedirNovedades());
        cbPedirEstado.setChecked(sesion.getPedirStatus());

        // The comparison ignores case. In this branch no listeners link the mode boxes.
        if(sesion.getNserie().equalsIgnoreCase("vd80")){
            // Demo: ocultar el modo de fichaje y las observaciones
            linearModoFichaje.setVisibility(View.GONE);
            cbObservaciones.setVisibility(View.GONE);
        }else{
            // When this session flag is true, only the mode section is hidden; the observations
            // box stays visible.
            if(sesion.esAmazon()){
                // Si es Amazon, ocultar el modo de fichaje
                linearModoFichaje.setVisibility(View.GONE);
            }else{
                // Si no es Amazon, los checks de modo de fichaje se excluyen entre sí
                cbModoLibre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click sets the partner box to the opposite state, so a click never
                        // leaves both boxes on or both off.
                        if (cbModoLibre.isChecked()) {
                            cbModoES.setChecked(false);
                        } else {
                            cbModoES.setChecked(true);
                        }
                    }
                });

                cbModoES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cbModoES.isChecked()) {
                            cbModoLibre.setChecked(false);
                        } else {
                            cbModoLibre.setChecked(true);
                        }
                    }
                });

            }
        }
    }

    public void cambiarPassword(View view){
        Intent i = new Intent(this, CambiarPassword.class);
        startActivity(i);
    }

    // Cuando se pulsa guardar
    public void guardar(View view){
        // Guardar las configuraciones
        sesion.setModoLibre(cbModoLibre.isChecked());
        sesion.setPedirNovedades(cbObservaciones.isChecked());
        sesion.setPedirStatus(cbPedirEstado.isChecked());

        finish();
    }
}
