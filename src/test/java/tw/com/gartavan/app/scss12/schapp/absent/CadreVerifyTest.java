package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The teacher signs off a lesson roll call a class cadre submitted (出缺席 → 課堂點名待核可). */
@RunWith(RobolectricTestRunner.class)
public class CadreVerifyTest {

    @Test
    public void teacherApprovesACadresLessonRollCall() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("您有 1 筆 課堂點名待核可"));
        app.tap("stdRollcallLayout").row("一年甲班 數學");
        assertEquals(app.describe(), MorningAbsentClassActivity.class, app.current().getClass());

        assertTrue(app.describe(), AbsentSteps.scrolledTo(app, R.id.recyclerView, "林小華"));
        app.row("核可");
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        // the cadre's mark (王小明 事假, lesson 3) is now the class's, and the roll call no longer waits
        assertTrue(app.describe(), app.texts().contains("事假"));
        app.back();
        app.back();
        assertFalse(app.describe(), app.texts().contains("您有 1 筆 課堂點名待核可"));
    }

    @Test
    public void anotherSchoolsTeacherNeitherSeesNorPassesIt() {
        AppDriver app = AbsentSteps.signedIn(new String[] {"teacher02", "teacher123"}, "青山縣", "綠水鄉", "青山縣立綠水國民小學");
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("出缺席");
        // his own lesson at 綠水國小 (國語, its 一年甲班's 第3節), not 青山國小's 數學 of the same class number and lesson
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app, R.id.recyclerView, "國語"));
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("數學") || t.endsWith("課堂點名待核可")));
        app.tap("rollcallBtn").row("完成點名").tap("button1");
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        // 青山國小's cadre roll call still waits for 陳大文, and 王小明 has no mark of lesson 3
        Map<String, Object> cadre = AbsentSteps.server.rows("cadre_rollcall").get(0);
        assertEquals(cadre.toString(), "0", cadre.get("acr_sign_status"));
        assertTrue(AbsentSteps.server.rows("stabsentlsn").stream().noneMatch(m -> "3".equals(m.get("absorder"))));
    }
}
