/*
 * WorkManager job that posts a reminder to the user. doWork reads the user, UID and fecha from the
 * input data under the USER, UID and FECHA keys. It asks CAD whether that UID has already
 * registered for fecha, and only if not posts a notification whose tap opens Principal for the
 * same user. The job reports success whether or not a notice is shown.
 */
package vigilant.com.auxlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

public class WorkerAvisoFichajes extends Worker {
    private Context context;
    private String user;
    public static final String USER="user";
    public static final String FECHA="fecha";
    public static final String UID="UID";
    public WorkerAvisoFichajes(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context=context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        user = getInputData().getString(USER);
        int uid = getInputData().getInt(UID, -1);
        String fecha = getInputData().getString(FECHA);
        CAD cad = new CAD(this.context, user);
        if(!cad.seHaFichadoYa(uid,fecha)) {
            // Takes characters 11 to 15 of fecha; for text in the yyyy-MM-dd HH:mm:ss layout that
            // is the HH:mm part. A fecha shorter than 16 characters throws
            // StringIndexOutOfBoundsException.
            String salida = fecha.substring(11,16);
            displayNotification("Vigilant Personal","Recuerda fichar a las "+salida);
        }
        return ListenableWorker.Result.success();
    }


    private void displayNotification(String title, String task) {
        Intent intent = new Intent(context, Principal.class);
        intent.putExtra("user", user);
        // With request code 1 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("task_channel", "task_name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "task_channel")
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setContentText(task)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher);
        // The fixed id 2 means a new reminder replaces one still on screen instead of stacking
        // beside it.
        notificationManager.notify(2, notification.build());
    }

}
