package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatBroadcastActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** A teacher sends one message to several rooms at once. */
@RunWith(RobolectricTestRunner.class)
public class ChatBroadcastTest {
    /** The last icon button of the title bar (the broadcast button of a teacher). */
    private static ImageView lastIcon(View v, ImageView found) {
        if (v instanceof ImageView && v.hasOnClickListeners() && v.isShown()) found = (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = lastIcon(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    private static AppDriver openBroadcast() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        lastIcon(app.current().findViewById(R.id.modeltopLayout), null).performClick();
        app.settle();
        assertEquals(app.describe(), AppChatBroadcastActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void teacherBroadcastsToAllRooms() {
        AppDriver app = openBroadcast();
        assertTrue(app.describe(), app.texts().contains("101 2 林小華"));
        app.tap("checkbox_all_select");
        assertTrue(app.describe(), app.texts().contains("選擇群發目標(2)"));
        app.type("et_message", "明天停課一天").tap("img_send");

        assertTrue(app.describe(), app.texts().contains("訊息已發送"));
        List<Map<String, Object>> sent = AppDriver.server().rows("message");
        Map<String, Object> last = sent.get(sent.size() - 1);
        assertEquals(sent.toString(), "明天停課一天", last.get("content"));
        assertTrue(sent.toString(), String.valueOf(last.get("chatUuids")).contains("chat-0001"));
        assertTrue(sent.toString(), String.valueOf(last.get("chatUuids")).contains("chat-0002"));
    }

    @Test
    public void aBroadcastNeedsARoom() {
        AppDriver app = openBroadcast();
        app.type("et_message", "明天停課一天").tap("img_send");
        assertTrue(app.describe(), app.texts().contains("未選取聊天室"));
        assertTrue(AppDriver.server().rows("message").isEmpty());
    }
}
