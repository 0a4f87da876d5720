/*
 * Models one reading as a mutable record and converts it between three forms: a SQLite row read
 * from a positioned Cursor, a ContentValues map for writing that row, and a ksoap2 SoapObject from
 * a web service. The string constants name the table and its columns, and both getValues and
 * newLecturaFromCursor use them. Each conversion fills a different subset of fields, so a Lectura
 * built one way and then saved or read another way does not carry every value across.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Lectura {
	
	/**
	 * Values for the estado field: 1, 0 and -1. newLecturaFromSoapObject sets CORRECTA on every
	 * object it builds.
	 */
	public static final class Estado {
		public static final int CORRECTA = 1;
		public static final int PENDIENTE = 0;
		public static final int INCORRECTA = -1;
	}

	public static final String TABLE_NAME = "Lecturas";
	public static final String ID = "id";
	public static final String OPERARIO = "idOperario";
	public static final String CLIENTE = "idCliente";
	public static final String FECHA_LOCAL = "fechaLocal";
	public static final String FECHA_GMT = "fechaGMT";
	public static final String LATITUD = "latitud";
	public static final String LONGITUD = "longitud";
	public static final String USUARIO = "usuario";
	public static final String STATUS = "status";
	public static final String ESTADO = "estado";
	public static final String ISGPS = "isGPS";
	public static final String OBSERVACIONES = "observaciones";
	public static final String TIPO = "tipo";
	public static final String LECTOR_ID = "lector_id";
	public static final String NOMBRELECTOR = "nombreLector";
	public static final String ID_SERVIDOR = "idServidor";
	public static final String FOTO = "foto";


	/**
	 * getValues never writes this field, and it is read back through getInt and setId(int), so
	 * only values in the int range round-trip.
	 */
	private long id;
	private long idOperario;
	private long idCliente;
	private String fechaLocal;
	private String fechaGMT;
	private double latitud;
	private double longitud;
	private String usuario;
	private long status;
	private int estado;
	private boolean isGps;
	private String observaciones;
	private String tipo;
	private long lector_id;
	private String nombreLector;
	/**
	 * Written by getValues and set from the SOAP "idServidor" property, but newLecturaFromCursor
	 * does not read it, so it is 0 on objects loaded from a cursor.
	 */
	private long idServidor;
	/**
	 * Has no column constant. Only newLecturaFromSoapObject sets it, and getValues does not write
	 * it.
	 */
	private int validado;
	private String foto;


	public Lectura(){}

	/**
	 * Leaves lector_id, idServidor and validado at 0, and nombreLector, tipo and foto at null. The
	 * second constructor also sets the two reader fields.
	 */
	public Lectura(long id, long idOperario, long idCliente,
			String fechaLocal, String fechaGMT, double latitud,
			double longitud, String usuario, long status, int estado,
			boolean isGps, String observaciones) {
		super();
		this.id = id;
		this.idOperario = idOperario;
		this.idCliente = idCliente;
		this.fechaLocal = fechaLocal;
		this.fechaGMT = fechaGMT;
		this.latitud = latitud;
		this.longitud = longitud;
		this.usuario = usuario;
		this.status = status;
		this.estado = estado;
		this.isGps = isGps;
		this.observaciones = observaciones;
	}

	public Lectura(long id, long idOperario, long idCliente,
				   String fechaLocal, String fechaGMT, double latitud,
				   double longitud, String usuario, long status, int estado,
				   boolean isGps, String observaciones, long lector_id, String nombreLector) {
		super();
		this.id = id;
		this.idOperario = idOperario;
		this.idCliente = idCliente;
		this.fechaLocal = fechaLocal;
		this.fechaGMT = fechaGMT;
		this.latitud = latitud;
		this.longitud = longitud;
		this.usuario = usuario;
		this.status = status;
		this.estado = estado;
		this.isGps = isGps;
		this.observaciones = observaciones;
		this.lector_id = lector_id;
		this.nombreLector = nombreLector;
	}

	public long getId() {
		return id;
	}

	/**
	 * Takes an int even though the field is a long, so a caller holding a long id must narrow it
	 * first.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public long getIdOperario() {
		return idOperario;
	}

	public void setIdOperario(long idOperario) {
		this.idOperario = idOperario;
	}

	public long getIdCliente() {
		return idCliente;
	}

	public void setIdCliente(long idCliente) {
		this.idCliente = idCliente;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getFechaLocal() {
		return fechaLocal;
	}

	public void setFechaLocal(String fechaLocal) {
		this.fechaLocal = fechaLocal;
	}

	public String getFechaGMT() {
		return fechaGMT;
	}

	public void setFechaGMT(String fechaGMT) {
		this.fechaGMT = fechaGMT;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public long getStatus() {
		return status;
	}

	public boolean isGps() {
		return isGps;
	}

	public void setIsGps(boolean isGps) {
		this.isGps = isGps;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public long getLector_id() {
		return lector_id;
	}

	public void setLector_id(long lector_id) {
		this.lector_id = lector_id;
	}

	public String getNombreLector() {
		return nombreLector;
	}

	public void setNombreLector(String nombreLector) {
		this.nombreLector = nombreLector;
	}

	public int getValidado() {
		return validado;
	}

	public void setValidado(int validado) {
		this.validado = validado;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	/**
	 * Builds the Lecturas row from every field except id and validado, and puts null strings as
	 * null values. When the flag is true, an extra "__sql_insert_or_replace__" entry set to true
	 * is added beside the columns. A null argument is unboxed and throws NullPointerException.
	 */
	public ContentValues getValues(Boolean isSqlInsertOrReplace)
	{
		ContentValues result = new ContentValues();
		if (isSqlInsertOrReplace){
			result.put("__sql_insert_or_replace__", true);
		}
		result.put(Lectura.OPERARIO,this.idOperario);
		result.put(Lectura.CLIENTE,this.idCliente);
		result.put(Lectura.FECHA_LOCAL,this.fechaLocal);
		result.put(Lectura.FECHA_GMT,this.fechaGMT);
		result.put(Lectura.LATITUD,this.latitud);
		result.put(Lectura.LONGITUD,this.longitud);
		result.put(Lectura.USUARIO,this.usuario);
		result.put(Lectura.STATUS,this.status);
		result.put(Lectura.ESTADO,this.estado);
		// Put as a Boolean; newLecturaFromCursor counts it as true only when the column reads back
		// as the integer 1.
		result.put(Lectura.ISGPS,this.isGps);
		result.put(Lectura.OBSERVACIONES,this.observaciones);
		result.put(Lectura.TIPO,this.tipo);
		result.put(Lectura.LECTOR_ID,this.lector_id);
		result.put(Lectura.NOMBRELECTOR,this.nombreLector);
		result.put(Lectura.ID_SERVIDOR,this.idServidor);
		result.put(Lectura.FOTO,this.foto);
		return result;
	}

	/**
	 * Lee la fila actual del cursor, que ya debe estar posicionado
	 * @param cursor Cursor de la base de datos
	 * @return Lectura
	 */
	public static Lectura newLecturaFromCursor(Cursor cursor){
		// Every column read below must exist in the cursor, because getColumnIndex returns -1 for
		// an absent column and that index is then passed to the getter.
		Lectura result = new Lectura();
		result.setId(cursor.getInt(cursor.getColumnIndex(Lectura.ID)));
		result.setIdOperario(cursor.getInt(cursor.getColumnIndex(Lectura.OPERARIO)));
		result.setIdCliente(cursor.getInt(cursor.getColumnIndex(Lectura.CLIENTE)));
		result.setFechaLocal(cursor.getString(cursor.getColumnIndex(Lectura.FECHA_LOCAL)));
		result.setFechaGMT(cursor.getString(cursor.getColumnIndex(Lectura.FECHA_GMT)));
		result.setLatitud(cursor.getDouble(cursor.getColumnIndex(Lectura.LATITUD)));
		result.setLongitud(cursor.getDouble(cursor.getColumnIndex(Lectura.LONGITUD)));
		result.setUsuario(cursor.getString(cursor.getColumnIndex(Lectura.USUARIO)));
		result.setStatus(cursor.getLong(cursor.getColumnIndex(Lectura.STATUS)));
		result.setEstado(cursor.getInt(cursor.getColumnIndex(Lectura.ESTADO)));
		result.setIsGps((cursor.getInt(cursor.getColumnIndex(Lectura.ISGPS)) == 1));
		result.setObservaciones(cursor.getString(cursor.getColumnIndex(Lectura.OBSERVACIONES)));
		result.setTipo(cursor.getString(cursor.getColumnIndex(Lectura.TIPO)));
		result.setLector_id(cursor.getLong(cursor.getColumnIndex(Lectura.LECTOR_ID)));
		result.setNombreLector(cursor.getString(cursor.getColumnIndex(Lectura.NOMBRELECTOR)));
		result.setFoto(cursor.getString(cursor.getColumnIndex(Lectura.FOTO)));

		return result;
	}

	/**
	 * Maps web-service property names onto fields, for example "tipoAbc" into status and "novedad"
	 * into observaciones. A numeric property that is not a valid number throws
	 * NumberFormatException, so one bad value rejects the whole object. id, usuario, tipo and
	 * isGps are not set and keep their defaults.
	 */
	public static Lectura newLecturaFromSoapObject(SoapObject object){
		Lectura result = new Lectura();

		// Integer.parseInt rejects values outside the int range even though the field is a long.
		result.setIdOperario(Integer.parseInt(object.getProperty("operario").toString()));
		result.setIdCliente(Integer.parseInt(object.getProperty("cliente_id").toString()));
		result.setFechaLocal(object.getProperty("fhLocal").toString());
		result.setFechaGMT(object.getProperty("fhgmt").toString());
		// An empty coordinate is skipped and the field stays 0.0. For example, latitud "" and
		// longitud "-3.7" give 0.0 and -3.7.
		if (!object.getProperty("latitud").toString().equals(""))
			result.setLatitud(Double.parseDouble(object.getProperty("latitud").toString()));
		if (!object.getProperty("longitud").toString().equals(""))
			result.setLongitud(Double.parseDouble(object.getProperty("longitud").toString()));
		result.setStatus(Long.parseLong(object.getProperty("tipoAbc").toString()));
		result.setObservaciones(object.getProperty("novedad").toString());
		result.setEstado(Estado.CORRECTA); // Pongo el estado OK por defecto
		result.setLector_id(Long.parseLong(object.getProperty("lector_id").toString()));
		result.setNombreLector(object.getProperty("nombreLector").toString());
		result.setIdServidor(Long.parseLong(object.getProperty("idServidor").toString()));
		result.setValidado(Integer.parseInt(object.getProperty("validado").toString()));
		// Set to "" instead of null, so getValues writes an empty string into the FOTO column.
		result.setFoto("");

		return result;
	}

	public long getIdServidor() {
		return idServidor;
	}

	public void setIdServidor(long idServidor) {
		this.idServidor = idServidor;
	}

	/**
	 * Parses text in the form "yyyy-MM-dd HH:mm:ss" in the default time zone and returns
	 * milliseconds since the epoch. On a ParseException it prints the trace and returns -1. Text
	 * after the seconds is ignored, because DateFormat.parse stops once the pattern has matched.
	 */
	public static long StringToDateTime(String date) {

		Long result = -1L;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try
		{
			Date tempDate = formatter.parse(date);
			System.out.println(tempDate);
			result = tempDate.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the token after the first space, so "D 08:15:00" gives "08:15:00". It returns ""
	 * when fechaLocal is null. A value without a space splits into one element, and fecha[1] then
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getHoraLocalSplit()
	{
		String result = "";
		if(fechaLocal != null){
			String[] fecha = fechaLocal.split(" ");
			result = fecha[1];
		}
		return result;
	}
}
