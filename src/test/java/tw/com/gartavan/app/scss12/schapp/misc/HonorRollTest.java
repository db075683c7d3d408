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
        // counted from each student's records: 林小華 has none
        assertTrue(app.describe(), app.texts().contains("2號 林小華") && app.texts().contains("榮譽 0 筆"));

        app.row("1號 王小明");
        assertTrue(app.describe(), app.texts().contains("熱心服務獎"));
        assertTrue(app.describe(), app.texts().contains("全校語文競賽朗讀第一名"));
    }

    /** A parent's honour roll is the child's own records. */
    @Test
    public void parentSeesChildsHonours() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽榜");

        assertTrue(app.describe(), app.texts().contains("熱心服務獎"));
        assertTrue(app.describe(), app.texts().contains(java.time.LocalDate.now().minusDays(10).toString()));
    }
}
