/*
 * Shows the schedule (Horario) for one day. The activity opens with a Horario passed in the intent
 * under "horario". Tapping the date field opens a date picker, and the picked date is queried in
 * the background through WebService with the session's CAD. Both paths end in refrescarHorario,
 * which either fills the turn name and one or two entry/exit rows or shows the no-schedule
 * message. The picked date (fechaSeleccionada) and the progress dialog (dialogoWait) are fields
 * shared between the picker callback and the background task.
 */
package vigilant.com.horariopersonal;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.DatePickerFragment;
import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.clases.Model.Horario;

public class HorarioActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Query date in year-month-day form with two-digit month and day; it is null until the first
     * pick and is read only by TareaObtenerHorario, which is started right after it is set.
     */
    private String fechaSeleccionada;
    private EditText editTextFecha;
    private CAD cad;
    private Sesion sesion;
    private Dialog dialogoWait;
    private TextView textHe1;
    private TextView textHs1;
    private TextView textHe2;
    private TextView textHs2;
    private TextView textTurno;
    private LinearLayout linearHorario2;
    private LinearLayout linearNoHorario;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mostrar la pantalla
        setContentView(R.layout.activity_horario);

        // Extras
        Intent intent = this.getIntent();
        // Null when the extra is absent; refrescarHorario then shows the no-schedule message
        // instead of times.
        Horario horarioIntent = (Horario)intent.getSerializableExtra("horario");

        // Sesiones, CAD...
        sesion = Sesion.GetInstance(this);
        String nombreDB = sesion.getUser();
        // The CAD is opened under the session's user name, and this same instance is passed to
        // getHorario for every query.
        cad = new CAD(this, nombreDB);

        inicializarViews();
        refrescarHorario(horarioIntent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.etFecha){
            mostrarCalendario();
        }

    }

    public void mostrarCalendario() {
        DialogFragment picker = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // +1 porque January is zero
                final String selectedDate = twoDigits(day) + "/" + twoDigits(month + 1) + "/" + year;

                // Display form is day/month/year; for example, day 5 with month index 2 shows
                // 05/03/ followed by the year.
                editTextFecha.setText(selectedDate);
                // The server query uses year-month-day, so the same pick gives the year followed
                // by -03-05.
                fechaSeleccionada = year + "-" + twoDigits(month + 1) + "-" + twoDigits(day);

                // Obtener el horario de la fecha seleccionada
                new TareaObtenerHorario().execute();
            }
        });
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    private void inicializarViews() {
        textTurno = findViewById(R.id.textTurno);
        textHe1 = findViewById(R.id.textEntrada1);
        textHe2 = findViewById(R.id.textEntrada2);
        textHs1 = findViewById(R.id.textSalida1);
        textHs2 = findViewById(R.id.textSalida2);
        linearHorario2 = findViewById(R.id.linearHorario2);
        linearNoHorario = findViewById(R.id.mensajeNoHorario);
        editTextFecha = findViewById(R.id.etFecha);
        // Taps on this field reach onClick, which opens the picker.
        editTextFecha.setOnClickListener(this);
        Calendar calendario = Calendar.getInstance();
        int anio = calendario.get(Calendar.YEAR);
        int mes = calendario.get(Calendar.MONTH);
        int dia = calendario.get(Calendar.DAY_OF_MONTH);
        // Today's date is pre-filled in display form, but no fetch runs for it, so the intent's
        // schedule stays on screen until a date is picked.
        String date = twoDigits(dia) + "/" + twoDigits(mes + 1) + "/" + anio;
        editTextFecha.setText(date);
    }

    private void refrescarHorario(Horario horario) {
        if (horario != null) {
            linearNoHorario.setVisibility(View.GONE);
            // Each shown time keeps only its first five characters, so every value used here must
            // have at least five.
            textHe1.setText(horario.getHe1().substring(0,5));
            textHs1.setText(horario.getHs1().substring(0,5));
            textTurno.setText(horario.getNombreTurno());
            // An empty second entry value means there is only one row, so the second row is hidden
            // instead of filled.
            if(!horario.getHe2().equals("")) {
                textHe2.setText(horario.getHe2().substring(0,5));
                textHs2.setText(horario.getHs2().substring(0,5));
                linearHorario2.setVisibility(View.VISIBLE);
            }else{
                linearHorario2.setVisibility(View.GONE);
            }
        } else {
            linearNoHorario.setVisibility(View.VISIBLE);
            // Clearing these keeps an earlier day's values from showing under the no-schedule
            // message; the second row only needs hiding.
            textTurno.setText("");
            textHe1.setText("");
            textHs1.setText("");
            linearHorario2.setVisibility(View.GONE);
        }
    }

    private String twoDigits(int n) {
        // Pads single digits for dates: 7 gives "07", while 12 stays "12".
        return (n <= 9) ? ("0" + n) : String.valueOf(n);
    }


    /**
     * AsyncTask que obtiene el horario de una fecha
     */
    private class TareaObtenerHorario extends AsyncTask<String, Void, Horario> {

        @Override
        protected void onPreExecute() {
            // The indeterminate dialog is stored in the activity field so that onPostExecute can
            // dismiss it.
            dialogoWait = ProgressDialog.show(HorarioActivity.this,"Por favor, espere","Contactando con el servidor...",true);
        }

        @Override
        protected Horario doInBackground(String... strings) {
            WebService webService = new WebService(HorarioActivity.this, sesion);
            // Runs off the UI thread; a null result goes straight to refrescarHorario and shows
            // the no-schedule message.
            return webService.getHorario(cad, fechaSeleccionada);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Horario horario) {
            if (dialogoWait != null) {
                try {
                    // An exception while dismissing is ignored so that the schedule is still
                    // refreshed.
                    dialogoWait.dismiss();
                } catch (Exception e) {
                }
            }
            refrescarHorario(horario);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
