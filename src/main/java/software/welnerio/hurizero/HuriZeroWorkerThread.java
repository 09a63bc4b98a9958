/*
 * Background thread that runs one MainActivity job chosen by mode: 1 runs runManifestFetchWorker,
 * 2 runs runApkDownloadWorker with urlArg, and 3 runs runBlockedVerifyWorker. Any other mode ends
 * the thread without doing anything, and only mode 2 uses urlArg.
 */
package software.welnerio.hurizero;

// ================================================================
// Manuel Thread sınıfları (Lambda kullanılmıyor)
// ================================================================
class HuriZeroWorkerThread extends Thread {
    private final MainActivity activity;
    private final int mode;
    private final String urlArg;

    HuriZeroWorkerThread(MainActivity activity, int mode, String urlArg) {
        this.activity = activity;
        this.mode = mode;
        this.urlArg = urlArg;
    }

    @Override
    public void run() {
        if (mode == 1) {
            activity.runManifestFetchWorker();
        } else if (mode == 2) {
            activity.runApkDownloadWorker(urlArg);
        } else if (mode == 3) {
            activity.runBlockedVerifyWorker();
        }
    }
}
