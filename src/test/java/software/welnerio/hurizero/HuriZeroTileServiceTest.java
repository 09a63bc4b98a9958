/*
 * Drives the quick-settings tile service under Robolectric and checks how its tile mirrors the
 * static running flag of the VPN service, and what each click starts. Clicks are observed through
 * the application's started-service and started-activity queues, so each assertion reads the
 * intent queued by the click just before it. The saved profile index and CDN switch are written to
 * the same preferences file the tile reads, so the start intent's extras show what the tile copied
 * from it.
 */
package software.welnerio.hurizero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class HuriZeroTileServiceTest {
    HuriZeroTileService tile;

    @Before
    public void create() {
        // isRunning is static, so it is cleared before each test; otherwise an earlier test's
        // value would decide the tile's first state.
        HuriZeroVpnService.isRunning = false;
        tile = Robolectric.buildService(HuriZeroTileService.class).create().get();
    }

    /**
     * Pops the oldest service intent Robolectric recorded, so each call returns the one from the
     * latest click not yet read.
     */
    Intent nextService() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }

    @Test
    public void tileShowsStateAndClickStopsOrStarts() {
        HuriZeroVpnService.isRunning = true;
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Aktif (Anti-DPI)", tile.getQsTile().getSubtitle());
        assertEquals("HuriZero", tile.getQsTile().getLabel());

        // A click while running queues the stop action and flips the tile to inactive at once,
        // without waiting for the service to report back.
        tile.onClick();
        assertEquals(HuriZeroVpnService.ACTION_STOP, nextService().getAction());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Kapalı", tile.getQsTile().getSubtitle());

        // Not running, consent missing: the app opens.
        HuriZeroVpnService.isRunning = false;
        tile.onClick();
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than from an activity.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Consent granted: the service starts with the saved profile and CDN switch.
        ShadowVpnService.setPrepareResult(null);
        // Profile 2 and cdnOpt false go into the tile's own preferences, so the extras below prove
        // they were copied into the start intent.
        tile.getSharedPreferences("hurizero_prefs", 0).edit().putInt("profileIndex", 2).putBoolean("cdnOpt", false).commit();
        tile.onClick();
        Intent start = nextService();
        assertEquals(HuriZeroVpnService.ACTION_START, start.getAction());
        assertEquals(HuriZeroVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals(2, start.getIntExtra("profileIndex", -1));
        assertFalse(start.getBooleanExtra("cdnOptimizer", true));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A saved index of 4 reaches the service as profile 0, so an index the tile does not
        // accept falls back to the first profile.
        tile.getSharedPreferences("hurizero_prefs", 0).edit().putInt("profileIndex", 4).commit();
        tile.onClick();
        assertEquals(0, nextService().getIntExtra("profileIndex", -1));
    }
}
