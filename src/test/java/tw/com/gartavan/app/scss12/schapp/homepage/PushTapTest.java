package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTapTest {

    @Test
    public void tappingAPushMarksTheMessageReadAndOpensIt() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", 5);
        message.put("sms_title", "家長申請綁定");
        message.put("is_read", "0");
        AppDriver.server().rows("appmessage").add(message);

        Map<String, String> data = new LinkedHashMap<>();
        data.put("module", "web-stdbasicmgt");
        data.put("action", "detail");
        data.put("messageid", "5");
        data.put("title", "學籍管理");
        data.put("body", "家長申請綁定");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", data, new RemoteMessage.Notification("學籍管理", "家長申請綁定")));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(5);
        assertNotNull(posted);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        app.open(tap);
        // The homepage takes the tap, marks the message read and opens it.
        assertEquals(app.describe(), QualaTroDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("家長申請綁定"));
        assertEquals("100", String.valueOf(message.get("appid")));
    }
}
