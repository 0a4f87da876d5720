/*
 * Holds a user name and password and turns them into a Usuarios row map; toString returns the user
 * name.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;

public class Usuario {

	public static final String TABLE_NAME = "Usuarios";
	public static final String USUARIO = "usuario";
	public static final String PASSWORD = "password";
	
	private String usuario;
	private String password;
	



	public Usuario(String usuario, String password) {
		super();
		this.usuario = usuario;
		this.password = password;
	}
	
	/**
	 * Each field is put only when non-null, so when both are null the map holds at most the
	 * "__sql_insert_or_replace__" entry.
	 */
	public ContentValues getValues(Boolean isSqlInsertOrReplace)
	{
		ContentValues result = new ContentValues();
		
		if (isSqlInsertOrReplace){
			result.put("__sql_insert_or_replace__", true);
		}
		
		if(this.usuario != null) result.put(Usuario.USUARIO,this.usuario);
		if(this.password != null) result.put(Usuario.PASSWORD,this.password);

		
		return result;
	}

	public String getPassword() {
		return password;
	}
	
	@Override
	public String toString() {
		return usuario;
	}

	public String getUsuario() {
		return usuario;
	}
}
