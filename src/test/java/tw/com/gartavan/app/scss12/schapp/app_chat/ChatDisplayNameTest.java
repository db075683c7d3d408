package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatPersonalProfileActivity;

/** A parent without a display name sets one before the rooms are shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatDisplayNameTest {
    @Test
    public void parentSetsADisplayNameFirst() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園聊天");
        assertTrue(app.describe(), app.texts().contains("請先設定顯示名稱才能使用聊天室"));
        app.row("確定");
        assertEquals(app.describe(), AppChatPersonalProfileActivity.class, app.current().getClass());

        // An empty name is refused.
        app.row("儲存");
        assertTrue(app.describe(), app.texts().contains("請輸入顯示名稱"));
        app.back();

        app.type("et_name", "  王小明爸爸 ").row("儲存");
        List<Map<String, Object>> profiles = AppDriver.server().rows("profile");
        assertEquals(profiles.toString(), "王小明爸爸", profiles.get(profiles.size() - 1).get("name"));
        assertEquals(app.describe(), AppChatMainActivity.class, app.current().getClass());

        // Next time the chat opens with that name and no prompt.
        app.back();
        app.openModule("校園聊天");
        assertTrue(app.describe(), app.texts().contains("王小明爸爸"));
        // his child's room only: 林小華's room is not his
        assertTrue(app.describe(), app.texts().contains("101 1 王小明"));
        assertFalse(app.describe(), app.texts().contains("101 2 林小華"));
    }
}
