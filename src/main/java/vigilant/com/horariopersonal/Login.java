/*
 * Signs a user in. Credentials from the intent extras "user" and "password" start a login at once;
 * otherwise preLogin validates the form and checks connectivity first. TareaLogin sends the
 * credentials with the device identifier through WebService.doLogin, stores the JSON reply's
 * settings in the shared Sesion and opens Principal, requesting fine location first when GPS is
 * required. Reply codes -1, -400 and -404 start TareaObtenerHost, which resolves the serial
 * number's host, switches to the matching stored server and repeats the login. Five taps on the
 * serial number label let it be edited.
 */
package vigilant.com.horariopersonal;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.net.InetAddress;

import org.json.JSONObject;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.auxlib.utils.LogUtils;
import vigilant.com.auxlib.utils.NetUtils;
import vigilant.com.clases.Model.Servidor;

public class Login extends AppCompatActivity {
    private final static String TAG = "Login";
    /**
     * True only when the login was started from intent extras; it is passed to Principal as the
     * "appExterna" extra and tells TareaObtenerHost how to retry.
     */
    private boolean appExterna;
    private Button botonLogin;
    /**
     * Credentials from the intent extras, kept so that a retry after a server switch can send them
     * again.
     */
    private String userIntent;
    private String passwordIntent;
    @BindView(R.id.editUser)
    EditText campoUsuario;
    @BindView(R.id.editPassword)
    EditText campoPassword;
    @BindView(R.id.nserie_tv)
    TextView numeroSerieTV;
    @BindView(R.id.cbPassword) CheckBox cbPassword;
    private Sesion sesion;
    /**
     * Counts taps on the serial number label; the edit dialog opens on the fifth tap and the count
     * restarts.
     */
    private int contador;
    /**
     * Device identifier sent with every login: the stored IMEI, or the Android ID when no IMEI is
     * stored.
     */
    private String imei;
    private String androidID;
    private String imei2;
    /**
     * Request code matched in onRequestPermissionsResult so that opening Principal can resume
     * after the user answers.
     */
    private final static int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
    private final static int MY_PERMISSION_ACCESS_PHONE = 13;

    /**
     * Crea la actividad.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Mostrar la pantalla
        setContentView(R.layout.activity_login);

        // Sesiones
        sesion = Sesion.GetInstance(this);

        // Must run after setContentView so the annotated views exist, and before inicializarViews,
        // which uses them.
        ButterKnife.bind(this);
        contador = 0;
        appExterna = false;
        Intent intentExterno = getIntent();
        if (intentExterno != null) {
            userIntent = intentExterno.getStringExtra("user");
            passwordIntent = intentExterno.getStringExtra("password");
        }

        // The identifier is chosen once per creation, so a later change to the stored IMEI is used
        // only after the activity is recreated.
        if (sesion.getImei().equals("")) {
            imei = sesion.getAndroidID();
        } else {
            imei = sesion.getImei();
        }

        inicializarViews();
    }

    private void inicializarViews() {
        // Numero serie
        numeroSerieTV.setText(sesion.getNserie());

        // Lanzar el login desde el teclado
        campoPassword.setOnEditorActionListener((v, actionId, keyEvent) -> {
            // The keyboard's send action runs the same validation and login as the button.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                preLogin();
                return true;
            }
            return false;
        });

        // A non-empty "user" extra means another app supplied credentials, so the form is bypassed
        // and the login runs immediately with appExterna set.
        if (userIntent != null && !userIntent.equals("")) {
            appExterna = true;
            TareaLogin login = new TareaLogin(this, true);
            try {
                login.execute(userIntent, passwordIntent, imei);
            } catch (Exception e) {
                LogUtils.e(TAG, "Error " + e.getMessage());
            }
        } else {
            // When sesion.esAlertaYControl() is true, no credentials are restored and the remember
            // checkbox is hidden. Otherwise the last user is shown, and the password is shown only
            // if remembering was chosen.
            if (!sesion.esAlertaYControl()) {
                String usuario = sesion.getUser();
                String password = "";
                campoUsuario.setText(usuario);
                if (sesion.recordarPassword()) {
                    cbPassword.setChecked(true);
                    password = sesion.getPassword();
                    campoPassword.setText(password);
                }
                // With a known user but no saved password, focus goes to the password field.
                if (!usuario.equals("") && password.equals("")) {
                    campoPassword.requestFocus();
                }
            } else {
                cbPassword.setChecked(false);
                cbPassword.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Quitar el focus de los campos
        View current = getCurrentFocus();
        // Drops focus from whichever field held it when the screen comes back to the foreground.
        if (current != null) current.clearFocus();

        // Si es Alerta y Control, borrar los campos
        if (sesion.esAlertaYControl()) {
            campoUsuario.setText("");
            campoPassword.setText("");
        }

    }

    /**
     * Evento click botón login
     */
    @OnClick(R.id.btLogin)
    void preLogin() {
        if (comprobarCampos()) {
            // The warning appears only when offline and the user has not turned it off; choosing
            // to continue still calls login.
            if (!NetUtils.isConnected(this) && sesion.getComprobarConexion()) {
                new MaterialDialog.Builder(this)
                        .title(R.string.atencion)
                        .content(R.string.desconectado)
                        .positiveText(R.string.continuar)
                        .negativeText(R.string.activar_internet)
                        .onPositive((dialog, which) -> login())
                        .onNegative((dialog, which) -> abrirConfiguracionInternet())
                        .onAny((dialog, which) -> {
                            // Applies to any button: ticking the prompt checkbox stores false, so
                            // later offline attempts skip this dialog.
                            boolean checkboxChecked = dialog.isPromptCheckBoxChecked();
                            sesion.setComprobarConexion(!checkboxChecked);
                        })
                        .checkBoxPromptRes(R.string.no_recordar, false, null)
                        .show();
            } else
                login();
        }
    }

    /**
     * Abre la configuración de internet
     */
    private void abrirConfiguracionInternet() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Muestra el id del dispositivo
     */
    public void mostrarMensajeAndroidId() {
        final TextView textAndroidID = findViewById(R.id.textAndroidID);
        final LinearLayout linearAndroidID = findViewById(R.id.linearAndroidID);
        // Made visible after a -4 reply when no IMEI is stored, so the Android ID that was sent
        // can be read on screen.
        textAndroidID.setText(sesion.getAndroidID());
        linearAndroidID.setVisibility(View.VISIBLE);
    }

    /**
     * Realiza el login, llamando al servidor
     */
    private void login() {
        final String user = campoUsuario.getText().toString();
        final String password = campoPassword.getText().toString();
        final boolean recordarPassword = cbPassword.isChecked();
        // Crear un AsyncTask de login para que se haga en segundo plano
        TareaLogin login = new TareaLogin(Login.this, false, recordarPassword);
        try {
            // The argument order must match doInBackground: user, password, identifier.
            login.execute(user, password, imei);
        } catch (Exception e) {
            LogUtils.e(TAG, "Error " + e.getMessage());
        }
    }

    /**
     * Comprueba que se hayan introducido valores correctos en el usuario y contraseña
     *
     * @return true si todos los campos tienen valor correcto
     */
    private boolean comprobarCampos() {
        final Boolean emptyUserField = TextUtils.isEmpty(campoUsuario.getText());
        final Boolean emptyPassField = TextUtils.isEmpty(campoPassword.getText());

        // Fields are checked in order and only the first empty one gets an error, so when both are
        // empty only the user field is marked.
        if (emptyUserField) {
            campoUsuario.setError(getString(R.string.campo_vacio));
            return false;
        }

        if (emptyPassField) {
            campoPassword.setError(getString(R.string.campo_vacio));
            return false;
        }
        return true;
    }


    /**
     * Evento al click el número de serie, para poder cambiarlo
     */
    @OnClick(R.id.nserie_tv)
    void cambiarNumeroSerie() {
        contador++;
        // For example, taps one to four are only counted; the fifth opens the dialog and resets
        // the count to 0.
        if (contador == 5) {
            contador = 0;
            new MaterialDialog.Builder(this)
                    .title(R.string.cambiar_nserie)
                    .positiveText(R.string.guardar)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .inputRange(4, 4)
                    .input("", sesion.getNserie(), false, (dialog, input) -> {
                        String nuevoNserie = input.toString();
                        sesion.setNserie(nuevoNserie);
                        numeroSerieTV.setText(nuevoNserie);
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the location request code is handled; any other code does nothing.
            case MY_PERMISSION_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Continue the action or workflow
                    Intent intent = new Intent(this, Principal.class);
                    intent.putExtra("appExterna", appExterna);
                    startActivity(intent);
                } else {
                    // Explain to the user that the feature is unavailable because
                    // the features requires a permission that the user has denied.
                    mostrarErrorPermisos();
                }
            }
        }
    }

    public void mostrarErrorPermisos() {
        // The dialog cannot be cancelled, so the only way out is the accept button, which closes
        // the login screen.
        new MaterialDialog.Builder(this)
                .content(R.string.error_permisos)
                .title("GPS")
                .cancelable(false)
                .icon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Tarea asíncrona para hacer el login
     */
    public class TareaLogin extends AsyncTask<String, Void, String> {

        private String user;
        private String password;
        private String imei;
        private Sesion sesion;
        /**
         * Activity used for dialogs, resources and starting Principal.
         */
        private Activity context;
        private MaterialDialog dialogoWait;
        private WebService ws;
        /**
         * The task's own copy of the flag, passed to Principal on success; the permission and
         * retry paths read the activity's field instead.
         */
        private boolean appExterna;
        private Resources resources;
        /**
         * Whether the password is restored on the next visit; it is false for logins from intent
         * extras.
         */
        private boolean recordar;

        /**
         * Used for logins from intent extras, which never remember the password.
         */
        public TareaLogin(Activity context, boolean appExterna) {
            this.context = context;
            sesion = Sesion.GetInstance(context);
            ws = new WebService(context, sesion);
            this.appExterna = appExterna;
            resources = context.getResources();
            recordar = false;
        }

        public TareaLogin(Activity context, boolean appExterna, boolean recordar) {
            this.context = context;
            sesion = Sesion.GetInstance(context);
            ws = new WebService(context, sesion);
            this.appExterna = appExterna;
            resources = context.getResources();
            this.recordar = recordar;
        }

        /**
         * Hace el login, llamando al servicio web
         */
        @Override
        protected String doInBackground(String... userArgs) {
            // Expects exactly three arguments (user, password, device identifier); the Android ID
            // is read from the session.
            user = userArgs[0];
            password = userArgs[1];
            imei = userArgs[2];
            // The network call runs off the UI thread; the reply is a JSON string that is parsed
            // in onPostExecute.
            return ws.doLogin(user, userArgs[1], userArgs[2], sesion.getAndroidID());
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Procesa el resultado del llamado al servicio web
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is null if onPreExecute failed to show it.
                if (dialogoWait != null) {
                    if (dialogoWait.isShowing()) {
                        dialogoWait.dismiss();
                    }
                }

                // A null or non-JSON reply, or any missing key below, throws and lands in the
                // catch, which shows the connection error.
                JSONObject json = new JSONObject(result);
                LogUtils.d("DescargaLogin", result);
                // Zero or a positive value means success; negative values are error codes handled
                // in the switch.
                if (json.getInt("resultado") >= 0) {
                    final Intent intent = new Intent(context, Principal.class);
                    sesion.setDelegacion(json.getInt("delegacion"));
                    sesion.setUID(json.getInt("operario"));
                    sesion.setNombreOperario(json.getString("nombreOperario"));
                    sesion.setMaxPres(json.getInt("maxPres"));
                    // Integer flags become booleans, and only 1 counts as true.
                    if (json.getInt("hacerFoto") == 1)
                        sesion.setHacerFoto(true);
                    else
                        sesion.setHacerFoto(false);
                    if (json.getInt("requerirGPS") == 1)
                        sesion.setRequiereGPS(true);
                    else
                        sesion.setRequiereGPS(false);
                    sesion.setPerfilLabo(json.getInt("perfilLabo"));
                    // Configuraciones de Sesion del Horario que lee de la web
                    sesion.setModoSeguro(json.getBoolean("modoSeguro"));
                    sesion.setCorporativa(json.getBoolean("corporativa"));
                    sesion.setOpcionesHorario(json.getBoolean("opcionesHorario"));

                    // Setteamos el usuario
                    sesion.setUser(user);

                    sesion.setRecordarPassword(recordar);
                    // The password is stored on every success; recordar decides whether
                    // inicializarViews puts it back into the form.
                    sesion.setPassword(password);

                    // Comprobamos permisos
                    if (sesion.requiereGPS()) {
                        if (ContextCompat.checkSelfPermission(Login.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(Login.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSION_ACCESS_FINE_LOCATION);
                        } else {
                            intent.putExtra("appExterna", appExterna);
                            context.startActivity(intent);
                        }
                    } else {
                        intent.putExtra("appExterna", appExterna);
                        context.startActivity(intent);
                    }

                } else {
                    String message;
                    // Codes -1, -400 and -404 look for another server; every other code shows a
                    // message and leaves the user on this screen.
                    switch (json.getInt("resultado")) {
                        case -1:
                            // Starts the server lookup for the stored serial number; the login is
                            // repeated from there only if a different server is found.
                            new TareaObtenerHost().execute(sesion.getNserie());
                            break;
                        case -2:
                            message = resources.getString(R.string.error_usuario);
                            new MaterialDialog.Builder(context)
                                    .title(R.string.error)
                                    .content(message)
                                    .positiveText(R.string.aceptar)
                                    .show();
                            break;
                        case -3:
                            message = resources.getString(R.string.error_bd);
                            new MaterialDialog.Builder(context)
                                    .title(R.string.error)
                                    .content(message)
                                    .positiveText(R.string.aceptar)
                                    .show();
                            break;
                        case -5:    // Error de licencia asignada
                            message = resources.getString(R.string.error_licencia_asig);
                            new MaterialDialog.Builder(context)
                                    .title(R.string.error)
                                    .content(message)
                                    .positiveText(R.string.aceptar)
                                    .show();
                            break;
                        case -400: // Error de servidor no detectado
                            new TareaObtenerHost().execute(sesion.getNserie());
                            break;
                        case -404: // Error de servidor no detectado
                            new TareaObtenerHost().execute(sesion.getNserie());
                            break;
                        case -4:
                            message = resources.getString(R.string.error_licencia);
                            new MaterialDialog.Builder(context)
                                    .title(R.string.error)
                                    .content(message)
                                    .positiveText(R.string.aceptar)
                                    .show();
                            // Without a stored IMEI, the Android ID was the identifier sent, so it
                            // is shown on screen.
                            if (sesion.getImei().equals("")) {
                                mostrarMensajeAndroidId();
                            }
                            break;
                        default:
                            message = resources.getString(R.string.error_desconocido);
                            new MaterialDialog.Builder(context)
                                    .title(R.string.error)
                                    .content(message)
                                    .positiveText(R.string.aceptar)
                                    .show();
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "Error parseando el JSON del login");
                // Also reached when an exception occurs after some session values were already set
                // from the reply.
                String message = resources.getString(R.string.error_conexion);
                try {
                    // A failure to show this dialog is ignored.
                    new MaterialDialog.Builder(context)
                            .title(R.string.error)
                            .content(message)
                            .positiveText(R.string.aceptar)
                            .show();
                } catch (Exception ex) {
                }


            }

        }


        @Override
        protected void onPreExecute() {
            try {
                // Shown before doInBackground starts; if building it fails, dialogoWait stays
                // null, which onPostExecute allows for.
                dialogoWait = new MaterialDialog.Builder(context)
                        .title(R.string.espere)
                        .content(R.string.contactando)
                        .progress(true, 0)
                        .show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Tarea asíncrona para obtener el HOST
     */
    private class TareaObtenerHost extends AsyncTask<String, Void, String> {

        /**
         * Serial number being resolved; it is stored in the session only when it leads to a server
         * change.
         */
        private String nserie;
        private ProgressDialog dialogoWait;
        /**
         * Created in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private CAD cad;

        @Override
        protected void onPreExecute() {
            dialogoWait = ProgressDialog.show(Login.this, "Por favor, espere", "Contactando con el servidor...", true);
        }

        @Override
        protected String doInBackground(String... param) {
            String host = "";
            cad = new CAD(Login.this, "");
            WebService webService = new WebService(Login.this, sesion);
            // getServidores is called with the same CAD that onPostExecute later searches by IP
            // address.
            webService.getServidores(cad);
            nserie = param[0];
            try {
                // The host name is built from the serial number; if the lookup fails, the error is
                // logged and host stays empty.
                InetAddress address = InetAddress.getByName(nserie + ".hostdns.example");
                host = address.getHostAddress();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            // An empty string signals failure to onPostExecute.
            return host;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            if (dialogoWait != null) {
                dialogoWait.dismiss();
            }

            if (result.equals("")) {
                Toast.makeText(Login.this, "Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
            } else {
                // Buscar el servidor correspondiente a la IP obtenida
                Servidor s = cad.getServidorIp(result);
                // A retry happens only when the IP maps to a stored server other than the current
                // one. Because the session then points at that server, a second failure that
                // resolves to the same IP ends here instead of looping.
                if (s != null && !s.getDominio().equals(sesion.getServidor())) {
                    // Cambiar al servidor obtenido y repetir el login, con los datos de la app
                    // externa si vinieron de ella
                    sesion.setServidor(s.getDominio());
                    sesion.setNserie(nserie);
                    // Logins from intent extras are repeated with the saved extras; form logins
                    // read the form fields again.
                    if (appExterna) new TareaLogin(Login.this, true).execute(userIntent, passwordIntent, imei);
                    else login();
                } else {
                    // Servidor que no está en la Base de Datos, o el mismo que acaba de fallar
                    Toast.makeText(Login.this, "Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

}
