/*
 * Hands one packet buffer and its valid length to the service's handleTunDnsPacket when run. The
 * array is held by reference, so reusing it before run changes what gets handled.
 */
package software.welnerio.hurizero;

class TunDnsQueryTask implements Runnable {
    private final HuriZeroVpnService service;
    private final byte[] reqPacket;
    private final int reqLen;

    TunDnsQueryTask(HuriZeroVpnService service, byte[] reqPacket, int reqLen) {
        this.service = service;
        this.reqPacket = reqPacket;
        this.reqLen = reqLen;
    }

    @Override
    public void run() {
        service.handleTunDnsPacket(reqPacket, reqLen);
    }
}
