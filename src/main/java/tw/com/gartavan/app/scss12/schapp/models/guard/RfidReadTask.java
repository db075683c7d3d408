package tw.com.gartavan.app.scss12.schapp.models.guard;

/**
 * Runs off the UI thread after a card read in GuardManageRecordAddCard and hands the feedback (RfidFeedbackTask) to the UI thread.
 */
class RfidReadTask implements Runnable {
    final GuardManageRecordAddCard activity;
    final String rfid;

    RfidReadTask(GuardManageRecordAddCard activity, String rfid) {
        this.activity = activity;
        this.rfid = rfid;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new RfidFeedbackTask(this));
    }
}
