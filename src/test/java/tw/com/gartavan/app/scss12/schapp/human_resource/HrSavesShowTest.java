package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** What the admin saves in 人事資料 shows again: the module matrix, copied positions, the change log, classes. */
@RunWith(RobolectricTestRunner.class)
public class HrSavesShowTest {

    /** Job 8: a position's modules by level; 全部停用 sets them all to none, and the change log lists each change. */
    @Test
    public void positionMatrixAndDisableAll() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        app.row("教務處");
        app.tap("img_edit");
        Dialog matrix = ShadowDialog.getLatestDialog();
        assertTrue(app.texts().toString(), app.texts().contains("可操作 3 個模組"));
        StaffAndClassChangeTest.click(app, matrix, "btn_disable_all");
        app.row("確定");
        assertEquals("全部停用成功", ShadowToast.getTextOfLatestToast());
        StaffAndClassChangeTest.click(app, matrix, "btn_close");
        app.tap("img_edit");
        assertTrue(app.texts().toString(), app.texts().contains("可操作 0 個模組"));
        StaffAndClassChangeTest.click(app, ShadowDialog.getLatestDialog(), "btn_close");
        app.back();
        app.row("職務權限");
        assertTrue(app.texts().toString(), app.texts().contains("30日內職務權限異動資料 4筆，請點選確認"));
        app.tap("layout_notification");
        assertTrue(app.texts().toString(), app.texts().contains("職務管理異動 4人"));
        assertTrue(app.texts().toString(), app.texts().contains("差勤請假 權限等級 1 → 0"));
    }

    /** Job 10: last term's positions held again; the count copied is told and the person shows at the position, placed in the school's lists. */
    @Test
    public void copyLastTermsPositions() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        app.row("教務處");
        assertTrue(app.texts().toString(), !app.texts().contains("王建國(教務主任)"));
        app.tap("btn_copy_prev");
        app.row("確定");
        assertTrue(app.texts().toString(), app.texts().contains("成功複製了 1 筆職務資料"));
        app.row("確定");
        assertTrue(app.texts().toString(), app.texts().contains("王建國(教務主任)"));
        // and he stands in the school's lists: 教務主任 of 教務處 (pos_list)
        assertTrue(AppDriver.server().rows("staff").stream().anyMatch(s -> "1005".equals(s.get("teaid")) && "D1".equals(s.get("deptid")) && "3".equals(s.get("posid"))));
    }

    /** Job 18: an edited class name shows in the term's list; a new class offers the school's 學制; both are the classes 學籍管理 lists. */
    @Test
    public void classEditedAndAdded() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        StaffAndClassChangeTest.tapShown(app, app.current().getWindow().getDecorView(), "img_edit");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(edit.getContext().getResources().getIdentifier("et_class_name", "id", edit.getContext().getPackageName()))).setText("幼兒園小班");
        StaffAndClassChangeTest.click(app, edit, "btn_confirm");
        assertTrue(app.texts().toString(), app.texts().contains("001 幼兒園小班"));
        assertTrue(AppDriver.server().rows("bascls").toString(), AppDriver.server().rows("bascls").stream().anyMatch(c -> "090601".equals(c.get("schno")) && "001".equals(c.get("classid")) && "幼兒園小班".equals(c.get("classname"))));

        StaffAndClassChangeTest.tapShown(app, app.current().getWindow().getDecorView(), "btn_add_class");
        Dialog add = ShadowDialog.getLatestDialog();
        StaffAndClassChangeTest.click(app, add, "layout_edu_system");
        assertTrue(app.texts().toString(), app.texts().contains("國小"));
        app.row("國小");
        StaffAndClassChangeTest.click(app, add, "layout_class_code");
        app.row("005");
        ((EditText) add.findViewById(add.getContext().getResources().getIdentifier("et_class_name", "id", add.getContext().getPackageName()))).setText("二年甲班");
        StaffAndClassChangeTest.click(app, add, "layout_class_type1");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("一年級", "六年級")));
        app.row("二年級");
        StaffAndClassChangeTest.click(app, add, "layout_class_type2");
        app.row("體育班");
        StaffAndClassChangeTest.click(app, add, "layout_teacher");
        app.row("王建國");
        StaffAndClassChangeTest.click(app, add, "btn_confirm");
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        java.util.List<String> texts = app.texts();
        assertEquals(texts.toString(), "王建國", texts.get(texts.indexOf("005 二年甲班") + 1));
        // the school's classes: 學籍管理 lists them, edited and added, with the tutor
        texts = app.back().openModule("學籍管理").texts();
        assertTrue(texts.toString(), texts.contains("幼兒園小班") && !texts.contains("幼兒園大班"));
        assertEquals(texts.toString(), "王建國", texts.get(texts.indexOf("二年甲班") + 1));
    }

    /** Job 3: a bureau account (school number with 9999) gets the school picker with its district's preschools. */
    @Test
    public void bureauPicksAPreschool() {
        AppDriver app = AppDriver.signedIn(new String[] {"bureau01", "bureau123"});
        app.openModule("人事資料");
        assertTrue(app.describe(), app.texts().contains("私立小星星幼兒園"));
        app.row("私立小星星幼兒園");
        assertTrue(app.describe(), app.texts().contains("109001 私立小星星幼兒園"));
        assertTrue(app.describe(), app.texts().contains("張園長"));
    }
}
