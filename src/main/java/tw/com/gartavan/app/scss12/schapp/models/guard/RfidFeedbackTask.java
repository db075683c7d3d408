/*
 * Gives feedback for one NFC read: a 100 ms vibration and the activity's card sound; it then logs
 * the key and stores it with setBoundCardKey, reaching the activity and key through the
 * RfidReadTask that holds them.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.Service;
import android.os.Vibrator;

import app.core.AppLog;

class RfidFeedbackTask implements Runnable{

    final RfidReadTask readTask;

    RfidFeedbackTask(RfidReadTask readTask) {
        this.readTask = readTask;
    }

    @Override
    public void run() {
        Vibrator vibrator = (Vibrator) readTask.activity.getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(100);

        readTask.activity.soundPool.play(readTask.activity.soundId, 15, 15, 1, 0, 1.0f);

        AppLog.debug(readTask.activity.simpleName, "rfid = " + readTask.rfid);

        readTask.activity.setBoundCardKey(readTask.rfid);
    }
}
