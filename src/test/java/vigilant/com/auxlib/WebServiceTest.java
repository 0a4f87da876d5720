/*
 * Exercises WebService calls against the Backend held in the inherited backend field, checking
 * both what each call returns and what ends up on the server or in the local CAD database. Each
 * test calls registrar() first, then builds a WebService over the shared app and sesion objects.
 * Login fills the local lists that later lookups read. Results are compared with the records
 * Backend exposes (lecturas, mensajes, eventos, archivo), so each exchange is checked from both
 * ends. Failure paths come from stopping the backend, changing the server name, omitting the
 * token, reusing a file name or breaking an upload stream partway through.
 */
package vigilant.com.auxlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Backend;
import vigilant.com.PruebaApp;
import vigilant.com.clases.Model.Cliente;
import vigilant.com.clases.Model.Horario;
import vigilant.com.clases.Model.Lectura;
import vigilant.com.clases.Model.TipoEvento;
import vigilant.com.comunicaciones.ArchivoAdjunto;
import vigilant.com.comunicaciones.Comunicacion;
import vigilant.com.comunicaciones.Comunicaciones_CAD;

/**
 * Las llamadas de WebService contra el servidor sustituto: listas, estructuras, escalares, respuestas
 * vacías, campos opcionales, mensajes de error SOAP y servidor inalcanzable.
 */
public class WebServiceTest extends PruebaApp {

    @Test
    public void loginGuardaLasListasYDevuelveEscalares() throws Exception {
        registrar();
        WebService ws = new WebService(app, sesion);
        // doLogin returns JSON text, not an object; resultado 0 is success, and the next assertion
        // shows login also writes user id 1 into the shared sesion.
        JSONObject login = new JSONObject(ws.doLogin("ana", "ana1234", "", "android-1"));
        assertEquals(0, login.getInt("resultado"));
        assertEquals(1, sesion.getUID());

        // Lista SOAP-ENC -> Vector de SoapObject -> base de datos local.
        CAD cad = new CAD(app, "ana");
        // The expected list is in alphabetical order, so this compares the exact order that
        // getClientes reads back, not just the set of names.
        assertEquals(Arrays.asList("Almacén Norte", "Obra cerrada", "Oficina central", "Tienda Centro"),
                cad.getClientes().stream().map(Cliente::getNombre).collect(Collectors.toList()));
        // Only three of the four clients stored above come back from the permission list.
        assertEquals(3, cad.getClientesPermiso().size());

        // Las lecturas de ayer del mismo cliente: entrada y después salida.
        List<Lectura> ayer = ws.getLecturasOperario(cad, LocalDate.now().minusDays(1).toString());
        assertEquals(Arrays.asList("E", "S"), ayer.stream().map(Lectura::getTipo).collect(Collectors.toList()));

        // Escalar: el id que da el servidor a la lectura, con el texto escapado en el XML.
        Lectura lectura = new Lectura(0, 1, 2, "2024-03-06 08:00:00", "2024-03-06 07:00:00", 40.4, -3.7,
                "ana", 1, 0, true, "Puerta <norte> & \"patio\"");
        // enviaLectura returns the id the server assigned, which is the only key used to find the
        // record among user 1's readings.
        int id = ws.enviaLectura(lectura);
        // If no reading has that id, get() throws NoSuchElementException and the test fails there.
        Backend.Lectura recibida = backend.lecturas(1).stream().filter(l -> l.id == id).findFirst().get();
        // Angle brackets, ampersand and quotes must come back unchanged, so escaping on send and
        // unescaping on the server have to match.
        assertEquals("Puerta <norte> & \"patio\"", recibida.observaciones);
        // The third Lectura constructor argument, 2, is the client id that arrives on the server.
        assertEquals(2, recibida.cliente);

        // A fresh WebService with a wrong password reports -2 instead of throwing.
        JSONObject mal = new JSONObject(new WebService(app, sesion).doLogin("ana", "otra", "", "android-1"));
        assertEquals(-2, mal.getInt("resultado"));
    }

    @Test
    public void horarioDeUnDiaConTurnoYSinTurno() {
        registrar();
        // UID 2 together with a CAD for luis selects luis's schedule.
        sesion.setUID(2);
        WebService ws = new WebService(app, sesion);
        CAD cad = new CAD(app, "luis");
        // TemporalAdjusters.next always moves strictly forward, so on a Wednesday this is the
        // following week's Wednesday, never today.
        String miercoles = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY)).toString();
        // getHorario also stores the day in CAD, which is why cad.getHorario can read the
        // observations back below.
        Horario partido = ws.getHorario(cad, miercoles);
        assertEquals("Partido", partido.getNombreTurno());
        assertEquals("09:00:00", partido.getHe1());
        assertEquals("19:00:00", partido.getHs2());
        assertEquals("Revisar alarmas al cerrar", cad.getHorario(2, miercoles).getObservaciones());

        String domingo = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY)).toString();
        // A day with no shift gives null from the server call, and nothing is stored locally for
        // it.
        assertNull(ws.getHorario(cad, domingo));
        assertNull(cad.getHorario(2, domingo));

        // Sin segundo tramo el texto llega vacío, que es lo que comprueba Horario.
        sesion.setUID(1);
        // A new WebService is built after setUID(1) so the request goes out as user 1.
        Horario manana = new WebService(app, sesion).getHorario(cad, miercoles);
        assertEquals("15:00:00", manana.getHs1());
        // Missing shift times come back as empty strings, not null.
        assertEquals("", manana.getHe2());
        assertEquals("", manana.getHs2());
    }

    @Test
    public void camposOpcionalesAusentesQuedanSinValor() throws Exception {
        registrar();
        WebService ws = new WebService(app, sesion);
        ws.doLogin("ana", "ana1234", "", "android-1");

        // Event types are read from CAD, so they exist only because doLogin above stored them.
        List<TipoEvento> horas = new CAD(app, "ana").getTiposEvento(1);
        assertEquals("Adjunte el justificante", horas.get(0).getComentario());
        assertEquals("Formación", horas.get(1).getNombre());
        // Unlike the empty schedule times, absent optional fields here come back as null.
        assertNull(horas.get(1).getComentario());
        assertNull(horas.get(1).getAcumulador());

        // The copy read before closing is the locally stored one, with no closing date.
        Comunicacion abierta = new Comunicaciones_CAD(app).getComunicacion(1);
        assertNull(abierta.getCerrado());
        assertNull(abierta.getFechaBaja());
        backend.cerrarComunicacion(1);
        // ObtenerComunicación fetches the current state from the server, so the close done just
        // above shows up.
        Comunicacion cerrada = ws.ObtenerComunicación(1);
        assertNotNull(cerrada.getCerrado());
        assertEquals(2, cerrada.getParticipantes().size());
    }

    @Test
    public void mensajeConArchivoRepetidoDevuelveMenosDos() throws Exception {
        registrar();
        WebService ws = new WebService(app, sesion);
        // Two attachments with different names; their order is what the server is expected to
        // keep.
        ArrayList<ArchivoAdjunto> dos = new ArrayList<>(Arrays.asList(
                adjunto("parte.txt", "Parte de hoy"), adjunto("foto.jpg", "JPEG")));
        // Sin token el servidor responde con un fallo distinto: 0.
        assertEquals(0, ws.insertarMensajeComunicacionToken(1, "Sin token", dos));

        sesion.setToken(token("ana", "ana1234"));
        // Reserved XML characters and non-ASCII letters in the text must round-trip unchanged.
        int id = ws.insertarMensajeComunicacionToken(1, "Van <dos> & más", dos);
        Backend.Mensaje recibido = backend.mensajes(1).get(backend.mensajes(1).size() - 1);
        assertEquals(recibido.id, id);
        assertEquals("Van <dos> & más", recibido.texto);
        // Attachment names arrive in the order they were listed, and each file's bytes are checked
        // separately.
        assertEquals(Arrays.asList("parte.txt", "foto.jpg"), recibido.adjuntos);
        assertArrayEquals("Parte de hoy".getBytes(StandardCharsets.UTF_8), backend.archivo(1, "parte.txt"));
        assertArrayEquals("JPEG".getBytes(StandardCharsets.UTF_8), backend.archivo(1, "foto.jpg"));

        int antes = backend.mensajes(1).size();
        ArrayList<ArchivoAdjunto> repetido = new ArrayList<>(Arrays.asList(adjunto("parte.txt", "Otra")));
        // Reusing an existing attachment name gives -2 and adds no message, as the unchanged count
        // shows.
        assertEquals(-2, ws.insertarMensajeComunicacionToken(1, "Otra vez", repetido));
        assertEquals(antes, backend.mensajes(1).size());
        // A null attachment list is accepted and still produces a message, whose id is larger than
        // the previous one.
        assertTrue(ws.insertarMensajeComunicacionToken(1, "Solo texto", null) > id);
    }

    @Test
    public void servidorInalcanzableOHostDesconocido() throws Exception {
        registrar();
        // With the backend stopped, every call below fails at connection time.
        backend.stop();
        WebService ws = new WebService(app, sesion);
        // A refused connection maps to resultado -400 in the login JSON.
        assertEquals(-400, new JSONObject(ws.doLogin("ana", "ana1234", "", "android-1")).getInt("resultado"));
        // enviaLectura reports the same failure as -1.
        assertEquals(-1, ws.enviaLectura(new Lectura(0, 1, 1, "2024-03-06 08:00:00", "2024-03-06 07:00:00",
                0, 0, "ana", 1, 0, false, "")));

        // Un listado de comunicaciones que no llegó se vuelve a pedir desde la misma fecha
        String desde = sesion.getUltComunicacionUser();
        // A failed listing returns null and leaves the stored last-listed date as it was.
        assertNull(ws.ListarComunicaciones());
        assertEquals(desde, sesion.getUltComunicacionUser());

        // An unresolvable host is reported as -404, distinct from the refused connection above; a
        // new WebService is built after the change.
        sesion.setServidor("noexiste.example");
        assertEquals(-404, new JSONObject(new WebService(app, sesion).doLogin("ana", "ana1234", "", "android-1")).getInt("resultado"));
    }

    @Test
    public void eventoConAdjuntoQueFallaAMitadNoSeEnvia() throws Exception {
        registrar();
        WebService ws = new WebService(app, sesion);
        ws.doLogin("ana", "ana1234", "", "android-1");
        Uri uri = Uri.parse("content://vigilant.prueba/justificante.pdf");
        // The shadow content resolver serves this stream for the Uri, so the upload reads from it.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new InputStream() {
            private int leidos;

            @Override
            public int read() throws IOException {
                // Reads one to four return the byte '%'; the fifth throws, so the failure happens
                // after part of the file has been read.
                if (leidos++ < 4) return '%';
                throw new IOException("Conexión perdida");
            }
        });
        int antes = backend.eventos(1).size();
        String hoy = LocalDate.now().toString();
        // insertarEvento returns -1 and, as the unchanged count shows, no event is created when an
        // attachment read fails partway.
        assertEquals(-1, ws.insertarEvento(2, hoy, hoy, 0.0, "00:00:00", "00:00:00", "Mudanza",
                new ArrayList<>(Arrays.asList(new ArchivoAdjunto(uri, "justificante.pdf")))));
        assertEquals(antes, backend.eventos(1).size());
    }

    private ArchivoAdjunto adjunto(String nombre, String contenido) throws Exception {
        // createTempFile adds its own random part to the file name, so the attachment name is
        // passed separately and that name is what the server records.
        File f = File.createTempFile("adj", nombre, app.getCacheDir());
        Files.write(f.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
        return new ArchivoAdjunto(Uri.fromFile(f), nombre);
    }

    /** El token de comunicaciones que Tracker pide al puerto 7304. */
    private static String token(String user, String password) throws Exception {
        // Posts username, password, nserie and control as JSON and returns the token field of the
        // reply; any connection or parse error propagates out of the test.
        HttpURLConnection con = (HttpURLConnection) new URL("https://localhost:7304/auth/authenticate").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        JSONObject j = new JSONObject();
        j.put("username", user);
        j.put("password", password);
        j.put("nserie", "demo");
        j.put("control", "H");
        try (OutputStream os = con.getOutputStream()) {
            os.write(j.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            // readAllBytes reads the whole reply before it is parsed as JSON.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("token");
        }
    }
}
