package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ClassListTest {

    /** Job 17: the class tab lists the latest term's classes (the school's bascls rows), a class without tutor as 尚未指派. */
    @Test
    public void classListOfLatestTerm() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains(AppDriver.SEYEAR + "學年度第" + AppDriver.SESEM + "學期"));
        assertTrue(texts.toString(), texts.containsAll(List.of("001 幼兒園大班", "101 一年甲班", "102 一年乙班")));
        assertEquals(texts.toString(), "陳大文", texts.get(texts.indexOf("101 一年甲班") + 1));
        assertEquals(texts.toString(), "尚未指派", texts.get(texts.indexOf("102 一年乙班") + 1));
    }

    /** Jobs 1, 12, 17 and 18 at another school: its own school data and staff, a class tab with its own classes, none of 青山國小's; a class saved with its tutor is the school's class. */
    @Test
    public void classListIsTheSchoolsOwn() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("我知道了")) app.tap("confirmBtn"); // the school's unread announcement
        app.openModule("人事資料");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("090602 青山縣立綠水國民小學", "趙志遠")));
        app.row("人員管理");
        assertTrue(app.describe(), app.texts().contains("林美玲"));
        app.row("班級管理");
        assertTrue(app.describe(), app.texts().containsAll(List.of("新增班級", "101 一年甲班")));
        assertFalse(app.describe(), app.texts().contains("102 一年乙班") || app.texts().contains("001 幼兒園大班"));
        // a new class's tutor is one of its own staff: 青山國小's are not offered
        StaffAndClassChangeTest.tapShown(app, app.current().getWindow().getDecorView(), "btn_add_class");
        android.app.Dialog add = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StaffAndClassChangeTest.click(app, add, "layout_teacher");
        assertFalse(app.describe(), app.texts().contains("王建國") || app.texts().contains("陳大文"));
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("林美玲", "趙志遠")));
        app.row("林美玲");
        StaffAndClassChangeTest.click(app, add, "layout_edu_system");
        app.row("國小");
        StaffAndClassChangeTest.click(app, add, "layout_class_code");
        app.row("005");
        ((android.widget.EditText) add.findViewById(add.getContext().getResources().getIdentifier("et_class_name", "id", add.getContext().getPackageName()))).setText("二年甲班");
        StaffAndClassChangeTest.click(app, add, "layout_class_type1");
        app.row("二年級");
        StaffAndClassChangeTest.click(app, add, "layout_class_type2");
        app.row("一般");
        StaffAndClassChangeTest.click(app, add, "btn_confirm");
        List<String> texts = app.texts();
        assertEquals(texts.toString(), "林美玲", texts.get(texts.indexOf("005 二年甲班") + 1));
        // the school's class row, its tutor by teaid
        Map<String, Object> added = AppDriver.server().rows("bascls").stream().filter(c -> "005".equals(c.get("classid"))).findFirst().get();
        assertEquals(added.toString(), "090602", added.get("schno"));
        assertEquals(added.toString(), "2001", added.get("teaid"));
    }

    /** Job 18 at 綠水國小: its principal gives its 101 一年甲班 a tutor, who is then the class's tutor (bascls' teaid) in the other parts. */
    @Test
    public void aTutorSetInHrIsTheClasssTutor() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "admin02", "admin123", null);
        if (app.texts().contains("我知道了")) app.tap("confirmBtn"); // the school's unread announcement
        app.openModule("人事資料");
        app.row("班級管理");
        List<String> texts = app.texts();
        assertEquals(texts.toString(), "尚未指派", texts.get(texts.indexOf("101 一年甲班") + 1));
        StaffAndClassChangeTest.tapShown(app, app.current().getWindow().getDecorView(), "img_edit");
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StaffAndClassChangeTest.click(app, edit, "layout_teacher");
        app.row("林美玲");
        StaffAndClassChangeTest.click(app, edit, "btn_confirm");
        assertEquals("編輯成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        texts = app.texts();
        assertEquals(texts.toString(), "林美玲", texts.get(texts.indexOf("101 一年甲班") + 1));
        Map<String, Object> cls = AppDriver.server().rows("bascls").stream().filter(c -> "090602".equals(c.get("schno")) && "101".equals(c.get("classid"))).findFirst().get();
        assertEquals(cls.toString(), "2001", cls.get("teaid"));
        app.back().tap("menuBtn").until(() -> app.texts().contains("登出")).row("登出");
        app.row("確定");
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("我知道了")) app.tap("confirmBtn");
        // 林美玲 is now the class's tutor: 學籍管理 takes her to her class's roster
        app.openModule("學籍管理");
        assertTrue(app.describe(), app.texts().contains("學籍管理 一年甲班"));
        // and in 訊息推播 she is still an editor (seed/msgpush.json), who chooses her post's audience
        app.back().openModule("訊息推播").tapIcon(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_plus_white);
        assertTrue(app.describe(), app.texts().contains("已選擇 0 個推播對象") && !app.texts().contains("導師公告固定推播給本班學生與家長"));
    }

    /**
     * A class that HR gives another tutor is no longer its former tutor's: 陳大文 no longer opens 一年甲班's
     * contact book nor posts in 訊息推播 (no 新增); 黃淑芬, its tutor now, posts to it as its homeroom editor.
     */
    @Test
    public void aClassGivenToAnotherTutorLeavesTheFormerOne() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(found, "101 一年甲班", android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View row = found.get(0);
        while (StaffAndClassChangeTest.shown(row, tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_edit) == null) row = (android.view.View) row.getParent();
        StaffAndClassChangeTest.tapShown(app, row, "img_edit");
        app.tap("layout_teacher").row("黃淑芬").tap("btn_confirm");
        assertEquals(app.texts().toString(), "黃淑芬", app.texts().get(app.texts().indexOf("101 一年甲班") + 1));
        app.back().tap("menuBtn").until(() -> app.texts().contains("登出")).row("登出");
        app.row("確定");
        app.signIn("青山縣", "青山市", "青山國小", "teacher01", "teacher123", null).openModule("聯絡簿");
        assertTrue(app.describe(), app.texts().contains("查無資料") && !app.texts().contains("習作第三課"));
        app.back().openModule("訊息推播");
        assertThrows(IllegalStateException.class, () -> app.tapIcon(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_plus_white));
        app.back().tap("menuBtn").until(() -> app.texts().contains("登出")).row("登出");
        app.row("確定");
        app.signIn("青山縣", "青山市", "青山國小", "nurse01", "nurse123", null).openModule("訊息推播");
        app.tapIcon(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_plus_white);
        assertTrue(app.describe(), app.texts().containsAll(List.of("一年甲班家長", "一年甲班學生", "導師公告固定推播給本班學生與家長")));
    }

    /** A 國小 class added in HR as 二年級 is stored with that grade (classlib 2), so 學籍管理 lists it under 2年級, one heading a grade; 聯絡簿 names its tutor. */
    @Test
    public void aPrimaryClassAddedInHrIsListedUnderItsGrade() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        app.tap("btn_add_class").tap("layout_teacher").row("王建國");
        app.tap("layout_edu_system").row("國小");
        app.tap("layout_class_code");
        android.widget.ListView codes = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        codes.scrollListBy(codes.getHeight()); // the user scrolls to the code
        app.settle().row("011");
        app.type("et_class_name", "二年甲班");
        app.tap("layout_class_type1").row("二年級");
        app.tap("layout_class_type2").row("一般");
        app.tap("btn_confirm");
        assertEquals("新增成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("bascls").stream().anyMatch(c -> "011".equals(c.get("classid")) && "2".equals(c.get("classlib"))));
        app.back().openModule("學籍管理");
        List<String> texts = app.texts();
        assertEquals(texts.toString(), List.of("幼兒園年級", "001", "1年級", "101", "102", "2年級", "011"),
                texts.stream().filter(s -> s.endsWith("年級") || s.matches("\\d{3}")).collect(java.util.stream.Collectors.toList()));
        assertEquals(texts.toString(), "二年甲班", texts.get(texts.indexOf("011") + 1));
        // its tutor (bascls' teaid) is the class's tutor in 聯絡簿's list of the school's classes, down the list
        android.view.View list = app.back().openModule("聯絡簿").current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.listRecycle);
        while (!app.texts().contains("二年甲班") && list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
        texts = app.settle().texts();
        assertEquals(texts.toString(), "王建國", texts.get(texts.indexOf("二年甲班") + 1));
    }

    /** Job 17: the term before today's, picked from the last six terms, lists its own classes: none of this term's. */
    @Test
    public void classListOfThePreviousTerm() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.row("班級管理");
        app.tap("layout_select_seyear");
        int year = Integer.parseInt(AppDriver.SEYEAR);
        String previous = AppDriver.SESEM.equals("1") ? (year - 1) + "學年度第2學期" : year + "學年度第1學期";
        assertTrue(app.texts().toString(), app.texts().contains((year - 2) + "學年度第" + AppDriver.SESEM + "學期"));
        app.row(previous);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains(previous));
        assertFalse(texts.toString(), texts.contains("101 一年甲班") || texts.contains("001 幼兒園大班"));
    }
}
