/*
 * Robolectric tests for four screens: privacy consent, options, the operator record and permission
 * info. Each test builds its activities with `Robolectric.buildActivity(...).setup()` and checks
 * views, or the intent the activity started. Some state outlives a single activity: accepting
 * privacy makes a later `Privacidad` close at once, and options saved in `Opciones` change how
 * `Principal` lays out its buttons.
 */
package vigilant.com.horariopersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import vigilant.com.PruebaApp;

/** Privacidad, opciones, ficha del operario e información de permisos. */
public class PantallasTest extends PruebaApp {

    @Test
    public void privacidadSeConfirmaSoloMarcadaYSeRecuerda() {
        // `setup()` takes the activity through create, start and resume, so the confirm button's
        // state here is its state on first display.
        Activity privacidad = Robolectric.buildActivity(Privacidad.class).setup().get();
        Button confirmar = privacidad.findViewById(R.id.btConfirmar);
        CheckBox casilla = privacidad.findViewById(R.id.cbPrivacidad);
        assertFalse(confirmar.isEnabled());
        casilla.setChecked(true);
        assertTrue(confirmar.isEnabled());
        // Unchecking the box disables the button again, so the button tracks the checkbox in both
        // directions, not just the first time it is checked.
        casilla.setChecked(false);
        assertFalse(confirmar.isEnabled());
        casilla.setChecked(true);
        confirmar.performClick();
        // `getNextStartedActivity()` removes the recorded intent from the shadow's queue, so each
        // call returns the next launch in order.
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(privacidad).getNextStartedActivity().getComponent().getClassName());

        // A fresh `Privacidad` is already finishing, which shows the acceptance was stored
        // somewhere that outlives the first activity instance.
        Activity otraVez = Robolectric.buildActivity(Privacidad.class).setup().get();
        assertTrue(otraVez.isFinishing());
        // Without any user action, `PermissionsActivity` moves straight on to `FirstTime` in this
        // test environment.
        Activity permisos = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertEquals(FirstTime.class.getName(),
                shadowOf(permisos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opcionesSeGuardanYPrincipalLasUsa() {
        // The intent returned at login is kept and used later to open `Principal` with the same
        // extras.
        Intent principal = iniciarSesion("luis", "luis1234");
        Opciones opciones = Robolectric.buildActivity(Opciones.class).setup().get();
        ((CheckBox) opciones.findViewById(R.id.cbModoSimple)).performClick();
        ((CheckBox) opciones.findViewById(R.id.cbObservaciones)).setChecked(false);
        ((CheckBox) opciones.findViewById(R.id.cbPedirEstado)).setChecked(true);
        // After simple mode is clicked, the test expects the E/S mode box to be unchecked.
        assertFalse(((CheckBox) opciones.findViewById(R.id.cbModoES)).isChecked());
        // `guardar` is called directly with a null `View`, as a click handler would be, to store
        // the three boxes into `sesion`.
        opciones.guardar(null);
        // Simple mode is read back through `esModoLibre`, observations through `getPedirNovedades`
        // and asking for a state through `getPedirStatus`.
        assertTrue(sesion.esModoLibre());
        assertFalse(sesion.getPedirNovedades());
        assertTrue(sesion.getPedirStatus());

        // Because the options were saved before `Principal` is created, it shows the single
        // `fichar` button and hides the separate entry button.
        Activity pantalla = Robolectric.buildActivity(Principal.class, principal).setup().get();
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.fichar).getVisibility());
        assertEquals(View.GONE, pantalla.findViewById(R.id.fichar_entrada).getVisibility());
    }

    @Test
    public void fichaMuestraSusDosPestanas() {
        Activity ficha = Robolectric.buildActivity(FichaOperario.class).setup().get();
        TabLayout pestanas = ficha.findViewById(R.id.tab_layout);
        // The operator record has exactly two tabs, and their labels are compared as literal
        // texts.
        assertEquals(2, pestanas.getTabCount());
        assertEquals("Mis Datos", pestanas.getTabAt(0).getText().toString());
        assertEquals("Mis Documentos", pestanas.getTabAt(1).getText().toString());
    }

    @Test
    public void infoPermisosSeAbreConSuTitulo() {
        Activity info = Robolectric.buildActivity(InfoPermisos.class).setup().get();
        assertEquals(info.getString(R.string.permisosInfo), info.getTitle().toString());
        // Opening the info screen must not launch any other activity.
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
