package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;

/** The chat home lists the teacher's rooms of the current school year with their latest message. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomListTest {
    @Test
    public void teacherSeesTheRoomsOfTheSchoolYear() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        assertEquals(app.describe(), AppChatMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains(AppDriver.SEYEAR + "學年"));
        assertTrue(app.describe(), app.texts().contains("101 1 王小明"));
        assertTrue(app.describe(), app.texts().contains("明天記得帶水壺"));
        assertTrue(app.describe(), app.texts().contains("101 2 林小華"));
    }
}
