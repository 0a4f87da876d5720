/*
 * Sustituto del servidor de la empresa, escrito para este proyecto: no es el servidor real, lo
 * imita a partir de las llamadas de la propia app.
 *
 * HTTPS en 443: servicio.php (SOAP 1.1) y WS_APP.asmx (SOAP 1.2), ver Soap. HTTPS en 7304: token,
 * hub SignalR /comhub y llamadas de la oficina, ver Hub. Se siembra con stubs/backend/data.json
 * (propiedad standin.datos), usa target/tls/server.p12 (propiedad standin.keystore) y guarda en
 * memoria lo que escribe la app.
 *
 * Llamadas de la oficina (POST con cuerpo JSON a https://localhost:7304), también como métodos:
 *   /office/message {"comId":1,"texto":"...","adjuntos":{"nombre.txt":"<base64>"}} -> {"id":N}
 *       mensaje del autor de la comunicación, que el hub envía como ReciveMessage (mensajeOficina)
 *   /office/close {"comId":1} -> {"fecha":"yyyy-MM-dd HH:mm:ss"}
 *       cierra la comunicación, que el hub envía como ComClosed (cerrarComunicacion)
 *   Ejemplo: curl -k https://localhost:7304/office/message -d '{"comId":1,"texto":"Hola"}'
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    static final DateTimeFormatter FH = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter NET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final Datos d;
    int sigLectura, sigMensaje;
    private HttpsServer https;
    private Hub hub;

    private Backend(Datos d) {
        this.d = d;
    }

    /** Arranca en 443 y 7304 con los datos de stubs/backend/data.json. */
    public static Backend start() throws Exception {
        Backend b;
        try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("standin.datos", "stubs/backend/data.json")), StandardCharsets.UTF_8)) {
            b = new Backend(new Gson().fromJson(r, Datos.class));
        }
        b.sembrar();
        char[] clave = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "target/tls/server.p12")))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            b.https = HttpsServer.create(new InetSocketAddress(443), 0);
            b.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            Soap soap = new Soap(b);
            b.https.createContext("/vignfc-service/vigilant-personal/v2/servicio.php", soap);
            b.https.createContext("/WS/WS_APP.asmx", soap);
            b.https.setExecutor(Executors.newCachedThreadPool(Hub::hilo));
            b.https.start();
            b.hub = new Hub(b, ssl, 7304);
        } catch (Exception e) {
            b.stop();
            throw e;
        }
        return b;
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            ((ExecutorService) https.getExecutor()).shutdownNow();
        }
        if (hub != null) hub.cerrar();
    }

    // ---- Lo que ha llegado al servidor, para las pruebas ----

    /** Lecturas del operario por fechaLocal. */
    public synchronized List<Lectura> lecturas(int operario) {
        return d.lecturas.stream().filter(l -> l.operario == operario)
                .sorted(Comparator.comparing((Lectura l) -> l.fechaLocal)).collect(Collectors.toList());
    }

    public synchronized List<Evento> eventos(int operario) {
        return d.eventos.stream().filter(e -> e.operario == operario).collect(Collectors.toList());
    }

    public synchronized List<Mensaje> mensajes(int comId) {
        return new ArrayList<>(comunicacion(comId).mensajes);
    }

    public synchronized String password(String user) {
        return operario(user).password;
    }

    /** Fecha de confirmación (yyyy-MM-ddTHH:mm:ss UTC) del operario en la comunicación, o null. */
    public synchronized String confirmacion(int comId, int operario) {
        Participante p = participante(comunicacion(comId), operario);
        return p == null ? null : p.fhConf;
    }

    public synchronized byte[] archivo(int comId, String nombre) {
        String b64 = comunicacion(comId).archivos.get(nombre);
        return b64 == null ? null : Base64.getMimeDecoder().decode(b64);
    }

    /** El JSON que obtenerInfoOperarioApp devolvería ahora. */
    public synchronized String infoOperario(int operario) {
        return new Soap(this).info(operario);
    }

    /** Conexiones del hub (ya saludadas) de ese operario. */
    public int conexionesHub(int operario) {
        return hub.conexiones(operario);
    }

    // ---- Oficina ----

    /** Mensaje del autor (rol 1) de la comunicación; devuelve su id. */
    public synchronized int mensajeOficina(int comId, String texto, Map<String, byte[]> adjuntos) {
        Comunicacion c = comunicacion(comId);
        Participante autor = c.participantes.stream().filter(p -> p.rol == 1).findFirst().orElseThrow();
        List<String> nombres = new ArrayList<>(), contenidos = new ArrayList<>();
        if (adjuntos != null) adjuntos.forEach((n, a) -> {
            nombres.add(n);
            contenidos.add(Base64.getEncoder().encodeToString(a));
        });
        return guardarMensaje(c, usuario(autor.tipo, autor.id), texto, nombres, contenidos);
    }

    /** Cierra la comunicación; devuelve la fecha UTC (yyyy-MM-dd HH:mm:ss) que lleva ComClosed. */
    public synchronized String cerrarComunicacion(int comId) {
        Comunicacion c = comunicacion(comId);
        c.cerrado = c.fhBaja = c.ultMod = ahora();
        JsonObject j = new JsonObject();
        j.addProperty("ComId", c.id);
        j.addProperty("FechaUTC", c.cerrado.replace('T', ' '));
        hub.enviar(operariosDe(c), "ComClosed", j.toString());
        return c.cerrado.replace('T', ' ');
    }

    // ---- Uso interno ----

    int guardarMensaje(Comunicacion c, Usuario autor, String texto, List<String> nombres, List<String> contenidos) {
        Set<String> vistos = new HashSet<>();
        for (String n : nombres)
            if (c.archivos.containsKey(n) || !vistos.add(n)) throw new Fallo("Ya existe un archivo con ese nombre");
        Mensaje m = new Mensaje();
        m.id = ++sigMensaje;
        m.autor = autor;
        m.texto = texto;
        m.fh = c.ultMod = ahora();
        m.adjuntos = new ArrayList<>(nombres);
        for (int i = 0; i < nombres.size(); i++) c.archivos.put(nombres.get(i), i < contenidos.size() ? contenidos.get(i).trim() : "");
        c.mensajes.add(m);
        JsonObject j = new JsonObject(), a = new JsonObject();
        j.addProperty("Id", m.id);
        j.addProperty("ComId", c.id);
        j.addProperty("Mensaje", texto);
        j.add("Adjuntos", new Gson().toJsonTree(m.adjuntos));
        j.addProperty("FechaUTC", m.fh.replace('T', ' '));
        a.addProperty("Id", autor.id);
        a.addProperty("Tipo", autor.tipo);
        a.addProperty("Nombre", autor.nombre);
        j.add("Autor", a);
        hub.enviar(operariosDe(c), "ReciveMessage", j.toString());
        return m.id;
    }

    static String ahora() {
        return NET.format(LocalDateTime.now(ZoneOffset.UTC));
    }

    Operario operario(int id) {
        return d.operarios.stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    Operario operario(String user) {
        return d.operarios.stream().filter(o -> o.user.equals(user)).findFirst().orElse(null);
    }

    /** El operario si usuario, contraseña y serie son correctos; si no, null. */
    Operario entrar(String user, String password, String serie) {
        Operario o = operario(user);
        return o != null && o.password.equals(password) && d.serie.equalsIgnoreCase(serie) ? o : null;
    }

    /** Token de 7304: no caduca, así sirve tras reiniciar el sustituto. */
    String token(Operario o) {
        return "tk." + Base64.getUrlEncoder().withoutPadding().encodeToString((d.serie + ":" + o.user).getBytes(StandardCharsets.UTF_8));
    }

    Operario operarioDeToken(String token) {
        try {
            String[] t = new String(Base64.getUrlDecoder().decode(token.substring(3)), StandardCharsets.UTF_8).split(":", 2);
            return token.startsWith("tk.") && t[0].equals(d.serie) ? operario(t[1]) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    Comunicacion comunicacion(int id) {
        return d.comunicaciones.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new Fallo("No existe la comunicación"));
    }

    static Participante participante(Comunicacion c, int operario) {
        return c.participantes.stream().filter(p -> p.tipo.equals("O") && p.id == operario).findFirst().orElse(null);
    }

    static Set<Integer> operariosDe(Comunicacion c) {
        return c.participantes.stream().filter(p -> p.tipo.equals("O")).map(p -> p.id).collect(Collectors.toSet());
    }

    /** Usuario de comunicaciones: tipo "O" un operario de la app, otro tipo uno de la oficina. */
    Usuario usuario(String tipo, int id) {
        Usuario u = new Usuario();
        u.id = id;
        u.tipo = tipo;
        u.nombre = tipo.equals("O") ? operario(id).nombre : d.usuariosOficina.stream()
                .filter(x -> x.id == id && x.tipo.equals(tipo)).map(x -> x.nombre).findFirst().orElse("");
        return u;
    }

    /** Turno del operario en esa fecha según la regla semanal de los datos, o null. */
    Turno turno(int operario, LocalDate fecha) {
        return d.turnos.stream().filter(t -> t.operario == operario && t.dias.contains(fecha.getDayOfWeek().getValue()))
                .findFirst().orElse(null);
    }

    static JsonObject buscar(List<JsonObject> l, int id) {
        return l.stream().filter(o -> o.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** Pasa las fechas relativas de los datos a fechas de hoy. */
    private void sembrar() {
        LocalDate hoy = LocalDate.now();
        LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        for (Festivo f : d.festivos) f.fecha = diaDelMes(hoy, f.dia);
        for (Evento e : d.eventos) {
            e.fechaIni = diaDelMes(hoy, e.dia);
            e.fechaFin = e.diaFin > 0 ? diaDelMes(hoy, e.diaFin) : null;
        }
        for (Lectura l : d.lecturas) {
            LocalDateTime t = hoy.minusDays(l.diasAtras).atTime(LocalTime.parse(l.hora));
            l.id = ++sigLectura;
            l.fechaLocal = FH.format(t);
            l.fechaGMT = FH.format(t.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC));
        }
        for (Comunicacion c : d.comunicaciones) {
            c.ultMod = NET.format(utc.minusHours(c.horasAtras));
            for (Participante p : c.participantes) p.fhInc = c.ultMod;
            for (Mensaje m : c.mensajes) {
                m.id = ++sigMensaje;
                m.fh = NET.format(utc.minusHours(m.horasAtras));
                m.autor = usuario(m.autor.tipo, m.autor.id);
                if (m.fh.compareTo(c.ultMod) > 0) c.ultMod = m.fh;
            }
        }
    }

    private static String diaDelMes(LocalDate hoy, int dia) {
        return hoy.withDayOfMonth(Math.min(dia, hoy.lengthOfMonth())).toString();
    }

    /** Error que se devuelve como SOAP Fault (o error HTTP en 7304) con este mensaje. */
    @SuppressWarnings("serial")
    static final class Fallo extends RuntimeException {
        Fallo(String mensaje) {
            super(mensaje);
        }
    }

    // ---- Datos, con los nombres de data.json ----

    static final class Datos {
        String serie;
        int delegacion;
        List<JsonObject> servidores, clientes, geozonas, tipos, tiposEvento;
        List<Operario> operarios;
        List<Turno> turnos;
        List<Festivo> festivos = new ArrayList<>();
        List<Evento> eventos = new ArrayList<>();
        List<Lectura> lecturas = new ArrayList<>();
        List<Usuario> usuariosOficina = new ArrayList<>();
        List<Comunicacion> comunicaciones = new ArrayList<>();
    }

    static final class Operario {
        int id;
        String user, password, nombre;
        /** Lo que loginAppJSON devuelve además de resultado, delegacion, operario y nombreOperario. */
        JsonObject login;
    }

    static final class Turno {
        int operario, margenIni, margenTarde;
        List<Integer> dias;
        String nombreTurno, he1, hs1, he2, hs2, observaciones = "";
    }

    static final class Festivo {
        int dia;
        String tipo, nombre, fecha;
    }

    public static final class Lectura {
        public int id, operario, cliente, isGPS;
        public long status;
        public String fechaLocal, fechaGMT, latitud = "", longitud = "", imei = "", observaciones = "", media = "[]";
        int diasAtras;
        String hora;
    }

    /** Petición de calendario; fechaFin es null en las de horas. */
    public static final class Evento {
        @SerializedName(value = "operario", alternate = "op")
        public int operario;
        public int tipo, validado, manual = 1, rechazado;
        public double duracion;
        public String fechaIni, fechaFin, desde = "00:00:00", hasta = "00:00:00", observaciones = "", adjuntos = "[]";
        int dia, diaFin;
    }

    public static final class Usuario {
        public int id;
        public String tipo, nombre;
    }

    static final class Participante {
        int rol, id;
        String tipo, fhInc, fhConf;
        /** Último mensaje que el operario ha listado, para msgPen. */
        int leido;
    }

    /** Mensaje de una comunicación; fh en UTC, yyyy-MM-ddTHH:mm:ss. */
    public static final class Mensaje {
        public int id;
        public String texto = "", fh;
        public List<String> adjuntos = new ArrayList<>();
        public Usuario autor;
        int horasAtras;
    }

    static final class Comunicacion {
        int id, tipo, horasAtras;
        String uid, titulo, cerrado, fhBaja, ultMod;
        boolean urgente, reqConfirm;
        List<Participante> participantes = new ArrayList<>();
        List<Mensaje> mensajes = new ArrayList<>();
        Map<String, String> archivos = new LinkedHashMap<>();
    }
}
