/*
 * Robolectric tests of the 班級經營 message board, driven through AppDriver. A parent picks a teacher
 * and writes, and a parent of another school or class sees only their own teachers and messages. A
 * teacher answers a pending message inline in its list, and each test checks both the screen and
 * the rows of the server's msg table.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMsgActivity;

/** Parent messages to teachers, and the teacher's reply. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void parentWritesToATeacher() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_msg").tap("card_add");
        app.tap("tv_top_right");
        // Sending with no recipient chosen shows this prompt in a dialog that button1 closes.
        assertTrue(app.describe(), app.texts().contains("請選擇留言對象"));
        app.tap("button1");

        app.row("陳大文").type("edit_cnt", "孩子今天咳嗽，請多留意").tap("tv_top_right");
        List<Map<String, Object>> msgs = AppDriver.server().rows("msg");
        // Two rows means the send appended one row after the message already there, so get(1) is
        // the new one.
        assertEquals(msgs.toString(), 2, msgs.size());
        Map<String, Object> sent = msgs.get(1);
        assertEquals(msgs.toString(), "孩子今天咳嗽，請多留意", sent.get("cnt"));
        assertEquals("1001", sent.get("rec_idno"));
        // The student's name, number and class come from the signed-in parent's child, not from
        // the form.
        assertEquals("王小明", sent.get("stdname"));
        assertEquals("1130001", sent.get("std_idno"));
        assertEquals("101", sent.get("clsno"));
        assertEquals(app.describe(), CommMsgActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("一年甲班")));
    }

    /** 海濱國小's parent writes to the child's own teacher (林志豪), none of 青山國小's. */
    @Test
    public void anotherSchoolsParentWritesToTheChildsTeacher() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("班級經營");
        app.tap("linear_header_msg").tap("card_add");
        assertFalse(app.describe(), app.texts().contains("陳大文"));
        app.row("林志豪").type("edit_cnt", "明天會晚到").tap("tv_top_right");
        List<Map<String, Object>> msgs = AppDriver.server().rows("msg");
        assertEquals(msgs.toString(), "3001", msgs.get(msgs.size() - 1).get("rec_idno"));
        assertTrue("his own message is listed: " + app.describe(), app.texts().contains("明天會晚到"));

        // Signing out goes through the menu, which is given 700 ms to open before 登出 is picked and
        // then confirmed.
        app.back().back().tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        app.openModule("班級經營").tap("linear_header_msg").type("et_msg_reply", "好的").tap("tv_msg_send");
        // There are still two rows, because the reply fills reply_cnt of the parent's row instead
        // of adding one.
        assertEquals(msgs.toString(), 2, msgs.size());
        assertEquals("好的", msgs.get(1).get("reply_cnt"));
    }

    /** Another class's parent reads none of this parent's messages, nor that class's lessons. */
    @Test
    public void anotherParentReadsNoneOfTheseMessages() {
        AppDriver app = AppDriver.signedIn(new String[] {"parent02", "parent123"});
        app.openModule("班級經營");
        // 注音符號 is a lesson of the other class, so it must not appear on this parent's 班級經營 screen.
        assertFalse(app.describe(), app.texts().contains("注音符號"));
        app.tap("linear_header_msg");
        assertFalse(app.describe(), app.texts().contains("明天請假看牙醫"));
    }

    @Test
    public void teacherRepliesInline() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        // A message nobody has answered yet must be absent from the 已回覆 tab and present under 待回覆.
        app.tap("linear_header_msg").row("已回覆");
        assertFalse("not answered yet: " + app.describe(), app.texts().contains("明天請假看牙醫"));
        app.row("待回覆").type("et_msg_reply", "好的，會請校護看看").tap("tv_msg_send");
        assertEquals(AppDriver.server().rows("msg").toString(), "好的，會請校護看看", AppDriver.server().rows("msg").get(0).get("reply_cnt"));
        // Once answered, the message leaves the pending tab and reappears, with its answer, under
        // 已回覆.
        assertFalse("answered, it leaves 待回覆: " + app.describe(), app.texts().contains("明天請假看牙醫"));
        app.row("已回覆");
        assertTrue(app.describe(), app.texts().contains("明天請假看牙醫") && app.texts().contains("好的，會請校護看看"));
    }
}
