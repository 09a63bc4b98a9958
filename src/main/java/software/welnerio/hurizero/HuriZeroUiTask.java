/*
 * Captures one MainActivity.handleUiTask call: the numeric action and its four generic arguments
 * are fixed at construction and passed unchanged when run, so the call can be queued and executed
 * later on whichever thread runs it.
 */
package software.welnerio.hurizero;

class HuriZeroUiTask implements Runnable {
    private final MainActivity activity;
    private final int action;
    private final String strArg;
    private final int intArg;
    private final boolean boolArg1;
    private final boolean boolArg2;

    HuriZeroUiTask(MainActivity activity, int action, String strArg, int intArg, boolean boolArg1, boolean boolArg2) {
        this.activity = activity;
        this.action = action;
        this.strArg = strArg;
        this.intArg = intArg;
        this.boolArg1 = boolArg1;
        this.boolArg2 = boolArg2;
    }

    @Override
    public void run() {
        activity.handleUiTask(action, strArg, intArg, boolArg1, boolArg2);
    }
}
