/*
 * List adapter for the readings history. Each row shows the client, the status, a time and a date
 * taken from the reading's timestamp string, a correct/error icon, and an entry/exit icon. The
 * entry/exit icon is hidden when the session is in free mode. Row views are recycled, and their
 * child views are cached in a ViewHolder stored as the view's tag.
 */
package vigilant.com.clases.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import vigilant.com.auxlib.Sesion;
import vigilant.com.clases.Model.InfoLectura;
import vigilant.com.clases.Model.Lectura;
import vigilant.com.horariopersonal.R;

public class LecturasAdapter extends BaseAdapter {

    private final ArrayList<InfoLectura> lecturas;
    private final LayoutInflater inflater;
    private final Activity activity;

    public LecturasAdapter(Activity activity, LayoutInflater inflater, ArrayList<InfoLectura> lecturas) {
        this.activity = activity;
        this.lecturas = lecturas;
        this.inflater = inflater;

    }

    @Override
    public int getCount() {
        return lecturas.size();
    }

    @Override
    public Object getItem(int position) {
        return lecturas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView cliente;
        TextView status;
        TextView hora;
        ImageView tipo;
        ImageView estado;

        TextView fecha;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view. Otherwise the cached holder
        // is reused, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.elemento_listview_lec, null, true);
            holder = new ViewHolder();
            holder.cliente = convertView.findViewById(R.id.hist_cliente);
            holder.status = convertView.findViewById(R.id.hist_status);
            holder.hora = convertView.findViewById(R.id.hist_hora);
            Sesion  sesion = Sesion.GetInstance(activity);

            holder.tipo = convertView.findViewById(R.id.tipo);
            holder.fecha = convertView.findViewById(R.id.hist_fecha);
            holder.estado = convertView.findViewById(R.id.hist_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        InfoLectura lectura = lecturas.get(position);
        holder.cliente.setText(lectura.getCliente());
        holder.status.setText(lectura.getStatus());


        //region Formato fecha
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        try {
            // The stored timestamp must have the form "yyyy-MM-dd HH:mm:ss". A time part of
            // "14:05:33" is shown as "14:05", and the date is reordered day-first as dd-MM-yyyy.
            // If parsing fails, both views keep the text they already had, which for a recycled
            // row is the previous item's time and date.
            Date h = format1.parse(lectura.getHora());
            @SuppressLint("SimpleDateFormat") SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
            @SuppressLint("SimpleDateFormat") SimpleDateFormat f2 = new SimpleDateFormat("dd-MM-yyyy");
            holder.hora.setText(f1.format(h));
            holder.fecha.setText(f2.format(h));
        } catch (Exception ignored) {
        }

        // Every state other than CORRECTA, including null, gets the error icon.
        if (lectura.getEstado() != Lectura.Estado.CORRECTA) {
            holder.estado.setImageResource(R.drawable.ic_error_black_24dp);
        } else {
            holder.estado.setImageResource(R.drawable.ic_check_circle_black_24dp);
        }
        //endregion


        if (Sesion.GetInstance(activity).esModoLibre()) {
            holder.tipo.setVisibility(View.GONE);
        } else {
            if (lectura.getTipo() != null) {
                // "E" gets the entry icon. "S", any other code and a null type all get the exit
                // icon.
                switch (lectura.getTipo()) {
                    case "E":
                        holder.tipo.setImageResource(R.drawable.entrada);
                        break;
                    case "S":
                        holder.tipo.setImageResource(R.drawable.salida);
                        break;
                    default:
                        holder.tipo.setImageResource(R.drawable.salida);
                        break;
                }
            } else
                holder.tipo.setImageResource(R.drawable.salida);
        }


        return convertView;
    }
}
