/*
 * Each @JavascriptInterface method can be called from page script and forwards to MainActivity.
 * Some call it directly, others post a numbered task through postUiTask (2 start, 3 stop, 4
 * download update), and handleUiTask dispatches on that number.
 */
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
    public void savePreferences(int profileIndex, boolean cdnOptimizer, boolean antiCrash) {
        activity.saveUserPreferences(profileIndex, cdnOptimizer, antiCrash);
    }

    @JavascriptInterface
    public void startConnection(int profileIndex, boolean cdnOptimizer, boolean antiCrash) {
        // Preferences are stored before the start task is posted, so the saved choice matches the
        // connection being started.
        activity.saveUserPreferences(profileIndex, cdnOptimizer, antiCrash);
        activity.postUiTask(2, null, profileIndex, cdnOptimizer, antiCrash);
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
        // Runs in a new worker thread with mode 3, so the call returns to the page without waiting
        // for the check.
        new HuriZeroWorkerThread(activity, 3, null).start();
    }
}
