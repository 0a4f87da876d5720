/*
 * Builds the ksoap2 requests for the remote staff-schedule web service, along with the envelope,
 * HTTP transport and header pieces used to send them. Requests has one static factory per remote
 * operation. Each factory creates a SoapObject in the shared namespace, named by a
 * WebServiceMethods constant, and most of them add named properties. A caller wraps the result
 * with newSoapSerializationEnvelope and sends it through a transport from newHttpTransport for the
 * chosen host, optionally passing the header list from newHeaderPropertyArrayList. Photo and
 * attachment lists are not sent as nested SOAP objects: they are turned into JSON strings with
 * Gson and sent as a single text property.
 */
package vigilant.com.auxlib.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import vigilant.com.clases.Model.Lectura;
import vigilant.com.clases.Model.Media;
import vigilant.com.clases.Model.MediaAdjunto;
import vigilant.com.comunicaciones.ArchivoAdjunto;

public final class SoapUtils {
    // Parámetros de las llamadas SOAP
    public static final String SOAP_ACTION = "urn:horariopersonal";
    /**
     * Same value as SOAP_ACTION, and used as the namespace of every request built in Requests.
     */
    private static final String SOAP_NAMESPACE = "urn:horariopersonal";

    // Devuelve la URL del servidor SOAP
    private static String SERVER_URL(String url) {
        return "https://" + url + "/vignfc-service/vigilant-personal/v2/servicio.php";
    }

    /**
     * Wraps a request built by Requests in a SOAP 1.1 envelope whose body is that request object;
     * this envelope is what a transport from newHttpTransport sends.
     */
    public static SoapSerializationEnvelope newSoapSerializationEnvelope(SoapObject soapobject) {
        SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        soapSerializationEnvelope.setOutputSoapObject(soapobject);
        return soapSerializationEnvelope;
    }

    public static HttpTransportSE newHttpTransport(String servidor) {
        // The timeout is 15 * 1000 = 15000 ms.
        HttpTransportSE httpTransport = new HttpTransportSE(SERVER_URL(servidor), 15 * 1000);
        // With debug on, ksoap2 keeps the raw request and response text on the transport
        // (requestDump and responseDump), which can be read after a call.
        httpTransport.debug = true;
        return httpTransport;
    }

    public static ArrayList<HeaderProperty> newHeaderPropertyArrayList() {
        ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        // "Connection: close" asks the server to close the socket after each response, so no
        // connection is reused between calls.
        headerList.add(new HeaderProperty("Connection", "close"));
        return headerList;
    }


    /**
     * Builds a SOAP header element AppToken in the "vigilant" namespace, with a child "value"
     * element holding fixed text. It is not attached to any envelope here, so a caller has to add
     * it to the envelope's header array for it to be sent.
     */
    public static Element GetHeader() {
        Element appToken = new Element().createElement("vigilant", "AppToken");
        Element valor = new Element().createElement("vigilant", "value");
        valor.addChild(Node.TEXT, "hola");
        // The child is added as an element node (Element.ELEMENT), not as text, so it serializes
        // as a nested tag inside AppToken.
        appToken.addChild(Element.ELEMENT, valor);
        return appToken;
    }

    ///region Clase WebServiceMethods

    private static class WebServiceMethods {
        static final String LOGIN = "loginAppJSON";
        static final String GET_CLIENTES = "getClientesFiltradosAppV2";
        static final String GET_CALENDARIO_OP = "getCalendarioOperarioApp";
        static final String GET_GEOZONAS = "getGeozonasApp";
        static final String GET_SERVIDORES = "getServidoresApp";

        static final String GET_HORARIO = "getHorarioApp";
        static final String GET_HORARIOS_OP = "getHorariosOperarioApp";
        static final String GET_LECTURAS_OP = "getLecturasOperarioAppV3";
        static final String GET_TIPOS = "getTiposApp";
        static final String GET_TIPOS_EVENTO = "getTiposEventoApp";
        static final String GET_FESTIVOS = "getFestivosApp";
        static final String GET_PDF_OPERARIO = "obtenerPDFOperarioApp";
        static final String GET_INFO_OPERARIO = "obtenerInfoOperarioApp";
        static final String CAMBIAR_PASS = "cambiarPassApp";
        static final String ENVIAR_LECTURA = "enviarLecturaAppV3";
        static final String INSERTAR_EVENTO_CALENDARIO = "insertarEventoCalendarioApp";
    }


    //endregion

    public static class Requests {
        public Requests() {
        }

        /**
         * ksoap2 serializes properties in the order they are added and under these exact names.
         * Every argument is sent as a string.
         */
        public static SoapObject Login(String user, String pass, String vers, String imei, String androidId, String bd) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.LOGIN);
            req.addProperty("user", user);
            req.addProperty("password", pass);
            req.addProperty("version", vers);
            req.addProperty("imei", imei);
            req.addProperty("androidID", androidId);
            req.addProperty("bd", bd);
            return req;
        }

        public static SoapObject GetClientes(String bd, int delegacion, int op) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_CLIENTES);
            req.addProperty("bd", bd);
            req.addProperty("delegacion", delegacion);
            req.addProperty("op", op);
            return req;
        }

        /**
         * Unlike its sibling methods, this one adds "operario" before "bd", so the element order
         * in the XML differs from theirs.
         */
        public static SoapObject GetCalendarioOperario(String bd, int operario, int mes, int anyo) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_CALENDARIO_OP);
            req.addProperty("operario", operario);
            req.addProperty("bd", bd);
            req.addProperty("mes", mes);
            req.addProperty("anyo", anyo);
            return req;
        }

        public static SoapObject GetGeozonas(String bd, int delegacion, int op) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_GEOZONAS);
            req.addProperty("bd", bd);
            req.addProperty("delegacion", delegacion);
            req.addProperty("op", op);
            return req;
        }

        /**
         * The only request with no properties; the call needs nothing but the operation name.
         */
        public static SoapObject GetServidores() {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_SERVIDORES);
            return req;
        }

        /**
         * The date is passed through as a String, so the caller has to supply whatever format the
         * server expects.
         */
        public static SoapObject GetHorario(String bd, int op, String fecha) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_HORARIO);
            req.addProperty("bd", bd);
            req.addProperty("op", op);
            req.addProperty("fecha", fecha);
            return req;
        }

        public static SoapObject GetHorarios(String bd, int op, int mes, int anyo) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_HORARIOS_OP);
            req.addProperty("bd", bd);
            req.addProperty("op", op);
            req.addProperty("mes", mes);
            req.addProperty("anyo", anyo);
            return req;
        }

        public static SoapObject GetLecturasOperario(String bd, int op, String fecha) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_LECTURAS_OP);
            req.addProperty("bd", bd);
            req.addProperty("op", op);
            req.addProperty("fecha", fecha);
            return req;
        }

        public static SoapObject GetTipos(String bd, int delegacion) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_TIPOS);
            req.addProperty("bd", bd);
            req.addProperty("delegacion", delegacion);
            return req;
        }

        public static SoapObject GetTiposEvento(String bd, int delegacion) {

            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_TIPOS_EVENTO);
            req.addProperty("bd", bd);
            req.addProperty("delegacion", delegacion);
            return req;
        }

        public static SoapObject GetFestivos(String bd, int delegacion, int mes, int anyo) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_FESTIVOS);
            req.addProperty("bd", bd);
            req.addProperty("delegacion", delegacion);
            req.addProperty("mes", mes);
            req.addProperty("anyo", anyo);
            return req;
        }

        public static SoapObject obtenerInformacionOperario(int operario, String bd, final int delegacion) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_INFO_OPERARIO);
            req.addProperty("operario", operario);
            req.addProperty("delegacion", delegacion);
            req.addProperty("bd", bd);
            return req;
        }

        public static SoapObject obtenerPDFOperario(int operario, int tipo, String bd, final int delegacion) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.GET_PDF_OPERARIO);
            req.addProperty("operario", operario);
            req.addProperty("tipo", tipo);
            req.addProperty("delegacion", delegacion);
            req.addProperty("bd", bd);
            return req;
        }

        /**
         * The operator id is sent under the key "op" here, whereas obtenerInformacionOperario and
         * obtenerPDFOperario send it as "operario".
         */
        public static SoapObject cambiarPass(String bd, final int operario, String pass, final int delegacion) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.CAMBIAR_PASS);
            req.addProperty("op", operario);
            req.addProperty("pass", pass);
            req.addProperty("delegacion", delegacion);
            req.addProperty("bd", bd);
            return req;
        }


        /**
         * Coordinates are sent as text through String.valueOf, so a latitude of 40.5 becomes
         * "40.5". The GPS flag goes out as the integer 1 for true and 0 for false.
         */
        public static SoapObject EnviaLectura(final String bd, final Lectura lectura, final int delegacion, final String imei) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.ENVIAR_LECTURA);

            req.addProperty("bd", bd);
            req.addProperty("delegacion", delegacion);
            req.addProperty("operario", lectura.getIdOperario());
            req.addProperty("cliente", lectura.getIdCliente());
            req.addProperty("fechaLocal", lectura.getFechaLocal());
            req.addProperty("fechaGMT", lectura.getFechaGMT());
            req.addProperty("latitud", String.valueOf(lectura.getLatitud()));
            req.addProperty("longitud", String.valueOf(lectura.getLongitud()));
            req.addProperty("status", lectura.getStatus());
            req.addProperty("isGPS", (lectura.isGps()) ? 1 : 0);
            req.addProperty("imei", imei);

            req.addProperty("observaciones", lectura.getObservaciones());

            // A photo is listed only when the path is non-null and non-empty and a FileInputStream
            // can be opened on it. The stream is only a check and is closed at once. The Media
            // entry holds the local path, not the file bytes. If opening fails, stack traces are
            // printed and the list stays empty, so the request is still built.
            String nombre_local = lectura.getFoto();
            List<Media> mediaList = new ArrayList<>();
            if (nombre_local != null && !nombre_local.equals("")) {
                InputStream inputStream;
                try {
                    inputStream = new FileInputStream(nombre_local);
                    mediaList.add(new Media(Media.TipoMedia.FOTO, nombre_local));
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        throw new IOException("Unable to open R.raw.");
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }

            // The list is sent as a JSON string: an empty list becomes "[]", and one photo becomes
            // a one-element array with the Media object's fields as Gson serializes them.
            Gson myGson = new Gson();
            String listAsString = myGson.toJson(mediaList);

            req.addProperty("media", listAsString);

            return req;
        }

        public static SoapObject InsertarEvento(int operario, int idtipo, String fechaIni, String fechaFin, double duracion, String hDesde, String hHasta, String observaciones, ArrayList<ArchivoAdjunto> adjuntos, final int delegacion, String bd, final Context context) {
            SoapObject req = new SoapObject(SOAP_NAMESPACE, WebServiceMethods.INSERTAR_EVENTO_CALENDARIO);

            req.addProperty("op", operario);
            req.addProperty("tipo", idtipo);
            req.addProperty("fechaIni", fechaIni);
            req.addProperty("fechaFin", fechaFin);
            // The double is turned into text by string concatenation, so 7.5 becomes "7.5" and 8
            // becomes "8.0".
            req.addProperty("duracion", "" + duracion);
            req.addProperty("desde", hDesde);
            req.addProperty("hasta", hHasta);
            req.addProperty("observaciones", observaciones);
            req.addProperty("delegacion", delegacion);
            req.addProperty("bd", bd);

            List<MediaAdjunto> mediaList = new ArrayList<>();

            // adjuntos must not be null. Each attachment is passed to MediaAdjunto together with
            // its name, its URI as a string and the Context, and the list then goes out as a JSON
            // string, which is "[]" when there are no attachments.
            for (ArchivoAdjunto file : adjuntos) {
                mediaList.add(new MediaAdjunto(file.getNombre(), file.getUri().toString(), context));
            }


            Gson myGson = new Gson();
            String listAsString = myGson.toJson(mediaList);

            req.addProperty("adjuntos", listAsString);

            return req;
        }
    }


}
