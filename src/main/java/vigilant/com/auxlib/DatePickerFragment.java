package vigilant.com.auxlib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog that opens on today's date and hands the chosen date (month from 0) to the
 * listener given to newInstance.
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Not kept in the arguments, so a fragment recreated by the system (e.g. on rotation) has no
     * listener and the chosen date goes nowhere.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fecha actual como valor inicial del selector
        final Calendar c = Calendar.getInstance();
        int anio = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(requireActivity(), listener, anio, mes, dia);
    }
}
