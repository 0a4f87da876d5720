package vigilant.com.auxlib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

import vigilant.com.auxlib.utils.LogUtils;
import vigilant.com.auxlib.utils.SoapUtils;
import vigilant.com.auxlib.utils.StringArraySerializer;
import vigilant.com.clases.Model.Cliente;
import vigilant.com.clases.Model.EventoCalendario;
import vigilant.com.clases.Model.Festivo;
import vigilant.com.clases.Model.Geozona;
import vigilant.com.clases.Model.Horario;
import vigilant.com.clases.Model.ItemCalendario;
import vigilant.com.clases.Model.Lectura;
import vigilant.com.clases.Model.Servidor;
import vigilant.com.clases.Model.TipoABC;
import vigilant.com.clases.Model.TipoEvento;
import vigilant.com.comunicaciones.ArchivoAdjunto;
import vigilant.com.comunicaciones.Comunicacion;
import vigilant.com.comunicaciones.Comunicacion_Mensaje;
import vigilant.com.comunicaciones.Comunicaciones_CAD;
import vigilant.com.comunicaciones.DateUtilsComunicaciones;

@SuppressWarnings("ALL")
public class WebService {

    private static final String TAG="WebService";
    /**
     * Used to reach the content resolver for attachments and to build Comunicaciones_CAD
     * instances.
     */
    private final Context CTX;
    /**
     * Read once in the constructor and used by every SoapUtils-style request; the hand-built
     * requests read sesion.getServidor() again on each call, so a server change in the session
     * after construction only reaches those.
     */
    private final String SERVER;
    private final Sesion sesion;
    /**
     * Reassigned by the messaging methods before each use; no value is carried from one call to
     * the next.
     */
    private Comunicaciones_CAD cadComunicaciones;
    /**
     * Starts as the session's delegation and is overwritten by guardarInfoLogin during a
     * successful login. getClientes, getGeozonas, getTipos and enviaLectura send this field, while
     * other methods send sesion.getDelegacion(); both hold the same value because
     * guardarPreferencias copies it into the session too.
     */
    private int delegacion;

    /**
     * Only copies values out of the session; no request is sent here. A WebService built before
     * login starts with whatever delegation the session held then.
     */
    public WebService(Context ctx, Sesion s) {
        this.CTX = ctx;
        this.sesion=s;
        delegacion=sesion.getDelegacion();
        SERVER = sesion.getServidor();
    }

    /**
     * Paso de autenticacion con el operario que intenta de entrar a la app
     * Si la autenticacion va mal o falla la conexion se devuelve un codigo de error.
     * Si la autenticacion es correcta el servidor devuelve los datos basicos
     * para obtener recursos el resto de peticiones
     * @param user
     * @param password
     * @param imei
     * @param androidId
     * @return la respuesta del servidor, bien un resultado de login correcto o bien un codigo de error.
     */
    public String doLogin(String user, String password, String imei,
                          String androidId) {
        //serializamos el envelope de peticion con todos los parametros necesarios
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(
                SoapUtils.Requests.Login(user,password, "7.9", imei, androidId, sesion.getNserie()));
        //creamos el transporte con la url del servidor adecuada
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        // Always assigned before the return: either the server's raw reply or one of the
        // {"resultado":code} strings set in the catch blocks.
        String responseString;
        try {
            //llamamos al metodo login del wsdl y esperamos la respuesta
            httpTransport.call("urn:horariopersonal", envelope, SoapUtils.newHeaderPropertyArrayList());
            //deserializamos el envelope de respuesta
            responseString = envelope.getResponse().toString();
            //creo un json con los datos de esa respuesta
            JSONObject jsonObject = new JSONObject(responseString);
            //si el resultado es correcto
            if (jsonObject.getInt("resultado") == 0) {
                // Must run before the downloads below, because it sets the delegation field and
                // the session's user and operator id that those requests send. A missing key in
                // the reply throws JSONException here, which ends in the generic -1 result.
                guardarInfoLogin(user, password, jsonObject);
                // The local database helper is opened per user, so everything downloaded below is
                // stored under the account that just logged in.
                CAD cadAux = new CAD(CTX, user);
                //una vez realizacdo, vamos a pedir los clientes, tipos, horario y lecturas del dia.
                getClientes(cadAux);
                // Each of these downloads catches its own failures, so a failed catalogue request
                // does not change the login result; the local tables simply keep their previous
                // contents.
                getTipos(cadAux);
                // Unlike the other downloads, this request goes to a fixed host instead of SERVER
                // and sends no session data.
                getServidores(cadAux);
                getGeozonas(cadAux);
                getTiposEvento(cadAux);
                // Set before ListarComunicaciones because that request sends sesion.getPassword()
                // as a credential.
                sesion.setPassword(password);
                // getBoolean throws if the key is missing or not a boolean; that lands in the
                // generic catch and the caller gets -1, even though the catalogues above are
                // already stored.
                boolean userModuloCom = jsonObject.getBoolean("comunicaciones");
                sesion.setModuloComunicaciones(userModuloCom);
                if (userModuloCom) {
                    ListarComunicaciones();
                }

                Date date = new Date();     // given date
                // Formats the device's current time in the default time zone, so "today" is the
                // phone's local day, not the server's.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); // set date format
                String fecha=formatter.format(date);             //obtenemos la fecha en el formato correcto

                // The schedule and readings are requested for that same local day; both also write
                // their results into cadAux.
                getHorario(cadAux, fecha);                              // consultamos el horario del dia
                getLecturasOperario(cadAux, fecha);
                //Solo se requiere para el modo amazon
                if(sesion.esAmazon()){
                    // Returns "" when the request failed, which is why the parse below is skipped
                    // in that case.
                    String datosTrabAmazon = obtenerInfoTrabajador();
                    if(!datosTrabAmazon.equals("")){
                        try {
                            JSONObject respuestaTrabajador = new JSONObject(datosTrabAmazon);
                            String esperadoHoy = respuestaTrabajador.getString("int_esperado_hoy");
                            // Each field comes back as a string and goes through
                            // Double.parseDouble; a missing key or a non-numeric value aborts the
                            // remaining fields, so the session may end up with only some of the
                            // three figures updated.
                            sesion.setEsperadoHoy(Double.parseDouble(esperadoHoy));

                            String trabajadoHoy = respuestaTrabajador.getString("int_horas_hoy");
                            sesion.setHorasHoy(Double.parseDouble(trabajadoHoy));

                            String trabajadoSemana = respuestaTrabajador.getString("int_horas_semana");
                            sesion.setHorasSemana(Double.parseDouble(trabajadoSemana));
                        }
                        catch (Exception exc){
                            Log.e("ERROR JSON", "No se han podido procesar los datos de tiempo trabajado");
                        }
                    }
                }
            }
        } catch (ConnectException ce) {
            Log.e(TAG, "Login: Connection timeout " + ce.toString());
            responseString = "{\"resultado\":-400}";
        }    catch (UnknownHostException uhe) {
            Log.e(TAG,"Login: Host incorrecto "+ uhe.toString());
            responseString = "{\"resultado\":-404}";
        }catch (Exception e) {
            LogUtils.e(TAG, "Login: No hay conexión con el servidor -> " + e.toString());
            e.printStackTrace();
            responseString = "{\"resultado\":-1}";
        }
        // On success, or when "resultado" is not 0, this is the raw JSON string from the server;
        // the error codes above go in the same form, as {"resultado":code}.
        return responseString;
    }

    /**
     * Metodo que manda a preguntar al servidor por los clientes
     * para el usuario concreto, y los guarda en la bd local
     * @param cadAux
     */
    private void getClientes(CAD cadAux) {
        // Sends the serial number, the delegation field and the operator id, so it only gives
        // useful results after guardarInfoLogin has filled them.
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetClientes(
                sesion.getNserie(), delegacion, sesion.getUID()));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            // The reply is expected as a list of SoapObject; any other shape makes the cast or the
            // iteration throw, which is caught below and leaves the local client table untouched.
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                ArrayList<Cliente> clientes = new ArrayList<>();
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    // If any element fails to convert, the exception leaves the loop before
                    // guardarClientes, so nothing from this reply is saved; an empty reply saves
                    // an empty list.
                    clientes.add(Cliente.newClienteFromSoapObject(it.next()));
                }
                cadAux.guardarClientes(clientes);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetClientes: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Metodo que manda a preguntar al servidor por las geozonas disponibles
     * para el usuario concreto, y las guarda en la bd local
     * @param cadAux
     */
    private void getGeozonas(CAD cadAux) {
        // Same request-convert-store pattern as getClientes, with the same rule that a conversion
        // failure saves nothing.
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetGeozonas(
                sesion.getNserie(), delegacion, sesion.getUID()));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                ArrayList<Geozona> geozonas = new ArrayList<>();
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    geozonas.add(Geozona.newGeozonaFromSoapObject(it.next()));
                }
                cadAux.guardarGeozonas(geozonas);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetGeozonas: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Public, so it can be called outside login to refresh the server list; it needs no session
     * data and always targets the fixed host given here.
     */
    public void getServidores(CAD cadAux) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetServidores());
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport("central.example");
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                ArrayList<Servidor> servidores = new ArrayList<>();
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    servidores.add(Servidor.newServidorFromSoapObject(it.next()));
                }
                // Stored only when every element converted without error.
                cadAux.guardarServidores(servidores);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "GetClientes: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Metodo que manda a preguntar al servidor por los distintos tipos de lecturas,
     * y las guarda en la bd local
     * @param cadAux
     */
    private void getTipos(CAD cadAux) {
        // Reading types are requested per serial number and delegation only, without the operator
        // id.
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetTipos(
                sesion.getNserie(), delegacion));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                ArrayList<TipoABC> tipos = new ArrayList<>();
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    tipos.add(TipoABC.newTipoFromSoapObject(it.next()));
                }
                cadAux.guardarTiposABC(tipos);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetTipos: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Pedimos el horario del dia al servidor, lo guardamos en la bd local y lo devolvemos
     * @param cadAux
     * @param fecha
     * @return un objeto horario con el turno del traabajador en el dia requerido
     */
    public Horario getHorario(CAD cadAux, String fecha) {
        // Unlike the list requests, the reply here is a single SoapObject for the one day asked
        // for.
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetHorario(
                sesion.getNserie(), sesion.getUID(), fecha));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        // Stays null when the request fails, the reply is null or the conversion throws; callers
        // must handle null.
        Horario horarioA = null;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            SoapObject respuesta = (SoapObject) envelope.getResponse();
            if (respuesta != null) {
                horarioA = Horario.newHorarioFromSoapObject(respuesta);
                // Stored only after a successful conversion, so a failed call keeps the previously
                // stored schedule.
                cadAux.insertaHorario(horarioA);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetHorarios: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return horarioA;
    }

    /**
     * @param cad
     * @param fecha
     * @return una arrayList de objetos lectura del operario en la fecha indicada
     */
    public ArrayList<Lectura> getLecturasOperario(CAD cad, String fecha) {
        // Downloads the operator's readings for one day, labels each one as entry (E) or exit (S),
        // stamps it with the session user and replaces the local readings with the result.
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetLecturasOperario(
                sesion.getNserie(), sesion.getUID(), fecha));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        // Null on failure or null reply. Because the list is created before the loop, a failure
        // partway through returns the readings parsed so far, while refrescaLecturas is not
        // reached and the local data is left as it was.
        ArrayList<Lectura> lecturas = null;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                lecturas = new ArrayList<>();
                String user = sesion.getUser();
                // Used below as a number of minutes.
                int maxPres = sesion.getMaxPres();
                Date fechaAnterior = null;
                Date fecha1;
                // Each reading's local timestamp must match this pattern exactly, or parse throws
                // and the whole batch stops.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Iterator<SoapObject> it = respuesta.iterator();
                // 0 means no open entry; it is set to a client's id after an entry and reset to 0
                // after the matching exit.
                long idAnterior=0;
                // Las lecturas del mismo cliente alternan entrada/salida; si se supera
                // el maximo de presencia desde la anterior, cuenta como nueva entrada.
                while (it.hasNext()) {
                    Lectura elemento = Lectura.newLecturaFromSoapObject(it.next());
                    fecha1 = dateFormat.parse(elemento.getFechaLocal());
                    // Compared with the previous reading only. Example with maxPres 30: client 5
                    // at 08:00 gives E; client 5 at 08:10 is not after 08:30, so S and idAnterior
                    // returns to 0; client 5 again at 12:00 no longer matches, so E.
                    if(elemento.getIdCliente()==idAnterior){
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(fechaAnterior);
                        ca.add(Calendar.MINUTE, maxPres);
                        // Second case with maxPres 30: E for client 5 at 08:00, then client 5 at
                        // 09:00 is after 08:30, so it starts a new entry instead of closing the
                        // first one.
                        if(fecha1.after(ca.getTime())) {
                            elemento.setTipo("E");
                            idAnterior = elemento.getIdCliente();
                        }
                        else {
                            elemento.setTipo("S");
                            idAnterior=0;
                        }
                    }
                    else {
                        elemento.setTipo("E");
                        idAnterior = elemento.getIdCliente();
                    }
                    elemento.setUsuario(user);
                    lecturas.add(elemento);
                    // Updated for every reading, so the presence window is always measured from
                    // the reading right before, whatever its type.
                    fechaAnterior = fecha1;
                }
                // Replaces the stored readings with this list, which is only reached when every
                // reading parsed.
                cad.refrescaLecturas(lecturas);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetHorarios: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return lecturas;
    }

    /**
     * Metodo de envio de lecturas al servidor, codifica una lectura y nºserie en un envelope
     * y lo envia al servidor.
     * Se devuelve la respuesta del servidor o -1 en caso de error.
     * @param lectu
     * @return
     */
    public int enviaLectura(Lectura lectu) {
        // Falls back to the Android id when no IMEI is available; the device is identified by
        // whichever value is sent here.
        String idLocal = sesion.getImei();
        if(idLocal.equals("")){
            idLocal = sesion.getAndroidID();
        }
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.EnviaLectura(
                sesion.getNserie(), lectu, delegacion, idLocal));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        // -1 marks a failure: no connection, a SOAP fault, or a reply that is not an integer. Any
        // integer the server returns is passed through unchanged.
        int respuestaServidor=-1;
        // Envia la lectura al servidor y recoge la respuesta numerica del servidor y la devuelve.
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            respuestaServidor = Integer.parseInt(envelope.getResponse().toString());
            LogUtils.d(TAG, "La USUARIO de la lectura " + lectu.getId() + " al llegar del servidor es " + respuestaServidor);
        } catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return respuestaServidor;
    }

    /**
     * Asks for the operator's hours for the week of the given date and returns the "presencia"
     * value from the reply. Returns 0.0 on any failure, which callers cannot tell apart from a
     * week with no hours.
     */
    public double HorasSemanalesOperario(String fecha) {
        String METHOD_NAME = "HorasSemanalesOperario";
        String namespace="vigilant";
        // Built by hand, not through SoapUtils, with the session user and password sent as plain
        // properties next to the serial and operator id.
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        request.addProperty("operario_id",sesion.getUID());
        request.addProperty("fecha", fecha);
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // Sets the ksoap2 .NET serialisation mode, matching the .asmx endpoint below.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // Timeout in milliseconds: 15 seconds for this and most hand-built requests.
        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",15000);
        httpTransport.debug=true;
        double result=0.0;
        try
        {
            // The SOAPAction is the namespace and method joined with a slash, here
            // vigilant/HorasSemanalesOperario.
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            String dato = httpTransport.requestDump;
            SoapObject soapResult = (SoapObject)envelope.getResponse();
            // The reply must be a SoapObject with a "presencia" property holding a decimal number;
            // anything else throws and leaves 0.0.
            result = Double.parseDouble(soapResult.getPropertyAsString("presencia"));
        }
        catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Guardo las caracteristicas del operario que ha entrado en el telefono.
     * @param user
     * @param password
     * @param jsonObject
     */
    private void guardarInfoLogin(String user, String password, JSONObject jsonObject) throws JSONException {
        // Guarda delegación.
        delegacion = jsonObject.getInt("delegacion");
        // getInt and getString throw JSONException on a missing key; the exception reaches
        // doLogin's generic catch, so the login reports -1.
        int operario = jsonObject.getInt("operario");
        String nombre = jsonObject.getString("nombreOperario");
        // El máximo de presencia se lee pero no se guarda.
        jsonObject.getInt("maxPres");
        // Passes the delegation that was just assigned to the field, so field and session end up
        // equal.
        guardarPreferencias(delegacion, user, operario, nombre);
    }

    /**
     * Guarda en preferencias los datos obtenidos del operario
     * @param delegacion
     * @param user
     */
    private void guardarPreferencias(int delegacion, String user, int id, String nombre) {
        // Later requests read these session values, so this is what links the rest of the class to
        // the logged-in operator.
        sesion.setDelegacion(delegacion);
        sesion.setUser(user);
        sesion.setUID(id);
        sesion.setNombreOperario(nombre);
    }

    /**
     * Posts a message, with optional attachments, to communication idCom using the session's
     * communications token instead of serial, user and password. Returns the server's integer
     * reply, -2 when the server reports a file name clash, and 0 for any other failure, including
     * an attachment that cannot be read.
     */
    public int insertarMensajeComunicacionToken(int idCom, String texto, ArrayList<ArchivoAdjunto> archivos) {
        int respuestaServidor = 0;
        String METHOD_NAME = "InsertarMensaje";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        request.addProperty("userToken", sesion.getTokenComunicaciones());
        request.addProperty("idCom",idCom);
        request.addProperty("texto",texto);
        // Names and contents go as two parallel arrays: index i in nombres and in contentArch
        // always describes the same file, because both are filled in the same loop pass.
        StringArraySerializer nombres = new StringArraySerializer();
        // Element type base64Binary matches the Base64 text added to this array below.
        StringArraySerializer contentArch = new StringArraySerializer("base64Binary");
        try {
            if (archivos != null && archivos.size()>0) {
                for (int i = 0; i < archivos.size(); i++) {
                    nombres.add(archivos.get(i).getNombre());
                    InputStream is;
                    byte[] bytes;
                    // Virtual documents have no direct byte stream, so they are opened through one
                    // of their exported MIME types; all other URIs go straight to openInputStream.
                    if(isVirtualFile(archivos.get(i).getUri())) {
                        is = getInputStreamForVirtualFile(archivos.get(i).getUri());
                        bytes = streamToBytes(is);
                        // The whole file is read into memory and Base64-encoded, so the request
                        // grows by about a third over the file size; a 3000-byte file becomes 4000
                        // characters.
                        contentArch.add(Base64.getEncoder().encodeToString(bytes));
                    } else {
                        is = CTX.getContentResolver().openInputStream(archivos.get(i).getUri());

                        bytes = streamToBytes(is);
                        contentArch.add(Base64.getEncoder().encodeToString(bytes));
                    }
                    // Reached only after both reads succeeded; a failed read jumps to the catch
                    // and the message is not sent.
                    is.close();
                }
                // The arrays are added as PropertyInfo with the StringArraySerializer type so they
                // go out as lists; plain addProperty is used only for the empty case below.
                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("archivos");
                propertyInfo.setValue(contentArch);
                propertyInfo.setType(StringArraySerializer.class);
                request.addProperty(propertyInfo);
                PropertyInfo propertyInfoNombres = new PropertyInfo();
                propertyInfoNombres.setName("nombresArchivos");
                propertyInfoNombres.setValue(nombres);
                propertyInfoNombres.setType(StringArraySerializer.class);
                request.addProperty(propertyInfoNombres);
            }
            else {
                // With no attachments both fields are still sent, as empty strings.
                request.addProperty("archivos", "");
                request.addProperty("nombresArchivos", "");
            }
            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER12);

            envelope.dotNet = true;
            // The same single header element from SoapUtils.GetHeader() goes on every hand-built
            // messaging request.
            envelope.headerOut = new Element[1];
            envelope.headerOut[0] = SoapUtils.GetHeader();
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE("https://" + sesion.getServidor() + "/WS/WS_APP.asmx", 15000);
            httpTransport.debug = true;
            httpTransport.call(namespace + "/" + METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            String dato = httpTransport.requestDump;
            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            // The reply must be a SoapPrimitive holding an integer; a different shape throws and
            // leaves 0.
            respuestaServidor = Integer.parseInt(resultado_xml.toString());
        }
         catch (Exception e) {
                LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
                // The server's fault text for a name clash reaches e.getMessage(); an exact match
                // on that message is the only way -2 is returned.
                if("Ya existe un archivo con ese nombre".equals(e.getMessage())){
                    respuestaServidor = -2;
                }
                e.printStackTrace();
            }
        return respuestaServidor;
    }

    /**
     * Posts a text-only message to communication idCom with the serial, user and password as
     * credentials. Returns the server's integer reply, or 0 on any failure.
     */
    public int insertarMensajeComunicacion(int idCom, String texto) {
        int respuestaServidor = 0;
        String METHOD_NAME = "InsertarMensaje";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        // Every credential-based messaging request sends control "H" with these credentials.
        request.addProperty("control","H");
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        request.addProperty("idCom",idCom);
        request.addProperty("texto",texto);
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);

        envelope.dotNet = true;
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = SoapUtils.GetHeader();
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",15000);
        httpTransport.debug=true;
        try
        {
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());

            SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();

            respuestaServidor = Integer.parseInt(resultado_xml.toString());
        }
        catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return respuestaServidor;
    }

    /**
     * Fetches the messages of communication idCom, sending the date recorded locally for that
     * communication's last message, and stores them in the local messaging database. Returns null
     * on failure, an empty list when the server sends none, and the parsed messages otherwise.
     */
    public ArrayList<Comunicacion_Mensaje> GetMensajesComunicacion(int idCom) {
        ArrayList<Comunicacion_Mensaje> mensajes = null;
        String METHOD_NAME = "ListarMensajes";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        cadComunicaciones = new Comunicaciones_CAD(CTX);
        // Read from the local database before the request, so messages stored by an earlier call
        // decide the date sent here.
        String fecha = cadComunicaciones.getUltFechaComunicacionUser(idCom);
        request.addProperty("control","H");
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        request.addProperty("idCom",idCom);
        request.addProperty("fecha",fecha);
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);

        envelope.dotNet = true;
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = SoapUtils.GetHeader();
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",15000);
        httpTransport.debug=true;
        try
        {
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            // Each child property of the reply is one message; getPropertyCount is 0 when the
            // server returns none.
            SoapObject resDatos = (SoapObject)envelope.getResponse();
            int rdLong=resDatos.getPropertyCount();
            mensajes = new ArrayList<>();
            if(rdLong>0){
                cadComunicaciones = new Comunicaciones_CAD(CTX);
                for (int i = 0; i < rdLong; i++) {
                    mensajes.add(Comunicacion_Mensaje.
                            newMensajeFromSoapObject((SoapObject) resDatos.getProperty(i)));
                }
                // Stored only after every message converted; a conversion failure leaves mensajes
                // partly filled, and that partial list is what the method returns.
                cadComunicaciones.guardarMensajesComunicaciones(mensajes,idCom);
            }


        }
        catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return mensajes;
    }
    /**
     * Fetches one communication by id and returns it as a Comunicacion; nothing is stored locally.
     * Returns null on failure.
     */
    public Comunicacion ObtenerComunicación(int idCom) {
        Comunicacion comunicacion = null;
        String METHOD_NAME = "ObtenerComunicacion";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        request.addProperty("control","H");
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        request.addProperty("idCom",idCom);
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);

        envelope.dotNet = true;
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = SoapUtils.GetHeader();
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",15000);
        httpTransport.debug=true;
        try
        {
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            String dato = httpTransport.requestDump;

            SoapObject resultado =(SoapObject)envelope.getResponse();
            comunicacion= Comunicacion.newComunicacionFromSoapObject(resultado);


        }
        catch (Exception e) {
            LogUtils.e(TAG, "Confirmar comunicacion: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return comunicacion;
    }
    /**
     * Downloads one attachment of communication idCom by file name. Returns the reply's text as
     * received, which the caller decodes, or "" on failure.
     */
    public String ObtenerArchivo(int idCom, String nombreArchivo) {
        String base64Encoded="";
        String METHOD_NAME = "ObtenerArchivo";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        request.addProperty("control","H");
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        request.addProperty("idCom",idCom);
        request.addProperty("nombreArchivo", nombreArchivo);
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);

        envelope.dotNet = true;
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = SoapUtils.GetHeader();
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",15000);
        httpTransport.debug=true;
        try
        {
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();
            base64Encoded = resultado_xml.toString();

        }
        catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return base64Encoded;
    }

    /**
     * Sends a confirmation for communication idCom and returns the server's reply as text, or ""
     * on failure.
     */
    public String ConfirmarComunicación(int idCom) {
        String resultado="";
        String METHOD_NAME = "ConfirmarComunicacion";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        request.addProperty("control","H");
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        request.addProperty("idCom",idCom);
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);

        envelope.dotNet = true;
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = SoapUtils.GetHeader();
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",15000);
        httpTransport.debug=true;
        try
        {
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();
            resultado = resultado_xml.toString();

        }
        catch (Exception e) {
            LogUtils.e(TAG, "Confirmar comunicacion: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return resultado;
    }
    /**
     * Lists the operator's communications since the timestamp held in the session, stores them
     * locally and returns them. Returns null on failure and an empty list when there is nothing
     * new.
     */
    public ArrayList<Comunicacion> ListarComunicaciones() {
        ArrayList<Comunicacion> mensajes = null;
        String METHOD_NAME = "ListarComunicaciones";
        String namespace="vigilant";
        SoapObject request = new SoapObject(namespace, METHOD_NAME);
        request.addProperty("control","H");
        request.addProperty("nserie", sesion.getNserie());
        request.addProperty("user", sesion.getUser());
        request.addProperty("password", sesion.getPassword());
        // The value is the UTC timestamp saved by the finally block of the previous successful
        // call.
        request.addProperty("fecha",sesion.getUltComunicacionUser());
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = SoapUtils.GetHeader();
        envelope.setOutputSoapObject(request);

        // Timeout of 60 seconds, four times the other hand-built requests, as this listing can be
        // the largest reply.
        HttpTransportSE httpTransport = new HttpTransportSE("https://"+sesion.getServidor() + "/WS/WS_APP.asmx",60000);
        httpTransport.debug=true;
        try
        {
            httpTransport.call(namespace+"/"+METHOD_NAME, envelope, SoapUtils.newHeaderPropertyArrayList());
            String dato = httpTransport.requestDump;

            SoapObject resDatos = (SoapObject)envelope.getResponse();
            int rdLong=resDatos.getPropertyCount();
            mensajes = new ArrayList<>();
            // Only a non-empty listing is written to the local database, but the timestamp below
            // still advances on an empty one.
            if(rdLong>0){
                cadComunicaciones = new Comunicaciones_CAD(CTX);
                for (int i = 0; i < rdLong; i++) {
                    mensajes.add(Comunicacion.
                            newComunicacionFromSoapObject((SoapObject) resDatos.getProperty(i)));
                }
                cadComunicaciones.guardarComunicaciones(mensajes);
            }


        }
        catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
            // Set to null so the finally block leaves the stored timestamp unchanged, even if some
            // items had already been converted.
            mensajes = null;
        }
        finally {
            try{
                // The last-listing timestamp moves to now (UTC) only when the listing arrived and
                // was stored, so a failed request is asked for again. The next call sends it as fecha.
                String actualUTC = DateUtilsComunicaciones.formatUTC(new DateTime());
                if (mensajes != null) sesion.setUltComunicacionUser(actualUTC);
            }
            catch (Exception exc){};
        }
        return mensajes;
    }

    /**
     * Tells whether a picked attachment is a virtual document. Non-document URIs and any failure
     * in the query return false, so the caller then opens them as ordinary content.
     */
    private boolean isVirtualFile(Uri uri) {
        try {
            if (!DocumentsContract.isDocumentUri(CTX, uri)) {
                return false;
            }

            // Asks the provider only for the document flags column.
            Cursor cursor = CTX.getContentResolver().query(
                    uri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                    null, null, null);
            int flags = 0;
            // An empty cursor leaves flags at 0, which reads as not virtual.
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();

            // Tests a single bit: flags 0x200 with FLAG_VIRTUAL_DOCUMENT 0x200 gives true, flags
            // 0x6 gives false.
            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }
        catch (Exception exc){return false;}
    }

    /**
     * Opens a virtual document by converting it to the first MIME type its provider offers. Throws
     * FileNotFoundException when no type is offered; the caller treats that like any other read
     * failure.
     */
    private InputStream getInputStreamForVirtualFile(Uri uri) throws IOException {

        ContentResolver resolver = CTX.getContentResolver();

        String[] openableMimeTypes = resolver.getStreamTypes(uri, "*/*");

        if (openableMimeTypes == null ||
                openableMimeTypes.length < 1) {
            throw new FileNotFoundException();
        }

        return resolver
                .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
                .createInputStream();
    }
    /**
     * Reads a stream to its end into a byte array, 1024 bytes at a time. For a 2500-byte stream
     * the reads return 1024, 1024 and 452, then -1 ends the loop and 2500 bytes come back. Does
     * not close the stream.
     */
    public static byte[] streamToBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        int read;
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream. An IOException reaches the caller, so a partial
        // file is never sent.
        while ((read = stream.read(buffer)) >= 0) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();

    }
    /**
     * Requests summary figures for the logged-in operator and returns the raw reply text, which
     * doLogin parses as JSON with int_esperado_hoy, int_horas_hoy and int_horas_semana. Returns ""
     * on failure.
     */
    public String obtenerInfoTrabajador() {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.obtenerInformacionOperario(
                sesion.getUID(), sesion.getNserie(), sesion.getDelegacion()));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        String respuesta = "";
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            // toString of the reply is returned as is; no parsing happens here.
            respuesta = envelope.getResponse().toString();

        } catch (Exception e) {
            LogUtils.e(TAG, "obtenerInfoTrabajador: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

        return respuesta;

    }

    /**
     * Requests document idPDF for the operator and returns the reply as text, unparsed, or "" on
     * failure.
     */
    public String obtenerPDFTrabajador(int idPDF) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.obtenerPDFOperario(
                sesion.getUID(), idPDF, sesion.getNserie(), sesion.getDelegacion()));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        String respuesta = "";
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            respuesta = envelope.getResponse().toString();

        } catch (Exception e) {
            LogUtils.e(TAG, "obtenerInfoTrabajador: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

        return respuesta;

    }
    /**
     * Builds the operator's calendar events for one month from the server reply; nothing is stored
     * locally. Returns null on failure or null reply.
     */
    public ArrayList<EventoCalendario> getCalendarioOperario(int mes, int anio) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetCalendarioOperario(
                sesion.getNserie(), sesion.getUID(), mes, anio));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        ArrayList<EventoCalendario> eventos = null;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                // Created before the loop, so if any event has a missing required property or a
                // non-numeric value, the events parsed before it are still returned.
                eventos = new ArrayList<>();
                EventoCalendario elemento = null;
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    SoapObject evento = it.next();
                    elemento = new EventoCalendario();
                    // tipo, validado, manual and rechazado are required integers and reduccion a
                    // required decimal; an empty or missing value throws and stops the loop.
                    elemento.setTipo(Integer.parseInt(evento.getPropertyAsString("tipo")));
                    elemento.setFecha(evento.getPropertyAsString("fecha"));
                    elemento.setReduccion(Double.parseDouble(evento.getPropertyAsString("reduccion")));
                    elemento.setValidado(Integer.parseInt(evento.getPropertyAsString("validado")));
                    elemento.setNombreTipo(evento.getPropertyAsString("nombreTipo"));
                    elemento.setInicio(evento.getPropertyAsString("ini"));
                    elemento.setFin(evento.getPropertyAsString("fin"));
                    elemento.setManual(Integer.parseInt(evento.getPropertyAsString("manual")));
                    elemento.setRechazado(Integer.parseInt(evento.getPropertyAsString("rechazado")));
                    // comentario and color are optional: they are set only when present, so the
                    // model keeps its own defaults otherwise.
                    if (evento.getProperty("comentario") != null) {
                        elemento.setComentario(evento.getPropertyAsString("comentario"));
                    }
                    if (evento.getProperty("color") != null) {
                        elemento.setColor(evento.getPropertyAsString("color"));
                    }
                    eventos.add(elemento);
                }
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetHorarios: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return eventos;
    }
    /**
     * Fetches the holidays of the operator's delegation for one month; same null and partial-list
     * rules as getCalendarioOperario.
     */
    public ArrayList<Festivo> getFestivos(int mes, int anio) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetFestivos(
                sesion.getNserie(), sesion.getDelegacion(), mes, anio));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        ArrayList<Festivo> festivos = null;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                festivos = new ArrayList<>();
                Festivo elemento = null;
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    SoapObject evento = it.next();
                    elemento = new Festivo();
                    elemento.setTipo(evento.getPropertyAsString("tipo"));
                    elemento.setFecha(evento.getPropertyAsString("fecha"));
                    elemento.setNombre(evento.getPropertyAsString("nombre"));
                    festivos.add(elemento);
                }
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetHorarios: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return festivos;
    }
    /**
     * Fetches the operator's daily schedules for one month, with the same null and partial-list
     * rules as getCalendarioOperario.
     */
    public ArrayList<Horario> getHorarioOperario(int mes, int anio) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetHorarios(
                sesion.getNserie(), sesion.getUID(), mes, anio));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        ArrayList<Horario> horarios = null;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            httpTransport.debug=true;
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                horarios = new ArrayList<>();
                Horario elemento = null;
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    SoapObject evento = it.next();
                    elemento = new Horario();
                    elemento.setHe1(evento.getPropertyAsString("he1"));
                    elemento.setHs1(evento.getPropertyAsString("hs1"));
                    elemento.setFecha(evento.getPropertyAsString("fecha"));
                    elemento.setNombreTurno(evento.getPropertyAsString("nombreTurno"));
                    // An empty shift name is replaced with "Horario puntual" so the calendar
                    // always shows a label.
                    if(elemento.getNombreTurno().equals("")){
                        elemento.setNombreTurno("Horario puntual");
                    }
                    // he2 and hs2 are optional and set only when present; he1, hs1, fecha,
                    // nombreTurno and observaciones are required.
                    if (evento.getProperty("he2") != null) {
                        elemento.setHe2(evento.getPropertyAsString("he2"));
                    }
                    if (evento.getProperty("hs2") != null) {
                        elemento.setHs2(evento.getPropertyAsString("hs2"));
                    }
                    elemento.setObservaciones(evento.getPropertyAsString("observaciones"));

                    horarios.add(elemento);
                }
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetHorarios: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return horarios;
    }

    /**
     * Combines three separate requests into one month view, in this order: events, then holidays,
     * then schedules. If any of the three returns null, addAll throws and the method returns null
     * instead of a partial calendar.
     */
    public ArrayList<ItemCalendario> getCalendarioCompletoOperario(int mes, int anio) {
        try {
            ArrayList<EventoCalendario> eventos = getCalendarioOperario(mes, anio);
            ArrayList<Festivo> festivos = getFestivos(mes, anio);
            ArrayList<Horario> horarios = getHorarioOperario(mes, anio);

            ArrayList<ItemCalendario> calendario = new ArrayList<>();
            calendario.addAll(eventos);
            calendario.addAll(festivos);
            calendario.addAll(horarios);

            return calendario;
        } catch (Exception exc) {
            Log.e("ERROR", "Error obteniendo eventos del trabajador");
        }

        return null;
    }

    /**
     * Downloads the delegation's event types, stores them through cad and returns them. Null on
     * failure or null reply; a conversion failure returns the types parsed so far without storing
     * any.
     */
    public ArrayList<TipoEvento> getTiposEvento(CAD cad) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.GetTiposEvento(
                sesion.getNserie(), sesion.getDelegacion()));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        ArrayList<TipoEvento> tipos = null;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
            if (respuesta != null) {
                tipos = new ArrayList<>();
                TipoEvento elemento;
                Iterator<SoapObject> it = respuesta.iterator();
                while (it.hasNext()) {
                    SoapObject evento = it.next();
                    elemento = new TipoEvento();
                    // id, categoria and vacaciones must be integers; comentario, color and
                    // acumulador below are optional.
                    elemento.setId(Integer.parseInt(evento.getPropertyAsString("id")));
                    elemento.setNombre(evento.getPropertyAsString("nombre"));
                    elemento.setCategoria(Integer.parseInt(evento.getPropertyAsString("categoria")));
                    elemento.setVacaciones(Integer.parseInt(evento.getPropertyAsString("vacaciones")));
                    if (evento.getProperty("comentario") != null) {
                        elemento.setComentario(evento.getPropertyAsString("comentario"));
                    }
                    if (evento.getProperty("color") != null) {
                        elemento.setColor(evento.getPropertyAsString("color"));
                    }
                    if (evento.getProperty("acumulador") != null) {
                        elemento.setAcumulador(evento.getPropertyAsString("acumulador"));
                    }

                    tipos.add(elemento);

                }
                // Reached only when every type converted, so the local table is never replaced by
                // a partial list.
                cad.guardaTiposEvento(tipos);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "GetHorarios: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }
        return tipos;
    }

    /**
     * Asks the server to set a new password for the operator and returns its integer reply, or -1
     * on failure or a non-numeric reply. The password stored in the session is not changed here.
     */
    public int cambiarPassword(String nuevaContrasenia) {
        SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.cambiarPass(
                sesion.getNserie(),sesion.getUID(), nuevaContrasenia, sesion.getDelegacion()));
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        int respuestaServidor=-1;
        try {
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            respuestaServidor = Integer.parseInt(envelope.getResponse().toString());
        } catch (Exception e) {
            LogUtils.e(TAG, "Envia Lectura: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

        return respuestaServidor;
    }

    /**
     * Submits a calendar event of type tipoEvento for the operator, with its dates, hours, times,
     * comment and optional attachments. Returns the server's integer reply, or -1 on any failure.
     */
    public int insertarEvento(int tipoEvento, String fechaInicio, String fechaFin, double horas,
                              String horaInicio, String horaFin, String comentario,
                              ArrayList<ArchivoAdjunto> archivos) {
        // The transport is made outside the try, while the envelope is built inside it.
        HttpTransportSE httpTransport = SoapUtils.newHttpTransport(SERVER);
        int respuestaServidor=-1;
        try {
            // Building the request reads the attachments, so a failed read also gives -1.
            SoapSerializationEnvelope envelope = SoapUtils.newSoapSerializationEnvelope(SoapUtils.Requests.InsertarEvento(
                    sesion.getUID(), tipoEvento, fechaInicio, fechaFin, horas,
                    horaInicio, horaFin, comentario, archivos, sesion.getDelegacion(), sesion.getNserie(), CTX));
            httpTransport.call("urn:horariopersonal",
                    envelope, SoapUtils.newHeaderPropertyArrayList());
            respuestaServidor = Integer.parseInt(envelope.getResponse().toString());
        } catch (Exception e) {
            LogUtils.e(TAG, "insertarEventoCalendarioApp: No hay conexión con el servidor " + e.getMessage());
            e.printStackTrace();
        }

        return respuestaServidor;

    }
}
