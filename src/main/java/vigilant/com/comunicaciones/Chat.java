/*
 * Shows one communication as a chat, lets the user reply with text and up to four attachments, and
 * handles the password-protected confirmation that some communications require. onCreate reads the
 * communication from the launching Intent and fills the list from local storage through cad.
 * onResume then starts a web-service fetch that appends only messages newer than the last one
 * held. Messages and pending attachments live in lists that their adapters share, so each change
 * is followed by a notify call. Camera photos are written to uricamara, then reread, rotated by
 * their EXIF tag and recompressed before being attached. Tracker is told when the screen opens and
 * when it closes.
 */
package vigilant.com.comunicaciones;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.auxlib.utils.DateUtils;
import vigilant.com.clases.Services.Tracker;
import vigilant.com.horariopersonal.R;

/**
 * Activity that owns the message list, the pending attachments and the confirmation state of a
 * single communication, and runs the network tasks declared inside it.
 */
public class Chat extends AppCompatActivity
{
    /**
     * True from onResume, when a communication is present, until onStop; other code can read it
     * through isInFront().
     */
    private boolean isInFront;

    /**
     * Only the first message fetch shows the blocking wait dialog; that fetch's onPostExecute sets
     * this to false, so later resumes refresh silently.
     */
    private Boolean primeraVez = true;

    /**
     * The same list instance is handed to ChatAdapter, so appending here and notifying the adapter
     * is enough to show new rows.
     */
    private ArrayList<Comunicacion_Mensaje> mensajes;

    /**
     * Participant with role 1, found by getAutorComunicacion; soyAutor dereferences it.
     */
    private Comunicacion_Participante autor;
    private Comunicaciones_CAD cad;
    private Sesion sesion;
    /**
     * Participant whose user equals one built from the session UID and the app user type; a null
     * getFhConf() on it means the user has not confirmed yet.
     */
    private Comunicacion_Participante participanteYo;
    private Comunicacion com;

    private TextView textTitulo;

    /**
     * Maps "type-id" of each other participant to a random ARGB colour; it is passed to
     * ChatAdapter and InfoComunicacion so both screens use the same colours.
     */
    private HashMap<String,Integer> hashMapColores;

    /**
     * Set in onCreateOptionsMenu; the confirmation task hides itemConfirmar after a successful
     * confirmation.
     */
    private MenuItem itemConfirmar, itemInfo;

    private EditText editMensaje;

    private AdaptadorAdjuntos adapter;
    private ListView listaAdjuntos;
    /**
     * Pending attachments for the next message, capped at 4 by hacerFoto and adjuntarFichero;
     * AdaptadorAdjuntos is built on this same list.
     */
    private ArrayList<ArchivoAdjunto> adjuntos;

    /**
     * Confirmation banner, shown only for communications that require confirmation.
     */
    private RelativeLayout layoutConfirm;
    private ImageView imgConfirm;
    private TextView tvConfirm;

    private ChatAdapter mMessageAdapter;

    private RecyclerView mMessageRecycler;

    /**
     * Shared by the direct camera capture and the chooser, so onActivityResult sends both results
     * to procesarFoto.
     */
    private final int REQUEST_PICTURE_CAPTURE = 1;
    private final int MY_PERMISSION_CAMERA = 11;
    private final int MY_PERMISSION_WRITE = 12;
    /**
     * Output location given to the camera before it is launched; procesarFoto reads the photo back
     * from it when the result carries no Intent.
     */
    private Uri uricamara;
    /**
     * Last decoded photo; it is recycled at the start of the next procesarFoto call to free its
     * pixels.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comunicaciones_chat);

        com = (Comunicacion) getIntent().getSerializableExtra("comunicacion");

        if(com == null) finish();

        // The session must be set before getParticipanteYo and soyAutor run, since both build the
        // current user from sesion.getUID().
        sesion = Sesion.GetInstance(this);
        autor = getAutorComunicacion();
        participanteYo = getParticipanteYo();
        cad = new Comunicaciones_CAD(this);
        // Messages stored locally are shown at once; the server fetch started in onResume adds any
        // newer ones.
        mensajes = cad.getMensajesComunicacion(com.getId());

        editMensaje = findViewById(R.id.edit_gchat_message);
        listaAdjuntos = findViewById(R.id.listaFicherosAdjuntos);

        layoutConfirm = findViewById(R.id.layoutConfirmacion);
        imgConfirm = findViewById(R.id.imgConfirmado);
        tvConfirm = findViewById(R.id.tvConfirmado);

        adjuntos = new ArrayList<>();

        // The adapter wraps the same adjuntos list, so adding to or removing from adjuntos and
        // then notifying updates the visible rows.
        adapter = new AdaptadorAdjuntos(this, adjuntos);

        listaAdjuntos.setAdapter(adapter);

        // Three banner states: hidden when no confirmation is needed; for the author, visible with
        // the layout's own look; for anyone else, yellow and clickable while unconfirmed, green
        // once confirmed.
        if(com.isReqConfirm())
        {
            layoutConfirm.setVisibility(View.VISIBLE);

            if(!soyAutor())
            {

                // A missing confirmation time means this user still has to confirm.
                if(participanteYo.getFhConf() == null)
                {
                    layoutConfirm.setBackgroundColor(getResources().getColor(R.color.color_yellow_dark));
                    imgConfirm.setImageDrawable(getResources().getDrawable(R.drawable.baseline_warning_black_96));
                    imgConfirm.setColorFilter(getResources().getColor(R.color.white));
                    tvConfirm.setText(getResources().getString(R.string.comunicaciones_sin_confirmar));

                    // Tapping the banner opens the same password dialog as the confirm menu item.
                    layoutConfirm.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            confirmarComunicacion();
                        }
                    });
                }
                else
                {
                    layoutConfirm.setBackgroundColor(getResources().getColor(R.color.color_green_dark));
                    imgConfirm.setImageDrawable(getResources().getDrawable(R.drawable.baseline_done_black_48));
                    imgConfirm.setColorFilter(getResources().getColor(R.color.white));
                    tvConfirm.setText(getResources().getString(R.string.comunicaciones_confirmado));

                }
            }

        }
        else
            layoutConfirm.setVisibility(View.GONE);




        setTitle(com.getTitulo());

        // The colour map has to exist before the ChatAdapter below is built, because the adapter
        // receives the map itself.
        crearHashMapParticipantes();




        mMessageRecycler = findViewById(R.id.recycler_gchat);
        // The adapter gets the mensajes list instance, so later merges into mensajes show up after
        // a notify call.
        mMessageAdapter = new ChatAdapter(this,com.getId(), mensajes,hashMapColores);

        mMessageRecycler.setLayoutManager(new LinearLayoutManager(this));
        mMessageRecycler.setAdapter(mMessageAdapter);


        // Refreshes the list, scrolls to the newest message and hides the keyboard.
        recargaChat();

        // Comunicar que la comunicación está abierta
        Tracker.setComunicacionAbierta(this);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for this request code are handled; a cancelled capture or pick
        // leaves adjuntos untouched.
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK)
        {

            procesarFoto(resultCode, data);
        }
    }

    /**
     * Called after each add or remove, so the attachment list takes up space only while something
     * is pending.
     */
    public void actualizaPantalla()
    {
        if(adjuntos.size() > 0)
            listaAdjuntos.setVisibility(View.VISIBLE);
        else
            listaAdjuntos.setVisibility(View.GONE);
    }

    /**
     * Returns a display name for an attachment. Content URIs are queried for DISPLAY_NAME. If that
     * yields nothing, or the scheme is not content, the text after the last '/' of the path is
     * used. Any exception falls back to the URI's last path segment.
     */
    public String getFileName(Uri uri)
    {
        String result = null;
        try
        {
            if(uri.getScheme().equals("content"))
            {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                try
                {

                    // An empty cursor makes moveToFirst false, leaving result null, so the path
                    // fallback below runs.
                    if (cursor != null && cursor.moveToFirst())
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                finally
                {
                    cursor.close();

                }
            }
            if (result == null)
            {
                result = uri.getPath();
                // For a path "/a/b/informe.pdf" the last '/' is at index 4, so the name becomes
                // "informe.pdf"; a path with no '/' is kept whole.
                int cut = result.lastIndexOf('/');
                if (cut != -1)
                    result = result.substring(cut + 1);
            }
        }
        catch (Exception e)
        {
            // Covers failures such as a null scheme or a failed query.
            result = uri.getLastPathSegment();

        }
        return result;
    }

    /**
     * Starts the camera alone, without the document chooser, under the same four-attachment limit.
     */
    public void hacerFoto(View v)
    {
        if(adjuntos.size() < 4)
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Type 1 is the only type getArchivoSalida maps to a file. The Uri is kept in
            // uricamara because procesarFoto reloads the full-size photo from it.
            Uri output = getUriArchivoSalida(1);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            uricamara = output;
            startActivityForResult(cameraIntent, REQUEST_PICTURE_CAPTURE);

        }
        else
        {
            Toast.makeText(this, "Ya ha llegado al maximo de 4 ficheros adjuntos", Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Obtener una Uri para el archivo destino de la captura del intent
     */
    private Uri getUriArchivoSalida(int tipo)
    {
        Uri uriArchivoSalida;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            uriArchivoSalida = FileProvider.getUriForFile(this, "vigilant.com.horariopersonal.provider", getArchivoSalida(tipo));
        }
        else
        {
            uriArchivoSalida = Uri.fromFile(getArchivoSalida(tipo));
        }
        return uriArchivoSalida;
    }

    /**
     * Reads the EXIF orientation tag and turns it into degrees: 90, 180 or 270. Any other tag
     * value, or any failure to read it, gives 0, meaning no rotation.
     */
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif;
            // From Android 7 the photo Uri is a content Uri, whose path is not a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream entrada = context.getContentResolver().openInputStream(imageUri)) {
                    exif = new ExifInterface(entrada);
                }
            } else exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // A photo tagged ORIENTATION_ROTATE_90 yields 90, which procesarFoto passes to
            // postRotate to turn the pixels upright.
            switch (orientation) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /*
     * Procesar el resultado de la captura o selección. Si es una foto de la cámara se corrige su
     * orientación y se comprime; después se añade a los adjuntos
     */
    private void procesarFoto(int resultCode, Intent data)
    {

        // Both callers have already checked RESULT_OK, so this holds whenever the method is
        // reached.
        if (resultCode == RESULT_OK)
        {

            // Frees the previous photo's pixels before a new one is decoded.
            if(bitmap != null)
                bitmap.recycle();

            // When the result carries an Intent, its data Uri is taken as the attachment and added
            // unchanged, with no rotation or recompression.
            if (data != null)
            {

                Uri imageUri = data.getData();

                String nombre = getFileName(imageUri);
                ArchivoAdjunto a = new ArchivoAdjunto(imageUri, nombre);
                adjuntos.add(a);
                adapter.setAdjuntos(adjuntos);
                actualizaPantalla();

            }
            else
            {
                try
                {
                    //recargar la fotografía desde la uri y rotarla
                    getContentResolver().notifyChange(uricamara, null);


                    // Decodes the full-size image that the camera wrote to uricamara.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uricamara);

                    // The path argument is used only below Android 7; from then on the EXIF data
                    // is read through the content resolver.
                    int cameraPhotoOrientation = getCameraPhotoOrientation(this,uricamara,uricamara.getPath());

                    Matrix matrix = new Matrix();
                    matrix.postRotate(cameraPhotoOrientation);
                    // Produces a rotated copy. For 90 or 270 degrees the width and height swap, so
                    // a 4000x3000 capture becomes 3000x4000.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


                    // Overwrites the captured file with a JPEG at quality 60. The rotation is now
                    // in the pixels themselves, and the file is usually smaller.
                    try (OutputStream stream = getContentResolver().openOutputStream(uricamara)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    }
                    bitmap.recycle();
                    String nombre = getFileName(uricamara);
                    ArchivoAdjunto a = new ArchivoAdjunto(uricamara, nombre);

                    adjuntos.add(a);
                    adapter.setAdjuntos(adjuntos);
                    actualizaPantalla();
                }
                catch (Exception e)
                {
                    // On any failure nothing is attached and the user is told.
                    Toast.makeText(this, "ERROR: Error al transformar  la imagen", Toast.LENGTH_SHORT).show();
                    Log.e("Camera", e.toString());
                }
            }

        }
    }

    /**
     * Builds a file name from the current time in yyyyMMdd-HHmmss form plus ".jpg", in the app's
     * external files directory. Only tipo 1 yields a file; any other value returns null. Two
     * captures within the same second get the same name.
     */
    private File getArchivoSalida(int tipo)
    {
        Date date = new Date();
        SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String timestamp = formato.format(date.getTime());
        File archivoSalida = null;
        if (tipo == 1)
        {
            archivoSalida = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), timestamp + ".jpg");
        }
        return archivoSalida;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // setOptionalIconsVisible makes icons show in the overflow menu too, and mutate lets the
        // tint below change these drawables without touching other users of the same resource.
        getMenuInflater().inflate(R.menu.comunicaciones_menu, menu);
        itemConfirmar = menu.findItem(R.id.confirmar);
        itemInfo = menu.findItem(R.id.info);
        if (menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);


        // Hidden by default; it is shown below only under the same condition that makes the banner
        // yellow and clickable.
        itemConfirmar.setVisible(false);

        Drawable unwrappedDrawable = itemInfo.getIcon();

        if (unwrappedDrawable != null)
        {
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(getResources().getColor(R.color.color_primary_dark), PorterDuff.Mode.SRC_ATOP);
        }

        unwrappedDrawable = itemConfirmar.getIcon();

        if (unwrappedDrawable != null)
        {
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(getResources().getColor(R.color.color_primary_dark), PorterDuff.Mode.SRC_ATOP);
        }

        // Visible only to a non-author, on a communication that requires confirmation, who has not
        // confirmed yet.
        if(!soyAutor() && com.isReqConfirm() && participanteYo.getFhConf() == null)
            itemConfirmar.setVisible(true);


        return true;



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.confirmar)
        {
            confirmarComunicacion();
            return true;
        }
        else if (itemId == R.id.info)
        {
            //Abrir info personas
            verInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the session password before confirming. autoDismiss(false) keeps the dialog open
     * after a wrong entry so the user can retry. The input callback does nothing because the check
     * happens in onPositive, and a match starts the server confirmation.
     */
    public void confirmarComunicacion()
    {
        new MaterialDialog.Builder(this)
                .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .title(getString(R.string.comunicaciones_confirmar))
                .positiveText(R.string.aceptar)
                .cancelable(true)
                .autoDismiss(false)
                .input("Introduce tu contraseña para confirmar", "", new MaterialDialog.InputCallback()
                {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input)
                    {
                    }
                }).onPositive((dialog, which) ->
        {
            // The entered text is compared with the password stored in the session; only on a
            // match is the network task started and the dialog closed.
            if (dialog.getInputEditText().getText().toString().equals(sesion.getPassword()))
            {
                new TareaConfirmarComunicacion().execute();
                dialog.dismiss();
            }
            else
                Toast.makeText(this, "Contraseña incorrecta", Toast.LENGTH_LONG).show();

        }).build().show();
    }


    /**
     * Passes the communication and the colour map, so the info screen colours participants as the
     * chat does.
     */
    public void verInfo()
    {
        Intent i = new Intent(this, InfoComunicacion.class);
        i.putExtra("comunicacion", com);
        i.putExtra("mapaColores", hashMapColores);
        startActivity(i);

    }

    /**
     * Returns the first participant with role 1, or null when there is none or the communication
     * or its participant list is missing.
     */
    public  Comunicacion_Participante getAutorComunicacion()
    {
        Comunicacion_Participante autor = null;
        if(com != null && com.getParticipantes() != null)
            for (Comunicacion_Participante participante : com.getParticipantes())
            {
                if (participante.getRol() == 1)
                {
                    autor = participante;
                    break;
                }
            }

        return autor;
    }

    public  Comunicacion getComunicacion()
    {
        return com;
    }

    /**
     * Finds the current user among the participants by equality with a user built from the session
     * UID and the app user type; returns null if no participant matches.
     */
    public  Comunicacion_Participante getParticipanteYo()
    {
        Comunicacion_Participante participanteYo = null;
        Comunicacion_Usuario yo = new Comunicacion_Usuario(sesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");

        for(Comunicacion_Participante participante : com.getParticipantes())
            if(participante.getUsuario().equals(yo))
            {
                participanteYo = participante;
                break;
            }

        return participanteYo;
    }


    /**
     * True when the author's user equals the current user; autor must be non-null.
     */
    public  boolean soyAutor()
    {
         Comunicacion_Usuario yo = new Comunicacion_Usuario(sesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");
        return autor.getUsuario().equals(yo);
    }

    /**
     * Picks a random hue, where nextInt(359) gives 0 to 358 degrees, with fixed saturation 0.76
     * and value 0.74. Alpha 150 of 255 makes the colour partly transparent. Two participants can
     * end up with similar or equal hues.
     */
    public int generateRandomColour()
    {

        float[] hsv = {
                new SecureRandom().nextInt(360 - 1),
                (float) 0.76,
                (float) 0.74
        };

        int alpha = 150;

        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Sends the typed text with any pending attachments. Empty text sends nothing, even when
     * attachments are pending.
     */
    public void enviarMensaje(View v)
    {

        String texto = editMensaje.getText().toString();
        if (!texto.equals(""))
        {
            Comunicacion_Usuario yo = new Comunicacion_Usuario(sesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");
            Instant ahora = Instant.now();
            // The local message is stamped with the current time in UTC; it gets its id only after
            // the server answers.
            Comunicacion_Mensaje mensaje = new Comunicacion_Mensaje(yo, texto, ahora.toDateTime().withZone(DateTimeZone.UTC));

            new TareaEnviarMensaje(mensaje, adjuntos).execute();
            // The attachments are cleared as soon as the send starts, not when the server answers.
            // The task keeps its own copy of the list and puts it back if the send fails.
            adjuntos.clear();
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Builds the map key as "type-id", so a participant of type 2 and id 15 gets "2-15". The
     * current user gets no entry.
     */
    public void crearHashMapParticipantes()
    {
        hashMapColores = new HashMap<String, Integer>();

        Comunicacion_Usuario yo = new Comunicacion_Usuario(sesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");
        for (Comunicacion_Participante participante : com.getParticipantes())
        {
            if(!participante.getUsuario().equals(yo))
                hashMapColores.put(participante.getUsuario().getTipo() + "-" + participante.getUsuario().getId(), generateRandomColour());

        }

    }

    /**
     * Appends a message to the shared list and refreshes the chat view.
     */
    public void addMensaje(Comunicacion_Mensaje m)
    {
        mensajes.add(m);
        recargaChat();
    }

    /**
     * Posts to the UI thread so it can be called from any thread. It notifies the adapter, scrolls
     * to the last index and hides the soft keyboard.
     */
    public void recargaChat()
    {

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mMessageAdapter.notifyDataSetChanged();
                mMessageRecycler.scrollToPosition(mensajes.size() - 1);
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editMensaje.getApplicationWindowToken(), 0);
            }
        });
    }

    /**
     * Opens a chooser that offers the camera alongside any document picker, within the
     * four-attachment limit. A missing camera permission is requested first, then storage. A call
     * that requests a permission returns without opening anything, so the chooser opens only on a
     * call where both permissions are already granted.
     */
    public void adjuntarFichero(View v)
    {
        if(adjuntos.size() < 4)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE);
                else
                {


                    // The camera intent is prepared as an extra chooser option. uricamara is set
                    // before launch so procesarFoto can find a photo taken through the chooser.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri output = getUriArchivoSalida(1);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    uricamara = output;
                    // Builds the document selector intent
                    Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
                    // Any MIME type may be picked.
                    documentIntent.setType("*/*");
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

                    chooserIntent.putExtra(Intent.EXTRA_INTENT, documentIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleccionar imagen");

                    Intent[] intentArray = {cameraIntent};
                    // EXTRA_INITIAL_INTENTS puts the camera at the top of the chooser next to the
                    // document picker.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    //Para que se guarde la imagen capturada en uricamara
                    chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, uricamara);

                    // Uses the same request code as hacerFoto, so both paths end in procesarFoto.
                    startActivityForResult(chooserIntent, REQUEST_PICTURE_CAPTURE);
                }
            }
        }
        else
            Toast.makeText(this, "Ya ha llegado al maximo de 4 ficheros adjuntos", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A fetch runs on every resume, so coming back to the screen pulls in messages that
        // arrived meanwhile.
        if (com != null)
        {
            isInFront = true;
            new TareaObtenerMensajes().execute();
        }
        else
            finish();
    }

    @Override
    public void onStop()
    {
        isInFront = false;
        super.onStop();
    }

    public boolean isInFront()
    {
        return isInFront;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Clears the open communication in Tracker when leaving through the back button.
        Tracker.setComunicacionAbierta(null);
    }

    @Override
    public void onDestroy()
    {
        // Clears Tracker when the activity is destroyed as well, covering ways of leaving other
        // than back.
        Tracker.setComunicacionAbierta(null);
        super.onDestroy();
    }


    /**
     * Downloads the communication's messages in the background and merges the newer ones into
     * mensajes on the UI thread.
     */
    class TareaObtenerMensajes extends AsyncTask<Void, Void, ArrayList<Comunicacion_Mensaje>>
    {
        private static final String TAG = "TareaObtenerMensajes";
        private Context mContext;
        private Sesion mSesion;
        private Resources resources;
        private MaterialDialog dialogoWait;

        private WebService ws;

        /**
         * Built on the UI thread, capturing the activity context, the session and resources for
         * use in the later callbacks.
         */
        public TareaObtenerMensajes()
        {
            mContext = Chat.this;
            mSesion = Sesion.GetInstance(Chat.this);
            resources = mContext.getResources();

        }

        @Override
        protected ArrayList<Comunicacion_Mensaje> doInBackground(Void... params)
        {
            ws = new WebService(mContext, mSesion);

            // Runs off the UI thread; com is read from the enclosing activity.
            return ws.GetMensajesComunicacion(com.getId());
        }


        @Override
        protected void onProgressUpdate(Void... values)
        {

        }

        @Override
        protected void onPreExecute()
        {
            // The dialog cannot be cancelled, so it blocks the screen until the first response
            // arrives.
            if (primeraVez)
            {
                dialogoWait = new MaterialDialog.Builder(mContext)
                        .title(resources.getString(R.string.espere))
                        .content(resources.getString(R.string.contactando))
                        .cancelable(false)
                        .progress(true, 0)
                        .show();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Comunicacion_Mensaje> lista)
        {
            boolean hayMensajesNuevos = false;
            // The first fetch dismisses its dialog even when the response is null.
            if (primeraVez)
            {
                if (dialogoWait != null && dialogoWait.isShowing())
                    dialogoWait.dismiss();

                primeraVez = false;
            }
            if (lista != null)
            {
                if (lista.size() > 0)
                {


                    // A message is appended only if its id is greater than the last local id, and
                    // the last id moves forward as messages are added. With a local last id of 40
                    // and server ids 38, 41, 42, message 38 is skipped and 41 and 42 are appended.
                    // An empty local list takes every message.
                    for (Comunicacion_Mensaje m : lista)
                    {
                        if (mensajes.size() > 0)
                        {
                            if (mensajes.get(mensajes.size() - 1).getId() < m.getId())
                            {

                                mensajes.add(m);
                                hayMensajesNuevos = true;
                            }
                        }
                        else
                        {

                            mensajes.add(m);
                            hayMensajesNuevos = true;
                        }
                    }


                    // The chat is refreshed and scrolled to the bottom only when something was
                    // added.
                    if (hayMensajesNuevos)
                    {
                        //Avisar al adapter de que hay nuevos mensajes para que actualice el Chat
                        mMessageAdapter.notifyDataSetChanged();

                        //Mostar mensajes nuevos
                        recargaChat();
                    }
                }

                // Called for every non-null response, even an empty one, but not when the request
                // returns null.
                cad.actualizarContadorComunicacion(com.getId());


            }


        }
        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * Confirms the communication on the server, then stores the confirmation locally and switches
     * the screen to the confirmed state.
     */
    class TareaConfirmarComunicacion extends AsyncTask<Void, Void, String>
    {
        private static final String TAG = "TareaObtenerAdjunto";
        private MaterialDialog dialogoWait;
        private WebService ws;

        @Override
        protected String doInBackground(Void... params)
        {

            ws = new WebService(Chat.this, Sesion.GetInstance(Chat.this));
            // Returns the confirmation time as a string, or an empty string on failure.
            return ws.ConfirmarComunicación(com.getId());
        }

        /**
         * Inicializar el dialogo de espera.
         */
        @Override
        protected void onPreExecute()
        {
            dialogoWait = new MaterialDialog.Builder(Chat.this)
                    .title(Chat.this.getString(R.string.espere))
                    .content("Confirmando comunicación")
                    .progress(true, 0)
                    .show();
        }

        /**
         * Guardar la confirmación y actualizar la pantalla.
         *
         * @param resultado fecha de confirmación devuelta por el servidor, vacía si hubo error.
         */
        @Override
        protected void onPostExecute(String resultado)
        {
            // The wait dialog is closed before the result is judged, on success and on failure
            // alike.
            if (dialogoWait != null && dialogoWait.isShowing())
                dialogoWait.dismiss();

            try
            {
                // A null result or a date that fails to parse throws, and the catch below shows a
                // toast.
                if (!resultado.equals(""))
                {
                    // The server's time is parsed with parseFromDotNet and reformatted before
                    // being stored locally.
                    cad.confirmaComunicacion(com.getId(), DateUtils.format(DateUtils.parseFromDotNet(resultado)));

                    //Actualizar hora de confirmación en el participante
                    Comunicacion_Usuario yo = new Comunicacion_Usuario(sesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");

                    for (Comunicacion_Participante participante : com.getParticipantes())
                        if (participante.getUsuario().equals(yo)) {
                            // This loop finds the same first matching participant as
                            // getParticipanteYo, so participanteYo now has a confirmation time set
                            // to the device's current time. That turns the menu condition false.
                            participante.setFhConf(new DateTime());
                            break;
                        }

                    // Hides the confirm menu item so it cannot be used again.
                    itemConfirmar.setVisible(false);
                    new MaterialDialog.Builder(Chat.this)
                            .title("Comunicacón confirmada")
                            .content("La comunicación ha sido confirmada correctamente.")
                            .positiveText(R.string.aceptar)
                            .icon(getResources().getDrawable(R.drawable.baseline_check_black_24))
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();


                    // Switches the banner to the confirmed style and replaces its listener with
                    // one that does nothing, so tapping no longer reopens the password dialog.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            layoutConfirm.setBackgroundColor(getResources().getColor(R.color.color_green_dark));
                            imgConfirm.setImageDrawable(getResources().getDrawable(R.drawable.baseline_done_black_48));
                            imgConfirm.setColorFilter(getResources().getColor(R.color.white));
                            tvConfirm.setText(getResources().getString(R.string.comunicaciones_confirmado));
                            layoutConfirm.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                }
                            });
                        }
                    });
                }
                else
                {
                    new MaterialDialog.Builder(Chat.this)
                            .title(R.string.error)
                            .content("Ha habido un error al intentar confirmar la comunicación, por favor vuelva a intentarlo.")
                            .positiveText(R.string.aceptar)
                            .icon(getResources().getDrawable(R.drawable.baseline_warning_black_24))
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
            catch (Exception e)
            {
                Toast.makeText(Chat.this, "Ocurrio un error al confirmar la comunicacion", Toast.LENGTH_LONG).show();
            }
        }


        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onProgressUpdate(Void... values)
        {

        }
    }

    /**
     * Sends one message with its attachments. It keeps its own copy of the list because
     * enviarMensaje clears adjuntos right after starting the task.
     */
    class TareaEnviarMensaje extends AsyncTask<Void, Void, Integer>
    {
        private static final String TAG = "TareaObtenerMensajes";
        private Context mContext;
        private Sesion mSesion;
        private Resources resources;
        private MaterialDialog dialogoWait;
        private Comunicacion_Mensaje mensaje;
        private WebService ws;
        private ArrayList<ArchivoAdjunto> adjuntosMensaje;

        public TareaEnviarMensaje(Comunicacion_Mensaje mensaje, ArrayList<ArchivoAdjunto> archivos )
        {
            mContext = Chat.this;
            mSesion = Sesion.GetInstance(Chat.this);
            resources = mContext.getResources();
            this.mensaje = mensaje;
            // Copies the list so that clearing adjuntos does not empty what is being sent.
            adjuntosMensaje = new ArrayList<>(archivos);
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            ws = new WebService(mContext, mSesion);
            // Returns the new message id on success; -2 and any other value of 0 or less are
            // failures.
            return ws.insertarMensajeComunicacionToken(com.getId(), mensaje.getTexto(), adjuntosMensaje);
        }


        @Override
        protected void onProgressUpdate(Void... values)
        {

        }

        @Override
        protected void onPreExecute()
        {
            dialogoWait = new MaterialDialog.Builder(Chat.this)
                    .title(Chat.this.getString(R.string.espere))
                    .content("Enviando mensaje...")
                    .progress(true, 0)
                    .show();
        }

        @Override
        protected void onPostExecute(Integer idMensaje)
        {
            if (dialogoWait != null && dialogoWait.isShowing())
                dialogoWait.dismiss();

            // On success the message gets the server id, is stored locally, and the input and
            // attachment list are cleared.
            if (idMensaje > 0)
            {
                mensaje.setId(idMensaje);
                cad.guardarMensajeComunicacion(mensaje, com.getId());
                editMensaje.setText("");
                listaAdjuntos.setVisibility(View.GONE);
                adjuntos.clear();
                adjuntosMensaje.clear();
            }
            else
            {
                // On failure the copied attachments are put back into adjuntos so the user can
                // retry; -2 gets its own message.
                adjuntos.addAll(adjuntosMensaje);
                adapter.notifyDataSetChanged();
                if (idMensaje == -2)
                    Toast.makeText(mContext, "Error: Ese archivo ya existe en el servidor.",Toast.LENGTH_LONG ).show();
                else
                    Toast.makeText(mContext, "Error al enviar el mensaje, intentelo de nuevo", Toast.LENGTH_LONG).show();
            }

        }


        @Override
        protected void onCancelled()
        {

        }
    }


    /**
     * Shows each pending attachment with its name, an icon chosen from its extension, a delete
     * button and a view button.
     */
    class AdaptadorAdjuntos extends ArrayAdapter
    {
        Activity context;
        ArrayList<ArchivoAdjunto> adjuntos;


        AdaptadorAdjuntos (Activity context, ArrayList<ArchivoAdjunto> adjuntos)
        {
            super(context, R.layout.comunicaciones_fichero, adjuntos);
            this.context=context;
            this.adjuntos = adjuntos;
        }

        /**
         * Replaces this class's reference and notifies. The ArrayAdapter's own list is the one
         * given to the constructor, and the callers here pass that same list, so the two stay in
         * step.
         */
        public void setAdjuntos(ArrayList<ArchivoAdjunto> adjuntos)
        {
            this.adjuntos = adjuntos;
            notifyDataSetChanged();
        }

        //Se creara un getView por cada elemento
        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            inflater.inflate(R.layout.comunicaciones_fichero, null);

            // A recycled row view is reused; a new one is inflated only when none is supplied.
            if (view == null)
            {
                LayoutInflater inflater2 = LayoutInflater.from(getContext());
                view = inflater2.inflate(R.layout.comunicaciones_fichero, parent, false);
            }

            TextView lbNombre = view.findViewById(R.id.lbNombre);

            ImageButton itemEliminar = view.findViewById(R.id.btEliminar);
            ImageButton itemVer = view.findViewById(R.id.btVer);

            ImageView icono = view.findViewById(R.id.icono);

            itemEliminar.setVisibility(View.VISIBLE);
            // Delete removes the item at the position this row was bound to, then hides the list
            // if it is now empty.
            itemEliminar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    adjuntos.remove(position);
                    adapter.notifyDataSetChanged();
                    actualizaPantalla();


                }
            });

            itemVer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the attachment in another app. A file Uri is first converted to a
                    // FileProvider content Uri, and read permission is granted on the intent; if
                    // no app can handle it, a toast is shown.
                    ArchivoAdjunto item = ((ArchivoAdjunto) adapter.getItem(position));
                    ContentResolver resolver = getContentResolver();
                    MimeTypeMap.getSingleton();
                    Uri uriArchivo = item.getUri();
                    if(uriArchivo != null)
                    {
                        if("file".equals(uriArchivo.getScheme())) {

                            File file=new File(uriArchivo.getPath());

                            uriArchivo = FileProvider.getUriForFile(Chat.this,"vigilant.com.horariopersonal.provider", file);

                        }

                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        newIntent.setDataAndType(uriArchivo,resolver.getType(uriArchivo));

                        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try
                        {
                            startActivity(newIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(Chat.this, "No se puede abrir el fichero", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            ArchivoAdjunto item = adjuntos.get(position);
            lbNombre.setText(item.getNombre());

            // The extension is the part after the first dot. "foto.jpg" gets the photo icon,
            // "informe.final.pdf" yields "final" and gets the default icon, and matching is
            // case-sensitive, so "FOTO.JPG" also falls to the default. A name without a dot keeps
            // the layout's icon, untinted.
            String[] parts = item.getNombre().split("\\.");
            if (parts.length> 1)
            {

                switch (parts[1])
                {
                    //todo añadir mas icon
                    case "docx":
                    case "doc":
                    case "pdf":
                    case "odt":
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_text_snippet_24));
                        break;
                    case "jpg":
                    case "png":
                    case "bmp":
                    case "jpeg":
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_photo_camera_24));
                        break;
                    case "xls":
                    case "xlsx":
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_analytics_24));
                    break;
                    default:
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_text_snippet_24));

                }
                icono.setColorFilter(getResources().getColor(R.color.color_white));
            }

            // Rows at positions 0, 2, 4 and so on get the disabled colour as background; if that
            // colour cannot be resolved the background is left as it is.
            if (position % 2 == 0)
            {
                try
                {
                    view.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_disabled, null));
                }
                catch (Exception e)
                {
                    //No cambiar el color de fondo
                }
            }


            return(view);
        }
    }

}
