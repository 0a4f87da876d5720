/*
 * Describes one ABC type by id, name, presence flag, maximum and times per day, and converts it
 * between a TiposABC row, ContentValues and a SOAP object. getValues uses sentinel checks, so the
 * map it returns carries only the columns whose values pass them.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

import org.ksoap2.serialization.SoapObject;

public class TipoABC {

	public static final String TABLE_NAME = "TiposABC";
	public static final String ID = "id";
	public static final String NOMBRE = "nombre";
	public static final String ES_PRESENCIA = "espresencia";
	public static final String MAXIMO = "maximo";
	public static final String VECES_DIA = "veces_dia";

	private long id;
	private String nombre;
	private int esPresencia;
	private double maximo;
	private int veces_dia;

	public TipoABC(long id, String nombre, int esPresencia, double maximo, int veces_dia) {
		super();
		this.id = id;
		this.nombre = nombre;
		this.esPresencia = esPresencia;
		this.maximo = maximo;
		this.veces_dia = veces_dia;
	}

	/**
	 * id is always written. nombre is written only when non-null, esPresencia only when 0 or more,
	 * and maximo and veces_dia only when above 0. For example, (5, null, -1, 0.0, 2) yields just
	 * ID 5 and VECES_DIA 2, plus the marker entry when requested.
	 */
	public ContentValues getValues(Boolean isSqlInsertOrReplace) {
		ContentValues result = new ContentValues();

		if (isSqlInsertOrReplace) {
			result.put("__sql_insert_or_replace__", true);
		}
		result.put(TipoABC.ID, this.id);

		if (this.nombre != null) {
			result.put(TipoABC.NOMBRE, this.nombre);
		}

		if(this.esPresencia > -1) {
			result.put(TipoABC.ES_PRESENCIA, this.esPresencia);
		}
		if(this.maximo > 0) {
			result.put(TipoABC.MAXIMO, this.maximo);
		}
		if(this.veces_dia > 0) {
			result.put(TipoABC.VECES_DIA, this.veces_dia);
		}

		return result;
	}

	/**
	 * Lee la fila actual del cursor, que ya debe estar posicionado
	 */
	public static TipoABC newTipoFromCursor(Cursor cursor) {
		return new TipoABC(
				cursor.getInt(cursor.getColumnIndex(TipoABC.ID)),
				cursor.getString(cursor.getColumnIndex(TipoABC.NOMBRE)),
				cursor.getInt(cursor.getColumnIndex(TipoABC.ES_PRESENCIA)),
				cursor.getDouble(cursor.getColumnIndex(TipoABC.MAXIMO)),
				cursor.getInt(cursor.getColumnIndex(TipoABC.VECES_DIA))
		);
	}

	public static TipoABC newTipoFromSoapObject(SoapObject object) {
		// Integer.parseInt reads id into a long field, so an id beyond the int range throws
		// NumberFormatException, as does any non-numeric property.
		return new TipoABC(
				Integer.parseInt(object.getProperty("id").toString()),
				object.getProperty("nombre").toString(),
				Integer.parseInt(object.getProperty("espresencia").toString()),
				Double.parseDouble(object.getProperty("maximo").toString()),
				Integer.parseInt(object.getProperty("veces_dia").toString())
		);
	}

	public String getNombre() {
		return nombre;
	}

	/**
	 * For id 12 and nombre "Ronda" this gives "12 - Ronda".
	 */
	public String getIdNombre(){
		return id + " - " + nombre;
	}

	@Override
	public String toString() {
		return nombre;
	}

	public Long getId() {
		return id;
	}

	public double getMaximo() {
		return maximo;
	}

	public void setMaximo(double maximo) {
		this.maximo = maximo;
	}

	public int getVeces_dia() {
		return veces_dia;
	}

	public void setVeces_dia(int veces_dia) {
		this.veces_dia = veces_dia;
	}
}
