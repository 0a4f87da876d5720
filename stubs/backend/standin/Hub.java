/*
 * Sustituto del servidor de la empresa, escrito para este proyecto: el puerto 7304 (HTTPS).
 * POST /auth/authenticate da el token; POST /comhub/negotiate y el WebSocket /comhub hacen de hub
 * SignalR (protocolo JSON mínimo: saludo, pings tipo 6, invocaciones tipo 1 ReciveMessage y
 * ComClosed); POST /office/message y /office/close son las llamadas de la oficina (ver Backend).
 * El WebSocket lo lleva Java-WebSocket (WebSocketImpl) sobre el socket de este mismo servidor.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.Handshakedata;

final class Hub {

    private static final String RS = "\u001e";
    private final Backend b;
    private final SSLServerSocket ss;
    private final ExecutorService hilos = Executors.newCachedThreadPool(Hub::hilo);
    private final ScheduledExecutorService latido = Executors.newSingleThreadScheduledExecutor(Hub::hilo);
    private final Set<Socket> abiertos = ConcurrentHashMap.newKeySet();
    private final Set<Conexion> conexiones = ConcurrentHashMap.newKeySet();

    Hub(Backend b, SSLContext ssl, int puerto) throws IOException {
        this.b = b;
        ss = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(puerto));
        hilos.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    hilos.execute(() -> atender(s));
                } catch (IOException e) {
                    // cerrado por cerrar()
                }
            }
        });
        // Pings (type 6) go to every handshaken connection on a fixed 10-second schedule that
        // cannot be configured, while ASP.NET Core SignalR's default keep-alive interval is 15
        // seconds.
        latido.scheduleAtFixedRate(() -> conexiones.forEach(c -> c.enviar("{\"type\":6}")), 10, 10, TimeUnit.SECONDS);
    }

    static Thread hilo(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    }

    void cerrar() {
        latido.shutdownNow();
        cerrar(ss);
        abiertos.forEach(Hub::cerrar);
        hilos.shutdownNow();
    }

    static void cerrar(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ya cerrado
        }
    }

    int conexiones(int operario) {
        return (int) conexiones.stream().filter(c -> c.operario == operario).count();
    }

    /** Invocación (tipo 1) con un argumento de texto a las conexiones de esos operarios. */
    void enviar(Set<Integer> operarios, String destino, String argumento) {
        String m = "{\"type\":1,\"target\":\"" + destino + "\",\"arguments\":[" + new Gson().toJson(argumento) + "]}";
        for (Conexion c : conexiones) if (operarios.contains(c.operario)) c.enviar(m);
    }

    private void atender(Socket s) {
        abiertos.add(s);
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream cab = new ByteArrayOutputStream();
            for (int c; !cab.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) cab.write(c);
            String[] lineas = cab.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            Map<String, String> h = new HashMap<>();
            for (int i = 1; i < lineas.length; i++) {
                int dp = lineas[i].indexOf(':');
                if (dp > 0) h.put(lineas[i].substring(0, dp).trim().toLowerCase(), lineas[i].substring(dp + 1).trim());
            }
            URI uri = URI.create(lineas[0].split(" ")[1]);
            String ruta = uri.getPath();
            String token = h.getOrDefault("authorization", "").replaceFirst("^Bearer ", "");
            if (token.isEmpty() && uri.getRawQuery() != null)
                for (String par : uri.getRawQuery().split("&"))
                    if (par.startsWith("access_token=")) token = URLDecoder.decode(par.substring(13), StandardCharsets.UTF_8);
            Backend.Operario o = b.operarioDeToken(token);
            if ("websocket".equalsIgnoreCase(h.get("upgrade"))) {
                if (o == null || !ruta.equals("/comhub")) {
                    responder(s, 401, "{}");
                    return;
                }
                // The hub socket gets no read timeout, so a silent client is never dropped, unlike
                // an ASP.NET Core SignalR server, which closes a connection that sends nothing
                // within its client timeout (30 seconds by default).
                s.setSoTimeout(0);
                new Conexion(s, o.id).correr(in, cab.toByteArray());
                return;
            }
            String cuerpo = new String(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            JsonObject j = cuerpo.isBlank() ? new JsonObject() : JsonParser.parseString(cuerpo).getAsJsonObject();
            JsonObject r = new JsonObject();
            int estado = 200;
            try {
                synchronized (b) {
                    switch (ruta) {
                        case "/auth/authenticate":
                            o = b.entrar(texto(j, "username"), texto(j, "password"), texto(j, "nserie"));
                            if (o == null) throw new Backend.Fallo("Usuario o contraseña incorrectos");
                            r.addProperty("token", b.token(o));
                            break;
                        case "/comhub/negotiate":
                            if (o == null) throw new Backend.Fallo("Token no válido");
                            r.addProperty("negotiateVersion", 1);
                            // The connectionId and connectionToken are fresh random values that
                            // are never stored, so the WebSocket request's id query parameter is
                            // not checked; ASP.NET Core SignalR instead answers an id that matches
                            // no negotiated connection with 404.
                            r.addProperty("connectionId", UUID.randomUUID().toString());
                            r.addProperty("connectionToken", UUID.randomUUID().toString());
                            r.add("availableTransports", JsonParser.parseString("[{\"transport\":\"WebSockets\",\"transferFormats\":[\"Text\"]}]"));
                            break;
                        case "/office/message": {
                            Map<String, byte[]> adj = new LinkedHashMap<>();
                            if (j.has("adjuntos"))
                                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("adjuntos").entrySet())
                                    adj.put(e.getKey(), Base64.getMimeDecoder().decode(e.getValue().getAsString()));
                            r.addProperty("id", b.mensajeOficina(j.get("comId").getAsInt(), texto(j, "texto"), adj));
                            break;
                        }
                        case "/office/close":
                            r.addProperty("fecha", b.cerrarComunicacion(j.get("comId").getAsInt()));
                            break;
                        default:
                            estado = 404;
                    }
                }
            } catch (RuntimeException e) {
                estado = ruta.equals("/office/message") || ruta.equals("/office/close") ? 400 : 401;
                r.addProperty("error", String.valueOf(e.getMessage()));
            }
            responder(s, estado, r.toString());
        } catch (Exception e) {
            // conexión rota o petición ilegible: se cierra
        } finally {
            abiertos.remove(s);
        }
    }

    private static String texto(JsonObject j, String k) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }

    private static void responder(Socket s, int estado, String json) throws IOException {
        byte[] c = json.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + estado + (estado == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + c.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(c);
        out.flush();
    }

    /** Un cliente del hub: WebSocketImpl hace el protocolo WebSocket sobre el socket aceptado. */
    private final class Conexion extends WebSocketAdapter {
        final Socket s;
        final int operario;
        final OutputStream out;
        final WebSocketImpl ws;

        Conexion(Socket s, int operario) throws IOException {
            this.s = s;
            this.operario = operario;
            out = s.getOutputStream();
            ws = new WebSocketImpl(this, List.of(new Draft_6455()));
        }

        void correr(InputStream in, byte[] cabecera) throws IOException {
            try {
                ws.decode(ByteBuffer.wrap(cabecera));
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) ws.decode(ByteBuffer.wrap(Arrays.copyOf(buf, n)));
            } finally {
                conexiones.remove(this);
                ws.eot();
            }
        }

        void enviar(String mensaje) {
            try {
                ws.send(mensaje + RS);
            } catch (RuntimeException e) {
                conexiones.remove(this);
            }
        }

        @Override
        public void onWebsocketMessage(WebSocket c, String texto) {
            // Only the handshake and the close message (type 7) are acted on, and client
            // invocations, completions and pings are parsed and then dropped, whereas a real
            // SignalR hub dispatches client invocations to its hub methods.
            for (String m : texto.split(RS)) {
                if (m.isBlank()) continue;
                JsonObject j = JsonParser.parseString(m).getAsJsonObject();
                if (j.has("protocol")) {
                    // saludo {"protocol":"json","version":1}: respuesta vacía y ya recibe mensajes
                    conexiones.add(this);
                    ws.send("{}" + RS);
                } else if (j.has("type") && j.get("type").getAsInt() == 7) {
                    ws.close(CloseFrame.NORMAL);
                }
            }
        }

        @Override
        public void onWriteDemand(WebSocket c) {
            synchronized (out) {
                try {
                    for (ByteBuffer bb; (bb = ws.outQueue.poll()) != null; ) {
                        byte[] a = new byte[bb.remaining()];
                        bb.get(a);
                        out.write(a);
                    }
                    out.flush();
                } catch (IOException e) {
                    conexiones.remove(this);
                }
            }
            if (ws.isFlushAndClose()) ws.closeConnection();
        }

        @Override
        public void onWebsocketClose(WebSocket c, int code, String reason, boolean remote) {
            conexiones.remove(this);
            cerrar(s);
        }

        @Override
        public void onWebsocketOpen(WebSocket c, Handshakedata h) { }

        /** El cliente Java de SignalR manda sus mensajes JSON en tramas binarias. */
        @Override
        public void onWebsocketMessage(WebSocket c, ByteBuffer blob) {
            onWebsocketMessage(c, StandardCharsets.UTF_8.decode(blob).toString());
        }

        @Override
        public void onWebsocketClosing(WebSocket c, int code, String reason, boolean remote) { }

        @Override
        public void onWebsocketCloseInitiated(WebSocket c, int code, String reason) { }

        @Override
        public void onWebsocketError(WebSocket c, Exception ex) { }

        @Override
        public InetSocketAddress getLocalSocketAddress(WebSocket c) {
            return (InetSocketAddress) s.getLocalSocketAddress();
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress(WebSocket c) {
            return (InetSocketAddress) s.getRemoteSocketAddress();
        }
    }
}
