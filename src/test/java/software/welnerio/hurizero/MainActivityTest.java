package software.welnerio.hurizero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensScreenWithBridgeAndAsksNotificationPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = Shadows.shadowOf(activity.webView);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Huri<span>Zero</span>"));
        assertTrue(html.contains("BAĞLANTIYI BAŞLAT"));
        assertTrue(html.contains("DURDUR"));
        assertNotNull(web.getJavascriptInterface("HuriZeroNative"));
        ShadowActivity.PermissionsRequest req = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.NOTIF_PERM_REQUEST_CODE, req.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);

        ApplicationInfo info = activity.getApplicationInfo();
        assertEquals("HuriZero", activity.getString(info.labelRes));
        assertEquals(R.string.app_name, info.labelRes);
        assertEquals(R.drawable.ic_launcher, info.icon);
        assertNotNull(activity.getDrawable(info.icon));
        assertEquals(R.style.AppTheme, info.theme);
    }
}
