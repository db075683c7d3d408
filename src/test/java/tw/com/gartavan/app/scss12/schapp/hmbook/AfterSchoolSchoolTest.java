/*
 * Admin-side tests of the 安親班 module. Each test signs in as ADMIN and opens the module on
 * LorneVexListForSchoolActivity, which lists the authorised centres, their registered counts and
 * any pending applications. From there the tests remove an authorisation and add a centre by
 * licence number. A number the registry knows offers that centre, and an unknown one opens the add
 * form. They also add staff with phone validation, page usage and gate records by month, and pass
 * or return applications. A newly added or passed centre appears lower in the RecyclerView, so
 * those tests scroll it down by 2000 pixels and wait 100 ms before reading texts. Server rows are
 * read through AppDriver.server() to check what was stored.
 */
package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexListForSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexManageSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexReviewListActivity;

/** The school manages the after-school centres it has authorised. */
@RunWith(RobolectricTestRunner.class)
public class AfterSchoolSchoolTest {
    @Test
    public void adminRemovesACentresAuthorisation() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        assertEquals(app.describe(), LorneVexListForSchoolActivity.class, app.current().getClass());
        // 快樂安親班 is the authorised centre shown with its registered count of three.
        assertTrue(app.describe(), app.texts().contains("快樂安親班") && app.texts().contains("註冊 3人"));

        // deleteBtn asks for confirmation first; only the 確定 row removes the centre from the list.
        app.tap("deleteBtn");
        assertTrue(app.describe(), app.texts().contains("確定移除安親班授權？"));
        app.row("確定");
        assertFalse(app.describe(), app.texts().contains("快樂安親班"));
    }

    @Test
    public void aLicenceNumberTheRegistryDoesNotKnowOpensTheAddForm() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        // This number is not in the registry, so confirm opens the add form instead of a found
        // centre.
        app.tap("searchBtn").type("noEditText", "青教字第9999號").waitMillis(600).tap("confirmBtn");
        // The add form is recognised by its 新增安親班 title together with its 新增 button.
        assertTrue(app.describe(), app.texts().contains("新增安親班") && app.texts().contains("新增"));
        // each region row picks what its label says: the county, then its towns
        app.waitMillis(600).row("選擇縣市").row("青山縣");
        app.waitMillis(600).row("選擇鄉鎮區").row("青山市");
        app.type("lorneVexNameEditText", "星星安親班").type("addressEditText", "光明路5號")
                .type("personNameEditText", "黃小星").type("personPhoneEditText", "0912000303");
        // another county picked after the town: the form asks for a town of it, and nothing is added
        app.waitMillis(600).row("選擇縣市").row("白雲市");
        // At this point the county is 白雲市 but no town of it is chosen.
        app.waitMillis(600).row("新增");
        // The region prompt is shown and no centre with this name reached the server's
        // lorneVexList rows.
        assertTrue(app.describe(), app.texts().contains("請選擇地區") && AppDriver.server().rows("lorneVexList").stream().noneMatch(c -> "星星安親班".equals(c.get("name"))));
        // Dismisses the region prompt; the filled name, address and contact stay in the form.
        app.row("確定");
        // The county is picked again first, because the town row then lists that county's towns.
        app.waitMillis(600).row("選擇縣市").row("青山縣");
        app.waitMillis(600).row("選擇鄉鎮區").row("青山市");
        app.waitMillis(600).row("新增");
        // the school's list holds the new centre, its head registered
        assertEquals(app.describe(), LorneVexListForSchoolActivity.class, app.current().getClass());
        ((RecyclerView) app.current().findViewById(app.current().getResources().getIdentifier("recyclerView", "id", app.current().getPackageName()))).scrollBy(0, 2000);
        assertTrue(app.waitMillis(100).describe(), app.texts().contains("星星安親班") && app.texts().contains("黃小星 0912000303"));
        java.util.Map<String, Object> centre = AppDriver.server().rows("lorneVexList").stream().filter(c -> "星星安親班".equals(c.get("name"))).findFirst().get();
        // 青山縣 is stored as 10009 and 青山市 as 1000901, its county id followed by two more digits.
        assertEquals("10009", centre.get("ccountry_id"));
        assertEquals("1000901", centre.get("ccity_id"));
    }

    @Test
    public void adminAddsALicensedCentreFoundInTheRegistry() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        // 1002 is a licence number the registry knows, so its centre 陽光安親班 is shown ready to add.
        app.tap("searchBtn").type("noEditText", "1002").waitMillis(600).tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("陽光安親班"));
        // 新增 adds the found centre and returns to the school's list.
        app.waitMillis(600).row("新增");
        assertEquals(app.describe(), LorneVexListForSchoolActivity.class, app.current().getClass());
        ((RecyclerView) app.current().findViewById(app.current().getResources().getIdentifier("recyclerView", "id", app.current().getPackageName()))).scrollBy(0, 2000);
        assertTrue(app.waitMillis(100).describe(), app.texts().contains("陽光安親班"));
    }

    @Test
    public void adminAddsAStaffMemberToACentre() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        app.waitMillis(600).row("快樂安親班");
        assertEquals(app.describe(), LorneVexManageSettingActivity.class, app.current().getClass());
        // The centre's existing staff are listed before any is added.
        assertTrue(app.describe(), app.texts().contains("周大同") && app.texts().contains("王美華"));

        app.waitMillis(600).tap("addBtn").type("personNameEditText", "吳小芳").type("personPhoneEditText", "0912345678");
        app.tap("createBtn").row("確定");
        // The toast confirms the add, and the list then shows the new member beside the existing
        // ones.
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.texts().contains("吳小芳") && app.texts().contains("周大同"));
        // the new member's position badge says what they are
        assertTrue(app.describe(), !app.texts().contains("null"));
        // The server's staff list stores the new member's position as 老師.
        assertEquals("老師", AppDriver.server().rows("lorneVexList/getStaffList").stream().filter(m -> "吳小芳".equals(m.get("staffName"))).findFirst().get().get("staffPosname"));

        // a mobile number that is not one is refused before anything is sent
        app.waitMillis(600).tap("addBtn").type("personNameEditText", "陳小安").type("personPhoneEditText", "0912");
        // A four-digit number is not a mobile number, so the create is refused with a prompt.
        app.waitMillis(600).tap("createBtn");
        assertTrue(app.describe(), app.texts().contains("請輸入正確的手機號碼"));
        // Leaving the form without a valid number adds nobody.
        app.back();
        assertFalse(app.describe(), app.texts().contains("陳小安"));
    }

    @Test
    public void adminSeesAStaffMembersUsageAndGateRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        app.waitMillis(600).row("快樂安親班");
        app.waitMillis(600).tap("usageRecordBtn");
        assertEquals(app.describe(), LorneVexRecordActivity.class, app.current().getClass());
        // This month's usage record names the school and the classes the member viewed.
        assertTrue(app.describe(), app.texts().contains("檢視青山國小聯絡簿(101、102)"));
        // ‹ moves to the month before, which has no such record.
        app.waitMillis(600).row("‹");
        assertFalse(app.describe(), app.texts().contains("檢視青山國小聯絡簿(101、102)"));
        app.back();
        app.waitMillis(600).tap("accessRecordBtn");
        // Today's date in yyyy-MM-dd form; the gate-record row is expected to read the school,
        // today and 07:50.
        String today = java.time.LocalDate.now().toString();
        assertTrue(app.describe(), app.texts().contains("入校") && app.texts().contains("青山國小 " + today + " 07:50"));
        // the month before has no passes
        app.waitMillis(600).row("‹");
        assertFalse(app.describe(), app.texts().contains("入校") || app.texts().contains(today));
    }

    @Test
    public void adminPassesOneApplicationAndReturnsAnother() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        // The list header counts pending applications; tapping that row opens the review list.
        assertTrue(app.describe(), app.texts().contains("安親班授權待審核共 2 筆"));
        app.waitMillis(600).row("安親班授權待審核共 2 筆");
        assertEquals(app.describe(), LorneVexReviewListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("陽光安親班") && app.texts().contains("共 2 筆待您審核"));

        // The first pass button acts on 陽光安親班, as the confirmation text names it.
        app.waitMillis(600).tap("passBtn");
        assertTrue(app.describe(), app.texts().contains("確定通過「陽光安親班」的授權申請？"));
        app.row("確定");
        // A passed application leaves the review list at once.
        assertTrue(app.describe(), app.texts().contains("已通過審核") && !app.texts().contains("陽光安親班"));
        app.row("確定");

        // The remaining application is returned with a reason; 彩虹安親班 then leaves the list.
        app.waitMillis(600).tap("rejectBtn").type("reasonEdit", "立案資料不齊").tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("已退回申請"));
        app.row("確定");
        assertFalse(app.describe(), app.texts().contains("彩虹安親班"));
        // back on the school's list, and opened again: the passed centre is authorised and nothing waits any more
        app.back();
        // The list shown after back has no pending line left.
        assertTrue(app.describe(), app.texts().contains("快樂安親班") && app.texts().stream().noneMatch(t -> t.contains("待審核")));
        app.back();
        // Reopening the module reloads the list, and the result is the same.
        app.waitMillis(600).openModule("安親班");
        assertTrue(app.describe(), app.texts().contains("快樂安親班") && app.texts().stream().noneMatch(t -> t.contains("待審核")));
        // the user scrolls the list down to the centre just passed
        ((RecyclerView) app.current().findViewById(app.current().getResources().getIdentifier("recyclerView", "id", app.current().getPackageName()))).scrollBy(0, 2000);
        // After scrolling, the passed centre shows among the authorised ones.
        assertTrue(app.waitMillis(100).describe(), app.texts().contains("陽光安親班"));
    }
}
