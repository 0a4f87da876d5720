/*
 * Represents one message in a thread and moves it between a SOAP response, a row for the
 * comunicaciones_mensajes table and a cursor. The sender is a Comunicacion_Usuario built from the
 * SOAP autor element or from cursor columns. Attachments are flattened into a single comma-joined
 * string so that they fit one column.
 */
package vigilant.com.comunicaciones;

import android.content.ContentValues;
import android.database.Cursor;

import org.joda.time.DateTime;
import org.ksoap2.serialization.SoapObject;

public class Comunicacion_Mensaje {

    public static String TABLE_NAME = "comunicaciones_mensajes";
    private Comunicacion_Usuario emisor;
    private DateTime fecha;
    private String texto;
    /**
     * Starts as an empty string, so a message built without a file reports no attachment instead
     * of null.
     */
    private String adjunto ="";
    private int id;

    public Comunicacion_Mensaje() {
    }

    public Comunicacion_Mensaje(int id, Comunicacion_Usuario emisor, String texto, DateTime fecha) {

        this.id = id;
        this.emisor = emisor;
        this.texto = texto;
        this.fecha = fecha;
    }

    public Comunicacion_Mensaje(Comunicacion_Usuario emisor, String texto, DateTime fecha) {

        this.emisor = emisor;
        this.texto = texto;
        this.fecha = fecha;
    }

    public Comunicacion_Mensaje(int id, Comunicacion_Usuario emisor, String texto, DateTime fecha,String file) {

        this.id = id;
        this.emisor = emisor;
        this.texto = texto;
        this.fecha = fecha;
        this.adjunto = file;
    }


    public Comunicacion_Usuario getEmisor() {
        return emisor;
    }

    public void setEmisor(Comunicacion_Usuario emisor) {
        this.emisor = emisor;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public DateTime getFecha() {
        return fecha;
    }

    public void setFecha(DateTime fecha) {
        this.fecha = fecha;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAdjunto() {
        return adjunto;
    }

    public void setAdjunto(String adjunto) {
        this.adjunto = adjunto;
    }

    public static Comunicacion_Mensaje newMensajeFromSoapObject(SoapObject so) {

        Comunicacion_Mensaje comMsg = new Comunicacion_Mensaje();

        comMsg.setId(Integer.parseInt(so.getPropertyAsString("id")));

        String texto = so.getPropertyAsString("texto");
        // An empty text, or one that reads "anyType{}" (the string form of an empty SOAP element),
        // is stored as "".
        if (texto.isEmpty() || texto.equals("anyType{}"))
            comMsg.setTexto("");
        else
            comMsg.setTexto(so.getPropertyAsString("texto"));

        SoapObject adjuntos = (SoapObject) so.getProperty("adjuntos");
        int nAdjuntos = adjuntos.getPropertyCount();

        // File names are joined with commas and no spaces: a.pdf and b.jpg give "a.pdf,b.jpg", and
        // zero attachments give "".
        if (nAdjuntos>0){
            String lstAdjuntos = "";
            for (int i = 0; i < nAdjuntos; i++) {
                String file = adjuntos.getPropertyAsString(i);
                if (i==0)
                    lstAdjuntos = lstAdjuntos+file;
                else
                    lstAdjuntos = lstAdjuntos+","+file;
            }
            comMsg.setAdjunto(lstAdjuntos);
        }else{
            comMsg.setAdjunto("");
        }

        comMsg.setFecha(DateUtilsComunicaciones.parseFromDotNet(so.getPropertyAsString("fh")));

        // The sender comes from the nested autor element. A non-numeric id makes Integer.parseInt
        // throw.
        SoapObject so_emisor = (SoapObject) so.getProperty("autor");
        String tipo = so_emisor.getPropertyAsString("tipo");
        String nombre = so_emisor.getPropertyAsString("nombre");
        int idEmisor = Integer.parseInt(so_emisor.getPropertyAsString("id"));
        Comunicacion_Usuario emisor = new Comunicacion_Usuario(idEmisor, tipo, nombre);
        comMsg.setEmisor(emisor);

        return comMsg;
    }

    /**
     * emisor must be set, since its id and tipo fill usuario_id and tipo_usuario. The sender's
     * name is not written.
     */
    public ContentValues getValues(Boolean inReplace) {
        ContentValues cv  = new ContentValues();

        if (inReplace)
            cv.put("__sql_insert_or_replace__",true);

        cv.put("id",this.id);
        cv.put("usuario_id",this.emisor.getId());
        cv.put("tipo_usuario",this.emisor.getTipo());
        cv.put("texto",this.texto);
        cv.put("adjunto",this.adjunto);

        // If formatting the date throws, the fecha column is left out and the rest of the row is
        // still returned.
        try {
            cv.put("fecha",DateUtilsComunicaciones.format(this.fecha));
        }catch (Exception e){}


        return cv;
    }

    /**
     * Reads a nombre column that getValues never writes, so the cursor must come from a query that
     * supplies it. fecha is parsed with parseUTC, whereas the other readers here use parse.
     */
    public static Comunicacion_Mensaje newMensajeFromCursor(Cursor cursor) {

        Comunicacion_Mensaje m = new Comunicacion_Mensaje();

        m.setId(cursor.getInt(cursor.getColumnIndex("id")));

        int usuarioId = cursor.getInt(cursor.getColumnIndex("usuario_id"));
        String tipoUsuario = cursor.getString(cursor.getColumnIndex("tipo_usuario"));
        String nombre = cursor.getString(cursor.getColumnIndex("nombre"));

        m.setEmisor(new Comunicacion_Usuario(usuarioId, tipoUsuario, nombre));
        m.setTexto(cursor.getString(cursor.getColumnIndex("texto")));

        m.setAdjunto(cursor.getString(cursor.getColumnIndex("adjunto")));

        String fecha = cursor.getString(cursor.getColumnIndex("fecha"));
        if (fecha!=null)
            m.setFecha(DateUtilsComunicaciones.parseUTC(fecha));


        return m;
    }
}
