/*
 * Quick Settings tile that shows and toggles the VPN using the static HuriZeroVpnService.isRunning
 * flag. onStartListening paints the tile from that flag. onClick sends ACTION_STOP when the VPN is
 * running; otherwise it starts the service with the saved profile and CDN setting, or opens
 * MainActivity when VPN consent is still missing. After a start or stop intent, the tile is set to
 * the expected state at once rather than waiting for the flag to change.
 */
package software.welnerio.hurizero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class HuriZeroTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTileState();
    }

    @Override
    public void onClick() {
        super.onClick();
        boolean running = HuriZeroVpnService.isRunning;
        if (running) {
            // Durdur
            Intent stopIntent = new Intent(this, HuriZeroVpnService.class);
            stopIntent.setAction(HuriZeroVpnService.ACTION_STOP);
            startService(stopIntent);
            updateTileManual(false);
        } else {
            // Başlat
            if (VpnService.prepare(this) != null) {
                // İzin verilmemişse uygulamayı aç
                Intent appIntent = new Intent(this, MainActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(appIntent);
            } else {
                // These defaults, profile 0 and CDN optimizer on, apply if the preferences cannot
                // be read.
                int profileIndex = 0;
                boolean cdnOpt = true;
                try {
                    SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
                    profileIndex = prefs.getInt("profileIndex", 0);
                    // Stored values outside 0..3 fall back to profile 0; for example, a stored 5
                    // starts profile 0.
                    if (profileIndex < 0 || profileIndex > 3) profileIndex = 0;
                    cdnOpt = prefs.getBoolean("cdnOpt", true);
                } catch (Throwable ignored) {}
                
                Intent startIntent = new Intent(this, HuriZeroVpnService.class);
                startIntent.setAction(HuriZeroVpnService.ACTION_START);
                startIntent.putExtra("profileIndex", profileIndex);
                startIntent.putExtra("cdnOptimizer", cdnOpt);
                
                // From Android O a service started from the background must go through
                // startForegroundService, which requires the service to call startForeground soon
                // after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startIntent);
                } else {
                    startService(startIntent);
                }
                updateTileManual(true);
            }
        }
    }

    private void updateTileState() {
        updateTileManual(HuriZeroVpnService.isRunning);
    }

    private void updateTileManual(boolean active) {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound, and then nothing is updated.
        if (tile == null) return;
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("HuriZero");
        // Tile subtitles exist only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(active ? "Aktif (Anti-DPI)" : "Kapalı");
        }
        tile.updateTile();
    }
}
