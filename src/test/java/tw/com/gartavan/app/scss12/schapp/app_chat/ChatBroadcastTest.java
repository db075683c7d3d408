package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatBroadcastActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatRoomActivity;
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
        return openBroadcast(AppDriver.signedIn(AppDriver.TEACHER));
    }

    private static AppDriver openBroadcast(AppDriver app) {
        app.openModule("校園聊天");
        lastIcon(app.current().findViewById(R.id.modeltopLayout), null).performClick();
        app.settle();
        assertEquals(app.describe(), AppChatBroadcastActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void teacherBroadcastsToAllRooms() {
        AppDriver app = openBroadcast();
        // each row shows its room's name beside its checkbox
        assertTrue(app.describe(), app.seen("101 1 王小明") && app.seen("101 2 林小華"));
        app.tap("checkbox_all_select");
        assertTrue(app.describe(), app.texts().contains("選擇群發目標(2)"));
        // unticking one room leaves the other picked
        app.tap("checkbox");
        assertTrue(app.describe(), app.texts().contains("選擇群發目標(1)"));
        app.tap("checkbox");
        app.type("et_message", "明天停課一天").tap("img_send");

        assertTrue(app.describe(), app.texts().contains("訊息已發送"));
        app.back();
        // each room picked got the message from the teacher, sent now: it is the rooms' latest message
        app.back();
        app.waitMillis(600);
        assertEquals(app.describe(), AppChatMainActivity.class, app.current().getClass());
        assertEquals(app.describe(), 2, app.texts().stream().filter("明天停課一天"::equals).count());
        app.row("101 2 林小華");
        app.waitMillis(600);
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("明天停課一天"));
        assertTrue(app.describe(), app.texts().contains("為什麼又沒有通知家長"));
    }

    /** 綠水國小's teacher, a member of no room, is offered none of 青山國小's rooms, and a broadcast needs one. */
    @Test
    public void aBroadcastNeedsARoom() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("我知道了")) app.tap("confirmBtn"); // the school's unread announcement
        openBroadcast(app);
        assertTrue(app.describe(), app.texts().contains("選擇群發目標(0)") && !app.texts().contains("101 1 王小明"));
        app.type("et_message", "明天停課一天").tap("img_send");
        assertTrue(app.describe(), app.texts().contains("未選取聊天室"));
        assertTrue(AppDriver.server().rows("message").isEmpty());
    }
}
