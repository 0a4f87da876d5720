/*
 * Screen for creating a calendar event, in one of two modes. The field categoria is 0 for whole
 * days and 1 for a partial day, and the radio buttons switch it, which also swaps the visible
 * panel and reloads the event types from CAD into the spinner. Date and time pickers write
 * formatted text into the EditTexts, and insertarEvento validates that text before
 * TareaInsertarEvento sends it, with the type and attachments, to WebService off the UI thread.
 * Attachments come from a chooser offering a document picker or the camera, and camera photos are
 * rotated by their Exif orientation and recompressed in place. A result of 0 from the service ends
 * the activity with RESULT_OK.
 */
package vigilant.com.horariopersonal;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.DatePickerFragment;
import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.auxlib.utils.DateUtils;
import vigilant.com.clases.Model.TipoEvento;
import vigilant.com.comunicaciones.ArchivoAdjunto;

public class NuevoEventoCalendario extends AppCompatActivity {

    /**
     * Views are filled in by ButterKnife.bind in onCreate, so none of these fields may be used
     * before that call.
     */
    @BindView(R.id.listaAdjuntos) ListView listaAdjuntos;
    @BindView(R.id.radioCompleto) RadioButton radioCompleto;
    @BindView(R.id.radioParcial) RadioButton radioParcial;
    @BindView(R.id.linearCompleto) LinearLayout linearCompleto;
    @BindView(R.id.linearParcial) LinearLayout linearParcial;
    @BindView(R.id.editFechaInicio) EditText editFechaInicio;
    @BindView(R.id.editFechaFin) EditText editFechaFin;
    @BindView(R.id.editHasta) EditText editHasta;
    @BindView(R.id.editDesde) EditText editDesde;
    @BindView(R.id.editFecha) EditText editFecha;
    @BindView(R.id.editDuracion) EditText editDuracion;
    @BindView(R.id.editObservaciones) EditText editObservaciones;
    @BindView(R.id.spinnerTipo) Spinner spinnerTipo;
    @BindView(R.id.btAtras) ImageView btAtras;
    @BindView(R.id.btInsertar) Button btInsertar;

    /**
     * Same list instance is handed to AdaptadorAdjuntos, so a row's delete button shrinks this
     * list too, which lets adjuntarFichero open the chooser again.
     */
    private ArrayList<ArchivoAdjunto> adjuntos;
    private AdaptadorAdjuntos adapterAdjuntos;
    private ArrayList<TipoEvento> tiposEvento;
    private AdaptadorTipoEvento adapterTipos;

    private Sesion sesion;
    private CAD cad;
    private String fechaIntent;

    private Bitmap bitmap;
    /**
     * Request code used for the chooser, whether the user picks a document or takes a photo.
     */
    private  final int REQUEST_PICTURE_CAPTURE = 1;
    /**
     * Set in adjuntarFichero before the chooser starts and read back in procesarFoto when the
     * result carries no data, meaning the camera wrote its photo here.
     */
    private Uri uricamara;
    /**
     * 0 means whole-day event and 1 means partial-day event; it decides which fields
     * insertarEvento validates, which types are loaded and what the task sends.
     */
    private int categoria;
    /**
     * Only the spinner listener in inicializaTipos assigns this, and TareaInsertarEvento reads its
     * id, so a type must be selected before insertion.
     */
    private TipoEvento tipoSeleccionado;
    /**
     * Created in the task's onPreExecute and dismissed in onPostExecute, so it is shared across
     * the two callbacks.
     */
    private MaterialDialog dialogoWait;
    private final int MY_PERMISSION_CAMERA = 11, MY_PERMISSION_WRITE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_evento_calendario);
        setTitle(getString(R.string.nuevo_evento));
        // Binding must come before the intent prefill and inicializar, because both touch the
        // bound views.
        ButterKnife.bind(this);

        // An optional preselected date from the caller prefills the start date of the whole-day
        // panel and the date of the partial panel, so either mode starts with it.
        fechaIntent = getIntent().getStringExtra("fechaSeleccionada");
        if (fechaIntent != null && !fechaIntent.equals("")){
            editFechaInicio.setText(fechaIntent);
            editFecha.setText(fechaIntent);
        }

        inicializar();
    }


    public void inicializar(){
        // Session and CAD must exist before inicializaTipos, which queries cad using the current
        // categoria.
        sesion = Sesion.GetInstance(this);
        cad = new CAD(this, sesion.getUser());

        adjuntos = new ArrayList<>();
        adapterAdjuntos = new AdaptadorAdjuntos(this, adjuntos);
        listaAdjuntos.setAdapter(adapterAdjuntos);

        // Default 0 matches the whole-day panel; the radio listeners change it later.
        categoria = 0; //Por defecto dias completos.


        btAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volver();
            }
        });

        inicializaTipos();

        //Selector de tipo de eventos
        radioCompleto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each radio listener sets categoria and the panel visibility from its own checked
                // state, then reloads the spinner so only types of the active category are
                // offered.
                if (isChecked){
                    linearCompleto.setVisibility(View.VISIBLE);
                    linearParcial.setVisibility(View.GONE);
                    categoria = 0;
                    inicializaTipos();
                }
                else{
                    linearParcial.setVisibility(View.VISIBLE);
                    linearCompleto.setVisibility(View.GONE);
                    categoria = 1;
                    inicializaTipos();
                }
            }
        });

        radioParcial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    linearParcial.setVisibility(View.VISIBLE);
                    linearCompleto.setVisibility(View.GONE);
                    categoria = 1;
                    inicializaTipos();
                }
                else{
                    linearCompleto.setVisibility(View.VISIBLE);
                    linearParcial.setVisibility(View.GONE);
                    categoria = 0;
                    inicializaTipos();
                }
            }
        });

        //Calendarios y picker de hora.
        editFechaInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date fields open the date picker and the time fields open the time picker, each
                // writing its text straight into the tapped EditText.
                mostrarCalendario((EditText)v);
            }

        });
        editFechaFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarCalendario((EditText)v);
            }
        });

        editFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarCalendario((EditText)v);
            }
        });

        editDesde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duration is also entered with the time picker, so it is stored as hh:mm and
                // converted to decimal hours in TareaInsertarEvento.
                showTimePicker((EditText)v);
            }
        });

        editHasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker((EditText)v);
            }
        });

        editDuracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker((EditText)v);
            }
        });

    }

    @Override
    public void onBackPressed() {
        volver();
    }

    public void volver(){
      // Finishing without setResult leaves the caller with Android's default RESULT_CANCELED.
      finish();
    }


    /**
     * Opens a 24-hour picker preset to the current time and writes the choice as HH:mm, e.g. hour
     * 9 and minute 5 become 09:05. insertarEvento relies on this fixed width when it takes
     * substrings 0-2 and 3-5.
     */
    private void showTimePicker(final EditText et){
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create and show a new TimePickerDialog
        TimePickerDialog picker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                et.setText(twoDigits(hour) + ":" + twoDigits(minute) );
            }
        }, hour, minute, true);

        picker.show();
    }



    /**
     * Shows DatePickerFragment and writes the date as dd/MM/yyyy; the picker's month is
     * zero-based, so day 5 and month 2 become 05/03 followed by the year.
     */
    public void mostrarCalendario(final EditText et) {
        DatePickerFragment fecha = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // +1 a month porque empiezan por 0
            String textoFecha = twoDigits(day) + "/" + twoDigits(month + 1) + "/" + year;
                // Only a start date picked while the end date is empty copies into editFechaFin,
                // giving a one-day range by default without overwriting an end date already
                // chosen.
                et.setText(textoFecha);
                //Al establecer la fecha en calendario, si la fecha hasta está vacía la iguala a la de desde.
                if (et == editFechaInicio && editFechaFin.getText().toString().equals("")){
                    editFechaFin.setText(textoFecha);
                }
            }
        });
        fecha.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Validates the fields of the active mode and starts TareaInsertarEvento only when they pass;
     * each failed check shows one toast and stops.
     */
    public void insertarEvento(View v){
        if (categoria == 0){
            //Días completos
            String ini = editFechaInicio.getText().toString();
            // Whole-day mode needs both a start and an end date; the order of the two dates is not
            // compared here.
            if (ini != null && !ini.equals("")){
                String fin = editFechaFin.getText().toString();
                if (fin != null && !fin.equals("")){
                    new TareaInsertarEvento().execute();
                }
                else
                    Toast.makeText(this, getString(R.string.seleccionar_fecha_fin), Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, getString(R.string.seleccionar_fecha), Toast.LENGTH_LONG).show();
        }
        else{
            //Parcial
            String fecha = editFecha.getText().toString();
            if (fecha != null && !fecha.equals("")){
                String duracion = editDuracion.getText().toString();
                if (duracion != null && !duracion.equals("")){
                    //Comprobamos horas desde-hasta.
                    String desde = editDesde.getText().toString();
                    String hasta = editHasta.getText().toString();
                    // Partial mode compares the HH:mm texts, first by hour and then by minute on a
                    // tie. For 09:30 to 09:15 the hours match and 15 <= 30, so the toast appears,
                    // while 09:30 to 10:00 passes on the hour alone. Equal times are rejected as
                    // well.
                    if (desde != null && !desde.equals("") && hasta != null && !hasta.equals("")){
                        int horaini = Integer.parseInt(desde.substring(0, 2));
                        int horafin = Integer.parseInt(hasta.substring(0, 2));
                        if (horafin < horaini)
                            Toast.makeText(this, getString(R.string.fin_posterior), Toast.LENGTH_LONG).show();
                        else if (horafin == horaini){
                            int minini = Integer.parseInt(desde.substring(3, 5));
                            int minfin = Integer.parseInt(hasta.substring(3, 5));
                            if (minfin <= minini)
                                Toast.makeText(this, getString(R.string.fin_posterior), Toast.LENGTH_LONG).show();
                            else
                                new TareaInsertarEvento().execute();
                        }
                        else
                            new TareaInsertarEvento().execute();
                    }
                    else
                        Toast.makeText(this, getString(R.string.seleccionar_inifin), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, getString(R.string.seleccionar_duracion), Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, getString(R.string.seleccionar_fecha), Toast.LENGTH_LONG).show();
        }
    }

    //Obtiene el nombre del fichero de una URI
    public String getFileName(Uri uri) {
        // Content URIs are asked for DISPLAY_NAME; otherwise, or when no name comes back, the text
        // after the last slash of the path is used, so a path ending in /fotos/a.jpg yields a.jpg.
        // Any exception falls back to the URI's last path segment.
        String result = null;
        try{
            if (uri.getScheme().equals("content")) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        catch (Exception e){
            result = uri.getLastPathSegment();
        }

        return  result;
    }

    /**
     * Pads single digits with a leading zero, so 7 gives "07" and 12 stays "12", keeping the dd/MM
     * and HH:mm texts at a fixed width.
     */
    private String twoDigits(int n) {
        return (n<=9) ? ("0"+n) : String.valueOf(n);
    }

    /**
     * Replaces the type list and adapter for the current categoria. Since tipoSeleccionado is set
     * only by the listener, the selection after a reload comes from the spinner's own selection
     * callback on the new adapter.
     */
    public void inicializaTipos(){
        tiposEvento = cad.getTiposEvento(categoria);
        adapterTipos = new AdaptadorTipoEvento(tiposEvento);
        spinnerTipo.setAdapter(adapterTipos);
        spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 tipoSeleccionado = tiposEvento.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                tipoSeleccionado = null;
            }
        });
    }

    /**
     * Spinner adapter that shows each TipoEvento by getNombre in elemento_spinner rows, both
     * closed and in the dropdown.
     */
    public class AdaptadorTipoEvento extends ArrayAdapter{
        ArrayList<TipoEvento> tipos;

        public AdaptadorTipoEvento(@NonNull ArrayList<TipoEvento> tipos) {
            super(NuevoEventoCalendario.this, R.layout.elemento_spinner, tipos);
            this.tipos = tipos;
        }

        /**
         * Inflates a fresh TextView on every call instead of reusing convertView; the layout root
         * must be a TextView for the cast to work.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            TextView nombre = (TextView) inflater.inflate(R.layout.elemento_spinner, null);

            nombre.setText(tipos.get(position).getNombre());
            return nombre;
        }

        /**
         * Same rendering as getView, so the dropdown rows and the closed spinner show the same
         * text.
         */
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            TextView nombre = (TextView) inflater.inflate(R.layout.elemento_spinner, null);

            nombre.setText(tipos.get(position).getNombre());
            return nombre;
        }

        public ArrayList<TipoEvento> getTipos() {
            return tipos;
        }
    }


    //Respuesta de la acción de la cámara
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only results for REQUEST_PICTURE_CAPTURE that the user confirmed are processed; a
        // cancelled chooser or camera adds nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK) {
            procesarFoto(resultCode, data);
        }
    }

    /**
     * Tells the two chooser outcomes apart by data: a non-null Intent carries the URI of a picked
     * document, while null means the camera wrote to uricamara. Either way the attachment is added
     * to the list and the adapter refreshed.
     */
    private void procesarFoto(int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            // Frees the native memory of a bitmap kept from an earlier photo before a new one is
            // loaded.
            if(bitmap != null)
                bitmap.recycle();

            if (data != null) {
                //si viene el dato ya es de uno existente en su sistema de ficheros.
                Uri u = data.getData();
                ArchivoAdjunto archivo = new ArchivoAdjunto(u, getFileName(u));
                adjuntos.add(archivo);
                adapterAdjuntos.setAdjuntos(adjuntos);
                adapterAdjuntos.notifyDataSetChanged();
            }
            else { // tomado desde cámara
                try {
                    //Actualiza y transforma el mapa de bits.
                    getContentResolver().notifyChange(uricamara, null);
                    // Loads the full photo, rotates it by the Exif angle and writes it back to the
                    // same URI as JPEG at quality 60. The rotated copy replaces the field and is
                    // recycled once written, and any failure shows a toast and adds no attachment.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uricamara);
                    //Obtiene la orientación para ajustar la rotación del mapa de bits.
                    int orientation = getCameraPhotoOrientation(this, uricamara, uricamara.getPath());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    //Cambia el bitmap orientándolo correctamente si es necesario.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    //Asocia el bitmap transformado al ficheto y lo comprime.
                    try (OutputStream outStream = getContentResolver().openOutputStream(uricamara)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
                    }
                    bitmap.recycle();
                    ArchivoAdjunto archivo = new ArchivoAdjunto(uricamara, getFileName(uricamara));
                    adjuntos.add(archivo);
                    adapterAdjuntos.setAdjuntos(adjuntos);
                    adapterAdjuntos.notifyDataSetChanged();
                } catch (Exception e) {
                    Toast.makeText(this, "ERROR: Error al transformar  la imagen", Toast.LENGTH_SHORT).show();
                    Log.e("Camera", e.toString());
                }
            }
        }
    }

    //Obtiene la rotación a aplicar según la orientación Exif del fichero.
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        // Turns the Exif orientation tag into a rotation in degrees: ROTATE_90, 180 and 270 map to
        // 90, 180 and 270. Any other tag value, a missing tag or any exception gives 0, so the
        // photo is left as is.
        int rotate = 0;
        try
        {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif;
            // From Android 7 the photo Uri is a content Uri, whose path is not a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream entrada = context.getContentResolver().openInputStream(imageUri)) {
                    // On Android 7 and later the Exif data is read from a stream of the content
                    // URI, so imagePath is only used on older versions.
                    exif = new ExifInterface(entrada);
                }
            } else exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rotate;
    }

    /**
     * Builds a file in the app's external files directory named after the current time, e.g.
     * yyyyMMdd-HHmmss.jpg, so two photos in the same second share a name. Only tipo 1 is handled
     * and any other value returns null.
     */
    private File getArchivoSalida(int tipo)
    {
        // Timestamp para poder llamar a la imagen de forma única.
        Date date = new Date() ;
        String timestamp =  new SimpleDateFormat("yyyyMMdd-HHmmss").format(date.getTime());

        File archivoSalida = null;
        if(tipo == 1) {// si es imagen
            archivoSalida = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), timestamp + ".jpg");
        }
        return archivoSalida;
    }

    /**
     * From Android 7 the file is exposed through FileProvider with this app's authority, which
     * must match the provider declared for the app; older versions use a plain file URI.
     */
    private Uri getUriArchivoSalida(int tipo)
    {
        //A partir de Android N el fichero se abre a través de FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(this, "vigilant.com.horariopersonal.provider", getArchivoSalida(tipo));
        else
            return Uri.fromFile(getArchivoSalida(tipo));
    }

    /**
     * Opens the chooser only while the list is empty, so at most one attachment is added per
     * chooser launch. Each tap asks for at most one missing permission, camera first and then
     * storage, and the chooser opens only on a tap where both are already granted.
     */
    public void adjuntarFichero(View v){
        //Actualmente permitimos un adjunto como máximo.
        if (adjuntos.size() < 1) {
            //Permisos
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE);
            else {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                uricamara = getUriArchivoSalida(1);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uricamara);
                // Documents of any MIME type can be picked, not only images.
                Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
                documentIntent.setType("*/*");
                // The document picker is the chooser's main intent and the camera is offered as an
                // extra option. Both outcomes come back through onActivityResult under
                // REQUEST_PICTURE_CAPTURE.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, documentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.seleccionar_imagen));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
                chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, uricamara);
                startActivityForResult(chooserIntent, REQUEST_PICTURE_CAPTURE);
            }
        }
        else
            Toast.makeText(this, getString(R.string.ya_adjuntado), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the event to WebService in doInBackground; onPreExecute shows the wait dialog and
     * onPostExecute closes it and reports the result.
     */
    class TareaInsertarEvento extends AsyncTask <Void, Void, Integer> {

        /**
         * Reads the form of the active mode. Whole days send start and end dates with times
         * 00:00:00 and duration 0. Partial sends only the start date, appends seconds to the times
         * (08:15 becomes 08:15:00) and turns hh:mm duration into hours: 01:30 gives 1 + 30/60 =
         * 1.5.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            WebService ws = new WebService(NuevoEventoCalendario.this, sesion);

            String fi, ff, dHi, dHf;
            double duracion;

            if (categoria == 0){ //Días completos
                fi = DateUtils.calendarioToMYSQL(editFechaInicio.getText().toString());
                ff = DateUtils.calendarioToMYSQL(editFechaFin.getText().toString());
                dHi = "00:00:00";
                dHf = "00:00:00";
                duracion = 0.0;
            }
            else{ //Parcial
                fi = DateUtils.calendarioToMYSQL(editFecha.getText().toString());
                ff = null;
                String strduracion = editDuracion.getText().toString(); //hh:mm
                String horas[] = strduracion.split(":");
                duracion = Integer.parseInt(horas[0]) + 0.0 + Integer.parseInt(horas[1])/60.0;
                dHi = editDesde.getText().toString() + ":00";
                dHf = editHasta.getText().toString() + ":00";
            }
            String observaciones = editObservaciones.getText().toString();

            // The current attachment list is passed to the service together with the id of the
            // selected type.
            return ws.insertarEvento(tipoSeleccionado.getId(), fi, ff, duracion, dHi, dHf, observaciones, adjuntos);
        }

        /**
         * Builds an indeterminate progress dialog; any exception while creating it is ignored, and
         * onPostExecute checks for null before dismissing.
         */
        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        dialogoWait = new MaterialDialog.Builder(NuevoEventoCalendario.this)
                                .title(R.string.espere)
                                .content(R.string.contactando)
                                .progress(true, 0)
                                .show();
                    }
                    catch (Exception e){}
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * A result of 0 is treated as success: toast, RESULT_OK for the caller and finish. Any
         * other value keeps the screen open with an error toast so the user can retry.
         */
        @Override
        protected void onPostExecute(Integer resultado) {
            if (dialogoWait != null && dialogoWait.isShowing()){
                dialogoWait.dismiss();
            }

            if (resultado == 0){
            Toast.makeText(NuevoEventoCalendario.this, getString(R.string.evento_insertado), Toast.LENGTH_LONG).show();
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
            else{
                Toast.makeText(NuevoEventoCalendario.this, getString(R.string.error_evento), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Attachment list adapter whose rows show an icon chosen by file extension, the name, a delete
     * button and a view button.
     */
    class AdaptadorAdjuntos extends ArrayAdapter {
        ArrayList<ArchivoAdjunto> adjuntos;
        Activity context;

        AdaptadorAdjuntos(Activity context, ArrayList<ArchivoAdjunto> adjuntos) {
            super(context, R.layout.comunicaciones_fichero, adjuntos);
            this.context = context;
            this.adjuntos = adjuntos;
        }

        /**
         * Swaps the backing list used by getView and the delete button and redraws; the activity
         * passes the same list it already holds.
         */
        public void setAdjuntos(ArrayList<ArchivoAdjunto> adjuntos) {
            this.adjuntos = adjuntos;
            notifyDataSetChanged();
        }

        /**
         * Reuses convertView when present and rebinds each row. The click listeners capture
         * position, so removing an item relies on notifyDataSetChanged rebinding the remaining
         * rows with their new positions.
         */
        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            final View item = inflater.inflate(R.layout.comunicaciones_fichero, null);

            View rowView= convertView;
            if(rowView==null)
            {
                // Get a new instance of the row layout view
                LayoutInflater inflater1= LayoutInflater.from(getContext());
                rowView= inflater1.inflate(R.layout.comunicaciones_fichero, parent, false);
            }

            ImageView icono = rowView.findViewById(R.id.icono);
            TextView nombre = rowView.findViewById(R.id.lbNombre);
            ImageButton btEliminar = rowView.findViewById(R.id.btEliminar);
            ImageButton btVer = rowView.findViewById(R.id.btVer);
            btEliminar.setVisibility(View.VISIBLE);

            btEliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes from the shared list, so the activity sees the attachment gone as
                    // well.
                    adjuntos.remove(position);
                    adapterAdjuntos.notifyDataSetChanged(); //actualizamos.
                }
            });

            btVer.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     //Recuperamos el fichero, obtenemos su tipo mime y lanzamos el intent para visualizarlo.
                     ArchivoAdjunto ad = (ArchivoAdjunto) adapterAdjuntos.getItem(position);

                     ContentResolver cR = getContentResolver();
                     MimeTypeMap mime = MimeTypeMap.getSingleton();
                     Uri uri = ad.getUri();
                     if (uri != null) {
                         // File URIs are wrapped through FileProvider before being handed to
                         // another app; the MIME type then comes from ContentResolver.getType and
                         // read permission is granted on the Intent.
                         if ("file".equals(uri.getScheme())){
                             File file = new File(uri.getPath());
                             uri = FileProvider.getUriForFile(NuevoEventoCalendario.this, "vigilant.com.horariopersonal.provider", file);
                         }

                         final Intent intent = new Intent(Intent.ACTION_VIEW)
                                 .setDataAndType(uri, cR.getType(uri));
                         intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                         try {
                             startActivity(intent);
                         } catch (ActivityNotFoundException e) {
                             Toast.makeText(NuevoEventoCalendario.this, getString(R.string.error_fichero), Toast.LENGTH_LONG).show();
                             }
                         }
                 }
            });

            ArchivoAdjunto adjunto = adjuntos.get(position);
            nombre.setText(adjunto.getNombre());
            // Only the text after the first dot is compared, case-sensitively, so report.pdf
            // matches pdf while a.b.pdf checks b and PHOTO.JPG matches nothing; names without a
            // dot keep the layout's icon and get no tint.
            String []ext = adjunto.getNombre().split("\\.");

            if (ext.length > 1){
                int cod = -1;
                switch (ext[1]) {
                    case "jpg": cod = 2; break;
                    case "png": cod = 5; break;
                    case "jpeg": cod = 8; break;
                    case "bmp": cod = 0; break;
                    case "doc": cod = 1; break;
                    case "docx": cod = 7; break;
                    case "odt": cod = 3; break;
                    case "xls": cod = 6; break;
                    case "xlsx": cod = 9; break;
                    case "pdf": cod = 4; break;
                }

                // Image extensions get the camera icon, spreadsheets the chart icon, and text
                // documents or unknown extensions the text icon.
                switch (cod) {
                    case 0:
                    case 2:
                    case 5:
                    case 8:
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_photo_camera_24));
                        break;
                    case 1:
                    case 3:
                    case 4:
                    case 7:
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_text_snippet_24));
                        break;
                    case 6:
                    case 9:
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_analytics_24));
                        break;
                    default:
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_text_snippet_24));
                        break;
                }
                icono.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.color_white, null));

                }

            // Even positions get the color_disabled background to stripe the list.
            if (position % 2 == 0){
                try{
                    rowView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_disabled, null));
                }
                catch (Exception e){}
            }

            return rowView;
        }
    }

}
