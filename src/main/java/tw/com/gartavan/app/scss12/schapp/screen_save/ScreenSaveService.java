/*
 * Runs in the background and checks every ten seconds whether the stored lock time has passed; if
 * it has and LocalDataCleaner allows it, the service opens ScreenSaveActivity. Polling starts in
 * onCreate only when the screen saver may be shown, and onDestroy removes pending posts so the
 * loop stops.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import base.LocalDataCleaner;

import app.date.DateTools;

public class ScreenSaveService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        if (LocalDataCleaner.canShowScreenSave(this)) {
            handler.post(pollRunnable);
        } else {
            handler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting first keeps the ten-second loop going whether or not this round opens the
            // lock screen.
            handler.postDelayed(pollRunnable, 10 * 1000);
            String st = LocalDataCleaner.getLockTime(ScreenSaveService.this);
            // Both values are parsed as numbers and compared, so the lock opens once the current
            // 14-digit timestamp is greater than the stored one; an empty lock time skips the
            // check.
            if (!st.isEmpty() && Double.parseDouble(DateTools.currentTimestamp(14)) > Double.parseDouble(st) && LocalDataCleaner.canShowScreenSave(ScreenSaveService.this)) {
                Intent intent_start = new Intent(ScreenSaveService.this, ScreenSaveActivity.class);
                // NEW_TASK is required to start an activity from a service context;
                // EXCLUDE_FROM_RECENTS keeps the lock screen out of the recent-apps list.
                intent_start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent_start);
            }
        }
    };

}
