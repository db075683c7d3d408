/*
 * Staff-side tests of the 安親班 module, signed in as a parent account that works at more than one
 * centre. centreHome opens the module and asserts LorneVexMainActivity, the centre's home. One
 * test follows the path from centre to school, its contact book and the gate pass. It then
 * switches to another centre where the member has no manage button. The other renames the centre
 * from its settings and opens its staff list.
 */
package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexManageSettingActivity;

/** An after-school centre's staff member (signed in as a parent) on the centre's screens. */
@RunWith(RobolectricTestRunner.class)
public class AfterSchoolStaffTest {

    /**
     * Fails early, with the screen description, if the module opens anything other than the
     * centre's home.
     */
    private static AppDriver centreHome() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("安親班");
        assertEquals(app.describe(), LorneVexMainActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void staffSeesTheirCentreItsSchoolsContactBookAndGatePass() {
        AppDriver app = centreHome();
        assertTrue(app.describe(), app.texts().contains("快樂安親班") && app.texts().contains("王志明 您好！"));
        // Each school row on the centre home opens LorneVexDetailActivity with that school's
        // contact-book entries.
        app.waitMillis(600).row("青山國小");
        assertEquals(app.describe(), LorneVexDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("習作第5頁"));

        // the staff member's gate pass for that school
        HmbookSteps.tapIcon(app, "icon_qrcode_white");
        // Only the 有效時間： prefix is checked, since the remaining time shown can vary.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("有效時間：")));
        // Closes the pass, then goes back to the centre home before switching centres.
        app.tap("closeBtn").back();

        // another centre the same person works at; a plain staff member there gets no manage button
        app.waitMillis(600).tap("switchLorneVexBtn").waitMillis(600).row("小太陽安親班");
        // The new centre lists no 青山國小, so the school rows follow the chosen centre.
        assertTrue(app.describe(), app.texts().contains("小太陽安親班") && !app.texts().contains("青山國小"));
        // The manage button is looked up by resource name and must be GONE, not merely hidden.
        assertEquals(View.GONE, app.current().findViewById(
                app.current().getResources().getIdentifier("manageStaffBtn", "id", app.current().getPackageName())).getVisibility());
    }

    @Test
    public void managerRenamesTheCentreAndOpensItsStaff() {
        AppDriver app = centreHome();
        // The settings icon on the centre home opens the 編輯安親班 form.
        HmbookSteps.tapIcon(app.waitMillis(600), "icon_setting_v2");
        assertTrue(app.describe(), app.texts().contains("編輯安親班"));
        // After createBtn the home shows the new name.
        app.type("lorneVexNameEditText", "快樂美語安親班").tap("createBtn");
        assertTrue(app.describe(), app.texts().contains("快樂美語安親班"));

        // As manager here, the member gets manageStaffBtn, which opens
        // LorneVexManageSettingActivity.
        app.waitMillis(600).tap("manageStaffBtn");
        assertEquals(app.describe(), LorneVexManageSettingActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("周大同"));
        // the centre's three staff are its registered count
        assertTrue(app.describe(), app.texts().contains("3人"));
    }
}
