package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.awardmgt.AwardmgtDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class ScholarshipTest {

    /** A homeroom teacher sees the scholarships, the class's applications and the award records. */
    @Test
    public void teacherSeesListsOfEachTab() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("獎學金");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("清寒優秀學生獎學金"));
        assertTrue(texts, texts.contains("導師推薦"));

        app.waitMillis(600);
        app.row("申請情形");
        texts = app.texts().toString();
        assertTrue(texts, texts.contains("一年甲班 1號 王小明"));
        assertTrue(texts, texts.contains("待審核"));

        app.waitMillis(600);
        app.row("獲獎紀錄");
        texts = app.texts().toString();
        assertTrue(texts, texts.contains("一年甲班 2號 林小華"));
        assertTrue(texts, texts.contains("$8,000"));
    }

    /** A parent's 我的獎學金 tab lists the child's applications with status and cash. */
    @Test
    public void parentSeesChildApplications() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("獎學金");
        app.waitMillis(600);
        app.row("我的獎學金");

        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("熱心服務獎學金"));
        assertTrue(texts, texts.contains("已獲獎"));
    }

    /** A parent of another school (海濱國小) sees none of 青山國小's scholarships, and 我的獎學金 is the own child's: none. */
    @Test
    public void anotherSchoolsParentSeesItsOwn() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("獎學金");
        assertFalse(app.describe(), app.texts().contains("熱心服務獎學金"));
        app.waitMillis(600);
        app.row("我的獎學金");
        assertTrue(app.describe(), app.texts().contains("一年甲班 1號 吳小安"));
        assertFalse(app.describe(), app.texts().contains("熱心服務獎學金"));
    }

    /** A parent opens a scholarship that parents apply for: its details and the apply button show. */
    @Test
    public void parentOpensDetailWithApplyButton() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("獎學金");
        app.waitMillis(600);
        app.row("熱心服務獎學金");

        assertEquals(AwardmgtDetailActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("青山家長會"));
        assertTrue(texts, texts.contains("服務時數10小時以上"));
        assertTrue(texts, texts.contains("3000"));
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.topApplyBtn).getVisibility());
    }

    /** A homeroom teacher gets no button on a scholarship that parents apply for. */
    @Test
    public void teacherGetsNoButtonOnParentApplication() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("獎學金");
        app.waitMillis(600);
        app.row("熱心服務獎學金");

        assertTrue(app.texts().toString(), app.texts().contains("青山家長會"));
        assertEquals(View.GONE, app.current().findViewById(R.id.topApplyBtn).getVisibility());
    }

    /** A parent applies for a scholarship: the success dialog shows, and 我的獎學金 lists the application awaiting review, untagged. */
    @Test
    public void parentApplies() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("獎學金");
        app.waitMillis(600);
        app.row("熱心服務獎學金");
        app.tap("topApplyBtn");
        app.tap("confirmApplyBtn");

        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.registrationCompleteLayout).isShown());
        app.back();
        app.back();
        app.waitMillis(600);
        app.row("我的獎學金");
        app.waitMillis(600);

        // only the teacher's recommendation (ap-1) has the 導師推薦 tag, not the parent's applications
        List<String> texts = app.texts();
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "導師推薦"));
        app.current().findViewById(R.id.myScholarshipRecyclerView).scrollBy(0, 4000);
        app.settle();
        // last, after the seed's award of it, the new application, awaiting review like the seed's other one
        texts = app.texts();
        assertEquals(texts.toString(), "待審核", texts.get(texts.lastIndexOf("熱心服務獎學金") - 1));
        assertFalse(texts.toString(), texts.contains("導師推薦"));
    }

    /**
     * A homeroom teacher sends the award's recommendations again, with 王小明 unticked (the screen opens with the
     * class's recommended students ticked) and 李小芸 ticked: the sent set replaces them, so 申請情形 lists the award
     * for 林小華 and 李小芸. The class is the teacher's school's (not 吳小安 of another school's 一年甲班).
     */
    @Test
    public void teacherRecommendsStudent() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("獎學金");
        app.waitMillis(600);
        app.row("清寒優秀學生獎學金");
        app.tap("topApplyBtn");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("吳小安"));
        tickRow(app.current().findViewById(R.id.awardRecyclerView), "王小明");
        app.current().findViewById(R.id.awardRecyclerView).scrollBy(0, 2000);
        app.settle();
        tickRow(app.current().findViewById(R.id.awardRecyclerView), "李小芸");
        app.tap("recommendApplyBtn");

        assertEquals("推薦成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("web-awardmgt/apply").stream().anyMatch(a -> "std-uuid-S1130006".equals(a.get("std_uuid"))));
        app.back();
        app.waitMillis(600);
        app.row("申請情形");
        List<String> texts = app.texts();
        assertEquals(texts.toString(), 2, Collections.frequency(texts, "清寒優秀學生獎學金"));
        assertEquals(texts.toString(), "一年甲班 2號 林小華", texts.get(texts.indexOf("清寒優秀學生獎學金") + 1));
        assertEquals(texts.toString(), "一年甲班 3號 李小芸", texts.get(texts.lastIndexOf("清寒優秀學生獎學金") + 1));
    }

    /** Another school's tutor (teacher03, 海濱國小) has his class as the sign-in gives it: he recommends his pupil for his school's scholarship. */
    @Test
    public void anotherSchoolsTutorRecommendsHisPupil() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        app.openModule("獎學金");
        assertFalse(app.describe(), app.texts().contains("清寒優秀學生獎學金"));
        app.waitMillis(600);
        app.row("海濱學業進步獎學金");
        app.tap("topApplyBtn");
        app.waitMillis(600);
        tickRow(app.current().findViewById(R.id.awardRecyclerView), "吳小安");
        app.tap("recommendApplyBtn");
        assertEquals("推薦成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("web-awardmgt/apply").stream().anyMatch(a -> "std-uuid-S1460001".equals(a.get("std_uuid")) && "aw-3".equals(a.get("award_uuid"))));
    }

    /** 海濱國中's tutor recommends his pupil for his school's own scholarship. */
    @Test
    public void juniorHighTutorRecommendsHisPupil() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("獎學金").waitMillis(600);
        app.row("海濱國中服務楷模獎學金").tap("topApplyBtn").waitMillis(600);
        tickRow(app.current().findViewById(R.id.awardRecyclerView), "蔡明哲");
        app.tap("recommendApplyBtn");
        assertEquals("推薦成功", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the check box of the list row that shows this text. */
    private static void tickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                find(row, null).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The text view showing this text, or (text null) the row's check box. */
    private static View find(View v, String text) {
        if (text == null ? v instanceof CheckBox : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
