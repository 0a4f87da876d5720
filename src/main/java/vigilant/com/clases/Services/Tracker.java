/*
 * Runs a foreground Android service with up to three jobs. A timer flushes stored readings through
 * CAD once a minute. When the session needs GPS, fused location updates are pushed to Principal.
 * When the session has the communications module, a background task posts credentials over HTTP to
 * get a token, then opens a SignalR hub whose messages are saved locally and either appended to
 * the open Chat or shown as a notification. sesion must be set in onCreate before onStartCommand
 * or any task uses it, and the static servidorComunicaciones must be set before getToken builds
 * its URL.
 */
package vigilant.com.clases.Services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import io.reactivex.rxjava3.core.Single;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.auxlib.utils.LogUtils;
import vigilant.com.comunicaciones.Chat;
import vigilant.com.comunicaciones.Comunicacion;
import vigilant.com.comunicaciones.Comunicacion_Mensaje;
import vigilant.com.comunicaciones.Comunicacion_Usuario;
import vigilant.com.comunicaciones.Comunicaciones_CAD;
import vigilant.com.comunicaciones.DateUtilsComunicaciones;
import vigilant.com.horariopersonal.PermissionsActivity;
import vigilant.com.horariopersonal.Principal;
import vigilant.com.horariopersonal.R;

/**
 * Started service only; onCreate sets up timers and the socket once, and each start command
 * rebuilds location tracking.
 */
public class Tracker  extends Service {

    private static final String TAG = "Tracker";
    /**
     * Created in onStartCommand and used by runOnUiThread to post work to the thread that called
     * onStartCommand.
     */
    private Handler handler;
    private Sesion sesion;
    private Timer timer;
    /**
     * Latest fix from the location callback; it is also pushed to Principal, which is where other
     * code reads it.
     */
    private Location lastLocation;

    private static final String PREFERENCES = "PreferenciasPersonal";


    FusedLocationProviderClient mFusedLocationClient;
    // Location updates intervals in ms
    private static final int UPDATE_INTERVAL = 30000; // 30 sec
    private static final int FASTEST_INTERVAL = 30000; // 30 sec
    /**
     * With the 30 s intervals, updates arrive at most every 30 s and only after a move of at least
     * 1 m.
     */
    private static final int DISPLACEMENT = 1; // 1 meter
    LocationRequest mLocationRequest;
    LocationCallback locationCallback;

    //Para las comunicaciones
    private static String token;
    /**
     * Static, so getToken (also static) can read it; it is set in onCreate before the token task
     * runs.
     */
    private static String servidorComunicaciones;
    private HubConnection hubConnection;
    /**
     * Static so that Chat can register itself through setComunicacionAbierta without holding a
     * service reference.
     */
    private static Chat comAbierta;
    /**
     * Retries the hub connection every 15 s; it is created only when the communications module is
     * active.
     */
    private Timer timerReconexion;


    public Tracker(){ }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is driven only through start
        // commands.
        return null;
    }


    @Override
    public void onCreate() {
        // Static state outlives the service instance within the process, so it is cleared on each
        // creation.
        comAbierta=null;

        Intent notificationIntent = new Intent(this, PermissionsActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the persistent notification brings the launcher activity back in a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //A partir de Android 8
            String CHANNEL_ID = "VIGPER";
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID);

                b.setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(false)
                        .setContentTitle(
                                "Vigilant Control Horario Personal")
                        .setDefaults(Notification.DEFAULT_ALL
                                & ~Notification.DEFAULT_VIBRATE)
                        .setVibrate(null)
                        .setOngoing(true)
                        .setGroup("PRINCIPAL")
                        .setContentText("Toque aquí para volver a la aplicación.")
                        .setPriority(Notification.PRIORITY_MAX);

            // Notification id 1 is the foreground one; message notifications use id 3, so they
            // never replace it.
            startForeground(1, b.build());
        }
        else{//Antes de Android 8
            NotificationCompat.Builder b = new NotificationCompat.Builder(this);
            b.setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setDefaults(Notification.DEFAULT_ALL
                    & ~Notification.DEFAULT_VIBRATE)
            .setVibrate(null)
            .setOngoing(true)
            .setAutoCancel(false)
                    .setContentTitle(
                            "Vigilant Control Horario Personal")
                    .setContentText("Toque aquí para volver a la aplicación.")
            .setPriority(
                    Notification.PRIORITY_LOW);
            startForeground(1, b.build());
        }
        timer = new Timer();
        TareaLecturas tarea = new TareaLecturas();
        // The period (5 * 60000) / 5 equals 60000 ms, one minute, and the first run is after 1 s.
        // That delay is why sesion, assigned on the next line, is already set when TareaLecturas
        // first reads it.
        timer.schedule(tarea, 1000, (5 * 60000) / 5);
        sesion=Sesion.GetInstance(this);
        // Comprobar si se necesita el servicio de comunicaciones
        if (sesion.tieneModuloComunicaciones()) {
            servidorComunicaciones = "https://" + sesion.getServidor() + ":7304";
            TareaIniciarSocket initToken = new TareaIniciarSocket();
            initToken.execute();
            timerReconexion = new Timer();
            TareaReconexion tareaReconexion = new TareaReconexion();
            // Starts 15 s after creation, which usually gives the token task time to build
            // hubConnection; until then each tick does nothing.
            timerReconexion.schedule(tareaReconexion, 15000, 15000);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG, "On start command");
        super.onStartCommand(intent, flags, startId);
        // A new Handler is bound to the calling thread's looper on every start command.
        handler = new Handler();



        // Location tracking runs only when the session asks for GPS or esAmazon is true.
        if ( sesion.requiereGPS() || sesion.esAmazon()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Es necesario comprobar el permiso en muchas versiones de Android
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without fine location permission the service stays alive but tracks nothing;
                    // a later start command after the grant sets tracking up.
                    return Service.START_STICKY;
                }
            }

            // Any failure here is only logged, so the service keeps running without location.
            try {
                // A repeated start replaces the callback of the previous one.
                if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
                mLocationRequest.setSmallestDisplacement(DISPLACEMENT);

                // The callback writes lastLocation and the static Principal location; if a batch
                // holds several fixes, the last non-null one wins.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                lastLocation = location;
                                Principal.setLastLocation(lastLocation);
                            }
                        }
                    }
                };


                // A null looper means callbacks arrive on the looper of the calling thread, the
                // main thread for onStartCommand.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,locationCallback,null);

            } catch (Exception e) {
                LogUtils.e("Error", "Error creating location service: " + e.getMessage());
            }
        }




        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each resource is released only if its setup ran, since GPS and communications are both
        // optional.
        super.onDestroy();
        if (timer!=null) {
            timer.cancel();
        }
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (hubConnection!=null) {
            try {
                // Errors while stopping the hub are ignored so the timer cleanup below still runs.
                hubConnection.stop();
            } catch (Exception e) {

            }
        }
        if (timerReconexion!=null){
            timerReconexion.cancel();
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread. A new CAD is built each tick with the
     * session's current user.
     */
    class TareaLecturas extends TimerTask {
        @Override
        public void run() {
            CAD cad = new CAD(Tracker.this, sesion.getUser());
            LogUtils.i(TAG, "Enviando Lecturas");
            cad.recorreLecturas();
            LogUtils.i(TAG, "Lecturas enviadas");
        }
    }

    /**
     * Any exception from posting is swallowed, so the runnable is then silently skipped.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            handler.post(runnable);
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Builds a notification for one chat message; tapping it opens Chat with the communication as
     * an extra. Id 3 is reused, so a newer message replaces the previous notification. With
     * request code 0 and FLAG_UPDATE_CURRENT, the pending intent carries the latest communication.
     */
    public void mostrarNotificacionMensaje(Comunicacion_Mensaje mensaje,Comunicacion comunicacion){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(Tracker.this, Chat.class);
        notificationIntent.putExtra("comunicacion",comunicacion);
        PendingIntent pendingIntent = PendingIntent.getActivity(Tracker.this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String CHANNEL_ID = "VIGGB_COM";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel importance is raised to HIGH before createNotificationChannel, so the
            // channel is registered as high importance.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Vigilant Gestor Biometrico", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Toque aquí para volver a la aplicación.");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Tracker.this);
            notificationBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true)
                            .setContentTitle(comunicacion.getTitulo())
                            .setPriority(5)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentText(mensaje.getEmisor().getNombre()+": "+mensaje.getTexto())
                            .setChannelId(CHANNEL_ID);
            notificationManager.notify(3, notificationBuilder.build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Tracker.this);
            notificationBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(5)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentTitle(comunicacion.getTitulo())
                    .setContentText(mensaje.getEmisor().getNombre()+": "+mensaje.getTexto());
            notificationManager.notify(3, notificationBuilder.build());
        }
    }
    /*
    Comprueba si es nueva comunicación o es de una existente
     */
    public void procesarMensaje(String msgReceived) {
        // Any parse or storage error drops the message with only a log entry.
        try {
            JSONObject object = new JSONObject(msgReceived);
            String strMensaje = object.getString("Mensaje");
            JSONArray arrayAdjuntos = (JSONArray) object.get("Adjuntos");
            String fecha = object.getString("FechaUTC");
            // Keeps the first 19 characters of FechaUTC before parsing; a shorter string throws
            // and the message is lost.
            fecha = fecha.substring(0,19);
            int mensaje_id = object.getInt("Id");
            int com_id = object.getInt("ComId");
            String Adjuntos="";
            // Attachments are joined with commas and no trailing separator, e.g. [5, 7] gives
            // "5,7"; an empty array gives "".
            for (int i=0;i<arrayAdjuntos.length();i++){
                if (i > 0){
                    Adjuntos+=",";
                }
                Adjuntos+=arrayAdjuntos.get(i).toString();
            }
            JSONObject jsonObjectAutor = object.getJSONObject("Autor");
            String autor_nombre = jsonObjectAutor.getString("Nombre");
            String autor_tipo = jsonObjectAutor.getString("Tipo");
            int autor_id = jsonObjectAutor.getInt("Id");
            Comunicacion_Usuario u = new Comunicacion_Usuario(autor_id,autor_tipo,autor_nombre);
            Comunicacion_Mensaje mensaje = new Comunicacion_Mensaje(mensaje_id,u, strMensaje,DateUtilsComunicaciones.parseUTC(fecha),Adjuntos);
            Comunicaciones_CAD cad = new Comunicaciones_CAD(this);
            // The message is stored before the communication lookup, so it is kept locally even
            // when the notification or the chat update fails.
            cad.guardarMensajeComunicacion(mensaje,com_id);
            Comunicacion comunicacion=cad.getComunicacion(com_id);
            //Comprobar si existe la coumunicación en local
            if (comunicacion !=null){
                // It is appended to the chat only when that chat shows the same communication id
                // and is in front; otherwise a notification is raised.
                if (comAbierta != null && com_id == comAbierta.getComunicacion().getId() && comAbierta.isInFront()){
                    try {
                        comAbierta.addMensaje(mensaje);
                    }catch (Exception e){
                        // A chat that fails to take the message is dropped as the registered one;
                        // the message stays saved locally.
                        comAbierta=null;
                    }
                }
                else {
                    mostrarNotificacionMensaje(mensaje, comunicacion);
                }
            }
            else {
                // An unknown communication is fetched from the server asynchronously, then saved
                // and notified in onPostExecute.
                new TareaObtenerComunicacion(com_id,mensaje).execute();
            }


        } catch (Exception e) {
            Log.e("SOCKET_COM", "Error al procesar mensaje: " + e.getMessage());
            e.printStackTrace();
        }
    }

    class TareaReconexion extends TimerTask{
        @Override
        public void run() {
            // hubConnection stays null if the token request failed, and then this task never
            // connects.
            if (hubConnection!=null) {
                if (hubConnection.getConnectionState()!= HubConnectionState.CONNECTED) {
                    // start is only triggered here, not awaited, so the next tick checks the state
                    // again.
                    hubConnection.start();
                }
            }
        }
    }

    /**
     * Handles the hub's close event: it marks a local communication as closed at FechaUTC, or
     * fetches it first if it is not stored.
     */
    public void cerrarComunicacion(String msgReceived) {
        try {
            JSONObject object = new JSONObject(msgReceived);
            String fecha=object.getString("FechaUTC");
            int com_id=object.getInt("ComId");
            Comunicaciones_CAD cad = new Comunicaciones_CAD(this);
            Comunicacion c=cad.getComunicacion(com_id);
            //Comprobar si existe la coumunicación en local
            if (c!=null){
                // The close date is passed as received, without the 19-character cut used for
                // messages.
                cad.bajaComunicacion(com_id,fecha);
            }
            else {
                new TareaObtenerComunicacion(com_id,true,fecha).execute();
            }


        } catch (Exception e) {
            Log.e("SOCKET_COM", "Error al procesar mensaje: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches one communication by id off the main thread and stores it. The first constructor is
     * message mode and notifies for mensaje; the second, with borrar true, closes it at
     * fechaBorrar instead.
     */
    class TareaObtenerComunicacion extends AsyncTask<Void,Void,Comunicacion>{
        private static final String TAG = "TareaObtenerComunicacion";

        private Comunicacion_Mensaje mensaje;
        private boolean borrar=false;
        private String fechaBorrar;

        private WebService ws;
        private int com_id;
        public TareaObtenerComunicacion (int com_id, Comunicacion_Mensaje mensaje)
        {
            this.com_id=com_id;
            this.mensaje=mensaje;
        }

        public TareaObtenerComunicacion(int com_id, boolean borrar, String fechaBorrar) {
            this.com_id=com_id;
            this.borrar=borrar;
            this.fechaBorrar=fechaBorrar;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(final Void... values) {

        }
        @Override
        protected Comunicacion doInBackground(final Void... params) {
            ws = new WebService(Tracker.this, sesion);
            // This runs on a background thread because it is a network call; a null result makes
            // onPostExecute do nothing.
            return ws.ObtenerComunicación(com_id);
        }
        @Override
        protected void onPostExecute(final Comunicacion resultado) {
            // On the main thread: the result is saved first, so bajaComunicacion and the
            // notification both find it stored.
            if (resultado!=null) {
                ArrayList<Comunicacion> listaProc=new ArrayList<>();
                listaProc.add(resultado);
                Comunicaciones_CAD cad = new Comunicaciones_CAD(Tracker.this);
                cad.guardarComunicaciones(listaProc);
                if (borrar){
                    cad.bajaComunicacion(com_id,fechaBorrar);
                }
                else {
                    mostrarNotificacionMensaje(mensaje, resultado);
                }
            }
        }
        @Override
        protected void onCancelled() {

        }

    }
    /**
     * Gets a token on a worker thread, then on the main thread builds the hub, registers both
     * event handlers and starts it.
     */
    class TareaIniciarSocket extends AsyncTask<Void,Void,String> {
        private static final String TAG = "TareaIniciarSocket";

        @Override
        protected String doInBackground(Void... voids) {
            String token = null;
            try {
                token = getToken(sesion.getNserie(), sesion.getUser(), sesion.getPassword()).getString("token");
            } catch (Exception e) {
                Log.e("SOCKET_COM", "Imposible iniciar socket: "+e.getMessage());
                // An empty string marks failure so onPostExecute can tell it apart without
                // handling exceptions.
                token = "";
            }
            return token;
        }
        protected void onPostExecute(final String token_ret) {
            // This assigns the static token field; the Single.defer lambda below reads that field
            // again each time it is subscribed, so it returns the current token rather than a
            // copy.
            token = token_ret;
            // On failure the user sees a toast and no hub is built, so the reconnection timer has
            // nothing to restart.
            if (token.equals("")) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      Toast.makeText(getApplicationContext(), "Imposible conectar con el SOCKET", Toast.LENGTH_LONG).show();
                                  }
                              }
                );
            } else {
                sesion.setToken(token);
                hubConnection= HubConnectionBuilder.create(servidorComunicaciones+"/comhub")
                        .withAccessTokenProvider(Single.defer(()->
                                Single.just(token)
                        ))
                        .build();

                // Handlers are registered before start so no message or close event arriving on
                // connection is missed.
                hubConnection.on("ReciveMessage", ((message)->
                {
                    procesarMensaje(message);
                }), String.class);
                hubConnection.on("ComClosed", ((message)->
                {
                    cerrarComunicacion(message);
                }), String.class);
                hubConnection.start();
            }
        }
    }

    /**
     * Chat registers itself here, or passes null. procesarMensaje reads this to decide between
     * appending to the chat and raising a notification.
     */
    public static void setComunicacionAbierta(Chat chat){
        comAbierta=chat;
    }

    /** Llamar a la API para obtener un Token */
    private static JSONObject getToken(String nserie, String username, String password) throws JSONException, IOException {
        //get token
        URL url = new URL(servidorComunicaciones+"/auth/authenticate");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);
        // Built with JSONObject so the values are escaped
        JSONObject jsonInput = new JSONObject();
        // String.valueOf turns a null credential into the text "null" instead of failing here.
        jsonInput.put("username", String.valueOf(username));
        jsonInput.put("password", String.valueOf(password));
        jsonInput.put("nserie", String.valueOf(nserie));
        // control is always sent as the fixed value "H".
        jsonInput.put("control", "H");
        String jsonInputString = jsonInput.toString();
        // Writing the body sends the POST; the try-with-resources closes the stream before the
        // response is read.
        try(OutputStream os = con.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }
        // getInputStream throws IOException on an error status, which TareaIniciarSocket catches
        // and turns into an empty token.
        try(BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so a pretty-printed JSON body
                // still parses as one object.
                response.append(responseLine.trim());
            }
            return new JSONObject(response.toString());
        }
    }


}
