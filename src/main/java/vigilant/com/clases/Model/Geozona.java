/*
 * Holds a named geozone record with four double values labelled norte, sur, este and oeste, plus
 * the id of its client. It moves that record between ksoap2 SoapObject replies, SQLite cursors and
 * ContentValues using the column constants. Besides that mapping, the class only keeps state
 * through getters and setters.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

import org.ksoap2.serialization.SoapObject;

@SuppressWarnings("FieldCanBeLocal")
public class Geozona {
    public static final String TABLE_NAME ="Geozonas";
    public static final String ID ="id";
    public static final String NOMBRE ="nombre";
    public static final String NORTE ="norte";
    public static final String SUR ="sur";
    public static final String ESTE ="este";
    public static final String OESTE ="oeste";
    /**
     * The column is clienteId while the Java field is cliente, so cursors and SOAP replies must
     * use clienteId.
     */
    public static final String CLIENTE ="clienteId";

    private String nombre;
    private double norte;
    private double sur;
    private double este;
    private double oeste;
    private int id, cliente;

    public Geozona(int id, String nombre, double norte, double sur, double este, double oeste, int cliente) {
        this.id = id;
        this.nombre = nombre;
        this.norte = norte;
        this.sur = sur;
        this.este = este;
        this.oeste = oeste;
        this.cliente = cliente;
    }

    public static Geozona newGeozonaFromCursor(Cursor cursor){
        // Lookup is by column name, so the cursor needs all seven columns.
        return new Geozona(cursor.getInt(cursor.getColumnIndex(ID)), cursor.getString(cursor.getColumnIndex(NOMBRE)),
                cursor.getDouble(cursor.getColumnIndex(NORTE)),  cursor.getDouble(cursor.getColumnIndex(SUR)),  cursor.getDouble(cursor.getColumnIndex(ESTE)),  cursor.getDouble(cursor.getColumnIndex(OESTE)),  cursor.getInt(cursor.getColumnIndex(CLIENTE)));
    }

    public static Geozona newGeozonaFromSoapObject(SoapObject object) {
        // Double.parseDouble always reads a dot as the decimal point whatever the device locale,
        // so a value such as 40.41 parses the same everywhere, while a comma throws
        // NumberFormatException.
        return new Geozona(Integer.parseInt(object.getProperty(ID).toString()), object.getProperty(NOMBRE).toString(), Double.parseDouble(object.getProperty(NORTE).toString()),
        Double.parseDouble(object.getProperty(SUR).toString()), Double.parseDouble(object.getProperty(ESTE).toString()),Double.parseDouble(object.getProperty(OESTE).toString()), Integer.parseInt(object.getProperty(CLIENTE).toString()));
    }

    public ContentValues getValues(Boolean replace){
        ContentValues cv = new ContentValues();
        // With replace true, a marker key travels along with the columns.
        if (replace) cv.put("__sql_insert_or_replace__",true);
        // id and cliente are put only when above zero and nombre only when non-null, so a record
        // built with 0 for either leaves that column out. The four coordinates are always written,
        // 0.0 included.
        if (id>0) cv.put(ID, id);
        if (nombre!=null) cv.put(NOMBRE, nombre);
        cv.put(NORTE, norte);
        cv.put(SUR, sur);
        cv.put(ESTE, este);
        cv.put(OESTE, oeste);
        if(cliente>0) cv.put(CLIENTE, cliente);
        return cv;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public double getNorte() {
        return norte;
    }

    public void setNorte(double norte) {
        this.norte = norte;
    }

    public double getSur() {
        return sur;
    }

    public void setSur(double sur) {
        this.sur = sur;
    }

    public double getEste() {
        return este;
    }

    public void setEste(double este) {
        this.este = este;
    }

    public double getOeste() {
        return oeste;
    }

    public void setOeste(double oeste) {
        this.oeste = oeste;
    }

    public int getCliente() {
        return cliente;
    }

    public void setCliente(int cliente) {
        this.cliente = cliente;
    }
}
