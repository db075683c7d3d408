package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class HealthCentreTest {
    private AppDriver app;

    static final String[] NURSE = {"nurse01", "nurse123"};

    /** The seed's visit of this id. */
    static Map<String, Object> visit(int id) {
        return AppDriver.server().rows("health_acc").stream().filter(r -> String.valueOf(id).equals(String.valueOf(r.get("id")))).findFirst().orElseThrow();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void theNurseSeesTodaysVisitsByStatus() {
        app = AppDriver.signedIn(NURSE);
        app.openModule("學生健康");
        assertTrue(app.describe(), app.texts().contains("待處理 2"));
        assertTrue(app.describe(), app.texts().contains("已結案 1"));
        // no one was notified of the day's visits, so no one's read state shows
        assertFalse(app.describe(), app.texts().contains("未讀"));
        // 王小明's visit (the list's last) opens as his: a boy's, as the register gives it
        app.current().findViewById(R.id.recyclerView1).scrollBy(0, 4000);
        app.settle().row("一年甲班 1號 王小明 內科");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("王小明", "男")));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void theNurseClosesAVisitWithHerReply() {
        app = AppDriver.signedIn(NURSE);
        app.openModule("學生健康");
        // The status light hides the closed visits; the waiting visit's row (its place) opens the reply.
        app.row("已結案 1");
        app.row("遊戲運動器材");
        // the reply names whom it notifies, the school's team leader and director by their titles
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("通知家長", "通知導師", "通知組長", "請家長特別留意",
                "衛生組長：未設定發送", "學務主任：未設定發送")));
        // the symptoms are changed in a dialog that says how to leave it
        app.tap("innerEditButton");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("取消", "確定")));
        app.row("取消");
        // the tutor is notified (the parent not): the visit keeps that notice and its time, and the tutor has the message
        app.tap("replyCheckBox3");
        app.row("結案並發送");
        Map<String, Object> row = visit(2);
        assertTrue(String.valueOf(row), "1".equals(String.valueOf(row.get("status"))));
        assertEquals(String.valueOf(row), "1", String.valueOf(row.get("tea_noti")));
        assertTrue(String.valueOf(row), AppDriver.server().rows("appmessage").stream().anyMatch(m -> "TEST-T001".equals(m.get("recipient")) && "林小華到健康中心".equals(m.get("body"))));
        // the closed visits shown again, its row shows the tutor's read state (unread), not the parent's
        app.row("已結案 2");
        assertEquals(app.describe(), 1, app.texts().stream().filter("未讀"::equals).count());
        // drawn under the visit's own name
        android.view.View visitRow = ((androidx.recyclerview.widget.RecyclerView) app.current().findViewById(R.id.recyclerView1)).getChildAt(0);
        int[] name = new int[2], read = new int[2];
        visitRow.findViewById(R.id.tv_name).getLocationInWindow(name);
        visitRow.findViewById(R.id.tv_tea_read).getLocationInWindow(read);
        assertTrue(app.describe(), read[1] > name[1]);
    }

    /** 暫存 keeps the reply as a draft (status 3): the visit counts under 暫存, not 已結案. */
    @Test
    public void theNurseSavesADraftReply() {
        app = AppDriver.signedIn(NURSE);
        app.openModule("學生健康");
        app.row("已結案 1");
        app.row("遊戲運動器材");
        app.row("暫存");
        assertEquals("3", String.valueOf(visit(2).get("status")));
        assertTrue(app.describe(), app.texts().contains("暫存 1"));
        assertTrue(app.describe(), app.texts().contains("已結案 1"));
    }

    /** A pupil resting in the health centre (the seed's 陳小美 till 10:00) is let go: the rest ends at the time chosen. */
    @Test
    public void theNurseEndsAPupilsRest() {
        app = AppDriver.signedIn(NURSE);
        app.openModule("學生健康");
        // 陳小美's visit is the list's last: the nurse swipes down to it
        app.current().findViewById(R.id.recyclerView1).scrollBy(0, 2000);
        app.settle();
        assertTrue(app.describe(), app.texts().contains("預計於 10:00 離開健康中心"));
        app.row("結束休息");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("確定以下列離開時間結束學生 陳小美的休息觀察狀態？", "取消", "確定")));
        app.row("確定");
        assertEquals("2", String.valueOf(visit(3).get("rest_status")));
        app.waitMillis(600);
        app.current().findViewById(R.id.recyclerView1).scrollBy(0, 2000);
        app.settle();
        assertTrue(app.describe(), app.texts().contains("於 10:00 離開健康中心"));
    }

    /** A visit with fever is not closed until the nurse records a temperature. */
    @Test
    public void aFeverVisitIsNotClosedWithoutATemperature() {
        app = AppDriver.signedIn(NURSE);
        app.openModule("學生健康");
        app.row("已結案 1");
        app.row("普通教室");
        app.row("結案");
        assertEquals("學生有填寫發燒，請選擇體溫。", ShadowToast.getTextOfLatestToast());
        assertEquals("0", String.valueOf(visit(3).get("status")));
    }
}
