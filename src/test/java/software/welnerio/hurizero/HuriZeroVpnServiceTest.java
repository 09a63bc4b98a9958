/*
 * Runs the VPN service through the tunnel harness and checks it from outside: the foreground
 * notification and its stop action, the network callback, DNS answers written into the TUN, the
 * ICMP reply to QUIC, edge-address rotation and the start and stop pings seen by the stub servers.
 * Virtual address allocation and DNS question parsing are private, so they are called by
 * reflection on a bare service instance that is never started. Work the service does in the
 * background is awaited with waitFor, which gives each condition about five seconds.
 */
package software.welnerio.hurizero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class HuriZeroVpnServiceTest extends TunnelHarness {

    @Test
    public void startShowsNotificationBringsTunnelUpAndDurdurStopsIt() throws Exception {
        prefs().edit().putInt("profileIndex", 0).putString("edgeIps", "not-an-ip, 127.0.0.1").putString("extraTunnelDomains", "Foo.com, bad_name").commit();
        startTunnel(2, false);
        assertEquals(1360, tun.mtu);
        assertEquals("127.0.0.1", TunTcpSession.getPreferredEdgeIp());
        assertArrayEquals(new String[]{"foo.com"}, ReflectionHelpers.getField(service, "extraTunnelDomains"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("HuriZero Aktif", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("DURDUR", n.actions[0].title.toString());
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // The client id is created in the background, so the test waits for it before building the
        // expected ping request.
        waitFor(() -> !prefs().getString("clientId", "").isEmpty());
        String cid = prefs().getString("clientId", "");
        // The ping carries profile 2, the index passed to startTunnel; the expected request stops
        // at t= because that value is not fixed.
        waitFor(() -> requests("vendor.example /api/hurizero-ping?action=start&platform=android&profile=2&cid=" + cid + "&t=") == 1);

        // Firing the notification's first action must queue a stop intent; the test hands it to
        // onStartCommand itself, since Robolectric records started services without delivering
        // them.
        n.actions[0].actionIntent.send();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HuriZeroVpnService.ACTION_STOP, stop.getAction());
        service.onStartCommand(stop, 0, 3);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(HuriZeroVpnService.isRunning);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping also unregisters the network callback that starting registered.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        waitFor(() -> requests("vendor.example /api/hurizero-ping?action=stop&platform=android&profile=2&cid=" + cid) == 1);
        // After stop nothing more comes out of the TUN within 200 ms.
        assertNull(tun.receive(200));
        service = null;
    }

    @Test
    public void dnsAnswersByNameKind() throws Exception {
        startTunnel(0, true);
        // Type 28 is AAAA; flags 0x8180 mean a response with recursion desired and available and
        // no error, yet no answer, so IPv6 lookups get an empty success.
        byte[] aaaa = dns(7, "example.org", 28, 40001);
        assertEquals(0x8180, u16(aaaa, 2));
        assertEquals("", answer(aaaa));
        // Type 65 (HTTPS record) also gets a reply with no records.
        assertEquals("", answer(dns(8, "www.roblox.com", 65, 40002)));
        assertEquals("127.0.0.1", resolve("vendor.example"));
        // The CDN address comes from the DoH lookup of dohLookupDomain (the preference said 127.0.0.3).
        waitFor(() -> "127.0.0.2".equals(resolve("tr.rbxcdn.com")));
        // Protected names and extra domains get virtual addresses; discord.com's DoH answer is none, so the fallback is mapped.
        String discord = resolve("discord.com"), extra = resolve("extra.example");
        assertTrue(discord + " " + extra, discord.startsWith("198.18.") && extra.startsWith("198.18.") && !discord.equals(extra));
        assertEquals("162.159.135.232", virtualToReal().get(discord));
        assertEquals("192.0.2.10", virtualToReal().get(extra));
        // Ordinary names: wire-format DoH, then the 90 s cache with the new query id.
        long posts = requests("cloudflare-dns.com /dns-query");
        assertEquals("127.0.0.2", answer(dns(0x0101, "echo.example", 1, 40003)));
        assertEquals(posts + 1, requests("cloudflare-dns.com /dns-query"));
        // A second query for the same name with a new id is served from the cache, so the count
        // stays at posts + 1.
        assertEquals("127.0.0.2", answer(dns(0x0202, "echo.example", 1, 40004)));
        assertEquals(posts + 1, requests("cloudflare-dns.com /dns-query"));
        // 0x8183 is a response with RCODE 3 (NXDOMAIN) for a name the lookup can't resolve.
        assertEquals(0x8183, u16(dns(9, "unknown.example", 1, 40005), 2));

        // With profile 1 the same CDN name no longer gets the lookup's address but a virtual
        // 198.18 address.
        startTunnel(1, true);
        String vip = resolve("tr.rbxcdn.com");
        assertTrue(vip, vip.matches("198\\.18\\.\\d+\\.\\d+"));
    }

    @Test
    public void quicGetsPortUnreachable() throws Exception {
        startTunnel(0, false);
        // A 1200-byte UDP datagram to port 443 is the QUIC case.
        byte[] quic = udp(new byte[]{127, 0, 0, 2}, 50000, 443, new byte[1200]);
        tun.send(quic);
        byte[] icmp = receive(1, 5000);
        // 56 bytes = 20-byte IP header + 8-byte ICMP header + the first 28 bytes (IP and UDP
        // headers) of the offending datagram, which the loop below compares.
        assertEquals(56, icmp.length);
        // A correct Internet checksum sums to zero over the covered bytes, so this checks the IP
        // header and then the 36-byte ICMP message.
        assertEquals(0, checksum(icmp, 0, 20));
        assertEquals(0, checksum(icmp, 20, 36));
        // Type 3, code 3 is destination unreachable, port unreachable.
        assertEquals(3, icmp[20]);
        assertEquals(3, icmp[21]);
        // The reply appears to come from the original destination and is addressed to the TUN
        // client 10.215.173.1.
        assertEquals("127.0.0.2", ip(icmp, 12));
        assertEquals("10.215.173.1", ip(icmp, 16));
        for (int i = 0; i < 28; i++) assertEquals(quic[i], icmp[28 + i]);
    }

    @Test
    public void edgeProbeKeepsLiveEdgeAndNetworkChangeRotatesAndClears() throws Exception {
        prefs().edit().putString("edgeIps", "127.0.0.9,127.0.0.1").commit();
        startTunnel(0, false);
        waitFor(() -> "127.0.0.1".equals(resolve("vendor.example")));
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();

        // The second lookup of extra.example is answered from a cache, shown by the request count
        // not rising.
        resolve("extra.example");
        long lookups = requests("vendor.example /api/dns?name=extra.example");
        resolve("extra.example");
        assertEquals(lookups, requests("vendor.example /api/dns?name=extra.example"));
        // Losing the network keeps the current edge but clears the lookup cache, so the next
        // resolve asks again.
        cb.onLost(null);
        assertEquals("127.0.0.1", resolve("vendor.example"));
        resolve("extra.example");
        assertEquals(lookups + 1, requests("vendor.example /api/dns?name=extra.example"));
        cb.onAvailable(null);
        assertEquals("127.0.0.9", resolve("vendor.example"));
        resolve("extra.example");
        assertEquals(lookups + 2, requests("vendor.example /api/dns?name=extra.example"));
    }

    @Test
    public void virtualAddressesSkipHostPartsAndWrapWithoutReuse() {
        HuriZeroVpnService svc = new HuriZeroVpnService();
        // With no real address nothing is allocated.
        assertNull(allocate(svc, "none.example", null));
        assertEquals("198.18.0.2", allocate(svc, "a.example", "192.0.2.1"));
        // Names are normalised for case and the trailing dot, so the same virtual address comes
        // back and its mapping now points at the new real address.
        assertEquals("198.18.0.2", allocate(svc, "A.Example.", "192.0.2.9"));
        assertEquals("192.0.2.9", ReflectionHelpers.<java.util.Map<String, String>>getField(svc, "virtualIpToRealIp").get("198.18.0.2"));
        // Indexes 255 and 256 would end in .255 and .0; both are skipped, so the next address
        // handed out is 198.18.1.1.
        ReflectionHelpers.setField(svc, "nextVirtualHostIndex", 255);
        assertEquals("198.18.1.1", allocate(svc, "b.example", "192.0.2.2"));
        ReflectionHelpers.setField(svc, "nextVirtualHostIndex", 254 * 256 - 2);
        assertEquals("198.18.253.254", allocate(svc, "c.example", "192.0.2.3"));
        assertEquals("198.18.0.2", allocate(svc, "d.example", "192.0.2.4"));
        assertEquals("198.18.0.3", allocate(svc, "e.example", "192.0.2.5"));
        assertEquals("d.example", ReflectionHelpers.<java.util.Map<String, String>>getField(svc, "virtualIpToDomain").get("198.18.0.2"));
    }

    @Test
    public void dnsQuestionParsing() {
        HuriZeroVpnService svc = new HuriZeroVpnService();
        byte[] q = dnsQuery(1, "games.roblox.com", 28);
        assertEquals("games.roblox.com", parse(svc, "parseDnsQuestionName", q, q.length));
        assertEquals(28, (int) parse(svc, "parseDnsQuestionType", q, q.length));
        // A length of 20 cuts the name short, so no name is returned.
        assertNull(parse(svc, "parseDnsQuestionName", q, 20));
        // Without the last two bytes the type field is incomplete, and the parser returns 0.
        assertEquals(0, (int) parse(svc, "parseDnsQuestionType", q, q.length - 2));
        byte[] pointer = q.clone();
        // Offset 12 holds the first label length; a byte with the top two bits set (0xC0) is a
        // compression pointer, and the parser returns no name for it.
        pointer[12] = (byte) 0xC0;
        assertNull(parse(svc, "parseDnsQuestionName", pointer, pointer.length));
    }

    static String allocate(HuriZeroVpnService svc, String domain, String real) {
        return ReflectionHelpers.callInstanceMethod(svc, "allocateVirtualIp", ClassParameter.from(String.class, domain), ClassParameter.from(String.class, real));
    }

    static <T> T parse(HuriZeroVpnService svc, String method, byte[] dns, int len) {
        return ReflectionHelpers.callInstanceMethod(svc, method, ClassParameter.from(byte[].class, dns), ClassParameter.from(int.class, len));
    }

    java.util.Map<String, String> virtualToReal() { return ReflectionHelpers.getField(service, "virtualIpToRealIp"); }

    static String ip(byte[] p, int off) { return (p[off] & 0xFF) + "." + (p[off + 1] & 0xFF) + "." + (p[off + 2] & 0xFF) + "." + (p[off + 3] & 0xFF); }

    interface Check { boolean ok() throws Exception; }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 s, then checks once more so a failure
     * carries the message.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100; i++) { if (check.ok()) return; Thread.sleep(50); }
        assertTrue("condition not met in 5 s", check.ok());
    }
}
