package vigilant.com.horariopersonal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/**
 * Arranca la app: levanta el servidor sustituto de stubs/backend, abre la actividad de inicio
 * (Privacidad) en su anfitrión, Robolectric, imprime lo que muestra la primera pantalla y para.
 * No es un test: no comprueba nada. Se lanza con: mvn -q test-compile exec:exec@arrancar
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Arranque.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        Backend backend = Backend.start();
        try {
            Activity activity = Robolectric.buildActivity(Privacidad.class).setup().get();
            System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
            imprimir(activity.getWindow().getDecorView());
        } finally {
            backend.stop();
        }
    }

    private static void imprimir(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) imprimir(((ViewGroup) view).getChildAt(i));
        }
    }
}
