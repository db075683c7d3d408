package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealMilkCardDetailActivity;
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
        // the month's days, from the pack's pickup records
        assertTrue(texts, texts.contains("12/02(一)"));
    }

    /** A teacher without a level on the module (not a homeroom editor with 3, not a manager) is turned away. */
    @Test
    public void teacherWithoutLevelIsTurnedAway() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("愛心餐");

        assertEquals("您沒有使用愛心餐的權限", ShadowToast.getTextOfLatestToast());
    }

    /** In the build whose flag opens milk vouchers, a parent with that right opens the child's card from the love-meal screen. */
    @Test
    public void parentOpensMilkCard() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 3);

        app.openModule("愛心餐");
        app.waitMillis(600);
        app.row("牛奶券");

        assertEquals(LovemealMilkCardDetailActivity.class, app.current().getClass());
        app.waitMillis(600);
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("王小明"));
        assertTrue(texts, texts.contains("青山國小 一年甲班 1號"));
        assertTrue(texts, texts.contains("MK1130001"));
    }

    /** In another build the love-meal screen offers no milk vouchers. */
    @Test
    public void otherBuildHasNoMilkCard() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("愛心餐");
        app.waitMillis(600);

        assertTrue(app.texts().toString(), !app.texts().contains("牛奶券"));
    }
}
