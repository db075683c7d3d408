package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** Saves the school admin makes in 人事資料: staff added or leaving, a position added, a class deleted, a module level changed. */
@RunWith(RobolectricTestRunner.class)
public class StaffAndClassChangeTest {

    /** Job 15: a staff member marked as left school is gone from the position's list. */
    @Test
    public void staffMarkedAsLeft() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        app.tap("layout_select_pos").row("導師");
        app.tap("img_delete");
        assertTrue(app.describe(), app.texts().contains("確定將 \"陳大文\" 設定為離校?"));
        app.row("確定");
        assertEquals("人員離校成功", ShadowToast.getTextOfLatestToast());
        assertFalse(app.describe(), app.texts().contains("陳大文"));
    }

    /** Job 13: an edited mobile is saved on that staff member; an empty mobile is refused. */
    @Test
    public void staffEdited() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        app.tap("layout_select_pos").row("導師");
        // the hidden school-data tab has an img_edit too: tap the one the staff row shows
        tapShown(app, app.current().getWindow().getDecorView(), "img_edit");
        app.type("et_phone", "").tap("btn_action");
        assertEquals("請輸入手機號碼", ShadowToast.getTextOfLatestToast());
        app.type("et_phone", "0922333444").tap("btn_action");
        assertEquals("編輯完成: 陳大文", ShadowToast.getTextOfLatestToast());
        // the school's staff row: the mobile every part reads
        assertEquals("0922333444", AppDriver.server().rows("staff").get(0).get("phone"));
    }

    /** Job 19: a deleted class leaves the term's class list and the school's classes. */
    @Test
    public void classDeleted() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        assertTrue(app.describe(), app.texts().contains("001 幼兒園大班"));
        app.tap("img_delete");
        app.row("確定");
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> stored = AppDriver.server().rows("bascls");
        assertTrue(stored.toString(), stored.stream().noneMatch(c -> "090601".equals(c.get("schno")) && "001".equals(c.get("classid"))));
        assertTrue(stored.toString(), stored.stream().anyMatch(c -> "090601".equals(c.get("schno")) && "101".equals(c.get("classid"))));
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
        app.row("陳大文(導師)");
        app.tap("btn_edit");
        assertEquals("3", AppDriver.server().rows("module_auth_set").get(0).get("progAuth"));
        assertEquals(AppDriver.server().rows("module_auth_set").toString(), "2", AppDriver.server().rows("module_auth_set").get(1).get("progAuth"));
    }

    /** Job 14: a new staff member is sent with the picked position; the ID number is required. */
    @Test
    public void staffAdded() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("人員管理");
        tapShown(app, app.current().getWindow().getDecorView(), "layout_add_teacher");
        Dialog add = ShadowDialog.getLatestDialog();
        app.type("et_name", "陳老師").type("et_phone", "0933444555").tap("btn_action");
        assertEquals("請輸入身分證字號", ShadowToast.getTextOfLatestToast());
        app.type("et_id_card", "A123456789");
        addAt(app, add, "教務處", "教務主任");
        // the staff tab again: the new person is listed at the picked position
        app.back();
        app.openModule("人事資料");
        app.row("人員管理");
        app.type("et_search", "陳");
        assertTrue(app.describe(), app.texts().contains("陳老師"));
    }

    /** A teacher and a nurse added at 海濱國小 are the school's people: signed in again, the gate's parcel form offers each under his department. */
    @Test
    public void staffAddedIsOfferedAtTheGate() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        app.openModule("人事資料");
        app.row("人員管理");
        for (String[] who : new String[][] {{"王新師", "教務處", "導師"}, {"吳護理", "校長室", "護理師"}}) {
            tapShown(app, app.current().getWindow().getDecorView(), "layout_add_teacher");
            Dialog add = ShadowDialog.getLatestDialog();
            app.type("et_name", who[0]).type("et_phone", "0933444555").type("et_id_card", "A123456789");
            addAt(app, add, who[1], who[2]);
        }
        Map<String, Object> nurse = AppDriver.server().rows("staff").stream().filter(s -> "吳護理".equals(s.get("name"))).findFirst().get();
        assertEquals(nurse.toString(), List.of("014608", "D6", "20"), List.of(nurse.get("schno"), nurse.get("deptid"), nurse.get("posid")));
        app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        app.openModule("門禁訪客").tap("packageText").tap("deptRelative").row("教務處").tap("personRelative");
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith(" 王新師")));
        app.back().tap("deptRelative").row("校長室").tap("personRelative");
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith(" 吳護理")));
    }

    /** Job 9: a position added to a department is stored under it; a title is required. */
    @Test
    public void positionAdded() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("職務權限");
        app.row("教務處");
        app.tap("btn_add_position");
        Dialog add = ShadowDialog.getLatestDialog();
        click(app, add, "layout_alias");
        app.row("教務主任");
        click(app, add, "btn_action");
        assertEquals("請輸入職稱", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(add.getContext().getResources().getIdentifier("et_pos_name", "id", add.getContext().getPackageName()))).setText("教學組長");
        click(app, add, "btn_action");
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        // the school's positions (its lists of people): under 教務處 (D1)
        List<Map<String, Object>> positions = AppDriver.server().rows("pos_list");
        Map<String, Object> added = positions.get(positions.size() - 1);
        assertEquals(positions.toString(), List.of("教學組長", "D1", "090601"), List.of(added.get("pos_name"), added.get("dept_id"), added.get("schno")));
        // the department's positions again, with the new title (the user scrolls to it): a position of its own, nobody at it, no modules
        androidx.recyclerview.widget.RecyclerView list = app.current().findViewById(app.current().getResources().getIdentifier("recyclerView", "id", app.current().getPackageName()));
        while (!app.texts().contains("教學組長") && list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight() / 2);
            app.settle();
        }
        List<String> texts = app.texts();
        assertEquals(texts.toString(), "可操作00個模組", texts.get(texts.indexOf("教學組長") + 1));
        assertFalse(texts.toString(), texts.contains("陳大文(教學組長)"));
    }

    static void click(AppDriver app, Dialog d, String idName) {
        d.findViewById(d.getContext().getResources().getIdentifier(idName, "id", d.getContext().getPackageName())).performClick();
        app.settle();
    }

    static void tapShown(AppDriver app, View root, String idName) {
        View v = shown(root, root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
        if (v == null) throw new IllegalStateException("no shown #" + idName + " on " + app.describe());
        v.performClick();
        app.settle();
    }

    static View shown(View v, int id) {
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

    /** The add-person form's birthday (today), the given department and position, then 新增: 新增完成. */
    private static void addAt(AppDriver app, Dialog add, String dept, String position) {
        click(app, add, "layout_birthday_edit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(app, add, "layout_dept");
        app.row(dept);
        click(app, add, "layout_pos");
        app.row(position);
        click(app, add, "btn_action");
        assertEquals("新增完成", ShadowToast.getTextOfLatestToast());
    }
}
