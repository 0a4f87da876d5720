/*
 * Shows a Caldroid month calendar whose day cells are coloured by the items a web service returns
 * for the current month, and lists the items of the tapped day below it. onCreate configures the
 * fragment and starts TareaObtenerEventos. Its onPostExecute groups the results by date string
 * into mapEventos, paints them with pintaEventos, attaches the fragment and selects today. A tap
 * reaches seleccionarFecha through the listener; it restores the previously selected cell,
 * highlights the new one in blue and fills the list with an EventosCalendarioAdapter. mapEventos,
 * fechaSeleccionada and fechaActual are the state shared by all these steps, and every step that
 * touches them runs on the main thread.
 */
package vigilant.com.horariopersonal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.auxlib.utils.DateUtils;
import vigilant.com.clases.Model.EventoCalendario;
import vigilant.com.clases.Model.Festivo;
import vigilant.com.clases.Model.Horario;
import vigilant.com.clases.Model.ItemCalendario;

public class Calendario extends AppCompatActivity {

    /**
     * Request code sent with NuevoEventoCalendario. onActivityResult reloads the month only when
     * this code and RESULT_OK both match.
     */
    private static final int REQUEST_EVENTO_CALENDARIO = 1;
    private Sesion sesion;
    private CaldroidFragment caldroidFragment;
    private TextView tvFecha;
    private ListView listaEventos;
    private LinearLayout linearDetalle;

    private ProgressDialog dialogoWait;
    /**
     * Items of each day, keyed by the date string the items return from getFecha(). Lookups build
     * the key with DateUtils.formatShort, so both must yield the same text or a day shows no
     * items. Each list holds at least one item, because a list is created only just before its
     * first add.
     */
    private HashMap<String, ArrayList<ItemCalendario>> mapEventos = new HashMap<>();
    private FloatingActionButton floatingActionButton;
    /**
     * Date currently highlighted in blue. It is null until the first selection, which
     * onPostExecute triggers for today.
     */
    private Date fechaSeleccionada;
    private CaldroidListener listener;
    private boolean primeraCarga = true;
    /**
     * Captured once in onCreate. Every later repaint treats this instant as today.
     */
    private Date fechaActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendario);
        // se carga string del recurso
        setTitle(getString(R.string.mi_calendario));
        tvFecha = findViewById(R.id.tvFecha);
        listaEventos = findViewById(R.id.listaEventos);
        linearDetalle = findViewById(R.id.linearDetalle);
        floatingActionButton = findViewById(R.id.floatingActionButton);
        sesion = Sesion.GetInstance(this);
        // The new-event button appears only when sesion.esCorporativa() is true.
        if (sesion.esCorporativa()) {
            floatingActionButton.setVisibility(View.VISIBLE);
        } else {
            floatingActionButton.setVisibility(View.GONE);
        }
        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Shifts the zero-based Calendar month up by one, so March (2) is passed as 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        // Weeks start on Sunday when sesion.esAmazon() is true and on Monday otherwise.
        if (sesion.esAmazon()) {
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);
        } else {
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        }
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        caldroidFragment.setArguments(args);
        // pintamos el dia actual con un fondo gris
        fechaActual = new Date();
        // Today's cell gets a grey rectangle and white text. quitaEventos and seleccionarFecha
        // restore this same look. Every rectangulo is mutated so that its tint is its own and not
        // shared with the other days' rectangles.
        Drawable drawable = getResources().getDrawable(R.drawable.rectangulo).mutate();
        drawable.setColorFilter(Color.parseColor("#FFD6DBDF"), PorterDuff.Mode.SRC_ATOP);
        caldroidFragment.setBackgroundDrawableForDate(drawable, fechaActual);
        caldroidFragment.setTextColorForDate(R.color.white, fechaActual);
        // Setup listener
        listener = new CaldroidListener() {

            // Every tap on a day goes to seleccionarFecha.
            public void onSelectDate(Date date, View view) {
                seleccionarFecha(date);
            }

        };
        caldroidFragment.setCaldroidListener(listener);
        // buscamos eventos

        Calendar c = Calendar.getInstance();
        // Loads the current month. The fragment is attached to the screen only when this task
        // finishes with data, so the calendar stays hidden until then.
        new TareaObtenerEventos(c.get(Calendar.MONTH), c.get(Calendar.YEAR)).execute();

    }

    /**
     * Colours one cell per key in mapEventos. A single item gets the rectangle tinted with its
     * colour. Several items get a top-to-bottom linear gradient through their colours in list
     * order; for example, items coloured FF0000 and 0000FF fade from red to blue. "#FF" is
     * prefixed as opaque alpha, so getColor() must give six hex digits. The catch sits inside the
     * loop, so a date whose key or colour fails to parse is skipped while the others still paint.
     */
    public void pintaEventos() {

        for (String fecha : mapEventos.keySet()) {

            ArrayList<ItemCalendario> lista = mapEventos.get(fecha);
            int size = lista.size();

            try {

                if (size > 1) {

                    int[] colors = new int[lista.size()];

                    for (int i = 0; i < lista.size(); i++) {
                        colors[i] = Color.parseColor("#FF" + lista.get(i).getColor());
                    }

                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    gd.setGradientCenter(0.5f, 0.5f);
                    gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    caldroidFragment.setBackgroundDrawableForDate(gd, DateUtils.parseShort(fecha));

                } else {

                    Drawable drawable = getResources().getDrawable(R.drawable.rectangulo).mutate();
                    drawable.setColorFilter(Color.parseColor("#FF" + lista.get(0).getColor()), PorterDuff.Mode.SRC_ATOP);
                    // Takes the date from the item rather than from the key. Items are grouped by
                    // getFecha(), so both are the same string.
                    caldroidFragment.setBackgroundDrawableForDate(drawable, DateUtils.parseShort(lista.get(0).getFecha()));

                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Clears the background and text colour of every date in mapEventos, skipping keys that fail
     * to parse. It then reapplies today's grey cell, because the clearing may have removed it.
     */
    public void quitaEventos() {

        for (String fecha : mapEventos.keySet()) {

            try {

                Date fechaQuitar = DateUtils.parseShort(fecha);
                caldroidFragment.clearBackgroundDrawableForDate(fechaQuitar);
                caldroidFragment.clearTextColorForDate(fechaQuitar);
            } catch (Exception e) {
            }
        }
        // volvemos ponee el hoy
        Drawable drawable = getResources().getDrawable(R.drawable.rectangulo).mutate();
        drawable.setColorFilter(Color.parseColor("#FFD6DBDF"), PorterDuff.Mode.SRC_ATOP);
        caldroidFragment.setBackgroundDrawableForDate(drawable, fechaActual);
        caldroidFragment.setTextColorForDate(R.color.white, fechaActual);
    }

    /**
     * Restores the event look of one date after it loses the blue highlight, using the same
     * gradient and rectangle rules as pintaEventos. A date with no items has its background
     * cleared. Only the background is touched, so callers reset the text colour themselves.
     */
    public void repintarFecha(Date fechaQuitar) {

        try {
            String fecha = DateUtils.formatShort(fechaQuitar);
            ArrayList<ItemCalendario> lista = mapEventos.get(fecha);

            if (lista != null) {
                if (lista.size() > 1) {

                    int[] colors = new int[lista.size()];

                    for (int i = 0; i < lista.size(); i++) {
                        colors[i] = Color.parseColor("#FF" + lista.get(i).getColor());
                    }

                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    gd.setGradientCenter(0.5f, 0.5f);
                    gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    caldroidFragment.setBackgroundDrawableForDate(gd, fechaQuitar);

                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.rectangulo).mutate();
                    drawable.setColorFilter(Color.parseColor("#FF" + lista.get(0).getColor()), PorterDuff.Mode.SRC_ATOP);
                    caldroidFragment.setBackgroundDrawableForDate(drawable, fechaQuitar);
                }
            } else {
                caldroidFragment.clearBackgroundDrawableForDate(fechaQuitar);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The order matters here. The old selection is restored before fechaSeleccionada is
     * overwritten; otherwise the previous cell would stay blue. If any step throws, the remaining
     * steps are skipped.
     */
    public void seleccionarFecha(Date date) {

        try {
            String fecha = DateUtils.formatShort(date);
            linearDetalle.setVisibility(View.VISIBLE);
            String[] aFecha = fecha.split("-");
            // The header shows the three dash-separated parts of the formatted date in reverse
            // order; for example, "a-b-c" is shown as "c-b-a".
            tvFecha.setText(getString(R.string.eventos_del) + " " + aFecha[2] + "-" + aFecha[1] + "-" + aFecha[0]);
            tvFecha.setBackgroundColor(getResources().getColor(R.color.primary));
            tvFecha.setTextColor(getResources().getColor(R.color.white));
            // A day without items still gets a fresh adapter over an empty list, so the previous
            // day's rows do not stay visible.
            if (mapEventos.get(fecha) != null) {
                listaEventos.setAdapter(new EventosCalendarioAdapter(this, getLayoutInflater(), mapEventos.get(fecha)));
            } else {
                // lista vacia si no hay eventos
                listaEventos.setAdapter(new EventosCalendarioAdapter(this, getLayoutInflater(), new ArrayList<>()));
            }

            // volvemos a quitar la fecha antes seleccionada y ponemos su evento
            if (fechaSeleccionada != null) {

                // si es la fecha actual, pintamos el fondo gris. Si no, pintamos el evento
                if (fechaSeleccionada.getDate() == fechaActual.getDate() && fechaSeleccionada.getMonth() == fechaActual.getMonth() && fechaSeleccionada.getYear() == fechaActual.getYear()) {
                    // When the previous selection was today, that cell returns to grey with white
                    // text even if today has events. Its event colour is therefore not restored
                    // here.
                    Drawable drawable = getResources().getDrawable(R.drawable.rectangulo).mutate();
                    drawable.setColorFilter(Color.parseColor("#FFD6DBDF"), PorterDuff.Mode.SRC_ATOP);
                    caldroidFragment.clearBackgroundDrawableForDate(fechaSeleccionada);
                    caldroidFragment.clearTextColorForDate(fechaSeleccionada);
                    caldroidFragment.setBackgroundDrawableForDate(drawable, fechaActual);
                    caldroidFragment.setTextColorForDate(R.color.white, fechaActual);

                } else {
                    // Any other day gets back its event background or none. The white selection
                    // text is cleared separately.
                    repintarFecha(fechaSeleccionada);
                    caldroidFragment.clearTextColorForDate(fechaSeleccionada);
                }
            }

            fechaSeleccionada = date;

            // The new selection gets a blue rectangle and white text. refreshView then redraws the
            // grid so all background changes above become visible.
            Drawable drawable = getResources().getDrawable(R.drawable.rectangulo).mutate();
            drawable.setColorFilter(getResources().getColor(R.color.color_blue), PorterDuff.Mode.SRC_ATOP);
            caldroidFragment.setBackgroundDrawableForDate(drawable, date);
            caldroidFragment.setTextColorForDate(R.color.white, date);
            caldroidFragment.refreshView();

        } catch (Exception e) {
        }
    }

    /**
     * Passes the selected date, formatted by formatShortBarras, as the extra "fechaSeleccionada".
     * If formatting throws, the screen still opens without that extra. The outcome comes back
     * through onActivityResult.
     */
    public void nuevoEvento(View v) {
        Intent intent = new Intent(this, NuevoEventoCalendario.class);
        try {
            intent.putExtra("fechaSeleccionada", DateUtils.formatShortBarras(fechaSeleccionada));
        } catch (Exception e) {
        }
        startActivityForResult(intent, REQUEST_EVENTO_CALENDARIO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved event triggers a reload of the current month; any other result is ignored.
        if (requestCode == REQUEST_EVENTO_CALENDARIO && resultCode == Activity.RESULT_OK) {

            Calendar c = Calendar.getInstance();
            new TareaObtenerEventos(c.get(Calendar.MONTH), c.get(Calendar.YEAR)).execute();

        }
    }

    /**
     * The web call runs in doInBackground on a worker thread. Dialog handling and every change to
     * mapEventos or views happen in onPreExecute and onPostExecute on the main thread.
     */
    private class TareaObtenerEventos extends AsyncTask<Void, Void, ArrayList<ItemCalendario>> {


        /**
         * Zero-based month exactly as read from Calendar.MONTH, for example 2 for March.
         */
        private int mes;
        private int anyo;

        public TareaObtenerEventos(int mes, int anyo) {
            this.mes = mes;
            this.anyo = anyo;

        }

        @Override
        protected ArrayList<ItemCalendario> doInBackground(Void... voids) {
            // A null return is treated by onPostExecute as failure.
            return (new WebService(Calendario.this, sesion)).getCalendarioCompletoOperario(mes, anyo);
        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

        @Override
        protected void onPreExecute() {
            // Indeterminate wait dialog. It is kept in a field so that onPostExecute can dismiss
            // it on both paths.
            dialogoWait = ProgressDialog.show(Calendario.this, getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onPostExecute(final ArrayList<ItemCalendario> resultado) {

            // Cleared before the null check, so a failed load leaves no items in the map.
            mapEventos.clear();

            if (resultado != null) {

                Log.d("CALENDARIO", "Eventos obtenidos: " + resultado.size());
                // Groups items by date string. For example, three items where two share a date
                // give two keys, one of them holding a list of two.
                for (ItemCalendario item : resultado) {
                    if (mapEventos.get(item.getFecha()) == null) {
                        mapEventos.put(item.getFecha(), new ArrayList<>());
                    }
                    mapEventos.get(item.getFecha()).add(item);
                }
                // Backgrounds are set on the fragment object before it is attached, so the first
                // drawing already shows them.
                pintaEventos();
                // FragmentManager
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                // Replace the container with the caldroid fragment
                t.replace(R.id.calendarView, caldroidFragment);
                // Each reload replaces the container with the same fragment instance.
                t.commit();

                caldroidFragment.refreshView();
                // Selecting today fills the list and paints today blue. After any successful load,
                // fechaSeleccionada is therefore non-null.
                seleccionarFecha(new Date());
                if (dialogoWait != null) {
                    try {
                        dialogoWait.dismiss();
                    } catch (Exception e) {
                    }
                }
            } else {

                if (dialogoWait != null) {
                    try {
                        dialogoWait.dismiss();
                    } catch (Exception e) {
                    }
                }
                // On failure, accepting the error dialog closes the activity, so the calendar is
                // never left open without data.
                new MaterialDialog.Builder(Calendario.this)
                        .title(R.string.error)
                        .content(getString(R.string.error_no_info))
                        .positiveText(R.string.aceptar)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).show();

            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lists one day's items. EventoCalendario and Festivo rows have their own branches, and every
     * other item is handled as a Horario.
     */
    class EventosCalendarioAdapter extends BaseAdapter {

        private final Activity activity;
        private final ArrayList<ItemCalendario> eventos;
        private final LayoutInflater inflater;

        public EventosCalendarioAdapter(Activity activity, LayoutInflater inflater, ArrayList<ItemCalendario> eventos) {
            this.activity = activity;
            this.eventos = eventos;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return eventos.size();
        }

        @Override
        public Object getItem(int position) {
            return eventos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled through convertView. For that reason, each branch below sets the
            // visibility of the status views and the click listener itself instead of relying on
            // the inflated defaults.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.elemento_listview_cal, null, true);
                holder = new ViewHolder();
                holder.tipo = convertView.findViewById(R.id.ev_tipo);
                holder.comentario = convertView.findViewById(R.id.ev_comentario);
                holder.tvConfirmado = convertView.findViewById(R.id.ev_tvConfirmado);
                holder.imgValidado = convertView.findViewById(R.id.ev_validado);
                Sesion.GetInstance(activity);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (eventos.get(position) instanceof EventoCalendario) {
                final EventoCalendario evento = (EventoCalendario) eventos.get(position);
                holder.tipo.setText(evento.getNombreTipo());
                holder.comentario.setText(evento.getComentario());
                convertView.setBackgroundColor(Color.parseColor("#FF" + evento.getColor()));
                holder.tipo.setTextColor(evento.getColorTexto());
                holder.comentario.setTextColor(evento.getColorTexto());
                // A reused row may come from a holiday or a shift that hid the status.
                holder.imgValidado.setVisibility(View.VISIBLE);
                holder.tvConfirmado.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(null);

                // Rejection is checked first, so rechazado 1 shows rejected even when validado is
                // 1. A non-manual item, or a manual item with validado non-zero, counts as
                // confirmed. Only a manual item with validado 0 and no rejection is pending; for
                // example, manual 1, validado 0, rechazado 0 shows pending.
                if (evento.getRechazado() > 0) {
                    holder.imgValidado.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_black_24dp));
                    holder.tvConfirmado.setText(getString(R.string.rechazado));
                } else if (evento.getManual() == 0 || (evento.getManual() > 0 && evento.getValidado() != 0)) {

                    holder.imgValidado.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_black_24));
                    holder.tvConfirmado.setText(getString(R.string.confirmado));

                } else {
                    holder.imgValidado.setImageDrawable(getResources().getDrawable(R.drawable.baseline_warning_black_24));
                    holder.tvConfirmado.setText(getString(R.string.pendiente));
                }
            } else if (eventos.get(position) instanceof Festivo) {
                Festivo festivo = (Festivo) eventos.get(position);
                // Maps the one-letter type codes to their string resources. Any other code shows
                // the unknown label.
                switch (festivo.getTipo()) {
                    case "L":
                        holder.tipo.setText(getString(R.string.festico_local));
                        break;
                    case "G":
                        holder.tipo.setText(getString(R.string.festivo_global));
                        break;
                    case "N":
                        holder.tipo.setText(getString(R.string.festivo_nacional));
                        break;
                    case "A":
                        holder.tipo.setText(getString(R.string.festivo_autonomico));
                        break;
                    default:
                        holder.tipo.setText(getString(R.string.desconocido));
                }

                convertView.setBackgroundColor(Color.parseColor("#FF" + festivo.getColor()));
                holder.comentario.setText(festivo.getNombre());
                // Holiday rows hide the icon and status text. Their click listener is cleared so
                // that a recycled shift row does not keep opening its dialog.
                holder.imgValidado.setVisibility(View.GONE);
                holder.tipo.setTextColor(festivo.getColorTexto());
                holder.tvConfirmado.setVisibility(View.GONE);
                holder.comentario.setTextColor(festivo.getColorTexto());
                convertView.setOnClickListener(null);
            } else {

                // The cast throws ClassCastException for any item that is not a Horario.
                final Horario h = (Horario) eventos.get(position);
                holder.tipo.setText(h.getNombreTurno());
                // A non-empty observation shows an info icon and a label. getObservaciones() must
                // not return null, since equals is called on the result.
                if (!h.getObservaciones().equals("")) {

                    holder.imgValidado.setImageDrawable(getResources().getDrawable(R.drawable.baseline_info_white_24));
                    holder.imgValidado.setVisibility(View.VISIBLE);
                    holder.tvConfirmado.setVisibility(View.VISIBLE);
                    // Drops the last character of the resource text; a label such as "Notes:"
                    // becomes "Notes".
                    holder.tvConfirmado.setText(getString(R.string.observaciones).substring(0, getString(R.string.observaciones).length() - 1));
                    holder.tvConfirmado.setTextColor(getResources().getColor(R.color.white));

                } else {
                    holder.imgValidado.setVisibility(View.GONE);
                    holder.tvConfirmado.setVisibility(View.GONE);
                }
                convertView.setBackgroundColor(Color.parseColor("#FF" + h.getColor()));

                holder.tipo.setTextColor(getResources().getColor(R.color.white));

                // Keeps the first five characters of each time, so "08:00:00" becomes "08:00". A
                // second interval is appended only when getHe2() is non-empty, giving "08:00 -
                // 14:00 / 16:00 - 19:00". Each shown time must have at least five characters, or
                // substring throws.
                String horario = h.getHe1().substring(0, 5) + " - " + h.getHs1().substring(0, 5);
                if (h.getHe2() != null && !h.getHe2().equals("")) {
                    horario += " / " + h.getHe2().substring(0, 5) + " - " + h.getHs2().substring(0, 5);
                }

                holder.comentario.setTextColor(getResources().getColor(R.color.white));
                holder.comentario.setText(horario);

                // Tapping a shift opens a dialog with its name and observations. Click handlers
                // already run on the main thread, so runOnUiThread runs the runnable at once.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Drawable d = getResources().getDrawable(R.drawable.baseline_info_24);
                                new MaterialDialog.Builder(Calendario.this)
                                        .title(h.getNombreTurno())
                                        .content(h.getObservaciones())
                                        .positiveText(R.string.aceptar)
                                        .onPositive((dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            }
                        });
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches a row's views in its tag, so findViewById runs only once per inflated row.
         */
        private class ViewHolder {
            TextView tipo;
            TextView comentario;
            TextView tvConfirmado;
            ImageView imgValidado;
        }

    }

}
