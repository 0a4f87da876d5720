/*
 * Describes an event type and moves it between a TiposEvento row and ContentValues. Instances come
 * from the implicit no-argument constructor and are filled through setters, as newTipoFromCursor
 * does.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

public class TipoEvento {
	public static final String TABLE_NAME = "TiposEvento";
	public static final String ID = "id";
	public static final String NOMBRE = "nombre";
	public static final String COMENTARIO = "comentario";
	public static final String VACACIONES = "vacaciones";
	public static final String CATEGORIA = "categoria";
	public static final String COLOR = "color";
	public static final String ACUMULADOR = "acumulador";
	
	private int id;
	private String nombre;
	private String comentario;
	private int vacaciones;
	private int categoria;
	private String color;
	private String acumulador;
	
	/**
	 * id, nombre, categoria and vacaciones are always written, with the int fields written even
	 * when 0; a null nombre is put as a null value. comentario, color and acumulador are put only
	 * when non-null, so a null in any of those three leaves that column out of the map instead of
	 * setting it to null.
	 */
	public ContentValues getValues(Boolean isSqlInsertOrReplace)
	{
		ContentValues result = new ContentValues();
		if (isSqlInsertOrReplace){
			result.put("__sql_insert_or_replace__", true);
		}
		
		result.put(TipoEvento.ID,this.id);
		result.put(TipoEvento.NOMBRE,this.nombre);
		if(this.comentario != null) result.put(TipoEvento.COMENTARIO,this.comentario);
		if(this.color != null) result.put(TipoEvento.COLOR,this.color);
		result.put(TipoEvento.CATEGORIA,this.categoria);
		result.put(TipoEvento.VACACIONES,this.vacaciones);
		if(this.acumulador != null) result.put(TipoEvento.ACUMULADOR,this.acumulador);
		
		return result;
	}
	
	/**
	 * Reads the same seven columns that getValues can write. The cursor must already be on a row
	 * and must contain all of them, because getColumnIndex gives -1 for an absent column.
	 */
	public static TipoEvento newTipoFromCursor(Cursor cursor)
	{
		TipoEvento result = new TipoEvento();
		result.setId(cursor.getInt(cursor.getColumnIndex(TipoEvento.ID)));
		result.setNombre(cursor.getString(cursor.getColumnIndex(TipoEvento.NOMBRE)));
		result.setVacaciones(cursor.getInt(cursor.getColumnIndex(TipoEvento.VACACIONES)));
		result.setColor(cursor.getString(cursor.getColumnIndex(TipoEvento.COLOR)));
		result.setComentario(cursor.getString(cursor.getColumnIndex(TipoEvento.COMENTARIO)));
		result.setCategoria(cursor.getInt(cursor.getColumnIndex(TipoEvento.CATEGORIA)));
		result.setAcumulador(cursor.getString(cursor.getColumnIndex(TipoEvento.ACUMULADOR)));
		
		return result;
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

	public String getComentario() {
		return comentario;
	}

	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public int getVacaciones() {
		return vacaciones;
	}

	public void setVacaciones(int vacaciones) {
		this.vacaciones = vacaciones;
	}

	public int getCategoria() {
		return categoria;
	}

	public void setCategoria(int categoria) {
		this.categoria = categoria;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getAcumulador() {
		return acumulador;
	}

	public void setAcumulador(String acumulador) {
		this.acumulador = acumulador;
	}

}
