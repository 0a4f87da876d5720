/*
 * Shows an untitled dialog listing clients that narrows as the user types, and on a tap records a
 * clocking for the chosen client through the hosting Principal activity. The views are built in
 * the constructor, so the list and the filter work as soon as the dialog is shown. The adapter
 * created in inicializarViews is shared by the text watcher and the click handler.
 */
package vigilant.com.clases.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.Sesion;
import vigilant.com.clases.Adapters.ClientesSpinnerAdapter;
import vigilant.com.clases.Model.Cliente;
import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

public class ClienteSpinnerDialog extends Dialog implements AdapterView.OnItemClickListener {

    private ClientesSpinnerAdapter adapter;
    private final ArrayList<Cliente> clientes;
    private final Activity context;

    public ClienteSpinnerDialog(Activity context, ClientesSpinnerAdapter adapter, ArrayList<Cliente> objects) {
        super(context);
        this.clientes = objects;
        this.adapter = adapter;
        this.context = context;
        inicializarViews();
    }

    private void inicializarViews(){
        // Must run before setContentView, because Android refuses window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_autocomplete);
        //Poner listener al item click de la lista

        ListView lista = findViewById(R.id.listView);
        lista.setOnItemClickListener(this);
        //Setear adapter a la lista
        lista.setAdapter(adapter = new ClientesSpinnerAdapter(context, context.getLayoutInflater(), clientes));

        EditText edit = findViewById(R.id.lec_manual_et);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters again with the whole current text; Android's Filter runs off
                // the UI thread, so the list updates shortly after typing.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Positions index the adapter's current items, so the client is read from the adapter rather
     * than from clientes. Nothing happens unless the host is a Principal.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Fichar con el cliente pulsado
        if (context instanceof Principal) {
            Sesion sesion = Sesion.GetInstance(context);
            CAD cad = new CAD(getContext(), sesion.getUser());

            if(sesion.esAmazon()) {
                Date d = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String day = formatter.format(d);
                // The readings returned for the current stamp (yyyy-MM-dd HH:mm:ss) and the user's
                // UID decide the path. With none, the client's geozone check must pass before
                // fichar runs; with any, ficharSinFoto runs without that check.
                if (cad.getLecturasFecha(day, sesion.getUID()).size() == 0) {
                    if (((Principal) context).comprobarGeozona(adapter.getItem(position).getId())) {
                        ((Principal) context).setClienteActivo(adapter.getItem(position));
                        ((Principal) context).fichar(false, "E");
                    } else {
                        Toast.makeText(context, "NO ESTAS EN LA GEOZONA Y NO PUEDES FICHAR", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ((Principal) context).setClienteActivo(adapter.getItem(position));
                    ((Principal) context).ficharSinFoto(false, "E");
                }
            } else {
                //**MODELO UNIVERSAL Y CUALQUIER TABLET
                ((Principal) context).setClienteActivo(adapter.getItem(position));
                //**MODELO MODO LIBRE
                if(sesion.esModoLibre()){
                    // The client is already set here. With getPedirStatus the choice moves to
                    // mostrarDialogoTipos; otherwise modo libre passes an empty code and other
                    // users pass E.
                    if(sesion.getPedirStatus()) {
                        ((Principal) context).mostrarDialogoTipos(true);
                    }else{
                        ((Principal) context).fichar(false, "");
                    }
                } else {
                    //**RESTO DE CLIENTES UNIVERSAL
                    if(sesion.getPedirStatus()) {
                        ((Principal) context).mostrarDialogoTipos(true);
                    } else {
                        ((Principal) context).fichar(false, "E");
                    }
                }
            }
        }
        // Runs on every tap, including after the geozone refusal toast, so a refused user must
        // reopen the dialog.
        dismiss();
    }
}
