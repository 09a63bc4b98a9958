/*
 * Dedicated thread that runs the session's runDownstreamLoop and stays busy until that method
 * returns.
 */
package software.welnerio.hurizero;

class TunTcpDownstreamWorker extends Thread {
    private final TunTcpSession session;

    TunTcpDownstreamWorker(TunTcpSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.runDownstreamLoop();
    }
}
