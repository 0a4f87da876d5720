/*
 * Resolves a serial number to a server and then opens Login. onCreate sets two session flags and
 * stores the device id if none is stored. When a serial arrives in the intent or is already in the
 * session, TareaObtenerHost starts at once; otherwise the user enters one and creaConfig starts
 * it. The task fills a local CAD with the server list and resolves a host name built from the
 * serial. On a match it saves the server domain and serial in the session before moving on. Login
 * receives user and password extras only when a user came in the launching intent.
 */
package vigilant.com.horariopersonal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.net.InetAddress;

import vigilant.com.auxlib.CAD;
import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.clases.Model.Servidor;

public class FirstTime extends AppCompatActivity {

    private Sesion sesion;
    private ProgressDialog dialogoWait;

    /**
     * Values from the launching intent; any of them may be null. They are only forwarded to Login.
     */
    private String nserieIntent;
    private String userIntent;
    private String passwordIntent;

    @BindView(R.id.editNserie) EditText editNserie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_time);

        Intent intent = getIntent();
        if(intent!=null)
        {
            nserieIntent = intent.getStringExtra("nserie");
            userIntent = intent.getStringExtra("user");
            passwordIntent = intent.getStringExtra("pass");
        }

        sesion = Sesion.GetInstance(this);

        sesion.setMantenerCliente(true);
        sesion.setComprobarConexion(true);
        //Obtenemos la ID del movil
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only the first id is stored; later launches never replace it.
        if (sesion.getAndroidID().equals("")) {
            sesion.setAndroidID(android_id);
        }

        // Runs before ButterKnife.bind; the task takes the serial as a parameter, and editNserie
        // is needed only by creaConfig.
        compruebaNserie();
        ButterKnife.bind(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first_time, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if(id==R.id.salir)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The serial is lowercased before lookup, so "ABC" and "abc" resolve the same host name.
     */
    public void creaConfig(View v){

        String nserie = editNserie.getText().toString().toLowerCase();
        new TareaObtenerHost().execute(nserie);
        
    }

    private class TareaObtenerHost extends AsyncTask<String, Void, String> {

        private CAD cad;
        private String nserie;

        @Override
        protected String doInBackground(String... params) {

            // An empty string is the failure marker tested in onPostExecute.
            String ipServer = "";

            cad = new CAD(FirstTime.this,"");

            WebService webService = new WebService(FirstTime.this, sesion);
            // Loads the server list into cad; onPostExecute later calls getServidorIp on the same
            // instance, so cad must stay set on this task.
            webService.getServidores(cad);

            nserie = params[0];
            try {
                // The host name is the serial plus a fixed suffix; a failed lookup is logged and
                // leaves ipServer empty.
                InetAddress ipAddress = InetAddress.getByName(nserie + ".horario-serie.example");
                ipServer = ipAddress.getHostAddress();
            }
            catch (Exception e){
                Log.e("Error", e.getMessage());
            }

            return ipServer;
        }

        @Override
        protected void onPreExecute() {
            dialogoWait = ProgressDialog.show(FirstTime.this, "Por favor, espere", "Contactando con el servidor...", true);
        }

        @Override
        protected void onPostExecute(String ip) {

            if(dialogoWait != null)
            {
                try {
                    dialogoWait.dismiss();
                } catch (Exception e) {

                }
            }

            // If the lookup fails but a server was saved earlier, the flow still goes to Login, so
            // a configured device can continue without resolving the name.
            if (ip.equals("")) {//No se ha podido obtener la ip del servidor

                if (!sesion.getServidor().equals("")) {
                    //Hay una configuracion previa, asi que enviamos al login
                    Intent intent = new Intent(FirstTime.this, Login.class);

                    if(userIntent != null && !userIntent.equals("")) {
                        intent.putExtra("user", userIntent);
                        // The incoming extra was read under the key "pass"; Login receives it
                        // under "password".
                        intent.putExtra("password", passwordIntent);
                    }

                    startActivity(intent);

                    finish();
                }
                else
                {
                    //No hay configuracion previa en el movil, mostrar mensaje error
                    Toast.makeText(FirstTime.this, "No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
                }
            }
            else {

                // The IP is matched against the list loaded in doInBackground; null means no
                // server entry for that address.
                Servidor infoServidor = cad.getServidorIp(ip);

                if (infoServidor != null) {

                    sesion.setServidor(infoServidor.getDominio());
                    // The session changes only when a server is found, so a failed lookup keeps
                    // any earlier configuration.
                    sesion.setNserie(nserie);

                    Intent intent = new Intent(FirstTime.this, Login.class);

                    if(userIntent != null && !userIntent.equals("")) {
                        intent.putExtra("user", userIntent);
                        intent.putExtra("password", passwordIntent);
                    }

                    startActivity(intent);

                    finish();
                } else {
                    Toast.makeText(FirstTime.this, "No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //La llamada del compruebaNserie se ejecuta en el OnCreate, no aqui
    }

    /**
     * An intent serial takes precedence over the stored one; with neither, no task runs and the
     * user must type a serial.
     */
    private void compruebaNserie(){

        if(nserieIntent != null && !nserieIntent.equals("")) {

            new TareaObtenerHost().execute(nserieIntent);
        }
        else{

            String nserieAnterior = sesion.getNserie();

            if(!nserieAnterior.equals("")){

                new TareaObtenerHost().execute(nserieAnterior);
            }
        }
    }
}
