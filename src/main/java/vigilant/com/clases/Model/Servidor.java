/*
 * Holds a server's ip and dominio and copies them to a Servidores row map, or builds them from a
 * positioned cursor or from a SOAP object with "ip" and "dominio" properties.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

import org.ksoap2.serialization.SoapObject;

public class Servidor {

	public static final String TABLE_NAME = "Servidores";
	public static final String IP = "ip";
	public static final String DOMINIO = "dominio";
	
	private String dominio;
	private String ip;
	
	

	public Servidor(String ip, String dominio) {
		super();
		this.ip = ip;
		this.dominio = dominio;
	}
	
	/**
	 * When the flag is true, the "__sql_insert_or_replace__" entry is added beside the two
	 * columns. A null field is put as a null value rather than left out.
	 */
	public ContentValues getValues(Boolean isSqlInsertOrReplace)
	{
		ContentValues result = new ContentValues();
		
		if (isSqlInsertOrReplace){
			result.put("__sql_insert_or_replace__", true);
		}
		result.put(Servidor.IP,this.ip);
		result.put(Servidor.DOMINIO,this.dominio);
		
		return result;
	}
	
	/**
	 * Lee la fila actual del cursor, que ya debe estar posicionado
	 */
	public static Servidor newServidorFromCursor(Cursor cursor)
	{
		return new Servidor(
				cursor.getString(cursor.getColumnIndex(Servidor.IP)),
				cursor.getString(cursor.getColumnIndex(Servidor.DOMINIO)));
	}

	public static Servidor newServidorFromSoapObject(SoapObject object)
	{
		return new Servidor(
				object.getProperty("ip").toString(),
				object.getProperty("dominio").toString()
				);
	}

	public String getDominio() {
		return dominio;
	}

	public String getIp() {
		return ip;
	}
}
