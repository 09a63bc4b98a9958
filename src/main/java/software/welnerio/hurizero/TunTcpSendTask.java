/*
 * Passes one client payload and the acknowledgment number for the client to
 * session.forwardClientPayload when run; the payload array is held by reference, not copied.
 */
package software.welnerio.hurizero;

class TunTcpSendTask implements Runnable {
    private final TunTcpSession session;
    private final byte[] payload;
    private final int ackToClient;

    TunTcpSendTask(TunTcpSession session, byte[] payload, int ackToClient) {
        this.session = session;
        this.payload = payload;
        this.ackToClient = ackToClient;
    }

    @Override
    public void run() {
        session.forwardClientPayload(payload, ackToClient);
    }
}
