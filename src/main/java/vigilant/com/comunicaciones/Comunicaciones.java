/*
 * Lists the stored communications and opens a chat screen for the one tapped. The list is reloaded
 * from Comunicaciones_CAD in onResume, so it reflects changes made while another screen was in
 * front.
 */
package vigilant.com.comunicaciones;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import vigilant.com.horariopersonal.R;

public class Comunicaciones extends AppCompatActivity {

    private ListView listaComunicaciones;
    private ArrayList<Comunicacion> comunicaciones;
    private AdapterComunicaciones adapter;
    private Comunicaciones_CAD cad;
    
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.comunicaciones_comunicaciones);

        setTitle(getString(R.string.comunicaciones));
        cad = new Comunicaciones_CAD(this);
        adapter = new AdapterComunicaciones(this);
        listaComunicaciones = findViewById(R.id.listaComunicaciones);

        // The tapped position indexes comunicaciones, which is assigned in onResume. The
        // Serializable Comunicacion goes to Chat under the extra key "comunicacion".
        listaComunicaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Comunicacion c = comunicaciones.get(i);
                Intent intent = new Intent(Comunicaciones.this, Chat.class);
                intent.putExtra("comunicacion", c);
                startActivity(intent);
            }
        });

        listaComunicaciones.setAdapter(adapter);

    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every return to the foreground and replaces the list field and the adapter data
        // together, so click positions keep matching the rows shown.
        comunicaciones = cad.getComunicaciones();
        adapter.setComunicaciones(comunicaciones);
    }


    /**
     * The public method with a View parameter has the shape of a layout click handler. It only
     * shows a long toast.
     */
    public void nuevaComunicacion(View view) { Toast.makeText(this, "HAS PULSADO PARA CREAR NUEVA COMUNICACIÓN", Toast.LENGTH_LONG).show();
    }
}
