package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealCareList;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealMilkCardDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealStatList;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealStdDetail;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.lovemilk.LoveMilkParentLoginActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LovemealTest {

    /**
     * A school manager opens a meal pack: its figures are counted from its pickup records, the month's days listed;
     * a day tapped lists its students, another day picked from the spinner lists that day's, and a student their days.
     */
    @Test
    public void managerSeesPackStatistics() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);

        app.openModule("愛心餐");
        app.row("113學年度愛心餐");

        assertEquals(LovemealStatList.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("統計期間 2024-09-01 ~ 2025-01-31"));
        // three meals of two students at 60 each: this build's simple count shows the meals only, not the people and money
        assertTrue(texts.toString(), texts.contains("3份") && !texts.contains("2人") && !texts.contains("$180"));
        assertTrue(texts.toString(), texts.containsAll(List.of("2024年12月", "12/02(一)", "12/03(二)")));
        // a school's manager has no district to choose
        assertFalse(app.current().findViewById(R.id.placeSpinner).isShown());

        app.row("12/02(一)");
        texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("113年12月02日", "王小明", "已領餐", "1份", "林小華", "未領餐")));

        pick(app, R.id.timeSpinner, "113年12月03日");
        texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("113年12月03日", "王小明", "已領餐", "2份")));
        assertFalse(texts.toString(), texts.contains("林小華"));

        app.row("王小明");
        assertEquals(LovemealStdDetail.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("12/02 (一)", "已領餐(1)", "12/03 (二)", "已領餐(2)")));
    }

    /** In the build that cares for students, the pack's count of students with a meal not taken opens them. */
    @Test
    public void managerOpensCareList() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN, 10);

        app.openModule("愛心餐");
        app.row("113學年度愛心餐");
        app.row("待關心 1 人");

        assertEquals(LovemealCareList.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("一年甲班 林小華", "未領餐 1 次")));
    }

    /** Opens the spinner as the user does and taps the item showing this text in its drop-down list. */
    private static void pick(AppDriver app, int spinnerId, String text) {
        Spinner spinner = app.current().findViewById(spinnerId);
        spinner.performClick();
        app.settle();
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("no item " + text);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return null;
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

    /** In that build, a parent whose child has no milk card yet opens the love-milk registration, and its 註冊 adds a child at the school. */
    @Test
    public void parentWithoutCardOpensMilkRegistration() {
        AppDriver app = AppDriver.signedIn(new String[]{"parent02", "parent123"}, 3);

        app.openModule("愛心餐");
        app.waitMillis(600);
        assertFalse(app.texts().toString(), app.texts().contains("牛奶券"));
        app.row("愛喝鮮奶");

        assertEquals(LoveMilkParentLoginActivity.class, app.current().getClass());
        // signed in: no login button
        assertFalse(app.texts().toString(), app.texts().contains("登入"));
        app.row("註冊");

        assertEquals(AccountParentNewRelActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("青山國小"));
    }

    /**
     * A parent whose role the server gives with its user id (its solid) opens the love-meal screen: it finds his role and
     * lists his school's packs: 海濱國小 has none (青山國小's 113學年度愛心餐 is its own).
     */
    @Test
    public void anotherSchoolsParentOpensTheMeals() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("愛心餐");
        assertEquals(app.describe(), LovemealMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("暫無資料"));
        assertFalse(app.describe(), app.texts().contains("113學年度愛心餐"));
        assertEquals("090601", AppDriver.server().rows("web-lovemeal/fd_pack").get(0).get("schno"));
    }

    /** In another build the love-meal screen offers no milk vouchers. */
    @Test
    public void otherBuildHasNoMilkCard() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("愛心餐");
        app.waitMillis(600);

        assertTrue(app.texts().toString(), !app.texts().contains("牛奶券") && !app.texts().contains("愛喝鮮奶"));
    }

    /**
     * In the milk build, a parent of two children (his first role 陳小美's, in no milk level) who switched to 王小明
     * is offered the milk vouchers and opens 王小明's card: the child he chose, not his first role's.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void parentSwitchedToSecondChildOpensThatChildsMilkCard() {
        for (Map<String, Object> a : AppDriver.server().rows("account")) {
            if (!"parent01".equals(a.get("account"))) continue;
            List<Object> roles = (List<Object>) a.get("roles");
            Map<String, Object> sister = new LinkedHashMap<>((Map<String, Object>) roles.get(0));
            sister.putAll(Map.of("stdid", "1130003", "stdname", "陳小美", "stdclsno", "102", "stdclsname", "一年乙班"));
            roles.add(0, sister);
        }
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT, 3);
        // the drawer slides open over drawn frames
        app.tap("menuBtn");
        Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            app.current().getWindow().getDecorView().draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        app.settle().row("切換身分");
        // the second 家長 row, 王小明's (the first, 陳小美's, is marked 目前身分)
        ((RecyclerView) app.current().findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        app.settle();

        app.openModule("愛心餐");
        app.waitMillis(600);
        app.row("牛奶券");
        app.waitMillis(600);
        assertEquals(app.describe(), LovemealMilkCardDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王小明") && !app.texts().contains("陳小美"));
    }
}
