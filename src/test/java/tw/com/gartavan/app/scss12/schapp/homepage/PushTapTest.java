/*
 * Simulates tapping a push notification for seeded messages. tapPush builds an FCM data payload,
 * feeds it to a freshly created MyFirebaseMessagingService, takes the notification it posted and
 * opens that notification's saved intent through AppDriver. The tests then check which activity is
 * current and read the fake server's appmessage rows to confirm that the message's is_read became
 * 1 while other messages stay as they were.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTapTest {

    /** A push for the seed's message arrives (the phone's part) and the user taps its notification. */
    public static void tapPush(AppDriver app, int messageId, String module, String action, String title) {
        // A LinkedHashMap keeps the keys in insertion order, and messageid is sent as a string
        // because FCM data values are strings.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("module", module);
        data.put("action", action);
        data.put("messageid", String.valueOf(messageId));
        data.put("title", title);
        data.put("body", title);
        // Builds and creates the service through Robolectric, so it runs with an application
        // context and can post notifications.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", data, new RemoteMessage.Notification(title, title)));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The lookup uses the message id as the notification id, so the test relies on the service
        // posting under messageid. If it did not, the lookup returns null and the assertNotNull
        // below fails.
        Notification posted = shadowOf(manager).getNotification(messageId);
        assertNotNull(posted);
        // Opens the intent saved in the notification's PendingIntent, as a tap on the notification
        // would.
        app.open(shadowOf(posted.contentIntent).getSavedIntent());
    }

    private static Map<String, Object> message(int id) {
        for (Map<String, Object> row : AppDriver.server().rows("appmessage")) {
            // Compares both ids as strings, so a row whose id column is an Integer or a String
            // matches either way.
            if (String.valueOf(id).equals(String.valueOf(row.get("id")))) return row;
        }
        // A missing row fails the test with the id in its message instead of returning null.
        throw new AssertionError("no message " + id);
    }

    @Test
    public void aTappedPushOpensThatMessageAndMarksItRead() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        // Unread messages with actions wait in the seed: signing in opens none of them by itself.
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());

        // Message 52 is pushed under the web-msg_hub module with the main action.
        tapPush(app, 52, "web-msg_hub", "main", "期末考時程");
        assertEquals(app.describe(), QualaTroDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("期末考時程"));
        // The title of another seeded message must not show, so the screen holds only the pushed
        // message.
        assertFalse(app.describe(), app.texts().contains("校外教學行前通知"));
        // Sent today at 08:00: the screen shows the time of day.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("08:00")));
        // a plain message (no rawdata) has no file, link or action: no empty framed box or row shows for them
        for (int box : new int[]{tw.com.gartavan.app.scss12.yunlinschapp.R.id.fileLayout,
                tw.com.gartavan.app.scss12.yunlinschapp.R.id.linkLayout, tw.com.gartavan.app.scss12.yunlinschapp.R.id.actionLayout}) {
            // Each of these layouts must be hidden (not shown), not merely left empty.
            assertFalse(app.describe(), app.current().findViewById(box).isShown());
        }
        assertEquals("1", message(52).get("is_read"));
        // Message 51 stays unread, so opening one message marks only that message as read.
        assertEquals("0", message(51).get("is_read"));
    }

    @Test
    public void pushedModuleMessagesOpenTheirOwnScreens() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        // Each row holds the message id, module, action, title and the expected activity's simple
        // name. Only the love-clinic row has a sixth value, which is a text that must appear on
        // its screen.
        String[][] pushes = {
            {"53", "stdhealth", "detail", "健康檢查結果", "StdRecordActivity"},
            {"54", "web-health", "love_clinic", "愛心診所看診通知", "ClinicListActivity", "視力檢查結果通知單"},
            {"55", "web-annpush", "clublist", "社團公告", "LsnmgtAnnpushListActivity"},
            {"56", "web-stdbasicmgt", "detail", "家長申請綁定", "PSRegListActivity"},
        };
        for (String[] push : pushes) {
            tapPush(app, Integer.parseInt(push[0]), push[1], push[2], push[3]);
            // Compares simple class names as strings, so the table needs no imports of the four
            // activity classes.
            assertEquals(app.describe(), push[4], app.current().getClass().getSimpleName());
            // the love-clinic message names its student (revstdid): that student's notices show
            if (push.length > 5) assertTrue(app.describe(), app.texts().contains(push[5]));
            assertEquals("1", message(Integer.parseInt(push[0])).get("is_read"));
            // Goes back after each push so the next push starts from the screen before it.
            app.back();
        }
    }
}
