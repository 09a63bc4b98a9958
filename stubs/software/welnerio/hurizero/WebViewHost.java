/*
 * Stand-in for the WebView's page side: steps the main looper as Android would and records each
 * script the app evaluates in its WebView (Robolectric's WebView keeps only the last one).
 */
package software.welnerio.hurizero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WebViewHost {
    public final List<String> scripts = new ArrayList<>();
    private final ShadowWebView web;

    public WebViewHost(WebView webView) { web = shadowOf(webView); }

    /** Runs the main looper's due and delayed tasks, and waits for posts from worker threads, until a script starting with prefix is seen (or timeoutMs passes); returns it or null. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (looper.getNextScheduledTaskTime().isZero() && looper.isIdle()) { Thread.sleep(20); continue; }
            looper.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js == null) continue;
            ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
            scripts.add(js);
            if (js.startsWith(prefix)) return js;
        }
        return null;
    }
}
