/*
 * Wraps one call to the service's resolveCdnIpViaDoH for a fixed domain, so the call can be handed
 * to a thread or executor as a Runnable.
 */
package software.welnerio.hurizero;

class DohResolverTask implements Runnable {
    private final HuriZeroVpnService service;
    private final String dohDomain;

    DohResolverTask(HuriZeroVpnService service, String dohDomain) {
        this.service = service;
        this.dohDomain = dohDomain;
    }

    @Override
    public void run() {
        service.resolveCdnIpViaDoH(dohDomain);
    }
}
