/*
 * Stand-in for the internet's servers that the app names, all on loopback (stubs/hosts maps the
 * names): one HTTPS server on 127.0.0.1:443 with the self-signed certificate that the pom makes
 * (trusted by the test JVM), serving by Host header
 *   - files from target/stub-www/<host>/<path> (manifest, update file, robots.txt), which a run fills
 *     (a host with no folder there is down: 503);
 *   - app-updates.example /api/isp: recommendedProfile by the client's address;
 *   - vendor.example /api/hurizero-ping: recorded in requests();
 *   - DoH on cloudflare-dns.com, dns.google and vendor.example: GET answers JSON, POST answers the
 *     wire format, both from stubs/zone;
 *   - tunnel-host.example /api/hz-tunnel?host=H: WebSocket upgrade, then binary frames relayed to H:443;
 * and upstream servers on 127.0.0.2: port 80 answers an HTTP request with the request it received,
 * port 443 echoes every byte.
 */
package software.welnerio.hurizero;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    public static final File WWW = new File(System.getProperty("user.dir"), "target/stub-www");
    static final File ZONE = new File(System.getProperty("user.dir"), "stubs/zone");
    static final String[][] ISP_TABLE = {{"127.0.0.", "0"}, {"10.", "1"}, {"192.168.", "2"}};

    interface Handler { void handle(Socket s) throws Exception; }
    interface Task { void run() throws Exception; }

    /** Each request that the HTTPS server took, as "host /path?query"; one list for the whole JVM. */
    @SuppressWarnings("unchecked")
    public static Queue<String> requests() {
        return (Queue<String>) System.getProperties().computeIfAbsent("stubs.requests", k -> new ConcurrentLinkedQueue<String>());
    }

    /** Starts the servers once a JVM (every Robolectric sandbox calls this). */
    public static synchronized void start() throws Exception {
        if (System.getProperties().putIfAbsent("stubs.up", "1") != null) return;
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        listen(tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")), StubServers::https);
        listen(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2")), StubServers::httpUpstream);
        listen(new ServerSocket(443, 50, InetAddress.getByName("127.0.0.2")), s -> s.getInputStream().transferTo(s.getOutputStream()));
    }

    private static void listen(ServerSocket server, Handler handler) {
        daemon(() -> {
            while (true) {
                Socket s = server.accept();
                daemon(() -> { try (s) { handler.handle(s); } });
            }
        });
    }

    private static void daemon(Task body) {
        Thread t = new Thread(() -> { try { body.run(); } catch (Exception ignored) {} });
        t.setDaemon(true);
        t.start();
    }

    private static void https(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String head;
        while ((head = readHead(in)) != null) {
            String[] lines = head.split("\r\n");
            String method = lines[0].split(" ")[0], target = lines[0].split(" ")[1];
            Map<String, String> h = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) h.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
            // Only Content-Length bodies are read. A chunked request body, which a real HTTP/1.1
            // server accepts, is left in the stream and read as the next head.
            byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            String host = h.getOrDefault("host", "").replaceAll(":\\d+$", "");
            String path = target.split("\\?")[0];
            Map<String, String> q = query(target);
            requests().add(host + " " + target);
            if (host.equals("tunnel-host.example") && path.equals("/api/hz-tunnel") && "websocket".equalsIgnoreCase(h.get("upgrade"))) {
                tunnel(q.get("host"), h.get("sec-websocket-key"), in, out);
                return;
            }
            boolean doh = path.equals("/dns-query") || path.equals("/resolve") || path.equals("/api/dns") || path.equals("/api/dns-query");
            if (doh && method.equals("POST")) {
                respond(out, 200, "application/dns-message", dnsWire(body));
            } else if (doh) {
                // The JSON answer ignores the type parameter and always gives one A record with
                // TTL 60, while the public DoH JSON APIs answer for the requested type.
                respond(out, 200, "application/dns-json", dnsJson(q.getOrDefault("name", "")).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("vendor.example") && path.equals("/api/hurizero-ping")) {
                respond(out, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("app-updates.example") && path.equals("/api/isp")) {
                String addr = s.getInetAddress().getHostAddress(), profile = "3";
                for (String[] row : ISP_TABLE) if (addr.startsWith(row[0])) { profile = row[1]; break; }
                respond(out, 200, "application/json", ("{\"recommendedProfile\":" + profile + "}").getBytes(StandardCharsets.UTF_8));
            } else {
                File f = new File(WWW, host + path);
                if (f.isFile() && !path.contains("..")) respond(out, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                else if (!new File(WWW, host).isDirectory()) respond(out, 503, "text/plain", "site down".getBytes(StandardCharsets.UTF_8));
                else respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Upstream web server: answers with the request it received (head and body), padded with 'x' to ?size=N. */
    private static void httpUpstream(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String head = readHead(in);
        if (head == null) return;
        int size = Integer.parseInt(query(head.split(" ")[1]).getOrDefault("size", "0"));
        StringBuilder body = new StringBuilder(head);
        while (body.length() < size) body.append('x');
        respond(s.getOutputStream(), 200, "text/plain", body.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void tunnel(String target, String key, InputStream in, OutputStream out) throws Exception {
        Socket up = new Socket(target, 443);
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        daemon(() -> {
            byte[] buf = new byte[16384];
            int n;
            InputStream upIn = up.getInputStream();
            while ((n = upIn.read(buf)) > 0) {
                synchronized (out) {
                    out.write(0x82);
                    if (n < 126) out.write(n); else { out.write(126); out.write(n >> 8); out.write(n & 0xFF); }
                    out.write(buf, 0, n);
                    out.flush();
                }
            }
            synchronized (out) { out.write(new byte[]{(byte) 0x88, 0}); out.flush(); }
        });
        try (up) {
            while (true) {
                int b0 = in.read(), b1 = in.read();
                // Any frame other than close, ping included, has its payload relayed upstream as
                // data, and no pong is sent; an RFC 6455 endpoint answers each ping with a pong.
                if (b0 < 0 || b1 < 0 || (b0 & 0x0F) == 8) return;
                long len = b1 & 0x7F;
                if (len >= 126) {
                    byte[] ext = in.readNBytes(len == 126 ? 2 : 8);
                    len = 0;
                    for (byte e : ext) len = (len << 8) | (e & 0xFF);
                }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] data = in.readNBytes((int) len);
                if (data.length < len) return;
                if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                up.getOutputStream().write(data);
            }
        }
    }

    static String lookup(String name) throws IOException {
        String n = name.toLowerCase().replaceAll("\\.$", "");
        for (String line : Files.readAllLines(ZONE.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#") && f[0].equals(n)) return f[1];
        }
        return null;
    }

    private static String dnsJson(String name) throws IOException {
        String ip = lookup(name);
        if (ip == null) return "{\"Status\":3}";
        return "{\"Status\":0,\"Answer\":[{\"name\":\"" + name + "\",\"type\":1,\"TTL\":60,\"data\":\"" + ip + "\"}]}";
    }

    /** A wire-format answer to a wire-format query: the zone's address for an A question, else none (NXDOMAIN for an unknown name). */
    static byte[] dnsWire(byte[] query) throws IOException {
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (query[i] != 0) {
            if (name.length() > 0) name.append('.');
            name.append(new String(query, i + 1, query[i] & 0xFF, StandardCharsets.ISO_8859_1));
            i += (query[i] & 0xFF) + 1;
        }
        int qtype = ((query[i + 1] & 0xFF) << 8) | (query[i + 2] & 0xFF), qEnd = i + 5;
        String ip = lookup(name.toString());
        // Only A questions get an answer. A known name asked for any other type gets NOERROR with
        // no records, where a real resolver would return that type's records.
        boolean answer = ip != null && qtype == 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, 2);
        out.write(new byte[]{(byte) 0x81, (byte) (ip == null ? 0x83 : 0x80), 0, 1, 0, (byte) (answer ? 1 : 0), 0, 0, 0, 0});
        out.write(query, 12, qEnd - 12);
        if (answer) {
            out.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            for (String part : ip.split("\\.")) out.write(Integer.parseInt(part));
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String target) throws IOException {
        Map<String, String> q = new HashMap<>();
        int at = target.indexOf('?');
        if (at < 0) return q;
        for (String kv : target.substring(at + 1).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        return q;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) return s.substring(0, s.length() - 4);
        }
        return null;
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Service Unavailable") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
