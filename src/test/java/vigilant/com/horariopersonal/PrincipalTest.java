package vigilant.com.horariopersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.Backend;
import vigilant.com.PruebaApp;

/** Fichar, pendientes e histórico desde Principal, y las reglas que rechazan un fichaje. */
public class PrincipalTest extends PruebaApp {

    @Test
    public void entradaYSalidaSeGuardanYLleganAlServidor() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        // This test looks luis's readings up on the server as operario 2.
        assertEquals("Luis Romero", texto(principal, R.id.nombreOperarioTV));
        // Before the first clock-in, the entry summary block is hidden.
        assertEquals(View.GONE, principal.findViewById(R.id.linearEntrada).getVisibility());

        principal.findViewById(R.id.fichar_entrada).performClick();
        fichar("Tienda Centro", "Normal", "Todo en orden");
        assertEquals("Tienda Centro", texto(principal, R.id.nombreClienteTV));
        assertEquals(View.VISIBLE, principal.findViewById(R.id.linearEntrada).getVisibility());
        // The entry time label shows the first local row's `fechaLocal` string unchanged.
        assertEquals(locales().get(0)[3], texto(principal, R.id.horaEntrada));
        assertEquals(R.drawable.entrada, icono(principal.findViewById(R.id.imgEntrada)));

        // Without moving the entry back more than a minute, the exit would be rejected with "YA
        // HAS FICHADO HACE MENOS DE UN MINUTO".
        atrasar();
        principal.findViewById(R.id.fichar_salida).performClick();
        // The exit passes no client, because it closes the active one; afterwards the client label
        // is emptied.
        fichar(null, "Normal", "");
        assertEquals("", texto(principal, R.id.nombreClienteTV));
        assertEquals(R.drawable.salida, icono(principal.findViewById(R.id.imgEntrada)));
        // A pending count of 0 means both readings reached the server right away.
        assertEquals("Pendientes: 0", texto(principal, R.id.btPendientes));

        // Server readings come back sorted by `fechaLocal`, so index 0 is the entry and index 1 is
        // the exit.
        List<Backend.Lectura> servidor = backend.lecturas(2);
        assertEquals(2, servidor.size());
        assertEquals("Todo en orden", servidor.get(0).observaciones);
        List<String[]> locales = locales();
        for (int i = 0; i < 2; i++) {
            // Both readings carry cliente 3 (Tienda Centro) and status 1 (Normal). A local estado
            // of "1" together with a matching `idServidor` marks a row as sent.
            assertEquals(3, servidor.get(i).cliente);
            assertEquals(1, servidor.get(i).status);
            assertEquals("1", locales.get(i)[0]);
            assertEquals(String.valueOf(servidor.get(i).id), locales.get(i)[1]);
        }
        assertEquals("E", locales.get(0)[2]);
        assertEquals("S", locales.get(1)[2]);
    }

    @Test
    public void lecturaSinServidorSeEnviaConPendientes() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        // With the server stopped, the entry is saved only locally, with estado "0", and is
        // counted on the pending button.
        backend.stop();
        principal.findViewById(R.id.fichar_entrada).performClick();
        fichar("Tienda Centro", "Normal", "");
        assertEquals("0", locales().get(0)[0]);
        assertEquals("Pendientes: 1", texto(principal, R.id.btPendientes));

        // A new `Backend` is started and reseeded; tapping the pending button resends, and
        // `esperar` polls until the label drops to 0.
        backend = Backend.start();
        principal.findViewById(R.id.btPendientes).performClick();
        esperar(() -> texto(principal, R.id.btPendientes).equals("Pendientes: 0"));
        // The assertion expects the restarted server to hold only the resent reading, and the
        // local row to be marked as sent.
        assertEquals(1, backend.lecturas(2).size());
        assertEquals("1", locales().get(0)[0]);
    }

    @Test
    public void historicoMuestraLasLecturasDelUltimoDia() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        Activity vacio = abrirHistorico(principal);
        // With no readings yet, the history shows its empty-list message view.
        assertEquals(View.VISIBLE, vacio.findViewById(R.id.hist_textview).getVisibility());

        principal.findViewById(R.id.fichar_entrada).performClick();
        fichar("Tienda Centro", "Visita a cliente", "");
        atrasar();
        // The server is stopped before the exit, so the exit stays unsent while the entry was
        // sent.
        backend.stop();
        principal.findViewById(R.id.fichar_salida).performClick();
        fichar(null, "Normal", "");

        Activity historico = abrirHistorico(principal);
        // With rows present, the empty message becomes `INVISIBLE`, not `GONE`.
        assertEquals(View.INVISIBLE, historico.findViewById(R.id.hist_textview).getVisibility());
        ListView lista = historico.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());
        List<String[]> locales = locales();
        // Adapter position 0 is the exit, so the list shows the newest reading first.
        View salida = lista.getAdapter().getView(0, null, lista);
        assertEquals("Tienda Centro", texto(salida, R.id.hist_cliente));
        // The status column shows "code - name"; for example, Normal is 1 and Visita a cliente is
        // 3.
        assertEquals("1 - Normal", texto(salida, R.id.hist_status));
        // `substring(11, 16)` takes `HH:mm` out of a `yyyy-MM-dd HH:mm:ss` timestamp, since
        // characters 11 to 15 hold the hour and minutes.
        assertEquals(locales.get(1)[3].substring(11, 16), texto(salida, R.id.hist_hora));
        // The unsent exit gets the error icon, and the sent entry gets the check icon.
        assertEquals(R.drawable.ic_error_black_24dp, icono(salida.findViewById(R.id.hist_cb)));
        assertEquals(R.drawable.salida, icono(salida.findViewById(R.id.tipo)));
        View entrada = lista.getAdapter().getView(1, null, lista);
        assertEquals("3 - Visita a cliente", texto(entrada, R.id.hist_status));
        assertEquals(locales.get(0)[3].substring(11, 16), texto(entrada, R.id.hist_hora));
        assertEquals(R.drawable.ic_check_circle_black_24dp, icono(entrada.findViewById(R.id.hist_cb)));
        assertEquals(R.drawable.entrada, icono(entrada.findViewById(R.id.tipo)));
    }

    @Test
    public void reglasRechazanElFichaje() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        // Almacén Norte tiene geozona y aún no hay posición
        principal.findViewById(R.id.fichar_entrada).performClick();
        // Picking a client that has a geozone while no location fix exists is rejected before
        // anything is stored.
        elegir("Almacén Norte");
        elegir("Normal");
        assertEquals("NO ESTAS EN LA GEOZONA Y NO PUEDES FICHAR", ShadowToast.getTextOfLatestToast());

        principal.findViewById(R.id.fichar_entrada).performClick();
        // This Pausa comida entry is the only reading in the test that is accepted.
        fichar("Tienda Centro", "Pausa comida", "");
        // Otra lectura antes de un minuto
        principal.findViewById(R.id.fichar_salida).performClick();
        // A second reading within a minute is rejected, even though the type is different.
        elegir("Normal");
        assertEquals("YA HAS FICHADO HACE MENOS DE UN MINUTO", ShadowToast.getTextOfLatestToast());
        // Pausa comida solo una vez al día
        atrasar();
        // After moving the stored time back, the one-minute rule passes, but a second Pausa comida
        // on the same day is still refused.
        principal.findViewById(R.id.fichar_entrada).performClick();
        elegir("Tienda Centro");
        elegir("Pausa comida");
        assertEquals("NO PUEDES HACER MAS FICHAJES DE ESE TIPO", ShadowToast.getTextOfLatestToast());
        // Sesión que exige GPS sin posición
        sesion.setRequiereGPS(true);
        // Once the session requires GPS, any reading without a fix is refused with the GPS toast.
        principal.findViewById(R.id.fichar_salida).performClick();
        elegir("Normal");
        assertEquals("TODAVÍA NO HAY POSICIÓN GPS, INTÉNTALO DE NUEVO", ShadowToast.getTextOfLatestToast());

        // After all four attempts, exactly one row exists, both locally and on the server.
        assertEquals(1, locales().size());
        assertEquals(1, backend.lecturas(2).size());
    }

    @Test
    public void fichajeRechazadoNoCambiaElClienteActivo() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        principal.findViewById(R.id.fichar_entrada).performClick();
        fichar("Tienda Centro", "Normal", "");
        // The second entry, to a different client, falls inside the one-minute window and is
        // rejected.
        principal.findViewById(R.id.fichar_entrada).performClick();
        elegir("Oficina central");
        elegir("Normal");
        assertEquals("YA HAS FICHADO HACE MENOS DE UN MINUTO", ShadowToast.getTextOfLatestToast());
        // The rejected attempt leaves the active client label unchanged.
        assertEquals("Tienda Centro", texto(principal, R.id.nombreClienteTV));

        atrasar();
        principal.findViewById(R.id.fichar_salida).performClick();
        fichar(null, "Normal", "");
        // The later exit is still stored for cliente 3, which proves the rejected entry did not
        // switch the active client.
        assertEquals(3, backend.lecturas(2).get(1).cliente);
    }

    @Test
    public void fotoYObservacionesCuandoLaSesionLasPide() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        // Asking for a photo and granting camera permission makes the app launch the capture
        // intent after observations are entered.
        sesion.setHacerFoto(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        principal.findViewById(R.id.fichar_entrada).performClick();
        elegir("Tienda Centro");
        elegir("Normal");
        observar("Con foto");
        ShadowActivity.IntentForResult camara = shadowOf(principal).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // A cancelled capture is refused with a toast, and no local row is written.
        shadowOf(principal).receiveResult(camara.intent, Activity.RESULT_CANCELED, null);
        assertEquals("ES NECESARIO HACER UNA FOTO PARA FICHAR", ShadowToast.getTextOfLatestToast());
        assertEquals(0, locales().size());

        principal.findViewById(R.id.fichar_entrada).performClick();
        elegir("Tienda Centro");
        elegir("Normal");
        observar("Con foto");
        Intent camaraConFoto = shadowOf(principal).getNextStartedActivityForResult().intent;
        // The test only checks that these exact bytes come back Base64-encoded inside the server's
        // media field.
        byte[] foto = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // La cámara guarda la foto en el archivo que el FileProvider da en EXTRA_OUTPUT
        Uri salida = camaraConFoto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's `FileProvider` authority.
        assertEquals("vigilant.com.horariopersonal.provider", salida.getAuthority());
        // The photo is written to `getExternalFilesDir(null)` under the URI's last path segment,
        // where the app will read it.
        Files.write(new File(app.getExternalFilesDir(null), salida.getLastPathSegment()).toPath(), foto);
        // `esperarEnvio` wraps delivering `RESULT_OK`, so the upload has finished before the
        // server reading is inspected.
        esperarEnvio(() -> shadowOf(principal).receiveResult(camaraConFoto, Activity.RESULT_OK, null));

        Backend.Lectura lectura = backend.lecturas(2).get(0);
        assertEquals("Con foto", lectura.observaciones);
        // The `media` string itself is the failure message, so a mismatch prints what the server
        // stored.
        assertTrue(lectura.media, lectura.media.contains(Base64.getEncoder().encodeToString(foto)));
    }

    @Test
    public void modoLibreFichaSinEntradaNiSalida() throws Exception {
        Intent intent = iniciarSesion("luis", "luis1234");
        // The options are saved before `Principal` is opened, so it is created in free mode.
        Opciones opciones = Robolectric.buildActivity(Opciones.class).setup().get();
        ((CheckBox) opciones.findViewById(R.id.cbModoSimple)).performClick();
        ((CheckBox) opciones.findViewById(R.id.cbObservaciones)).setChecked(false);
        ((CheckBox) opciones.findViewById(R.id.cbPedirEstado)).setChecked(false);
        opciones.guardar(null);
        Principal principal = abrir(intent);

        principal.findViewById(R.id.fichar).performClick();
        // With state and observations both turned off, choosing the client is the only step, and
        // it sends the reading.
        esperarEnvio(() -> elegir("Tienda Centro"));
        // A free-mode reading is stored with an empty tipo and sent with status 0.
        assertEquals("", locales().get(0)[2]);
        assertEquals(0, backend.lecturas(2).get(0).status);

        ListView lista = abrirHistorico(principal).findViewById(R.id.listView);
        // In free mode, the history row hides the entry/exit icon.
        assertEquals(View.GONE, lista.getAdapter().getView(0, null, lista).findViewById(R.id.tipo).getVisibility());
    }

    // ---- Ayudas ----

    private static Activity abrirHistorico(Principal principal) {
        // Clicking the history menu item records an intent; `Historico` is then built from that
        // intent, as the real launch would be.
        shadowOf(principal).clickMenuItem(R.id.menu_historico);
        return Robolectric.buildActivity(Historico.class, shadowOf(principal).getNextStartedActivity()).setup().get();
    }

    /** Como si las lecturas se hubieran hecho un minuto antes. */
    private void atrasar() throws Exception {
        // SQLite `datetime(..., '-61 seconds')` shifts every row, which is just past the
        // one-minute window the app enforces.
        bd().execSQL("update lecturas set fechaLocal = datetime(fechaLocal, '-61 seconds')");
    }

    /** Lecturas locales en orden: estado, idServidor, tipo, fechaLocal. */
    private List<String[]> locales() throws Exception {
        List<String[]> filas = new ArrayList<>();
        // Ordering by `id` gives insertion order, so index 0 is always the first reading of the
        // test.
        try (Cursor c = bd().rawQuery("select estado, idServidor, tipo, fechaLocal from lecturas order by id", null)) {
            while (c.moveToNext()) filas.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        return filas;
    }

    private SQLiteDatabase bd() throws Exception {
        // `getDeclaredMethod` plus `setAccessible` reaches `getInstance` whatever its visibility,
        // so the test opens the same database the app writes to.
        Method instancia = Class.forName("vigilant.com.auxlib.VIGSQLiteHelper").getDeclaredMethod("getInstance", Context.class);
        instancia.setAccessible(true);
        return ((SQLiteOpenHelper) instancia.invoke(null, app)).getWritableDatabase();
    }

    private static int icono(View imagen) {
        // The drawable's `getCreatedFromResId` reports the resource the image was loaded from,
        // which lets icons be compared by resource id.
        return shadowOf(((ImageView) imagen).getDrawable()).getCreatedFromResId();
    }
}
