/*
 * Spinner adapter for TipoABC items that styles the first row differently from the others. Unless
 * the session reports esAmazon, row 0 is drawn in blue with its plain name. All other rows are
 * drawn in black with their id-and-name text. The session is fetched once in the constructor, and
 * its flag is read on every bind.
 */
package vigilant.com.clases.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import vigilant.com.auxlib.Sesion;
import vigilant.com.clases.Model.TipoABC;
import vigilant.com.horariopersonal.R;

public class TiposABCAdapter extends BaseAdapter {

    private ArrayList<TipoABC> tiposABC;
    private final LayoutInflater inflater;
    private Context ctx;


    private Sesion sesion;

    public TiposABCAdapter(Context ctx, LayoutInflater inflater, ArrayList<TipoABC> tiposABC) {
        this.inflater = inflater;
        this.tiposABC = tiposABC;
        this.ctx = ctx;
        // The Sesion instance is kept for the adapter's lifetime, while esAmazon() is still called
        // on each getView.
        this.sesion = Sesion.GetInstance(ctx);

    }


    @Override
    public int getCount() {
        return tiposABC.size();
    }

    @Override
    public TipoABC getItem(int position) {
        return tiposABC.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView nombre;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_simple_element, null, true);
            holder = new ViewHolder();
            holder.nombre = convertView.findViewById(R.id.texto_elemento);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TipoABC item = tiposABC.get(position);

        // Text color is set in both branches because row views are recycled. Without the explicit
        // black, a view first used for position 0 would stay blue when it is reused for another
        // row.
        if (position == 0 && !sesion.esAmazon()) {
            holder.nombre.setTextColor(Color.BLUE);
            holder.nombre.setText(item.getNombre());
        } else {
            holder.nombre.setTextColor(Color.BLACK);
            holder.nombre.setText(item.getIdNombre());
        }


        return convertView;

    }


}
