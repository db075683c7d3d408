/*
 * Keeps a foreground service that sends a status request at start and then every ten minutes
 * through AttachmentHelper, using the global target URL and access token. Array results arriving
 * through the UploadResultListener callback are broadcast to EmsPayloadReceiver as a JSON string,
 * with the user's class details added when that user is a homeroom teacher. onCreate starts the
 * Handler loop and onDestroy cancels it; object results are ignored.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.listener.UploadResultListener;

import api.AttachmentHelper;

import app.core.AppGlobals;
import app.core.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import receiver.EmsPayloadReceiver;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;

import user.UserInfo;

public class EmsService extends Service implements UploadResultListener {
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the service, which
     * is the main thread; the poll and the request call both start there.
     */
    Handler handler = new Handler();
    /**
     * Channel id shared by the channel created on Android 8.0+ and by both notification builders;
     * below that level the id is carried but unused.
     */
    private final String channelId = "alle";

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.info("EmsService","EmsService runnable");
            // Poll again in ten minutes
            handler.postDelayed(pollRunnable, 1000 * 60 * 10);
            // The next run is queued before the request, so the 600000 ms cadence does not depend
            // on how the request ends; onDestroy's removeCallbacks cancels this queued run.
            reportStatus();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then restarts the poll. The start intent itself is not read.
        return START_STICKY;
    }

    /**
     * Sends the payload under "para"; for a homeroom teacher it also adds position, class name,
     * class id and the flag. Any exception while reading the account is swallowed, so the
     * broadcast still goes out with only "para".
     */
    private void broadcastPayload(String payload) {
        Intent pbr = new Intent(this, EmsPayloadReceiver.class);
        pbr.putExtra("para", payload);
        try {
            boolean isRoomTeacher = AccountManager.getInstance(this).isHomeroomTeacher();
            if (isRoomTeacher) {
                UserInfo ui = AccountManager.getInstance(this).getCurrentUser();
                String posName = ui.getPosName();
                String proName = ui.getProClassName();
                String proClassId = ui.getProClassId();

                pbr.putExtra("posname", posName);
                pbr.putExtra("pro_classname", proName);
                pbr.putExtra("pro_classid", proClassId);
                pbr.putExtra("is_room_teacher", isRoomTeacher);
            }
        } catch (Exception ee) {
        }
        sendBroadcast(pbr);
    }

    @Override
    public void onResult(JSONObject jb, String requestid) {

    }

    @Override
    public void onResultArray(JSONArray ja, String requestid, JSONObject reqparam) {
        broadcastPayload(ja.toString());
    }

    protected void reportStatus() {
        try {
            JSONObject jb = new JSONObject();
            // Sends an empty JSON body, passing the service itself to the helper.
            new AttachmentHelper(this).sendRequest(AppGlobals.getInstance().getTargetUrlBase(), jb, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.info("EmsService","EmsService onCreate");
        handler.post(pollRunnable);

        Intent nfIntent = new Intent(this, MainActivity.class);

        PendingIntent pit = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE);

        // NotificationChannel exists only from API 26, so the channel is created there before
        // startForeground; older devices go straight to the builder with a service category.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);

            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("这是通知的标题")
                    .setContentText("这是通知的内容")
                    .setContentIntent(pit).build();

            // Notification id 1 is used on both paths, so the service shows one ongoing
            // notification whose tap opens MainActivity through the immutable PendingIntent.
            startForeground(1, notification);
        }else {
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("这是通知的标题")
                    .setCategory("service")
                    .setContentText("这是通知的内容")
                    .setContentIntent(pit).build();

            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.info("EmsService","EmsService onDestroy");
        // Removing the callback stops the ten-minute loop; without it the handler would keep
        // running the runnable after the service is gone.
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();

    }
}
