/*
 * Robolectric tests of the 修繕通報 module, driven through AppDriver. A teacher files a request, and a
 * teacher at another school files one at a place of that school. An empty request is refused with
 * a toast, and a reply is stored on the existing request; the checks read the server's
 * maintain_detail2 table.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;

/** Repair requests: a teacher follows the list and files a new one. */
@RunWith(RobolectricTestRunner.class)
public class RepairRequestTest {
    @Test
    public void teacherFilesARepairRequest() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER).openModule("修繕通報");
        assertEquals(app.describe(), MaintainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("電燈不亮")));

        app.row("我要報修").type("et_maintain_content", "窗戶關不起來").row("儲存");
        List<Map<String, Object>> rows = AppDriver.server().rows("maintain_detail2");
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals("窗戶關不起來", rows.get(1).get("content"));
        // No place was picked, so the row carries lib_no A01 and, as a new request, status 01.
        assertEquals("A01", rows.get(1).get("lib_no"));
        assertEquals("01", rows.get(1).get("status"));
    }

    /** 海濱國中's teacher files one at a place of her own school. */
    @Test
    public void anotherSchoolsTeacherFilesARepairRequest() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("修繕通報").row("我要報修").type("et_maintain_content", "黑板鬆脫").row("儲存");
        Map<String, Object> filed = AppDriver.server().rows("maintain_detail2").stream().filter(r -> "黑板鬆脫".equals(r.get("content"))).findFirst().get();
        // The row is found by its content, and its schno must be 014609, the signed-in teacher's
        // school rather than the first school's.
        assertEquals(filed.toString(), "014609", filed.get("schno"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("八年甲班教室")));
    }

    @Test
    public void aRequestNeedsItsContent() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("修繕通報");
        app.row("我要報修").row("儲存");
        // Saving with no content is refused by a toast, read from Robolectric's latest toast, and
        // the table keeps its one row.
        assertEquals("請選擇地點並輸入報修內容", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppDriver.server().rows("maintain_detail2").size());
    }

    @Test
    public void staffRepliesToARequest() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER).openModule("修繕通報");
        // The list row is opened by its full text, taken from the first shown text that contains
        // 電燈不亮.
        app.row(app.texts().stream().filter(t -> t.contains("電燈不亮")).findFirst().get());
        app.type("et_maintain_reply", "已更換燈管").tap("tv_maintain_reply_submit");
        Map<String, Object> replied = AppDriver.server().rows("maintain_detail2").get(0);
        assertEquals(replied.toString(), "已更換燈管", replied.get("reply"));
        // The reply is written into the first row and adds no new row.
        assertEquals(1, AppDriver.server().rows("maintain_detail2").size());
    }
}
