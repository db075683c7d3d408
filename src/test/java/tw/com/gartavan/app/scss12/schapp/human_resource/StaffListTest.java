package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class StaffListTest {

    /** Job 12: the staff tab lists a position's people, the school's staff: its tutor 陳大文 (教務處), its principal (學務處),
     * its kindergarten director 張雅婷 (幼兒園主任 of 教務處). */
    @Test
    public void staffOfFirstPosition() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        app.tap("layout_select_pos").row("導師");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("教務處"));
        assertTrue(texts.contains("陳大文"));
        assertTrue(texts.contains("0912000001"));
        app.tap("layout_select_dept").row("學務處").tap("layout_select_pos").row("校長");
        assertTrue(app.describe(), app.texts().contains("李美玲"));
        app.tap("layout_select_dept").row("教務處").tap("layout_select_pos").row("幼兒園主任");
        assertTrue(app.describe(), app.texts().contains("張雅婷"));
    }

    /** Job 13: tapping a person opens the staff dialog with the person's data, labelled. */
    @Test
    public void viewStaff() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        app.tap("layout_select_pos").row("導師");
        app.row("陳大文");
        List<String> texts = app.texts();
        assertEquals(texts.toString(), 2, Collections.frequency(texts, "chen@example.edu.tw"));
        assertEquals(2, Collections.frequency(texts, "教務處"));
        // each value under its label
        assertTrue(texts.toString(), texts.containsAll(List.of("姓名", "手機號碼", "身分證字號", "Email", "生日")));
    }
}
