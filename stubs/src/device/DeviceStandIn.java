/*
 * Both HTTP servers share one map of posted fields, so a POST to either address changes what later
 * GETs on both addresses return. GETs are answered from a fixed table of paths, and unknown paths
 * get 404. The reply reports connected and sta mode, with the LAN address as ip, only after a
 * field named ssid has been posted. A UDP thread answers the text AJAQUA_DISCOVER on the SoftAP
 * address, port 8266, with the product kind and the LAN address.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an AJ AQUA device (ATO or RO/DI water unit); a device is not rebuilt here.
 * It answers the devices' HTTP API from its own state on port 80 of two loopback addresses,
 * its SoftAP side and its LAN side, and answers the UDP discovery (AJAQUA_DISCOVER, port 8266)
 * on its SoftAP address with its LAN address. A POST stores the flat JSON fields it is sent
 * (such as the home Wi-Fi), and later answers show them.
 *
 * Run: java device.DeviceStandIn ato|rodi SOFTAP_ADDRESS LAN_ADDRESS
 */
public class DeviceStandIn {

    private static final Pattern FIELD =
        Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"(?:\\\\.|[^\"\\\\])*\"|-?[0-9.]+|true|false|null)");

    public final String kind;
    public final String softAp;
    public final String lan;
    /** Fields posted by the app, as raw JSON values. */
    private final Map<String, String> posted = new LinkedHashMap<>();
    private HttpServer apServer;
    private HttpServer lanServer;
    private DatagramSocket discovery;

    public DeviceStandIn(String kind, String softAp, String lan) {
        this.kind = "rodi".equalsIgnoreCase(kind) ? "rodi" : "ato";
        this.softAp = softAp;
        this.lan = lan;
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn d = new DeviceStandIn(args[0], args[1], args[2]);
        d.start();
        System.out.println("device " + d.kind + " softAp=" + d.softAp + " lan=" + d.lan);
    }

    public DeviceStandIn start() throws IOException {
        apServer = serve(softAp);
        lanServer = serve(lan);
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(softAp), 8266));
        Thread t = new Thread(this::answerDiscovery, "device-discovery");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        if (apServer != null) apServer.stop(0);
        if (lanServer != null) lanServer.stop(0);
        if (discovery != null) discovery.close();
    }

    private HttpServer serve(String host) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 80), 0);
        s.createContext("/", this::handle);
        s.start();
        return s;
    }

    private void answerDiscovery() {
        byte[] buf = new byte[512];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                if (!"AJAQUA_DISCOVER".equals(msg)) continue;
                byte[] out = ("{\"product\":\"" + kind + "\",\"ip\":\"" + lan + "\"}").getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        int code = 200;
        if ("POST".equals(ex.getRequestMethod())) {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (posted) {
                Matcher m = FIELD.matcher(in);
                while (m.find()) posted.put(m.group(1), m.group(2));
            }
            body = object("\"ok\":true");
        } else {
            body = answer(path);
            if (body == null) code = 404;
        }
        byte[] out = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String path) {
        boolean rodi = "rodi".equals(kind);
        switch (path) {
            case "/api/ping":
            case "/ping":
                return object("\"ok\":true,\"ping\":true");
            case "/wifi/status":
            case "/prov/info":
                return object("\"ok\":true");
            case "/api/status":
                return object(rodi ? "\"channels\":[1,2,3],\"tds\":12" : "\"lowIn\":false,\"highIn\":false,\"lowOut\":false");
            case "/json":
                return rodi ? null : object("\"lowIn\":false,\"highIn\":false,\"lowOut\":false");
            case "/":
                return object("\"ok\":true");
            default:
                return null;
        }
    }

    /** The device's state as one JSON object, with the given fields first. */
    private String object(String fields) {
        boolean connected;
        StringBuilder sb = new StringBuilder("{").append(fields);
        synchronized (posted) {
            connected = posted.containsKey("ssid");
            for (Map.Entry<String, String> e : posted.entrySet()) {
                sb.append(",\"").append(e.getKey()).append("\":").append(e.getValue());
            }
        }
        sb.append(",\"product\":\"").append(kind).append('"')
            .append(",\"apSsid\":\"").append("rodi".equals(kind) ? "AJ-AQUA-RODI" : "AJ-AQUA-1A2B").append('"')
            .append(",\"connected\":").append(connected)
            .append(",\"mode\":\"").append(connected ? "sta" : "ap").append('"');
        if (connected) sb.append(",\"ip\":\"").append(lan).append("\",\"staIp\":\"").append(lan).append('"');
        return sb.append('}').toString();
    }
}
