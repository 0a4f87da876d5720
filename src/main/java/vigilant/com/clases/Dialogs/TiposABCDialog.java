/*
 * Shows an untitled dialog listing TipoABC values. On a tap it asks the hosting Principal whether
 * that type is still allowed, then stores it and records the clocking. The entrada flag given at
 * construction decides which code is passed along, and the dialog dismisses on every tap.
 */
package vigilant.com.clases.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.R;

import java.util.ArrayList;

import vigilant.com.auxlib.Sesion;
import vigilant.com.clases.Adapters.TiposABCAdapter;
import vigilant.com.clases.Model.TipoABC;
import vigilant.com.horariopersonal.Principal;

public class TiposABCDialog extends Dialog implements AdapterView.OnItemClickListener{

    private TiposABCAdapter adapter;
    private final ArrayList<TipoABC> tiposABC;
    private final Activity activity;
    /**
     * Chooses E over S when not in modo libre; modo libre ignores it and passes an empty code.
     */
    private boolean entrada;

    public TiposABCDialog(Activity context, TiposABCAdapter adapter, ArrayList<TipoABC> list, boolean entrada) {
        super(context);
        this.tiposABC = list;
        this.adapter = adapter;
        this.activity = context;
        this.entrada = entrada;
        inicializarViews();
    }

    private void inicializarViews(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        TextView titulo = findViewById(vigilant.com.horariopersonal.R.id.tituloDialog);
        titulo.setText(vigilant.com.horariopersonal.R.string.elegirTipoLectura);
        //Poner listener al item click de la lista

        ListView lista = findViewById(vigilant.com.horariopersonal.R.id.listView);
        lista.setOnItemClickListener(this);
        //Setear adapter a la lista
        lista.setAdapter(adapter = new TiposABCAdapter(activity, activity.getLayoutInflater(),tiposABC));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(activity instanceof Principal) {
            Sesion sesion = Sesion.GetInstance(activity);
            // setTipoABC runs only after comprobarTipoABC accepts the item, so a refused type
            // leaves the Principal's type untouched and only shows the toast.
            if(((Principal) activity).comprobarTipoABC(adapter.getItem(position))){
                ((Principal) activity).setTipoABC(adapter.getItem(position));
                if(!sesion.esModoLibre()) {
                    if (entrada) {
                        ((Principal) activity).fichar(true, "E");
                    } else {
                        // Only exits branch on esAmazon: those users get ficharSinFoto with S and
                        // others get fichar with S, while entries always use fichar.
                        if(!sesion.esAmazon()) ((Principal) activity).fichar(true, "S");
                        else ((Principal) activity).ficharSinFoto(true,"S");
                    }
                } else{
                    ((Principal) activity).fichar(true, "");
                }
            } else {
                Toast.makeText(activity,"NO PUEDES HACER MAS FICHAJES DE ESE TIPO", Toast.LENGTH_LONG).show();
            }
        }
        // Dismissal follows every tap, whether the type was refused or not, and also when the host
        // is not a Principal.
        dismiss();
    }

}
