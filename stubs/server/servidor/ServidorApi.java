// Stand-in for the service's PHP API server: in memory, seeded from datos.txt, on 127.0.0.1.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorApi {

    private static final String OK = "{\"estado\":\"OK\"}";
    private static final String ERROR = "{\"estado\":\"ERROR\"}";
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    private record Conductor(String patente, String clave, String nombre, String telefono, String tipo,
                             int idciudad, String movil, String activado) {}
    private record Pasajero(String nombre, String telefono, String correo, byte[] foto) {}
    private record Mensaje(int id, int idciudad, String texto, String nombre, String tipo, String fecha, String hora) {}
    private record Viaje(String patente, String fecha, String hora, String nombrePasajero, String telefonoPasajero,
                         String mailPasajero, String direccionOrigen) {}

    /** Una parte de un cuerpo multipart/form-data (archivo es null en los campos simples). */
    private record Parte(String nombre, String archivo, byte[] datos) {}

    private final Map<String, String> ciudades = new HashMap<>();
    private final Map<String, Pasajero> pasajeros = new HashMap<>();
    private final Map<String, Conductor> conductores = new LinkedHashMap<>();
    private final Map<String, byte[]> fotosConductores = new HashMap<>();
    private final Map<String, Integer> ingresos = new HashMap<>();
    private final Map<String, String> viajesAceptados = new HashMap<>();
    private final List<Mensaje> mensajes = new ArrayList<>();
    private final List<Viaje> viajes = new ArrayList<>();
    private int ultimoIdMensaje = 0;

    private HttpServer servidor;
    private ExecutorService hilos;

    public static ServidorApi iniciar() {
        ServidorApi api = new ServidorApi();
        try {
            api.cargarDatos();
            api.servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo iniciar el servidor", e);
        }
        api.hilos = Executors.newFixedThreadPool(4);
        api.servidor.setExecutor(api.hilos);
        api.servidor.createContext("/", api::atender);
        api.servidor.start();
        return api;
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    public void detener() {
        servidor.stop(0);
        hilos.shutdownNow();
    }

    // ---------- datos iniciales ----------

    private void cargarDatos() throws IOException {
        InputStream in = ServidorApi.class.getResourceAsStream("datos.txt");
        if (in == null) {
            throw new IOException("Falta datos.txt junto a ServidorApi");
        }
        try (BufferedReader lector = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = lector.readLine()) != null) {
                linea = linea.strip();
                if (linea.isEmpty() || linea.startsWith("#")) {
                    continue;
                }
                String[] c = linea.split("\\|", -1);
                switch (c[0]) {
                    case "ciudad" -> ciudades.put(c[1], c[2]);
                    case "pasajero" -> pasajeros.put(c[1],
                            new Pasajero(c[2], c[3], c[4], jpegDeColor(Color.decode("#" + c[5]))));
                    case "conductor" -> conductores.put(c[1],
                            new Conductor(c[1], c[2], c[3], c[4], c[5], Integer.parseInt(c[6]), c[7], c[8]));
                    default -> throw new IOException("Línea desconocida en datos.txt: " + linea);
                }
            }
        }
    }

    private static byte[] jpegDeColor(Color color) throws IOException {
        BufferedImage imagen = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(imagen, "jpg", salida);
        return salida.toByteArray();
    }

    // ---------- HTTP ----------

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            String ruta = ex.getRequestURI().getPath();
            if (ruta.equals("/api.php") && ex.getRequestMethod().equals("POST")) {
                byte[] cuerpo = ex.getRequestBody().readAllBytes();
                String tipo = ex.getRequestHeaders().getFirst("Content-Type");
                String[] respuesta;
                try {
                    respuesta = tipo != null && tipo.toLowerCase().startsWith("multipart/form-data")
                            ? subirImagen(partes(cuerpo, tipo))
                            : orden(campos(new String(cuerpo, StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    respuesta = new String[] {"500", ERROR};
                }
                enviar(ex, Integer.parseInt(respuesta[0]), "application/json; charset=utf-8",
                        respuesta[1].getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] foto = ex.getRequestMethod().equals("GET") ? foto(ruta) : null;
            if (foto != null) {
                enviar(ex, 200, "image/jpeg", foto);
            } else {
                enviar(ex, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** La foto de /conductores/<patente>.jpg o /pasajeros/<id>.jpg, o null. */
    private synchronized byte[] foto(String ruta) {
        Matcher m = Pattern.compile("/(conductores|pasajeros)/([^/]+)\\.jpg").matcher(ruta);
        if (!m.matches()) {
            return null;
        }
        if (m.group(1).equals("conductores")) {
            return fotosConductores.get(m.group(2));
        }
        Pasajero p = pasajeros.get(m.group(2));
        return p == null ? null : p.foto();
    }

    private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    private static Map<String, String> campos(String cuerpo) {
        Map<String, String> c = new HashMap<>();
        for (String par : cuerpo.split("&")) {
            String[] kv = par.split("=", 2);
            if (!par.isEmpty()) {
                c.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return c;
    }

    private static List<Parte> partes(byte[] cuerpo, String tipo) {
        List<Parte> lista = new ArrayList<>();
        String limite = atributo(tipo, "boundary");
        if (limite == null) {
            return lista;
        }
        byte[] separador = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        byte[] cierre = ("\r\n--" + limite).getBytes(StandardCharsets.ISO_8859_1); // fin del contenido de una parte
        int pos = buscar(cuerpo, separador, 0);
        while (pos >= 0) {
            int inicio = pos + separador.length;
            if (inicio + 1 < cuerpo.length && cuerpo[inicio] == '-' && cuerpo[inicio + 1] == '-') {
                break; // separador final
            }
            int finCabeceras = buscar(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
            int siguiente = finCabeceras < 0 ? -1 : buscar(cuerpo, cierre, finCabeceras + 4);
            if (siguiente < 0) {
                break;
            }
            String nombre = null, archivo = null;
            String cabeceras = new String(cuerpo, inicio, finCabeceras - inicio, StandardCharsets.UTF_8);
            for (String linea : cabeceras.split("\r\n")) {
                if (linea.toLowerCase().startsWith("content-disposition:")) {
                    nombre = atributo(linea, "name");
                    archivo = atributo(linea, "filename");
                }
            }
            lista.add(new Parte(nombre, archivo, Arrays.copyOfRange(cuerpo, finCabeceras + 4, siguiente)));
            pos = siguiente + 2;
        }
        return lista;
    }

    private static String atributo(String cabecera, String nombre) {
        for (String p : cabecera.split(";")) {
            p = p.strip();
            if (p.startsWith(nombre + "=")) {
                return p.substring(nombre.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int buscar(byte[] datos, byte[] patron, int desde) {
        for (int i = Math.max(desde, 0); i <= datos.length - patron.length; i++) {
            int j = 0;
            while (j < patron.length && datos[i + j] == patron[j]) {
                j++;
            }
            if (j == patron.length) {
                return i;
            }
        }
        return -1;
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : (s == null ? "" : s).toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }

    // ---------- órdenes ----------

    private synchronized String[] subirImagen(List<Parte> partes) {
        Map<String, String> c = new HashMap<>();
        Parte foto = null;
        for (Parte p : partes) {
            if ("foto".equals(p.nombre()) && p.archivo() != null) {
                foto = p;
            } else if (p.nombre() != null) {
                c.put(p.nombre(), new String(p.datos(), StandardCharsets.UTF_8));
            }
        }
        String patente = c.get("patente");
        if (!"subir_imagen".equals(c.get("orden")) || patente == null || patente.isEmpty()
                || foto == null || foto.datos().length == 0) {
            return new String[] {"400", ERROR};
        }
        fotosConductores.put(patente, foto.datos());
        return new String[] {"200", OK};
    }

    private synchronized String[] orden(Map<String, String> c) {
        String hoy = LocalDate.now().toString();
        String ahora = LocalTime.now().format(HORA);
        Conductor d = conductores.get(c.getOrDefault("patente", ""));
        switch (c.getOrDefault("orden", "")) {
            case "iniciar_sesion":
                if (d == null || !d.clave().equals(c.get("clave"))) {
                    return ok(ERROR);
                }
                return ok("{\"estado\":\"OK\",\"datos\":{\"nombre\":" + json(d.nombre()) + ",\"telefono\":"
                        + json(d.telefono()) + ",\"tipo\":" + json(d.tipo()) + ",\"idciudad\":" + d.idciudad()
                        + ",\"movil\":" + json(d.movil()) + "}}");
            case "nuevo_usuario": {
                if (d != null) {
                    return new String[] {"409", ERROR};
                }
                int mayor = 0;
                for (Conductor otro : conductores.values()) {
                    mayor = Math.max(mayor, entero(otro.movil()));
                }
                String patente = c.getOrDefault("patente", "");
                conductores.put(patente, new Conductor(patente, c.getOrDefault("clave", ""),
                        c.getOrDefault("nombre", ""), c.getOrDefault("telefono", ""), c.getOrDefault("tipo", ""),
                        1, String.valueOf(mayor + 1), "N"));
                return ok(OK);
            }
            case "verificar_activado":
                return ok(d == null ? ERROR : "{\"estado\":\"OK\",\"activado\":" + json(d.activado()) + "}");
            case "obtener_ciudad": {
                String ciudad = ciudades.get(c.getOrDefault("id", ""));
                return ok(ciudad == null ? ERROR : "{\"estado\":\"OK\",\"datos\":{\"ciudad\":" + json(ciudad) + "}}");
            }
            case "registrar_ingreso_app":
                ingresos.merge(c.getOrDefault("idCiudad", ""), 1, Integer::sum);
                return ok(OK);
            case "verificar_imagen":
                boolean existe = fotosConductores.containsKey(c.getOrDefault("patente", ""));
                return ok("{\"estado\":\"OK\",\"existe\":" + existe + "}");
            case "borrar_imagen":
                fotosConductores.remove(c.getOrDefault("patente", ""));
                return ok(OK);
            case "actualizar_perfil":
                if (d == null) {
                    return ok(ERROR);
                }
                conductores.put(d.patente(), new Conductor(d.patente(), c.getOrDefault("clave", d.clave()),
                        c.getOrDefault("nombre", d.nombre()), c.getOrDefault("telefono", d.telefono()), d.tipo(),
                        d.idciudad(), d.movil(), d.activado()));
                return ok(OK);
            case "aceptar_viaje":
                if (d == null || !pasajeros.containsKey(c.getOrDefault("id", ""))) {
                    return ok(ERROR);
                }
                viajesAceptados.put(c.get("id"), d.patente());
                return ok(OK);
            case "obtener_correo_pasajero": {
                Pasajero p = pasajeros.get(c.getOrDefault("id", ""));
                return ok("{\"correo\":" + json(p == null ? "" : p.correo()) + "}");
            }
            case "guardar_registro":
                viajes.add(new Viaje(c.getOrDefault("patente", ""), hoy, ahora, c.getOrDefault("nombre_pasajero", ""),
                        c.getOrDefault("telefono_pasajero", ""), c.getOrDefault("mail_pasajero", ""),
                        c.getOrDefault("direccion_origen", "")));
                return ok(OK);
            case "obtener_registro_conductor": {
                List<String> lista = new ArrayList<>();
                for (Viaje v : viajes) {
                    if (v.patente().equals(c.get("patente")) && v.fecha().equals(c.get("fecha"))) {
                        lista.add("{\"hora\":" + json(v.hora()) + ",\"nombre_pasajero\":" + json(v.nombrePasajero())
                                + ",\"telefono_pasajero\":" + json(v.telefonoPasajero()) + ",\"mail_pasajero\":"
                                + json(v.mailPasajero()) + ",\"direccion_origen\":" + json(v.direccionOrigen()) + "}");
                    }
                }
                return ok("[" + String.join(",", lista) + "]");
            }
            case "obtener_mensajes": {
                List<String> lista = new ArrayList<>();
                for (Mensaje m : mensajes) {
                    if (m.idciudad() == entero(c.get("idciudad")) && m.fecha().equals(hoy)) {
                        lista.add("{\"id\":" + m.id() + ",\"texto\":" + json(m.texto()) + ",\"nombre\":"
                                + json(m.nombre()) + ",\"tipo\":" + json(m.tipo()) + ",\"hora\":" + json(m.hora())
                                + "}");
                    }
                }
                return ok("[" + String.join(",", lista) + "]");
            }
            case "enviar_mensaje": {
                String texto = c.getOrDefault("texto", "");
                if (texto.isBlank()) {
                    return ok(ERROR);
                }
                mensajes.add(new Mensaje(++ultimoIdMensaje, entero(c.get("idciudad")), texto,
                        c.getOrDefault("nombre", ""), c.getOrDefault("tipo", ""), hoy, ahora));
                return ok(OK);
            }
            case "eliminar_mensaje": {
                int id = entero(c.get("id"));
                boolean borrado = mensajes.removeIf(m -> m.id() == id && m.nombre().equals(c.get("nombre")));
                return ok(borrado ? OK : ERROR);
            }
            default:
                return new String[] {"400", ERROR};
        }
    }

    private static String[] ok(String cuerpo) {
        return new String[] {"200", cuerpo};
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.strip());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
