package vigilant.com.auxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import vigilant.com.PruebaApp;
import vigilant.com.clases.Model.Horario;
import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

/** Los avisos que programa Principal (WorkerAvisoFichajes y AlarmReceiver). */
public class AvisosTest extends PruebaApp {

    /**
     * En el teléfono el WorkManagerInitializer del manifiesto arranca con la app; Robolectric solo
     * crea un proveedor cuando alguien pide su autoridad.
     */
    @Before
    public void arrancarWorkManager() throws Exception {
        olvidarWorkManager();
        ShadowContentResolver.getProvider(Uri.parse("content://vigilant.com.horariopersonal.workmanager-init"));
    }

    @After
    public void olvidarWorkManager() throws Exception {
        for (String campo : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void avisosDelTurnoYDeLaComida() throws Exception {
        Intent intent = iniciarSesion("luis", "luis1234");
        // El turno de hoy como lo guarda Login, a las dos horas que vienen, para que valga cualquier día
        long minuto = 60000L;
        long ahora = System.currentTimeMillis() / minuto * minuto;
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss");
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String entrada = hora.format(new Date(ahora + 2 * minuto));
        String salida = hora.format(new Date(ahora + 3 * minuto));
        VIGSQLiteHelper.getInstance(app).getWritableDatabase().delete("Horarios", null, null);
        new CAD(app, "luis").insertaHorario(new Horario(1, 2, hoy, "Prueba", entrada, salida, null, null, 0, 0, ""));

        Principal principal = Robolectric.buildActivity(Principal.class, intent).setup().get();
        WorkManager workManager = WorkManager.getInstance(app);
        WorkInfo avisoEntrada = workManager.getWorkInfosForUniqueWork("aviso_" + entrada).get().get(0);
        WorkInfo avisoSalida = workManager.getWorkInfosForUniqueWork("aviso_" + salida).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, avisoEntrada.getState());

        // Llega la hora de entrada sin fichaje: el sistema lanza el trabajo y avisa
        ejecutar(avisoEntrada);
        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notificaciones = shadowOf(avisos);
        assertEquals(1, notificaciones.size());
        Notification aviso = notificaciones.getNotification(2);
        assertEquals("Recuerda fichar a las " + entrada.substring(0, 5), aviso.extras.getString(Notification.EXTRA_TEXT));
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(Principal.class.getName(), abre.getComponent().getClassName());
        assertEquals("luis", abre.getStringExtra("user"));
        avisos.cancelAll();

        // Ficha la entrada (sin pausa de comida): a la hora de salida ya hay fichaje y no avisa
        principal.findViewById(R.id.fichar_entrada).performClick();
        elegir("Tienda Centro");
        elegir("Visita a cliente");
        int toasts = ShadowToast.shownToastCount();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        esperar(() -> ShadowToast.shownToastCount() > toasts);
        ejecutar(avisoSalida);
        assertEquals(0, notificaciones.size());

        // A las 4h30 de la primera entrada salta la alarma de la comida
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm comida = alarmas.getNextScheduledAlarm();
        long cuatroYMedia = (4 * 60 + 30) * minuto;
        assertTrue(Math.abs(comida.triggerAtTime - System.currentTimeMillis() - cuatroYMedia) < minuto);
        Intent alarma = shadowOf(comida.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarma.getComponent().getClassName());
        new AlarmReceiver().onReceive(app, alarma);
        assertEquals("Debes parar a comer, ya llevas mas de 04:30 horas trabajadas",
                notificaciones.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Lo que hace el sistema cuando vence el retraso del trabajo, y espera a que acabe. */
    private void ejecutar(WorkInfo trabajo) {
        WorkManagerImpl.getInstance(app).startWork(trabajo.getId().toString());
        esperar(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(trabajo.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

}
