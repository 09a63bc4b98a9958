package software.welnerio.hurizero;

class TunDnsLoopThread extends Thread {
    private final HuriZeroVpnService service;

    TunDnsLoopThread(HuriZeroVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runTunDnsLoop();
    }
}
