/*
 * Drives the communications screens in sequence: Principal opens Comunicaciones, a list row opens
 * Chat, and Chat's info menu opens InfoComunicacion, each built by Robolectric from the intent the
 * previous screen started. The tests check what these screens show against the Backend records:
 * messages and attachments sent, files downloaded and read confirmations. abrirComunicaciones has
 * to run first, because it also starts Tracker and waits for the communications token that sending
 * depends on; the tracker field is destroyed after each test. Camera and file picker results are
 * fed back with receiveResult, without a real chooser.
 */
package vigilant.com.comunicaciones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Backend;
import vigilant.com.PruebaApp;
import vigilant.com.clases.Services.Tracker;
import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

/** Comunicaciones, chat e información de la comunicación. */
public class ChatTest extends PruebaApp {

    private ServiceController<Tracker> tracker;

    @After
    public void pararTracker() {
        if (tracker != null) tracker.destroy();
    }

    @Test
    public void chatCargaEnviaDescargaConfirmaYMuestraParticipantes() throws Exception {
        Activity lista = abrirComunicaciones();
        ListView comunicaciones = lista.findViewById(R.id.listaComunicaciones);
        // Two communications are expected for ana, with index 0 the most recent.
        assertEquals(2, comunicaciones.getAdapter().getCount());
        // La más reciente primero; cada una con un mensaje nuevo de la oficina
        View fila = comunicaciones.getAdapter().getView(0, null, comunicaciones);
        // getView with a null convertView builds a fresh row, and one joined string checks title,
        // new-message count, confirmation state and participants together.
        assertEquals("Nueva normativa de seguridad 1 Sin confirmar Marta (RRHH)", texto(fila, R.id.tvTitulo) + " "
                + texto(fila, R.id.tvCantNuevos) + " " + texto(fila, R.id.tvConfirmado) + " " + texto(fila, R.id.tvParticipantes));
        fila = comunicaciones.getAdapter().getView(1, null, comunicaciones);
        assertEquals("Cambio de horario en agosto 1", texto(fila, R.id.tvTitulo) + " " + texto(fila, R.id.tvCantNuevos));
        // Unlike the first row, the second row hides its confirmation label.
        assertEquals(View.GONE, fila.findViewById(R.id.tvConfirmado).getVisibility());

        Chat chat = abrirChat(lista, 0);
        // mensaje lays the list out first, because the message view only exists once RecyclerView
        // has bound it.
        View recibido = mensaje(chat, 0);
        assertEquals("Marta (RRHH): Lea la normativa adjunta y confirme su lectura.", texto(recibido, R.id.text_gchat_user_other)
                + ": " + texto(recibido, R.id.text_gchat_message_other));

        // Descargar el adjunto lo guarda y lo abre con un visor
        ViewGroup adjunto = (ViewGroup) ((ViewGroup) recibido.findViewById(R.id.listaAdjuntos)).getChildAt(0);
        // The file name is the second child of the attachment row, so this depends on that row's
        // layout order.
        assertEquals("normativa.txt", ((TextView) adjunto.getChildAt(1)).getText().toString());
        adjunto.performClick();
        // The download runs in the background, so the test waits for the viewer to be started
        // before reading its intent.
        esperar(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent visor = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        // The viewer gets a content Uri for the saved file, not a file Uri.
        assertEquals("content://vigilant.com.horariopersonal.provider/archivos/normativa.txt", visor.getData().toString());
        // The saved copy in the app's external files directory must match the server's bytes
        // exactly.
        assertArrayEquals(backend.archivo(2, "normativa.txt"),
                Files.readAllBytes(new File(app.getExternalFilesDir(null), "normativa.txt").toPath()));

        // Enviar texto con un fichero elegido por el usuario
        File parte = new File(app.getCacheDir(), "parte.txt");
        Files.write(parte.toPath(), "Leído y entendido".getBytes(StandardCharsets.UTF_8));
        adjuntar(chat, parte);
        // Adding an attachment makes the pending-attachment list visible.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.listaFicherosAdjuntos).getVisibility());
        TextView texto = chat.findViewById(R.id.edit_gchat_message);
        texto.setText("Leída, adjunto el parte");
        pulsar(chat, R.string.enviar);
        // Both conditions must hold: the server has the second message and the input box has been
        // cleared after sending.
        esperar(() -> backend.mensajes(2).size() == 2 && texto.getText().length() == 0);
        Backend.Mensaje enviado = backend.mensajes(2).get(1);
        // The author's tipo and id are joined with a dash, so the message is recorded as sent by
        // the logged-in user.
        assertEquals("Leída, adjunto el parte [parte.txt] O-1", enviado.texto + " " + enviado.adjuntos + " "
                + enviado.autor.tipo + "-" + enviado.autor.id);
        assertArrayEquals(Files.readAllBytes(parte.toPath()), backend.archivo(2, "parte.txt"));

        // Confirmar con la contraseña de la sesión
        TextView estado = chat.findViewById(R.id.tvConfirmado);
        assertEquals(chat.getString(R.string.comunicaciones_sin_confirmar), estado.getText().toString());
        // Confirmation asks for the same password used to log in.
        confirmar(chat, "ana1234");
        esperar(() -> chat.getString(R.string.comunicaciones_confirmado).equals(estado.getText().toString()));
        // The server now holds a confirmation for communication 2 by user 1.
        assertNotNull(backend.confirmacion(2, 1));

        // Participantes: la oficina es la autora y la operaria figura como confirmada
        shadowOf(chat).clickMenuItem(R.id.info);
        Activity info = Robolectric.buildActivity(InfoComunicacion.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("Marta (RRHH)", ((TextView) info.findViewById(R.id.nombreAutor)).getText().toString());
        ListView participantes = info.findViewById(R.id.listaParticipantes);
        // The author is shown apart from the list, so the list holds only the user's own entry.
        assertEquals(1, participantes.getAdapter().getCount());
        View yo = participantes.getAdapter().getView(0, null, participantes);
        // The user's own row shows the comunicaciones_tu string instead of a name.
        assertEquals(info.getString(R.string.comunicaciones_tu), texto(yo, R.id.nombreParticipante));
        assertEquals(View.VISIBLE, yo.findViewById(R.id.iconConfirmado).getVisibility());
    }

    @Test
    public void chatRechazaAdjuntoRepetidoYContrasenaErronea() throws Exception {
        Chat chat = abrirChat(abrirComunicaciones(), 0);

        // Uses the same name as the attachment already on the server, with different content.
        File repetido = new File(app.getCacheDir(), "normativa.txt");
        Files.write(repetido.toPath(), "otra".getBytes(StandardCharsets.UTF_8));
        adjuntar(chat, repetido);
        TextView texto = chat.findViewById(R.id.edit_gchat_message);
        texto.setText("Va la mía");
        pulsar(chat, R.string.enviar);
        // The server's duplicate-name error is shown as a toast, and no message is added.
        esperar(() -> "Error: Ese archivo ya existe en el servidor.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.mensajes(2).size());
        // The typed text is kept after the failure, so the user can retry without retyping.
        assertEquals("Va la mía", texto.getText().toString());
        // El adjunto sigue en la lista para otro intento
        assertEquals(1, ((ListView) chat.findViewById(R.id.listaFicherosAdjuntos)).getAdapter().getCount());

        // A wrong password keeps the dialog open and records no confirmation.
        MaterialDialog dialogo = confirmar(chat, "ana");
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogo.isShowing());
        assertNull(backend.confirmacion(2, 1));
    }

    @Test
    public void fotoDeLaCamaraSeAdjuntaYSeEnvia() throws Exception {
        Chat chat = abrirChat(abrirComunicaciones(), 0);
        pulsar(chat, R.string.comunicaciones_foto);
        ShadowActivity.IntentForResult camara = shadowOf(chat).getNextStartedActivityForResult();
        // The camera intent carries EXTRA_OUTPUT, the Uri where the photo is expected.
        Uri salida = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // La cámara deja su foto en el fichero de esa Uri, girada según su Exif, y vuelve sin datos
        File foto = new File(app.getExternalFilesDir(null), salida.getLastPathSegment());
        // A 40 by 30 red bitmap saved as JPEG at quality 100 stands in for the camera's photo.
        Bitmap imagen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            imagen.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(foto.getPath());
        // The Exif orientation is set to a 90 degree rotation, which the log check at the end
        // expects Chat to read.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result carries null data, as a camera gives when the output Uri was supplied.
        shadowOf(chat).receiveResult(camara.intent, Activity.RESULT_OK, null);
        TextView texto = chat.findViewById(R.id.edit_gchat_message);
        texto.setText("Foto del parte");
        pulsar(chat, R.string.enviar);
        esperar(() -> backend.mensajes(2).size() == 2);
        assertEquals("[" + foto.getName() + "]", backend.mensajes(2).get(1).adjuntos.toString());
        // La foto se vuelve a guardar como JPEG antes de enviarla
        byte[] enviada = backend.archivo(2, foto.getName());
        // Bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the uploaded file is still a
        // JPEG.
        assertEquals((byte) 0xFF, enviada[0]);
        assertEquals((byte) 0xD8, enviada[1]);
        assertTrue(ShadowLog.getLogsForTag("RotateImage").stream().anyMatch(l -> l.msg.equals("Rotate value: 90")));
    }

    // ---- Ayudas ----

    /**
     * Inicia sesión como ana, arranca el Tracker que Principal pide (trae el token con el que se
     * envían los mensajes) y abre Comunicaciones desde su botón.
     */
    private Activity abrirComunicaciones() {
        // Camera and storage permissions are granted up front for the tests that take photos or
        // save downloads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity principal = Robolectric.buildActivity(Principal.class, iniciarSesion("ana", "ana1234")).setup().get();
        // Tracker is built from the intent Principal started, and its startCommand fetches the
        // token used for sending.
        tracker = Robolectric.buildService(Tracker.class, shadowOf(principal).getNextStartedService()).create().startCommand(0, 1);
        // The communications screen is opened only once the token is non-empty.
        esperar(() -> !sesion.getTokenComunicaciones().isEmpty());
        principal.findViewById(R.id.btMensajes).performClick();
        return Robolectric.buildActivity(Comunicaciones.class, shadowOf(principal).getNextStartedActivity()).setup().get();
    }

    private Chat abrirChat(Activity lista, int posicion) {
        // Selecting a row starts Chat, which is then built from that intent.
        shadowOf((ListView) lista.findViewById(R.id.listaComunicaciones)).performItemClick(posicion);
        Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(lista).getNextStartedActivity()).setup().get();
        // Waits until messages have loaded and the latest dialog has been closed before the chat
        // is used.
        esperar(() -> mensajes(chat).getAdapter().getItemCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return chat;
    }

    /** Adjunta el fichero como si el usuario lo eligiera en el selector que abre el chat. */
    private static void adjuntar(Chat chat, File fichero) {
        pulsar(chat, R.string.adjuntar);
        ShadowActivity.IntentForResult selector = shadowOf(chat).getNextStartedActivityForResult();
        // The chosen file comes back as the result data Uri, as a system picker would return it.
        shadowOf(chat).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fichero)));
    }

    /** Pulsa el aviso de confirmación y acepta el diálogo con esa contraseña. */
    private static MaterialDialog confirmar(Chat chat, String password) {
        chat.findViewById(R.id.layoutConfirmacion).performClick();
        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialogo.getInputEditText().setText(password);
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();
        // Returned so the caller can check whether the dialog stayed open.
        return dialogo;
    }

    private static RecyclerView mensajes(Chat chat) {
        return chat.findViewById(R.id.recycler_gchat);
    }

    /** La vista de un mensaje tal como la pinta el chat. */
    private static View mensaje(Chat chat, int posicion) {
        RecyclerView lista = mensajes(chat);
        // An exact 1080 by 1920 measure and layout make RecyclerView create and bind holders;
        // without them findViewHolderForAdapterPosition can return null.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 1920);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }
}
