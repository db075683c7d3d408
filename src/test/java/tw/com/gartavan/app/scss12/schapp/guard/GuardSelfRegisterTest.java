/*
 * Robolectric tests that open the app through the guard link as a signed-in parent, fill in the
 * visitor form and check what the fake server stored under "web-guard/visitor". Each test starts
 * from one of the openFromLink overloads. Each overload builds the view intent, routes it to the
 * activity the package manager resolves, and asserts that GuardAddVisitorRest is on top. The
 * school number in the link decides which school's reasons, departments and hosts the form lists.
 * The count check in the first test expects the server to hold no other visitor rows when that
 * test starts.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppGlobals;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitorRest;

/**
 * Job 4 of the guard part: a visitor registers from the school's web link, which opens the app
 * (the link itself, yunlinschapp://guard?origin=…&uuid=…&schno=…, names the form).
 */
@RunWith(RobolectricTestRunner.class)
public class GuardSelfRegisterTest {

    /**
     * Uses school 090601, whose department 學務處 and host 李美玲 the first test picks.
     */
    private static AppDriver openFromLink() {
        return openFromLink("090601");
    }

    private static AppDriver openFromLink(String schno) {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        // The form's origin is the app's current target URL base; Uri.encode escapes its ':' and
        // '/' so it stays one query value inside the link.
        String origin = AppGlobals.getInstance().getTargetUrlBase();
        // the school's link: the app's scheme, host guard, the form's origin, uuid and school
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yunlinschapp://guard?origin=" + Uri.encode(origin) + "&uuid=gate-1&schno=" + schno))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // the system hands the link to the activity whose filter takes it
        link.setComponent(link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        app.open(link);
        // describe() is the failure message, so a wrong landing screen prints what the app shows
        // instead.
        assertEquals(app.describe(), GuardAddVisitorRest.class, app.current().getClass());
        return app;
    }

    @Test
    public void visitorRegistersFromTheWebLink() {
        AppDriver app = openFromLink();
        app.row("洽公");
        app.tap("deptRelative");
        app.row("學務處");
        app.tap("personRelative");
        app.row("校長 李美玲");
        app.type("nameEdit", "王志明");
        // The ID number is left blank, and the submission below still succeeds.
        app.type("idnoEdit", "");
        app.type("phoneEdit", "0912000003");
        app.tap("person_count_maxText");
        // The confirm button opens a dialog, and the 確定 row in that dialog sends the form.
        app.tap("confirmLinear");
        app.row("確定");

        assertTrue(app.describe(), app.texts().contains("訪客資料提交成功，請直接入校"));
        List<Map<String, Object>> visits = AppDriver.server().rows("web-guard/visitor");
        assertEquals(1, visits.size());
        assertEquals("王志明", visits.get(0).get("name"));
        assertEquals("090601", visits.get(0).get("schno"));
        // The chosen department is stored by its id (學務處 as D2), and the host row "校長 李美玲" is
        // stored as the name alone, without the title.
        assertEquals("D2", visits.get(0).get("interview_dept_id"));
        assertEquals("李美玲", visits.get(0).get("interview_name"));
    }

    @Test
    public void aVisitorWithoutHostIsNotSent() {
        AppDriver app = openFromLink();
        // Only a reason is picked, so no department or host is set before confirm.
        app.row("洽公");
        app.tap("confirmLinear");
        assertTrue(app.describe(), app.texts().contains("請選擇單位"));
        // The prompt asking for a department comes before anything is posted, so the server has no
        // visitor row.
        assertTrue(AppDriver.server().rows("web-guard/visitor").isEmpty());
    }

    /** 綠水國小's link offers 綠水國小's reasons and departments, none of 青山國小's. */
    @Test
    public void anotherSchoolsLinkOffersThatSchoolsForm() {
        // 090602 is 綠水國小's school number.
        AppDriver app = openFromLink("090602");
        assertTrue(app.describe(), app.texts().contains("家長會"));
        assertFalse(app.describe(), app.texts().contains("送貨"));
        app.tap("deptRelative");
        assertFalse(app.describe(), app.texts().contains("學務處"));
        app.row("教務處");
        app.tap("personRelative");
        assertTrue(app.describe(), app.texts().contains("導師 林美玲"));
    }
}
