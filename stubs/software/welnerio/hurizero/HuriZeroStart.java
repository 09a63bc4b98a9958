/*
 * The start: runs the app on its host (Robolectric) with the server stand-ins up and the device
 * stand-in attached, doing the device's part only. Not a test; run it with
 *   mvn -B -q test -Dtest=HuriZeroStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package software.welnerio.hurizero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class})
public class HuriZeroStart {

    @Test
    public void run() throws Exception {
        StubServers.start();
        File manifest = new File(StubServers.WWW, "app-updates.example/hurizero/manifest.json");
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), "{\"version\":\"1.6.0\",\"edgeIps\":[\"127.0.0.1\"],\"fallbackCdnIp\":\"127.0.0.2\",\"dohLookupDomain\":\"cdn-origin.example\"}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewHost page = new WebViewHost(activity.webView);
        // onPageFinished is called by hand because Robolectric's WebView never loads the page or
        // calls its client.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://app-updates.example");
        check(page.await("window.onRemoteManifest(", 8000) != null, "the remote manifest never reached the page");

        // A null prepare result makes VpnService.prepare report consent as already given, where a
        // device without consent returns an Intent.
        ShadowVpnService.setPrepareResult(null);
        HuriZeroJsBridge bridge = (HuriZeroJsBridge) shadowOf(activity.webView).getJavascriptInterface("HuriZeroNative");
        bridge.startConnection(0, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        check(start != null && HuriZeroVpnService.ACTION_START.equals(start.getAction()), "the screen sent no start intent");
        // Robolectric only records startService intents and starts nothing, so the service is
        // built here from the recorded intent.
        HuriZeroVpnService service = Robolectric.buildService(HuriZeroVpnService.class, start).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && TunDevice.current == null; i++) Thread.sleep(50);
        check(TunDevice.current != null && HuriZeroVpnService.isRunning, "the tunnel did not come up");
        page.await("window.onNativeStatus(true", 3000);
        for (String js : page.scripts) System.out.println("screen: " + js);
        System.out.println("tunnel running: " + HuriZeroVpnService.isRunning + " (MTU " + TunDevice.current.mtu + ")");

        bridge.stopConnection();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        service.onStartCommand(stop, 0, 2);
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
        System.out.println("screen: " + page.await("window.onNativeStatus(false", 3000));
        System.out.println("tunnel running: " + HuriZeroVpnService.isRunning + ", service stopped itself: " + shadowOf(service).isStoppedBySelf());
        TunDevice.current.close();
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("HuriZero did not come up: " + what);
    }
}
