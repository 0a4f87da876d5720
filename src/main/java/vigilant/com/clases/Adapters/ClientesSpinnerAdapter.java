/*
 * Spinner adapter that lists clients sorted by name and can be narrowed with a case-insensitive
 * substring filter. clientes holds the full sorted list and clientesFiltrados holds the rows
 * actually shown. The count, item and view methods all read clientesFiltrados. The Filter builds a
 * new list from clientes, and publishResults swaps it in and refreshes the spinner.
 */
package vigilant.com.clases.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import vigilant.com.clases.Model.Cliente;
import vigilant.com.horariopersonal.R;

public class ClientesSpinnerAdapter extends BaseAdapter implements Filterable {

    private ArrayList<Cliente> clientes;
    private final LayoutInflater inflater;
    private ArrayList<Cliente> clientesFiltrados;

    /**
     * The caller's list is sorted in place. Until the first filter runs, both fields point to that
     * same list object.
     */
    public ClientesSpinnerAdapter(Activity ctx, LayoutInflater inflater, ArrayList<Cliente> clientes) {
        this.clientes = clientes;
        this.inflater = inflater;
        this.clientes = ordenarClientes(clientes);
        this.clientesFiltrados = clientes;

    }

    /**
     * Comparison is case-sensitive String.compareTo, so "Zeta" sorts before "alfa". Every name
     * must be non-null here, whereas the filter simply skips clients with a null name.
     */
    private ArrayList<Cliente> ordenarClientes(ArrayList<Cliente> beans) {
        Collections.sort(beans, (cliente, cliente1) ->
                cliente.getNombre().compareTo(cliente1.getNombre())
        );
        return beans;
    }

    @Override
    public int getCount() {
        return clientesFiltrados.size();
    }

    @Override
    public Cliente getItem(int position) {
        return clientesFiltrados.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position within the currently filtered list, so the same client gets a
        // different id whenever the filter changes.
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

        Cliente item = clientesFiltrados.get(position);
        holder.nombre.setText(item.getNombre());
        return convertView;

    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint restores the full list. Otherwise matching ignores
                // case: "mar" matches "Supermercado MARTA". This method runs on the Filter's
                // worker thread.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Cliente> filtrado = new ArrayList<>();

                    for (Cliente cliente : clientes) {
                        if(cliente.getNombre() != null) {
                            if (cliente.getNombre().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filtrado.add(cliente);
                            }
                        }
                    }
                    filterResults.values = filtrado;
                    filterResults.count = filtrado.size();
                } else {
                    filterResults.values = clientes;
                    filterResults.count = clientes.size();

                }

                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the displayed list with the filter result
                // before telling the spinner to redraw.
                clientesFiltrados = (ArrayList<Cliente>) results.values;
                notifyDataSetChanged();

            }
        };

    }
}
