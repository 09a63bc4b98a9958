/*
 * Opens MainActivity under Robolectric with local stub servers and drives the page bridge
 * directly. It checks what the page is told on load, how the remote manifest is filtered into
 * preferences, VPN consent and service start, stop, the reachability check, and the update
 * download, which is verified by SHA-256 and handed to the package installer through the APK
 * content provider. The bridge object is taken from the WebView's registered JavaScript interface,
 * and scripts sent back to the page are read through WebViewHost. Each test starts with a fresh
 * activity, a cleared running flag and a default manifest.
 */
package software.welnerio.hurizero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Begins with the ZIP local-header signature PK\3\4, the format an APK uses.
     */
    static final byte[] APK = "PK\3\4 HuriZero update".getBytes();
    MainActivity activity;
    WebViewHost page;
    HuriZeroJsBridge bridge;

    @Before
    public void open() throws Exception {
        StubServers.start();
        HuriZeroVpnService.isRunning = false;
        serve("app-updates.example/hurizero/manifest.json", "{\"version\":\"1.6.0\"}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new WebViewHost(activity.webView);
        // HuriZeroNative is the name under which the bridge was added to the WebView; finding it
        // proves it was registered.
        bridge = (HuriZeroJsBridge) shadowOf(activity.webView).getJavascriptInterface("HuriZeroNative");
        // Drops activities started during setup, so later checks see only what their own calls
        // start.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Files sit under the stub root by host and then path, matching the "host /path" form of the
     * recorded requests.
     */
    static void serve(String path, String body) throws Exception {
        File f = new File(StubServers.WWW, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes("UTF-8"));
    }

    SharedPreferences prefs() { return activity.getSharedPreferences(MainActivity.PREFS_NAME, 0); }

    String finishPage() throws Exception {
        // Robolectric loads no page, so onPageFinished is fired by hand; the manifest reply comes
        // back later, so the test waits up to 8 s for it.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://app-updates.example");
        return page.await("window.onRemoteManifest(", 8000);
    }

    Intent nextService() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }

    @Test
    public void opensScreenWithBridgeAndAsksNotificationPermission() {
        String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Huri<span>Zero</span>") && html.contains("BAĞLANTIYI BAŞLAT") && html.contains("DURDUR"));
        assertNotNull(bridge);
        // The activity asks for the notification permission at startup with its own request code.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.NOTIF_PERM_REQUEST_CODE, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);

        ApplicationInfo info = activity.getApplicationInfo();
        assertEquals("HuriZero", activity.getString(info.labelRes));
        assertEquals(R.drawable.ic_launcher, info.icon);
        assertNotNull(activity.getDrawable(info.icon));
        assertEquals(R.style.AppTheme, info.theme);
    }

    @Test
    public void pageFinishedSendsPrefsStatusAndCheckedManifest() throws Exception {
        String sha = "ab".repeat(32);
        // The manifest mixes good and bad values: a three-octet edge entry, an invalid label, a
        // padded upper-case domain, a DoH name with a space and '!', a valid fallback IP and a
        // hash.
        serve("app-updates.example/hurizero/manifest.json", "{\"version\":\"1.7.0\",\"announcement\":\"Yeni'sürüm\",\"edgeIps\":[\"1.2.3\",\"127.0.0.1\"],"
                + "\"extraTunnelDomains\":[\"bad_name\",\" Extra.Example \"],\"dohLookupDomain\":\"bad domain!\",\"fallbackCdnIp\":\"127.0.0.2\",\"apkSha256\":\"" + sha + "\"}");
        String manifest = finishPage();
        // With nothing saved, onInitPrefs gets profile 0, two true switches and false for the last
        // argument, and it is the first script sent.
        assertEquals("window.onInitPrefs(0,true,true,false);", page.scripts.get(0));
        assertTrue(page.scripts.contains("window.onNativeStatus(false);"));
        // The manifest text is passed unchanged except that the single quote is escaped, so it
        // stays inside the JavaScript string literal.
        assertEquals("window.onRemoteManifest('{\"version\":\"1.7.0\",\"announcement\":\"Yeni\\'sürüm\",\"edgeIps\":[\"1.2.3\",\"127.0.0.1\"],"
                + "\"extraTunnelDomains\":[\"bad_name\",\" Extra.Example \"],\"dohLookupDomain\":\"bad domain!\",\"fallbackCdnIp\":\"127.0.0.2\",\"apkSha256\":\"" + sha + "\"}', '1.6.0');", manifest);
        // Only valid values are stored: the three-octet IP and bad_name are dropped, Extra.Example
        // is trimmed and lower-cased, and the invalid DoH name is not saved.
        assertEquals("127.0.0.1", prefs().getString("edgeIps", null));
        assertEquals("extra.example", prefs().getString("extraTunnelDomains", null));
        assertEquals("127.0.0.2", prefs().getString("fallbackCdnIp", null));
        assertFalse(prefs().contains("dohLookupDomain"));
        // The hash is kept on the activity for the later update check.
        assertEquals(sha, activity.expectedApkSha256);
        String cid = prefs().getString("clientId", "");
        // A 12-character client id is created and sent as cid on the manifest fetch, followed by a
        // t= parameter.
        assertEquals(12, cid.length());
        assertTrue(StubServers.requests().stream().anyMatch(r -> r.startsWith("app-updates.example /hurizero/manifest.json?cid=" + cid + "&t=")));

        // Saved preferences come back with hasSaved; a new app version with the tunnel running restarts it.
        bridge.savePreferences(2, false, true);
        // An older lastAppVer while isRunning is true leads to a restart of the tunnel; the stored
        // DoH name survives because the manifest's value is still invalid.
        prefs().edit().putString("lastAppVer", "1.5.0").putString("dohLookupDomain", "cdn-origin.example").commit();
        HuriZeroVpnService.isRunning = true;
        page.scripts.clear();
        finishPage();
        // After savePreferences(2, false, true) the page gets those three values and true as the
        // fourth argument.
        assertEquals("window.onInitPrefs(2,false,true,true);", page.scripts.get(0));
        assertTrue(page.scripts.contains("window.onNativeStatus(true);"));
        assertEquals("cdn-origin.example", prefs().getString("dohLookupDomain", null));
        // The restart carries the saved profile 2, and lastAppVer is then set to the current
        // version.
        Intent restart = nextService();
        assertEquals(HuriZeroVpnService.ACTION_START, restart.getAction());
        assertEquals(2, restart.getIntExtra("profileIndex", -1));
        assertEquals("1.6.0", prefs().getString("lastAppVer", null));
    }

    @Test
    public void savePreferencesStoresThem() {
        bridge.savePreferences(3, false, false);
        assertEquals(3, prefs().getInt("profileIndex", -1));
        assertFalse(prefs().getBoolean("cdnOpt", true));
        assertFalse(prefs().getBoolean("antiCrash", true));
    }

    @Test
    public void startAsksConsentThenStartsServiceAndBatteryPromptOnce() throws Exception {
        // Robolectric's default VPN prepare result is a consent intent, so the first start asks
        // for consent; idle() runs the work the bridge posted to the main thread.
        bridge.startConnection(1, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The cache was cleared for this call, whose third argument is true; the refused-consent
        // test passes false and sees no clearing.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertEquals(1, prefs().getInt("profileIndex", -1));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.VPN_REQUEST_CODE, consent.requestCode);

        shadowOf(activity).clearNextStartedActivities();
        // Granting consent starts the service with the profile and switch from the pending call,
        // then asks once to ignore battery optimisations.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = nextService();
        assertEquals(HuriZeroVpnService.ACTION_START, start.getAction());
        assertEquals(1, start.getIntExtra("profileIndex", -1));
        assertFalse(start.getBooleanExtra("cdnOptimizer", true));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Consent granted: straight to the service, no second battery prompt.
        ShadowVpnService.setPrepareResult(null);
        bridge.startConnection(0, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nextService().getIntExtra("profileIndex", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedConsentShowsToastAndStatus() throws Exception {
        bridge.startConnection(0, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // A refused consent shows a toast, refreshes the page status to false and starts no
        // service.
        assertEquals("Bağlantı onarımı için VPN izni gereklidir.", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity.webView).wasClearCacheCalled());
        assertNotNull(page.await("window.onNativeStatus(false);", 2000));
        assertNull(nextService());
    }

    @Test
    public void stopSendsStopAndRefreshesStatus() throws Exception {
        bridge.stopConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HuriZeroVpnService.ACTION_STOP, nextService().getAction());
        assertNotNull(page.await("window.onNativeStatus(false);", 2000));
    }

    /**
     * Starts the download, checks the toast shown first, then polls about 4 s (200 × 20 ms),
     * idling the main looper each time, and returns the first activity started, or null.
     */
    Intent update(String url) throws Exception {
        bridge.downloadAndInstallUpdate(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yeni sürüm indiriliyor...", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    @Test
    public void updateChecksHashAndInstallsThroughProvider() throws Exception {
        serve("app-updates.example/hurizero/HuriZero.apk", new String(APK, "UTF-8"));
        // The manifest gives the hash in upper case, so the comparison has to ignore case.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK));
        serve("app-updates.example/hurizero/manifest.json", "{\"apkSha256\":\"" + sha.toUpperCase() + "\"}");
        finishPage();
        // Registers the provider so the install URI can be opened below.
        Robolectric.setupContentProvider(HuriZeroApkProvider.class, HuriZeroApkProvider.AUTHORITY);

        Intent install = update("https://app-updates.example/hurizero/HuriZero.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(HuriZeroApkProvider.getApkUri(), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(APK, in.readAllBytes()); }

        // Another host or an empty URL fetch the fixed URL.
        StubServers.requests().clear();
        assertNotNull(update("https://evil.example/x.apk"));
        assertNotNull(update(""));
        // Both calls fetched the fixed update URL with a t= parameter, so neither the other host
        // nor the empty URL was followed.
        assertEquals(2, StubServers.requests().stream().filter(r -> r.startsWith("app-updates.example /hurizero/HuriZero.apk?t=")).count());

        // A wrong hash deletes the file and installs nothing.
        activity.expectedApkSha256 = "0".repeat(64);
        // A null URL also falls back to the fixed URL; the downloaded file fails the check, is
        // deleted from updates/ in the cache dir, and nothing is launched.
        assertNull(update(null));
        assertFalse(new File(activity.getCacheDir(), "updates/" + HuriZeroApkProvider.APK_FILE_NAME).exists());
    }

    @Test
    public void updateFailureOpensBrowser() throws Exception {
        // Removing the file makes the download fail; the browser then opens the fixed update URL,
        // not the requested one, with no MIME type.
        new File(StubServers.WWW, "app-updates.example/hurizero/missing.apk").delete();
        Intent browser = update("https://app-updates.example/hurizero/missing.apk");
        assertEquals(Uri.parse("https://app-updates.example/hurizero/HuriZero.apk"), browser.getData());
        assertNull(browser.getType());
    }

    @Test
    public void reachabilityTestReportsResult() throws Exception {
        serve("discord.com/robots.txt", "User-agent: *\n");
        bridge.verifyBlockedSite();
        String ok = page.await("window.onRealVerifyResult(", 8000);
        // The robots.txt of the first host is served, so the result is true with a second value
        // above zero.
        assertTrue(ok, ok.matches("window\\.onRealVerifyResult\\(true,[1-9]\\d*\\);"));

        for (String host : new String[]{"discord.com", "www.roblox.com"}) {
            File dir = new File(StubServers.WWW, host);
            new File(dir, "robots.txt").delete();
            dir.delete();
        }
        bridge.verifyBlockedSite();
        // With both hosts' files gone the check reports false and 0.
        assertEquals("window.onRealVerifyResult(false,0);", page.await("window.onRealVerifyResult(", 12000));
    }

    @Test
    public void providerServesTheStoredFileOnly() throws Exception {
        Robolectric.setupContentProvider(HuriZeroApkProvider.class, HuriZeroApkProvider.AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = HuriZeroApkProvider.getApkUri();
        // Before any file exists the query returns null and opening throws FileNotFoundException.
        assertNull(resolver.query(uri, null, null, null, null));
        try { resolver.openInputStream(uri); throw new AssertionError("opened a missing file"); } catch (FileNotFoundException expected) {}

        File dir = new File(activity.getCacheDir(), "updates");
        dir.mkdirs();
        Files.write(new File(dir, HuriZeroApkProvider.APK_FILE_NAME).toPath(), APK);
        // An unknown column in the projection is dropped, leaving size and display name.
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.SIZE, "other", OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertEquals(2, c.getColumnCount());
            assertTrue(c.moveToFirst());
            assertEquals(APK.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            assertEquals(HuriZeroApkProvider.APK_FILE_NAME, c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(APK, in.readAllBytes()); }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    }
}
