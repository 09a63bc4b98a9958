package software.welnerio.hurizero;

import android.webkit.JavascriptInterface;

// ================================================================
// HuriZeroJsBridge: Web Arayüzünden (JS) gelen istekleri işler
// ================================================================
class HuriZeroJsBridge {
    private final MainActivity activity;

    HuriZeroJsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void savePreferences(int profileIndex, boolean cdnOptimizer, boolean dpiBypass) {
        activity.saveUserPreferences(profileIndex, cdnOptimizer, dpiBypass);
    }

    @JavascriptInterface
    public void startConnection(int profileIndex, boolean cdnOptimizer, boolean dpiBypass) {
        activity.saveUserPreferences(profileIndex, cdnOptimizer, dpiBypass);
        activity.postUiTask(2, null, profileIndex, cdnOptimizer, dpiBypass);
    }

    @JavascriptInterface
    public void stopConnection() {
        activity.postUiTask(3, null, 0, false, false);
    }

    @JavascriptInterface
    public void downloadAndInstallUpdate(String downloadUrl) {
        activity.postUiTask(4, downloadUrl, 0, false, false);
    }

    @JavascriptInterface
    public void verifyBlockedSite() {
        new HuriZeroWorkerThread(activity, 3, null).start();
    }
}
