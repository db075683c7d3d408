package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexListForSchoolActivity;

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
}
