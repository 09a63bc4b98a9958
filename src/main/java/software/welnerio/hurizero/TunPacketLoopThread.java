/*
 * Runs the service's TUN packet loop on its own thread, once start() is called.
 */
package software.welnerio.hurizero;

class TunPacketLoopThread extends Thread {
    private final HuriZeroVpnService service;

    TunPacketLoopThread(HuriZeroVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The thread ends when the service's loop returns.
        service.runTunPacketLoop();
    }
}
