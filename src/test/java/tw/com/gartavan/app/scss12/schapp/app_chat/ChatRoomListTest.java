package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The chat home lists the caller's own rooms of the current school year with their latest message and how
 * many of the others' messages the caller has not read.
 */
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
        assertTrue(app.describe(), app.texts().contains("為什麼又沒有通知家長"));
        assertEquals("1", unread(app, "101 1 王小明"));
        assertEquals("3", unread(app, "101 2 林小華"));

        // reading the room leaves nothing unread there
        app.row("101 2 林小華");
        app.waitMillis(600);
        app.back();
        app.waitMillis(600);
        assertEquals("", unread(app, "101 2 林小華"));
        assertEquals("1", unread(app, "101 1 王小明"));
    }

    /** 海濱國中's tutor has no room yet: 更新聊天室 offers his class, and picking it makes a room for each of its students. */
    @Test
    public void aTutorMakesHisClasssRooms() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("校園聊天");
        assertFalse(app.describe(), app.texts().contains("801 1 蔡明哲"));
        // the list opens with its picker of classes without rooms (a filter), which he closes
        app.row("取消").row("更新聊天室").row("八年甲班 導師");
        app.until(() -> app.texts().contains("801 2 何雅婷"));
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("801 1 蔡明哲", "801 2 何雅婷")));
    }

    /** The unread badge of the room row showing this name ("" when it shows none). */
    static String unread(AppDriver app, String room) {
        View row = rowOf(app.current().getWindow().getDecorView(), room);
        if (row == null) throw new IllegalStateException("no room " + room + " on " + app.describe());
        TextView count = row.findViewById(R.id.tv_message_count);
        return count.isShown() ? count.getText().toString() : "";
    }

    private static View rowOf(View v, String room) {
        if (v instanceof ViewGroup && v.findViewById(R.id.tv_message_count) != null && v.findViewById(R.id.tv_message_count) != v
                && v.findViewById(R.id.tv_info) instanceof TextView && room.contentEquals(((TextView) v.findViewById(R.id.tv_info)).getText())
                && v.getParent() instanceof androidx.recyclerview.widget.RecyclerView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) v).getChildAt(i), room);
                if (found != null) return found;
            }
        }
        return null;
    }
}
