package vigilant.com.comunicaciones;

import android.content.ContentValues;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A user taking part in communications: an app operator (tipo Comunicacion.TIPO_USUARIO_APP) or
 * another kind of user such as "A". Serializable because it travels inside Comunicacion's
 * participant list.
 */
public class Comunicacion_Usuario implements Serializable {

    public static String TABLE_NAME = "comunicaciones_usuarios";
    public int id;
    public String tipo;
    public String nombre;

    public Comunicacion_Usuario() {
    }

    public Comunicacion_Usuario(int id, String tipo, String nombre) {
        this.id = id;
        this.tipo = tipo;
        this.nombre = nombre;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * id must be integer text; tipo and nombre are required, read the same way as a message's
     * autor.
     */
    public static Comunicacion_Usuario newUsuarioFromSoapObject(SoapObject so) {

        Comunicacion_Usuario u = new Comunicacion_Usuario();
        u.setId(Integer.parseInt(so.getPropertyAsString("id")));
        u.setTipo(so.getPropertyAsString("tipo"));
        u.setNombre(so.getPropertyAsString("nombre"));

        return u;
    }

    public ContentValues getValues(boolean insertOrReplace) {

        ContentValues cv = new ContentValues();

        if (insertOrReplace)
            cv.put("__sql_insert_or_replace__", true);

        cv.put("id", this.id);
        cv.put("tipo", this.tipo);
        cv.put("nombre", this.nombre);

        return cv;
    }

    /**
     * Two users are the same when id and tipo match; the name is not compared, so callers can
     * look themselves up with new Comunicacion_Usuario(uid, TIPO_USUARIO_APP, "").
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Comunicacion_Usuario)) return false;
        Comunicacion_Usuario otro = (Comunicacion_Usuario) o;
        return id == otro.id && (tipo == null ? otro.tipo == null : tipo.equals(otro.tipo));
    }

    @Override
    public int hashCode() {
        return 31 * id + (tipo == null ? 0 : tipo.hashCode());
    }
}
