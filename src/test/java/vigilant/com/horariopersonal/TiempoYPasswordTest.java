package vigilant.com.horariopersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import vigilant.com.PruebaApp;

/** Tiempo trabajado con su informe PDF y cambio de contraseña. */
public class TiempoYPasswordTest extends PruebaApp {

    @Test
    public void tiempoTrabajadoMuestraLasCifrasYAbreElInforme() throws Exception {
        // This test reads ana's figures from the server as operario 1.
        iniciarSesion("ana", "ana1234");
        Activity tiempo = Robolectric.buildActivity(TiempoTrabajado.class).setup().get();
        // Figures load asynchronously, so the test waits until the state label has any text.
        esperar(() -> texto(tiempo, R.id.tvEstado).length() > 0);

        // Expected values come from `infoOperario`, the same JSON the app's SOAP call receives.
        JSONObject info = new JSONObject(backend.infoOperario(1));
        assertEquals(info.getString("desc_turno"), texto(tiempo, R.id.tvDetalles));
        int[] vistas = {R.id.tvEsperadoHoy, R.id.tvRealizadoHoy, R.id.tvSaldoHoy, R.id.tvEsperadoSem, R.id.tvRealizadoSem,
                R.id.tvSaldoSem, R.id.tvEsperadoMes, R.id.tvRealizadoMes, R.id.tvSaldoMes};
        String[] claves = {"esperado_hoy", "horas_hoy", "saldo_hoy", "esperado_semana", "horas_semana", "saldo_semana",
                "esperado_mes", "horas_mes", "saldo_mes"};
        // `vistas` and `claves` are parallel arrays: view i must show the value of key i, and the
        // key name is used as the failure message.
        for (int i = 0; i < vistas.length; i++) assertEquals(claves[i], info.getString(claves[i]), texto(tiempo, vistas[i]));
        assertEquals("Fuera", texto(tiempo, R.id.tvEstado));
        assertEquals("Oficina central", texto(tiempo, R.id.hist_cliente));

        tiempo.findViewById(R.id.btDia).performClick();
        // `peekNextStartedActivity` checks for a launch without consuming it, so
        // `getNextStartedActivity` below still returns it.
        esperar(() -> shadowOf(tiempo).peekNextStartedActivity() != null);
        Intent visor = shadowOf(tiempo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertEquals("application/pdf", visor.getType());
        // The read-grant flag is needed so that the outside viewer can open a URI that points into
        // the app's own files.
        assertTrue((visor.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File pdf = new File(app.getExternalFilesDir(null), "informe.pdf");
        byte[] escrito = Files.readAllBytes(pdf.toPath());
        // Decoding with ISO-8859-1 maps each byte to one character, so the first four bytes
        // compare directly with "%PDF".
        assertEquals("%PDF", new String(escrito, 0, 4, "ISO-8859-1"));
        // The viewer's data must be exactly the `FileProvider` URI for `informe.pdf`, under the
        // same authority used for photos.
        assertEquals(FileProvider.getUriForFile(app, "vigilant.com.horariopersonal.provider", pdf), visor.getData());
    }

    @Test
    public void cambioDePasswordSeGuardaYSePideAlEntrar() {
        iniciarSesion("ana", "ana1234");
        Opciones opciones = Robolectric.buildActivity(Opciones.class).setup().get();
        // `cambiarPassword` is called with a null `View`, as a click handler would be, and it
        // launches `CambiarPassword`.
        opciones.cambiarPassword(null);
        Intent intent = shadowOf(opciones).getNextStartedActivity();
        assertEquals(CambiarPassword.class.getName(), intent.getComponent().getClassName());

        CambiarPassword cambio = Robolectric.buildActivity(CambiarPassword.class, intent).setup().get();
        ((EditText) cambio.findViewById(R.id.passActual)).setText("ana1234");
        ((EditText) cambio.findViewById(R.id.passNueva)).setText("Nueva2024");
        ((EditText) cambio.findViewById(R.id.passNueva2)).setText("Nueva2024");
        cambio.findViewById(R.id.btConfirmar).performClick();
        // The change completes asynchronously; the wait ends when the latest dialog is a
        // `MaterialDialog` titled with the "password changed" string.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                        .equals(cambio.getString(R.string.contraseña_modificada)));
        // Both the server and the stored session now hold the new password.
        assertEquals("Nueva2024", backend.password("ana"));
        assertEquals("Nueva2024", sesion.getPassword());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(cambio.isFinishing());

        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editUser)).setText("ana");
        ((EditText) login.findViewById(R.id.editPassword)).setText("ana1234");
        login.findViewById(R.id.btLogin).performClick();
        // Logging in with the old password shows the `error_usuario` dialog and starts no
        // activity; the new password is then accepted.
        esperar(() -> login.getString(R.string.error_usuario).equals(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertNull(shadowOf(login).getNextStartedActivity());
        iniciarSesion("ana", "Nueva2024");
    }

    @Test
    public void cambioDePasswordCompruebaLasReglas() {
        iniciarSesion("ana", "ana1234");
        // Built without an intent; the session from `iniciarSesion` is enough for this screen.
        CambiarPassword cambio = Robolectric.buildActivity(CambiarPassword.class).setup().get();
        EditText actual = cambio.findViewById(R.id.passActual);
        EditText nueva = cambio.findViewById(R.id.passNueva);
        EditText nueva2 = cambio.findViewById(R.id.passNueva2);
        View confirmar = cambio.findViewById(R.id.btConfirmar);

        actual.setText("ana12345");
        pulsar(confirmar);
        // A wrong current password is reported first, in `errorActual`, before the new fields are
        // looked at.
        assertError(cambio, R.id.errorActual, R.string.contraseña_actual_incorrecta);
        actual.setText("ana1234");
        pulsar(confirmar);
        // Each step fixes the previous error so that the next check is reached: blank new
        // password, then blank repeat, then a mismatch, then a new password equal to the current
        // one.
        assertError(cambio, R.id.errorMsg, R.string.contraseña_error_blanco);
        nueva.setText("Nueva2024");
        pulsar(confirmar);
        assertError(cambio, R.id.errorMsg2, R.string.contraseña_error_blanco);
        nueva2.setText("Nueva2025");
        pulsar(confirmar);
        assertError(cambio, R.id.errorMsg2, R.string.contraseñas_no_coinciden);
        nueva.setText("ana1234");
        nueva2.setText("ana1234");
        pulsar(confirmar);
        assertError(cambio, R.id.errorMsg, R.string.contraseña_error_misma_actual);

        // Modo seguro (ana): al dejar el campo de la nueva se comprueban longitud, clases y espacios
        Object[][] casos = {{"Ab1", R.string.contraseña_caracteres}, {"Abcdefghijklmno12", R.string.contraseña_caracteres},
                {"ABCDEF12", R.string.contraseña_tener_minuscula}, {"abcdef12", R.string.contraseña_tener_mayuscula},
                {"Abcdefgh", R.string.contraseña_tener_numero}, {"Abc 12345", R.string.contraseña_error_espacio_blanco}};
        // Moving focus from the new field to the repeat field runs the strength check; for
        // example, "Ab1" (3 characters) and the 17-character case both fail on length.
        for (Object[] caso : casos) {
            nueva.setText((String) caso[0]);
            nueva.requestFocus();
            nueva2.requestFocus();
            assertError(cambio, R.id.errorMsg, (Integer) caso[1]);
        }
        nueva.setText("Abcd1234");
        nueva.requestFocus();
        nueva2.requestFocus();
        // "Abcd1234" (8 characters, with upper case, lower case and a digit, and no spaces)
        // passes, and the error view goes back to `GONE`.
        assertEquals(View.GONE, cambio.findViewById(R.id.errorMsg).getVisibility());
        // Al confirmar también se aplican las reglas
        nueva.setText("Abc 12345");
        nueva2.setText("Abc 12345");
        // Confirming applies the same strength rules even when both fields match.
        pulsar(confirmar);
        assertError(cambio, R.id.errorMsg, R.string.contraseña_error_espacio_blanco);
        // Because confirmation was refused, the server keeps the original password.
        assertEquals("ana1234", backend.password("ana"));
    }

    /**
     * The error view must be visible and show exactly the given string resource.
     */
    private static void assertError(Activity a, int id, int mensaje) {
        TextView error = a.findViewById(id);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(a.getString(mensaje), error.getText().toString());
    }
}
