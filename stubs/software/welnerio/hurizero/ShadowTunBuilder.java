/*
 * Stand-in for the device's VpnService.Builder: Robolectric's own cannot take the String forms of
 * addAddress, addRoute and addDnsServer on the JVM, and cannot establish a TUN. establish() hands the
 * app one end of a TunDevice.
 */
package software.welnerio.hurizero;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Object config = ReflectionHelpers.getField(real, "mConfig");
        return TunDevice.open(ReflectionHelpers.getField(config, "mtu")).appEnd;
    }
}
