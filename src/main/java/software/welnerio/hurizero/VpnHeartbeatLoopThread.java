/*
 * Thread that, while the static isRunning flag stays set, sleeps three minutes and then sends a
 * heartbeat telemetry ping with the active profile index.
 */
package software.welnerio.hurizero;

class VpnHeartbeatLoopThread extends Thread {
    private final HuriZeroVpnService service;

    VpnHeartbeatLoopThread(HuriZeroVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (HuriZeroVpnService.isRunning) {
            try {
                Thread.sleep(180000L);
            } catch (Throwable ig) {
                break;
            }
            // The flag is checked again after the sleep so that no ping goes out if the service
            // stopped during the wait; an interrupted sleep ends the loop.
            if (HuriZeroVpnService.isRunning) {
                service.sendTelemetryPingSync("heartbeat", service.getActiveProfileIndex());
            }
        }
    }
}
