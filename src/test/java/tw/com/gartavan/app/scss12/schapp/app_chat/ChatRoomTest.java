package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMemberListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatRoomActivity;

/** A room opened from the chat home shows its earlier messages and its members. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    @Test
    public void teacherOpensARoomAndReadsItsMessages() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("老師好，請問明天要帶什麼？"));
        // The list then moves to the newest message.
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("明天記得帶水壺"));
    }

    @Test
    public void theRoomHeaderLeadsToItsMembers() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明").row("101 1 王小明").tap("linear_info");
        assertEquals(app.describe(), AppChatMemberListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("成員(2)"));
        assertTrue(app.describe(), app.texts().contains("陳大文老師"));
        assertTrue(app.describe(), app.texts().contains("王小明爸爸"));
    }
}
