/*
 * Stand-in for the app's PHP web service (login.php, listarcalles.php, listarnro.php, datos.php
 * and grabar.php under /app/), on the JDK's own HTTP server, for running and testing the app here.
 * Its readers and clients come from lecturas.txt beside it; a registered reading becomes the
 * client's previous reading while it runs. Start it from the project root:
 *     java stubs/ServidorLecturas.java 8080
 * and point the app at it with -Dlecturasessa.server=http://127.0.0.1:8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ServidorLecturas {

    /** Readings stored by grabar.php, each as the parameters it got, in arrival order. */
    public final List<Map<String, String>> grabadas = new CopyOnWriteArrayList<>();
    private final List<String[]> lectores = new ArrayList<>();
    private final List<String[]> clientes = new ArrayList<>();
    private final HttpServer server;

    // Fields of a cliente line
    private static final int ID = 1, CODIGO = 2, LECTOR = 3, CALLE = 4, NRO = 5, LECTURA_ANT = 11;

    public ServidorLecturas(int port, Path datos) throws IOException {
        for (String line : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            (fields[0].equals("lector") ? lectores : clientes).add(fields);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/app/login.php", this::login);
        route("/app/listarcalles.php", this::listarcalles);
        route("/app/listarnro.php", this::listarnro);
        route("/app/datos.php", this::datos);
        route("/app/grabar.php", this::grabar);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String login(Map<String, String> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (String[] l : lectores) {
            if (l[2].equals(q.get("usu")) && l[3].equals(q.get("pas"))) {
                found.add(object("ID", Integer.parseInt(l[1]), "username", l[2]));
            }
        }
        return json(object("datoslogin", found));
    }

    private String listarcalles(Map<String, String> q) {
        Map<String, Integer> calles = new LinkedHashMap<>();
        for (String[] c : clientesDe(q.get("etoma"))) {
            calles.merge(c[CALLE], 1, Integer::sum);
        }
        List<Map<String, Object>> frutas = new ArrayList<>();
        frutas.add(object("id", 0, "calles", "Seleccione Calle", "nro", "0"));
        for (Map.Entry<String, Integer> calle : calles.entrySet()) {
            frutas.add(object("id", frutas.size(), "calles", calle.getKey(), "nro", String.valueOf(calle.getValue())));
        }
        return json(object("frutas", frutas));
    }

    private String listarnro(Map<String, String> q) {
        List<Map<String, Object>> numeros = new ArrayList<>();
        for (String[] c : clientesDe(q.get("etoma"))) {
            if (c[CALLE].equals(q.get("idcalle"))) {
                numeros.add(object("id", Integer.parseInt(c[ID]), "nro", c[NRO]));
            }
        }
        return json(object("frutasnro", numeros));
    }

    private String datos(Map<String, String> q) {
        List<Map<String, Object>> encontrados = new ArrayList<>();
        for (String[] c : clientesDe(q.get("etoma"))) {
            if (c[CALLE].equals(q.get("idcalle")) && c[NRO].equals(q.get("idnro"))) {
                encontrados.add(object("id", Integer.parseInt(c[ID]), "Codigo_Fac", c[CODIGO], "Nombre", c[6],
                        "serie", c[7], "UTM_Norte", c[8], "UTM_Este", c[9], "maxima_medicion", c[10],
                        "lecturaAnt", c[LECTURA_ANT], "cortado", Integer.parseInt(c[12])));
            }
        }
        return json(object("datoscliente", encontrados));
    }

    private synchronized String grabar(Map<String, String> q) {
        String lectura = q.getOrDefault("lecturActual", "");
        for (String[] c : clientes) {
            if (c[CODIGO].equals(q.get("clien"))) {
                if (!lectura.matches("[0-9]+")) {
                    return json(object("error", true, "message", "Lectura no valida: " + lectura));
                }
                c[LECTURA_ANT] = lectura;
                grabadas.add(q);
                System.out.println("grabar.php " + q);
                return json(object("error", false, "message", "Lectura registrada"));
            }
        }
        return json(object("error", true, "message", "Cliente desconocido: " + q.get("clien")));
    }

    private synchronized List<String[]> clientesDe(String lector) {
        List<String[]> suyos = new ArrayList<>();
        for (String[] c : clientes) {
            if (c[LECTOR].equals(lector)) suyos.add(c.clone());
        }
        return suyos;
    }

    private void route(String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, exchange -> {
            byte[] body = answer.apply(query(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char ch : ((String) value).toCharArray()) {
                if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                else out.append(ch);
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    public static void main(String[] args) throws IOException {
        ServidorLecturas servidor = new ServidorLecturas(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/lecturas.txt"));
        System.out.println("ServidorLecturas on http://127.0.0.1:" + servidor.port() + "/app/");
    }
}
