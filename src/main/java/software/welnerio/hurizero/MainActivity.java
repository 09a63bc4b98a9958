/*
 * Shows the app's only screen as a WebView whose HTML, CSS and script are all built in Java, and
 * links that page to native code through a JavaScript interface and a numbered UI-task scheme.
 * Worker threads and other callers reach the page through postUiTask, which runs handleUiTask on
 * the main-thread Handler. handleUiTask branches on a task number to refresh status, start or stop
 * the VPN service, download and install an update, show the remote manifest, push saved
 * preferences or report reachability. Background threads fetch a JSON manifest, check two fixed
 * endpoints and download an APK into the cache directory. The manifest worker caches selected
 * fields in shared preferences and sets the expected APK hash that the download worker later
 * checks.
 */
package software.welnerio.hurizero;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the WebView, the main-thread Handler and the pending VPN choice, so every task
 * and worker is handed this instance.
 */
public class MainActivity extends Activity {
    /**
     * The client id and a millisecond timestamp are appended as query parameters on each fetch, so
     * this constant must not already contain a query string.
     */
    public static final String MANIFEST_URL = "https://app-updates.example/hurizero/manifest.json";
    /**
     * This version goes into the User-Agent header and the page footer. It is compared against the
     * stored lastAppVer to spot a first run or a version change, and it is passed to the page as
     * the local version for the update check.
     */
    public static final String APP_VERSION = "1.6.0";
    /**
     * One preferences file holds the user's choices, the client id, the version and battery-prompt
     * markers, and the cached manifest fields.
     */
    public static final String PREFS_NAME = "hurizero_prefs";
    WebView webView;
    public static final int VPN_REQUEST_CODE = 1001;
    /**
     * This value and pendingCdnOpt hold the user's choice while the VPN consent screen is open,
     * because onActivityResult receives only the request code. Their defaults of 0 and true match
     * the defaults read back from preferences.
     */
    int pendingProfileIndex = 0;
    boolean pendingCdnOpt = true;
    /**
     * Every WebView call and every activity start from a worker thread is posted through this
     * Handler, because the WebView may only be touched on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The manifest worker thread writes this field and the download worker thread reads it, hence
     * volatile. It is only replaced by a 64-digit hex string, and while it stays empty the
     * download skips hash checking.
     */
    volatile String expectedApkSha256 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API levels below 33 this call does nothing, since the notification permission did not
        // exist before then.
        requestNotificationPermissionIfNeeded();

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.parseColor("#0F0F12"));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0F0F12"));
        WebSettings settings = webView.getSettings();
        // JavaScript must stay enabled, because the whole UI and its native calls run from the
        // inline script.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);

        webView.setWebViewClient(new HuriZeroWebClient(this));
        // The name HuriZeroNative must match the window.HuriZeroNative object the page script
        // tests for before each native call.
        webView.addJavascriptInterface(new HuriZeroJsBridge(this), "HuriZeroNative");
        // The base URL gives the inline page an https origin on the same host as the ISP endpoint
        // it fetches, so that fetch is same-origin.
        webView.loadDataWithBaseURL("https://app-updates.example", buildUiHtml(), "text/html", "UTF-8", null);

        layout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status is re-read on every resume, because the service may have started or stopped
        // while the activity was in the background.
        syncUiState();
    }

    public static final int NOTIF_PERM_REQUEST_CODE = 1002;

    /**
     * The platform constant exists only from API 33, and any failure is swallowed so that startup
     * continues without the permission.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_PERM_REQUEST_CODE);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * The prompt is shown at most once. The flag is saved before the settings screen opens, so a
     * user who declines is not asked again. If the app is already exempt, the flag stays unset,
     * and the prompt can appear on a later start if the exemption is removed.
     */
    private void requestBatteryOptimizationExemptionIfNeeded() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean("batteryPromptShown", false)) {
                return;
            }
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String pkg = getPackageName();
            if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                // The flag is saved before startActivity, so even if the launch throws, the prompt
                // is not retried on later starts.
                prefs.edit().putBoolean("batteryPromptShown", true).apply();
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));
                startActivity(intent);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * apply writes asynchronously, and failures are ignored, so a lost write only means the
     * defaults are used on the next launch.
     */
    void saveUserPreferences(int profileIndex, boolean cdnOptimizer, boolean antiCrash) {
        try {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt("profileIndex", profileIndex)
                    .putBoolean("cdnOpt", cdnOptimizer)
                    .putBoolean("antiCrash", antiCrash)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * This reads back the saved choices, updates the pending fields and pushes everything to the
     * page through task 8.
     */
    void syncSavedPreferencesToWeb() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int p = prefs.getInt("profileIndex", 0);
            // The page has exactly four profile cards (0 to 3), so any stored index outside that
            // range falls back to the first card.
            if (p < 0 || p > 3) p = 0;
            boolean cdn = prefs.getBoolean("cdnOpt", true);
            boolean acrash = prefs.getBoolean("antiCrash", true);
            String lastVer = prefs.getString("lastAppVer", "");
            // The stored version differs on a first run and after a version change. In that case
            // the new version is recorded, and if the service reports that it is running, a start
            // intent is sent again with the saved profile and CDN flag.
            if (!APP_VERSION.equals(lastVer)) {
                prefs.edit().putString("lastAppVer", APP_VERSION).apply();
                if (HuriZeroVpnService.isRunning) {
                    startVpnServiceInternal(p, cdn);
                }
            }
            pendingProfileIndex = p;
            pendingCdnOpt = cdn;
            // hasSaved tells real saved choices apart from defaults. The page uses it to set
            // hasUserProf, which stops the ISP recommendation from overriding the selection.
            boolean hasSaved = prefs.contains("profileIndex");
            // 8: push saved preferences to the web UI
            postUiTask(8, hasSaved ? "1" : "0", p, cdn, acrash);
        } catch (Throwable ignored) {}
    }

    /**
     * The meaning of payload, intArg, b1 and b2 depends on taskType. For example, type 2 reads
     * intArg as the profile, b1 as the CDN flag and b2 as a request to clear the cache. Type 9
     * reads b1 as reachable and intArg as milliseconds.
     */
    void postUiTask(int taskType, String payload, int intArg, boolean b1, boolean b2) {
        mainHandler.post(new HuriZeroUiTask(this, taskType, payload, intArg, b1, b2));
    }

    /**
     * The delayed form carries no arguments, so it only suits task types that ignore them, such as
     * the status refresh.
     */
    void postUiTaskDelayed(int taskType, long delayMs) {
        mainHandler.postDelayed(new HuriZeroUiTask(this, taskType, null, 0, false, false), delayMs);
    }

    void syncUiState() {
        // 1: refresh the connection status in the web UI
        postUiTask(1, null, 0, HuriZeroVpnService.isRunning, false);
    }

    /**
     * The manifest fetch does network I/O, so it runs on its own thread and reports back through
     * postUiTask.
     */
    void checkRemoteManifestAsync() {
        // 1: manifest fetch worker
        new HuriZeroWorkerThread(this, 1, null).start();
    }

    /**
     * This always runs on the main thread through mainHandler. Unknown task numbers fall through
     * every branch and do nothing.
     */
    void handleUiTask(int taskType, String payload, int intArg, boolean b1, boolean b2) {
        if (taskType == 1) {
            // status sync
            if (webView != null) {
                boolean running = HuriZeroVpnService.isRunning;
                // A Java boolean concatenates as the bare word true or false, which the page reads
                // as a JavaScript boolean.
                webView.evaluateJavascript("window.onNativeStatus(" + running + ");", null);
            }
        } else if (taskType == 2) {
            // start VPN
            pendingProfileIndex = intArg;
            pendingCdnOpt = b1;
            if (b2 && webView != null) {
                try {
                    // clearCache(false) clears only the in-memory cache and leaves disk files in
                    // place. Failures are ignored so the VPN start still goes ahead.
                    webView.clearCache(false);
                } catch (Throwable ignored) {}
            }
            // prepare returns null when consent was already granted, so the service can be started
            // at once. Otherwise the returned consent activity must finish first.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, VPN_REQUEST_CODE);
            } else {
                startVpnServiceInternal(intArg, b1);
            }
        } else if (taskType == 3) {
            // stop VPN
            Intent intent = new Intent(this, HuriZeroVpnService.class);
            intent.setAction(HuriZeroVpnService.ACTION_STOP);
            startService(intent);
            // isRunning is still stale right after the stop intent, so the status is re-read after
            // 350 ms to give the service time to shut down.
            postUiTaskDelayed(1, 350);
        } else if (taskType == 4) {
            // download update (worker type 2)
            Toast.makeText(this, "Yeni sürüm indiriliyor...", Toast.LENGTH_SHORT).show();
            // payload is the URL passed in from the page. runApkDownloadWorker limits it to the
            // update host before using it.
            new HuriZeroWorkerThread(this, 2, payload).start();
        } else if (taskType == 5) {
            // hand the remote manifest to the web UI
            if (webView != null && payload != null) {
                // Backslashes are doubled before single quotes are escaped, so that the JSON fits
                // inside a single-quoted JS literal. For example, it's becomes it\'s. Reversing
                // the order would double the backslash just added for each quote.
                String safeJson = payload.replace("\\", "\\\\").replace("'", "\\'");
                webView.evaluateJavascript("window.onRemoteManifest('" + safeJson + "', '" + APP_VERSION + "');", null);
            }
        } else if (taskType == 6) {
            // prompt install of the downloaded APK
            try {
                // If the APK URI cannot be built or the installer cannot be started, the catch
                // below opens the fixed APK URL in a browser instead.
                Uri apkUri = HuriZeroApkProvider.getApkUri();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the package installer open the content URI. NEW_TASK lets
                // the installer run as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Throwable t) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-updates.example/hurizero/HuriZero.apk"));
                startActivity(browserIntent);
            }
        } else if (taskType == 7) {
            // fall back to the browser download
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-updates.example/hurizero/HuriZero.apk"));
            startActivity(browserIntent);
        } else if (taskType == 8) {
            // initial preferences
            if (webView != null) {
                // "1".equals(payload) returns false for a null payload, so a missing flag is
                // treated as no saved preferences.
                String js = "window.onInitPrefs(" + intArg + "," + b1 + "," + b2 + "," + ("1".equals(payload)) + ");";
                webView.evaluateJavascript(js, null);
            }
        } else if (taskType == 9) {
            // reachability result
            if (webView != null) {
                // The probed URL in payload is not passed on. The page receives only the reachable
                // flag and the elapsed milliseconds.
                String js = "window.onRealVerifyResult(" + b1 + "," + intArg + ");";
                webView.evaluateJavascript(js, null);
            }
        }
    }

    /**
     * A new id is the first 12 hex characters of a random UUID with its hyphens removed. It is
     * stored so later manifest requests send the same id. If preferences throw, a fixed
     * placeholder id is returned instead.
     */
    String getOrCreateClientId() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = prefs.getString("clientId", null);
            if (id == null || id.trim().isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                prefs.edit().putString("clientId", id).apply();
            }
            return id;
        } catch (Throwable t) {
            return "and000000000";
        }
    }

    /**
     * The timestamp query parameter keeps caches from serving an old manifest. Both timeouts are 4
     * seconds. A non-200 status or any exception means nothing is cached or shown.
     */
    void runManifestFetchWorker() {
        HttpURLConnection conn = null;
        try {
            String cid = getOrCreateClientId();
            URL url = new URL(MANIFEST_URL + "?cid=" + cid + "&t=" + System.currentTimeMillis());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("User-Agent", "HuriZero-Android/" + APP_VERSION);
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                String raw = sb.toString();
                // The settings are cached before the raw JSON is posted. This way
                // expectedApkSha256 is set before the page can show the update button that leads
                // to a download.
                cacheRemoteCdnSettings(raw);
                postUiTask(5, raw, 0, false, false);
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (conn != null) conn.disconnect();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * The endpoints are tried in order, and the first reachable one ends the method. Redirects are
     * not followed, so any status from 200 to 499, including a 3xx, counts as reachable. A 5xx or
     * an exception moves on to the next target. If none succeeds, task 9 is posted with false and
     * 0.
     */
    void runBlockedVerifyWorker() {
        String[] targets = {
                "https://discord.com/robots.txt",
                "https://www.roblox.com/robots.txt"
        };
        for (String target : targets) {
            HttpURLConnection probe = null;
            try {
                long start = System.currentTimeMillis();
                probe = (HttpURLConnection) new URL(target).openConnection();
                probe.setRequestMethod("GET");
                probe.setConnectTimeout(4500);
                probe.setReadTimeout(4500);
                probe.setInstanceFollowRedirects(false);
                probe.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = probe.getResponseCode();
                // The elapsed time is clamped to at least 1 ms. For example, a 301 after 120 ms
                // posts task 9 with 120 and true.
                int ms = (int) Math.max(1, System.currentTimeMillis() - start);
                if (code >= 200 && code < 500) {
                    postUiTask(9, target, ms, true, false);
                    return;
                }
            } catch (Throwable ignored) {
            } finally {
                try {
                    if (probe != null) probe.disconnect();
                } catch (Throwable ignored) {}
            }
        }
        postUiTask(9, "", 0, false, false);
    }

    /**
     * Each field is checked on its own, and a missing or invalid field leaves the stored value
     * unchanged. Parsing errors are swallowed, so malformed JSON changes nothing. The APK hash is
     * kept only in memory, not in preferences.
     */
    private void cacheRemoteCdnSettings(String raw) {
        try {
            JSONObject obj = new JSONObject(raw);
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            String fallback = obj.optString("fallbackCdnIp", "").trim();
            if (!fallback.isEmpty()) {
                edit.putString("fallbackCdnIp", fallback);
            }
            String doh = obj.optString("dohLookupDomain", "").trim();
            // Only letters, digits, dots and hyphens are accepted, so any value containing a
            // scheme, path or space is dropped.
            if (!doh.isEmpty() && doh.matches("^[a-zA-Z0-9.\\-]+$")) {
                edit.putString("dohLookupDomain", doh);
            }
            String sha = obj.optString("apkSha256", "").trim();
            if (sha.matches("^[a-fA-F0-9]{64}$")) {
                expectedApkSha256 = sha;
            }
            // When the array is present, the joined list is always written, even if empty. An
            // array with no valid entries therefore clears the stored list.
            JSONArray extras = obj.optJSONArray("extraTunnelDomains");
            if (extras != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < extras.length(); i++) {
                    // Entries are lowercased before the character check, so an uppercase domain is
                    // kept in lowercase form instead of being rejected.
                    String d = extras.optString(i, "").trim().toLowerCase();
                    if (d.isEmpty() || !d.matches("^[a-z0-9.\\-]+$")) continue;
                    if (sb.length() > 0) sb.append(',');
                    sb.append(d);
                }
                edit.putString("extraTunnelDomains", sb.toString());
            }
            JSONArray edgeArr = obj.optJSONArray("edgeIps");
            if (edgeArr != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < edgeArr.length(); i++) {
                    String ip = edgeArr.optString(i, "").trim();
                    if (!ip.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) continue;
                    if (sb.length() > 0) sb.append(',');
                    sb.append(ip);
                }
                if (sb.length() > 0) edit.putString("edgeIps", sb.toString());
            }
            // One apply commits every accepted field together. Nothing is written if parsing
            // throws earlier.
            edit.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * A null, blank or off-host URL is replaced by the fixed default, so downloads only come from
     * the update host prefix. Success posts task 6 to prompt installation. Any exception posts
     * task 7 to fall back to the browser.
     */
    void runApkDownloadWorker(String url) {
        final String safeBase = "https://app-updates.example/hurizero/HuriZero.apk";
        try {
            String target = (url == null || url.trim().isEmpty()) ? safeBase : url.trim();
            if (!target.startsWith("https://app-updates.example/")) {
                target = safeBase;
            }
            // A timestamp query parameter is appended to avoid cached responses. The timeouts are
            // longer here than for the manifest because the file is larger.
            URL apkUrl = new URL(target + "?t=" + System.currentTimeMillis());
            HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            File updatesDir = new File(getCacheDir(), "updates");
            if (!updatesDir.exists()) updatesDir.mkdirs();
            // The file name comes from HuriZeroApkProvider, so the URI it later returns for
            // installation points at this same file. Each download overwrites the previous one.
            File apkFile = new File(updatesDir, HuriZeroApkProvider.APK_FILE_NAME);
            // try-with-resources closes both streams, and the finally block disconnects even when
            // copying fails.
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(apkFile)) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = is.read(buf)) > 0) fos.write(buf, 0, read);
                fos.flush();
            } finally {
                conn.disconnect();
            }

            // The hash is checked only when the manifest supplied one. Otherwise the downloaded
            // file is passed to the installer without verification.
            if (!expectedApkSha256.isEmpty()) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                FileInputStream fis = new FileInputStream(apkFile);
                byte[] b = new byte[8192];
                int rd;
                while ((rd = fis.read(b)) > 0) md.update(b, 0, rd);
                fis.close();
                byte[] digest = md.digest();
                StringBuilder hex = new StringBuilder();
                // Masking with 0xff turns each signed byte into 0 to 255, so each becomes exactly
                // two lowercase hex digits. The comparison then ignores case.
                for (byte x : digest) hex.append(String.format("%02x", x & 0xff));
                if (!hex.toString().equalsIgnoreCase(expectedApkSha256)) {
                    // On a mismatch, the file is deleted and the method returns without posting
                    // task 6 or task 7.
                    apkFile.delete();
                    return;
                }
            }
            postUiTask(6, null, 0, false, false);
        } catch (Throwable t) {
            postUiTask(7, null, 0, false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN consent result is handled. If consent is denied, a toast is shown and the
        // status is synced so the page leaves its "applying" title.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVpnServiceInternal(pendingProfileIndex, pendingCdnOpt);
            } else {
                Toast.makeText(this, "Bağlantı onarımı için VPN izni gereklidir.", Toast.LENGTH_SHORT).show();
                syncUiState();
            }
        }
    }

    /**
     * This is called both from the consent result and directly when consent already exists. The
     * one-time battery prompt is shown before the start intent is sent.
     */
    private void startVpnServiceInternal(int profileIndex, boolean cdnOptimizer) {
        requestBatteryOptimizationExemptionIfNeeded();
        Intent intent = new Intent(this, HuriZeroVpnService.class);
        intent.setAction(HuriZeroVpnService.ACTION_START);
        intent.putExtra("profileIndex", profileIndex);
        intent.putExtra("cdnOptimizer", cdnOptimizer);
        // From API 26, background service starts are restricted, so startForegroundService is used
        // there. The service is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // As with stopping, the status is re-read after a delay so that isRunning has time to
        // change.
        postUiTaskDelayed(1, 450);
    }

    /**
     * The page is rebuilt on each onCreate, with APP_VERSION inserted into the footer. The window
     * functions the script defines (onNativeStatus, onRemoteManifest, onInitPrefs,
     * onRealVerifyResult) are the names handleUiTask calls through evaluateJavascript, so both
     * sides must be renamed together.
     */
    private String buildUiHtml() {
        // isVerNewer compares dotted versions part by part as numbers, treating missing parts as
        // 0. So 1.10.0 is newer than 1.6.0, and 1.6 equals 1.6.0. The ISP recommendation selects a
        // profile, without saving it, only if the user has none saved and the status card is not
        // active. When onNativeStatus reports that the service is running, a reachability check
        // runs 300 ms later.
        return "<!DOCTYPE html><html lang='tr'><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no'>" +
                "<style>" +
                "*{box-sizing:border-box;margin:0;padding:0;-webkit-tap-highlight-color:transparent;user-select:none;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;}" +
                "body{background:#0F0F12;color:#FAFAFC;padding:22px 18px;display:flex;flex-direction:column;min-height:100vh;justify-content:space-between;}" +
                ".header{display:flex;align-items:center;justify-content:space-between;margin-bottom:18px;}" +
                ".brand{display:flex;align-items:center;gap:12px;}.logo{width:42px;height:42px;flex-shrink:0;}" +
                ".b-title{font-size:21px;font-weight:800;letter-spacing:-0.5px;}.b-title span{color:#FF6B00;}.b-sub{font-size:12px;color:#9696A2;margin-top:1px;}" +
                ".upd-btn{display:none;background:#FF6B00;color:#fff;border:none;padding:6px 12px;border-radius:14px;font-size:11.5px;font-weight:700;}" +
                ".status-card{background:#151519;border:1px solid #26262D;border-radius:12px;padding:16px 18px;display:flex;align-items:center;gap:14px;margin-bottom:20px;transition:0.2s;}.status-card.active{border-color:#40404C;}" +
                ".dot-wrap{position:relative;width:16px;height:16px;display:flex;align-items:center;justify-content:center;}.dot{width:13px;height:13px;border-radius:50%;background:#696973;transition:0.2s;}" +
                ".status-card.active .dot{background:#10B981;box-shadow:0 0 14px rgba(16,185,129,0.75);}" +
                ".st-title{font-size:15.5px;font-weight:700;color:#FAFAFC;}.st-sub{font-size:12.5px;color:#9494A0;margin-top:2px;}" +
                ".sec-label{font-size:11px;font-weight:700;letter-spacing:1.6px;color:#91919E;margin-bottom:10px;text-transform:uppercase;}" +
                ".grid{display:grid;grid-template-columns:1fr 1fr;gap:10px;margin-bottom:18px;}" +
                ".p-card{background:#151519;border:1px solid #24242A;border-radius:10px;padding:12px 12px;display:flex;align-items:center;gap:10px;transition:0.15s;}" +
                ".p-card.sel{background:#1D1D23;border-color:#525260;}.radio{width:16px;height:16px;border-radius:50%;border:1.8px solid #555562;display:flex;align-items:center;justify-content:center;flex-shrink:0;}" +
                ".p-card.sel .radio{border-color:#FF6B00;}.radio-in{width:8px;height:8px;border-radius:50%;background:#FF6B00;display:none;}.p-card.sel .radio-in{display:block;}" +
                ".p-title{font-size:13px;font-weight:700;color:#EAEAF0;}.p-rec{font-size:10px;color:#FF8228;font-weight:700;margin-left:4px;}.p-sub{font-size:11px;color:#82828E;margin-top:2px;}" +
                ".toggles{display:flex;flex-direction:column;gap:10px;margin-bottom:22px;}" +
                ".t-row{background:#151519;border:1px solid #383844;border-radius:10px;padding:13px 14px;display:flex;align-items:center;justify-content:space-between;}" +
                ".t-left{display:flex;align-items:center;gap:12px;}" +
                ".t-ico{width:36px;height:36px;border-radius:8px;background:#22222A;display:flex;align-items:center;justify-content:center;color:#fff;font-size:16px;}" +
                ".t-title{font-size:14px;font-weight:700;color:#FAFAFC;}.t-sub{font-size:11.5px;color:#8E8E9A;margin-top:2px;}" +
                ".sw{width:44px;height:24px;border-radius:12px;background:#373740;position:relative;transition:0.2s;flex-shrink:0;}.sw.on{background:#FF6B00;}" +
                ".sw-k{width:18px;height:18px;border-radius:50%;background:#fff;position:absolute;top:3px;left:3px;transition:0.2s;}.sw.on .sw-k{left:23px;}" +
                ".actions{display:flex;gap:10px;margin-bottom:14px;}" +
                ".btn-main{flex:1;background:#FF6B00;color:#fff;border:none;border-radius:10px;height:48px;font-size:14.5px;font-weight:800;letter-spacing:0.3px;}" +
                ".btn-main:active{background:#FF801E;}.btn-stop{width:110px;background:#16161A;color:#D2D2DC;border:1px solid #2A2A32;border-radius:10px;height:48px;font-size:13.5px;font-weight:700;}" +
                ".btn-test{margin-left:auto;background:#1D1D24;color:#EAEAF0;border:1px solid #32323D;border-radius:8px;padding:7px 11px;font-size:11.5px;font-weight:700;flex-shrink:0;}" +
                ".btn-test:active{background:#2A2A34;}" +
                ".foot{text-align:center;font-size:11.5px;color:#6E6E7A;padding-top:6px;}" +
                "</style></head><body>" +
                "<div>" +
                "<div class='header'>" +
                "  <div class='brand'>" +
                "    <svg class='logo' viewBox='0 0 64 64' fill='none' xmlns='http://www.w3.org/2000/svg'>" +
                "      <rect x='2' y='2' width='60' height='60' rx='15' fill='#181920' stroke='#FF6B00' stroke-opacity='0.5' stroke-width='2'/>" +
                "      <circle cx='32' cy='32' r='20' stroke='#FF6B00' stroke-width='3.8' stroke-linecap='round' stroke-dasharray='48 15'/>" +
                "      <rect x='20' y='18' width='6' height='28' rx='2.5' fill='#F5F5F7'/>" +
                "      <rect x='38' y='18' width='6' height='28' rx='2.5' fill='#F5F5F7'/>" +
                "      <path d='M35.5 14L23.5 33.5H31.5L28.5 50L40.5 30.5H32.5L35.5 14Z' fill='#FF6B00'/>" +
                "    </svg>" +
                "    <div><div class='b-title'>Huri<span>Zero</span></div><div class='b-sub'>Mobil Bağlantı ve Oyun Onarım Aracı</div></div>" +
                "  </div>" +
                "  <button id='updBtn' class='upd-btn' onclick='triggerUpdate()'>GÜNCELLE</button>" +
                "</div>" +
                "<div id='stCard' class='status-card'>" +
                "  <div class='dot-wrap'><div class='dot'></div></div>" +
                "  <div><div id='stTitle' class='st-title'>Bağlantı Kapalı</div><div id='stSub' class='st-sub'>Başlatmak için aşağıdaki butona dokunun</div></div>" +
                "  <button id='testBtn' class='btn-test' onclick='runManualTest()'>Test Et</button>" +
                "</div>" +
                "<div class='sec-label'>İnternet Sağlayıcınız</div>" +
                "<div class='grid'>" +
                "  <div class='p-card sel' onclick='selProf(0)' id='prof0'><div class='radio'><div class='radio-in'></div></div><div><div class='p-title' id='pt0'>Standart Türkiye</div><div class='p-sub' id='ps0'>TT, TurkNet, Mobil</div></div></div>" +
                "  <div class='p-card' onclick='selProf(1)' id='prof1'><div class='radio'><div class='radio-in'></div></div><div><div class='p-title' id='pt1'>Superonline 1</div><div class='p-sub' id='ps1'>Standart Fiber Modu</div></div></div>" +
                "  <div class='p-card' onclick='selProf(2)' id='prof2'><div class='radio'><div class='radio-in'></div></div><div><div class='p-title' id='pt2'>Superonline 2</div><div class='p-sub' id='ps2'>Alternatif MTU Modu</div></div></div>" +
                "  <div class='p-card' onclick='selProf(3)' id='prof3'><div class='radio'><div class='radio-in'></div></div><div><div class='p-title' id='pt3'>Sadece DNS</div><div class='p-sub' id='ps3'>Düşük Gecikme Modu</div></div></div>" +
                "</div>" +
                "<div class='toggles'>" +
                "  <div class='t-row' onclick='tog(0)'><div class='t-left'><div class='t-ico'><svg width='18' height='18' viewBox='0 0 24 24' fill='none' stroke='#FF6B00' stroke-width='2' stroke-linecap='round' stroke-linejoin='round'><rect x='3' y='3' width='18' height='18' rx='3'/><circle cx='8.5' cy='8.5' r='1.5'/><polyline points='21 15 16 10 5 21'/></svg></div><div><div class='t-title'>Oyun Görsellerini Düzelt</div><div class='t-sub'>Yüklenmeyen oyun resimlerini ve kaplamaları açar</div></div></div><div id='sw0' class='sw on'><div class='sw-k'></div></div></div>" +
                "  <div class='t-row' onclick='tog(1)'><div class='t-left'><div class='t-ico'><svg width='18' height='18' viewBox='0 0 24 24' fill='none' stroke='#FF6B00' stroke-width='2' stroke-linecap='round' stroke-linejoin='round'><path d='M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z'/></svg></div><div><div class='t-title'>Oyundan Atma Sorununu Çöz</div><div class='t-sub'>Anlık kapanma hatasını ve bozuk önbelleği temizler</div></div></div><div id='sw1' class='sw on'><div class='sw-k'></div></div></div>" +
                "</div>" +
                "</div>" +
                "<div>" +
                "<div class='actions'>" +
                "  <button id='mainBtn' class='btn-main' onclick='startConn()'>BAĞLANTIYI BAŞLAT</button>" +
                "  <button class='btn-stop' onclick='stopConn()'>DURDUR</button>" +
                "</div>" +
                "<div id='footTxt' class='foot'>HuriZero Android v" + APP_VERSION + " • Yerel DNS ve Tünel Servisi</div>" +
                "</div>" +
                "<script>" +
                "var curProf=0, sw=[true,true], hasUserProf=false, apkUpdateUrl='https://app-updates.example/hurizero/HuriZero.apk';" +
                "function isVerNewer(rem,loc){if(!rem||!loc||rem===loc)return false;var r=String(rem).split('.'),l=String(loc).split('.');for(var i=0;i<Math.max(r.length,l.length);i++){var rv=parseInt(r[i]||'0',10),lv=parseInt(l[i]||'0',10);if(rv>lv)return true;if(rv<lv)return false;}return false;}" +
                "function persist(){hasUserProf=true;if(window.HuriZeroNative&&window.HuriZeroNative.savePreferences)window.HuriZeroNative.savePreferences(curProf,sw[0],sw[1]);}" +
                "function selProf(i,skipSave){curProf=i;for(var k=0;k<4;k++){document.getElementById('prof'+k).className=(k===i?'p-card sel':'p-card');}if(!skipSave)persist();}" +
                "function tog(i){sw[i]=!sw[i];document.getElementById('sw'+i).className=(sw[i]?'sw on':'sw');persist();}" +
                "window.onInitPrefs=function(p,c0,c1,hasSaved){if(hasSaved)hasUserProf=true;selProf(p,true);sw[0]=!!c0;sw[1]=!!c1;document.getElementById('sw0').className=(sw[0]?'sw on':'sw');document.getElementById('sw1').className=(sw[1]?'sw on':'sw');};" +
                "fetch('https://app-updates.example/api/isp?t='+Date.now()).then(function(r){return r.json();}).then(function(d){" +
                "  if(d&&typeof d.recommendedProfile==='number'&&d.recommendedProfile>=0&&d.recommendedProfile<4){" +
                "    var el=document.getElementById('pt'+d.recommendedProfile);" +
                "    if(el&&el.innerHTML.indexOf('p-rec')<0){el.innerHTML+=\" <span class='p-rec'>★</span>\";}" +
                "    if(!hasUserProf&&document.getElementById('stCard').className.indexOf('active')<0){selProf(d.recommendedProfile,true);}" +
                "  }" +
                "}).catch(function(){});" +
                "function verifyReachability(){" +
                "  if(window.HuriZeroNative&&window.HuriZeroNative.verifyBlockedSite){window.HuriZeroNative.verifyBlockedSite();}" +
                "}" +
                "function runManualTest(){" +
                "  var s=document.getElementById('stSub');" +
                "  if(s)s.innerText='Bağlantı test ediliyor...';" +
                "  verifyReachability();" +
                "}" +
                "window.onRealVerifyResult=function(ok,ms){" +
                "  var s=document.getElementById('stSub'),c=document.getElementById('stCard');" +
                "  if(!s||!c)return;" +
                "  var active=c.className.indexOf('active')>=0;" +
                "  if(active){" +
                "    if(ok){s.innerText='✓ Engel aşımı doğrulandı ('+ms+' ms) • Oyuna girebilirsiniz';}" +
                "    else{s.innerText='⚠ Yanıt gecikti • Superonline 2 / alternatif profili deneyin';}" +
                "  }else{" +
                "    if(ok){s.innerText='✓ Doğrudan erişim var ('+ms+' ms)';}" +
                "    else{s.innerText='✕ Erişim engelli • Başlatmak için dokunun';}" +
                "  }" +
                "};" +
                "function startConn(){document.getElementById('stTitle').innerText='Ayarlar Uygulanıyor...';if(window.HuriZeroNative)window.HuriZeroNative.startConnection(curProf,sw[0],sw[1]);}" +
                "function stopConn(){if(window.HuriZeroNative)window.HuriZeroNative.stopConnection();}" +
                "function triggerUpdate(){if(window.HuriZeroNative)window.HuriZeroNative.downloadAndInstallUpdate(apkUpdateUrl);}" +
                "window.onNativeStatus=function(run){" +
                "  var c=document.getElementById('stCard'),t=document.getElementById('stTitle'),s=document.getElementById('stSub'),b=document.getElementById('mainBtn');" +
                "  if(run){c.className='status-card active';t.innerText='Bağlantı Aktif';s.innerText='✓ Yerel tünel çalışıyor • Doğrulanıyor...';b.innerText='YENİDEN UYGULA';setTimeout(verifyReachability,300);}" +
                "  else{c.className='status-card';t.innerText='Bağlantı Kapalı';s.innerText='Başlatmak için aşağıdaki butona dokunun';b.innerText='BAĞLANTIYI BAŞLAT';}" +
                "};" +
                "window.onRemoteManifest=function(raw,localVer){" +
                "  try{" +
                "    var m=JSON.parse(raw);" +
                "    if(m.profiles){for(var i=0;i<4&&i<m.profiles.length;i++){if(m.profiles[i].title)document.getElementById('pt'+i).innerText=m.profiles[i].title;if(m.profiles[i].subtitle)document.getElementById('ps'+i).innerText=m.profiles[i].subtitle;}}" +
                "    if(m.announcement){document.getElementById('footTxt').innerText='HuriZero v'+localVer+' • '+m.announcement;document.getElementById('footTxt').style.color='#FF9141';}" +
                "    if(m.apkDownloadUrl)apkUpdateUrl=m.apkDownloadUrl;" +
                "    var targetVer=m.apkVersion||m.version;" +
                "    if(targetVer && isVerNewer(targetVer,localVer)){var ub=document.getElementById('updBtn');ub.innerText='GÜNCELLE v'+targetVer;ub.style.display='inline-block';}" +
                "  }catch(e){}" +
                "};" +
                "</script></body></html>";
    }
}
