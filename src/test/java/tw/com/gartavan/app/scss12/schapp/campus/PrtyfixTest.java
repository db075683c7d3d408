package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage.PrtyfixMain;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage.PrtyfixSetting;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class PrtyfixTest {

    /** School staff see their company role, the status tabs with counts and the cases. */
    @Test
    public void teacherSeesCaseList() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("團購修繕");

        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("青山資訊公司 (維修)"));
        assertTrue(texts, texts.contains("處理中"));
        assertTrue(texts, texts.contains("投影機無法開機"));
        assertTrue(texts, texts.contains("電腦教室"));
    }

    /**
     * A user who is no company's staff (the seed's principal) keeps the own school title, gets no case list, and the
     * settings button opens nothing.
     */
    @Test
    public void noStaffEntryShowsNoCompany() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);

        app.openModule("團購修繕");
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("青山國小校長"));
        assertFalse(texts, texts.contains("投影機無法開機"));

        app.tapIcon(R.drawable.icon_settings_w2);
        assertEquals(PrtyfixMain.class, app.current().getClass());
    }

    /** School staff file a new repair request from the add button; the stand-in stores it. */
    @Test
    public void teacherFilesNewRequest() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("團購修繕");
        app.waitMillis(600);
        app.tap("floatingActionButton");
        assertEquals(FixaplyNewActivity.class, app.current().getClass());

        app.type("eqipnameEdit", "單槍投影機");
        app.type("placeEdit", "三年甲班");
        app.type("memoEdit", "無法開機");
        app.tap("submitButton");

        assertEquals(PrtyfixMain.class, app.current().getClass());
        app.waitMillis(600);
        app.current().findViewById(R.id.layout2recyclerView).scrollBy(0, 2000);
        app.settle();
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("單槍投影機【】數量：1"));
        assertTrue(texts, texts.contains("無法開機"));
        // the tab's count is counted again: two cases in progress
        List<String> shown = app.texts();
        assertEquals("2", shown.get(shown.indexOf("處理中") + 1));
    }

    /** The company's staff switch to the finished tab: its cases, not those in progress, are listed. */
    @Test
    public void vendorSeesFinishedCases() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("團購修繕");
        app.waitMillis(600);
        app.row("已完修");

        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("電腦主機【PC-01】數量：2"));
        assertFalse(texts, texts.contains("投影機無法開機"));
    }

    /** A request without the problem description is refused before anything is sent: the list keeps its one case. */
    @Test
    public void requestWithoutDescriptionIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("團購修繕");
        app.waitMillis(600);
        app.tap("floatingActionButton");

        app.type("eqipnameEdit", "單槍投影機");
        app.type("placeEdit", "三年甲班");
        app.tap("submitButton");

        assertEquals("請填寫設備、地點與問題描述", ShadowToast.getTextOfLatestToast());
        assertEquals(FixaplyNewActivity.class, app.current().getClass());
        app.back();
        app.waitMillis(600);
        List<String> shown = app.texts();
        assertEquals(shown.toString(), "1", shown.get(shown.indexOf("處理中") + 1));
        assertFalse(shown.toString(), shown.toString().contains("單槍投影機【】"));
    }

    /** Tapping a case opens its details. */
    @Test
    public void caseRowOpensDetail() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("團購修繕");
        app.waitMillis(600);
        app.row("投影機無法開機");

        assertEquals(FixaplyDetailActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("案號：P1130001"));
        assertTrue(texts, texts.contains("設備：單槍投影機【EB-X05】數量：1"));
        assertTrue(texts, texts.contains("狀態：處理中"));
    }

    /** The settings button lists the company's staff with their roles. */
    @Test
    public void settingsListCompanyStaff() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("團購修繕");

        app.tapIcon(R.drawable.icon_settings_w2);

        assertEquals(PrtyfixSetting.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("陳大文"));
        assertTrue(texts, texts.contains("0912000001"));
        assertTrue(texts, texts.contains("維修"));
    }

    /** A keyword search on the case list lists only the cases that hold the keyword. */
    @Test
    public void keywordSearchNarrowsTheCaseList() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("團購修繕");
        app.waitMillis(600);
        app.tap("floatingActionButton");
        app.type("eqipnameEdit", "單槍投影機");
        app.type("placeEdit", "三年甲班");
        app.type("memoEdit", "燈泡不亮");
        app.tap("submitButton");
        app.waitMillis(600);

        app.tap("searchBtn");
        app.type("nameEdit", "燈泡");
        app.tap("confirmBtn");
        app.waitMillis(600);
        String texts = app.texts().toString();
        assertFalse(texts, texts.contains("投影機無法開機"));
        assertTrue(texts, texts.contains("燈泡不亮"));
    }
}
