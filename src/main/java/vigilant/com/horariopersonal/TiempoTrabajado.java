/*
 * Shows a worker's expected hours, hours done and balance for today, the week and the month, with
 * the presence state and the last clock record. It also lets the user open each period's report as
 * a PDF. onCreate binds the views, fixes the report URI and starts TareaObtenerInformacion. That
 * task fetches a JSON string through WebService on a background thread and fills the views on the
 * main thread. Each report button runs TareaGenerarPDF, which receives the PDF as base64, writes
 * it to one fixed file and opens a viewer. onDestroy deletes that file. Both tasks share one
 * progress dialog field.
 */
package vigilant.com.horariopersonal;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;

public class TiempoTrabajado extends AppCompatActivity {

    /**
     * ButterKnife.bind in onCreate fills these fields. They are null before that call.
     */
    @BindView(R.id.hist_cliente)
    TextView histCliente;
    @BindView(R.id.hist_fecha)
    TextView histFecha;
    @BindView(R.id.hist_hora)
    TextView histHora;
    @BindView(R.id.hist_status)
    TextView histStatus;

    @BindView(R.id.tipo)
    ImageView imgTipo;

    @BindView(R.id.tvDetalles)
    TextView tvDetalles;
    @BindView(R.id.tvEsperadoHoy)
    TextView tvEsperadoHoy;
    @BindView(R.id.tvEsperadoMes)
    TextView tvEsperadoMes;
    @BindView(R.id.tvEsperadoSem)
    TextView tvEsperadoSem;
    @BindView(R.id.tvRealizadoHoy)
    TextView tvRealizadoHoy;
    @BindView(R.id.tvRealizadoMes)
    TextView tvRealizadoMes;
    @BindView(R.id.tvRealizadoSem)
    TextView tvRealizadoSem;
    @BindView(R.id.tvSaldoHoy)
    TextView tvSaldoHoy;
    @BindView(R.id.tvSaldoMes)
    TextView tvSaldoMes;
    @BindView(R.id.tvSaldoSem)
    TextView tvSaldoSem;
    @BindView(R.id.tvEstado)
    TextView tvEstado;

    @BindView(R.id.btDia)
    ImageView btDia;
    @BindView(R.id.btMes)
    ImageView btMes;
    @BindView(R.id.btSemana)
    ImageView btSemana;


    private Sesion sesion;
    /**
     * Shared by both tasks. Each onPreExecute stores its dialog here, replacing any earlier
     * reference. Each onPostExecute dismisses whatever dialog is stored at that moment.
     */
    private ProgressDialog dialogoWait;

    /**
     * Points at the single report file. Each report overwrites that file, so the viewer reads the
     * newest one.
     */
    private Uri archivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiempo_trabajado);

        sesion = Sesion.GetInstance(TiempoTrabajado.this);

        // Must come after setContentView and before the colour filters below, which use the bound
        // buttons.
        ButterKnife.bind(this);

        // Computed once and handed to the viewer with each report.
        archivo = getUriArchivoSalida();

        setTitle(getString(R.string.tiempo_trabajado));

        btDia.setColorFilter(getResources().getColor(R.color.white));
        btMes.setColorFilter(getResources().getColor(R.color.white));
        btSemana.setColorFilter(getResources().getColor(R.color.white));

        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        new TareaObtenerInformacion().execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Eliminar PDF si se ha creado
        File archivo_pdf = getArchivoSalida();

        // Runs whether or not a report was ever opened. A failed delete logs nothing and leaves
        // the file until the next report overwrites it.
        if(archivo_pdf.exists()){
            // Borrar informe temporal
            if (archivo_pdf.delete()) {
                Log.d("PDF", "PDF eliminado");
            }
        }
    }

    public void obtenerInformeHoy(View view){
        // Sends code 1 for today's report, 2 for the week and 3 for the month. doInBackground
        // reads only the first argument.
        new TareaGenerarPDF().execute(1);
    }

    public void obtenerInformeSemana(View view){
        new TareaGenerarPDF().execute(2);
    }

    public void obtenerInformeMes(View view){
        new TareaGenerarPDF().execute(3);
    }

    // Generar el uri del fichero de salida donde se almacenará el PDF
    private Uri getUriArchivoSalida() {
        // A partir de Android Nougat no se permiten file:// uri en los intent, por lo que se usa el FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException unless the authority matches a
            // provider declared for this app and the file lies inside one of its configured paths.
            return FileProvider.getUriForFile(TiempoTrabajado.this, "vigilant.com.horariopersonal.provider", getArchivoSalida());
        } else {
            return Uri.fromFile(getArchivoSalida());
        }
    }

    // Devuelve el File que se utilizará como destino del informe PDF
    private File getArchivoSalida() {
        // The name is fixed, so every report, the URI made in onCreate and the cleanup in
        // onDestroy all use this one file.
        return new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "informe.pdf");
    }

    private class TareaGenerarPDF extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer ... tipo) {
            WebService webService = new WebService(TiempoTrabajado.this, sesion);
            return webService.obtenerPDFTrabajador(tipo[0]);
        }

        protected void onPreExecute() {
            dialogoWait = ProgressDialog.show(TiempoTrabajado.this,
                    TiempoTrabajado.this.getString(R.string.espere), TiempoTrabajado.this.getString(R.string.contactando), true);
        }

        protected void onPostExecute(String result) {

            // Errors from dismiss are discarded, so they cannot stop the report from being
            // written.
            if(dialogoWait != null) {
                try { dialogoWait.dismiss(); } catch (Exception e) {}
            }

            // An empty or bad base64 string or a failed write shows the connection error and no
            // viewer opens.
            try {
                // PDF devuelto en base64
                File f = getArchivoSalida();
                // A result that decodes to zero bytes, such as an empty string, becomes an
                // IOException. It then follows the same error path as a failed write.
                byte[] data = Base64.decode(result, Base64.DEFAULT);
                if (data.length == 0) throw new IOException("Informe vacío");
                // With append set to false, the stream truncates any earlier report.
                // try-with-resources closes it before the viewer starts, so the viewer reads the
                // whole file.
                try (FileOutputStream fos = new FileOutputStream(f, false)) {
                    fos.write(data);
                    fos.flush();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(archivo, "application/pdf");
                // The read grant lets the receiving app open a content URI. NO_HISTORY drops the
                // viewer from the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    intent = Intent.createChooser(intent, "Abrir PDF");
                    startActivity(intent);
                }


            } catch (Exception e){
                Log.e("ERROR PDF", "Error al crear el pdf");
                Toast.makeText(TiempoTrabajado.this, getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


    private class TareaObtenerInformacion extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... datos) {

            WebService webService = new WebService(TiempoTrabajado.this, sesion);

            return webService.obtenerInfoTrabajador();
        }

        protected void onPreExecute() {
            dialogoWait = ProgressDialog.show(TiempoTrabajado.this,
                    TiempoTrabajado.this.getString(R.string.espere), TiempoTrabajado.this.getString(R.string.contactando), true);
        }

        protected void onPostExecute(String result) {

            if (dialogoWait != null) {
                try {
                    dialogoWait.dismiss();
                } catch (Exception e) {
                }
            }

            // Holds estado_presencia_int once parsed. In the last-record block, only the value 1
            // selects the entry image; any other value, including 0, selects the exit image.
            int estado = 0;

            // An empty result skips parsing and goes to the dialog at the end, whose button closes
            // the activity.
            if (!result.equals("")) {

                JSONObject json;

                try {
                    // A missing key, a non-numeric presence value or bad JSON throws into the
                    // catch. That catch shows an error dialog and returns before the last-record
                    // block.
                    json = new JSONObject(result);

                    tvDetalles.setText(json.getString("desc_turno"));

                    tvEsperadoHoy.setText(json.getString("esperado_hoy"));
                    tvEsperadoMes.setText(json.getString("esperado_mes"));
                    tvEsperadoSem.setText(json.getString("esperado_semana"));

                    tvRealizadoHoy.setText(json.getString("horas_hoy"));
                    tvRealizadoMes.setText(json.getString("horas_mes"));
                    tvRealizadoSem.setText(json.getString("horas_semana"));

                    // A balance starting with "-" is painted dark red; one starting with a digit
                    // keeps the layout colour. An empty balance makes charAt throw, which leads to
                    // the error dialog.
                    String saldo         = json.getString("saldo_hoy");
                    tvSaldoHoy.setText(saldo);
                    if(saldo.charAt(0) == '-'){
                        tvSaldoHoy.setTextColor(getResources().getColor(R.color.color_red_dark));
                    }
                    saldo                = json.getString("saldo_mes");
                    tvSaldoMes.setText(saldo);
                    if(saldo.charAt(0) == '-'){
                        tvSaldoMes.setTextColor(getResources().getColor(R.color.color_red_dark));
                    }
                    saldo                = json.getString("saldo_semana");
                    tvSaldoSem.setText(saldo);
                    if(saldo.charAt(0) == '-'){
                        tvSaldoSem.setTextColor(getResources().getColor(R.color.color_red_dark));
                    }

                    tvEstado.setText(json.getString("estado_presencia"));
                    // getInt also accepts a numeric string, so "1" sent as text still gives 1.
                    // Anything else throws into the catch.
                    estado = json.getInt("estado_presencia_int");

                } catch (Exception e) {
                    // No se ha podido procesar la información del tiempo trabajado
                    Log.e("ERROR JSON", "No se han podido procesar los datos de tiempo trabajado");

                    // The button finishes the activity. The return below ends onPostExecute, so
                    // the last-record views are never filled.
                    new MaterialDialog.Builder(TiempoTrabajado.this)
                            .title(R.string.error)
                            .content("Se ha producido un error al obtener la información.")
                            .positiveText(R.string.aceptar)
                            .onPositive((dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .show();

                    return;
                }

                // ultimo_fichaje is read as a string and parsed again. Android's getString turns a
                // nested object into JSON text, so this works whether the server sends an object
                // or text. FHGMT is cut to characters 0–9 for the date view and 11–15 for the hour
                // view. A value shorter than 16 characters throws, leaving the hour and the image
                // unset. Failures here are ignored, so views set before the failure keep their new
                // text.
                try {
                    // Tratar el último fichaje
                    JSONObject ultimo = new JSONObject(json.getString("ultimo_fichaje"));
                    // Poner el cliente
                    histCliente.setText(ultimo.getString("CLIENTE"));

                    // Poner fecha
                    histFecha.setText(ultimo.getString("FHGMT").substring(0, 10));

                    // Poner hora
                    histHora.setText(ultimo.getString("FHGMT").substring(11, 16));

                    // Poner imagen
                    if (estado == 1) {
                        imgTipo.setImageDrawable(getResources().getDrawable(R.drawable.entrada));
                    } else {
                        imgTipo.setImageDrawable(getResources().getDrawable(R.drawable.salida));
                    }

                } catch (Exception e){
                }


            } else {
                // No se ha podido obtener la información del tiempo trabajado
                new MaterialDialog.Builder(TiempoTrabajado.this)
                        .title(R.string.error)
                        .content("No se ha podido obtener la información, inténtelo de nuevo.")
                        .positiveText(R.string.aceptar)
                        .onPositive((dialog, which) -> {
                            // Finishing here returns the user to the previous screen. Trying again
                            // means opening this screen anew.
                            dialog.dismiss();
                            finish();
                        })
                        .show();
            }

        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


}
