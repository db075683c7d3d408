/*
 * Gives feedback for a scanned card and stores its code. run() vibrates for 100 ms, plays the
 * owner's card sound through its SoundPool, which exists between onResume and onPause, logs the
 * code and passes it to bindRfidKey.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.Context;
import android.os.Vibrator;

import app.core.AppLog;

class VibrateAndPlayRunnable implements Runnable {
    VibrateAndPlayRunnable(final RfidScanRunnable scan) {
        this.scan = scan;
    }

    @Override
    public void run() {
        Vibrator vibrator = (Vibrator) this.scan.owner.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        this.scan.owner.soundPool.play(this.scan.owner.cardSoundId, 15.0f, 15.0f, 1, 0, 1.0f);
        AppLog.debug(this.scan.owner.tag, "rfid = " + this.scan.code);
        this.scan.owner.bindRfidKey(this.scan.code);
    }

    final RfidScanRunnable scan;
}
