package tw.com.gartavan.app.scss12.schapp.models.guard;

/**
 * Runs off the UI thread after a guard card scan in GuardManageAdd and hands the feedback (CardScanFeedback) to the UI thread.
 */
class RfidScanTask implements Runnable {
    final GuardManageAdd owner;
    final String code;

    RfidScanTask(GuardManageAdd owner, String code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        owner.runOnUiThread(new CardScanFeedback(this));
    }
}
