/*
 * After each finished page load, pushes the saved preferences and current connection state into
 * the page, then starts the remote manifest check.
 */
package software.welnerio.hurizero;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class HuriZeroWebClient extends WebViewClient {
    private final MainActivity activity;

    HuriZeroWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.syncSavedPreferencesToWeb();
        activity.syncUiState();
        activity.checkRemoteManifestAsync();
    }
}
