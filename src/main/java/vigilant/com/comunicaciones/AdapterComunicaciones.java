/*
 * Renders each communication in a list as a summary row showing its date, title, confirmation
 * state, participant summary and new-message count. The adapter keeps its own list, replaced
 * through setComunicaciones, and getCount, getItem and getView all read from that list rather than
 * from ArrayAdapter's internal storage. While a row is bound, the helper methods find the author
 * (role 1) and the current user among the participants. The current user is matched by building a
 * Comunicacion_Usuario from the session UID and the app user type, with an empty name.
 */
package vigilant.com.comunicaciones;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.utils.LogUtils;
import vigilant.com.horariopersonal.R;

public class AdapterComunicaciones extends ArrayAdapter<Comunicacion> {

    private String TAG = "AdapterComunicaciones";
    private LayoutInflater inflater = null;
    /**
     * Starts empty so getCount returns 0 until setComunicaciones supplies data.
     */
    private ArrayList<Comunicacion> comunicaciones = null;
    private Sesion sesion;
    private Activity ctx;

    public AdapterComunicaciones(Activity ctx){
        super (ctx, R.layout.elemento_spinner);
        this.comunicaciones = new ArrayList<>();
        this.ctx  = ctx;

        // The session supplies the UID that identifies the current user.
        this.sesion = Sesion.GetInstance(ctx);
        this.inflater = ctx.getLayoutInflater();
    }

    public void  setComunicaciones(ArrayList<Comunicacion> comunicaciones){
        // Keeps the caller's list object as it is, so later changes to it appear after the next
        // notifyDataSetChanged.
        this.comunicaciones = comunicaciones;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comunicaciones.size();
    }

    @Override
    public Comunicacion getItem(int i) {
        return comunicaciones.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are stable only while the list order is
        // unchanged.
        return i;
    }



    @Override
    public View getView(final int posicion, View vista, final ViewGroup contenedor){
        // A recycled row is reused as is and only inflated when none is passed in; every field is
        // then overwritten below, so stale content from the earlier item is not left behind.
        View vi = vista;
        try{
            if(vista == null){
                vi = inflater.inflate(R.layout.comunicaciones_comunicacion, null);
            }
            TextView tvFecha= vi.findViewById(R.id.tvFecha);
            TextView tvConfirmado= vi.findViewById(R.id.tvConfirmado);
            TextView tvParticipantes= vi.findViewById(R.id.tvParticipantes);
            TextView tvMensajes= vi.findViewById(R.id.tvCantNuevos);
            TextView tvTitulo= vi.findViewById(R.id.tvTitulo);
            ImageView imgConfirmado= vi.findViewById(R.id.imgConfirmado);
            ImageView imgParticipantes= vi.findViewById(R.id.imgParticipantes);

            Comunicacion comunicacion = comunicaciones.get(posicion);
            // Either lookup returns null when no participant matches; yo is only read on the
            // non-author branch.
            Comunicacion_Participante autor = getAutorComunicacion(comunicacion.getParticipantes());
            Comunicacion_Participante yo = getParticipanteYo(comunicacion.getParticipantes());

            tvFecha.setText(DateUtilsComunicaciones.formatoComunicacion(comunicacion.getUltModificacion()));
            tvTitulo.setText(comunicacion.getTitulo());
            // The confirmation widgets are shown only when the communication asks for confirmation
            // and are hidden with GONE otherwise, so they take no space.
            if(comunicacion.isReqConfirm()) {
                tvConfirmado.setVisibility(View.VISIBLE);
                imgConfirmado.setVisibility(View.VISIBLE);
                // As author the state comes from the communication-wide isConfirm flag. Any other
                // user sees their own state, where a null fhConf counts as unconfirmed.
                if (soyAutor(autor)) {
                    if (!comunicacion.isConfirm()) {
                        tvConfirmado.setText(R.string.comunicaciones_sin_confirmar);
                        imgConfirmado.setImageDrawable(ctx.getResources().getDrawable(R.drawable.baseline_warning_24));
                        imgConfirmado.setColorFilter(ctx.getResources().getColor(R.color.color_yellow_dark));
                    } else {
                        imgConfirmado.setImageDrawable(ctx.getResources().getDrawable(R.drawable.baseline_done_black_20));
                        imgConfirmado.setColorFilter(ctx.getResources().getColor(R.color.color_green_dark));
                        tvConfirmado.setText(R.string.comunicaciones_confirmado);
                    }
                } else {
                    if (yo.getFhConf() == null) {
                        tvConfirmado.setText(R.string.comunicaciones_sin_confirmar);
                        imgConfirmado.setImageDrawable(ctx.getResources().getDrawable(R.drawable.baseline_warning_24));
                        imgConfirmado.setColorFilter(ctx.getResources().getColor(R.color.color_yellow_dark));
                    } else {
                        imgConfirmado.setImageDrawable(ctx.getResources().getDrawable(R.drawable.baseline_done_black_20));
                        imgConfirmado.setColorFilter(ctx.getResources().getColor(R.color.color_green_dark));
                        tvConfirmado.setText(R.string.comunicaciones_confirmado);
                    }
                }
            }else{
                tvConfirmado.setVisibility(View.GONE);
                imgConfirmado.setVisibility(View.GONE);
            }

            // With more than two participants a group icon and a count are shown. For example, 5
            // participants give size-1 = 4 in the text.
            if(comunicacion.getParticipantes().size() > 2){
                imgParticipantes.setImageDrawable(ctx.getResources().getDrawable(R.drawable.baseline_groups_black_18));
                tvParticipantes.setText("Tú y "+(comunicacion.getParticipantes().size() -1) + " personas más.");
            }else{
                imgParticipantes.setImageDrawable(ctx.getResources().getDrawable(R.drawable.baseline_person_black_18));
                Comunicacion_Usuario usuarioYO = new Comunicacion_Usuario(sesion.getUID(),Comunicacion.TIPO_USUARIO_APP,"");
                // With at most two participants the other person's name is shown. If the first
                // entry is the current user and a second exists, the second is named; otherwise
                // the first entry is used.
                if(comunicacion.getParticipantes().get(0).getUsuario().equals(usuarioYO) && comunicacion.getParticipantes().size() > 1){
                    tvParticipantes.setText(comunicacion.getParticipantes().get(1).getUsuario().getNombre());
                }else{
                    tvParticipantes.setText(comunicacion.getParticipantes().get(0).getUsuario().getNombre());
                }
            }

            // The badge appears only for a positive count, for example 3 shows "3".
            if(comunicacion.getMensajesNuevos()>0){
                tvMensajes.setVisibility(View.VISIBLE);
                tvMensajes.setText(comunicacion.getMensajesNuevos()+"");
            }else{
                tvMensajes.setVisibility(View.GONE);
            }


        }catch(Exception e){
            // Any exception while binding is logged, and the view is returned with whatever fields
            // were set before the failure.
            LogUtils.e(TAG,"Erroraco: "+e);
        }
        return vi;
    }

    /**
     * Returns the first participant whose role equals 1, or null when none has it.
     */
    public Comunicacion_Participante getAutorComunicacion( ArrayList<Comunicacion_Participante> participantes){
        for(Comunicacion_Participante participante : participantes){
            if(participante.getRol() == 1){
                return participante;
            }
        }
        return null;
    }

    /**
     * Returns the participant whose user equals a user built from the session UID and app user
     * type, or null if none matches.
     */
    public Comunicacion_Participante getParticipanteYo( ArrayList<Comunicacion_Participante> participantes){
        Comunicacion_Usuario usuarioYO = new Comunicacion_Usuario(sesion.getUID(),Comunicacion.TIPO_USUARIO_APP,"");
        for(Comunicacion_Participante participante : participantes){
            if(participante.getUsuario().equals(usuarioYO) ){
                return participante;
            }
        }
        return null;
    }

    /**
     * Compares the given author's user with the session user; the author must be non-null.
     */
    public boolean soyAutor(Comunicacion_Participante autor){
        Comunicacion_Usuario usuarioYO = new Comunicacion_Usuario(sesion.getUID(),Comunicacion.TIPO_USUARIO_APP,"");
        if(autor.getUsuario().equals(usuarioYO)){
            return true;
        }
        return false;
    }

}
