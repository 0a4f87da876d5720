/*
 * Covers getting into the app. FirstTime checks a serial number with the backend and opens Login.
 * Login checks its fields, stores session and local data on success, looks up another host when
 * the saved server fails, and lets five taps on the serial change it. PermissionsActivity takes
 * credentials from another app's intent and chains FirstTime and Login without typing. Each test
 * follows navigation by reading the next started intent from the activity's shadow, then checks
 * the shared sesion and the local CAD database. Tests that start at Login call registrar first so
 * a serial and server are already stored.
 */
package vigilant.com.horariopersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import standin.Backend;
import vigilant.com.PruebaApp;
import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.WebService;
import vigilant.com.clases.Model.Horario;
import vigilant.com.clases.Model.Lectura;

/** Registro con el número de serie, inicio de sesión y entrada desde otra app. */
public class AccesoTest extends PruebaApp {

    /**
     * Common tail of the connection-error toasts; the serial failure message adds its own text in
     * front of it.
     */
    private static final String SIN_CONEXION = "Compruebe que tiene conexión a internet e inténtelo de nuevo.";

    @Test
    public void serieRegistraElServidorYAbreLogin() {
        Activity primera = Robolectric.buildActivity(FirstTime.class).setup().get();
        EditText nserie = primera.findViewById(R.id.editNserie);
        // The create button is found by position, as the third child of the serial field's parent,
        // so reordering that layout group breaks this lookup.
        Button crear = (Button) ((ViewGroup) nserie.getParent()).getChildAt(2);

        nserie.setText("nada");
        // An unknown serial must show the failure toast, start no activity and leave FirstTime
        // open.
        crear.performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(primera).getNextStartedActivity());
        assertFalse(primera.isFinishing());

        // The serial is typed as "Demo" but stored as "demo", as the assertion below shows.
        nserie.setText("Demo");
        crear.performClick();
        esperar(() -> shadowOf(primera).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(primera).getNextStartedActivity().getComponent().getClassName());
        assertEquals("localhost", sesion.getServidor());
        assertEquals("demo", sesion.getNserie());
        assertEquals("localhost", new CAD(app, "").getServidorIp("127.0.0.1").getDominio());
        // FirstTime finishes after success, so the back button does not return to the serial
        // screen.
        assertTrue(primera.isFinishing());
    }

    @Test
    public void inicioDeSesionGuardaSesionYDatosLocales() {
        registrar();
        // Un fichaje de hoy ya en el servidor (hecho antes, desde otro teléfono)
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A reading for today at 00:01, client 3, is posted straight to the server, so login has
        // to bring it into the local database; a positive return is taken as accepted.
        assertTrue(new WebService(app, sesion).enviaLectura(new Lectura(0, 1, 3, hoy + " 00:01:00", hoy + " 00:01:00",
                0, 0, "ana", 1, 0, false, "")) > 0);

        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editUser)).setText("ana");
        ((EditText) login.findViewById(R.id.editPassword)).setText("ana1234");
        ((CheckBox) login.findViewById(R.id.cbPassword)).setChecked(true);
        login.findViewById(R.id.btLogin).performClick();
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent principal = shadowOf(login).getNextStartedActivity();
        assertEquals(Principal.class.getName(), principal.getComponent().getClassName());
        // Default true, so a missing extra fails the check; a typed login must mark appExterna
        // false.
        assertFalse(principal.getBooleanExtra("appExterna", true));

        // The session now holds ana's profile from the backend: ids, name, credentials kept
        // because the checkbox was ticked, 720 as getMaxPres and the feature flags.
        assertEquals(1, sesion.getUID());
        assertEquals(1, sesion.getDelegacion());
        assertEquals("Ana Martín", sesion.getNombreOperario());
        assertEquals("ana", sesion.getUser());
        assertEquals("ana1234", sesion.getPassword());
        assertTrue(sesion.recordarPassword());
        assertEquals(720, sesion.getMaxPres());
        assertTrue(sesion.esModoSeguro() && sesion.esCorporativa() && sesion.mostrarOpcionesHorario()
                && sesion.tieneModuloComunicaciones());
        assertFalse(sesion.getHacerFoto() || sesion.requiereGPS());

        CAD cad = new CAD(app, "ana");
        // Login fills the local tables: 4 clients, 3 with permission, 3 ABC types, 2 event types
        // for each of 0 and 1, and a geozone only for client 2.
        assertEquals(4, cad.getClientes().size());
        assertEquals(3, cad.getClientesPermiso().size());
        assertEquals(3, cad.getTiposABC().size());
        assertEquals(2, cad.getTiposEvento(0).size());
        assertEquals(2, cad.getTiposEvento(1).size());
        assertTrue(cad.tieneGeozonaCliente(2));
        assertFalse(cad.tieneGeozonaCliente(1));
        assertEquals("localhost", cad.getServidorIp("127.0.0.1").getDominio());
        Horario turno = cad.getHorario(1, hoy);
        // ana's schedule has no Sunday shift, so the lookup returns null on Sundays and the 08:00
        // to 15:00 shift on other days.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            assertNull(turno);
        } else {
            assertEquals("08:00:00", turno.getHe1());
            assertEquals("15:00:00", turno.getHs1());
        }
        // The reading posted before login comes back as today's only local reading, for client 3.
        assertEquals(1, cad.getLecturasFecha(hoy, 1).size());
        assertEquals(3, cad.getLecturasFecha(hoy, 1).get(0).getIdCliente());
    }

    @Test
    public void loginAvisaDeCamposVaciosYUsuarioIncorrectoYCambiaLaSerie() {
        registrar();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText usuario = login.findViewById(R.id.editUser);
        EditText password = login.findViewById(R.id.editPassword);
        Button entrar = login.findViewById(R.id.btLogin);
        String vacio = login.getString(R.string.campo_vacio);

        // Fields are checked in order: with both empty only the user field gets the error, then
        // the password once the user is filled.
        pulsar(entrar);
        assertEquals(vacio, usuario.getError().toString());
        usuario.setText("ana");
        pulsar(entrar);
        assertEquals(vacio, password.getError().toString());
        // Empty fields are caught before any request, so no dialog has been shown yet.
        assertNull(ShadowDialog.getLatestDialog());

        password.setText("otra");
        pulsar(entrar);
        // The server answers a wrong password asynchronously, so the test polls until the latest
        // MaterialDialog shows the error_usuario text.
        esperar(() -> login.getString(R.string.error_usuario).equals(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves the session user empty.
        assertEquals("", sesion.getUser());

        // Cinco toques en el número de serie lo dejan cambiar; cuatro no
        TextView serie = login.findViewById(R.id.nserie_tv);
        assertEquals("demo", serie.getText().toString());
        for (int i = 0; i < 4; i++) pulsar(serie);
        // After four taps the latest dialog is still the error dialog, so no change dialog has
        // opened.
        assertSame(error, ShadowDialog.getLatestDialog());
        // The fifth tap opens an input dialog prefilled with the current serial.
        pulsar(serie);
        MaterialDialog cambio = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("demo", cambio.getInputEditText().getText().toString());
        cambio.getInputEditText().setText("dem2");
        cambio.getActionButton(DialogAction.POSITIVE).performClick();
        // Idling runs the work queued by the positive button before the session and the label are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dem2", sesion.getNserie());
        assertEquals("dem2", serie.getText().toString());
    }

    @Test
    public void sinServidorBuscaElHostYRepiteElLogin() throws Exception {
        registrar();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editUser)).setText("ana");
        ((EditText) login.findViewById(R.id.editPassword)).setText("ana1234");

        // Servidor parado (-400) y ninguna lista de servidores guardada: avisa y se queda
        backend.stop();
        pulsar(login.findViewById(R.id.btLogin));
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(SIN_CONEXION, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Servidor guardado que ya no existe (-404): busca demo.hostdns.example, cambia y entra
        backend = Backend.start();
        // A server name the backend does not know sends login down the lookup path; after it the
        // session holds localhost and login goes through.
        sesion.setServidor("antiguo.example");
        pulsar(login.findViewById(R.id.btLogin));
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Principal.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("localhost", sesion.getServidor());
        assertEquals(1, sesion.getUID());
    }

    @Test
    public void otraAppEntraConSusDatos() {
        // PermissionsActivity reads the nserie, user and pass extras and, on setup, starts
        // FirstTime with them.
        Intent externo = new Intent(app, PermissionsActivity.class)
                .putExtra("nserie", "demo").putExtra("user", "ana").putExtra("pass", "ana1234");
        Activity permisos = Robolectric.buildActivity(PermissionsActivity.class, externo).setup().get();
        Intent alta = shadowOf(permisos).getNextStartedActivity();
        assertEquals(FirstTime.class.getName(), alta.getComponent().getClassName());

        // Built from the forwarded intent, FirstTime registers without a button press and then
        // starts Login.
        Activity primera = Robolectric.buildActivity(FirstTime.class, alta).setup().get();
        esperar(() -> shadowOf(primera).peekNextStartedActivity() != null);
        Intent entrada = shadowOf(primera).getNextStartedActivity();
        assertEquals(Login.class.getName(), entrada.getComponent().getClassName());
        assertEquals("localhost", sesion.getServidor());

        // Servidor guardado que ya no existe (-404): tras buscar el host repite el login con los datos de la app
        sesion.setServidor("antiguo.example");
        // Built from FirstTime's intent, Login signs in with the other app's data without typing
        // anything.
        Activity login = Robolectric.buildActivity(Login.class, entrada).setup().get();
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent principal = shadowOf(login).getNextStartedActivity();
        assertEquals(Principal.class.getName(), principal.getComponent().getClassName());
        // Default false, so a missing extra fails the check; an entry from another app must mark
        // appExterna true.
        assertTrue(principal.getBooleanExtra("appExterna", false));
        assertEquals("ana", sesion.getUser());
        assertEquals("localhost", sesion.getServidor());
        assertEquals(1, sesion.getUID());
    }
}
