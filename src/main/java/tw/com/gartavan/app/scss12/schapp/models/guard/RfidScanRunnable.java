package tw.com.gartavan.app.scss12.schapp.models.guard;

/**
 * Runs off the UI thread after a card scan in GuardManageRecord and hands the feedback (VibrateAndPlayRunnable) to the UI thread.
 */
class RfidScanRunnable implements Runnable {
    final GuardManageRecord owner;
    final String code;

    RfidScanRunnable(GuardManageRecord owner, String code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        owner.runOnUiThread(new VibrateAndPlayRunnable(this));
    }
}
