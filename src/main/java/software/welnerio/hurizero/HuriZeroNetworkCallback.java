/*
 * Relays network events to the VPN service: onAvailable reports true and onLost reports false
 * through onCarrierNetworkChanged, and the Network object itself is discarded.
 */
package software.welnerio.hurizero;

import android.net.ConnectivityManager;
import android.net.Network;

class HuriZeroNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final HuriZeroVpnService service;

    HuriZeroNetworkCallback(HuriZeroVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.onCarrierNetworkChanged(true);
    }

    @Override
    public void onLost(Network network) {
        service.onCarrierNetworkChanged(false);
    }
}
