/*
 * Stand-in for the device's socket protection: Robolectric's VpnService answers protect(Socket) but
 * fails on protect(DatagramSocket) on the JVM. Both answer true here (the sockets stay on loopback).
 */
package software.welnerio.hurizero;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) { return true; }
}
