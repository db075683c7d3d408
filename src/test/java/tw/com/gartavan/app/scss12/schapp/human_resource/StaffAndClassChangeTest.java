package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** Saves the school admin makes in 人事資料: a staff member leaves, a class is deleted, a module level changes. */
@RunWith(RobolectricTestRunner.class)
public class StaffAndClassChangeTest {

    /** Job 15: a staff member marked as left school is gone from the position's list. */
    @Test
    public void staffMarkedAsLeft() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        app.tap("img_delete");
        assertTrue(app.describe(), app.texts().contains("確定將 \"林老師\" 設定為離校?"));
        app.row("確定");
        assertEquals("人員離校成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("app_hr/get_tea_pos_module_list").isEmpty());
        assertFalse(app.describe(), app.texts().contains("林老師"));
    }

    /** Job 13: an edited mobile is saved on that staff member; an empty mobile is refused. */
    @Test
    public void staffEdited() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        // the hidden school-data tab has an img_edit too: tap the one the staff row shows
        tapShown(app, app.current().getWindow().getDecorView(), "img_edit");
        app.type("et_phone", "").tap("btn_action");
        assertEquals("請輸入手機號碼", ShadowToast.getTextOfLatestToast());
        app.type("et_phone", "0922333444").tap("btn_action");
        assertEquals("編輯完成: 林老師", ShadowToast.getTextOfLatestToast());
        assertEquals("0922333444", AppDriver.server().rows("app_hr/get_tea_pos_module_list").get(0).get("teamobile"));
    }

    /** Job 19: a deleted class leaves the term's class list. */
    @Test
    public void classDeleted() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        assertTrue(app.describe(), app.texts().contains("001 幼兒園大班"));
        app.tap("img_delete");
        app.row("確定");
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        String stored = AppDriver.server().rows("app_hr/get_bascls_list").toString();
        assertFalse(stored, stored.contains("cls-113-1-001"));
        assertFalse(app.describe(), app.texts().contains("001 幼兒園大班"));
        assertTrue(app.texts().contains("101 一年甲班"));
    }

    /** Job 6: a member's level on one module is saved on that member's row only. */
    @Test
    public void memberLevelOnAModule() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        app.tap("btn_by_module");
        app.row("差勤請假");
        app.row("林老師(教務主任)");
        app.tap("btn_edit");
        assertEquals("3", AppDriver.server().rows("module_auth_set").get(0).get("progAuth"));
        assertEquals(AppDriver.server().rows("module_auth_set").toString(), "2", AppDriver.server().rows("module_auth_set").get(1).get("progAuth"));
    }

    private static void tapShown(AppDriver app, View root, String idName) {
        View v = shown(root, root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
        if (v == null) throw new IllegalStateException("no shown #" + idName + " on " + app.describe());
        v.performClick();
        app.settle();
    }

    private static View shown(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = shown(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }
}
