package software.welnerio.hurizero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared state between threads is kept in volatile fields, concurrent maps and three locks.
 * tunWriteLock guards the TUN output stream, lifecycleLock serializes start and stop, and vipLock
 * guards virtual address allocation.
 */
public class HuriZeroVpnService extends VpnService {
    private static final String CHANNEL_ID = "hurizero_vpn_channel";
    private static final int NOTIF_ID = 1042;

    /**
     * Static so that other classes can read it. The packet loop, writeTunPacket and
     * closeTunnelInternal all test or clear it, so setting it false stops new writes before the
     * interface is closed.
     */
    public static volatile boolean isRunning = false;
    public static final String ACTION_START = "software.welnerio.hurizero.START";
    public static final String ACTION_STOP = "software.welnerio.hurizero.STOP";

    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Created by runTunPacketLoop on the same descriptor as the read side. Until then writeTunPacket
     * silently drops packets because this is null.
     */
    private FileOutputStream tunOutput = null;
    private final Object tunWriteLock = new Object();
    private final Object lifecycleLock = new Object();

    /**
     * Set from startVpnTunnelBg. Profiles 1 and 2 make CDN names resolve to virtual addresses, and
     * profile 2 also changes the MTU and the TunTcpSession split size.
     */
    private volatile int activeProfileIndex = 0;
    private volatile boolean activeCdnOptimizer = true;
    /**
     * Default CDN address. It is replaced by the fallbackCdnIp preference on each start and again
     * by resolveCdnIpViaDoH when that lookup succeeds.
     */
    private volatile String activeCdnIp = "65.9.9.54";
    private volatile String[] activeCdnDomains = {"tr.rbxcdn.com", "trns1.rbxcdn.com", "traws.rbxcdn.com"};
    /**
     * Filled from the extraTunnelDomains preference and matched as suffixes in
     * isRobloxOrProtectedDomain.
     */
    private volatile String[] extraTunnelDomains = new String[0];

    /**
     * Per-name results of resolveProtectedDomainViaDoH, kept for 5 minutes. Cleared on every start
     * and whenever the default network changes.
     */
    private final ConcurrentHashMap<String, String> dohDnsCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> dohDnsCacheTime = new ConcurrentHashMap<>();
    /**
     * Whole upstream DNS responses for A queries, keyed by "1:" plus the name and kept for 90
     * seconds. Cleared wholesale once it holds more than 512 entries.
     */
    private final ConcurrentHashMap<String, byte[]> generalDnsCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> generalDnsCacheTime = new ConcurrentHashMap<>();

    /**
     * Three views of one mapping. A domain keeps its virtual address, while the real address
     * behind it is refreshed on each lookup.
     */
    private final ConcurrentHashMap<String, String> domainToVirtualIp = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> virtualIpToRealIp = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> virtualIpToDomain = new ConcurrentHashMap<>();
    private int nextVirtualHostIndex = 2;
    private final Object vipLock = new Object();

    // Maps a domain to a stable address in 198.18.0.0/16, skipping .0 and .255 host parts
    private String allocateVirtualIp(String domain, String realIp) {
        // With no real address there is nothing to map, so the caller falls back to answering with
        // the real address itself.
        if (realIp == null || realIp.isEmpty()) return null;
        String normalized = domain.toLowerCase().trim();
        if (normalized.endsWith(".")) normalized = normalized.substring(0, normalized.length() - 1);
        
        // Lock-free fast path for a domain that is already mapped. It still overwrites the real
        // address so the newest resolution is used by later TCP connections.
        String virtualIp = domainToVirtualIp.get(normalized);
        if (virtualIp != null) {
            virtualIpToRealIp.put(virtualIp, realIp);
            virtualIpToDomain.put(virtualIp, normalized);
            return virtualIp;
        }
        
        synchronized (vipLock) {
            // Checked again under the lock because another thread may have allocated this domain
            // between the first check and acquiring vipLock.
            virtualIp = domainToVirtualIp.get(normalized);
            if (virtualIp != null) {
                virtualIpToRealIp.put(virtualIp, realIp);
                virtualIpToDomain.put(virtualIp, normalized);
                return virtualIp;
            }
            // The counter is split into the third and fourth octets. For example, h = 258 gives
            // third 1, fourth 2, which is 198.18.1.2.
            int h = nextVirtualHostIndex++;
            int third = (h >> 8) & 0xFF;
            int fourth = h & 0xFF;
            // Host parts 0 and 255 are skipped by taking the next counter value, up to twice. For
            // example, h = 255 is skipped, 256 gives fourth 0 and is skipped again, and 257 gives
            // 198.18.1.1.
            if (fourth == 0 || fourth == 255) {
                h = nextVirtualHostIndex++;
                third = (h >> 8) & 0xFF;
                fourth = h & 0xFF;
                if (fourth == 0 || fourth == 255) {
                    h = nextVirtualHostIndex++;
                    third = (h >> 8) & 0xFF;
                    fourth = h & 0xFF;
                }
            }
            // Once the third octet reaches 254 the counter starts over: 198.18.0.2 is handed out
            // and counting goes on after it. The maps are not cleared, so an older domain may still
            // hold a reused address.
            if (third >= 254) {
                nextVirtualHostIndex = 3;
                third = 0;
                fourth = 2;
            }
            virtualIp = "198.18." + third + "." + fourth;
            domainToVirtualIp.put(normalized, virtualIp);
            virtualIpToRealIp.put(virtualIp, realIp);
            virtualIpToDomain.put(virtualIp, normalized);
            return virtualIp;
        }
    }

    private final ConcurrentHashMap<String, TunTcpSession> tcpSessions = new ConcurrentHashMap<>();

    /**
     * Up to eight DNS queries are handled at once. Further queries wait in the pool's queue.
     */
    private final ExecutorService dnsPool = Executors.newFixedThreadPool(8);
    private final ExecutorService workerPool = Executors.newCachedThreadPool();
    private volatile ConnectivityManager.NetworkCallback netCallback = null;

    /**
     * Any exception from execute, such as a rejected task, is dropped. Callers never see a
     * failure, but the task may simply not run.
     */
    void submitDnsTask(Runnable task) { try { dnsPool.execute(task); } catch (Throwable ignored) {} }
    void submitWorkerTask(Runnable task) { try { workerPool.execute(task); } catch (Throwable ignored) {} }
    /**
     * All writes to the TUN device go through here. The lock keeps packets from the DNS pool, the
     * loop thread and the sessions from interleaving on the stream.
     */
    void writeTunPacket(byte[] pkt) {
        if (pkt == null || pkt.length == 0) return;
        synchronized (tunWriteLock) {
            if (tunOutput != null && isRunning) {
                // Each packet is flushed right away so it reaches the interface as one write.
                // Write errors are ignored and the packet is lost.
                try { tunOutput.write(pkt); tunOutput.flush(); } catch (Throwable ignored) {}
            }
        }
    }
    void removeTcpSession(String key) { if (key != null) tcpSessions.remove(key); }
    int getActiveProfileIndex() { return activeProfileIndex; }

    /**
     * Creates a 12-character id the first time, from a random UUID with its dashes removed, and
     * stores it in hurizero_prefs so later calls return the same value.
     */
    String getOrCreateClientId() {
        try {
            SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
            String cid = prefs.getString("clientId", null);
            if (cid == null || cid.trim().isEmpty()) {
                cid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                prefs.edit().putString("clientId", cid).apply();
            }
            return cid;
        } catch (Throwable e) { return "and000000000"; }
    }

    @SuppressWarnings("deprecation")
    void sendTelemetryPingSync(String action, int profileIndex) {
        try {
            String cid = getOrCreateClientId();
            String urlStr = "https://vendor.example/api/hurizero-ping?action=" + action + "&platform=android&profile=" + profileIndex + "&cid=" + cid + "&t=" + System.currentTimeMillis();
            URL urlObj = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(3500);
            conn.setReadTimeout(3500);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "HuriZero-Android/" + MainActivity.APP_VERSION);
            // Reading the response code is what actually sends the request. The body is never
            // read, and any failure is dropped.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Throwable e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent clears the flag at once and leaves teardown to the worker pool.
        // START_NOT_STICKY keeps the system from restarting the service after it stops itself.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            isRunning = false;
            submitWorkerTask(new VpnLifecycleTask(this, false, 0, false));
            return START_NOT_STICKY;
        }

        int profileIndex = 0;
        boolean cdnOptimizer = true;
        String dohLookupDomain = "d77muyc5iodv8.cloudfront.net";

        // Preferences supply the defaults. A read failure leaves the hard-coded values above in
        // place.
        try {
            SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
            profileIndex = prefs.getInt("profileIndex", 0);
            cdnOptimizer = prefs.getBoolean("cdnOpt", true);
            activeCdnIp = prefs.getString("fallbackCdnIp", "65.9.9.54");
            dohLookupDomain = prefs.getString("dohLookupDomain", "d77muyc5iodv8.cloudfront.net");
            // Extra domains come as a comma list, lowercased, and only entries made of letters,
            // digits, dots and hyphens are kept. For example, "Foo.com, bad_name" gives
            // ["foo.com"]. An empty preference leaves the previous array untouched.
            String extraTunnelDomainsStr = prefs.getString("extraTunnelDomains", "");
            if (extraTunnelDomainsStr != null && !extraTunnelDomainsStr.trim().isEmpty()) {
                String[] extraRaw = extraTunnelDomainsStr.toLowerCase().split(",");
                List<String> validExtras = new ArrayList<>();
                for (String s : extraRaw) {
                    String trimmed = s.trim();
                    if (!trimmed.isEmpty() && trimmed.matches("^[a-z0-9.\\-]+$")) validExtras.add(trimmed);
                }
                extraTunnelDomains = validExtras.toArray(new String[0]);
            }
            // Edge addresses are checked only for the shape of four groups of 1 to 3 digits.
            // TunTcpSession receives them only when at least one passes.
            String edgeIpsStr = prefs.getString("edgeIps", "");
            if (edgeIpsStr != null && !edgeIpsStr.trim().isEmpty()) {
                String[] eparts = edgeIpsStr.split(",");
                List<String> eipv4 = new ArrayList<>();
                for (String ep : eparts) {
                    ep = ep.trim();
                    if (ep.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) eipv4.add(ep);
                }
                if (!eipv4.isEmpty()) TunTcpSession.setEdgeIps(eipv4.toArray(new String[0]));
            }
        } catch (Throwable ignored) {}

        // Intent extras override the stored profile and optimizer choice. An intent restarted by
        // the system after START_STICKY may be null, and then the preferences are used.
        if (intent != null) {
            profileIndex = intent.getIntExtra("profileIndex", profileIndex);
            cdnOptimizer = intent.getBooleanExtra("cdnOptimizer", cdnOptimizer);
        }
        activeCdnOptimizer = cdnOptimizer;

        // Called before any network work so the service is in the foreground while the tunnel is
        // still being built.
        showForegroundNotification();
        isRunning = true;

        if (cdnOptimizer) {
            // Runs alongside the tunnel start, so early CDN answers may still use the preference
            // or default address until the lookup finishes.
            submitWorkerTask(new DohResolverTask(this, dohLookupDomain));
        }

        submitWorkerTask(new VpnLifecycleTask(this, true, profileIndex, cdnOptimizer));
        // START_STICKY asks the system to recreate the service if it is killed. That restart
        // arrives here with a null intent.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        try {
            createNotificationChannel();
            Intent openIntent = new Intent(this, MainActivity.class);
            // Distinct request codes, 0 and 1, keep the open and stop PendingIntents separate.
            // FLAG_IMMUTABLE is required on newer Android versions.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent stopIntent = new Intent(this, HuriZeroVpnService.class);
            stopIntent.setAction(ACTION_STOP);
            PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Before Android O a builder has no channel. From O on, the channel made by
            // createNotificationChannel must exist before startForeground.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
            builder.setContentTitle("HuriZero Aktif").setContentText("Yerel Anti-DPI & Oyun Onarım Tüneli çalışıyor (0 ms)").setSmallIcon(android.R.drawable.ic_lock_lock).setContentIntent(contentIntent).setOngoing(true);
            // The action sends ACTION_STOP back to this service, which takes the stop branch in
            // onStartCommand.
            Notification.Action stopAction = new Notification.Action.Builder(android.R.drawable.ic_media_pause, "DURDUR", stopPending).build();
            builder.addAction(stopAction);
            startForeground(NOTIF_ID, builder.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Asks the public Cloudflare JSON DNS endpoint for A records. On success it replaces
     * activeCdnIp; any error leaves the current value.
     */
    void resolveCdnIpViaDoH(String domain) {
        try {
            URL url = new URL("https://cloudflare-dns.com/dns-query?name=" + domain + "&type=A");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("Accept", "application/dns-json");
            conn.setRequestProperty("User-Agent", "HuriZero-Android/" + MainActivity.APP_VERSION);
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                br.close();
                String body = sb.toString();
                // Takes the last "data" value in the body. The offset of 8 skips the eight
                // characters of "data":" to reach the value.
                int idx = body.lastIndexOf("\"data\":\"");
                if (idx >= 0) {
                    int start = idx + 8, end = body.indexOf('"', start);
                    if (end > start) {
                        String ip = body.substring(start, end).trim();
                        // Only a dotted four-number string is accepted, so a CNAME target in the
                        // last answer leaves activeCdnIp unchanged.
                        if (ip.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) activeCdnIp = ip;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Exact match against the three CDN names, and only while the optimizer is on. Subdomains of
     * those names do not match here.
     */
    private boolean isCdnDomain(String domain) {
        if (!activeCdnOptimizer || domain == null) return false;
        String n = domain.toLowerCase().trim();
        if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        for (String c : activeCdnDomains) if (n.equals(c)) return true;
        return false;
    }

    /**
     * Matches rbxcdn.com and any subdomain, whether or not the optimizer is on. A trailing root
     * dot is removed first.
     */
    private boolean isRbxCdnDomain(String domain) {
        if (domain == null) return false;
        String n = domain.toLowerCase().trim();
        if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        return n.equals("rbxcdn.com") || n.endsWith(".rbxcdn.com");
    }

    private boolean isRobloxOrProtectedDomain(String domain) {
        if (domain == null) return false;
        String n = domain.toLowerCase().trim();
        if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        // Extra domains match themselves or a subdomain. The dot in the suffix test keeps
        // "xfoo.com" from matching "foo.com".
        if (extraTunnelDomains != null) for (String ed : extraTunnelDomains) if (n.equals(ed) || n.endsWith("." + ed)) return true;
        return n.equals("roblox.com") || n.endsWith(".roblox.com") || n.equals("rbx.com") || n.endsWith(".rbx.com") || n.equals("rbxinfra.com") || n.endsWith(".rbxinfra.com") ||
               n.equals("rbxtrk.com") || n.endsWith(".rbxtrk.com") || n.equals("robloxlabs.com") || n.endsWith(".robloxlabs.com") || n.equals("rbx.org") || n.endsWith(".rbx.org") ||
               n.equals("rbxlabs.com") || n.endsWith(".rbxlabs.com") || n.equals("arkoselabs.com") || n.endsWith(".arkoselabs.com") || n.equals("funcaptcha.com") || n.endsWith(".funcaptcha.com") ||
               n.equals("discord.com") || n.endsWith(".discord.com") || n.equals("discordapp.com") || n.endsWith(".discordapp.com") || n.equals("discordapp.net") || n.endsWith(".discordapp.net") ||
               n.equals("discord.gg") || n.endsWith(".discord.gg") || n.equals("discord.media") || n.endsWith(".discord.media") || n.equals("discordstatus.com") || n.endsWith(".discordstatus.com") ||
               n.equals("dis.gd") || n.equals("discord.co") || n.endsWith(".discord.co") || n.equals("discordcdn.com") || n.endsWith(".discordcdn.com") || n.equals("discordsays.com") || n.endsWith(".discordsays.com") ||
               n.equals("discord-activities.com") || n.endsWith(".discord-activities.com") || n.equals("discord.gift") || n.endsWith(".discord.gift") || n.equals("discord.new") || n.endsWith(".discord.new") ||
               n.equals("discord.store") || n.endsWith(".discord.store") || n.equals("discord.tools") || n.endsWith(".discord.tools") || n.equals("watchanimeattheoffice.com") || n.endsWith(".watchanimeattheoffice.com") ||
               n.equals("wattpad.com") || n.endsWith(".wattpad.com") || n.equals("wattpad.net") || n.endsWith(".wattpad.net") || n.equals("pastes.io") || n.endsWith(".pastes.io") ||
               n.equals("pastebin.com") || n.endsWith(".pastebin.com");
    }

    @SuppressWarnings("deprecation")
    private String resolveProtectedDomainViaDoH(String domain) {
        // Lowercased and stripped of a trailing dot, so "A.Example.com." and "a.example.com" share
        // one cache entry.
        String n = domain.toLowerCase().trim();
        if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        String cached = dohDnsCache.get(n); Long cachedAt = dohDnsCacheTime.get(n); long now = System.currentTimeMillis();
        // Cached answers are reused for 300000 ms, which is 5 minutes.
        if (cached != null && cachedAt != null && (now - cachedAt) < 300000L) return cached;
        // Exact CDN names are answered with activeCdnIp with no network lookup, and that answer is
        // cached too.
        if (isCdnDomain(n)) { dohDnsCache.put(n, activeCdnIp); dohDnsCacheTime.put(n, now); return activeCdnIp; }
        // Resolvers are tried in this order. The first one that yields a usable address ends the
        // search.
        String[] urls = { "https://vendor.example/api/dns?name=" + n, "https://cloudflare-dns.com/dns-query?name=" + n + "&type=A", "https://dns.google/resolve?name=" + n + "&type=A" };
        for (String dohUrl : urls) {
            try {
                URL url = new URL(dohUrl); HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Two-second connect and read limits per resolver, so three failing resolvers can
                // block a DNS pool thread for several seconds.
                conn.setConnectTimeout(2000); conn.setReadTimeout(2000); conn.setRequestProperty("Accept", "application/dns-json"); conn.setRequestProperty("User-Agent", "HuriZero-Android/" + MainActivity.APP_VERSION);
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); StringBuilder sb = new StringBuilder();
                    String line; while ((line = br.readLine()) != null) sb.append(line); br.close();
                    String body = sb.toString(); int idx = 0;
                    // Take the first usable IPv4 answer from the JSON body
                    while ((idx = body.indexOf("\"data\":\"", idx)) >= 0) {
                        int start = idx + 8, end = body.indexOf('"', start);
                        if (end > start) {
                            String ip = body.substring(start, end).trim();
                            // Addresses starting with 0. or 127. are skipped and the next "data"
                            // value is tried.
                            if (ip.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$") && !ip.startsWith("0.") && !ip.startsWith("127.")) {
                                dohDnsCache.put(n, ip); dohDnsCacheTime.put(n, System.currentTimeMillis()); return ip;
                            }
                        }
                        // Moving the search index to the value start makes each pass find the next
                        // "data" key, so the loop ends when none remain.
                        idx = start;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Hard-coded fallbacks when every resolver failed
        if (n.equals("roblox.com") || n.endsWith(".roblox.com") || n.equals("rbx.com") || n.endsWith(".rbx.com") || n.equals("rbxinfra.com") || n.endsWith(".rbxinfra.com")) return "128.116.102.3";
        // None of these fallback addresses are cached, so the next query for the name tries the
        // resolvers again.
        if (n.equals("rbxcdn.com") || n.endsWith(".rbxcdn.com")) return activeCdnIp;
        if (n.equals("discord.com") || n.endsWith(".discord.com") || n.equals("discordapp.com") || n.endsWith(".discordapp.com") || n.equals("discord.gg") || n.endsWith(".discord.gg") || n.equals("discordapp.net") || n.endsWith(".discordapp.net") || n.equals("discord.media") || n.endsWith(".discord.media")) return "162.159.135.232";
        // Null makes the caller skip its own answer, and the query falls through to general
        // forwarding.
        return null;
    }

    /**
     * Does nothing until there are more than 256 sessions. Then it removes sessions that are
     * closed or idle for over 60 seconds, closing those still open.
     */
    private void pruneStaleTcpSessions() {
        if (tcpSessions.size() <= 256) return;
        long now = System.currentTimeMillis();
        // Iterating a ConcurrentHashMap while removing entries is allowed, and sessions added
        // during the loop may or may not be seen.
        for (Map.Entry<String, TunTcpSession> e : tcpSessions.entrySet()) {
            TunTcpSession s = e.getValue();
            if (s == null || s.closed || (now - s.lastActiveMs) > 60000L) {
                tcpSessions.remove(e.getKey());
                if (s != null && !s.closed) try { s.closeSession(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Builds an ICMP port-unreachable reply that quotes the offending header plus 8 bytes. For a
     * 20-byte header and a 1200-byte packet, the quote is 28 bytes and the reply is 56 bytes.
     */
    private byte[] buildIcmpPortUnreachable(byte[] pkt, int len) {
        try {
            int ipHdrLen = (pkt[0] & 0x0F) * 4, quoteLen = Math.min(len, ipHdrLen + 8), totalLen = 20 + 8 + quoteLen;
            byte[] res = new byte[totalLen];
            res[0] = 0x45; res[1] = 0; res[2] = (byte)((totalLen >> 8) & 0xFF); res[3] = (byte)(totalLen & 0xFF);
            // Byte 6 value 0x40 sets Don't Fragment, TTL is 64, and protocol 1 is ICMP.
            res[4] = 0; res[5] = 0; res[6] = 0x40; res[7] = 0; res[8] = 64; res[9] = 1;
            // The source and destination addresses are swapped so the reply appears to come from
            // the host the client tried to reach.
            System.arraycopy(pkt, 16, res, 12, 4); System.arraycopy(pkt, 12, res, 16, 4);
            // The header checksum is summed while bytes 10 and 11 are still zero, then folded to
            // 16 bits and inverted as the ones' complement sum.
            int sum1 = 0; for (int i = 0; i < 20; i += 2) sum1 += (((res[i] & 0xFF) << 8) | (res[i + 1] & 0xFF));
            while ((sum1 >> 16) != 0) sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
            int cs1 = (~sum1) & 0xFFFF; res[10] = (byte)((cs1 >> 8) & 0xFF); res[11] = (byte)(cs1 & 0xFF);
            // ICMP type 3 (destination unreachable), code 3 (port unreachable)
            res[20] = 3; res[21] = 3; res[22] = 0; res[23] = 0; res[24] = 0; res[25] = 0; res[26] = 0; res[27] = 0;
            System.arraycopy(pkt, 0, res, 28, quoteLen);
            // The ICMP checksum covers the ICMP header and the quote. The checksum bytes 22 and 23
            // are zero during the sum.
            int sum2 = 0; for (int i = 20; i < totalLen - 1; i += 2) sum2 += (((res[i] & 0xFF) << 8) | (res[i + 1] & 0xFF));
            // An odd length is summed as if padded with a zero byte.
            if ((totalLen - 20) % 2 != 0) sum2 += (res[totalLen - 1] & 0xFF) << 8;
            while ((sum2 >> 16) != 0) sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
            int cs2 = (~sum2) & 0xFFFF; res[22] = (byte)((cs2 >> 8) & 0xFF); res[23] = (byte)(cs2 & 0xFF);
            return res;
        } catch (Throwable e) { return null; }
    }

    @SuppressWarnings("deprecation")
    void runTunPacketLoop() {
        // Reads the field once. The loop still rechecks vpnInterface, so closeTunnelInternal
        // setting it to null ends the loop at its next pass.
        ParcelFileDescriptor pfd = vpnInterface;
        if (pfd == null) return;
        FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
        tunOutput = new FileOutputStream(pfd.getFileDescriptor());
        // One reused buffer of 16384 bytes, which is larger than either MTU set in
        // startVpnTunnelBg.
        byte[] packet = new byte[16384];
        while (isRunning && vpnInterface != null) {
            try {
                // A read shorter than an IPv4 header is skipped, while end of stream ends the
                // loop.
                int len = in.read(packet); if (len < 20) { if (len < 0) break; else continue; }
                // Only IPv4 is handled. IPv6 packets sent to the routed IPv6 DNS servers are read
                // and dropped.
                byte vh = packet[0]; if (((vh >> 4) & 0x0F) != 4) continue;
                int protocol = packet[9] & 0xFF;
                // TCP is handled inline on this thread, so a slow session call delays every later
                // packet.
                if (protocol == 6) { handleTunTcpPacket(packet, len); continue; }
                if (protocol == 17 && len >= 28) {
                    int ipHdrLen = (vh & 0x0F) * 4;
                    if (ipHdrLen < 20 || len < ipHdrLen + 8) continue;
                    int dstPort = ((packet[ipHdrLen + 2] & 0xFF) << 8) | (packet[ipHdrLen + 3] & 0xFF);
                    // The query is copied because the read buffer is overwritten by the next read
                    // while the DNS pool is still working.
                    if (dstPort == 53) { byte[] pc = new byte[len]; System.arraycopy(packet, 0, pc, 0, len); submitDnsTask(new TunDnsQueryTask(this, pc, len)); continue; }
                    // UDP to 443 (QUIC) is refused so clients fall back to TCP
                    if (dstPort == 443) { byte[] icmpReply = buildIcmpPortUnreachable(packet, len); if (icmpReply != null) writeTunPacket(icmpReply); continue; }
                }
            } catch (Throwable ignored) { break; }
        }
    }

    void handleTunTcpPacket(byte[] pkt, int len) {
        try {
            byte vh = pkt[0]; if (((vh >> 4) & 0x0F) != 4) return;
            // Requires a full 20-byte TCP header after the IP header.
            int ipHdrLen = (vh & 0x0F) * 4; if (ipHdrLen < 20 || len < ipHdrLen + 20) return;
            byte[] srcIp = new byte[4], dstIp = new byte[4]; System.arraycopy(pkt, 12, srcIp, 0, 4); System.arraycopy(pkt, 16, dstIp, 0, 4);
            int srcPort = ((pkt[ipHdrLen] & 0xFF) << 8) | (pkt[ipHdrLen + 1] & 0xFF);
            int dstPort = ((pkt[ipHdrLen + 2] & 0xFF) << 8) | (pkt[ipHdrLen + 3] & 0xFF);
            int seq = ((pkt[ipHdrLen + 4] & 0xFF) << 24) | ((pkt[ipHdrLen + 5] & 0xFF) << 16) | ((pkt[ipHdrLen + 6] & 0xFF) << 8) | (pkt[ipHdrLen + 7] & 0xFF);
            int ack = ((pkt[ipHdrLen + 8] & 0xFF) << 24) | ((pkt[ipHdrLen + 9] & 0xFF) << 16) | ((pkt[ipHdrLen + 10] & 0xFF) << 8) | (pkt[ipHdrLen + 11] & 0xFF);
            int tcpHdrLen = ((pkt[ipHdrLen + 12] >> 4) & 0x0F) * 4; if (tcpHdrLen < 20 || len < ipHdrLen + tcpHdrLen) return;
            // A SYN only counts when ACK is clear. A SYN-ACK falls through to normal segment
            // handling.
            int flags = pkt[ipHdrLen + 13] & 0xFF; boolean isSyn = (flags & 0x02) != 0 && (flags & 0x10) == 0;
            boolean isRst = (flags & 0x04) != 0; boolean isFin = (flags & 0x01) != 0; boolean isAck = (flags & 0x10) != 0;
            String sk = srcPort + "->" + (dstIp[0] & 0xFF) + "." + (dstIp[1] & 0xFF) + "." + (dstIp[2] & 0xFF) + "." + (dstIp[3] & 0xFF) + ":" + dstPort;
            // A client reset removes and closes the matching session. A reset for an unknown key
            // is ignored.
            if (isRst) { TunTcpSession s = tcpSessions.remove(sk); if (s != null) s.closeSession(); return; }
            if (isSyn) {
                // Reset DNS-over-TLS connections so the system falls back to plain DNS
                if (dstPort == 853) { byte[] rst = TunTcpPacketUtil.buildTcpPacket(dstIp, srcIp, dstPort, srcPort, 0, seq + 1, 0x14, 0, null, new byte[0], 0); writeTunPacket(rst); return; }
                // A repeated SYN for a live session is passed to that session instead of creating
                // a second one.
                TunTcpSession ex = tcpSessions.get(sk); if (ex != null && !ex.closed) { ex.onSynReceived(seq); return; }
                pruneStaleTcpSessions();
                String targetVip = (dstIp[0] & 0xFF) + "." + (dstIp[1] & 0xFF) + "." + (dstIp[2] & 0xFF) + "." + (dstIp[3] & 0xFF);
                String domain = virtualIpToDomain.get(targetVip); String realIp;
                if ("198.18.0.1".equals(targetVip)) { realIp = activeCdnIp; if (domain == null) domain = "tr.rbxcdn.com"; } else { realIp = virtualIpToRealIp.get(targetVip); if (realIp == null) realIp = targetVip; }
                int splitSize = (activeProfileIndex == 2) ? 2 : 4;
                TunTcpSession session = new TunTcpSession(this, sk, srcIp, dstIp, srcPort, dstPort, realIp, domain, splitSize);
                tcpSessions.put(sk, session); session.onSynReceived(seq); return;
            }
            // Segments other than SYN for an unknown connection are dropped without a reply.
            TunTcpSession session = tcpSessions.get(sk); if (session == null) return;
            if (isAck) session.onClientAck(ack);
            int payloadLen = len - (ipHdrLen + tcpHdrLen);
            // Payload starts after both headers and is copied out because the caller reuses its
            // buffer.
            if (payloadLen > 0) { byte[] payload = new byte[payloadLen]; System.arraycopy(pkt, ipHdrLen + tcpHdrLen, payload, 0, payloadLen); session.onClientData(seq, payload, payloadLen); }
            // The FIN sits after any data in the same segment. For example, seq 1000 with 300
            // bytes of payload reports 1300.
            if (isFin) session.onFinReceived(seq + payloadLen);
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    void handleTunDnsPacket(byte[] pkt, int len) {
        try {
            byte vh = pkt[0]; if (((vh >> 4) & 0x0F) != 4) return;
            int ipHdrLen = (vh & 0x0F) * 4; if (ipHdrLen < 20 || len < ipHdrLen + 8) return;
            if ((pkt[9] & 0xFF) != 17) return;
            int srcPort = ((pkt[ipHdrLen] & 0xFF) << 8) | (pkt[ipHdrLen + 1] & 0xFF);
            int dstPort = ((pkt[ipHdrLen + 2] & 0xFF) << 8) | (pkt[ipHdrLen + 3] & 0xFF);
            int dnsLen = len - (ipHdrLen + 8); if (dnsLen < 12) return;
            byte[] dnsQuery = new byte[dnsLen]; System.arraycopy(pkt, ipHdrLen + 8, dnsQuery, 0, dnsLen);
            String domain = parseDnsQuestionName(dnsQuery, dnsLen); int qtype = parseDnsQuestionType(dnsQuery, dnsLen);
            byte[] dnsResp = null;
            // AAAA and HTTPS queries get an empty answer so clients stay on IPv4
            if (qtype == 28 || qtype == 65) { dnsResp = buildEmptyNoErrorResponse(dnsQuery, dnsLen); }
            else if (domain != null) {
                String norm = domain.toLowerCase().trim(); if (norm.endsWith(".")) norm = norm.substring(0, norm.length() - 1);
                // Names under vendor.example, used by the URLs in this file, get the preferred
                // edge address for A queries. Other types for those names get no reply at all.
                if (norm.equals("vendor.example") || norm.endsWith(".vendor.example")) { if (qtype == 1) dnsResp = buildSpoofedARecordResponse(dnsQuery, dnsLen, TunTcpSession.getPreferredEdgeIp()); }
                else if (isCdnDomain(norm) || isRbxCdnDomain(norm)) {
                    // Only A queries get a chosen answer here. Other types for CDN names fall
                    // through to the cache and upstream.
                    if (qtype == 1) {
                        if (activeProfileIndex == 1 || activeProfileIndex == 2) {
                            String resolvedIp = isCdnDomain(norm) ? activeCdnIp : resolveProtectedDomainViaDoH(norm);
                            if (resolvedIp != null) {
                                String vip = allocateVirtualIp(norm, resolvedIp);
                                dnsResp = buildSpoofedARecordResponse(dnsQuery, dnsLen, vip != null ? vip : resolvedIp);
                            }
                        } else {
                            String ipToReturn = isCdnDomain(norm) ? activeCdnIp : resolveProtectedDomainViaDoH(norm);
                            if (ipToReturn != null) dnsResp = buildSpoofedARecordResponse(dnsQuery, dnsLen, ipToReturn);
                        }
                    }
                } else if (isRobloxOrProtectedDomain(norm)) {
                    // Listed domains always get a virtual address when resolution succeeds, and
                    // the real address otherwise.
                    if (qtype == 1) { String protectedIp = resolveProtectedDomainViaDoH(norm); if (protectedIp != null) { String vip = allocateVirtualIp(norm, protectedIp); dnsResp = buildSpoofedARecordResponse(dnsQuery, dnsLen, vip != null ? vip : protectedIp); } }
                }
            }
            String generalCacheKey = null;
            // The key only lowercases and trims, so "a.com" and "a.com." are cached separately.
            if (domain != null && qtype == 1) generalCacheKey = "1:" + domain.toLowerCase().trim();
            if (dnsResp == null && generalCacheKey != null) {
                byte[] cached = generalDnsCache.get(generalCacheKey); Long cachedAt = generalDnsCacheTime.get(generalCacheKey);
                if (cached != null && cachedAt != null && (System.currentTimeMillis() - cachedAt) < 90000L && cached.length >= 12) {
                    // The cached copy gets the current query's 2-byte id. Without that, the client
                    // would reject the reply as not matching its question.
                    dnsResp = new byte[cached.length]; System.arraycopy(cached, 0, dnsResp, 0, cached.length); dnsResp[0] = dnsQuery[0]; dnsResp[1] = dnsQuery[1];
                }
            }
            if (dnsResp == null) {
                dnsResp = forwardDnsOverDoH(dnsQuery, dnsLen);
                if (dnsResp == null) { dnsResp = forwardDnsOverProtectedUdp(dnsQuery, dnsLen, "1.1.1.1", 53); if (dnsResp == null) dnsResp = forwardDnsOverProtectedUdp(dnsQuery, dnsLen, "8.8.8.8", 53); }
                // Only A responses with a full 12-byte header are cached. A copy is stored so
                // later id rewrites cannot change the cached bytes.
                if (dnsResp != null && dnsResp.length >= 12 && generalCacheKey != null) { if (generalDnsCache.size() > 512) { generalDnsCache.clear(); generalDnsCacheTime.clear(); } byte[] copy = new byte[dnsResp.length]; System.arraycopy(dnsResp, 0, copy, 0, dnsResp.length); generalDnsCache.put(generalCacheKey, copy); generalDnsCacheTime.put(generalCacheKey, System.currentTimeMillis()); }
            }
            if (dnsResp != null && dnsResp.length > 0) {
                // The ports are passed swapped, so the reply leaves from port 53 and goes to the
                // client's source port.
                byte[] udpResp = buildIpv4UdpPacket(pkt, ipHdrLen, dstPort, srcPort, dnsResp, dnsResp.length); writeTunPacket(udpResp);
            }
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    private byte[] forwardDnsOverDoH(byte[] query, int queryLen) {
        String[] dohEndpoints = { "https://cloudflare-dns.com/dns-query", "https://dns.google/dns-query", "https://vendor.example/api/dns-query" };
        for (String dohUrl : dohEndpoints) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(dohUrl); conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("POST"); conn.setDoOutput(true);
                conn.setConnectTimeout(1200); conn.setReadTimeout(1400); conn.setRequestProperty("Content-Type", "application/dns-message");
                conn.setRequestProperty("Accept", "application/dns-message"); conn.setRequestProperty("User-Agent", "HuriZero-Android/" + MainActivity.APP_VERSION);
                // Fixed-length streaming sends a Content-Length header with the exact query size
                // instead of buffering the body.
                conn.setFixedLengthStreamingMode(queryLen); OutputStream os = conn.getOutputStream(); os.write(query, 0, queryLen); os.flush(); os.close();
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream(); ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                    byte[] buf = new byte[512]; int r; while ((r = is.read(buf)) > 0) baos.write(buf, 0, r); is.close();
                    // A reply shorter than a DNS header is treated as a failure. Otherwise the
                    // query id is copied in, and the next endpoint is tried on failure.
                    byte[] res = baos.toByteArray(); if (res.length >= 12) { res[0] = query[0]; res[1] = query[1]; return res; }
                }
            } catch (Throwable ignored) {} finally { if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {} }
        }
        return null;
    }

    private byte[] forwardDnsOverProtectedUdp(byte[] query, int queryLen, String upstreamIp, int port) {
        DatagramSocket socket = null;
        try {
            // protect keeps this socket outside the VPN, so the query goes to the real network
            // instead of looping back into the TUN device.
            socket = new DatagramSocket(); protect(socket); socket.setSoTimeout(1200);
            InetAddress upstreamAddr = InetAddress.getByName(upstreamIp);
            DatagramPacket sendPkt = new DatagramPacket(query, queryLen, upstreamAddr, port); socket.send(sendPkt);
            byte[] respBuf = new byte[2048]; DatagramPacket recvPkt = new DatagramPacket(respBuf, respBuf.length); socket.receive(recvPkt);
            int rLen = recvPkt.getLength(); if (rLen > 0) { byte[] out = new byte[rLen]; System.arraycopy(respBuf, 0, out, 0, rLen); return out; }
        } catch (Throwable ignored) {} finally { if (socket != null) try { socket.close(); } catch (Throwable ignored) {} }
        return null;
    }

    private String parseDnsQuestionName(byte[] dns, int dnsLen) {
        try {
            StringBuilder sb = new StringBuilder(); int i = 12;
            while (i < dnsLen) {
                int len = dns[i] & 0xFF; if (len == 0) break; if ((len & 0xC0) != 0) return null;
                i++; if (i + len > dnsLen) return null;
                if (sb.length() > 0) sb.append('.'); sb.append(new String(dns, i, len, "ISO-8859-1"));
                i += len;
            }
            return sb.toString();
        } catch (Throwable e) { return null; }
    }

    private int parseDnsQuestionType(byte[] dns, int dnsLen) {
        try {
            // Skips the labels and the terminating zero byte. The two bytes after that are the
            // type, which is read only if type and class both fit, and 0 is returned otherwise.
            int i = 12; while (i < dnsLen) { int len = dns[i] & 0xFF; if (len == 0) { i++; break; } i += len + 1; }
            if (i + 4 <= dnsLen) return ((dns[i] & 0xFF) << 8) | (dns[i + 1] & 0xFF);
        } catch (Throwable ignored) {}
        return 0;
    }

    private byte[] buildSpoofedARecordResponse(byte[] query, int queryLen, String ip) {
        try {
            String[] parts = ip.split("\\."); if (parts.length != 4) return null;
            byte[] ipBytes = new byte[4]; for (int i = 0; i < 4; i++) ipBytes[i] = (byte)(Integer.parseInt(parts[i]) & 0xFF);
            int i = 12; while (i < queryLen) { int len = query[i] & 0xFF; if (len == 0) break; i += len + 1; }
            // Adding 5 covers the zero byte and the 4 type and class bytes. Any extra sections in
            // the query are not copied.
            int qEnd = i + 5; if (qEnd > queryLen) return null; int qLen = qEnd - 12;
            int respLen = 12 + qLen + 16; byte[] resp = new byte[respLen];
            // Flags 0x8180 mark a recursive response with no error. The counts then say one
            // question and one answer.
            resp[0] = query[0]; resp[1] = query[1]; resp[2] = (byte)0x81; resp[3] = (byte)0x80;
            resp[4] = 0; resp[5] = 1; resp[6] = 0; resp[7] = 1; resp[8] = 0; resp[9] = 0; resp[10] = 0; resp[11] = 0;
            System.arraycopy(query, 12, resp, 12, qLen);
            // Single A record pointing back at the question name, TTL 120 s
            int ansOff = 12 + qLen; resp[ansOff] = (byte)0xC0; resp[ansOff + 1] = 12; resp[ansOff + 2] = 0; resp[ansOff + 3] = 1;
            resp[ansOff + 4] = 0; resp[ansOff + 5] = 1; resp[ansOff + 6] = 0; resp[ansOff + 7] = 0; resp[ansOff + 8] = 0; resp[ansOff + 9] = 120;
            resp[ansOff + 10] = 0; resp[ansOff + 11] = 4; System.arraycopy(ipBytes, 0, resp, ansOff + 12, 4);
            return resp;
        } catch (Throwable e) { return null; }
    }

    /**
     * Returns the question with no answer records and no error. All counts except the question
     * count stay zero from the new array.
     */
    private byte[] buildEmptyNoErrorResponse(byte[] query, int queryLen) {
        try {
            int i = 12; while (i < queryLen) { int len = query[i] & 0xFF; if (len == 0) break; i += len + 1; }
            int qEnd = i + 5; if (qEnd > queryLen) return null; int qLen = qEnd - 12, respLen = 12 + qLen;
            byte[] resp = new byte[respLen]; resp[0] = query[0]; resp[1] = query[1]; resp[2] = (byte)0x81; resp[3] = (byte)0x80;
            resp[4] = 0; resp[5] = 1; System.arraycopy(query, 12, resp, 12, qLen);
            return resp;
        } catch (Throwable e) { return null; }
    }

    /**
     * Builds a 20-byte IPv4 header, swapping the query's addresses, with an 8-byte UDP header in
     * front of the payload.
     */
    private byte[] buildIpv4UdpPacket(byte[] queryPkt, int qIpHdrLen, int qSrcPort, int qDstPort, byte[] dnsResponse, int dnsRespLen) {
        int totalLen = 20 + 8 + dnsRespLen; byte[] pkt = new byte[totalLen];
        pkt[0] = 0x45; pkt[1] = 0; pkt[2] = (byte)((totalLen >> 8) & 0xFF); pkt[3] = (byte)(totalLen & 0xFF);
        pkt[4] = 0; pkt[5] = 0; pkt[6] = 0x40; pkt[7] = 0; pkt[8] = 64; pkt[9] = 17;
        System.arraycopy(queryPkt, 16, pkt, 12, 4); System.arraycopy(queryPkt, 12, pkt, 16, 4);
        int sum1 = 0; for (int i = 0; i < 20; i += 2) sum1 += (((pkt[i] & 0xFF) << 8) | (pkt[i + 1] & 0xFF));
        while ((sum1 >> 16) != 0) sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
        int cs1 = (~sum1) & 0xFFFF; pkt[10] = (byte)((cs1 >> 8) & 0xFF); pkt[11] = (byte)(cs1 & 0xFF);
        int udpLen = 8 + dnsRespLen; pkt[20] = (byte)((qSrcPort >> 8) & 0xFF); pkt[21] = (byte)(qSrcPort & 0xFF);
        pkt[22] = (byte)((qDstPort >> 8) & 0xFF); pkt[23] = (byte)(qDstPort & 0xFF);
        // A UDP checksum of zero means no checksum, which IPv4 allows, so it is not computed.
        pkt[24] = (byte)((udpLen >> 8) & 0xFF); pkt[25] = (byte)(udpLen & 0xFF); pkt[26] = 0; pkt[27] = 0;
        System.arraycopy(dnsResponse, 0, pkt, 28, dnsRespLen);
        return pkt;
    }

    void startVpnTunnelBg(int profileIndex, boolean cdnOptimizer) {
        // Holding lifecycleLock keeps a start and a stop task from tearing down and building the
        // interface at the same time.
        synchronized (lifecycleLock) {
            // Any earlier tunnel, its sessions and its loop are closed first, so a second start
            // replaces the tunnel rather than adding one.
            closeTunnelInternal(false);
            dohDnsCache.clear(); dohDnsCacheTime.clear(); generalDnsCache.clear(); generalDnsCacheTime.clear();
            try {
                activeProfileIndex = profileIndex;
                Builder builder = new Builder();
                builder.setSession("HuriZero");
                // Profile 2 uses a smaller MTU of 1360 instead of 1420.
                builder.setMtu(profileIndex == 2 ? 1360 : 1420);
                builder.addAddress("10.215.173.1", 30); builder.addDnsServer("10.215.173.2"); builder.addRoute("10.215.173.2", 32);
                // The IPv6 address and DNS-server routes are optional. If adding them fails, the
                // tunnel continues with IPv4 only.
                try {
                    builder.addAddress("fd00:1:fd00:1::1", 128); builder.addRoute("2606:4700:4700::1111", 128); builder.addRoute("2606:4700:4700::1001", 128);
                    builder.addRoute("2001:4860:4860::8888", 128); builder.addRoute("2001:4860:4860::8844", 128); builder.addRoute("2620:fe::fe", 128); builder.addRoute("2620:fe::9", 128);
                } catch (Throwable ignored) {}
                builder.addRoute("198.18.0.0", 16);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
                // establish returns null when the VPN is not permitted, and then nothing else is
                // started.
                ParcelFileDescriptor vpnFd = builder.establish(); this.vpnInterface = vpnFd; isRunning = (vpnFd != null);
                if (isRunning) {
                    // vpnInterface is set before the loop thread starts, because runTunPacketLoop
                    // returns at once if it is null.
                    registerNetworkCallback(); TunTcpSession.startEdgeProbe(this);
                    new TunPacketLoopThread(this).start(); submitWorkerTask(new VpnTelemetryWorker(this, "start", profileIndex));
                    new VpnHeartbeatLoopThread(this).start();
                }
            } catch (Throwable e) { isRunning = false; }
        }
    }

    void stopVpnTunnelBg() {
        synchronized (lifecycleLock) {
            // Stops the foreground state and the service only after the tunnel is closed, all
            // under the same lock as start.
            closeTunnelInternal(true); try { stopForeground(true); } catch (Throwable ignored) {} try { stopSelf(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Clears resolved addresses on a network change, since they may differ on the new network. The
     * general DNS cache is kept.
     */
    void onCarrierNetworkChanged(boolean rotateEdge) {
        dohDnsCache.clear(); dohDnsCacheTime.clear();
        if (rotateEdge) TunTcpSession.rotatePreferredEdge();
    }

    private void registerNetworkCallback() {
        try {
            // Any earlier callback is removed first, so at most one callback is ever registered.
            unregisterNetworkCallback();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            HuriZeroNetworkCallback callback = new HuriZeroNetworkCallback(this);
            cm.registerDefaultNetworkCallback(callback); netCallback = callback;
        } catch (Throwable ignored) {}
    }

    private void unregisterNetworkCallback() {
        // Clearing the field before unregistering makes repeat calls do nothing.
        ConnectivityManager.NetworkCallback cb = netCallback; netCallback = null;
        if (cb == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(cb);
        } catch (Throwable ignored) {}
    }

    private void closeTunnelInternal(boolean sendTelemetry) {
        // Clearing isRunning first makes writeTunPacket and the loop stop before the streams and
        // descriptor are closed.
        isRunning = false; unregisterNetworkCallback();
        // Only the stop path sends the "stop" ping. A restart from startVpnTunnelBg passes false.
        if (sendTelemetry) submitWorkerTask(new VpnTelemetryWorker(this, "stop", activeProfileIndex));
        for (TunTcpSession s : tcpSessions.values()) { try { s.closeSession(); } catch (Throwable ignored) {} }
        tcpSessions.clear();
        // The output stream is closed under tunWriteLock, so no write can be in progress while it
        // closes.
        synchronized (tunWriteLock) { if (tunOutput != null) { try { tunOutput.close(); } catch (Throwable ignored) {} tunOutput = null; } }
        if (vpnInterface != null) { try { vpnInterface.close(); } catch (Throwable ignored) {} vpnInterface = null; }
    }

    @Override
    public void onDestroy() {
        // Teardown runs on the worker pool, so the tunnel may still be closing after
        // super.onDestroy returns. The DNS pool's fixed threads would never end on their own.
        submitWorkerTask(new VpnLifecycleTask(this, false, 0, false)); dnsPool.shutdown(); super.onDestroy();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Low importance shows the notification without sound. Creating a channel that
                // already exists is harmless, so this can run on every start.
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "HuriZero Bağlantı Servisi", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("HuriZero yerel Anti-DPI ve DNS bağlantı onarım durumu"); nm.createNotificationChannel(ch);
            }
        }
    }
}
