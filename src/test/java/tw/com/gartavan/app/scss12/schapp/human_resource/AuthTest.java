package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceDeptAuthActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceLogActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceModuleAuthActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /** Job 4: a department's positions and people, each with the number of modules they may use. */
    @Test
    public void permissionsByDepartment() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        app.row("教務處").until(() -> app.texts().contains("可操作03個模組"));
        assertEquals(HumanResourceDeptAuthActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("可操作03個模組"));
        assertTrue(texts.contains("陳大文(導師)"));
        // 學務主任, who has rights on 差勤請假, is a position of 學務處 in the school's lists
        app.back();
        app.row("學務處").until(() -> app.texts().contains("學務主任"));
        texts = app.texts();
        assertEquals(texts.toString(), "可操作01個模組", texts.get(texts.indexOf("學務主任") + 1));
    }

    /** Job 5: a module's members grouped by level, a position without person shown by its title. */
    @Test
    public void permissionsByModule() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        app.tap("btn_by_module");
        assertTrue(app.texts().toString(), app.texts().contains("3人"));
        app.row("差勤請假");
        assertEquals(HumanResourceModuleAuthActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("陳大文(導師)"));
        assertTrue(texts.contains("學務主任"));
    }

    /** 海濱國小's principal sees his school's modules in 依模組. */
    @Test
    public void anotherSchoolsModulesAreListed() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("人事資料");
        app.row("職務權限");
        app.tap("btn_by_module").until(() -> app.texts().contains("差勤請假"));
        app.row("差勤請假");
        assertEquals(HumanResourceModuleAuthActivity.class, app.current().getClass());
    }

    /** Job 11: the banner counts the 30-day changes and opens the change log. */
    @Test
    public void changeLog() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        assertTrue(app.texts().toString(), app.texts().contains("30日內職務權限異動資料 1筆，請點選確認"));
        app.tap("layout_notification");
        assertEquals(HumanResourceLogActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("差勤請假 權限等級 1 → 3"));
        assertTrue(texts.contains(java.time.LocalDate.now().minusDays(5).toString()));
    }
}
