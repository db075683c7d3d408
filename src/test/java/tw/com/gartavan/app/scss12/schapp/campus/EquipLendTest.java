package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EquipLendTest {
    @Test
    public void teacherSeesLendingOverview() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("設備借用");
        assertTrue(app.texts().contains("目前借用1筆"));
        assertTrue(app.texts().contains("單槍投影機"));
        assertTrue(app.texts().contains("預約清單0筆"));
    }
}
