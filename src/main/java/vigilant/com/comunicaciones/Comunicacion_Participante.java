/*
 * Links one user to a communication with a role, an inclusion date and an optional confirmation
 * date. The class converts between SOAP, a row for the comunicaciones_participantes table and a
 * cursor. Comunicacion builds its participant list through newParticipanteFromSoapObject, one call
 * per child element.
 */
package vigilant.com.comunicaciones;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.ksoap2.serialization.SoapObject;

/**
 * Must stay Serializable because Comunicacion, which is passed between screens, holds a list of
 * these.
 */
public class Comunicacion_Participante implements Serializable{

    public static String TABLE_NAME= "comunicaciones_participantes";
    public int rol;
    public Comunicacion_Usuario usuario;
    public DateTime fhInc;
    /**
     * null means the participant has not confirmed. Every reader and writer here keeps that
     * meaning by skipping the value when it is absent.
     */
    public DateTime fhConf = null;

    public Comunicacion_Participante() {
    }

    public Comunicacion_Participante(int rol, Comunicacion_Usuario usuario, DateTime fhInc) {
        this.rol = rol;
        this.usuario = usuario;
        this.fhInc = fhInc;
    }

    public Comunicacion_Participante(int rol, Comunicacion_Usuario usuario, DateTime fhInc, DateTime fhConf) {
        this.rol = rol;
        this.usuario = usuario;
        this.fhInc = fhInc;
        this.fhConf = fhConf;
    }

    public int getRol() {
        return rol;
    }

    public void setRol(int rol) {
        this.rol = rol;
    }

    public Comunicacion_Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Comunicacion_Usuario usuario) {
        this.usuario = usuario;
    }

    public DateTime getFhInc() { return fhInc; }

    public void setFhInc(DateTime fhInc) { this.fhInc = fhInc; }

    public DateTime getFhConf() { return fhConf; }

    public void setFhConf(DateTime fechaConf) { this.fhConf = fechaConf; }

    public static Comunicacion_Participante newParticipanteFromSoapObject(SoapObject so) {

        Comunicacion_Participante p = new Comunicacion_Participante();
        p.setRol(Integer.parseInt(so.getPropertyAsString("rol")));

        // If fhInc cannot be read or parsed, the exception is swallowed and fhInc stays null,
        // while the rest of the participant still loads.
        try {
            p.setFhInc(DateUtilsComunicaciones.parseFromDotNet(so.getPropertyAsString("fhInc")));
        }catch (Exception e){}

        if (so.getProperty("fhConf")!= null){
            try {
                p.setFhConf(DateUtilsComunicaciones.parseFromDotNet(so.getPropertyAsString("fhConf")));
            }catch (Exception e){}
        }
        p.setUsuario(Comunicacion_Usuario.newUsuarioFromSoapObject((SoapObject) so.getProperty("participante")));

        return p;
    }

    /**
     * usuario must be set, because its id and tipo become the user columns. The row does not
     * identify the communication itself.
     */
    public ContentValues getValues(boolean insertOrReplace) {

        ContentValues cv = new ContentValues();

        if (insertOrReplace)
            cv.put("__sql_insert_or_replace__",true);

        cv.put("rol",this.rol);
        cv.put("usuario_id",this.usuario.getId());
        cv.put("tipo_usuario" ,this.usuario.getTipo());

        // A failure formatting fhInc only drops that column. fhConf is written only when it is
        // present.
        try {
            cv.put("fhInc" ,DateUtilsComunicaciones.format(this.fhInc));
        }catch (Exception e ){}

        if (fhConf!=null){
            try {
                cv.put("fhConf" , DateUtilsComunicaciones.format(this.fhConf));
            }catch (Exception e ){}
        }

        return cv;
    }

    /**
     * Expects a nombre column that getValues never stores, so the cursor must come from a query
     * that provides it.
     */
    public static Comunicacion_Participante newParticipanteFromCursor(Cursor cursor) {

        Comunicacion_Participante p = new Comunicacion_Participante();
        Comunicacion_Usuario u  = new Comunicacion_Usuario();

        u.setId(cursor.getInt(cursor.getColumnIndex("usuario_id")));
        u.setTipo(cursor.getString(cursor.getColumnIndex("tipo_usuario")));
        u.setNombre(cursor.getString(cursor.getColumnIndex("nombre")));

        p.setUsuario(u);

        p.setRol(cursor.getInt(cursor.getColumnIndex("rol")));

        p.setFhInc(DateUtilsComunicaciones.parse(cursor.getString(cursor.getColumnIndex("fhInc"))));

        String fhConfTxt = cursor.getString(cursor.getColumnIndex("fhConf"));
        if (fhConfTxt!=null)
            p.setFhConf(DateUtilsComunicaciones.parse(fhConfTxt));

        return p;
    }
}
