/*
 * Sustituto del servidor de la empresa, escrito para este proyecto: las operaciones de
 * servicio.php (SOAP 1.1) y WS_APP.asmx (SOAP 1.2) en la forma que espera stubs/ksoap2, respondidas con
 * los datos de Backend; también el tiempo trabajado y el informe PDF.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.Backend.Comunicacion;
import standin.Backend.Evento;
import standin.Backend.Fallo;
import standin.Backend.Festivo;
import standin.Backend.Lectura;
import standin.Backend.Mensaje;
import standin.Backend.Operario;
import standin.Backend.Participante;
import standin.Backend.Turno;
import standin.Backend.Usuario;

final class Soap implements HttpHandler {

    private final Backend b;

    Soap(Backend b) {
        this.b = b;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        boolean net = ex.getRequestURI().getPath().endsWith(".asmx");
        String cuerpo;
        int estado = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            Element pet = hijos(hijos(env).stream().filter(e -> e.getLocalName().equals("Body")).findFirst().orElseThrow()).get(0);
            String op = pet.getLocalName(), r;
            synchronized (b) {
                r = net ? asmx(op, new P(pet)) : php(op, new P(pet));
            }
            cuerpo = net ? "<" + op + "Response xmlns=\"vigilant\"><" + op + "Result>" + r + "</" + op + "Result></" + op + "Response>"
                    : "<ns1:" + op + "Response>" + (r == null ? "" : r) + "</ns1:" + op + "Response>";
        } catch (Exception e) {
            estado = 500;
            String m = esc(e instanceof Fallo ? e.getMessage() : e.toString());
            cuerpo = net ? "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"es\">" + m + "</soap:Text></soap:Reason></soap:Fault>"
                    : "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + m + "</faultstring></SOAP-ENV:Fault>";
        }
        String sobre = net ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>"
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ns1=\"urn:horariopersonal\"><SOAP-ENV:Body>"
                + cuerpo + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        byte[] out = sobre.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (net ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        ex.sendResponseHeaders(estado, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---- servicio.php ----

    private String php(String op, P p) {
        List<String> l = new ArrayList<>();
        switch (op) {
            case "loginAppJSON": {
                Operario o = b.entrar(p.s("user"), p.s("password"), p.s("bd"));
                JsonObject j = new JsonObject();
                j.addProperty("resultado", o == null ? -2 : 0);
                if (o != null) {
                    j.addProperty("delegacion", b.d.delegacion);
                    j.addProperty("operario", o.id);
                    j.addProperty("nombreOperario", o.nombre);
                    o.login.entrySet().forEach(e -> j.add(e.getKey(), e.getValue()));
                }
                return escalar(j);
            }
            case "getClientesFiltradosAppV2": return lista(b.d.clientes);
            case "getGeozonasApp": return lista(b.d.geozonas);
            case "getServidoresApp": return lista(b.d.servidores);
            case "getTiposApp": return lista(b.d.tipos);
            case "getTiposEventoApp": return lista(b.d.tiposEvento);
            case "getHorarioApp": {
                LocalDate f = LocalDate.parse(p.s("fecha"));
                Turno t = b.turno(p.i("op"), f);
                return t == null ? null : "<return>" + campos(true, "id", f.toEpochDay() * 10 + t.operario, "operarioId", t.operario,
                        "fecha", f, "nombreTurno", t.nombreTurno, "he1", t.he1, "hs1", t.hs1, "he2", nz(t.he2), "hs2", nz(t.hs2),
                        "margenIni", t.margenIni, "margenTarde", t.margenTarde, "observaciones", t.observaciones) + "</return>";
            }
            case "getHorariosOperarioApp":
                for (LocalDate f : mes(p)) {
                    Turno t = b.turno(p.i("op"), f);
                    if (t != null) l.add(campos(true, "he1", t.he1, "hs1", t.hs1, "fecha", f, "nombreTurno", t.nombreTurno,
                            "he2", t.he2, "hs2", t.hs2, "observaciones", t.observaciones));
                }
                return lista(l);
            case "getLecturasOperarioAppV3":
                for (Lectura x : b.lecturas(p.i("op")))
                    if (x.fechaLocal.startsWith(p.s("fecha")))
                        l.add(campos(true, "operario", x.operario, "cliente_id", x.cliente, "fhLocal", x.fechaLocal, "fhgmt", x.fechaGMT,
                                "latitud", x.latitud, "longitud", x.longitud, "tipoAbc", x.status, "novedad", x.observaciones,
                                "lector_id", 0, "nombreLector", "App", "idServidor", x.id, "validado", 0));
                return lista(l);
            case "enviarLecturaAppV3": {
                if (b.operario(p.i("operario")) == null) return escalar(-2);
                Lectura x = new Gson().fromJson(p.json(), Lectura.class);
                x.id = ++b.sigLectura;
                b.d.lecturas.add(x);
                return escalar(x.id);
            }
            case "getCalendarioOperarioApp": {
                List<LocalDate> dias = mes(p);
                for (Evento e : b.eventos(p.i("operario"))) {
                    JsonObject t = Backend.buscar(b.d.tiposEvento, e.tipo);
                    LocalDate ini = LocalDate.parse(e.fechaIni), fin = e.fechaFin == null ? ini : LocalDate.parse(e.fechaFin);
                    for (LocalDate f = ini; !f.isAfter(fin); f = f.plusDays(1))
                        if (dias.contains(f)) l.add(campos(true, "tipo", e.tipo, "fecha", f, "reduccion", e.duracion, "validado", e.validado,
                                "nombreTipo", t.get("nombre").getAsString(), "ini", e.desde, "fin", e.hasta, "manual", e.manual,
                                "rechazado", e.rechazado, "comentario", e.observaciones.isEmpty() ? null : e.observaciones,
                                "color", t.has("color") ? t.get("color").getAsString() : "5D6D7E"));
                }
                return lista(l);
            }
            case "getFestivosApp":
                for (Festivo f : b.d.festivos)
                    if (mes(p).contains(LocalDate.parse(f.fecha))) l.add(campos(true, "tipo", f.tipo, "fecha", f.fecha, "nombre", f.nombre));
                return lista(l);
            case "obtenerInfoOperarioApp": return escalar(info(p.i("operario")));
            case "obtenerPDFOperarioApp": return escalar(Base64.getEncoder().encodeToString(pdf(p.i("operario"), p.i("tipo"))));
            case "cambiarPassApp": {
                Operario o = b.operario(p.i("op"));
                if (o == null || nz(p.s("pass")).isEmpty()) return escalar(-1);
                o.password = p.s("pass");
                return escalar(0);
            }
            case "insertarEventoCalendarioApp": {
                Evento e = new Gson().fromJson(p.json(), Evento.class);
                if (e.fechaFin != null && e.fechaFin.isEmpty()) e.fechaFin = null;
                if (b.operario(e.operario) == null || Backend.buscar(b.d.tiposEvento, e.tipo) == null
                        || e.fechaFin != null && LocalDate.parse(e.fechaFin).isBefore(LocalDate.parse(e.fechaIni))) return escalar(-1);
                b.d.eventos.add(e);
                return escalar(0);
            }
            default:
                throw new Fallo("Operación desconocida: " + op);
        }
    }

    /** Los días del mes pedido (mes como Calendar.MONTH, desde 0, y anyo). */
    private static List<LocalDate> mes(P p) {
        YearMonth m = YearMonth.of(p.i("anyo"), p.i("mes") + 1);
        return m.atDay(1).datesUntil(m.atEndOfMonth().plusDays(1)).collect(java.util.stream.Collectors.toList());
    }

    // ---- WS_APP.asmx ----

    private String asmx(String op, P p) {
        StringBuilder r = new StringBuilder();
        if (op.equals("InsertarMensaje")) {
            Operario o = b.operarioDeToken(p.s("userToken"));
            if (o == null) throw new Fallo("Token no válido");
            return String.valueOf(b.guardarMensaje(com(o, p.i("idCom")), b.usuario("O", o.id), nz(p.s("texto")),
                    p.lista("nombresArchivos"), p.lista("archivos")));
        }
        Operario o = b.entrar(p.s("user"), p.s("password"), p.s("nserie"));
        if (o == null) throw new Fallo("Usuario o contraseña incorrectos");
        switch (op) {
            case "ListarComunicaciones":
                for (Comunicacion c : b.d.comunicaciones)
                    if (Backend.participante(c, o.id) != null && c.ultMod.compareTo(fecha(p.s("fecha"))) > 0)
                        r.append("<Comunicacion>").append(com(c, o)).append("</Comunicacion>");
                return r.toString();
            case "ObtenerComunicacion": return com(com(o, p.i("idCom")), o);
            case "ListarMensajes": {
                Comunicacion c = com(o, p.i("idCom"));
                Participante yo = Backend.participante(c, o.id);
                for (Mensaje m : c.mensajes) {
                    if (m.fh.compareTo(fecha(p.s("fecha"))) <= 0) continue;
                    StringBuilder adj = new StringBuilder();
                    for (String a : m.adjuntos) adj.append("<string>").append(esc(a)).append("</string>");
                    r.append("<Mensaje>").append(campos(false, "id", m.id, "texto", m.texto, "adjuntos", new X(adj.toString()),
                            "fh", m.fh, "autor", usuario(m.autor))).append("</Mensaje>");
                    yo.leido = m.id;
                }
                return r.toString();
            }
            case "ConfirmarComunicacion": {
                Participante pa = Backend.participante(com(o, p.i("idCom")), o.id);
                if (pa.fhConf == null) pa.fhConf = Backend.ahora();
                return pa.fhConf;
            }
            case "ObtenerArchivo": {
                String a = com(o, p.i("idCom")).archivos.get(p.s("nombreArchivo"));
                if (a == null) throw new Fallo("No existe el archivo");
                return a;
            }
            case "HorasSemanalesOperario": {
                LocalDate lunes = LocalDate.parse(p.s("fecha").substring(0, 10)).with(DayOfWeek.MONDAY);
                Map<LocalDate, Long> min = new HashMap<>();
                emparejar(b.operario(p.i("operario_id")), LocalDateTime.now(), min, new HashMap<>());
                return "<presencia>" + dec(suma(min, lunes, lunes.plusDays(6))) + "</presencia>";
            }
            default:
                throw new Fallo("Operación desconocida: " + op);
        }
    }

    /** La comunicación si el operario participa en ella. */
    private Comunicacion com(Operario o, int id) {
        Comunicacion c = b.comunicacion(id);
        if (Backend.participante(c, o.id) == null) throw new Fallo("No existe la comunicación");
        return c;
    }

    /** Una comunicación vista por el operario; msgPen cuenta los mensajes de otros aún no listados. */
    private String com(Comunicacion c, Operario o) {
        Participante yo = Backend.participante(c, o.id);
        int leido = yo.leido;
        long pen = c.mensajes.stream().filter(m -> m.id > leido && !(m.autor.tipo.equals("O") && m.autor.id == o.id)).count();
        StringBuilder ps = new StringBuilder();
        for (Participante pa : c.participantes)
            ps.append("<Participante>").append(campos(false, "rol", pa.rol, "fhInc", pa.fhInc, "fhConf", pa.fhConf,
                    "participante", usuario(b.usuario(pa.tipo, pa.id)))).append("</Participante>");
        return campos(false, "id", c.id, "uid", c.uid, "tipo", c.tipo, "titulo", c.titulo, "urgente", c.urgente,
                "reqConfirm", c.reqConfirm, "isConfirm", yo.fhConf != null, "msgPen", pen,
                "ultMod", c.ultMod, "cerrado", c.cerrado, "fhBaja", c.fhBaja, "participantes", new X(ps.toString()));
    }

    private static X usuario(Usuario u) {
        return new X(campos(false, "id", u.id, "tipo", u.tipo, "nombre", u.nombre));
    }

    /** "2000-01-01" o "yyyy-MM-dd HH:mm:ss" (UTC) a yyyy-MM-ddTHH:mm:ss, para comparar textos. */
    private static String fecha(String f) {
        f = nz(f).isEmpty() ? "2000-01-01" : f.trim().replace(' ', 'T');
        return f.length() == 10 ? f + "T00:00:00" : f.substring(0, 19);
    }

    // ---- Tiempo trabajado e informe ----

    /**
     * Empareja las lecturas como la app al descargarlas: una del mismo cliente que la entrada
     * abierta y no más de maxPres minutos después es su salida; otra cualquiera abre entrada. Suma
     * minutos por día de entrada (la abierta, hasta ahora), marca E o S y dice si sigue dentro.
     */
    boolean emparejar(Operario o, LocalDateTime ahora, Map<LocalDate, Long> min, Map<Lectura, String> es) {
        int maxPres = o.login.get("maxPres").getAsInt();
        Lectura ab = null;
        LocalDateTime tAb = null;
        for (Lectura l : b.lecturas(o.id)) {
            LocalDateTime t = LocalDateTime.parse(l.fechaLocal, Backend.FH);
            if (t.isAfter(ahora)) break;
            boolean salida = ab != null && ab.cliente == l.cliente && !t.isAfter(tAb.plusMinutes(maxPres));
            es.put(l, salida ? "S" : "E");
            if (salida) min.merge(tAb.toLocalDate(), Duration.between(tAb, t).toMinutes(), Long::sum);
            ab = salida ? null : l;
            tAb = t;
        }
        boolean dentro = ab != null && !ahora.isAfter(tAb.plusMinutes(maxPres));
        if (dentro) min.merge(tAb.toLocalDate(), Duration.between(tAb, ahora).toMinutes(), Long::sum);
        return dentro;
    }

    /** Minutos de turno del operario entre dos fechas incluidas. */
    private long esperado(int op, LocalDate desde, LocalDate hasta) {
        long m = 0;
        for (LocalDate f = desde; !f.isAfter(hasta); f = f.plusDays(1)) {
            Turno t = b.turno(op, f);
            if (t == null) continue;
            m += Duration.between(LocalTime.parse(t.he1), LocalTime.parse(t.hs1)).toMinutes();
            if (!nz(t.he2).isEmpty()) m += Duration.between(LocalTime.parse(t.he2), LocalTime.parse(t.hs2)).toMinutes();
        }
        return m;
    }

    private static long suma(Map<LocalDate, Long> min, LocalDate desde, LocalDate hasta) {
        return min.entrySet().stream().filter(e -> !e.getKey().isBefore(desde) && !e.getKey().isAfter(hasta)).mapToLong(Map.Entry::getValue).sum();
    }

    /** Respuesta de obtenerInfoOperarioApp: hoy, semana y mes hasta hoy. */
    String info(int op) {
        Operario o = b.operario(op);
        LocalDateTime ahora = LocalDateTime.now();
        LocalDate hoy = ahora.toLocalDate();
        Map<LocalDate, Long> min = new HashMap<>();
        boolean dentro = emparejar(o, ahora, min, new HashMap<>());
        LocalDate[] desde = {hoy, hoy.with(DayOfWeek.MONDAY), hoy.withDayOfMonth(1)};
        String[] per = {"hoy", "semana", "mes"};
        JsonObject j = new JsonObject();
        Turno t = b.turno(op, hoy);
        j.addProperty("desc_turno", t == null ? "Sin turno" : t.nombreTurno + " " + t.he1.substring(0, 5) + "-" + t.hs1.substring(0, 5)
                + (nz(t.he2).isEmpty() ? "" : " / " + t.he2.substring(0, 5) + "-" + t.hs2.substring(0, 5)));
        for (int i = 0; i < 3; i++) {
            long esp = esperado(op, desde[i], hoy), hechas = suma(min, desde[i], hoy);
            j.addProperty("esperado_" + per[i], hm(esp));
            j.addProperty("horas_" + per[i], hm(hechas));
            j.addProperty("saldo_" + per[i], hm(hechas - esp));
            if (i < 2) j.addProperty("int_horas_" + per[i], dec(hechas));
            if (i == 0) j.addProperty("int_esperado_hoy", dec(esp));
        }
        j.addProperty("estado_presencia", dentro ? "Dentro" : "Fuera");
        j.addProperty("estado_presencia_int", dentro ? 1 : 0);
        JsonObject u = new JsonObject();
        List<Lectura> ls = b.lecturas(op);
        if (!ls.isEmpty()) {
            Lectura l = ls.get(ls.size() - 1);
            u.addProperty("CLIENTE", cliente(l));
            u.addProperty("FHGMT", l.fechaGMT);
        }
        j.addProperty("ultimo_fichaje", u.toString());
        return j.toString();
    }

    private String cliente(Lectura l) {
        JsonObject c = Backend.buscar(b.d.clientes, l.cliente);
        return c == null ? String.valueOf(l.cliente) : c.get("nombre").getAsString();
    }

    /** Informe PDF de una página (tipo 1 día, 2 semana, 3 mes) con las lecturas y los totales. */
    private byte[] pdf(int op, int tipo) {
        Operario o = b.operario(op);
        LocalDateTime ahora = LocalDateTime.now();
        LocalDate hoy = ahora.toLocalDate();
        LocalDate desde = tipo == 1 ? hoy : tipo == 2 ? hoy.with(DayOfWeek.MONDAY) : hoy.withDayOfMonth(1);
        LocalDate hasta = tipo == 1 ? hoy : tipo == 2 ? desde.plusDays(6) : YearMonth.from(hoy).atEndOfMonth();
        Map<LocalDate, Long> min = new HashMap<>();
        Map<Lectura, String> es = new HashMap<>();
        emparejar(o, ahora, min, es);
        List<String> lineas = new ArrayList<>(List.of("Informe de fichajes - " + o.nombre, "Periodo: " + desde + " a " + hasta, ""));
        for (Lectura l : b.lecturas(op)) {
            LocalDate f = LocalDate.parse(l.fechaLocal.substring(0, 10));
            if (!f.isBefore(desde) && !f.isAfter(hasta) && lineas.size() < 45)
                lineas.add(l.fechaLocal + "   " + es.getOrDefault(l, "-") + "   " + cliente(l) + "   " + l.observaciones);
        }
        lineas.add("");
        lineas.add("Horas trabajadas: " + hm(suma(min, desde, hasta)) + "    Horas esperadas: " + hm(esperado(op, desde, hasta)));
        StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");
        for (String s : lineas) c.append('(').append(s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        c.append("ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + c.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + c + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int inicio = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + inicio + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** Minutos como H:MM, con '-' delante si es negativo. */
    private static String hm(long m) {
        return (m < 0 ? "-" : "") + Math.abs(m) / 60 + ":" + String.format("%02d", Math.abs(m) % 60);
    }

    /** Minutos como horas decimales. */
    private static String dec(long m) {
        return String.format(Locale.ROOT, "%.2f", m / 60.0);
    }

    // ---- XML ----

    /** Contenido XML ya formado. */
    private record X(String xml) {
    }

    /** Pares nombre, valor como elementos; un valor null no se escribe. tipado añade xsi:type="xsd:string". */
    private static String campos(boolean tipado, Object... nv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < nv.length; i += 2) {
            Object v = nv[i + 1];
            if (v != null) s.append('<').append(nv[i]).append(tipado ? " xsi:type=\"xsd:string\">" : ">")
                    .append(v instanceof X ? ((X) v).xml() : esc(String.valueOf(v))).append("</").append(nv[i]).append('>');
        }
        return s.toString();
    }

    private static String escalar(Object v) {
        return "<return xsi:type=\"xsd:string\">" + esc(String.valueOf(v)) + "</return>";
    }

    /** Array SOAP-ENC de item: textos XML ya formados o JsonObject de los datos (todos sus campos). */
    private static String lista(List<?> items) {
        StringBuilder s = new StringBuilder("<return xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"ns1:item[" + items.size() + "]\">");
        for (Object it : items) {
            List<Object> nv = new ArrayList<>();
            if (it instanceof JsonObject) ((JsonObject) it).entrySet().forEach(e -> nv.addAll(List.of(e.getKey(), e.getValue().getAsString())));
            s.append("<item>").append(it instanceof JsonObject ? campos(true, nv.toArray()) : it).append("</item>");
        }
        return s.append("</return>").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static List<Element> hijos(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
        return l;
    }

    /** Parámetros de la petición por nombre local; uno con i:nil="true" es null. */
    private static final class P {
        final Map<String, Element> m = new HashMap<>();

        P(Element pet) {
            for (Element e : hijos(pet)) m.put(e.getLocalName(), e);
        }

        String s(String k) {
            Element e = m.get(k);
            return e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : e.getTextContent();
        }

        int i(String k) {
            return Integer.parseInt(s(k).trim());
        }

        /** Textos de los hijos de un parámetro lista; vacía si llega como texto. */
        List<String> lista(String k) {
            List<String> l = new ArrayList<>();
            if (m.containsKey(k)) for (Element e : hijos(m.get(k))) l.add(e.getTextContent());
            return l;
        }

        /** Los parámetros no nulos como objeto JSON de textos, para leerlos con Gson. */
        JsonObject json() {
            JsonObject j = new JsonObject();
            m.keySet().stream().filter(k -> s(k) != null).forEach(k -> j.addProperty(k, s(k)));
            return j;
        }
    }
}
