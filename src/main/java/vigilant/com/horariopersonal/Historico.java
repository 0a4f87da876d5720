/*
 * Lists the current user's stored readings from the local CAD, using the session's user and UID.
 * When there are none, a placeholder text is shown in place of the list.
 */
package vigilant.com.horariopersonal;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.Sesion;
import vigilant.com.clases.Adapters.LecturasAdapter;
import vigilant.com.clases.Model.InfoLectura;

public class Historico extends AppCompatActivity {

    private Sesion sesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historico);

        sesion = Sesion.GetInstance(this);

        inicializarViews ();
    }

    private void inicializarViews (){

        // Loaded synchronously on the main thread during onCreate; readings added later do not
        // appear until the activity is recreated.
        ArrayList<InfoLectura> infoLecturas = new CAD(this, sesion.getUser()).getInfoLecturas(sesion.getUID());

        ListView listView;
        TextView textView;

        textView = findViewById(R.id.hist_textview);
        listView = findViewById(R.id.listView);

        if(infoLecturas.size() == 0){

            //Caso especial donde no hay lecturas que mostrar
                        
            textView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden list's space in the layout.
            listView.setVisibility(View.INVISIBLE);
        }
        else {
            textView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            //Cargar Adaptador
            LecturasAdapter adapter = new LecturasAdapter(this, getLayoutInflater(), infoLecturas);
            // The adapter receives the full list loaded above; nothing here filters or sorts it.
            listView.setAdapter(adapter);
        }
    }

}
