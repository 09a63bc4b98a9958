/*
 * Exercises the TCP side of the tunnel by playing a client app through the TUN with hand-built
 * IPv4/TCP segments and checking the SYN-ACKs, resets, data order, retransmissions and session
 * cleanup that TunTcpSession and TunTcpConnectWorker produce. Conn keeps the client's sequence and
 * acknowledgement numbers, so its sends must follow the order that open, write and read maintain.
 * Private parsers for TLS SNI and the HTTP Host header are called by reflection, and static
 * per-domain state for split modes and tunnel marks is checked directly.
 */
package software.welnerio.hurizero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class TunTcpSessionTest extends TunnelHarness {
    /**
     * Destination of most connections; the DNS tests resolve echo.example and the CDN name to this
     * address too.
     */
    static final byte[] UPSTREAM = {127, 0, 0, 2};

    /** Another app's TCP connection, played from the device's side of the TUN. */
    class Conn {
        /**
         * seq is the next byte this side sends, starting at 1000; ack is the next byte expected
         * from the app and is set from the SYN-ACK.
         */
        final byte[] dst; final int port, srcPort; int seq = 1000, ack;

        Conn(byte[] dst, int port, int srcPort) { this.dst = dst; this.port = port; this.srcPort = srcPort; }

        /**
         * Every segment carries the current ack, a fixed window of 65535 and no options.
         */
        void send(int flags, int atSeq, byte[] data) { tun.send(TunTcpPacketUtil.buildTcpPacket(CLIENT, dst, srcPort, port, atSeq, ack, flags, 65535, null, data, data.length)); }

        /**
         * Waits for the next TCP segment, checks the IP and TCP checksums, and checks that the
         * ports come back swapped.
         */
        byte[] next() throws Exception {
            byte[] p = receive(6, 8000);
            assertNotNull("no TCP segment from the app", p);
            assertEquals(0, checksum(p, 0, 20));
            assertEquals(0, tcpChecksum(p));
            assertEquals(port, u16(p, 20));
            assertEquals(srcPort, u16(p, 22));
            return p;
        }

        /**
         * Handshake: send SYN at seq, expect SYN-ACK (0x12) acknowledging seq + 1 with MSS option
         * 2,4,5,80, i.e. 0x0550 = 1360, then send the final ACK.
         */
        byte[] open() throws Exception {
            send(0x02, seq, new byte[0]);
            byte[] synAck = next();
            assertEquals(0x12, synAck[33]);
            assertEquals(seq + 1, u32(synAck, 28));
            assertArrayEquals(new byte[]{2, 4, 5, 80}, java.util.Arrays.copyOfRange(synAck, 40, 44));
            seq++;
            ack = u32(synAck, 24) + 1;
            send(0x10, seq, new byte[0]);
            return synAck;
        }

        /**
         * PSH+ACK (0x18); ISO-8859-1 keeps one byte per char, so seq advances by the string
         * length.
         */
        void write(String s) { byte[] d = s.getBytes(StandardCharsets.ISO_8859_1); send(0x18, seq, d); seq += d.length; }

        /** In-order data from the app, each piece ACKed, until n bytes or a FIN. */
        String read(int n) throws Exception {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            while (got.size() < n) {
                byte[] p = next();
                // The data offset is the upper nibble of byte 32 in 4-byte words, so the payload
                // starts at 20 plus that many bytes.
                int off = 20 + ((p[32] >> 4) & 0x0F) * 4;
                // Only payload starting exactly at ack is taken, so resent or early segments are
                // skipped, and each piece taken is ACKed.
                if (p.length > off && u32(p, 24) == ack) { got.write(p, off, p.length - off); ack += p.length - off; send(0x10, seq, new byte[0]); }
                // A FIN (bit 0x01) ends the read before n bytes.
                if ((p[33] & 0x01) != 0) break;
            }
            return got.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Builds the IPv4 pseudo-header (source, destination, zero, protocol 6, TCP length) in front
     * of the TCP segment; a correct checksum makes the sum zero.
     */
    static int tcpChecksum(byte[] p) {
        byte[] pseudo = new byte[12 + p.length - 20];
        System.arraycopy(p, 12, pseudo, 0, 8);
        pseudo[9] = 6; pseudo[10] = (byte) ((p.length - 20) >> 8); pseudo[11] = (byte) (p.length - 20);
        System.arraycopy(p, 20, pseudo, 12, p.length - 20);
        return checksum(pseudo, 0, pseudo.length);
    }

    /**
     * Builds one TLS handshake record holding a ClientHello with version 3,3, a zero random, an
     * empty session id, suite 0x1301, null compression and one server_name extension; with the
     * one-byte length fields, names up to 199 bytes fit.
     */
    static String clientHello(String sni) {
        byte[] name = sni.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.writeBytes(new byte[]{3, 3}); h.writeBytes(new byte[32]); h.write(0);
        h.writeBytes(new byte[]{0, 2, 0x13, 0x01, 1, 0});
        int ext = 9 + name.length;
        // ext = 9 + n counts the extension type and length (4), list length (2), name type (1),
        // name length (2) and the name itself.
        h.writeBytes(new byte[]{0, (byte) ext, 0, 0, 0, (byte) (ext - 4), 0, (byte) (ext - 6), 0, 0, (byte) name.length});
        h.writeBytes(name);
        byte[] body = h.toByteArray();
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.writeBytes(new byte[]{0x16, 3, 1, 0, (byte) (body.length + 4), 1, 0, 0, (byte) body.length});
        r.writeBytes(body);
        return r.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Keys include the destination port, as the ":853" suffix check shows.
     */
    Map<String, TunTcpSession> sessions() { return ReflectionHelpers.getField(service, "tcpSessions"); }

    @Test
    public void synGetsSynAckAndDotGetsReset() throws Exception {
        startTunnel(0, false);
        Conn c = new Conn(UPSTREAM, 80, 41000);
        byte[] first = c.open();
        // A repeated SYN with the same sequence gets the same SYN-ACK, so the first session is
        // kept.
        c.send(0x02, 1000, new byte[0]);
        byte[] again = c.next();
        assertEquals(u32(first, 24), u32(again, 24));
        assertEquals(0x12, again[33]);

        // Port 853 (DNS over TLS) is refused with RST+ACK (0x14) acknowledging 5001, and no
        // session is left for it.
        Conn dot = new Conn(UPSTREAM, 853, 41001);
        dot.send(0x02, 5000, new byte[0]);
        byte[] rst = dot.next();
        assertEquals(0x14, rst[33]);
        assertEquals(5001, u32(rst, 28));
        assertFalse(sessions().keySet().stream().anyMatch(k -> k.endsWith(":853")));
    }

    @Test
    public void connectWorkerOpensUpstreamBeforeSynAck() throws Exception {
        startTunnel(0, false);
        Conn c = new Conn(UPSTREAM, 80, 41006);
        // Built by hand so the worker runs synchronously on the test thread; 7000 and 3001 become
        // the SYN-ACK's sequence and acknowledgement.
        TunTcpSession s = new TunTcpSession(service, "w", CLIENT, UPSTREAM, 41006, 80, "127.0.0.2", null, 4);
        new TunTcpConnectWorker(s, 7000, 3001).run();
        // upstreamOut is set, so the upstream connection was open before the SYN-ACK went out.
        assertNotNull(s.upstreamOut);
        byte[] synAck = c.next();
        assertEquals(0x12, synAck[33]);
        assertEquals(7000, u32(synAck, 24));
        assertEquals(3001, u32(synAck, 28));
        assertArrayEquals(new byte[]{2, 4, 5, 80}, java.util.Arrays.copyOfRange(synAck, 40, 44));
        s.closeSession();

        TunTcpSession dead = new TunTcpSession(service, "d", CLIENT, UPSTREAM, 41006, 80, "127.0.0.9", null, 4);
        new TunTcpConnectWorker(dead, 9000, 4001).run();
        byte[] rst = c.next();
        assertEquals(0x14, rst[33]);
        assertEquals(4001, u32(rst, 28));
        assertTrue(dead.closed);
    }

    @Test
    public void httpRequestReachesUpstreamWholeAndAnswerComesBackInOrder() throws Exception {
        startTunnel(0, false);
        String request = "GET /page?size=5000 HTTP/1.1\r\nHost: echo.example\r\nUser-Agent: t\r\n\r\n";
        Conn c = new Conn(UPSTREAM, 80, 41002);
        c.open();
        c.write(request);
        // The echo's head is the request without its final blank line, and its body is padded with
        // x to the requested 5000 bytes; read stops at 6000 bytes or FIN.
        String answer = c.read(6000);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
        assertTrue(answer.contains("\r\n\r\n" + request.substring(0, request.length() - 4) + "xxx"));
        assertTrue(answer.endsWith("x"));
        assertEquals(5000, answer.length() - answer.indexOf("\r\n\r\n") - 4);

        // 33 eight-byte segments written back to back reach the upstream in order.
        StringBuilder pad = new StringBuilder("GET /pieces HTTP/1.1\r\nHost: echo.example\r\nX-Pad: ");
        while (pad.length() < 33 * 8 - 4) pad.append((char) ('a' + pad.length() % 26));
        String pieces = pad.append("\r\n\r\n").toString();
        Conn d = new Conn(UPSTREAM, 80, 41003);
        d.open();
        for (int i = 0; i < pieces.length(); i += 8) d.write(pieces.substring(i, i + 8));
        // The echoed request comes back whole, so the 33 pieces reached the upstream in order.
        assertTrue(d.read(4000).endsWith("\r\n\r\n" + pieces.substring(0, pieces.length() - 4)));
    }

    @Test
    public void directFirstCdnNameGoesDirectAndDuplicateAcksResend() throws Exception {
        startTunnel(1, true);
        String vip = resolve("tr.rbxcdn.com");
        Map<String, String> real = ReflectionHelpers.getField(service, "virtualIpToRealIp");
        for (int i = 0; i < 100 && !"127.0.0.2".equals(real.get(vip)); i++) { Thread.sleep(50); resolve("tr.rbxcdn.com"); }
        String[] o = vip.split("\\.");
        // Connects to the virtual 198.18 address rebuilt from its last two octets.
        Conn c = new Conn(new byte[]{(byte) 198, 18, (byte) Integer.parseInt(o[2]), (byte) Integer.parseInt(o[3])}, 443, 41004);
        c.open();
        String hello = clientHello("tr.rbxcdn.com");
        long tunnels = requests("tunnel-host.example");
        c.write(hello);
        assertEquals(hello, c.read(hello.length()));
        // The count of tunnel requests did not change: this name went direct, and the upstream
        // echoed the hello.
        assertEquals(tunnels, requests("tunnel-host.example"));

        // Unacknowledged data is resent on the second duplicate ACK.
        c.write("ping-pong");
        byte[] data;
        // 40-byte segments are bare ACKs (20 IP + 20 TCP), so the loop waits for the one carrying
        // data.
        do data = c.next(); while (data.length == 40);
        Thread.sleep(60);
        // Two ACKs that acknowledge nothing new make the session resend the same data segment.
        c.send(0x10, c.seq, new byte[0]);
        c.send(0x10, c.seq, new byte[0]);
        byte[] resent;
        do resent = c.next(); while (resent.length == 40);
        assertArrayEquals(data, resent);

        // Still unacknowledged, it is resent by the read timer, and a quiet upstream keeps the session.
        byte[] timed;
        // Still unacknowledged, the same bytes come again from the read timer.
        do timed = c.next(); while (timed.length == 40);
        assertArrayEquals(data, timed);
        // Acknowledges the 9 bytes of ping-pong; after 600 ms of quiet the session still carries
        // new data.
        c.ack += 9;
        c.send(0x10, c.seq, new byte[0]);
        Thread.sleep(600);
        c.write("after");
        assertEquals("after", c.read(5));

        // FIN+ACK (0x11) from the client; the app's own FIN acknowledges seq + 1, and the session
        // map empties within about 1 s.
        c.send(0x11, c.seq, new byte[0]);
        byte[] finAck;
        do finAck = c.next(); while ((finAck[33] & 0x01) == 0);
        assertEquals(c.seq + 1, u32(finAck, 28));
        for (int i = 0; i < 50 && !sessions().isEmpty(); i++) Thread.sleep(20);
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void sniNameGoesThroughWebSocketTunnelAndDataWaitsForItsTurn() throws Exception {
        startTunnel(0, false);
        assertEquals("127.0.0.2", resolve("echo.example"));
        Conn c = new Conn(UPSTREAM, 443, 41005);
        c.open();
        String hello = clientHello("echo.example");
        c.write(hello);
        assertEquals(hello, c.read(hello.length()));
        // This name went through one WebSocket tunnel request carrying the host and framed=1.
        assertEquals(1, requests("tunnel-host.example /api/hz-tunnel?host=echo.example&framed=1"));
        c.write("x".repeat(3000));
        assertEquals("x".repeat(3000), c.read(3000));

        // A segment ahead of the expected sequence waits for the missing one.
        c.send(0x18, c.seq + 5, "world".getBytes());
        c.send(0x18, c.seq, "hello".getBytes());
        c.seq += 10;
        assertEquals("helloworld", c.read(10));

        // A client RST (0x04) removes the session.
        c.send(0x04, c.seq, new byte[0]);
        for (int i = 0; i < 50 && !sessions().isEmpty(); i++) Thread.sleep(20);
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void firstPacketRules() {
        // The service is null; these parsing helpers run without it.
        TunTcpSession s = new TunTcpSession(null, "k", CLIENT, UPSTREAM, 1, 443, "127.0.0.2", null, 4);
        byte[] hello = clientHello("echo.example").getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("echo.example", ReflectionHelpers.callInstanceMethod(s, "extractTlsSniHost", ClassParameter.from(byte[].class, hello), ClassParameter.from(int.class, hello.length)));
        // The name fills the last 12 bytes, so it starts at length − 12, and the midpoint adds
        // half of 12, i.e. 6.
        assertEquals(hello.length - 12 + 6, (int) ReflectionHelpers.callInstanceMethod(s, "findSniMidpoint", ClassParameter.from(byte[].class, hello), ClassParameter.from(int.class, hello.length)));
        // Three bytes short, the name no longer fits and no host is returned.
        assertNull(ReflectionHelpers.callInstanceMethod(s, "extractTlsSniHost", ClassParameter.from(byte[].class, hello), ClassParameter.from(int.class, hello.length - 3)));
        // With no SNI in 50 zero bytes the midpoint falls back to 4.
        assertEquals(4, (int) ReflectionHelpers.callInstanceMethod(s, "findSniMidpoint", ClassParameter.from(byte[].class, new byte[50]), ClassParameter.from(int.class, 50)));
        byte[] upper = clientHello("Echo.example").getBytes(StandardCharsets.ISO_8859_1);
        // The SNI host comes back lower-cased.
        assertEquals("echo.example", ReflectionHelpers.callInstanceMethod(s, "extractTlsSniHost", ClassParameter.from(byte[].class, upper), ClassParameter.from(int.class, upper.length)));

        byte[] get = "GET / HTTP/1.1\r\nhost:\tabcdef\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The header name matches in lower case and the tab is skipped: abcdef starts at 16 + 5 +
        // 1 = 22, and half of 6 is 3, giving 25.
        assertEquals(25, (int) ReflectionHelpers.callStaticMethod(TunTcpSession.class, "findHttpHostMidpoint", ClassParameter.from(byte[].class, get), ClassParameter.from(int.class, get.length)));
        byte[] shortHost = "GET / HTTP/1.1\r\nHost: a.b\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // A three-character host gives -1, meaning no split point.
        assertEquals(-1, (int) ReflectionHelpers.callStaticMethod(TunTcpSession.class, "findHttpHostMidpoint", ClassParameter.from(byte[].class, shortHost), ClassParameter.from(int.class, shortHost.length)));
    }

    @Test
    public void splitModesCycleAndDirectFailureMarkLastsTenMinutes() {
        // Split mode starts at 0 and each advance cycles 1, 2, then back to 0; domain case is
        // ignored.
        assertEquals(0, TunTcpSession.getSplitModeForDomain("Silent.example"));
        for (int expected : new int[]{1, 2, 0}) {
            TunTcpSession.advanceSplitModeForDomain("Silent.example");
            assertEquals(expected, TunTcpSession.getSplitModeForDomain("silent.example"));
        }
        // An empty name counts as needing the tunnel.
        assertTrue(TunTcpSession.isTunnelRequiredForDomain(""));
        assertFalse(TunTcpSession.isTunnelRequiredForDomain("cdn.example"));
        TunTcpSession.markTunnelRequiredForDomain("CDN.example");
        ConcurrentHashMap<String, Long> marks = ReflectionHelpers.getStaticField(TunTcpSession.class, "domainTunnelRequired");
        // Marks are timestamps: 9 minutes old still holds, 11 minutes old has expired, so a mark
        // lasts about ten minutes.
        marks.put("cdn.example", System.currentTimeMillis() - 9 * 60_000L);
        assertTrue(TunTcpSession.isTunnelRequiredForDomain("cdn.example"));
        marks.put("cdn.example", System.currentTimeMillis() - 11 * 60_000L);
        assertFalse(TunTcpSession.isTunnelRequiredForDomain("cdn.example"));
        // Rotating the preferred edge clears all the marks.
        TunTcpSession.rotatePreferredEdge();
        assertTrue(marks.isEmpty());
    }
}
