/*
 * Either starts the tunnel with the given profile and CDN option or stops it, depending on
 * startAction, through the service's background start and stop methods. A stop ignores
 * profileIndex and cdnOpt.
 */
package software.welnerio.hurizero;

class VpnLifecycleTask implements Runnable {
    private final HuriZeroVpnService service;
    private final boolean startAction;
    private final int profileIndex;
    private final boolean cdnOpt;

    VpnLifecycleTask(HuriZeroVpnService service, boolean startAction, int profileIndex, boolean cdnOpt) {
        this.service = service;
        this.startAction = startAction;
        this.profileIndex = profileIndex;
        this.cdnOpt = cdnOpt;
    }

    @Override
    public void run() {
        if (startAction) {
            service.startVpnTunnelBg(profileIndex, cdnOpt);
        } else {
            service.stopVpnTunnelBg();
        }
    }
}
