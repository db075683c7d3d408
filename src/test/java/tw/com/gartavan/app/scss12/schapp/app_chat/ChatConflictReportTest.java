package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatAiAnalyzeSheetActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatManagerStatisticActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatRoomActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The school admin, who holds the conflict permission, opens a room's AI conflict report: it tells of the
 * room's flagged messages of the period picked, a period without conflicts says so, and marking them
 * resolved sends the flagged messages' status.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatConflictReportTest {
    private static boolean shows(AppDriver app, String part) {
        return app.texts().stream().anyMatch(t -> t.contains(part));
    }

    @Test
    public void adminReadsTheReportAndMarksTheConflictResolved() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        app.row("一年甲班");
        app.row("101 2 林小華");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        app.tap("linear_ai_analyze");
        assertEquals(app.describe(), AppChatAiAnalyzeSheetActivity.class, app.current().getClass());
        // The sheet starts on the last 3 days: two of the room's flagged messages were sent then.
        assertTrue(app.describe(), shows(app, "近3天內有2則訊息被標記為衝突"));
        assertTrue(app.describe(), shows(app, "「老師根本不關心孩子」、「為什麼又沒有通知家長」"));
        assertFalse(app.describe(), shows(app, "作業太多了"));

        app.tap("tv_within7Days");
        assertTrue(app.describe(), shows(app, "近7天內有3則訊息被標記為衝突"));
        assertTrue(app.describe(), shows(app, "衝突核心：「作業太多了，孩子每天寫到半夜」"));
        assertTrue(app.describe(), shows(app, "事件主角：林小華媽媽、陳大文老師"));

        app.tap("tv_resolved_conflict").tap("tv_confirm");
        assertTrue(app.describe(), app.texts().contains("已更新 3 筆衝突訊息"));
        Map<String, Object> flagged = AppDriver.server().rows("message/list").stream()
                .filter(m -> "msg-0201".equals(m.get("messageUuid"))).findFirst().get();
        assertEquals(flagged.toString(), "1", String.valueOf(flagged.get("sensitiveStatus")));

        // the room's report again: nothing left open
        app.tap("tv_within30Days");
        assertTrue(app.describe(), app.texts().contains("該期間內沒有衝突事件"));
    }

    /** A room without flagged messages has no report, whatever the period. */
    @Test
    public void aQuietRoomHasNoConflicts() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        app.row("一年甲班");
        app.row("101 1 王小明");
        app.tap("linear_ai_analyze");
        app.tap("tv_within30Days");
        assertTrue(app.describe(), app.texts().contains("該期間內沒有衝突事件"));
    }

    /** A room's conflict list lists its flagged messages; picking one closes the list at that message. */
    @Test
    public void adminPicksAConflictFromTheRoomsList() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        app.row("一年甲班");
        app.row("101 2 林小華");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        app.waitMillis(600);
        int inRoom = java.util.Collections.frequency(app.texts(), "我們來討論作業的份量");
        app.row("衝突清單");
        assertTrue(app.describe(), app.texts().contains("作業太多了，孩子每天寫到半夜"));
        assertTrue(app.describe(), app.texts().contains("為什麼又沒有通知家長"));
        assertEquals(app.describe(), inRoom, java.util.Collections.frequency(app.texts(), "我們來討論作業的份量"));
        app.row("老師根本不關心孩子");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("老師根本不關心孩子"));
    }

    /** The admin's statistics count the week's messages and conflicts of the school's rooms, by grade and then by class. */
    @Test
    public void adminReadsTheWeeksStatistics() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("校園聊天");
        app.row("統計");
        assertEquals(app.describe(), AppChatManagerStatisticActivity.class, app.current().getClass());
        assertEquals("4", text(app, R.id.tv_total_count));
        assertEquals("3", text(app, R.id.tv_conflict_count));
        assertEquals("0", text(app, R.id.tv_resolve_count));
        // each total is labelled in its box
        assertTrue(app.describe(), app.texts().contains("衝突") && app.texts().contains("已解決"));
        app.row("一年級");
        assertEquals(app.describe(), AppChatManagerStatisticActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一年甲班"));
        assertEquals("3", text(app, R.id.tv_conflict_count));
        // and by room: a room named by its student's seat and name
        app.row("一年甲班");
        assertTrue(app.describe(), app.texts().contains("一年甲班 1號 王小明"));
    }

    private static String text(AppDriver app, int id) {
        return ((android.widget.TextView) app.current().findViewById(id)).getText().toString();
    }

    /** Without the permission a room has no report entry and no conflict list. */
    @Test
    public void withoutThePermissionARoomHasNoReport() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        assertFalse(app.current().findViewById(R.id.linear_ai_analyze).isShown());
        assertFalse(app.describe(), app.texts().contains("衝突清單"));
    }
}
