/*
 * Thread that calls session.connectUpstreamAndSendSynAck with the SYN-ACK sequence number and the
 * client's next sequence, so that work runs on its own thread.
 */
package software.welnerio.hurizero;

class TunTcpConnectWorker extends Thread {
    private final TunTcpSession session;
    private final int synAckSeq;
    private final int clientNextSeq;

    TunTcpConnectWorker(TunTcpSession session, int synAckSeq, int clientNextSeq) {
        this.session = session;
        this.synAckSeq = synAckSeq;
        this.clientNextSeq = clientNextSeq;
    }

    @Override
    public void run() {
        session.connectUpstreamAndSendSynAck(synAckSeq, clientNextSeq);
    }
}
