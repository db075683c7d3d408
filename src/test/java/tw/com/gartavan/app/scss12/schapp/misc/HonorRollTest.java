package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HonorRollTest {

    /** A homeroom teacher's honor roll lists the class's students with their honour counts. */
    @Test
    public void homeroomTeacherSeesClassHonorRoll() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽榜");

        assertTrue(app.describe(), app.texts().contains("1號 王小明"));
        assertTrue(app.describe(), app.texts().contains("榮譽 2 筆"));
    }
}
