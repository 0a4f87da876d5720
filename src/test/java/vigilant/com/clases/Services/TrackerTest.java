/*
 * Runs the Tracker service under Robolectric in two ways: created directly while a reading is
 * queued locally, and started from the intent Principal issues, with locations pushed into its
 * callback. The first test queues a punch while the backend is down, starts a new backend and
 * expects the Tracker to bring CAD's pending count to zero. The second feeds one position outside
 * and one inside a client's zone, then checks whether punching is refused or accepted and that the
 * position reaches the server. The tracker field is destroyed after each test.
 */
package vigilant.com.clases.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import standin.Backend;
import vigilant.com.PruebaApp;
import vigilant.com.auxlib.CAD;
import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

/** El temporizador del Tracker envía las pendientes; la posición vale para fichar. */
public class TrackerTest extends PruebaApp {

    private ServiceController<Tracker> tracker;

    @After
    public void pararTracker() {
        if (tracker != null) tracker.destroy();
    }

    @Test
    public void temporizadorEnviaLasPendientes() throws Exception {
        Principal principal = abrir(iniciarSesion("luis", "luis1234"));
        // Stopping the backend first keeps the punch made next in the pending queue.
        backend.stop();
        principal.findViewById(R.id.fichar_entrada).performClick();
        fichar("Tienda Centro", "Normal", "");
        CAD cad = new CAD(app, "luis");
        assertEquals(1, cad.countLecturasPendientes());

        // The field is reassigned, so the backend.lecturas calls below read from the new instance.
        backend = Backend.start();
        // Only create() is called, with no startCommand, yet the pending reading must still be
        // sent.
        tracker = Robolectric.buildService(Tracker.class).create();
        esperar(() -> cad.countLecturasPendientes() == 0);
        assertEquals(1, backend.lecturas(2).size());
        // The Tienda Centro chosen above arrives as client id 3.
        assertEquals(3, backend.lecturas(2).get(0).cliente);
    }

    @Test
    public void posicionDelCallbackVaALaLecturaYALaGeozona() throws Exception {
        Intent intent = iniciarSesion("luis", "luis1234");
        sesion.setRequiereGPS(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Principal principal = abrir(intent);
        // The service is built from the intent Principal started and then gets startCommand, as on
        // a device.
        tracker = Robolectric.buildService(Tracker.class, shadowOf(principal).getNextStartedService()).create().startCommand(0, 1);

        // Fuera del recinto de Almacén Norte
        tracker.get().locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(posicion(40.0, -3.0))));
        principal.findViewById(R.id.fichar_entrada).performClick();
        elegir("Almacén Norte");
        elegir("Normal");
        // With GPS required and the position outside the zone, the punch is refused and nothing is
        // stored locally.
        assertEquals("NO ESTAS EN LA GEOZONA Y NO PUEDES FICHAR", ShadowToast.getTextOfLatestToast());
        assertNull(new CAD(app, "luis").getUltLectura());

        // Dentro
        tracker.get().locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(posicion(40.4175, -3.704))));
        principal.findViewById(R.id.fichar_entrada).performClick();
        fichar("Almacén Norte", "Normal", "");

        List<Backend.Lectura> servidor = backend.lecturas(2);
        assertFalse(servidor.isEmpty());
        // Every reading on the server must carry the inside position, compared as text, with isGPS
        // set to 1.
        for (Backend.Lectura lectura : servidor) {
            assertEquals(2, lectura.cliente);
            assertEquals("40.4175", lectura.latitud);
            assertEquals("-3.704", lectura.longitud);
            assertEquals(1, lectura.isGPS);
        }
    }

    // ---- Ayudas ----

    private static Location posicion(double latitud, double longitud) {
        // Only latitude and longitude are set; the rest of the Location keeps its defaults.
        Location location = new Location("fused");
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        return location;
    }
}
