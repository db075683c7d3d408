package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealStatList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LovemealTest {

    /** A school manager opens a meal pack from the module's list and sees its pickup statistics. */
    @Test
    public void managerSeesPackStatistics() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);

        app.openModule("愛心餐");
        app.row("113學年度愛心餐");

        assertEquals(LovemealStatList.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("統計期間 2024-09-01 ~ 2025-01-31"));
        assertTrue(texts, texts.contains("1,200份"));
        assertTrue(texts, texts.contains("2024年12月"));
    }

    /** A teacher without a level on the module (not a homeroom editor with 3, not a manager) is turned away. */
    @Test
    public void teacherWithoutLevelIsTurnedAway() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("愛心餐");

        assertEquals("您沒有使用愛心餐的權限", ShadowToast.getTextOfLatestToast());
    }
}
