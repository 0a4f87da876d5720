package vigilant.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.Backend;
import vigilant.com.auxlib.Sesion;
import vigilant.com.clases.Model.Cliente;
import vigilant.com.clases.Model.TipoABC;
import vigilant.com.horariopersonal.Login;
import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

/**
 * Base de las pruebas: cada una arranca el servidor sustituto (stubs/backend) y una app limpia, y
 * tiene a mano el registro del dispositivo, el inicio de sesión por la pantalla Login y la espera
 * de las tareas en segundo plano.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    /*
     * Las pruebas corren en la zona horaria en que ahora es mediodía, fijada una vez para toda la
     * JVM, para que ninguna cruce la medianoche a mitad: la app y el servidor sustituto toman la hora
     * local de esa zona, y Joda la suya de user.timezone.
     */
    static {
        if (System.getProperty("pruebas.zona") == null) {
            String zona = String.format("GMT%+03d:00", 12 - LocalTime.now(ZoneOffset.UTC).getHour());
            System.setProperty("pruebas.zona", zona);
            System.setProperty("user.timezone", zona);
            TimeZone.setDefault(TimeZone.getTimeZone(zona));
        }
    }

    protected Backend backend;
    protected Application app;
    protected Sesion sesion;

    @Before
    public void arrancar() throws Exception {
        limpiar("vigilant.com.auxlib.Sesion", "mSesion");
        limpiar("vigilant.com.auxlib.VIGSQLiteHelper", "vInstance");
        // El FileProvider guarda las carpetas de la primera app; cada prueba tiene las suyas.
        limpiar("androidx.core.content.FileProvider", "sCache");
        Principal.setLastLocation(null);
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        sesion = Sesion.GetInstance(app);
    }

    @After
    public void parar() {
        backend.stop();
    }

    private static void limpiar(String clase, String campo) throws Exception {
        Field f = Class.forName(clase).getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, f.getType() == HashMap.class ? new HashMap<>() : null);
    }

    /** Lo que deja FirstTime tras verificar el número de serie demo. */
    protected void registrar() {
        sesion.setServidor("localhost");
        sesion.setNserie("demo");
    }

    /** Inicia sesión por la pantalla Login y devuelve el intent de Principal que abre. */
    protected Intent iniciarSesion(String user, String password) {
        registrar();
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((Button) login.findViewById(R.id.btLogin)).performClick();
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        if (!Principal.class.getName().equals(intent.getComponent().getClassName())) {
            fail("Login abrió " + intent.getComponent());
        }
        return intent;
    }

    protected static Principal abrir(Intent intent) {
        return Robolectric.buildActivity(Principal.class, intent).setup().get();
    }

    /** Elige cliente (si se da), tipo y observaciones en los diálogos y espera al envío. */
    protected static void fichar(String cliente, String tipo, String observaciones) {
        if (cliente != null) elegir(cliente);
        elegir(tipo);
        esperarEnvio(() -> observar(observaciones));
    }

    protected static void observar(String texto) {
        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialogo.getInputEditText().setText(texto);
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Hace la acción que acaba guardando una lectura y espera a que termine su envío. */
    protected static void esperarEnvio(Runnable accion) {
        int avisos = ShadowToast.shownToastCount();
        accion.run();
        esperar(() -> ShadowToast.shownToastCount() > avisos && "Fichaje realizado".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Un toque; los botones de ButterKnife no admiten otro hasta que corre el hilo principal. */
    protected static void pulsar(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa la vista que muestra ese texto. */
    protected static void pulsar(Activity activity, int texto) {
        ArrayList<View> vistas = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(vistas, activity.getString(texto), View.FIND_VIEWS_WITH_TEXT);
        vistas.get(0).performClick();
    }

    protected static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** Pulsa en el diálogo abierto (clientes o tipos) el elemento de ese nombre. */
    protected static void elegir(String nombre) {
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object item = lista.getAdapter().getItem(i);
            String n = item instanceof Cliente ? ((Cliente) item).getNombre() : ((TipoABC) item).getNombre();
            if (nombre.equals(n)) {
                lista.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No está " + nombre);
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición (20 s como mucho). */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("No se cumplió a tiempo");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
