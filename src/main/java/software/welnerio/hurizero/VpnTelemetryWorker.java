/*
 * Sends one telemetry ping through the service with the given action string and profile index, so
 * the synchronous call runs on whichever thread executes this Runnable.
 */
package software.welnerio.hurizero;

class VpnTelemetryWorker implements Runnable {
    private final HuriZeroVpnService service;
    private final String action;
    private final int profileIndex;

    VpnTelemetryWorker(HuriZeroVpnService service, String action, int profileIndex) {
        this.service = service;
        this.action = action;
        this.profileIndex = profileIndex;
    }

    @Override
    public void run() {
        service.sendTelemetryPingSync(action, profileIndex);
    }
}
