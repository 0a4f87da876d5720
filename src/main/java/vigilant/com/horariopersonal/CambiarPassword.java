/*
 * Lets the signed-in user change their password. Each field checks itself when it loses focus and
 * hides its own error label on any key event. confirmar repeats the checks in a fixed order and
 * starts TareaCambiarPassword only when all of them pass. The task sends the new password through
 * WebService. On a zero result it stores the password in the shared Sesion and closes the screen
 * once the user accepts the dialog. The nueva field carries the value from confirmar to the task,
 * so it must be set before execute is called.
 */
package vigilant.com.horariopersonal;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;

public class CambiarPassword extends AppCompatActivity{

    /**
     * Session object taken in onCreate; it supplies the stored password compared against
     * passActual and the secure-mode flag read by validarPassword.
     */
    private Sesion sesion;       
    private ProgressDialog dialogoWait;
    /**
     * Written by confirmar and read by the task in doInBackground and again in onPostExecute; a
     * later confirm replaces the value the running task will store.
     */
    private String nueva;
    
    @BindView(R.id.passActual) EditText passActual;
    @BindView(R.id.passNueva) EditText passNueva;
    @BindView(R.id.passNueva2) EditText passNueva2;
    @BindView(R.id.errorMsg) TextView errorMsg;
    @BindView(R.id.errorMsg2) TextView errorMsg2;
    @BindView(R.id.errorActual) TextView errorActual;
    @BindView(R.id.btConfirmar) Button btConfirmar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cambiar_password);

        setTitle(getString(R.string.cambiar_contraseña));

        // Binding must follow setContentView so the views exist, and must precede the listeners
        // below, which dereference the bound fields.
        ButterKnife.bind(this);

        sesion = Sesion.GetInstance(this);

        passActual.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(android.view.View view,boolean focused) {

                // Validation runs only when focus leaves the field, so no error appears while the
                // user is still typing.
                if (focused == false) {
                    //Si no tiene el foco
                    String actual = passActual.getText().toString();
                    // The check is against the password kept locally in the session, not against
                    // the server.
                    if (!actual.equals(sesion.getPassword())) {
                        errorActual.setVisibility(android.view.View.VISIBLE);
                        errorActual.setText(getString(R.string.contraseña_actual_incorrecta));
                    } else {
                        errorActual.setVisibility(android.view.View.GONE);
                    }
                }
            }
        });

        passNueva.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(android.view.View view,boolean focused) {

                if (focused == false) {
                    //Si no tiene el foco
                    if (!validarPassword(passNueva.getText().toString())) {
                        // validarPassword has already written the specific reason into errorMsg,
                        // so only its visibility is changed here.
                        errorMsg.setVisibility(android.view.View.VISIBLE);
                    } else {
                        errorMsg.setVisibility(android.view.View.GONE);
                    }
                }
            }
        });

        passNueva2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(android.view.View view,boolean focused) {

                if (focused == false) {
                    //Si no tiene el foco
                    String nueva2 = passNueva2.getText().toString();
                    // Compares against the current text of passNueva; editing passNueva afterwards
                    // does not re-check this field until it loses focus again.
                    if (!nueva2.equals(passNueva.getText().toString())) {
                        errorMsg2.setVisibility(android.view.View.VISIBLE);
                        errorMsg2.setText(getString(R.string.contraseñas_no_coinciden));
                    } else {
                        errorMsg2.setVisibility(android.view.View.GONE);
                    }
                }
            }
        });
        
        passNueva.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View view, int keyCode, KeyEvent event) {
                // Any key event, press or release, hides the error; returning false lets the
                // EditText still process the key, so typing is unaffected.
                errorMsg.setVisibility(android.view.View.GONE);
                return false;
            }
        });

        passNueva2.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View view, int keyCode, KeyEvent event) {
                errorMsg2.setVisibility(android.view.View.GONE);
                return false;
            }
        });

        passActual.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View view, int keyCode, KeyEvent event) {
                errorActual.setVisibility(android.view.View.GONE);
                return false;
            }
        });
    }

    /**
     * Checks run in this order: current password, new one not empty, confirmation not empty, both
     * equal, new differs from current, format rules. The first failure focuses its field, shows
     * its message and stops. For example, a correct current password with "Abc123" and "Abc124"
     * stops at the mismatch and focuses passNueva2.
     */
    @OnClick(R.id.btConfirmar)
    public void confirmar() {

        String actual = passActual.getText().toString();
        nueva = passNueva.getText().toString();
        String nueva2 = passNueva2.getText().toString();

        //Comprobamos que la contraseña actual introducida coincida con la almacenada en el telefono
        if (!actual.equals(sesion.getPassword())) {
            passActual.requestFocus();
            errorActual.setVisibility(android.view.View.VISIBLE);
            errorActual.setText(getString(R.string.contraseña_actual_incorrecta));
        } else {
            if (nueva.isEmpty()) {
                passNueva.requestFocus();
                errorMsg.setVisibility(android.view.View.VISIBLE);
                errorMsg.setText(getString(R.string.contraseña_error_blanco));
            } else {
                if (nueva2.isEmpty()) {
                    passNueva2.requestFocus();
                    errorMsg2.setVisibility(android.view.View.VISIBLE);
                    errorMsg2.setText(getString(R.string.contraseña_error_blanco));
                } else {
                    if (!nueva.equals(nueva2)) {
                        passNueva2.requestFocus();
                        errorMsg2.setVisibility(android.view.View.VISIBLE);
                        errorMsg2.setText(getString(R.string.contraseñas_no_coinciden));
                    } else {
                        // Tested before validarPassword, so reusing the current password gets its
                        // own message even when it would pass the format rules.
                        if (actual.equals(nueva))
                        {
                            passNueva.requestFocus();
                            errorMsg.setVisibility(android.view.View.VISIBLE);
                            errorMsg.setText(getString(R.string.contraseña_error_misma_actual));
                        } else if (!validarPassword(nueva)) {
                            passNueva.requestFocus();
                            errorMsg.setVisibility(android.view.View.VISIBLE);
                        } else {
                            //Si todo lo anterior es correcto llamos a la funcion que nos realiza el cambio por WS
                            new TareaCambiarPassword().execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when pass is acceptable; on failure it writes the reason into errorMsg but
     * leaves its visibility to the caller. In secure mode the length must be 6 to 16 and the text
     * needs a lowercase letter, an uppercase letter and a digit, checked in that order so only the
     * first gap is reported; "abcdef" passes length and lowercase, then fails on uppercase. Spaces
     * are rejected in either mode. Outside secure mode an empty string returns true, which is why
     * confirmar tests for empty input first.
     */
    public boolean validarPassword(String pass) {

        //En modo seguro validamos la longitud y que la contraseña contenga al menos un digito numerico, una Mayuscula y una minuscula.
        if (sesion.esModoSeguro()) {
            if (pass.length() < 6 || pass.length() > 16) {
                errorMsg.setText(getString(R.string.contraseña_caracteres));
                return false;
            }

            // matches needs the whole string to match, hence the leading and trailing .* around
            // each class.
            if (!pass.matches(".*[a-z].*")) {
                errorMsg.setText(getString(R.string.contraseña_tener_minuscula));
                return false;
            } else {
                if (!pass.matches(".*[A-Z].*")) {
                    errorMsg.setText(getString(R.string.contraseña_tener_mayuscula));
                    return false;
                } else {
                    if (!pass.matches(".*[0-9].*")) {
                        errorMsg.setText(getString(R.string.contraseña_tener_numero));
                        return false;
                    }
                }
            }
        }

        //Controlamos tambien que la contraseña no tenga espacios en blanco
        if (pass.contains(" ")) {
            // Only the space character is rejected; tabs and other whitespace pass.
            errorMsg.setText(getString(R.string.contraseña_error_espacio_blanco));
            return false;
        }

        return true;
    }

    /**
     * Runs the change off the main thread; a result of 0 means success and any other value is
     * shown as a failure.
     */
    private class TareaCambiarPassword extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            //Le pasamos un puntero al contexto para poder interactuar con el hilo activo, en este caso le pasamos this
            WebService webService = new WebService(CambiarPassword.this, sesion);
            return webService.cambiarPassword(nueva);
        }

        @Override
        protected void onPreExecute() {
            // The indeterminate dialog is kept in the activity field so onPostExecute can close
            // it.
            dialogoWait = android.app.ProgressDialog.show(CambiarPassword.this, getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onPostExecute(Integer result) {

            if(dialogoWait != null)
            {
                // Any exception from dismiss is ignored so the result below is still handled.
                try {
                    dialogoWait.dismiss();
                } catch (Exception e) {

                }
            }

            if (result == 0)
            {
                // The session is updated only after the server reports success, so later local
                // checks use the new password.
                sesion.setPassword(nueva);

                //Mostrar un mensaje de que todo ha ido bien
                final MaterialDialog.Builder builder = new MaterialDialog.Builder(CambiarPassword.this)
                        .title(getString(R.string.contraseña_modificada))
                        .content(getString(R.string.contraseña_modificada_correctamente))
                        .positiveText(R.string.aceptar)
                        .onPositive((dialog, which) -> {
                            // The screen closes only when the user presses the positive button.
                            finish();
                        });

                builder.show();
            }
            else
            {
                new MaterialDialog.Builder(CambiarPassword.this)
                        .title(R.string.error)
                        .content(getString(R.string.error_cambiar_contraseña))
                        .positiveText(R.string.aceptar)
                        .onPositive((dialog, which) -> {
                            // On error the activity stays open with the fields as typed, so the
                            // user can retry.
                            dialog.dismiss();
                        })
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
