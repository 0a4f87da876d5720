/*
 * Models one communication thread: newComunicacionFromSoapObject builds it from a SOAP response,
 * getValues turns it into a row for the comunicaciones table, and newComunicacionFromCursor
 * rebuilds it from that row. Dates cross each boundary through DateUtilsComunicaciones:
 * parseFromDotNet on the SOAP side, format when storing and parse when reading back. Only the SOAP
 * path fills the participant list. The row never carries participants, which have their own class
 * and table.
 */
package vigilant.com.comunicaciones;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.ksoap2.serialization.SoapObject;

/**
 * Serializable lets a whole instance, participant list included, travel as an Intent extra, as the
 * list screen does when it opens a chat.
 */
public class Comunicacion implements Serializable{

    public static String TABLE_NAME = "comunicaciones";
    public static String TIPO_USUARIO_APP = "O";
    public int id;
    public String uid;
    public int tipo;
    public String titulo;
    public boolean isConfirm;
    public DateTime cerrado;
    public DateTime ultModificacion;
    public int mensajesNuevos;
    public boolean urgente, reqConfirm;
    public DateTime fechaBaja;

    /**
     * Only the SOAP factory fills this list. The cursor factory leaves it null, and getValues
     * never writes it.
     */
    public ArrayList<Comunicacion_Participante> participantes;

    /**
     * Every date starts null, and the factories set only the dates they find, so a null cerrado or
     * fechaBaja means the source had none.
     */
    public Comunicacion() {
        cerrado = null;
    }

    public Comunicacion(int id, String uid, int tipo, String titulo, boolean urgente, boolean reqConfirm, boolean isConfirm, DateTime cerrado, DateTime ultModificacion, int mensajesNuevos, DateTime baja, ArrayList<Comunicacion_Participante> participantes) {
        this.id = id;
        this.uid = uid;
        this.tipo = tipo;
        this.mensajesNuevos = mensajesNuevos;
        this.participantes = participantes;
        this.urgente = urgente;
        this.cerrado = cerrado;
        this.isConfirm = isConfirm;
        this.titulo = titulo;
        this.reqConfirm = reqConfirm;
        this.ultModificacion = ultModificacion;
        this.fechaBaja = baja;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public boolean isUrgente() {
        return urgente;
    }

    public void setUrgente(boolean urgente) {
        this.urgente = urgente;
    }

    public boolean isReqConfirm() {
        return reqConfirm;
    }

    public void setReqConfirm(boolean reqConfirm) {
        this.reqConfirm = reqConfirm;
    }

    public boolean isConfirm() {
        return isConfirm;
    }

    public void setConfirm(boolean confirm) { isConfirm = confirm; }

    public DateTime getCerrado() {
        return cerrado;
    }

    public void setCerrado(DateTime cerrado) {
        this.cerrado = cerrado;
    }

    public ArrayList<Comunicacion_Participante> getParticipantes() {
        return participantes;
    }

    public void setParticipantes(ArrayList<Comunicacion_Participante> participantes) {
        this.participantes = participantes;
    }

    public int getMensajesNuevos() {
        return mensajesNuevos;
    }

    public void setMensajesNuevos(int mensajesNuevos) {
        this.mensajesNuevos = mensajesNuevos;
    }

    public DateTime getUltModificacion() {
        return ultModificacion;
    }

    public void setUltModificacion(DateTime ultModificacion) {
        this.ultModificacion = ultModificacion;
    }

    public DateTime getFechaBaja() {
        return fechaBaja;
    }

    public void setFechaBaja(DateTime baja) {
        this.fechaBaja = baja;
    }

    /**
     * Reads numbers and booleans from their string form. A non-numeric id, tipo or msgPen makes
     * Integer.parseInt throw NumberFormatException, while Boolean.parseBoolean gives false for
     * anything but a case-insensitive "true".
     */
    public static Comunicacion newComunicacionFromSoapObject(SoapObject so) {

        Comunicacion com = new Comunicacion();
        com.setId(Integer.parseInt(so.getPropertyAsString("id")));
        com.setUid(so.getPropertyAsString("uid"));
        com.setTipo(Integer.parseInt(so.getPropertyAsString("tipo")));
        com.setTitulo(so.getPrimitivePropertySafelyAsString("titulo"));
        com.setUrgente(Boolean.parseBoolean(so.getPropertyAsString("urgente")));
        com.setReqConfirm(Boolean.parseBoolean(so.getPropertyAsString("reqConfirm")));
        com.setConfirm(Boolean.parseBoolean(so.getPropertyAsString("isConfirm")));
        // The SOAP property msgPen fills mensajesNuevos.
        com.setMensajesNuevos(Integer.parseInt(so.getPropertyAsString("msgPen")));

        com.setUltModificacion(DateUtilsComunicaciones.parseFromDotNet(so.getPropertyAsString("ultMod")));

        // cerrado and fhBaja are optional: when the property is null, the field keeps its null.
        if (so.getProperty("cerrado") != null)
            com.setCerrado(DateUtilsComunicaciones.parseFromDotNet(so.getPropertyAsString("cerrado")));

        if (so.getProperty("fhBaja") != null)
            com.setFechaBaja(DateUtilsComunicaciones.parseFromDotNet(so.getPropertyAsString("fhBaja")));

        // Each child is converted in server order, and zero children give an empty, non-null list.
        SoapObject lstParticipantes = (SoapObject) so.getProperty("participantes");
        int size = lstParticipantes.getPropertyCount();
        ArrayList<Comunicacion_Participante> participantes = new ArrayList<>();
        for (int i =0; i<size;i++){

            participantes.add(Comunicacion_Participante.newParticipanteFromSoapObject( (SoapObject) lstParticipantes.getProperty(i)));
        }

        com.setParticipantes(participantes);

        return com;
    }

    /**
     * Keys are column names that newComunicacionFromCursor must read back under the same names.
     * For example, fechaBaja is stored as fh_baja although SOAP calls it fhBaja.
     */
    public ContentValues getValues(Boolean inReplace) {

        ContentValues cv = new ContentValues();

        if (inReplace)
            cv.put("__sql_insert_or_replace__", true);

        cv.put("id", this.id);
        cv.put("uid", this.uid);
        cv.put("tipo", this.tipo);
        cv.put("titulo", this.titulo);
        // Booleans are stored by SQLite as 1 or 0, which is why the cursor reader compares with 1.
        cv.put("urgente", this.urgente);
        cv.put("reqConfirm", this.reqConfirm);
        cv.put("isConfirm", this.isConfirm);
        cv.put("mensajesNuevos", this.mensajesNuevos);
        // Null dates are left out of the row. If one format call throws, every date column after
        // it is skipped without notice, in the order cerrado, fh_baja, ultModificacion.
        try {
            if (cerrado!=null)
                cv.put("cerrado", DateUtilsComunicaciones.format(this.cerrado));
            if (fechaBaja!=null)
                cv.put("fh_baja", DateUtilsComunicaciones.format(this.fechaBaja));
            if (ultModificacion!=null)
                cv.put("ultModificacion", DateUtilsComunicaciones.format(this.ultModificacion));
        }catch (Exception e){}

        return  cv;
    }

    /**
     * Needs a cursor already positioned on a row that exposes every column read here. The
     * participant list stays null.
     */
    public static Comunicacion newComunicacionFromCursor(Cursor cursor) {

         Comunicacion com = new Comunicacion();

        com.setId(cursor.getInt(cursor.getColumnIndex("id")));
        com.setUid(cursor.getString(cursor.getColumnIndex("uid")));
        com.setTipo(cursor.getInt(cursor.getColumnIndex("tipo")));
        com.setTitulo(cursor.getString(cursor.getColumnIndex("titulo")));
        com.setUrgente(cursor.getInt(cursor.getColumnIndex("urgente"))==1);
        com.setReqConfirm(cursor.getInt(cursor.getColumnIndex("reqConfirm"))==1);
        com.setConfirm(cursor.getInt(cursor.getColumnIndex("isConfirm"))==1);
        com.setMensajesNuevos(cursor.getInt(cursor.getColumnIndex("mensajesNuevos")));
        com.setUltModificacion(DateUtilsComunicaciones.parse(cursor.getString(cursor.getColumnIndex("ultModificacion"))));

        // A null string here means the date was never written, which matches the null checks in
        // getValues.
        String cerrado = cursor.getString(cursor.getColumnIndex("cerrado"));
        if (cerrado != null)
            com.setCerrado(DateUtilsComunicaciones.parse(cerrado));

        String baja = cursor.getString(cursor.getColumnIndex("fh_baja"));
        if (baja != null)
            com.setFechaBaja(DateUtilsComunicaciones.parse(baja));

        return com;
    }


}
