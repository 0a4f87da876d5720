/*
 * Runs the Tracker service against the backend's SignalR hub and checks three live events for
 * communication 1. An office message that arrives while its Chat is open is stored locally and
 * shown without a notification. The same kind of message with no chat open is stored and raises
 * notification 3, carrying the communication title and the sender. A close sent by the office sets
 * the local end date. The test waits for the hub connection before pushing anything, and in
 * finally it destroys the service so the backend's connection count falls back to zero.
 */
package vigilant.com.comunicaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import vigilant.com.PruebaApp;
import vigilant.com.clases.Services.Tracker;
import vigilant.com.horariopersonal.R;

/** Mensajes y cierres que envía el hub SignalR mientras Tracker está en marcha. */
public class MensajesEnVivoTest extends PruebaApp {

    @Test
    public void mensajeDelHubLlegaAlChatOSeNotificaYElCierreSeMarca() {
        iniciarSesion("ana", "ana1234");
        // Running startCommand, not only create, is what puts the service to work; the wait below
        // expects a hub connection to follow.
        ServiceController<Tracker> tracker = Robolectric.buildService(Tracker.class).create().startCommand(0, 1);
        try {
            // Nothing is pushed until the backend reports at least one hub connection for 1, so
            // every later message travels over the live channel.
            esperar(() -> backend.conexionesHub(1) > 0);

            // Chat abierto desde la lista de comunicaciones: el mensaje se guarda y se ve en él
            Activity lista = Robolectric.buildActivity(Comunicaciones.class).setup().get();
            ListView comunicaciones = lista.findViewById(R.id.listaComunicaciones);
            int i = 0;
            while (((Comunicacion) comunicaciones.getAdapter().getItem(i)).getId() != 1) i++;
            // Clicking the row makes the list start Chat, and the captured intent is replayed to
            // build that Chat.
            comunicaciones.performItemClick(null, i, i);
            Intent abrir = shadowOf(lista).getNextStartedActivity();
            ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, abrir).setup();
            RecyclerView recycler = chat.get().findViewById(R.id.recycler_gchat);
            // The chat first loads its history; waiting for the backend's existing count keeps
            // that load apart from the live message counted next.
            int previos = backend.mensajes(1).size();
            esperar(() -> recycler.getAdapter().getItemCount() == previos);

            // mensajeOficina returns the server id that the locally stored copy must carry.
            int id = backend.mensajeOficina(1, "Mañana hay reunión a las 9", null);
            esperar(() -> recycler.getAdapter().getItemCount() == previos + 1);
            // Counting rows is not enough: the text must also be painted in a visible row from the
            // other party.
            esperar(() -> muestra(recycler, "Mañana hay reunión a las 9"));
            Comunicacion_Mensaje guardado = ultimo(1);
            assertEquals(id, guardado.getId());
            assertEquals("Mañana hay reunión a las 9", guardado.getTexto());
            NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // While the chat is open, notification 3 must not exist, so the open chat takes the
            // message instead of a notice.
            assertNull(shadowOf(avisos).getNotification(3));

            // Sin chat abierto: se guarda y se avisa con una notificación
            chat.pause().stop().destroy();
            int id2 = backend.mensajeOficina(1, "Traed el chaleco", null);
            esperar(() -> shadowOf(avisos).getNotification(3) != null);
            Notification aviso = shadowOf(avisos).getNotification(3);
            // The title is the communication's subject and the text is "sender: body", as the
            // backend data for communication 1 sets them.
            assertEquals("Cambio de horario en agosto", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Marta (RRHH): Traed el chaleco", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(id2, ultimo(1).getId());

            // Comunicación cerrada por la oficina: queda dada de baja en local
            Comunicaciones_CAD cad = new Comunicaciones_CAD(app);
            // Precondition: the communication starts open, with no end date, so the date set after
            // the close can only come from the hub.
            assertNull(cad.getComunicacion(1).getFechaBaja());
            backend.cerrarComunicacion(1);
            esperar(() -> cad.getComunicacion(1).getFechaBaja() != null);
        } finally {
            // Inside finally, so a failed assertion still stops the service and does not leave a
            // hub connection open for later tests.
            tracker.destroy();
        }
        // Confirms that destroying Tracker also closes its hub connection.
        esperar(() -> backend.conexionesHub(1) == 0);
    }

    /**
     * Reads local storage through a fresh CAD; get(size - 1) throws if the communication has no
     * stored messages.
     */
    private Comunicacion_Mensaje ultimo(int comId) {
        java.util.ArrayList<Comunicacion_Mensaje> mensajes = new Comunicaciones_CAD(app).getMensajesComunicacion(comId);
        return mensajes.get(mensajes.size() - 1);
    }

    /** Si alguna fila visible del chat muestra ese texto (deja pasar un fotograma para que se pinte). */
    private static boolean muestra(ViewGroup recycler, String texto) {
        // Idling the main looper for 20 ms lets the RecyclerView lay out and bind a newly added
        // row before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Only rows for the other party's messages hold this view; other rows return null and
            // are skipped.
            TextView t = recycler.getChildAt(i).findViewById(R.id.text_gchat_message_other);
            if (t != null && t.getVisibility() == View.VISIBLE && texto.contentEquals(t.getText())) return true;
        }
        return false;
    }
}
