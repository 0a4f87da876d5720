/*
 * Holds a client row (id, name, permiso) and converts it to and from database ContentValues,
 * SQLite cursors and ksoap2 SoapObject replies, with column and property names shared through the
 * constants.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

import org.ksoap2.serialization.SoapObject;

@SuppressWarnings("FieldCanBeLocal")
public class Cliente {
    public static final String TABLE_NAME ="Clientes";
    public static final String ID ="id";
    public static final String NOMBRE ="nombre";
    public static final String PERMISO ="permiso";

    private int id;
    private String nombre;
    private int permiso;

    public Cliente(int id, String nombre, int permiso) {
        this.id = id;
        this.nombre = nombre;
        this.permiso = permiso;
    }

    public ContentValues getValues(Boolean replace){
        ContentValues cv = new ContentValues();
        // Only an id above zero and a non-null name are put, while permiso is always written, so 0
        // is stored as 0. With replace true, a marker key is added beside the columns.
        if (replace) cv.put("__sql_insert_or_replace__",true);
        if (id>0) cv.put(ID, id);
        if (nombre!=null) cv.put(NOMBRE, nombre);
        cv.put(PERMISO, permiso);
        return cv;
    }

    public static Cliente newClienteFromCursor(Cursor cursor){
        // Reads by column name, so the cursor must carry id, nombre and permiso.
        return new Cliente(cursor.getInt(cursor.getColumnIndex(ID)), cursor.getString(cursor.getColumnIndex(NOMBRE)), cursor.getInt(cursor.getColumnIndex(PERMISO)));
    }

    public static Cliente newClienteFromSoapObject(SoapObject object) {
        // Integer.parseInt throws NumberFormatException if id or permiso is not a plain integer.
        return new Cliente(Integer.parseInt(object.getProperty(ID).toString()), object.getProperty(NOMBRE).toString(), Integer.parseInt(object.getProperty(PERMISO).toString()));
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }

    public int getId() {
        return id;
    }

    public int getPermiso() {
        return permiso;
    }

    public void setPermiso(int permiso) {
        this.permiso = permiso;
    }
}
