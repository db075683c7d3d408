package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexListForSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexManageSettingActivity;

/** The school manages the after-school centres it has authorised. */
@RunWith(RobolectricTestRunner.class)
public class AfterSchoolSchoolTest {
    @Test
    public void adminRemovesACentresAuthorisation() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        assertEquals(app.describe(), LorneVexListForSchoolActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("快樂安親班") && app.texts().contains("註冊 2人"));

        app.tap("deleteBtn");
        assertTrue(app.describe(), app.texts().contains("確定移除安親班授權？"));
        app.row("確定");
        assertTrue(AppDriver.server().rows("newRec").toString(), AppDriver.server().rows("newRec").isEmpty());
    }

    @Test
    public void adminAddsAStaffMemberToACentre() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        app.waitMillis(600).row("快樂安親班");
        assertEquals(app.describe(), LorneVexManageSettingActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("周大同") && app.texts().contains("王美華"));

        app.waitMillis(600).tap("addBtn").type("personNameEditText", "吳小芳").type("personPhoneEditText", "0912345678");
        app.tap("createBtn").row("確定");
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        String stored = AppDriver.server().rows("newStaff").toString();
        assertTrue(stored, stored.contains("staffName=吳小芳") && stored.contains("sightUuid=lv-1"));

        // a mobile number that is not one is refused before anything is sent
        app.waitMillis(600).tap("addBtn").type("personNameEditText", "陳小安").type("personPhoneEditText", "0912");
        app.waitMillis(600).tap("createBtn");
        assertTrue(app.describe(), app.texts().contains("請輸入正確的手機號碼"));
        assertFalse(AppDriver.server().rows("newStaff").toString().contains("陳小安"));
    }
}
