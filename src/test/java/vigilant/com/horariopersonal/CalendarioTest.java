/*
 * Covers the schedule screen, the month calendar and event requests. HorarioActivity shows the
 * shift for a date chosen in a date picker. Calendario paints each day's background from the
 * session's data and lists the events of a tapped day. NuevoEventoCalendario checks and posts
 * full-day or hourly requests, then returns a result the calendar uses to reload. Most actions
 * start background work, so the helpers wait for the last dialog (the progress dialog) to close
 * before anything is asserted. Dates are computed from today, so some branches depend on the
 * weekday.
 */
package vigilant.com.horariopersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import hirondelle.date4j.DateTime;
import standin.Backend;
import vigilant.com.PruebaApp;
import vigilant.com.clases.Model.Horario;

/** Horario de un día, calendario del mes y petición de eventos. */
public class CalendarioTest extends PruebaApp {

    /**
     * Date format shown in the date fields, for example 05/03/2026.
     */
    private static final DateTimeFormatter BARRAS = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Set once when the test instance is created, so every check within one test uses the same
     * day.
     */
    private final LocalDate hoy = LocalDate.now();

    @Test
    public void horarioMuestraElTurnoDeLaFechaElegida() throws Exception {
        // iniciarSesion returns the intent that starts Principal; this test uses luis's schedule.
        Activity principal = Robolectric.buildActivity(Principal.class, iniciarSesion("luis", "luis1234")).setup().get();
        shadowOf(principal).clickMenuItem(R.id.menu_horario);
        HorarioActivity horario = Robolectric.buildActivity(HorarioActivity.class,
                shadowOf(principal).getNextStartedActivity()).setup().get();
        TextView fecha = horario.findViewById(R.id.etFecha);

        // next(SUNDAY) is always strictly after today, and the backend gives that day no shift, so
        // the no-schedule message must show.
        elegirFecha(horario, fecha, hoy.with(TemporalAdjusters.next(DayOfWeek.SUNDAY)));
        assertEquals(View.VISIBLE, horario.findViewById(R.id.mensajeNoHorario).getVisibility());

        // The next Wednesday carries luis's split shift, with two pairs of entry and exit times.
        LocalDate miercoles = hoy.with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));
        elegirFecha(horario, fecha, miercoles);
        assertEquals(miercoles.format(BARRAS), fecha.getText().toString());
        assertEquals(View.GONE, horario.findViewById(R.id.mensajeNoHorario).getVisibility());
        assertEquals("Partido", texto(horario, R.id.textTurno));
        assertEquals("09:00 14:00 16:00 19:00", texto(horario, R.id.textEntrada1) + " " + texto(horario, R.id.textSalida1)
                + " " + texto(horario, R.id.textEntrada2) + " " + texto(horario, R.id.textSalida2));
        assertEquals(View.VISIBLE, horario.findViewById(R.id.linearHorario2).getVisibility());

        // Un día sin turno después de uno con turno no deja a la vista el turno anterior
        elegirFecha(horario, fecha, hoy.with(TemporalAdjusters.next(DayOfWeek.SUNDAY)));
        // Both labels must be emptied: " " is what joining two empty strings with a space gives,
        // so any leftover text from Wednesday fails.
        assertEquals(" ", texto(horario, R.id.textTurno) + " " + texto(horario, R.id.textEntrada1));
        assertEquals(View.GONE, horario.findViewById(R.id.linearHorario2).getVisibility());

        // Un turno de noche acaba al día siguiente
        Horario noche = new Horario(1, 2, "2026-03-06", "Noche", "22:00", "06:00", "", "", 0, 0, "");
        assertTrue(noche.fechaPertenece(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-07 02:00")));
    }

    @Test
    public void calendarioPintaElMesYListaElDiaPulsado() {
        iniciarSesion("ana", "ana1234");
        Calendario calendario = abrirCalendario();
        CaldroidFragment caldroid = (CaldroidFragment) calendario.getSupportFragmentManager().findFragmentById(R.id.calendarView);

        // Datos del sustituto: vacaciones los días 2 y 3, consulta el 25, festivos el 6 y el 20,
        // turno de lunes a sábado. Hoy lleva el color de la selección.
        for (LocalDate d = hoy.withDayOfMonth(1); d.getMonth() == hoy.getMonth(); d = d.plusDays(1)) {
            if (d.equals(hoy)) continue;
            int dia = d.getDayOfMonth();
            List<Integer> esperados = new ArrayList<>();
            // The expected list follows the painted order: vacation colour first, then the
            // consultation or holiday colour, then the shift colour; for example, a Monday the 6th
            // expects [0xFFC0392B, 0xFF5C8A99].
            if (dia == 2 || dia == 3) esperados.add(0xFF2E86C1);
            if (dia == 25 || dia == 6 || dia == 20) esperados.add(0xFFC0392B);
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) esperados.add(0xFF5C8A99);
            // Passing the date as the message makes a failure name the day.
            assertEquals(d.toString(), esperados, colores(caldroid, d));
        }

        LocalDate consulta = hoy.withDayOfMonth(25);
        tocarDia(caldroid, consulta);
        assertEquals("Eventos del " + consulta.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), texto(calendario, R.id.tvFecha));
        ListView lista = calendario.findViewById(R.id.listaEventos);
        // A null convertView makes the adapter build a fresh row.
        View evento = lista.getAdapter().getView(0, null, lista);
        assertEquals("Consulta médica Revisión Rechazado", texto(evento, R.id.ev_tipo) + " "
                + texto(evento, R.id.ev_comentario) + " " + texto(evento, R.id.ev_tvConfirmado));
        // The 25th has the consultation; unless it is a Sunday, the day's shift row follows it,
        // giving 2 rows, otherwise 1.
        boolean conTurno = consulta.getDayOfWeek() != DayOfWeek.SUNDAY;
        assertEquals(conTurno ? 2 : 1, lista.getAdapter().getCount());
        if (conTurno) {
            View turno = lista.getAdapter().getView(1, null, lista);
            assertEquals("Turno de mañana 08:00 - 15:00", texto(turno, R.id.ev_tipo) + " " + texto(turno, R.id.ev_comentario));
        }

        // Una fila que ocultó el estado (festivo o turno sin notas), reutilizada para el evento, lo vuelve a mostrar
        tocarDia(caldroid, hoy.withDayOfMonth(6));
        View oculta = lista.getAdapter().getView(0, null, lista);
        assertEquals(View.GONE, oculta.findViewById(R.id.ev_tvConfirmado).getVisibility());
        tocarDia(caldroid, consulta);
        View reutilizada = lista.getAdapter().getView(0, oculta, lista);
        assertEquals(View.VISIBLE, reutilizada.findViewById(R.id.ev_tvConfirmado).getVisibility());
        assertEquals(View.VISIBLE, reutilizada.findViewById(R.id.ev_validado).getVisibility());
    }

    @Test
    public void eventoPedidoSeGuardaYElCalendarioLoMuestra() throws Exception {
        // Camera and storage permissions are granted before any activity starts, since the attach
        // step below expects a picker to be started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        iniciarSesion("ana", "ana1234");
        Calendario calendario = abrirCalendario();
        // New events are appended after the existing ones, so they are read back at indexes antes
        // and antes + 1.
        int antes = backend.eventos(1).size();

        // Días completos: hoy (lo trae el calendario) hasta hoy, con notas y un justificante
        NuevoEventoCalendario nuevo = pedirEvento(calendario);
        // When launched from the calendar the start date comes filled with the selected day, which
        // is today.
        assertEquals(hoy.format(BARRAS), texto(nuevo, R.id.editFechaInicio));
        elegirFecha(nuevo, nuevo.findViewById(R.id.editFechaFin), hoy);
        elegirTipo(nuevo, "Asuntos propios");
        ((TextView) nuevo.findViewById(R.id.editObservaciones)).setText("Mudanza");
        // A real file in the app's external files directory is returned as a file Uri, the way a
        // document picker's result would be.
        File fichero = new File(app.getExternalFilesDir(null), "justificante.txt");
        Files.write(fichero.toPath(), "Cita en el registro".getBytes(StandardCharsets.UTF_8));
        pulsar(nuevo, R.string.adjuntar);
        ShadowActivity.IntentForResult selector = shadowOf(nuevo).getNextStartedActivityForResult();
        shadowOf(nuevo).receiveResult(selector.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(fichero)));
        ListView adjuntos = nuevo.findViewById(R.id.listaAdjuntos);
        View fila = adjuntos.getAdapter().getView(0, null, adjuntos);
        assertEquals("justificante.txt", texto(fila, R.id.lbNombre));
        // The file row's icon is tinted with an opaque white colour filter.
        assertEquals(0xFFFFFFFF, ((PorterDuffColorFilter) ((ImageView) fila.findViewById(R.id.icono)).getColorFilter()).getColor());
        guardarEvento(calendario, nuevo);

        // On the server, "Asuntos propios" arrives as type 2 with both dates, the notes and a JSON
        // array of attachments holding a name and Base64 contents.
        Backend.Evento dias = backend.eventos(1).get(antes);
        assertEquals(2, dias.tipo);
        assertEquals(hoy + " " + hoy + " Mudanza", dias.fechaIni + " " + dias.fechaFin + " " + dias.observaciones);
        JsonObject adjunto = JsonParser.parseString(dias.adjuntos).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("justificante.txt Cita en el registro", adjunto.get("nombre").getAsString() + " "
                + new String(Base64.getMimeDecoder().decode(adjunto.get("archivo").getAsString()), StandardCharsets.UTF_8));
        // Only pending rows are compared, so today's shift row and older events do not change the
        // list.
        assertEquals(List.of("Asuntos propios Pendiente"), filasDeHoy(calendario));

        // Horas: hoy de 10:00 a 12:00, dos horas
        nuevo = pedirEvento(calendario);
        // The partial option switches the form to hourly mode, with a single date, a duration, and
        // from and to times.
        nuevo.findViewById(R.id.radioParcial).performClick();
        elegirTipo(nuevo, "Formación");
        elegirHora(nuevo.findViewById(R.id.editDuracion), 2, 0);
        elegirHora(nuevo.findViewById(R.id.editDesde), 10, 0);
        elegirHora(nuevo.findViewById(R.id.editHasta), 12, 0);
        guardarEvento(calendario, nuevo);

        Backend.Evento horas = backend.eventos(1).get(antes + 1);
        assertEquals(4, horas.tipo);
        // An hourly request sends no end date (null), times with seconds, and 2 hours of duration
        // as 2.0.
        assertEquals(hoy + " null 10:00:00 12:00:00 2.0", horas.fechaIni + " " + horas.fechaFin + " " + horas.desde
                + " " + horas.hasta + " " + horas.duracion);
        assertEquals(List.of("Asuntos propios Pendiente", "Formación Pendiente"), filasDeHoy(calendario));
    }

    @Test
    public void eventoSinFechasOConFinAnteriorSeRechaza() {
        iniciarSesion("ana", "ana1234");
        int antes = backend.eventos(1).size();
        // Built without an intent, unlike when launched from the calendar, so the start date
        // begins empty.
        NuevoEventoCalendario nuevo = Robolectric.buildActivity(NuevoEventoCalendario.class).setup().get();
        TextView inicio = nuevo.findViewById(R.id.editFechaInicio), fin = nuevo.findViewById(R.id.editFechaFin);

        // Checks run in order: a missing start date first; picking a start also copies it into the
        // end, so the end is cleared to reach the end-date message.
        insertarYVerToast(nuevo, R.string.seleccionar_fecha);
        elegirFecha(nuevo, inicio, hoy);
        assertEquals(hoy.format(BARRAS), fin.getText().toString());
        fin.setText("");
        insertarYVerToast(nuevo, R.string.seleccionar_fecha_fin);
        // Días completos con el fin antes del inicio: el servidor no lo guarda
        elegirFecha(nuevo, fin, hoy.minusDays(1));
        nuevo.findViewById(R.id.btInsertar).performClick();
        esperar(() -> nuevo.getString(R.string.error_evento).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(nuevo.isFinishing());

        // Hourly mode checks date, then duration, then both times, and finally that the end is
        // strictly after the start: 09:45 after 10:30 fails, and so does an equal 10:30.
        nuevo.findViewById(R.id.radioParcial).performClick();
        insertarYVerToast(nuevo, R.string.seleccionar_fecha);
        elegirFecha(nuevo, nuevo.findViewById(R.id.editFecha), hoy);
        insertarYVerToast(nuevo, R.string.seleccionar_duracion);
        elegirHora(nuevo.findViewById(R.id.editDuracion), 1, 0);
        insertarYVerToast(nuevo, R.string.seleccionar_inifin);
        elegirHora(nuevo.findViewById(R.id.editDesde), 10, 30);
        elegirHora(nuevo.findViewById(R.id.editHasta), 9, 45);
        insertarYVerToast(nuevo, R.string.fin_posterior);
        elegirHora(nuevo.findViewById(R.id.editHasta), 10, 30);
        insertarYVerToast(nuevo, R.string.fin_posterior);
        // None of the rejected attempts added an event on the server.
        assertEquals(antes, backend.eventos(1).size());
    }

    // ---- Ayudas ----

    private Calendario abrirCalendario() {
        Calendario calendario = Robolectric.buildActivity(Calendario.class).setup().get();
        // The calendar loads the month behind a progress dialog; returning only after it closes
        // means the backgrounds and lists are filled.
        esperarDialogo();
        return calendario;
    }

    /** Pulsa el botón del calendario y abre la pantalla que pide. */
    private NuevoEventoCalendario pedirEvento(Calendario calendario) {
        calendario.findViewById(R.id.floatingActionButton).performClick();
        // peek leaves the pending request in place so guardarEvento can take it later and deliver
        // the result to it.
        Intent intent = shadowOf(calendario).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NuevoEventoCalendario.class, intent).setup().get();
    }

    /** Guarda el evento y devuelve su resultado al calendario, que recarga el mes. */
    private void guardarEvento(Calendario calendario, NuevoEventoCalendario nuevo) {
        nuevo.findViewById(R.id.btInsertar).performClick();
        // The form finishes only after the server has answered, so this waits for the save to
        // complete.
        esperar(nuevo::isFinishing);
        assertEquals(nuevo.getString(R.string.evento_insertado), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult pedido = shadowOf(calendario).getNextStartedActivityForResult();
        // Hands the form's result code and data back to the calendar, which reloads the month, and
        // waits for that reload's dialog to close.
        shadowOf(calendario).receiveResult(pedido.intent, shadowOf(nuevo).getResultCode(), shadowOf(nuevo).getResultIntent());
        esperarDialogo();
    }

    /** Las peticiones pendientes que lista el calendario para hoy, con su estado. */
    private static List<String> filasDeHoy(Calendario calendario) {
        ListView lista = calendario.findViewById(R.id.listaEventos);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            // Keeps only rows whose status reads pendiente.
            if (texto(fila, R.id.ev_tvConfirmado).equals(calendario.getString(R.string.pendiente)))
                filas.add(texto(fila, R.id.ev_tipo) + " " + texto(fila, R.id.ev_tvConfirmado));
        }
        return filas;
    }

    private void insertarYVerToast(Activity activity, int mensaje) {
        activity.findViewById(R.id.btInsertar).performClick();
        assertEquals(activity.getString(mensaje), ShadowToast.getTextOfLatestToast());
    }

    private static void elegirTipo(Activity activity, String nombre) {
        Spinner tipos = activity.findViewById(R.id.spinnerTipo);
        for (int i = 0; i < tipos.getCount(); i++) {
            // Selects by displayed name; with no match the selection stays as it was, and with
            // several the last one wins.
            if (nombre.equals(((TextView) tipos.getAdapter().getView(i, null, tipos)).getText().toString())) tipos.setSelection(i);
        }
        // Idling lets the spinner's selection listener run before the form is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Abre el selector de fecha del campo, elige la fecha y espera lo que ponga en marcha. */
    private static void elegirFecha(AppCompatActivity activity, View campo, LocalDate fecha) {
        campo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date picker is shown as a DialogFragment tagged "datePicker", and its
        // DatePickerDialog is taken from it.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialogo = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months start at 0, so March (3) is passed as 2.
        dialogo.updateDate(fecha.getYear(), fecha.getMonthValue() - 1, fecha.getDayOfMonth());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming a date may start a load, such as the day's schedule, so this waits for its
        // dialog to close.
        esperarDialogo();
    }

    private static void elegirHora(View campo, int hora, int minuto) {
        campo.performClick();
        // The time picker is shown as a plain dialog, so it is the latest dialog right after the
        // click.
        TimePickerDialog dialogo = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateTime(hora, minuto);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the time listener that writes the chosen time into the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera a que se cierre el último diálogo abierto (el de espera de una tarea). */
    private static void esperarDialogo() {
        // Polls until the latest dialog is hidden; each background task shows its progress dialog
        // before it starts.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Colores del fondo que el calendario puso a un día (uno por elemento). */
    private static List<Integer> colores(CaldroidFragment caldroid, LocalDate dia) {
        List<Integer> colores = new ArrayList<>();
        Drawable fondo = null;
        // The map is keyed by DateTime, so each key is compared by year, month and day; if several
        // match, the last one wins.
        for (java.util.Map.Entry<DateTime, Drawable> e : caldroid.getBackgroundForDateTimeMap().entrySet()) {
            if (mismoDia(e.getKey(), dia)) fondo = e.getValue();
        }
        // A day with several states gets a gradient holding every colour in order, a single state
        // a drawable tinted with a colour filter, and a day with no entry an empty list.
        if (fondo instanceof GradientDrawable) {
            for (int c : ((GradientDrawable) fondo).getColors()) colores.add(c);
        } else if (fondo != null) {
            colores.add(((PorterDuffColorFilter) fondo.getColorFilter()).getColor());
        }
        return colores;
    }

    /** Pulsa la celda del día en la rejilla del mes que muestra el calendario. */
    private static void tocarDia(CaldroidFragment caldroid, LocalDate dia) {
        // Caldroid reuses a fixed set of page fragments, so the pager's current item modulo
        // NUMBER_OF_PAGES picks the fragment that holds the visible month.
        DateGridFragment mes = caldroid.getFragments().get(caldroid.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
        // The grid also lists days from the neighbouring months, but mismoDia also compares the
        // month, so only the requested date matches.
        List<DateTime> dias = mes.getGridAdapter().getDatetimeList();
        for (int i = 0; i < dias.size(); i++) {
            if (mismoDia(dias.get(i), dia)) {
                mes.getGridView().performItemClick(mes.getGridView().getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with a clear message when the date is not on the visible page.
        throw new AssertionError("El mes no muestra " + dia);
    }

    private static boolean mismoDia(DateTime d, LocalDate dia) {
        // date4j months start at 1, like LocalDate.getMonthValue, so the values are compared
        // directly.
        return d.getYear() == dia.getYear() && d.getMonth() == dia.getMonthValue() && d.getDay() == dia.getDayOfMonth();
    }
}
