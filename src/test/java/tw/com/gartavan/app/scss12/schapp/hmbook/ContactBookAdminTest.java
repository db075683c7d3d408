package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookSettingActivity;

/** The school admin's contact book: the school-wide overview and the school settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ContactBookAdminTest {
    @Test
    public void adminSeesTheSchoolWideOverviewAndOpensAClass() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        assertEquals(app.describe(), HMBookGroupListActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(app.describe(), texts.contains("一年甲班") && texts.contains("國語：習作第三課"));
        // signed / all students over every class, on the day shown; 一年乙班 (scrolled to) signed 0 of its 2 (陳小美, 黃小玉)
        assertTrue(app.describe(), texts.contains("1/8"));
        List<String> rows = scrollTo(app, "一年乙班");
        assertEquals(app.describe(), List.of("0人", "2人"), rows.subList(rows.indexOf("一年乙班") + 1, rows.indexOf("一年乙班") + 3));
        app.row("‹");
        // 海濱國小's parent signed its own 101 that day: not this school's
        assertTrue("the day before has no entry and no signature: " + app.describe(),
                app.texts().contains("0/8") && !app.texts().contains("國語：習作第三課"));
        app.row("›");
        // 統計: the days each class's book was written, and the share its parents signed (today: 1 of 3 pupils)
        List<String> stat = app.tap("statText").texts();
        assertEquals(app.describe(), "撰寫 1 天　簽閱率 33%", stat.get(stat.indexOf("一年甲班") + 1));
        app.back();

        app.row("一年甲班");
        assertEquals(app.describe(), HMBookListActivity.class, app.current().getClass());
    }

    @Test
    public void adminTurnsOnTeacherSigningAndSaves() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        HmbookSteps.tapIcon(app, "icon_settings_w2");
        assertEquals(app.describe(), HMBookSettingActivity.class, app.current().getClass());
        // each switch sits in its row: the auto-send row shows only where the school's settings have it (not seeded here)
        assertTrue(app.describe(), app.texts().contains("開放導師設定家長簽名") && !app.texts().contains("開放導師設定自動發送時間"));

        app.tap("switch4").row("儲存");
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        app.back();
        HmbookSteps.tapIcon(app, "icon_settings_w2");
        assertTrue("the saved switch comes back on", ((android.widget.Switch) app.current().findViewById(R.id.switch4)).isChecked());
    }

    /** 使用聯絡簿的班級: the grades with 全選/全消 and their classes; a class turned off stays off. */
    @Test
    public void adminTurnsOffAClassesContactBook() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        HmbookSteps.tapIcon(app, "icon_settings_w2");
        app.row("使用聯絡簿的班級");
        assertTrue(app.describe(), scrollTo(app, "一年乙班").containsAll(java.util.List.of("一年級", "全消", "一年乙班", "開啟")));
        app.row("一年乙班").row("儲存");
        app.back();
        HmbookSteps.tapIcon(app, "icon_settings_w2");
        java.util.List<String> texts = scrollTo(app.row("使用聯絡簿的班級"), "一年乙班");
        assertEquals(app.describe(), "關閉", texts.get(texts.indexOf("一年乙班") + 1));
    }

    /** The texts read as the user scrolls the short list of classes down until this class shows. */
    private static java.util.List<String> scrollTo(AppDriver app, String name) {
        java.util.List<String> texts = new java.util.ArrayList<>(app.texts());
        android.view.View list = app.current().findViewById(R.id.listRecycle);
        while (!app.texts().contains(name) && list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight() / 2);
            texts.addAll(app.settle().texts());
        }
        return texts;
    }
}
