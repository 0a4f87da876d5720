package vigilant.com.auxlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

import vigilant.com.auxlib.utils.LogUtils;
import vigilant.com.clases.Model.Cliente;
import vigilant.com.clases.Model.Geozona;
import vigilant.com.clases.Model.Horario;
import vigilant.com.clases.Model.InfoLectura;
import vigilant.com.clases.Model.Lectura;
import vigilant.com.clases.Model.Servidor;
import vigilant.com.clases.Model.TipoABC;
import vigilant.com.clases.Model.TipoEvento;
import vigilant.com.clases.Model.Usuario;

/*
+- Clase creada para tener los metodos y querys que se realizaran en la bdd.
 */
public class CAD {
	private static final String TAG = "CAD";
	static final int VERSION = 19;
	private final SQLiteOpenHelper dbhelper;
	private SQLiteDatabase db;
	private Context context;
	private String user;

	/**
	 ** Operarios_clientes
	 */
	static final class  OperariosCliente {
		static final String TABLE_NAME = "operarios_cliente";
		static final String OPERARIO = "operario";
		static final String CLIENTE = "cliente";
	}
	public static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace__";

	public CAD(Context context, String user) {
		dbhelper = VIGSQLiteHelper.getInstance(context);
		this.context = context;
		this.user = user;
	}

	private long insertOrReplace(ContentValues values, final String table, SQLiteDatabase db) throws SQLException {
		if (db == null)
			db = dbhelper.getWritableDatabase();

		boolean replace = false;
		if (values.containsKey(SQL_INSERT_OR_REPLACE)) {
			replace = values.getAsBoolean(SQL_INSERT_OR_REPLACE);
			values = new ContentValues(values);
			values.remove(SQL_INSERT_OR_REPLACE);
		}

		return replace ? db.replace(table, null, values)
				: db.insert(table, null, values);
	}

	///////////////clientes///////////////////
	//guarda los clientes de la web en la bdd local del telf
	boolean guardarClientes(ArrayList<Cliente> clientes) {
		LogUtils.i(TAG, "Guardando " + clientes.size() + " clientes en la bdd local");
		boolean result = true;
		db = dbhelper.getWritableDatabase();
		try{
			db.execSQL(SQLQuery.DELETE_FROM("Clientes")); //lo primero que se hace es borrar los clientes existentes, luego es que se vuelven cargar  de nuevo
			for (Cliente cliente : clientes)//recorre los clientes recibidos para insertar cada uno
				insertOrReplace(cliente.getValues(true), "Clientes", db);//se inserta o remplaza los valores en la bdd local
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al guardar los clientes: "+e);
			result=false;
		}
		return result;
	}

	boolean guardarGeozonas(ArrayList<Geozona> geozonas) {
		LogUtils.i(TAG, "Guardando " + geozonas.size() + " geozonas en la bdd local");
		boolean result = true;
		db = dbhelper.getWritableDatabase();
		try{
			db.execSQL(SQLQuery.DELETE_FROM("Geozonas"));
			for (Geozona geozona : geozonas)
				insertOrReplace(geozona.getValues(true), "Geozonas", db);
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al guardar los clientes: "+e);
			result=false;
		}
		return result;
	}

	public Geozona getGeozonaPosicion(Location loc) {
		String query="select * from geozonas where ("+loc.getLatitude()+" < norte) and ("+loc.getLatitude()+" > sur) and ("+loc.getLongitude()+" < este) and ("+loc.getLongitude()+" > oeste);";
		db = dbhelper.getWritableDatabase();
		Cursor Q = db.rawQuery(query, null);
		Geozona g=null;
		try {
			if (Q.moveToFirst()) {
				do {
					g = Geozona.newGeozonaFromCursor(Q);
					LogUtils.d(TAG, "Geozona: " + g.getNombre());
				} while (Q.moveToNext());
			}
			else{
				LogUtils.d(TAG, "La zona no existe");}
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al obtener la zona: "+e);
		}finally{Q.close();}
		return g;
	}

	public boolean tieneGeozonaCliente(int idCliente) {
		String query="select * from geozonas where clienteId = " + idCliente;
		db = dbhelper.getWritableDatabase();
		Cursor Q = db.rawQuery(query, null);

		try {
			if (Q.moveToFirst()) {
				return true;
			}
			else{
				return false;
			}
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al obtener la zona: "+e);
		}finally{Q.close();}
		return false;
	}


	///////////////servidores//////////////////////////
	boolean guardarServidores(ArrayList<Servidor> servidores) {
		LogUtils.i(TAG, "Guardando " + servidores.size() + " servidores en la bdd local");
		boolean ok=true;
		db = dbhelper.getWritableDatabase();
		try{
			db.execSQL(SQLQuery.DELETE_FROM("Servidores"));
			for (Servidor servidor: servidores) {
				insertOrReplace(servidor.getValues(true), "Servidores", db);
			}
		}
		catch (SQLException e) {
			ok=false;
			LogUtils.e(TAG, "Error al guardar los servidores: "+e);
		}
		return ok;
	}


	///////////////////Tipos///////////////////
	boolean guardarTiposABC(ArrayList<TipoABC> tiposabc) {
		LogUtils.i(TAG, "Guardando " + (tiposabc.size()+1) + " tipos en la bdd local");
		//borra todos los tipos de las lecturas que existen
		//y luego agrega a la bdd del telf local todos los tipos de abc existentes
		boolean result = true;
		db = dbhelper.getWritableDatabase();
		try{
			db.execSQL(SQLQuery.DELETE_FROM("TiposABC"));
			for (TipoABC tipo : tiposabc)
				insertOrReplace(tipo.getValues(true), "TiposABC", db);
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al guardar los tipos: "+e);
			result=false;
		}
		return result;
	}

	///////////////////Evento///////////////////
	//es para guardar los datos de los tipos de evento
	boolean guardaTiposEvento(ArrayList<TipoEvento> tiposevento) {
		LogUtils.i(TAG, "Guardando " + tiposevento.size() + " tipos de evento en la bdd local");
		//borra todos los tipos de evento que existen
		//y luego agrega a la bdd del telf local todos los tipos de evento existentes
		boolean result = true;
		db = dbhelper.getWritableDatabase();
		try{
			db.execSQL(SQLQuery.DELETE_FROM("TiposEvento"));
			for (TipoEvento tipo : tiposevento)
				insertOrReplace(tipo.getValues(true), "TiposEvento", db);
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al guardar los tipos de evento: "+e);
			result=false;
		}
		return result;
	}
	///////////////////Horario///////////////////
	boolean insertaHorario(Horario horario) {
		boolean result = true;
		db = dbhelper.getWritableDatabase();//se abre la base de datos con el metodo writable para escribir en ella
		try{
			insertOrReplace(horario.getValues(true), "Horarios", db);
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al guardar los tipos: "+e);
			result=false;
		}
		return result;
	}

	/////////////// GET ////////////////////
	public ArrayList<Cliente> getClientes(){
		LogUtils.i(TAG, "Obteniendo clientes de la bdd local");
		ArrayList<Cliente> clientes = new ArrayList<Cliente>();
		try{
			db = dbhelper.getReadableDatabase();//aqui se abre la base de datos con el metodo readable por si hay problemas con el storage no crashee
			Cursor C = db.rawQuery(SQLQuery.SELECT_ALL_FROM_ORDER_BY("Clientes", "nombre"), null);
			while(C.moveToNext()){//este metodo se encuentra en la clase cliente, para de ahi sacar todos los datos del cliente
				clientes.add(Cliente.newClienteFromCursor(C));//crea el cliente con los datos del cursor
			}
			C.close();
		}
		catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "ErrorSQL: \n"+e.getMessage());
		}catch( Exception e){
			LogUtils.e(TAG, "Error: \n"+e.getMessage());
		}
		return clientes;

	}

	public ArrayList<Cliente> getClientesPermiso(){
		LogUtils.i(TAG, "Obteniendo clientes con permiso de la bdd local");
		ArrayList<Cliente> clientes = new ArrayList<Cliente>();
		try{
			db = dbhelper.getReadableDatabase();//aqui se abre la base de datos con el metodo readable por si hay problemas con el storage no crashee
			Cursor C = db.rawQuery(SQLQuery.SELECT_CON_PERMISO_FROM_ORDER_BY("Clientes", "nombre"), null);
			while(C.moveToNext()){//este metodo se encuentra en la clase cliente, para de ahi sacar todos los datos del cliente
				clientes.add(Cliente.newClienteFromCursor(C));//crea el cliente con los datos del cursor
			}
			C.close();
		}
		catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "ErrorSQL: \n"+e.getMessage());
		}catch( Exception e){
			LogUtils.e(TAG, "Error: \n"+e.getMessage());
		}
		return clientes;

	}

	public ArrayList<TipoABC> getTiposABC(){
		LogUtils.i(TAG, "Obteniendo tipos de la bdd local");
		ArrayList<TipoABC> tipos = new ArrayList<TipoABC>();
		try{
			db = dbhelper.getReadableDatabase();
			Cursor C = db.rawQuery(SQLQuery.SELECT_ALL_FROM_ORDER_BY("TiposABC", "id"), null);
			while(C.moveToNext()){
				tipos.add(TipoABC.newTipoFromCursor(C));
			}
			C.close();
		}
		catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "ErrorSQL: \n"+e.getMessage());
		}catch( Exception e){
			LogUtils.e(TAG, "Error: \n"+e.getMessage());
		}
		return tipos;

	}

	public TipoABC getTipoABC( long id){
		LogUtils.i(TAG, "Obteniendo tipos de la bdd local");
		TipoABC tipo = null;
		String query = "select * from TiposABC where id = "+id;
		try{
			db = dbhelper.getReadableDatabase();
			Cursor C = db.rawQuery(query, null);
			while(C.moveToNext()){
				tipo = TipoABC.newTipoFromCursor(C);
			}
			C.close();
		}
		catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "ErrorSQL: \n"+e.getMessage());
		}catch( Exception e){
			LogUtils.e(TAG, "Error: \n"+e.getMessage());
		}
		return tipo;
	}

	public boolean lecturaReciente(long fechaServidor){
		Lectura ultLectura = this.getUltimaLectura(user);
		if(ultLectura != null){
			LogUtils.d(TAG, ultLectura.getFechaLocal()+" - "+ultLectura.getEstado());
			if(ultLectura.getEstado() == 2){
				LogUtils.d(TAG, "El estado es 2");
				return true;
			}
			long limite = Lectura.StringToDateTime(ultLectura.getFechaLocal())+60000L;
			if(limite >= fechaServidor){
				LogUtils.d(TAG, limite+">="+fechaServidor);
				LogUtils.d(TAG, "La lectura ha pasado hace menos de un minuto");
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	//es para conseguir la ultima lectura
	private Lectura getUltimaLectura(String user) {
		db = dbhelper.getWritableDatabase();
		Cursor Q = db.rawQuery(SQLQuery.SELECT_ULTIMA_LECTURA(user), null);
		Lectura ultima = null;
		if (Q.moveToFirst()) {
			do
			{
				ultima = Lectura.newLecturaFromCursor(Q);
				ultima.setId(Q.getInt(Q.getColumnIndex("id")));
			} while (Q.moveToNext());
		}
		// Close cursor to avoid leaks
		Q.close();
		return ultima;

	}

	//es para conseguir la ultima lectura con el id de la operaria
	private Lectura getUltimaLecturaOperario(int idOperario) {
		db = dbhelper.getWritableDatabase();
		Cursor Q = db.rawQuery(SQLQuery.SELECT_ULTIMA_LECTURA_OPERARIO(idOperario), null);
		Lectura ultima = null;
		if (Q.moveToFirst()) {
			do
			{
				ultima = Lectura.newLecturaFromCursor(Q);
				ultima.setId(Q.getInt(Q.getColumnIndex("id")));
			} while (Q.moveToNext());
		}
		// Close cursor to avoid leaks
		Q.close();
		return ultima;

	}

	public long guardaLectura(Lectura lectura) {
		db = dbhelper.getWritableDatabase();//guarda los datos de la lectura en la bdd local, con el getwritabledatabase se abre la bdd del telf para escribir en ella.
		long result = -1;//return id de la fila insertada
		LogUtils.d(TAG, "Antes de guardarse el estado de la lectura es: "+lectura.getEstado());//agrega un mensaje de tipo debug
		ContentValues valores = lectura.getValues(false);
		if(db != null){//si la bdd local existe entonces se hace la insercion para guardar en ella los datos
			try{
				result = insertOrReplace(valores, "Lecturas", db);
				LogUtils.d(TAG, "La nueva lectura tiene la USUARIO: "+result);
			}catch(Exception ex){
				LogUtils.e(TAG, "Error al insertar lectura "+ex.getMessage());
			}
		}else{
			LogUtils.e(TAG, "La base de datos no existe.");
		}
		return result;
	}

	public long guardaLecturaServidor(Lectura lectura) {
		db = dbhelper.getWritableDatabase();//guarda los datos de la lectura en la bdd local, con el getwritabledatabase se abre la bdd del telf para escribir en ella.
		long result = -1;//return id de la fila insertada
		LogUtils.d(TAG, "Antes de guardarse el estado de la lectura es: "+lectura.getEstado());//agrega un mensaje de tipo debug
		ContentValues valores = lectura.getValues(false);
		if(db != null){//si la bdd local existe entonces se hace la insercion para guardar en ella los datos
			try{
				result = insertOrReplace(valores, "Lecturas", db);
				LogUtils.d(TAG, "La nueva lectura tiene la USUARIO: "+result);
			}catch(Exception ex){
				LogUtils.e(TAG, "Error al insertar lectura "+ex.getMessage());
			}
		}else{
			LogUtils.e(TAG, "La base de datos no existe.");
		}
		return result;
	}

	//Este método es para borrar las lecturas enviadas del último día que estan en el telef pero cuyo id de servidor no está en la lista recibida.
	public void borraPosiblesRepetidas(String idServidores) {
		db = dbhelper.getWritableDatabase();//con el getwritabledatabase se abre la bdd del telf para escribir en ella.
		if(db != null){
			try{
				ArrayList<String> ids = new ArrayList<String>();
				StringBuilder marcadores = new StringBuilder();
				for (String parte : idServidores.split(",")) {
					String idServidor = parte.trim();
					if (idServidor.isEmpty())
						continue;
					if (marcadores.length() > 0)
						marcadores.append(",");
					marcadores.append("?");
					ids.add(idServidor);
				}
				db.execSQL("delete from lecturas where fechaLocal >= datetime('now', '-1 day') and estado = 1 and idServidor not in ("+marcadores+")", ids.toArray());
			}catch(Exception ex){
				LogUtils.e(TAG, "Error al insertar lectura "+ex.getMessage());
			}
		}else{
			LogUtils.e(TAG, "La base de datos no existe.");
		}
	}


	//Este método es para borrar las lecturas ya enviadas (estado 1) que estan en el telef y guardar las nuevas lecturas.
	public void refrescaLecturas( ArrayList<Lectura> lecturas) {
		db = dbhelper.getWritableDatabase();//con el getwritabledatabase se abre la bdd del telf para escribir en ella.
		if(db != null){
			try{
				db.execSQL("delete from lecturas where estado = 1");
				for (Lectura lectura : lecturas) {
					guardaLectura(lectura);
				}
			}catch(Exception ex){
				LogUtils.e(TAG, "Error al insertar lectura "+ex.getMessage());
			}
		}else{
			LogUtils.e(TAG, "La base de datos no existe.");
		}
	}

	//Este método actualiza las fechas de la lectura; si la fecha viene vacía pone la lectura en estado 0.
	public void insertaFechaLectura(long idLectura, String fechaGMT, String fecha) {
		db = dbhelper.getWritableDatabase();//con el getwritabledatabase se abre la bdd del telf para escribir en ella.
		if(!fecha.equals("")) {
			db.execSQL(SQLQuery.UPDATE_LECTURA_WHEREID(idLectura, fechaGMT, fecha));
		}else{
			db.execSQL(SQLQuery.UPDATE_ESTADOLECTURAS(Lectura.Estado.PENDIENTE, idLectura, -1));
		}
	}

	//es para enviar una lectura que se ha metido recientemente y cambiar su estado
	public void enviaLectura(long id)
	{
		db = dbhelper.getWritableDatabase();
		String query = SQLQuery.SELECT_LECTURA_WHEREID(id);
		Cursor C = db.rawQuery(query, null);
		if(C.moveToFirst())
		{
			Lectura lectura = Lectura.newLecturaFromCursor(C);//Recoge los datos de la lectura de la bdd local de telf para despues enviarla hacia la web
			WebService ws = new WebService(context, Sesion.GetInstance(context));//esto es para hacer la conexion con la web
			LogUtils.d(TAG, "El estado de la lectura "+id+" antes del envio era de "+lectura.getEstado());
			int result = ws.enviaLectura(lectura);//esto lo que hace es mandar la lectura que se guardo antes en la bdd local del telf hacia la web con el metodo enviaLectura que se encuentra en la clase webservice
			switch(result){
			case -2://error de login
				db.execSQL(SQLQuery.UPDATE_ESTADOLECTURAS(Lectura.Estado.INCORRECTA, id, -1));//update estadolectura sirve para cambiar el estado de la lectura cuando se envia
				LogUtils.d(TAG, "El estado de la lectura "+id+" ahora es -1");
				break;
			case -1://esto es para cuando sucede un error
			case 0://esto es para cuando sucede un error
				break;
			default://la lectura se mando correctamente: se pone el estado en 1 y se guarda el id devuelto por el servidor
				db.execSQL(SQLQuery.UPDATE_ESTADOLECTURAS(Lectura.Estado.CORRECTA, id, result));
				LogUtils.d(TAG, "El estado de la lectura "+id+" ahora es 1");
				break;
			}
		}

		C.close();
	}

	//Recoge las lecturas que no se han enviado aun y se vuelve a intentar enviarlas
	public void recorreLecturas()
	{
		db = dbhelper.getWritableDatabase();
		String query = SQLQuery.SELECT_LECTURAS_NOENVIADAS;
		Cursor C = db.rawQuery(query, null);
		WebService ws = new WebService(context, Sesion.GetInstance(context));
		if(C.moveToFirst()) {//pasa todos los campos
			do
			{
				Lectura lectura = Lectura.newLecturaFromCursor(C);
				long id = lectura.getId();
				LogUtils.d(TAG, "El estado de la lectura "+id+" antes del envio era de "+lectura.getEstado());
				int result = ws.enviaLectura(lectura);
				switch(result){
				case -2:
					db.execSQL(SQLQuery.UPDATE_ESTADOLECTURAS(Lectura.Estado.INCORRECTA, id, -1));
					LogUtils.d(TAG, "El estado de la lectura "+id+" ahora es -1");
					break;
				case -1:
				case 0:
					break;
				default:
					db.execSQL(SQLQuery.UPDATE_ESTADOLECTURAS(Lectura.Estado.CORRECTA, id, result));
					LogUtils.d(TAG, "El estado de la lectura "+id+" ahora es 1");
					break;
				}
			} while (C.moveToNext());
		}

		C.close();
	}


	//retorna una coleccion de lecturas con fecha
	public ArrayList<Lectura> getLecturasFechaTipo(String f, long tipo, int idOperario) {
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		db = dbhelper.getWritableDatabase();
		String s = "SELECT * FROM lecturas WHERE DATE(fechaLocal) = DATE(?) and status = "+tipo+" and idOperario = "+idOperario+" ORDER BY fechaLocal ASC;";

		Cursor C = db.rawQuery(s, new String[]{f});

		if (C.moveToFirst()) {
			do {
				Lectura lect = Lectura.newLecturaFromCursor(C);
				lecturas.add(lect);
			} while (C.moveToNext());
		}

		C.close();
		return lecturas;
	}

	//retorna una coleccion de lecturas con fecha
	public ArrayList<Lectura> getLecturasFecha(String f, int idOperario) {
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		db = dbhelper.getWritableDatabase();
		String s = "SELECT * FROM lecturas WHERE DATE(fechaLocal) = DATE(?)  and idOperario = "+idOperario+" ORDER BY fechaLocal ASC;";

		Cursor C = db.rawQuery(s, new String[]{f});

		if (C.moveToFirst()) {
			do {
				Lectura lect = Lectura.newLecturaFromCursor(C);
				lecturas.add(lect);
			} while (C.moveToNext());
		}

		C.close();
		return lecturas;
	}


	//es para calcular el numero de lecturas que estan pendientes
	public int countLecturasPendientes()
	{
		db = dbhelper.getWritableDatabase();
		String query = SQLQuery.COUNT_LECTURAS_NOENVIADAS;
		Cursor C = db.rawQuery(query, null);

		int result = 0;
		if(C.moveToFirst())
			do
			{
				result = C.getInt(0);
			} while (C.moveToNext());

		C.close();
		return result;
	}


	//Recibe el idoperario (el idguarda)
	public ArrayList<InfoLectura> getInfoLecturas(int idOperario){
		LogUtils.i(TAG, "Obteniendo informacion sobre lecturas del OP: "+ idOperario + " en la bdd local");
		ArrayList<InfoLectura> infolecturas = new ArrayList<>();
		try {
			db = dbhelper.getReadableDatabase();
			Cursor C = db.rawQuery(SQLQuery.SELECT_INFOLECTURAS(idOperario), null);
			if (C.moveToFirst()) {
				do {
					InfoLectura lect = InfoLectura.newLecturaFromCursor(C, context);//se crea una lectura obteniendolo de un cursor donde se muestra todo lo que devuelve el SQL
					infolecturas.add(lect);//agrega la lectura al arrayList de lecturas
				} while (C.moveToNext());
			}
			// Close cursor to avoid leaks
			C.close();
		}
		catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "ErrorSQL: \n"+e.getMessage());
		}catch( Exception e){
			LogUtils.e(TAG, "Error: \n"+e.getMessage());
		}
		return infolecturas;

	}


	public String getFechaUltLectura(){
		String fecha = "";
		db = dbhelper.getWritableDatabase();//se abre la bdd del telf para poder leer en ella.

		Cursor C = db.rawQuery(SQLQuery.SELECT_ULTIMA_LECTURA(user), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					Lectura ult = Lectura.newLecturaFromCursor(C);//se recoge cada uno de los datos
					fecha = ult.getFechaLocal();
				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "El operario "+user+" no tiene ningún cliente activo o el cliente ya no existe");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener el cliente los tipos: "+e);
		}finally{C.close();}
		return fecha;
	}


	public Lectura getUltLectura(){
		Lectura ult = null;
		db = dbhelper.getWritableDatabase();//se abre la bdd del telf para poder leer en ella.

		Cursor C = db.rawQuery(SQLQuery.SELECT_ULTIMA_LECTURA(user), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					ult = Lectura.newLecturaFromCursor(C);//se recoge cada uno de los datos
				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "El operario "+user+" no tiene ningún cliente activo o el cliente ya no existe");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener el cliente los tipos: "+e);
		}finally{C.close();}
		return ult;
	}


	public boolean seHaFichadoYa(long guardiaId, String fecha){
		boolean fichado = false;
		db = dbhelper.getReadableDatabase();//con el getreadabledatabase se abre la bdd del telf para poder leer en ella.

		Cursor C = db.rawQuery(SQLQuery.SELECT_ULTIMA_LECTURA_FECHA(guardiaId, fecha), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					fichado = true;
				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "No hay ninguna lectura dentro del margen");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener la ultima lectura dentro del margen: "+e);
		}finally{C.close();}
		return fichado;
	}


	public Cliente getClienteActivo(int operarioId, String alturaFecha, int minutos, boolean esAdministrador) throws NullPointerException{
		//es para ver que obra se quiere fichar
		Cliente cliente = null;
		db = dbhelper.getWritableDatabase();//se abre la bdd del telf para poder leer en ella.

		Cursor C = db.rawQuery(SQLQuery.SELECT_CLIENTE_ACTIVO_FECHA(operarioId, alturaFecha, minutos), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					if (esAdministrador || (C.getString(1) != null && C.getString(1).equals("E"))) {
						int clienteId = C.getInt(0);

						cliente = getCliente(clienteId);
						LogUtils.d(TAG, "Cliente activo: " + clienteId + " para el operario " + operarioId);
					}

				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "El operario "+operarioId+" no tiene ningún cliente activo o el cliente ya no existe");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener el cliente los tipos: "+e);
		}finally{C.close();}
		return cliente;
	}

	public Cliente getCliente(int clienteId) {
		Cliente cliente = null;
		db = dbhelper.getWritableDatabase();

		Cursor C = db.rawQuery(SQLQuery.SELECT_CLIENTE(clienteId), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					cliente = Cliente.newClienteFromCursor(C);
					LogUtils.d(TAG, "Cliente: " + cliente.getNombre());

				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "El cliente no existe");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener el cliente los tipos: "+e);
		}finally{C.close();}
		return cliente;
	}

	//es para obtener el servidor a partir de su ip
	public Servidor getServidorIp(String ip) {
		Servidor servidor = null;
		db = dbhelper.getWritableDatabase();

		Cursor C = db.rawQuery(SQLQuery.SELECT_SERVIDOR_IP(ip), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					servidor = Servidor.newServidorFromCursor(C);
					LogUtils.d(TAG, "Servidor: " + servidor.getDominio());

				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "La ip no existe");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener el sel servidor: "+e);
		}finally{C.close();}
		return servidor;
	}


	public Horario getHorario(int guardiaId, String hoy) {
		Horario horario = null;
		db = dbhelper.getWritableDatabase();

		Cursor C = db.rawQuery(SQLQuery.SELECT_HORARIO(guardiaId, hoy), null);

		try{
			if(C.moveToFirst()){//pasa todos los campos
				do{
					horario = Horario.newHorarioFromCursor(C);
					LogUtils.d(TAG, "Horario: " + horario.getNombreTurno());

				}while (C.moveToNext());

			}else{
				LogUtils.d(TAG, "El horario no existe");
			}
		}catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "Error al obtener el horario del trabajador: "+e);
		}finally{
			C.close();
		}
		return horario;
	}

	///////////////////USUARIO///////////////////
	public boolean guardarUsuario(Usuario usuario) {
		LogUtils.i(TAG, "Guardando usuario "+usuario.getUsuario()+" en el teléfono.");
		boolean result = true;
		db = dbhelper.getWritableDatabase();//se abre la base de datos con el metodo writable para escribir en ella
		try{//se guarda el usuario en la bdd local
			this.db.execSQL(SQLQuery.GUARDAR_USUARIO(usuario));
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al guardar el usuario: "+e);
			result=false;
		}
		return result;
	}

	public boolean existeUsuario(Usuario usuario) {
		LogUtils.i(TAG, "Guardando usuario "+usuario.getUsuario()+" en el teléfono.");
		boolean result = true;
		db = dbhelper.getWritableDatabase();//se abre la base de datos con el metodo writable para escribir en ella
		try{
			Cursor Q = this.db.rawQuery(SQLQuery.COMPROBAR_USUARIO(usuario), null);
			result = Q.moveToFirst();
			Q.close();
		}
		catch( SQLException e){
			LogUtils.e(TAG, "Error al obtener el usuario: "+e);
			result = false;
		}
		return result;
	}

	public ArrayList<TipoEvento> getTiposEvento(int categoria){
		LogUtils.i(TAG, "Obteniendo tiposEvento de la bdd local");
		ArrayList<TipoEvento> list = new ArrayList<TipoEvento>();
		try{
			db = dbhelper.getReadableDatabase();
			Cursor C = db.rawQuery(SQLQuery.SELECT_TIPOEVENTO_CATEGORIA(categoria), null);
			while(C.moveToNext()){
				list.add(TipoEvento.newTipoFromCursor(C));
			}
			C.close();
		}
		catch( SQLException e){
			// Report problem (It's all we can do!)
			LogUtils.e(TAG, "ErrorSQL: \n"+e.getMessage());
		}catch( Exception e){
			LogUtils.e(TAG, "Error: \n"+e.getMessage());
		}
		return list;

	}

	public boolean compruebaFichajeSalida(int idUsuario, String hoy) {
		/*--------OBTENER LECTURAS--------*/
		ArrayList<Lectura> lecturas = getLecturasFecha(hoy, idUsuario);
		if(lecturas.size() > 0 &&
				lecturas.size() % 2 == 0)
			return true;

		return false;
	}

	public boolean compruebaFichajeComida(int idUsuario, String hoy) {
		/*--------OBTENER LECTURAS--------*/
		ArrayList<Lectura> lecturas = getLecturasFecha(hoy, idUsuario);
		if(lecturas == null || lecturas.size() <= 0)
			return true;
		for(Lectura l : lecturas)
			if(l.getStatus() == 1)
				return true;

		return false;
	}
}
