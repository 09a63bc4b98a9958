/*
 * Base class for Robolectric tests that drive HuriZeroVpnService through a socket-pair TUN. Before
 * each test it starts the loopback servers, resets the service's static running flag, the last
 * TunDevice and two static domain maps of TunTcpSession, then writes the edge, CDN and DoH
 * preferences. A test must call startTunnel before anything that uses tun. The dns, resolve and
 * receive helpers then build IPv4/UDP packets by hand, write them to the device side and parse
 * what the app writes back. After each test, stop sends ACTION_STOP and closes the device side.
 */
package software.welnerio.hurizero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Runs the VPN service with the device and server stand-ins; the device's side plays other apps' packets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class})
public abstract class TunnelHarness {
    // Every packet built by udp carries CLIENT as its source; DNS_SERVER is the destination that
    // dns aims its queries at.
    static final byte[] CLIENT = {10, (byte) 215, (byte) 173, 1};
    static final byte[] DNS_SERVER = {10, (byte) 215, (byte) 173, 2};
    // Built by the first startTunnel and reused by later calls, which restart it through
    // onStartCommand.
    HuriZeroVpnService service;
    TunDevice tun;

    @Before
    public void loopbackSettings() throws Exception {
        StubServers.start();
        HuriZeroVpnService.isRunning = false;
        TunDevice.current = null;
        // These maps are static, so a new service instance alone would not empty them.
        for (String map : new String[]{"domainTunnelRequired", "domainSplitMode"}) ((ConcurrentHashMap<?, ?>) ReflectionHelpers.getStaticField(TunTcpSession.class, map)).clear();
        // commit writes synchronously, so the values are in place before any service reads them.
        prefs().edit().putString("edgeIps", "127.0.0.1").putString("fallbackCdnIp", "127.0.0.3")
                .putString("dohLookupDomain", "cdn-origin.example").putString("extraTunnelDomains", "extra.example").commit();
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.onStartCommand(new Intent(HuriZeroVpnService.ACTION_STOP), 0, 9);
        // Waits at most 100 × 20 ms = 2 s for the service to call stopSelf.
        for (int i = 0; i < 100 && service != null && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        if (tun != null) tun.close();
    }

    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("hurizero_prefs", 0); }

    Intent startIntent(int profile, boolean cdn) {
        return new Intent(RuntimeEnvironment.getApplication(), HuriZeroVpnService.class).setAction(HuriZeroVpnService.ACTION_START)
                .putExtra("profileIndex", profile).putExtra("cdnOptimizer", cdn);
    }

    /** Starts (or, on a running service, restarts) the tunnel and waits for its TUN and its packet loop. */
    void startTunnel(int profile, boolean cdn) throws Exception {
        TunDevice before = TunDevice.current;
        if (service == null) service = Robolectric.buildService(HuriZeroVpnService.class, startIntent(profile, cdn)).create().startCommand(0, 1).get();
        else service.onStartCommand(startIntent(profile, cdn), 0, 2);
        // Waits at most 200 × 20 ms = 4 s. Comparing with the earlier device makes a restart wait
        // for the new TUN instead of returning on the old one, and waiting for tunOutput means the
        // packet loop is ready.
        for (int i = 0; i < 200 && (TunDevice.current == before || ReflectionHelpers.getField(service, "tunOutput") == null); i++) Thread.sleep(20);
        tun = TunDevice.current;
        assertTrue(tun != before && HuriZeroVpnService.isRunning);
    }

    /** The next packet the app wrote to the TUN that passes the filter's protocol (6, 17 or 1). */
    byte[] receive(int protocol, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Byte 9 is the IPv4 protocol field. Packets of other protocols are consumed and dropped
        // here, and each poll gets only the time that is left.
        for (byte[] p; System.currentTimeMillis() < end; ) if ((p = tun.receive(end - System.currentTimeMillis())) != null && (p[9] & 0xFF) == protocol) return p;
        return null;
    }

    static byte[] udp(byte[] dst, int srcPort, int dstPort, byte[] payload) {
        // The 20-byte IPv4 header plus the 8-byte UDP header give 28; a 30-byte payload gives
        // total 58 and UDP length 38.
        int total = 28 + payload.length;
        byte[] p = new byte[total];
        p[0] = 0x45; p[2] = (byte) (total >> 8); p[3] = (byte) total; p[8] = 64; p[9] = 17;
        System.arraycopy(CLIENT, 0, p, 12, 4); System.arraycopy(dst, 0, p, 16, 4);
        // The header checksum is computed while bytes 10–11 are still zero. The UDP checksum stays
        // 0, which in IPv4 means none.
        int sum = checksum(p, 0, 20); p[10] = (byte) (sum >> 8); p[11] = (byte) sum;
        p[20] = (byte) (srcPort >> 8); p[21] = (byte) srcPort; p[22] = (byte) (dstPort >> 8); p[23] = (byte) dstPort;
        p[24] = (byte) ((8 + payload.length) >> 8); p[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    static byte[] dnsQuery(int id, String name, int qtype) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // The header holds the id, flags 0x0100 (recursion desired) and one question.
        q.writeBytes(new byte[]{(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) { q.write(label.length()); q.writeBytes(label.getBytes()); }
        // QTYPE is written as 0 followed by its low byte, so only types up to 255 fit; QCLASS is 1
        // (IN).
        q.writeBytes(new byte[]{0, 0, (byte) qtype, 0, 1});
        return q.toByteArray();
    }

    /** Asks the tunnel's DNS server from srcPort and checks the reply's addressing and id; returns the DNS payload. */
    byte[] dns(int id, String name, int qtype, int srcPort) throws Exception {
        tun.send(udp(DNS_SERVER, srcPort, 53, dnsQuery(id, name, qtype)));
        byte[] r = receive(17, 8000);
        assertNotNull("no DNS reply for " + name, r);
        // Summing the header with its checksum in place gives 0 when the checksum is right.
        assertEquals(0, checksum(r, 0, 20));
        assertEquals(53, u16(r, 20));
        assertEquals(srcPort, u16(r, 22));
        // This assumes a 20-byte IP header with no options.
        assertEquals(r.length - 20, u16(r, 24));
        assertEquals(id, u16(r, 28));
        byte[] dns = new byte[r.length - 28];
        System.arraycopy(r, 28, dns, 0, dns.length);
        return dns;
    }

    /** The first A answer of a reply to dnsQuery's one question, or "" when it has none. */
    static String answer(byte[] dns) {
        // Offset 6 is ANCOUNT.
        if (u16(dns, 6) == 0) return "";
        int i = 12;
        while (dns[i] != 0) i += (dns[i] & 0xFF) + 1;
        // i stops on the name's zero byte; 5 skips it, QTYPE and QCLASS, and 12 skips a 2-byte
        // name pointer, type, class, TTL and RDLENGTH. For "a.b" the name spans 12..16, so rdata =
        // 33.
        int rdata = i + 5 + 12;
        return (dns[rdata] & 0xFF) + "." + (dns[rdata + 1] & 0xFF) + "." + (dns[rdata + 2] & 0xFF) + "." + (dns[rdata + 3] & 0xFF);
    }

    String resolve(String name) throws Exception { return answer(dns(0x1234, name, 1, 40000)); }

    static int u16(byte[] p, int off) { return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF); }

    static int u32(byte[] p, int off) { return (u16(p, off) << 16) | u16(p, off + 2); }

    /** Ones' complement sum folded to 16 bits; over a packet with its checksum in place, 0xFFFF inverted to 0. */
    static int checksum(byte[] p, int off, int len) {
        int sum = 0;
        // An odd length pads the last byte with zero.
        for (int i = 0; i < len; i += 2) sum += ((p[off + i] & 0xFF) << 8) | (i + 1 < len ? p[off + i + 1] & 0xFF : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return ~sum & 0xFFFF;
    }

    // The request list is shared by the whole JVM and never emptied, so a count includes earlier
    // tests' requests.
    long requests(String prefix) { return StubServers.requests().stream().filter(r -> r.startsWith(prefix)).count(); }
}
