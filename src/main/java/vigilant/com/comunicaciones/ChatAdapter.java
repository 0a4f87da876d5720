/*
 * Backs a RecyclerView chat with two row types: messages whose sender equals the session user use
 * the sent layout, and all others use the received layout. Received rows are tinted with a colour
 * looked up by sender type and id. Both holders turn a comma-separated attachment string into
 * clickable rows. A click starts a TareaObtenerAdjunto, which fetches the file from the web
 * service for this communication, decodes it from Base64 and writes it into the app's external
 * files directory. It then hands the file to another app through an ACTION_VIEW intent.
 */
package vigilant.com.comunicaciones;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import vigilant.com.auxlib.Sesion;
import vigilant.com.auxlib.WebService;
import vigilant.com.horariopersonal.R;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * Values returned by getItemViewType and used to pick the layout and holder class.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    private Context mContext;
    private ArrayList<Comunicacion_Mensaje> mMessageList;
    /**
     * Keys have the form tipo + "-" + id of the sender, for example "A-7"; values are colour ints.
     */
    private HashMap<String,Integer> hashMapColores;
    /**
     * Sent with each attachment request so the server knows which communication the file belongs
     * to.
     */
    private int comunicacion_id;
    private Sesion sesion;

    public ChatAdapter(Context context, int comunicacion_id,ArrayList<Comunicacion_Mensaje> messageList, HashMap<String,Integer> hashMapColores) {
        mContext = context;
        this.comunicacion_id = comunicacion_id;
        mMessageList = messageList;
        this.hashMapColores = hashMapColores;
        this.sesion = Sesion.GetInstance(context);
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        Comunicacion_Mensaje message = mMessageList.get(position);
        // The current user is rebuilt from the session UID and app user type with an empty name,
        // and compared with the sender through Comunicacion_Usuario.equals.
        Comunicacion_Usuario usuarioYO = new Comunicacion_Usuario(sesion.getUID(),Comunicacion.TIPO_USUARIO_APP,"");
        if (message.getEmisor().equals(usuarioYO)) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comunicaciones_enviado, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comunicaciones_recibido, parent, false);
            return new ReceivedMessageHolder(view);
        }

        // getItemViewType only produces the two handled values, so this return is not reached
        // through this adapter.
        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Comunicacion_Mensaje message = mMessageList.get(position);

        // Switching on the holder's own view type guarantees the cast matches the class created in
        // onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
        }
    }

    /**
     * Holds the views of a message sent by the current user; it shows no sender name or colour.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;
        LinearLayout listaAdjuntos;

        SentMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_gchat_message_me);
            timeText = itemView.findViewById(R.id.text_gchat_timestamp_me);
            listaAdjuntos = itemView.findViewById(R.id.listaAdjuntos);
        }

        void bind(Comunicacion_Mensaje message) {
            messageText.setText(message.getTexto());
            // Holders are recycled, so attachment rows from the previously bound message are
            // cleared before new ones are added.
            listaAdjuntos.removeAllViews();
            if(!message.getAdjunto().equals("")){
                // Each comma-separated name becomes one row. For example, "a.pdf,b.jpg" yields two
                // rows labelled a.pdf and b.jpg.
                final String[] adjuntos = message.getAdjunto().split(",");
                for(int i=0;i<adjuntos.length;i++){
                    LinearLayout ll = new LinearLayout(mContext);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    ImageView img = new ImageView(mContext);
                    img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_attach_file_24));

                    TextView tv = new TextView(mContext);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0,0,0,5);
                    tv.setLayoutParams(params);
                    tv.setTextColor(mContext.getResources().getColor(R.color.color_white));
                    tv.setText(adjuntos[i]);

                    // Adds underlining to the existing paint flags so the name looks like a link.
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    ll.addView(img);
                    ll.addView(tv);
                    listaAdjuntos.addView(ll);
                    // A final copy of the loop index is needed because the anonymous listener
                    // cannot capture the changing loop variable.
                    final int indice = i;
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A new task is built on every click, because an AsyncTask instance
                            // can only be executed once.
                            TareaObtenerAdjunto tarea = new TareaObtenerAdjunto(adjuntos[indice]);
                            tarea.execute();
                        }
                    });
                    listaAdjuntos.setVisibility(View.VISIBLE);
                }
            }else{
                listaAdjuntos.removeAllViews();
                listaAdjuntos.setVisibility(View.GONE);
            }
            // If the date fails to format, the timestamp is left empty.
            try{
                String fecha = DateUtilsComunicaciones.formatoComunicacion(message.getFecha());
                timeText.setText(fecha);

            }catch(Exception e){ timeText.setText(""); }
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameText, timeText,messageText;
        ImageView profileImage;
        LinearLayout listaAdjuntos;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_gchat_message_other);
            nameText = itemView.findViewById(R.id.text_gchat_user_other);
            timeText = itemView.findViewById(R.id.text_gchat_timestamp_other);
            messageText = itemView.findViewById(R.id.text_gchat_message_other);
            profileImage = itemView.findViewById(R.id.image_gchat_profile_other);
            listaAdjuntos = itemView.findViewById(R.id.listaAdjuntos);
        }

        void bind(Comunicacion_Mensaje message) {
            // The colour is shared by the card background and the profile icon tint, so one sender
            // keeps one colour throughout the chat.
            Integer color = hashMapColores.get(message.getEmisor().getTipo()+"-"+message.getEmisor().getId());
            cardView.setCardBackgroundColor(color);
            // Senders of type "A" get a different profile icon from all other sender types.
            if(message.getEmisor().getTipo().equals("A")){
                profileImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_manage_accounts_24));
            }else{
                profileImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_person_24));
            }
            profileImage.setColorFilter(color);

            messageText.setText(message.getTexto());

            // Cleared for the same recycling reason as in the sent holder before attachment rows
            // are rebuilt.
            listaAdjuntos.removeAllViews();
            if(!message.getAdjunto().equals("")){
                final String [] adjuntos = message.getAdjunto().split(",");
                for(int i=0;i<adjuntos.length;i++){
                    LinearLayout ll = new LinearLayout(mContext);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    ImageView img = new ImageView(mContext);
                    img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_attach_file_24));

                    TextView tv = new TextView(mContext);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0,0,0,5);
                    tv.setLayoutParams(params);
                    tv.setTextColor(mContext.getResources().getColor(R.color.color_white));
                    tv.setText(adjuntos[i]);

                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    ll.addView(img);
                    ll.addView(tv);
                    listaAdjuntos.addView(ll);
                    final int indice = i;
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TareaObtenerAdjunto tarea = new TareaObtenerAdjunto(adjuntos[indice]);
                            tarea.execute();
                        }
                    });
                    listaAdjuntos.setVisibility(View.VISIBLE);
                }
            }else{
                listaAdjuntos.removeAllViews();
                listaAdjuntos.setVisibility(View.GONE);
            }
            // An unformattable date leaves the timestamp empty instead of breaking the bind.
            try{
                String fecha = DateUtilsComunicaciones.formatoComunicacion(message.getFecha());
                timeText.setText(fecha);
            }catch(Exception e){ timeText.setText(""); }

            // Only received rows show the sender's name.
            nameText.setText(message.getEmisor().getNombre());
        }
    }

    /**
     * Downloads one attachment off the UI thread and opens it. As an inner class it reads mContext
     * and comunicacion_id from the enclosing adapter.
     */
    class TareaObtenerAdjunto extends AsyncTask<Void, Void, String> {

        private static final String TAG = "TareaObtenerAdjunto";
        private String fichero;
        private WebService ws ;

        private MaterialDialog dialogoWait;
        /**
         * Resolved when the task is constructed, so mContext must already be set.
         */
        private Resources resources = mContext.getResources();

        public TareaObtenerAdjunto(String fichero){
            this.fichero = fichero;
        }


        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread; the returned string is expected to hold the file
            // content in Base64.
            ws = new WebService(mContext,Sesion.GetInstance(mContext));
            return ws.ObtenerArchivo(comunicacion_id,fichero);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and shows an indeterminate progress
            // dialog while the download runs.
            dialogoWait = new MaterialDialog.Builder(mContext)
                    .title(resources.getString(R.string.espere))
                    .content("Descargando fichero")
                    .progress(true, 0)
                    .show();
        }

        @Override
        protected void onProgressUpdate(Void... progreso) {

        }

        @Override
        protected void onPostExecute(String respuesta) {

            // The dialog is closed first, so it disappears whether or not writing and opening
            // succeed.
            if(dialogoWait != null && dialogoWait.isShowing()){
                dialogoWait.dismiss();
            }

            try{
                File directorioBase = mContext.getApplicationContext().getExternalFilesDir(null);
                File outputFile = new File(directorioBase.getAbsolutePath(),fichero);
                // The file name comes from message data. Resolving canonical paths keeps the
                // output inside the base directory: a name such as "../x" resolves outside it and
                // throws, which ends in the error toast.
                if(!outputFile.getCanonicalPath().startsWith(directorioBase.getCanonicalPath() + File.separator)){
                    throw new IOException("Nombre de fichero no válido: " + fichero);
                }
                // Decoding and every later step share one catch, so a bad response, a write
                // failure or a missing viewer app all end in the same toast.
                byte[] bytes = Base64.decode(respuesta, Base64.DEFAULT);
                // The false flag overwrites any existing file with the same name instead of
                // appending.
                FileOutputStream out = new FileOutputStream(outputFile, false);
                out.write(bytes);
                out.flush();
                out.close();

                MimeTypeMap map = MimeTypeMap.getSingleton();

                Intent objIntent = new Intent(Intent.ACTION_VIEW);
                // The extension decides the MIME type passed to the viewer. For example,
                // ".../Informe.PDF" gives "pdf", which maps to application/pdf.
                String ext = fileExt(outputFile.getPath()).substring(0);
                String type = map.getMimeTypeFromExtension(ext);
                objIntent.setDataAndType(getUriArchivoSalida(outputFile), type);
                // The read grant lets the receiving app open the content URI. NEW_TASK is needed
                // when mContext is not an Activity.
                objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(objIntent);
            }catch(Exception e){
                Toast.makeText(mContext,"Ocurrio un error al abrir el fichero",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Drops anything after '?', takes the text after the last '.', cuts it at the first '%' or
         * '/', and lowercases it. For example, "b.tar.GZ?x=1" gives "gz", and a path with no '.'
         * gives null.
         */
        private String fileExt(String url) {
            if (url.indexOf("?") > -1) {
                url = url.substring(0, url.indexOf("?"));
            }
            if (url.lastIndexOf(".") == -1) {
                return null;
            } else {
                String ext = url.substring(url.lastIndexOf(".") + 1);
                if (ext.indexOf("%") > -1) {
                    ext = ext.substring(0, ext.indexOf("%"));
                }
                if (ext.indexOf("/") > -1) {
                    ext = ext.substring(0, ext.indexOf("/"));
                }
                return ext.toLowerCase();

            }
        }

        /**
         * From API 24 a content URI from FileProvider is used, and its authority must match a
         * provider declared in the app manifest. Older versions use a plain file URI.
         */
        private Uri getUriArchivoSalida(File outputFile){
            Uri outputFileUri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                outputFileUri = FileProvider.getUriForFile(
                        mContext,
                        "vigilant.com.horariopersonal.provider",
                        outputFile);
            }else{
                outputFileUri = Uri.fromFile(outputFile);
            }
            return outputFileUri;
        }

    }


}
