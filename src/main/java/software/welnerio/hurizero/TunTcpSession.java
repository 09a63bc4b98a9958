/*
 * Relays one TCP connection captured from a TUN device to an upstream server, playing the server
 * side of the TCP handshake toward the client and an ordinary socket client upstream. Client
 * segments arrive through onSynReceived, onClientData, onClientAck and onFinReceived. In-order
 * bytes become TunTcpSendTask work that calls forwardClientPayload, which opens the upstream on
 * first use through ensureUpstreamConnected and then starts a TunTcpDownstreamWorker running
 * runDownstreamLoop. That loop turns upstream bytes, which are WebSocket frames when tunnelled,
 * into TCP segments written back through the service and kept for retransmission until
 * acknowledged. Static maps shared by all sessions remember, per domain, a failed direct
 * connection and which first-packet split mode to try next.
 */
package software.welnerio.hurizero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * State machine for a single TCP session relayed upstream, either directly or through the Cloudflare edge tunnel.
 */
class TunTcpSession {

    public static final String CF_TUNNEL_HOST = "tunnel-host.example";
    public static final int CF_TUNNEL_PORT = 443;
    /**
     * The array reference is only ever replaced whole, so readers copy it to a local before
     * indexing and never see a half-updated list.
     */
    private static volatile String[] cfEdgeIps = new String[]{"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5"};
    /**
     * Readers always reduce this modulo the current array length, so a value left over from a
     * longer list still selects a valid entry.
     */
    private static volatile int preferredEdgeIdx = 0;
    private static volatile SSLSocketFactory sharedSslFactory = null;
    /**
     * Guards the one-time creation of sharedSslFactory. The field is volatile so the unlocked
     * fast-path read sees a fully built factory.
     */
    private static final Object sslInitLock = new Object();
    /**
     * Maps a lowercased domain to the time its direct connection failed. An entry counts for ten
     * minutes, and stale entries stay until the map is cleared.
     */
    private static final ConcurrentHashMap<String, Long> domainTunnelRequired = new ConcurrentHashMap<String, Long>();
    /**
     * Maps a lowercased domain to a split mode of 0, 1 or 2. A missing entry means mode 0.
     */
    private static final ConcurrentHashMap<String, Integer> domainSplitMode = new ConcurrentHashMap<String, Integer>();
    /**
     * A null or empty list is ignored, so there is always at least one edge address to index.
     */
    public static void setEdgeIps(String[] ips) { if (ips != null && ips.length > 0) { cfEdgeIps = ips; preferredEdgeIdx = 0; } }
    /**
     * With five addresses and an index of 7, this returns ips[2].
     */
    public static String getPreferredEdgeIp() { String[] ips = cfEdgeIps; return ips[preferredEdgeIdx % ips.length]; }
    /**
     * Masking off the sign bit keeps the index non-negative after int overflow, so the modulo in
     * readers never goes negative. Clearing the failure map gives every domain a fresh direct
     * attempt.
     */
    public static void rotatePreferredEdge() { preferredEdgeIdx = (preferredEdgeIdx + 1) & 0x7FFFFFFF; domainTunnelRequired.clear(); }
    static void startEdgeProbe(final HuriZeroVpnService svc) { if (svc == null) return; domainTunnelRequired.clear(); new EdgeProbeThread(svc).start(); }
    /**
     * Times a plain TCP connect to port 443 on every edge with a 900 ms limit and keeps the
     * fastest. Addresses that fail or time out are skipped, and if all fail the current index is
     * kept.
     */
    static void probeFastestEdgeSync(final HuriZeroVpnService svc) {
        String[] ips = cfEdgeIps;
        // With a single address there is nothing to choose between.
        if (ips == null || ips.length <= 1 || svc == null) return;
        int bestIdx = preferredEdgeIdx % ips.length; long bestMs = Long.MAX_VALUE;
        for (int i = 0; i < ips.length; i++) {
            Socket s = null;
            // The measured time covers only the TCP connect, not any TLS or tunnel setup.
            try { long start = System.currentTimeMillis(); s = new Socket(); svc.protect(s); s.connect(new InetSocketAddress(ips[i], CF_TUNNEL_PORT), 900); long rtt = System.currentTimeMillis() - start;
                if (rtt < bestMs) { bestMs = rtt; bestIdx = i; } } catch (Throwable ignored) {} finally { try { if (s != null) s.close(); } catch (Throwable ig) {} }
        }
        preferredEdgeIdx = bestIdx;
    }
    /**
     * Builds the factory lazily with double-checked locking. Default key and trust material are
     * used. The client session cache holds 64 sessions for 600 seconds so repeated tunnel
     * handshakes can resume. If context setup fails, the platform default factory is used instead.
     */
    private static SSLSocketFactory getSharedSslFactory() {
        if (sharedSslFactory != null) return sharedSslFactory;
        synchronized (sslInitLock) {
            if (sharedSslFactory != null) return sharedSslFactory;
            try { SSLContext sc = SSLContext.getInstance("TLS"); sc.init(null, null, null);
                // Cache tuning is optional, so a failure here still leaves a usable context.
                try { sc.getClientSessionContext().setSessionCacheSize(64); sc.getClientSessionContext().setSessionTimeout(600); } catch (Throwable ignored) {}
                sharedSslFactory = sc.getSocketFactory(); } catch (Throwable t) { sharedSslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault(); }
            return sharedSslFactory;
        }
    }
    /**
     * Matches exact names or dot-prefixed suffixes on the lowercased domain. A subdomain of a
     * listed name matches, but a name that merely ends in the same letters does not.
     */
    static boolean isDirectFirstDomain(String domain) {
        if (domain == null || domain.isEmpty()) return false; String d = domain.toLowerCase();
        return d.equals("rbxcdn.com") || d.endsWith(".rbxcdn.com") || d.equals("cdn.discordapp.com") || d.equals("media.discordapp.net") || d.equals("images-ext-1.discordapp.net") || d.equals("images-ext-2.discordapp.net") || d.equals("imgur.com") || d.endsWith(".imgur.com") || d.equals("ibb.co") || d.endsWith(".ibb.co");
    }
    /**
     * An empty or null domain counts as requiring the tunnel, so no direct attempt is made for it.
     * A mark set nine minutes ago returns true; one set eleven minutes ago returns false.
     */
    static boolean isTunnelRequiredForDomain(String domain) { if (domain == null || domain.isEmpty()) return true; Long ts = domainTunnelRequired.get(domain.toLowerCase()); if (ts == null) return false; return (System.currentTimeMillis() - ts) < (10 * 60 * 1000); }
    static void markTunnelRequiredForDomain(String domain) { if (domain != null && !domain.isEmpty()) domainTunnelRequired.put(domain.toLowerCase(), System.currentTimeMillis()); }
    static int getSplitModeForDomain(String domain) { if (domain == null || domain.isEmpty()) return 0; Integer m = domainSplitMode.get(domain.toLowerCase()); return (m == null) ? 0 : m; }
    /**
     * Cycles the mode 0 → 1 → 2 → 0, so each failed first exchange on port 443 tries the next
     * splitting pattern for that domain.
     */
    static void advanceSplitModeForDomain(String domain) { if (domain == null || domain.isEmpty()) return; String d = domain.toLowerCase(); Integer prev = domainSplitMode.get(d); int nxt = (prev == null ? 0 : prev) + 1; domainSplitMode.put(d, nxt % 3); }

    /**
     * connectHostIp is the address used for direct and fallback connects. targetDomain may be
     * filled in later from the TLS server name, hence volatile. splitSize is the fallback split
     * offset when no host name can be located.
     */
    final HuriZeroVpnService service; final String key; final byte[] clientIp; final byte[] serverIp; final int clientPort; final int serverPort; final String connectHostIp; volatile String targetDomain; final int splitSize;
    /**
     * rawProtectedSocket is the plain TCP socket under a tunnel's SSLSocket. It is kept so
     * closeSession can close both.
     */
    Socket rawProtectedSocket = null; Socket upstreamSocket = null; InputStream upstreamIn = null; OutputStream upstreamOut = null;
    /**
     * downstreamBytesCount is only advanced on the non-tunnel path. It is used to detect an
     * upstream that closed without sending anything.
     */
    volatile boolean closed = false; volatile boolean connected = false; volatile boolean connecting = false; volatile boolean firstPayloadSent = false; volatile boolean usedDirectFirst = false; volatile long downstreamBytesCount = 0L;
    /**
     * Sequence numbers live in ints and are always compared by signed difference, so wraparound
     * past Integer.MAX_VALUE still orders correctly. mySeq is the next byte we send,
     * clientAckedSeq the highest the client acknowledged, and clientSeq the next byte we expect.
     */
    volatile int initialSynSeq = 200000; volatile int mySeq = 200000; volatile int clientAckedSeq = 200000; volatile int clientSeq = 0; volatile long lastActiveMs = System.currentTimeMillis(); int dupAckCount = 0;
    /**
     * outOfOrderBuf is keyed by starting sequence number. unackedSegments is kept in sending
     * order, so its head is always the oldest unacknowledged segment.
     */
    final HashMap<Integer, byte[]> outOfOrderBuf = new HashMap<Integer, byte[]>(); final LinkedList<TunTcpSentSegment> unackedSegments = new LinkedList<TunTcpSentSegment>(); final Object lock = new Object(); final Object connectLock = new Object();
    /**
     * One serial queue per session, so its client bytes reach the upstream in the order received
     * while the packet loop never waits on the upstream.
     */
    final ExecutorService sendQueue = Executors.newSingleThreadExecutor();

    TunTcpSession(HuriZeroVpnService svc, String key, byte[] cIp, byte[] sIp, int cPort, int sPort, String cHost, String tDomain, int sSize) {
        this.service = svc; this.key = key; this.clientIp = cIp; this.serverIp = sIp; this.clientPort = cPort; this.serverPort = sPort; this.connectHostIp = cHost; this.targetDomain = tDomain; this.splitSize = sSize;
    }
    void onSynReceived(int theirSeq) {
        // A repeated SYN while connecting or connected gets a SYN-ACK with the same initialSynSeq,
        // so the client sees one consistent initial sequence. The first SYN consumes one sequence
        // number on each side. connected is set here, before any upstream exists, so onClientData
        // accepts data and the upstream opens lazily on the first payload.
        int snapInitial; int snapSeq; synchronized (lock) { if (closed) return; if (connected || connecting) { byte[] mOpt = new byte[]{2, 4, 5, 80}; byte[] synAck = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, initialSynSeq, clientSeq, 0x12, 65535, mOpt, new byte[0], 0); service.writeTunPacket(synAck); return; } connecting = true; clientSeq = theirSeq + 1; initialSynSeq = mySeq; snapInitial = initialSynSeq; mySeq = initialSynSeq + 1; clientAckedSeq = mySeq; snapSeq = clientSeq; connected = true; }
        // The option bytes are an MSS option: kind 2, length 4, value 5×256+80 = 1360. Flags 0x12
        // are SYN and ACK. The packet is built from snapshots outside the lock to keep the lock
        // hold short.
        byte[] mOpt = new byte[]{2, 4, 5, 80}; byte[] synAck = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, snapInitial, snapSeq, 0x12, 65535, mOpt, new byte[0], 0); service.writeTunPacket(synAck);
    }
    // Connects to an edge IP (or the tunnel host itself) and upgrades the TLS connection to a framed WebSocket tunnel for targetHost.
    private Socket connectViaCloudflareTunnel(String targetHost) {
        Socket edge = null; boolean edgeConnected = false;
        try {
            // Tries at most four edges, starting at the preferred one. With five addresses and a
            // preferred index of 3, the order is 3, 4, 0, 1.
            final int nIps = Math.min(cfEdgeIps.length, 4); final int startIdx = preferredEdgeIdx % cfEdgeIps.length;
            // The first edge that accepts a connection becomes the preferred one for later
            // sessions.
            for (int attempt = 0; attempt < nIps; attempt++) { int idx = (startIdx + attempt) % cfEdgeIps.length; try { edge = new Socket(); service.protect(edge); edge.setTcpNoDelay(true); edge.setSoTimeout(15000); edge.setSendBufferSize(64 * 1024); edge.setReceiveBufferSize(256 * 1024); edge.connect(new InetSocketAddress(cfEdgeIps[idx], CF_TUNNEL_PORT), 3000); edgeConnected = true; preferredEdgeIdx = idx; break; } catch (Throwable t) { try { if (edge != null) edge.close(); } catch (Throwable ig) {} edge = null; } }
            if (!edgeConnected) {
                // When no listed edge answers, the tunnel host name itself is resolved and tried
                // with a slightly longer timeout.
                try { edge = new Socket(); service.protect(edge); edge.setTcpNoDelay(true); edge.setSoTimeout(15000); edge.setSendBufferSize(64 * 1024); edge.setReceiveBufferSize(256 * 1024); edge.connect(new InetSocketAddress(CF_TUNNEL_HOST, CF_TUNNEL_PORT), 3500); } catch (Throwable t) { try { if (edge != null) edge.close(); } catch (Throwable ig) {} return null; }
            }
            SSLSocket ssl = null;
            // TLS is layered over the already connected socket with CF_TUNNEL_HOST as the peer
            // name. autoClose is true, so closing ssl also closes edge.
            try { SSLSocketFactory sf = getSharedSslFactory(); ssl = (SSLSocket) sf.createSocket(edge, CF_TUNNEL_HOST, CF_TUNNEL_PORT, true); ssl.setUseClientMode(true); ssl.startHandshake();
                // SSLSocket does not check the host name by default, so the certificate is
                // verified against CF_TUNNEL_HOST explicitly before any request is sent.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(CF_TUNNEL_HOST, ssl.getSession())) { ssl.close(); return null; }
                OutputStream tos = ssl.getOutputStream(); InputStream tis = ssl.getInputStream();
                // Asks the tunnel endpoint to upgrade to a WebSocket carrying framed traffic for
                // targetHost.
                String upgradeReq = "GET /api/hz-tunnel?host=" + targetHost + "&framed=1 HTTP/1.1\r\n" + "Host: " + CF_TUNNEL_HOST + "\r\n" + "Upgrade: websocket\r\n" + "Connection: Upgrade\r\n" + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" + "Sec-WebSocket-Version: 13\r\n" + "User-Agent: HuriZero-Android/1.5.4\r\n\r\n";
                tos.write(upgradeReq.getBytes("ISO-8859-1")); tos.flush();
                // Read response headers up to the terminating CRLFCRLF.
                StringBuilder rawHeaders = new StringBuilder(); int hState = 0;
                // Headers are read one byte at a time so no byte after the blank line is consumed,
                // since frame data may follow immediately. Responses longer than 8192 characters
                // are rejected.
                while (hState < 4) { int b = tis.read(); if (b < 0) { ssl.close(); return null; } rawHeaders.append((char) b); if (rawHeaders.length() > 8192) { ssl.close(); return null; }
                    // hState counts progress through CR LF CR LF. A stray CR restarts at 1 and any
                    // other byte resets to 0. For the sequence "\r\n\r\n", the states go 1, 2, 3,
                    // 4.
                    if ((hState == 0 || hState == 2) && b == 13) hState++; else if ((hState == 1 || hState == 3) && b == 10) hState++; else if (b == 13) hState = 1; else hState = 0; }
                // Only a 101 status is accepted; no other header is checked.
                if (!rawHeaders.toString().startsWith("HTTP/1.1 101")) { ssl.close(); return null; }
                // The 250 ms read timeout makes readExact wake often, so retransmission and the
                // idle check keep running while the tunnel is quiet.
                ssl.setSoTimeout(250); rawProtectedSocket = edge; return ssl;
            } catch (Throwable t) { try { if (ssl != null) ssl.close(); else if (edge != null) edge.close(); } catch (Throwable ig) {} return null; }
        } catch (Throwable e) { try { if (edge != null) edge.close(); } catch (Throwable ig) {} return null; }
    }
    private String extractTlsSniHost(byte[] buf, int len) {
        // Walks a TLS ClientHello: a 5-byte record header and handshake type 1, then it skips 4
        // header bytes, 2 version bytes, 32 random bytes, the session id, cipher list and
        // compression list. In extension 0, the name type sits at +2 and the 16-bit name length at
        // +3. Only names made of lowercase letters, digits, dots and hyphens are returned;
        // anything else, including an index error, yields null.
        try { if (len < 43 || ((buf[0] & 0xFF) != 0x16 || (buf[1] & 0xFF) != 0x03)) return null; int offset = 5; if ((buf[offset] & 0xFF) != 0x01) return null; offset += 4 + 2 + 32; if (offset >= len) return null; int sessIdLen = buf[offset] & 0xFF; offset += 1 + sessIdLen; if (offset + 2 > len) return null; int ciphersLen = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF); offset += 2 + ciphersLen; if (offset + 1 > len) return null; int compLen = buf[offset] & 0xFF; offset += 1 + compLen; if (offset + 2 > len) return null; int extTotalLen = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF); offset += 2; int extEnd = Math.min(len, offset + extTotalLen); while (offset + 4 <= extEnd) { int extType = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF); int extLen = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF); offset += 4; if (offset + extLen > extEnd) return null; if (extType == 0x00 && extLen >= 5) { int nameLen = ((buf[offset + 3] & 0xFF) << 8) | (buf[offset + 4] & 0xFF); int nameType = buf[offset + 2] & 0xFF; if (nameType == 0x00) { int nameOff = offset + 5; if (nameOff + nameLen <= extEnd && nameLen > 0 && nameLen < 253) { String host = new String(buf, nameOff, nameLen, "ISO-8859-1").trim().toLowerCase(); if (host.matches("^[a-z0-9.\\-]+$")) return host; } } } offset += extLen; } } catch (Throwable e) {} return null;
    }
    /**
     * Tries upstream routes in order: direct first for listed domains on port 443 unless recently
     * marked, then the tunnel for any port-443 session with a known domain, then a plain connect
     * to connectHostIp on serverPort. The first route that succeeds is kept.
     */
    private boolean ensureUpstreamConnected(byte[] firstData) {
        // A second caller blocks here until the first finishes, then takes the fast path once
        // upstreamOut is set.
        synchronized (connectLock) { if (upstreamOut != null) return true; if (closed) return false;
            // Learns the domain from the first ClientHello when none was supplied, so routing and
            // per-domain state can use it.
            if ((targetDomain == null || targetDomain.isEmpty()) && firstData != null) { String sni = extractTlsSniHost(firstData, firstData.length); if (sni != null && !sni.isEmpty()) targetDomain = sni; }
            Socket sock = null;
            try { boolean isDirectDom = (serverPort == 443 && targetDomain != null && isDirectFirstDomain(targetDomain)); if (isDirectDom && isTunnelRequiredForDomain(targetDomain)) isDirectDom = false;
                // A direct connect that fails within 1.5 s marks the domain, so later sessions
                // skip straight to the tunnel for ten minutes.
                if (isDirectDom) { Socket ds = null; try { ds = new Socket(); service.protect(ds); ds.setTcpNoDelay(true); ds.setSoTimeout(250); ds.setSendBufferSize(64 * 1024); ds.setReceiveBufferSize(256 * 1024); ds.connect(new InetSocketAddress(connectHostIp, serverPort), 1500); sock = ds; usedDirectFirst = true; } catch (Throwable dt) { sock = null; try { if (ds != null) ds.close(); } catch (Throwable ig) {} markTunnelRequiredForDomain(targetDomain); } }
                if (sock == null && serverPort == 443 && targetDomain != null && !targetDomain.isEmpty()) { sock = connectViaCloudflareTunnel(targetDomain); }
                if (sock == null) { sock = new Socket(); service.protect(sock); sock.setTcpNoDelay(true); sock.setSoTimeout(250); sock.setSendBufferSize(64 * 1024); sock.setReceiveBufferSize(256 * 1024); sock.connect(new InetSocketAddress(connectHostIp, serverPort), 5000); }
                // The session may have closed while connecting. Checking under lock ensures a
                // socket is never published into a closed session.
                synchronized (lock) { if (closed) { try { sock.close(); } catch (Throwable ig) {} return false; } this.upstreamSocket = sock; this.upstreamIn = sock.getInputStream(); this.upstreamOut = sock.getOutputStream(); this.connected = true; }
                // The downstream reader starts only after the streams are published, so
                // runDownstreamLoop always sees them set.
                new TunTcpDownstreamWorker(this).start(); return true;
            } catch (Throwable t) { try { if (sock != null) sock.close(); } catch (Throwable ig) {} return false; }
        }
    }
    /**
     * Signed difference treats wrapped values as later. A new ACK drops every segment it fully
     * covers: head seq 1000, len 1300 and ACK 2300 removes it. notifyAll wakes senders waiting for
     * window. On the second duplicate ACK the head is resent as PSH+ACK (0x18), at most once per
     * 35 ms.
     */
    void onClientAck(int ackNum) { lastActiveMs = System.currentTimeMillis(); TunTcpSentSegment fastRetrans = null; int ackS = 0; synchronized (lock) { int diff = ackNum - clientAckedSeq; if (diff > 0) { clientAckedSeq = ackNum; dupAckCount = 0; while (!unackedSegments.isEmpty()) { TunTcpSentSegment head = unackedSegments.getFirst(); if ((ackNum - (head.seq + head.len)) >= 0) unackedSegments.removeFirst(); else break; } lock.notifyAll(); } else if (ackNum == clientAckedSeq && !unackedSegments.isEmpty()) { dupAckCount++; if (dupAckCount >= 2) { TunTcpSentSegment head = unackedSegments.getFirst(); long nowMs = System.currentTimeMillis(); if ((nowMs - head.lastSentMs) >= 35) { fastRetrans = head; fastRetrans.lastSentMs = nowMs; ackS = clientSeq; } } } } if (fastRetrans != null && !closed) { byte[] p = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, fastRetrans.seq, ackS, 0x18, 65535, null, fastRetrans.data, fastRetrans.len); service.writeTunPacket(p); } }
    /**
     * Called on read timeouts, this works as a retransmission timer: only the oldest segment is
     * resent, and only if it was last sent at least 180 ms ago.
     */
    private void retransmitOldestUnackedIfNeeded() { TunTcpSentSegment oldest = null; int ackSnap = 0; synchronized (lock) { if (closed || unackedSegments.isEmpty()) return; oldest = unackedSegments.getFirst(); long nowMs = System.currentTimeMillis(); if ((nowMs - oldest.lastSentMs) >= 180) { oldest.lastSentMs = nowMs; ackSnap = clientSeq; } else oldest = null; } if (oldest != null && !closed) { byte[] p = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, oldest.seq, ackSnap, 0x18, 65535, null, oldest.data, oldest.len); service.writeTunPacket(p); } }
    /**
     * Three cases: in-order data is forwarded with any buffered follow-ons; data ahead of
     * clientSeq is buffered (at most 24 pieces, within 64 KiB) and answered with a duplicate ACK;
     * data wholly old just gets a duplicate ACK. With clientSeq 1000 and seq 900, len 300, the
     * overlap case skips 100 bytes and forwards 200. The ACK number travels with the task and is
     * sent in forwardClientPayload.
     */
    void onClientData(int seq, byte[] data, int len) { lastActiveMs = System.currentTimeMillis(); byte[] toFw = null; int ackN = 0; synchronized (lock) { if (closed || !connected) return; if (seq == clientSeq) { clientSeq += len; if (!outOfOrderBuf.isEmpty()) { ByteArrayOutputStream os = new ByteArrayOutputStream(len + 1460); os.write(data, 0, len); while (true) { byte[] part = outOfOrderBuf.remove(clientSeq); if (part == null) break; os.write(part, 0, part.length); clientSeq += part.length; } toFw = os.toByteArray(); } else { toFw = new byte[len]; System.arraycopy(data, 0, toFw, 0, len); } } else if ((seq - clientSeq) > 0) { if (outOfOrderBuf.size() < 24 && (seq - clientSeq) < 65536) { byte[] part = new byte[len]; System.arraycopy(data, 0, part, 0, len); outOfOrderBuf.put(seq, part); } byte[] dupAck = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, mySeq, clientSeq, 0x10, 65535, null, new byte[0], 0); service.writeTunPacket(dupAck); return; } else if ((seq + len - clientSeq) <= 0) { byte[] dupAck = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, mySeq, clientSeq, 0x10, 65535, null, new byte[0], 0); service.writeTunPacket(dupAck); return; } else { int skip = clientSeq - seq; int rem = len - skip; clientSeq += rem; toFw = new byte[rem]; System.arraycopy(data, skip, toFw, 0, rem); } ackN = clientSeq; } if (toFw != null && toFw.length > 0) { try { sendQueue.execute(new TunTcpSendTask(this, toFw, ackN)); } catch (Throwable ignored) {} } }
    // Tunnelled traffic goes out as masked binary WebSocket frames; direct traffic splits the first TLS/HTTP packet around the host name.
    void forwardClientPayload(byte[] data, int newClientSeqN) { try { byte[] ackBack = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, mySeq, newClientSeqN, 0x10, 65535, null, new byte[0], 0); service.writeTunPacket(ackBack); OutputStream uOut = upstreamOut; if (uOut == null) { if (!ensureUpstreamConnected(data)) { sendRstToClient(); closeSession(); return; } uOut = upstreamOut; if (uOut == null) return; }
                // The client ACK goes out first, before any upstream work. Tunnel writes are
                // WebSocket frames: 0x82 is final plus binary, the mask bit is set, and a chunk of
                // 126 or more uses the 16-bit length form. A 100-byte chunk becomes a 106-byte
                // frame. Chunks are capped at 32768 so that form always fits. Locking on uOut
                // keeps frames from concurrent tasks from interleaving. On direct sockets only the
                // first payload is split: a ClientHello around the middle of its server name, or
                // an HTTP request around the middle of its Host value, with short pauses. For a
                // split point of 120 in a 517-byte hello, mode 0 writes [0,2), [2,120), [120,122),
                // [122,517). Any exception resets the client and closes the session.
                synchronized (uOut) { if (upstreamSocket instanceof SSLSocket) { byte[] mKey = new byte[]{0x01, 0x02, 0x03, 0x04}; int off = 0; while (off < data.length) { final int chunkSz = Math.min(32768, data.length - off); int hLen = (chunkSz < 126) ? 2 : 4; byte[] fr = new byte[hLen + 4 + chunkSz]; fr[0] = (byte) 0x82; if (chunkSz < 126) { fr[1] = (byte) (0x80 | chunkSz); fr[2] = mKey[0]; fr[3] = mKey[1]; fr[4] = mKey[2]; fr[5] = mKey[3]; } else { fr[1] = (byte) 0xFE; fr[2] = (byte) ((chunkSz >> 8) & 0xFF); fr[3] = (byte) (chunkSz & 0xFF); fr[4] = mKey[0]; fr[5] = mKey[1]; fr[6] = mKey[2]; fr[7] = mKey[3]; } for (int i = 0; i < chunkSz; i++) fr[hLen + 4 + i] = (byte) (data[off + i] ^ mKey[i & 3]); uOut.write(fr, 0, fr.length); off += chunkSz; } uOut.flush(); } else { if (!firstPayloadSent) { firstPayloadSent = true; if (data.length > 20 && (data[0] & 0xFF) == 0x16 && (data[1] & 0xFF) == 0x03) { int splitMode = getSplitModeForDomain(targetDomain); int midSni = findSniMidpoint(data, data.length); if (midSni <= 4 || midSni >= data.length - 2) midSni = Math.min(splitSize, data.length - 2); int sniEnd = Math.min(midSni + 2, data.length - 1); if (splitMode == 2) { uOut.write(data, 0, 1); uOut.flush(); try { Thread.sleep(12); } catch (Throwable ig) {} uOut.write(data, 1, 1); uOut.flush(); try { Thread.sleep(12); } catch (Throwable ig) {} if (midSni > 2) { uOut.write(data, 2, midSni - 2); uOut.flush(); try { Thread.sleep(12); } catch (Throwable ig) {} } uOut.write(data, midSni, data.length - midSni); uOut.flush(); return; } int chunk = (splitMode == 1) ? 1 : 2; int delayMs = (splitMode == 1) ? 12 : 8; uOut.write(data, 0, chunk); uOut.flush(); try { Thread.sleep(delayMs); } catch (Throwable ig) {} if (midSni > chunk) { uOut.write(data, chunk, midSni - chunk); uOut.flush(); try { Thread.sleep(delayMs); } catch (Throwable ig) {} } if (sniEnd > midSni) { uOut.write(data, midSni, sniEnd - midSni); uOut.flush(); try { Thread.sleep(delayMs); } catch (Throwable ig) {} } uOut.write(data, sniEnd, data.length - sniEnd); uOut.flush(); return; } else if (serverPort == 80 && data.length > 16 && isHttpMethodPrefix(data)) { int midHost = findHttpHostMidpoint(data, data.length); if (midHost <= 2 || midHost >= data.length - 1) midHost = Math.min(splitSize, data.length - 1); uOut.write(data, 0, 1); uOut.flush(); try { Thread.sleep(6); } catch (Throwable ig) {} if (midHost > 1) { uOut.write(data, 1, midHost - 1); uOut.flush(); try { Thread.sleep(6); } catch (Throwable ig) {} } uOut.write(data, midHost, data.length - midHost); uOut.flush(); return; } } uOut.write(data, 0, data.length); uOut.flush(); } } } catch (Throwable t) { sendRstToClient(); closeSession(); } }

    private int findSniMidpoint(byte[] buf, int len) {
        // Uses the same ClientHello walk as extractTlsSniHost but returns the index halfway into
        // the name: name start plus nameLen/2. An 11-character name gives start+5. Any parse
        // failure returns splitSize.
        try { if (len < 44 || ((buf[0] & 0xFF) != 0x16 || (buf[1] & 0xFF) != 0x03)) return splitSize; int offset = 5; if ((buf[offset] & 0xFF) != 0x01) return splitSize; offset += 4 + 2 + 32; if (offset >= len) return splitSize; int sessIdLen = buf[offset] & 0xFF; offset += 1 + sessIdLen; if (offset + 2 > len) return splitSize; int ciphersLen = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF); offset += 2 + ciphersLen; if (offset >= len) return splitSize; int compLen = buf[offset] & 0xFF; offset += 1 + compLen; if (offset + 2 > len) return splitSize; int extTotalLen = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF); offset += 2; int extEnd = Math.min(len, offset + extTotalLen); while (offset + 4 <= extEnd) { int extType = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF); int extLen = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF); offset += 4; if (offset + extLen > extEnd) return splitSize; if (extType == 0x00 && extLen >= 7) { int nameLen = ((buf[offset + 3] & 0xFF) << 8) | (buf[offset + 4] & 0xFF); if (nameLen > 2 && (offset + 5 + nameLen <= extEnd)) return (offset + 5) + (nameLen / 2); } offset += extLen; } } catch (Throwable e) {} return splitSize;
    }
    /**
     * Returns n once all bytes arrive, -1 at end of stream or after 45 s without activity, and a
     * shorter count if the session closes. Each read timeout triggers a retransmission check,
     * which is why the reader uses short socket timeouts.
     */
    private int readExact(InputStream is, byte[] buf, int off, int n) throws IOException { int read = 0; while (read < n && !closed) { try { int r = is.read(buf, off + read, n - read); if (r < 0) return -1; if (r > 0) { read += r; lastActiveMs = System.currentTimeMillis(); } } catch (SocketTimeoutException ste) { if (idleAfterReadTimeout()) return -1; } } return read; }
    /**
     * Run on each upstream read timeout: resends the oldest unacknowledged segment if due, and
     * tells whether the session has been idle for over 45 s.
     */
    private boolean idleAfterReadTimeout() { retransmitOldestUnackedIfNeeded(); return (System.currentTimeMillis() - lastActiveMs) > 45000L; }
    /**
     * Cuts upstream data into 1300-byte segments. Before each one it waits while more than 15600
     * bytes (twelve segments) are unacknowledged, for at most 2.5 s, and then sends anyway. While
     * waiting it resends the head every 160 ms. At most 64 segments are kept for retransmission;
     * later ones are still sent but not tracked.
     */
    private void deliverDownstreamBytesToClient(byte[] buf, int len) { lastActiveMs = System.currentTimeMillis(); final int MSS = 1300; final byte[] mSeg = new byte[MSS]; int off = 0; while (off < len && !closed) { final int sz = Math.min(MSS, len - off); System.arraycopy(buf, off, mSeg, 0, sz); off += sz; int sSeg = 0; int snapClientSeq = 0; synchronized (lock) { long endW = System.currentTimeMillis() + 2500L; while (!closed && (mySeq - clientAckedSeq) > 15600) { long now = System.currentTimeMillis(); if (now >= endW) break; try { lock.wait(45L); } catch (Throwable ig) { break; } if (!unackedSegments.isEmpty()) { TunTcpSentSegment head = unackedSegments.getFirst(); long rNow = System.currentTimeMillis(); if ((rNow - head.lastSentMs) >= 160) { head.lastSentMs = rNow; byte[] reP = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, head.seq, clientSeq, 0x18, 65535, null, head.data, head.len); service.writeTunPacket(reP); } } } sSeg = mySeq; mySeq += sz; snapClientSeq = clientSeq; if (unackedSegments.size() < 64) { unackedSegments.addLast(new TunTcpSentSegment(sSeg, mSeg, sz, System.currentTimeMillis())); } } byte[] packet = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, sSeg, snapClientSeq, 0x18, 65535, null, mSeg, sz); service.writeTunPacket(packet); } }
    void runDownstreamLoop() {
        // Tunnel mode parses frames: 7-, 16- or 64-bit lengths, an optional mask applied with a
        // running position across 64 KiB reads, and a close frame (opcode 8) ending the loop. Only
        // data, text and continuation payloads reach the client; other opcodes are read and
        // dropped. A plain read that times out runs the same idleAfterReadTimeout check as
        // readExact. On a direct port-443 session that got zero bytes, a direct-first domain is
        // marked to need the tunnel, and otherwise its split mode advances. Every exit sends FIN
        // and closes.
        final Socket uSock = upstreamSocket; try { InputStream uIn = upstreamIn; if (uSock instanceof SSLSocket) { byte[] hBuf = new byte[2]; byte[] eBuf = new byte[8]; byte[] dBuf = new byte[65536]; while (!closed && uIn != null) { if (readExact(uIn, hBuf, 0, 2) < 2) break; int op = hBuf[0] & 0x0F; boolean isMask = (hBuf[1] & 0x80) != 0; long pLen = hBuf[1] & 0x7F; if (pLen == 126) { if (readExact(uIn, eBuf, 0, 2) < 2) break; pLen = ((eBuf[0] & 0xFF) << 8) | (eBuf[1] & 0xFF); } else if (pLen == 127) { if (readExact(uIn, eBuf, 0, 8) < 8) break; pLen = 0; for (int i = 0; i < 8; i++) pLen = (pLen << 8) | (eBuf[i] & 0xFF); } byte[] mKey = null; if (isMask) { mKey = new byte[4]; if (readExact(uIn, mKey, 0, 4) < 4) break; } if (op == 0x08) break; int remaining = (int) pLen; int mPos = 0; while (remaining > 0 && !closed) { int toRead = Math.min(remaining, dBuf.length); if (readExact(uIn, dBuf, 0, toRead) < toRead) { remaining = -1; break; } if (isMask && mKey != null) { for (int i = 0; i < toRead; i++) { dBuf[i] = (byte) (dBuf[i] ^ mKey[(mPos + i) & 3]); } mPos += toRead; } remaining -= toRead; if (op == 0x02 || op == 0x01 || op == 0x00) deliverDownstreamBytesToClient(dBuf, toRead); } if (remaining < 0) break; } } else { byte[] buf = new byte[32768]; while (!closed && uIn != null) { int read; try { read = uIn.read(buf); } catch (SocketTimeoutException ste) { if (idleAfterReadTimeout()) break; continue; } if (read <= 0) break; downstreamBytesCount += read; deliverDownstreamBytesToClient(buf, read); } } } catch (Throwable t) { if (!(uSock instanceof SSLSocket) && serverPort == 443 && downstreamBytesCount == 0L && targetDomain != null) { if (usedDirectFirst) { markTunnelRequiredForDomain(targetDomain); sendFinToClient(); closeSession(); return; } advanceSplitModeForDomain(targetDomain); sendFinToClient(); closeSession(); return; } sendFinToClient(); closeSession(); return; } if (!(uSock instanceof SSLSocket) && serverPort == 443 && downstreamBytesCount == 0L && targetDomain != null) { if (usedDirectFirst) { markTunnelRequiredForDomain(targetDomain); } else { advanceSplitModeForDomain(targetDomain); sendFinToClient(); closeSession(); return; } } sendFinToClient(); closeSession(); }
    /**
     * Requires at least 8 bytes and a known method name followed by a space at the start.
     */
    private static boolean isHttpMethodPrefix(byte[] d) { if (d.length < 8) return false; int b0 = d[0] & 0xFF, b1 = d[1] & 0xFF, b2 = d[2] & 0xFF, b3 = d[3] & 0xFF; if (b0 == 'G' && b1 == 'E' && b2 == 'T' && b3 == ' ') return true; if (b0 == 'P' && b1 == 'O' && b2 == 'S' && b3 == 'T' && d[4] == ' ') return true; if (b0 == 'H' && b1 == 'E' && b2 == 'A' && b3 == 'D' && d[4] == ' ') return true; if (b0 == 'P' && b1 == 'U' && b2 == 'T' && b3 == ' ') return true; if (b0 == 'D' && b1 == 'E' && b2 == 'L' && b3 == 'E' && d[4] == 'T' && d[5] == 'E' && d[6] == ' ') return true; if (b0 == 'O' && b1 == 'P' && b2 == 'T' && b3 == 'I' && d[4] == 'O' && d[5] == 'N' && d[6] == 'S' && d[7] == ' ') return true; return false; }
    /**
     * Finds a "Host:" header at the start of a line, case-insensitively, and returns the middle of
     * its value. For the value "abcdef", the result is its start plus 3. Values shorter than four
     * characters, or a missing header, give -1.
     */
    private static int findHttpHostMidpoint(byte[] d, int len) { for (int i = 0; i + 6 < len; i++) { if (d[i] == '\n') { int j = i + 1; if (j + 5 < len && (d[j] == 'H' || d[j] == 'h') && (d[j + 1] == 'o' || d[j + 1] == 'O') && (d[j + 2] == 's' || d[j + 2] == 'S') && (d[j + 3] == 't' || d[j + 3] == 'T') && d[j + 4] == ':') { j += 5; while (j < len && (d[j] == ' ' || d[j] == '\t')) j++; int vs = j; while (j < len && d[j] != '\r' && d[j] != '\n') j++; int vl = j - vs; if (vl >= 4) return vs + (vl / 2); return -1; } } } return -1; }
    /**
     * A FIN consumes one sequence number. If the reported end is behind clientSeq, only that one
     * number is added. The FIN+ACK (0x11) is answered and the session closes at once, without
     * draining upstream.
     */
    void onFinReceived(int seqEnd) { int sFin; int cFin; synchronized (lock) { if (closed) return; if ((seqEnd - clientSeq) >= 0) clientSeq = seqEnd + 1; else clientSeq++; sFin = mySeq; mySeq++; cFin = clientSeq; } byte[] finAck = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, sFin, cFin, 0x11, 65535, null, new byte[0], 0); service.writeTunPacket(finAck); closeSession(); }
    /**
     * The FIN takes one sequence number from mySeq, so nothing can later be sent with that number.
     */
    void sendFinToClient() { synchronized (lock) { if (closed) return; final int sFin = mySeq; mySeq++; final int cFin = clientSeq; byte[] finP = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, sFin, cFin, 0x11, 65535, null, new byte[0], 0); service.writeTunPacket(finP); } }
    /**
     * RST+ACK (0x14) with a zero window. Sequence numbers are not advanced, since the connection
     * ends here.
     */
    void sendRstToClient() { synchronized (lock) { if (closed) return; final int sSeg = mySeq; final int ackNum = clientSeq; byte[] rstP = TunTcpPacketUtil.buildTcpPacket(serverIp, clientIp, serverPort, clientPort, sSeg, ackNum, 0x14, 0, null, new byte[0], 0); service.writeTunPacket(rstP); } }
    /**
     * The closed flag, checked under lock, makes closing idempotent. notifyAll releases any sender
     * waiting for window. Sockets are closed outside the lock so a blocked reader fails out
     * without holding it.
     */
    void closeSession() { synchronized (lock) { if (closed) return; closed = true; outOfOrderBuf.clear(); unackedSegments.clear(); lock.notifyAll(); } sendQueue.shutdown(); service.removeTcpSession(key); if (upstreamSocket != null) { try { upstreamSocket.close(); } catch (Throwable ig) {} upstreamSocket = null; } if (rawProtectedSocket != null) { try { rawProtectedSocket.close(); } catch (Throwable ig) {} rawProtectedSocket = null; } }
    void connectUpstreamAndSendSynAck(int synAckSeq, int clientNextSeq) {
        synchronized (lock) { connecting = true; initialSynSeq = synAckSeq; mySeq = synAckSeq + 1; clientAckedSeq = mySeq; clientSeq = clientNextSeq; }
        if (!ensureUpstreamConnected(null)) { sendRstToClient(); closeSession(); return; }
        onSynReceived(clientNextSeq - 1);
    }

}
