/*
 * Turns a delivered alarm broadcast into a high-priority time-clock reminder notification.
 * onReceive first makes sure the "FICHAJES" channel exists on API 26 and later, then branches on
 * the "tipo" extra. With no tipo it posts a plain clock-in reminder. The exit-check tipo and every
 * other tipo first run a CAD check for the current Sesion user and the "fecha" extra, and notify
 * only when it returns false. All three notices share notification id 2, so a new one replaces any
 * still showing; ejecutaAlarma plays the channel's vibration pattern on its own.
 */
package vigilant.com.auxlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import vigilant.com.horariopersonal.Login;
import vigilant.com.horariopersonal.R;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Tapping any notice opens Login; FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1,
                new Intent(context, Login.class), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Once a channel with this id exists, creating it again
        // keeps its original importance, sound and vibration, so edits here only reach a channel
        // that does not exist yet.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("FICHAJES", "FICHAJES", importance);
            mChannel.enableVibration(true);
            // Milliseconds alternating off and on from a 0 ms delay: 1250 on, 500 off, then three
            // 75 ms pulses separated by 100 ms, 2175 ms in total.
            mChannel.setVibrationPattern(new long[]{0, 1250, 500, 75, 100, 75, 100, 75});
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),audioAttributes);
            mChannel.setDescription("Recordatorios de fichar");
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // The intent must carry extras; a null tipo falls to the plain reminder, and any non-null
        // value other than the exit-check literal gets the meal-break notice.
        String tipo = intent.getExtras().getString("tipo");
        if(tipo != null){
            if(tipo.equals("AMAZON")){
                Sesion s = Sesion.GetInstance(context);
                // Posted only when CAD's exit check for this UID and fecha returns false;
                // substring(0,5) needs "hora" to have at least five characters, e.g. "18:00:00"
                // shows as "18:00".
                if(!new CAD(context, s.getUser()).compruebaFichajeSalida(s.getUID(), intent.getExtras().getString("fecha")))
                    mNotificationManager.notify(2,
                            new NotificationCompat.Builder(context.getApplicationContext(), "FICHAJES")
                                    .setContentTitle("VIGILANT PERSONAL")
                                    .setContentIntent(resultPendingIntent)
                                    .setContentText("Has olvidado fichar tu salida a las "+intent.getExtras().getString("hora").substring(0,5))
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Has olvidado fichar tu salida a las "+intent.getExtras().getString("hora").substring(0,5)))
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .build());
            }
            else{
                Sesion s = Sesion.GetInstance(context);
                // Same gate with CAD's meal-break check; the text is fixed and ignores "hora".
                if(!new CAD(context, s.getUser()).compruebaFichajeComida(s.getUID(), intent.getExtras().getString("fecha")))
                    mNotificationManager.notify(2,
                        new NotificationCompat.Builder(context.getApplicationContext(), "FICHAJES")
                                .setContentTitle("VIGILANT PERSONAL")
                                .setContentIntent(resultPendingIntent)
                                .setContentText("Debes parar a comer, ya llevas mas de 04:30 horas trabajadas")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText("Debes parar a comer, ya llevas mas de 04:30 horas trabajadas"))
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .build());
            }
        }
        else {
            // No CAD check here, so this reminder is always posted, again with the first five
            // characters of "hora".
            mNotificationManager.notify(2,
                    new NotificationCompat.Builder(context.getApplicationContext(), "FICHAJES")
                            .setContentTitle("VIGILANT PERSONAL")
                            .setContentIntent(resultPendingIntent)

                            .setContentText("Recuerda fichar a las "+intent.getExtras().getString("hora").substring(0,5))
                            .setStyle(
                                    new NotificationCompat.BigTextStyle().bigText("Recuerda fichar a las "+intent.getExtras().getString("hora").substring(0,5))
                            )
                            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)

                            .setSmallIcon(R.mipmap.ic_launcher)
                            .build());
        }
    }

    /**
     * Vibrates once, with no notification involved; repeat index -1 stops looping. API 26 and
     * later take a VibrationEffect, older versions the raw pattern.
     */
    public void ejecutaAlarma(Context context){
        long [] pattern = {0,1250,500,75,100,75,100,75};

        Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            v.vibrate(pattern, -1);
        }
    }
}
