/*
 * Handles Firebase push messages and token updates. onMessageReceived routes each message by its
 * "module" and "action" data values. An app-ems message sends a refresh broadcast, a system
 * sos_alarm message drives SosAlarmOverlay, and a weblogin-authorization message either opens
 * AuthorizeWebLoginActivity at once or is saved to the default SharedPreferences for later. Other
 * messages that carry a notification part become a system notification. showNotification keeps an
 * unread counter in preferences, chooses the tap target by account count and feature flags, and
 * derives the notification id from messageid. The UploadResultListener callbacks only log.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.AppGlobals;
import app.core.AppLog;

import app.feature.FeatureFlags;

import java.util.Map;

import app.listener.UploadResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receiver.RefreshReceiver;

import app.sosalarm.SosAlarmOverlay;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AuthorizeWebLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements UploadResultListener {

    /**
     * Channel id used on every API level; on Android O and later, the channel is created with this
     * id before each notification is posted.
     */
    private final String channelId;

    public MyFirebaseMessagingService() {
        channelId = "alle";
    }

    @Override
    public void onResult(JSONObject para, String api) {
        AppLog.info("MyFirebaseMessagingService","失敗" + " = >  " + para);
    }

    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extra) {
        AppLog.info("MyFirebaseMessagingService", "ApiName = " + ApiName + " para = " + para);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.info("MyFirebaseMessagingService","Notification from:" + remoteMessage.getFrom());
        AppLog.info("MyFirebaseMessagingService","Notification data: " + remoteMessage.getData());

        Map<String, String> data = remoteMessage.getData();
        // getOrDefault turns a missing key into an empty string, so the equals checks below simply
        // fail to match.
        String module = data.getOrDefault("module", "");

        // app-ems 通知：發送重新整理廣播
        if ("app-ems".equals(module)) {
            sendRefreshBroadcast();
        }

        // SOS 警報
        String action = data.getOrDefault("action", "");
        // An SOS message never posts a system notification. The alarm flag is always set, but the
        // overlay opens only if it isn't already showing and the app reports isInForeground().
        if ("system".equals(module) && "sos_alarm".equals(action)) {
            SosAlarmOverlay.setAlarmReceived(true);
            if (!SosAlarmOverlay.isShowing() && AppGlobals.getInstance().isInForeground()) {
                SosAlarmOverlay.show(this, true, new JSONObject(data));
                return;
            }
        } else {
            // An authorization message returns early, so it never posts a system notification,
            // even if it has a notification part.
            if ("app_authorize_weblogin".equals(module)) {
                handleAuthorizeNotification(data);
                return;
            }

            // Messages with only data post nothing. showNotification takes its title and body from
            // the data map, not from the notification part.
            if (remoteMessage.getNotification() != null) {
                AppLog.info("MyFirebaseMessagingService","Notification body:" + remoteMessage.getNotification().getBody());
                showNotification(remoteMessage);
            }
        }
    }

    // ─────────────────────────── 通知推送 ───────────────────────────

    private void handleAuthorizeNotification(Map<String, String> data) {
        // The foreground check decides between launching the activity now and storing the request
        // for later.
        if (AppGlobals.getInstance().isInForeground()) {
            // App 在前景 → 直接啟動對話框
            Intent intent = new Intent(this, AuthorizeWebLoginActivity.class);
            // uuid is passed as it stands and may be null if absent; other fields default to an
            // empty string, and title has a fixed fallback.
            intent.putExtra("uuid", data.get("uuid"));
            intent.putExtra("identity_code", data.containsKey("identity_code") ? data.get("identity_code") : "");
            intent.putExtra("auth_type", data.containsKey("auth_type") ? data.get("auth_type") : "");
            intent.putExtra("title", data.containsKey("title") ? data.get("title") : "新的授權請求");
            intent.putExtra("body", data.containsKey("body") ? data.get("body") : "");
            intent.putExtra("device", data.containsKey("device") ? data.get("device") : "");
            intent.putExtra("location", data.containsKey("location") ? data.get("location") : "");
            intent.putExtra("time", data.containsKey("time") ? data.get("time") : "");
            // NEW_TASK is required because the activity is started from a Service context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppLog.info("MyFirebaseMessagingService", "handleAuthorizeWebLoginNotification: foreground → launch activity");
        } else {
            // App 在背景或未啟動 → 存入 SharedPreferences
            savePendingAuthorize(data);
        }
    }

    /**
     * Keeps a single pending request under one key, so a newer request overwrites an older one
     * that has not been handled; apply writes asynchronously.
     */
    private void savePendingAuthorize(Map<String, String> data) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("uuid", data.get("uuid"));
            obj.put("identity_code", data.containsKey("identity_code") ? data.get("identity_code") : "");
            obj.put("auth_type", data.containsKey("auth_type") ? data.get("auth_type") : "");
            obj.put("title", data.containsKey("title") ? data.get("title") : "新的授權請求");
            obj.put("body", data.containsKey("body") ? data.get("body") : "");
            obj.put("device", data.containsKey("device") ? data.get("device") : "");
            obj.put("location", data.containsKey("location") ? data.get("location") : "");
            obj.put("time", data.containsKey("time") ? data.get("time") : "");
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("pending_authorize_weblogin", obj.toString()).apply();
            AppLog.info("MyFirebaseMessagingService", "savePendingAuthorizeEvent: saved → " + obj);
        } catch (JSONException e) {
            AppLog.error("MyFirebaseMessagingService", "savePendingAuthorizeEvent error", e);
        }
    }

    private void showNotification(RemoteMessage remoteMessage) {
        String module = remoteMessage.getData().get("module");

        if (null == module) module = "";
        int apps_unread_count = 0;
        // edu_annpush messages do not bump the counter and show number 0. For any other module, a
        // stored 4 becomes 5, is saved, and 5 appears on the notification.
        if (!module.equals("edu_annpush")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            apps_unread_count = prefs.getInt("apps_unread_count", 0);
            apps_unread_count++;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("apps_unread_count", apps_unread_count);
            editor.apply();
        }

        // The intent starts as MainActivity with NEW_TASK|CLEAR_TASK. With at least one account,
        // the first enabled flag in the order 3, 13, 14/15/17, 16 picks the homepage, otherwise
        // HomePageNewActivity, and the flags are reset to NEW_TASK alone.
        int authorize_counts = App.getInstance().getAccountCount();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (authorize_counts > 0) {
            if (FeatureFlags.isEnabled(3)) {
                intent.setClass(this, HomepageActivityV1.class);
            } else if (FeatureFlags.isEnabled(13)) {
                intent.setClass(this, HomepageActivityV2.class);
            } else if (FeatureFlags.isEnabled(14, 15, 17)) {
                intent.setClass(this, HomepageActivityV3.class);
            }
            else if (FeatureFlags.isEnabled(16)){
                intent.setClass(this, HomepageActivityV4.class);
            }else {
                intent.setClass(this, HomePageNewActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String messageid = remoteMessage.getData().get("messageid");
        // A numeric messageid such as "123" becomes id 123. A non-numeric value keeps its string
        // in the bundle but gets a clock-based id. A missing or empty one gets a clock-based id
        // and messageid "0".
        int notificationId;
        if (messageid != null && !messageid.isEmpty()) {
            try {
                notificationId = Integer.parseInt(messageid);
            } catch (NumberFormatException e) {
                notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            }
        } else {
            notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            messageid = "0";
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("notification", true);
        bundle.putString("messageid", messageid);
        bundle.putString("module", module);
        // The data entries are copied after the fixed keys, so an entry with the same key replaces
        // them; an empty messageid, for example, overwrites the "0" with "".
        for (String key : remoteMessage.getData().keySet()) {
            String value = remoteMessage.getData().get(key);
            bundle.putString(key, value);
        }
        try {
            String history_table_id = remoteMessage.getData().get("history_table_id");
            if (history_table_id != null) {
                // Replaces the string copy with an int; if parsing fails, the string copy from the
                // loop stays in the bundle.
                bundle.putInt("history_table_id", Integer.parseInt(history_table_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String action = remoteMessage.getData().get("action");
        // Stores null when the message has no action.
        bundle.putString("action", action);

        intent.putExtras(bundle);

        int pendingFlag;
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The notification id is also the request code, so a repeated messageid reuses the same
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, pendingFlag);

        String apk = this.getPackageName();

        // Accent colour is chosen by the running package name; any other package uses white.
        int color;
        switch (apk) {
            case "tw.com.ischool.ntpc":
                color = Color.parseColor("#026F00");
                break;
            case "tw.com.gartavan.app.scss12.yunlinschapp":
                color = Color.parseColor("#E0AD2D");
                break;
            case "tw.com.gartavan.app.scss12.schteaapp":
                color = Color.parseColor("#005992");
                break;
            case "tw.com.gartavan.app.scss12.schapp":
                color = Color.parseColor("#DA4A15");
                break;
            default:
                color = Color.WHITE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence chanName = getString(R.string.app_name);
            String chanDescription = getString(R.string.app_name);
            // Android only creates the channel once; later calls with the same id do not change
            // its importance, and from Android O onward the channel's settings govern sound and
            // vibration.
            NotificationChannel channel = new NotificationChannel(channelId, chanName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(chanDescription);
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setPriority(4)
                    .setSmallIcon(R.drawable.ic_launcher_white) // Icon
                    .setColor(color) // Color
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) // 将消息的长文本样式设置为给定的长文本（即使在折叠时）
                    .setAutoCancel(true) // Removed on Select
                    .setNumber(apps_unread_count)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 3000, 3000)// 设置通知灯的参数
                    .setContentIntent(pendingIntent)
                    .setCategory("msg")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // If the system service is unavailable, the notification is silently skipped.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(notificationId, builder.build());
            }
        } else {
            // Before Android O the channel id has no effect, and priority, sound, vibration and
            // lights come from the builder itself.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_launcher_white) // Icon
                    .setColor(color) // Color
                    .setContentTitle(title)
                    .setContentText(body)
                    .setNumber(apps_unread_count)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) // 将消息的长文本样式设置为给定的长文本（即使在折叠时）
                    .setAutoCancel(true) // Removed on Select
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 3000, 3000)// 设置通知灯的参数
                    .setContentIntent(pendingIntent);


            builder.setCategory("msg");


            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyFirebaseMessagingService.this);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only stored in AppGlobals; it is not sent anywhere from here.
        super.onNewToken(token);
        AppLog.info("MyFirebaseMessagingService","New Token received");
        String deviceToken = token;
        AppGlobals.getInstance().setFcmToken(deviceToken);

    }

    private void sendRefreshBroadcast() {
        // Explicit broadcast addressed to RefreshReceiver inside this app.
        Intent intent = new Intent(this, RefreshReceiver.class);
        sendBroadcast(intent);
    }
}
