/*
 * Screen listing who takes part in one conversation. onCreate reads the Comunicacion and a colour
 * map keyed "tipo-id" from the launching Intent, finds the author (the participant with rol 1),
 * shows the author in a header, and fills the ListView through AdapterParticipantes with the
 * remaining participants. The current user is recognised by comparing a Comunicacion_Usuario built
 * from the session UID and TIPO_USUARIO_APP, and is drawn in red with the "you" string.
 * Confirmation dates appear for every row when the viewer is the author and the conversation
 * requires confirmation, and otherwise only on the viewer's own row.
 */
package vigilant.com.comunicaciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.utils.LogUtils;
import vigilant.com.horariopersonal.R;

public class InfoComunicacion extends AppCompatActivity {

    private Sesion mSesion;
    private LinearLayout linearParticipantes, linearConfirmacion;

    private ListView listaParticipantes;
    private TextView textAutor;
    private ImageView iconAutor;
    private Comunicacion com;
    private ArrayList<Comunicacion_Participante> participantes;
    private HashMap<String, Integer> hashColores;
    private Comunicacion_Participante autor, participanteYo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comunicaciones_info);
        linearParticipantes = findViewById(R.id.linearParticipantes);
        listaParticipantes = findViewById(R.id.listaParticipantes);
        linearConfirmacion = findViewById(R.id.linearConfirmacion);
        textAutor = findViewById(R.id.nombreAutor);
        iconAutor = findViewById(R.id.iconoAutor);

        mSesion = Sesion.GetInstance(this);
        Intent i = getIntent();
        com = (Comunicacion) i.getSerializableExtra("comunicacion");
        setTitle(com.getTitulo());
        participantes = com.getParticipantes();
        hashColores = (HashMap<String, Integer>) i.getSerializableExtra("mapaColores");
        // Must run before the removal below, because getAutorComunicacion searches the same
        // participantes list.
        autor = getAutorComunicacion();
        participanteYo = getParticipanteYo();
        // The author already appears in the header, so it is taken out of the list handed to the
        // adapter.
        participantes.remove(autor);

        // Red is kept when the viewer is the author. Otherwise the colour comes from the map under
        // "tipo-id"; for example, tipo "A" with id 7 gives the key "A-7".
        int colorAutor = getResources().getColor(R.color.color_red);

        // linearConfirmacion stays visible only when the viewer is the author and the conversation
        // requires confirmation.
        if (!soyAutor()) {
            colorAutor = hashColores.get(autor.getUsuario().getTipo() + "-" + autor.getUsuario().getId());
            linearConfirmacion.setVisibility(View.GONE);
        } else {
            if (!com.isReqConfirm()) {
                linearConfirmacion.setVisibility(View.GONE);
            }
        }
        textAutor.setTextColor(colorAutor);
        textAutor.setText(autor.getUsuario().getNombre());
        // Only users of type "A" get the manage-accounts icon. Any other type keeps the icon
        // defined in the layout.
        if (autor.getUsuario().getTipo().equals("A"))
            iconAutor.setImageDrawable(getResources().getDrawable(R.drawable.baseline_manage_accounts_24));

        iconAutor.setColorFilter(colorAutor);
        linearParticipantes.setVisibility(View.VISIBLE);

        AdapterParticipantes adapter = new AdapterParticipantes(this, participantes, soyAutor());
        listaParticipantes.setAdapter(adapter);
    }

    /**
     * Returns null when the viewer is not a participant. The probe user has an empty name, so a
     * match depends on Comunicacion_Usuario.equals not comparing names.
     */
    public Comunicacion_Participante getParticipanteYo() {
        Comunicacion_Usuario usuarioYo = new Comunicacion_Usuario(mSesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");
        for (Comunicacion_Participante p : com.getParticipantes()) {
            if (p.getUsuario().equals(usuarioYo))
                return p;
        }
        return null;
    }

    public void cerrar(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Returns the first participant with rol 1, or null when there is none. It reads the
     * participantes field, so it gives a result only after onCreate has set that field.
     */
    public Comunicacion_Participante getAutorComunicacion() {
        for (Comunicacion_Participante p : participantes) {
            // rol 1: autor de la comunicacion
            if (p.getRol() == 1)
                return p;
        }
        return null;
    }

    /**
     * Depends on autor having been set in onCreate, and uses the same UID and TIPO_USUARIO_APP
     * identity test as getParticipanteYo.
     */
    public boolean soyAutor() {
        Comunicacion_Usuario usuario = new Comunicacion_Usuario(mSesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");
        if (autor.getUsuario().equals(usuario))
            return true;
        else return false;
    }

    /**
     * Holds its own reference to the list and overrides getCount and getItem to read that list
     * directly, rather than relying on ArrayAdapter's copy.
     */
    class AdapterParticipantes extends ArrayAdapter<Comunicacion_Participante> {
        private Context mContext;
        private Sesion mSesion;
        private ArrayList<Comunicacion_Participante> participantes;
        private boolean soyAutor;

        public ArrayList<Comunicacion_Participante> getParticipantes() {
            return participantes;
        }

        private LayoutInflater inflater = null;

        public AdapterParticipantes(Activity activity, ArrayList<Comunicacion_Participante> participantes, boolean soyAutor) {
            super(activity, 0, participantes);
            this.participantes = participantes;
            mContext = activity;
            inflater = activity.getLayoutInflater();
            this.mSesion = Sesion.GetInstance(mContext);
            this.soyAutor = soyAutor;
        }

        public int getCount() {
            return participantes.size();
        }

        public Comunicacion_Participante getItem(int position) {
            return participantes.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView display_name, fechaConfirmado;
            ImageView icon, iconConfirmado;
        }

        /**
         * Rows are recycled through ViewHolder, so every branch below sets the icon and the
         * visibility of both confirmation views. Without this, a reused row would keep the state
         * of its previous participant.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.comunicaciones_participante, null);
                    holder = new ViewHolder();
                    holder.display_name = convertView.findViewById(R.id.nombreParticipante);
                    holder.icon = convertView.findViewById(R.id.iconoParticipante);
                    holder.fechaConfirmado = convertView.findViewById(R.id.fechaConfirmado);
                    holder.iconConfirmado = convertView.findViewById(R.id.iconConfirmado);
                    convertView.setTag(holder);
                } else
                    holder = (ViewHolder) convertView.getTag();
                Comunicacion_Participante participante = participantes.get(position);
                Comunicacion_Usuario usuario = new Comunicacion_Usuario(mSesion.getUID(), Comunicacion.TIPO_USUARIO_APP, "");
                int colorEtiqueta = getResources().getColor(R.color.color_red);
                if (!participante.getUsuario().equals(usuario)) {
                    // Colour lookup uses the same "tipo-id" key format as the author header.
                    colorEtiqueta = hashColores.get(participante.getUsuario().getTipo() + "-" + participante.getUsuario().getId());
                    holder.display_name.setText(participante.getUsuario().getNombre());
                } else {
                    holder.display_name.setText(getString(R.string.comunicaciones_tu));
                }
                if (participante.getUsuario().getTipo().equals("A"))
                    holder.icon.setImageDrawable(getDrawable(R.drawable.baseline_manage_accounts_24));
                else
                    holder.icon.setImageDrawable(getDrawable(R.drawable.baseline_person_24));

                holder.display_name.setTextColor(colorEtiqueta);
                holder.icon.setColorFilter(colorEtiqueta);


                // The author sees the confirmation state of every participant, while any other
                // viewer sees only their own.
                if (soyAutor || (participante.getUsuario().equals(usuario))  ) {
                    if (com.isReqConfirm()) {
                        holder.fechaConfirmado.setVisibility(View.VISIBLE);
                        // A null fhConf means the participant has not confirmed yet. A set fhConf
                        // is printed in the device zone as dd/MM HH:mm.
                        if (participante.getFhConf() != null) {
                            holder.iconConfirmado.setVisibility(View.VISIBLE);
                            holder.fechaConfirmado.setText(DateUtilsComunicaciones.formatoComunicacion(participante.getFhConf()));
                        } else {
                            holder.iconConfirmado.setVisibility(View.GONE);
                            holder.fechaConfirmado.setText(getString(R.string.comunicaciones_sin_confirmar));
                        }
                    }else{
                        holder.iconConfirmado.setVisibility(View.GONE);
                        holder.fechaConfirmado.setVisibility(View.GONE);
                    }
                } else {
                    holder.iconConfirmado.setVisibility(View.GONE);
                    holder.fechaConfirmado.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // Any failure while binding is only logged, and the row is returned as far as it
                // was filled.
                LogUtils.e("ERROR INFO COMUNICACION", "Erroraco: " + e);
            }
            return convertView;
        }
    }
}
