/*
 * Thread whose only work is TunTcpSession.probeFastestEdgeSync on the held service, so that call
 * runs on its own thread.
 */
package software.welnerio.hurizero;

class EdgeProbeThread extends Thread {
    private final HuriZeroVpnService service;

    EdgeProbeThread(HuriZeroVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        TunTcpSession.probeFastestEdgeSync(service);
    }
}
