/*
 * Drives a data push through the app's Firebase messaging service under Robolectric and follows
 * the posted notification back into the app. The push's data names the message-hub module, its
 * main action and a message id. The test reads the single notification the service posts from the
 * shadow NotificationManager and opens that notification's saved intent in the signed-in app. It
 * then checks which screen and which text the intent leads to.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.MyFirebaseMessagingService;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PushRouteTest {

    /** The push of the seed's message shows a notification; tapping it opens that message. */
    @Test
    public void tappedPushOpensItsMessage() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, String> data = new HashMap<>();
        data.put("module", "web-msg_hub");
        data.put("action", "main");
        data.put("messageid", "7001");
        data.put("title", "校慶通知");
        data.put("body", "明日校慶");
        // setupService creates the service and runs its onCreate, so onMessageReceived runs with a
        // context it can post the notification from.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage("push", data, new RemoteMessage.Notification("校慶通知", "明日校慶")));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected, so a push shown twice fails here.
        assertEquals(1, posted.size());
        // The pending intent is never fired: its saved Intent is read from the shadow and opened
        // directly, which is what a tap would deliver.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        app.open(tap);

        assertEquals(app.describe(), QualaTroDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("校慶通知"));
        // This text is longer than the push body 明日校慶, so the screen must be showing the stored
        // message for messageid 7001 rather than echoing the push.
        assertTrue(app.describe(), app.texts().contains("明日校慶，請準時到校。"));
    }
}
