/*
 * Stand-in for the internet provider's server, which can't be had here. It serves the three
 * requests that WidgetData makes, for the accounts in stubs/accounts.properties:
 *   GET /widget/summary              the account's summary as JSON (403 for an unknown token)
 *   GET /widget/camera/{id}/frame    a JPEG drawn for that camera at that moment (404 when the
 *                                    account lacks the camera or it can't be viewed)
 *   GET /widget/logo.png             the provider's logo, a small image
 * The token comes in the X-Widget-Token header. Run: java stubs/WidgetServer.java [port] [file]
 * (port 8090 and stubs/accounts.properties by default). The tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WidgetServer {

    /** Paths asked for, in order; each is also printed. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Properties accounts = new Properties();
    private final HttpServer server;

    public WidgetServer(int port, Path accountsFile) throws IOException {
        try (Reader in = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) {
            accounts.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/widget/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/accounts.properties");
        System.out.println("Widget server on http://127.0.0.1:" + new WidgetServer(port, file).port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            System.out.println("GET " + path);
            if (path.equals("/widget/logo.png")) {
                send(ex, 200, "image/png", image(96, 96, new Color(0x5BA89D), 0, "png"));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("X-Widget-Token");
            if (token == null || accounts.getProperty(token + ".balance") == null) {
                send(ex, 403, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/widget/summary")) {
                String logo = "http://" + ex.getRequestHeaders().getFirst("Host") + "/widget/logo.png";
                send(ex, 200, "application/json", summary(token, logo).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/widget/camera/\\d+/frame")) {
                String id = path.split("/")[3];
                String[] camera = camera(token, id);
                if (camera == null || !Boolean.parseBoolean(camera[2])) {
                    send(ex, 404, "text/plain", "no such camera".getBytes(StandardCharsets.UTF_8));
                } else {
                    Color tint = Color.getHSBColor(Integer.parseInt(id) * 0.17f % 1, 0.5f, 0.6f);
                    send(ex, 200, "image/jpeg", image(320, 180, tint, System.currentTimeMillis(), "jpg"));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Camera {id} of the account as name, object, viewable; null when the account lacks it. */
    private String[] camera(String token, String id) {
        String value = accounts.getProperty(token + ".camera." + id);
        return value == null ? null : value.split("\\|", -1);
    }

    private String summary(String token, String logoUrl) {
        StringBuilder cams = new StringBuilder();
        for (String id : accounts.getProperty(token + ".cameras", "").split(",")) {
            String[] c = camera(token, id.trim());
            if (c == null) continue;
            if (cams.length() > 0) cams.append(',');
            cams.append("{\"id\":").append(id.trim())
                .append(",\"name\":").append(quote(c[0]))
                .append(",\"object\":").append(quote(c[1]))
                .append(",\"viewable\":").append(Boolean.parseBoolean(c[2])).append('}');
        }
        return "{\"balance\":" + Double.parseDouble(accounts.getProperty(token + ".balance"))
            + ",\"contract\":" + quote(accounts.getProperty(token + ".contract", ""))
            + ",\"tariff\":" + quote(accounts.getProperty(token + ".tariff", ""))
            + ",\"days\":" + Integer.parseInt(accounts.getProperty(token + ".days", "0"))
            + ",\"online\":" + Boolean.parseBoolean(accounts.getProperty(token + ".online"))
            + ",\"updated\":" + quote(OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
            + ",\"logo_url\":" + quote(logoUrl)
            + ",\"cameras\":[" + cams + "]}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    /** A plain picture: the tint, and a bar whose place shows the seconds of {@code millis}. */
    private static byte[] image(int w, int h, Color tint, long millis, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(tint);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect((int) (millis / 1000 % 60) * (w - 8) / 59, 0, 8, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
