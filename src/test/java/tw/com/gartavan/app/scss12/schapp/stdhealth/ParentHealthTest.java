package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity;

@RunWith(RobolectricTestRunner.class)
public class ParentHealthTest {
    /** A parent's 學生健康 opens the child's health record (not the staff class grid), and its visit detail. */
    @Test
    public void theParentOpensTheChildsHealthRecordAndItsVisits() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("學生健康");
        assertEquals(app.describe(), HealthRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王小明"));
        // Today's visits and the semester's visits of the health-centre summary.
        assertEquals("1", text(app, R.id.tv_stdhealth_today_data));
        assertEquals("2", text(app, R.id.tv_stdhealth_sesem_data));
        assertTrue(app.describe(), app.texts().contains("124.0"));
        // the tips area (songs, videos, sport, drink) is for county builds: this build hides it, as the screen means
        assertFalse(app.describe(), app.texts().contains("飲水"));
        app.tap("linear_stdhealth");
        assertEquals(app.describe(), HealthRecordInfoActivity.class, app.current().getClass());
        // no visit of the child's asks the parent to take it home, so no such notice shows
        assertFalse(app.describe(), app.texts().contains("護理師通知家長帶回，點此確認接回並填寫到校時間"));
        // this term's row (一年級: two visits, both 內科) opens onto the visits themselves, one on the term's first day
        String term = "一" + ("1".equals(AppDriver.SESEM) ? "上" : "下");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of(term, "2", "0")));
        app.row(term);
        assertTrue(app.describe(), app.texts().contains("噁心嘔吐"));
        java.time.LocalDate first = "1".equals(AppDriver.SESEM)
                ? java.time.LocalDate.of(Integer.parseInt(AppDriver.SEYEAR) + 1911, 8, 1)
                : java.time.LocalDate.of(Integer.parseInt(AppDriver.SEYEAR) + 1912, 2, 1);
        assertTrue(app.describe(), app.texts().contains(String.format("%d-%s(%c)09:30", first.getYear() - 1911,
                first.format(java.time.format.DateTimeFormatter.ofPattern("MM-dd")), "日一二三四五六".charAt(first.getDayOfWeek().getValue() % 7))));
    }

    /** The parent's 體適能: the child's fitness tests of the term (the school's records), on the record and in its own view. */
    @Test
    public void theParentSeesTheChildsFitnessTests() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("學生健康");
        assertTrue(app.describe(), app.texts().contains("立定跳遠：118公分 銀牌"));
        app.row("體適能");
        assertEquals(app.describe(), HealthRecordInfoActivity.class, app.current().getClass());
        // the term's card shows opened, its tests listed
        String term = "一" + ("1".equals(AppDriver.SESEM) ? "上" : "下");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of(term, "立定跳遠：118公分 銀牌")));
    }

    /** The parent's 健康檢查: the screening's overall result, and each part named with its result. */
    @Test
    public void theParentSeesTheChildsHealthCheck() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("學生健康");
        app.row("健康檢查");
        assertEquals(app.describe(), HealthRecordInfoActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("綜合評估：無異狀"));
        assertEquals("眼睛", text(app, R.id.tv_eye));
        assertEquals("正常", text(app, R.id.tv_eye_status));
        assertEquals("X光檢查", text(app, R.id.tv_xray_title));
    }

    private static String text(AppDriver app, int id) {
        return String.valueOf(((TextView) app.current().findViewById(id)).getText());
    }

    /** The nurse's reply to a visit, sent to the parent (平安箱), is the parent's message; it opens the child's visits (StdRecordActivity), where the parent signs. */
    @Test
    public void theParentSignsAVisitFromItsMessage() throws Exception {
        AppDriver nurse = AppDriver.signedIn(HealthCentreTest.NURSE);
        nurse.openModule("學生健康").tap("registerBtn");
        nurse.tap("tv_class").row("一年甲班");
        nurse.tap("tv_student").row("1 王小明");
        nurse.row("頭痛").row("送出");
        // the closed visits hidden, the new one is the list's last: the nurse swipes down to it
        nurse.row("已結案 1");
        nurse.current().findViewById(R.id.recyclerView1).scrollBy(0, 2000);
        nurse.settle().row("一年甲班 1號 王小明 內科");
        nurse.tap("replyCheckBox2").row("結案並發送");
        nurse.back().tap("menuBtn").waitMillis(700).row("登出");
        nurse.row("確定");

        // the parent signs in on the same phone
        AppDriver app = nurse.signIn("青山縣", "青山市", "青山國小", AppDriver.PARENT[0], AppDriver.PARENT[1], null);
        app.openModule("訊息中心");
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.matches(java.time.LocalDate.now() + " \\d\\d:\\d\\d .*到健康中心")));
        app.row("健康中心通知");
        app.tap("actionText");
        assertEquals(app.describe(), StdRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("噁心嘔吐"));
        app.row("簽閱");
        assertTrue(app.describe(), app.texts().contains("已簽"));
    }
}
