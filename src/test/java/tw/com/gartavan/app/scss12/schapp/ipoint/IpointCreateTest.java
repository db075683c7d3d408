/*
 * Robolectric tests drive the activity setup screens from the point management drawer: creating an
 * activity, editing and copying one, and managing its reasons (事由) by type. The form fields have
 * no ids, so field walks the view tree to find an EditText by hint text. stored re-reads the
 * ipoint rows for one activity name after each action. Each test opens 品德點數活動 first and then uses
 * menu, so the drawer is always opened before a row in it is tapped. Results are checked both in
 * the stored rows and in the texts shown on screen.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointReasonActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCreateActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointReasonListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IpointCreateTest {

    /** The form's field with this hint (the fields have no ids). */
    static EditText field(View v, String hint) {
        // The search is depth-first from v and returns the first EditText whose hint equals the
        // given text, or null when none matches.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> stored(String name) {
        // Matches activity_name exactly and queries the store on every call, so each assertion
        // sees the rows saved up to that moment.
        return AppDriver.server().rows("ipoint").stream()
                .filter(r -> name.equals(r.get("activity_name"))).collect(Collectors.toList());
    }

    /** Taps the row of the ipoint menu (the end drawer) showing this text. */
    private static void menu(AppDriver app, String title) {
        // The drawer must be opened with menuBtn before any of its rows can be tapped.
        app.tap("menuBtn");
        app.row(title);
    }

    /** 管理者從選單建立活動：缺活動名稱或日期時擋下不送出，填齊後送出，回到活動列表時列出新活動。 */
    @Test
    public void managerCreatesActivityAndMissingFieldIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        menu(app, "建立活動");
        assertEquals(app.describe(), IpointCreateActivity.class, app.current().getClass());

        // The name and date fields are looked up after switching to the 參數 tab.
        app.row("參數");
        View root = app.current().getWindow().getDecorView();
        field(root, "活動名稱").setText("環保點數");
        // Only the start date is filled, so the create button must refuse with the toast and store
        // nothing.
        field(root, "開始日期（yyyy-MM-dd）").setText("2027-02-01");
        app.row("獎勵");
        app.tap("btn_create");
        assertEquals("請填寫活動名稱與起訖日期", ShadowToast.getTextOfLatestToast());
        assertTrue(stored("環保點數").isEmpty());

        app.row("參數");
        // The decor view is fetched again after switching tabs, rather than reusing root.
        field(app.current().getWindow().getDecorView(), "結束日期（yyyy-MM-dd）").setText("2027-06-30");
        app.row("獎勵");
        // Selecting 獎品兌換 on the 獎勵 tab is what the awd_prize value of 1 below is checked against.
        app.row("獎品兌換");
        app.tap("btn_create");
        assertEquals(stored("環保點數").toString(), 1, stored("環保點數").size());
        assertEquals("1", stored("環保點數").get(0).get("awd_prize"));

        // The typed 2027-02-01 is stored as yyyyMMddHHmm at midnight, giving 202702010000.
        assertEquals("202702010000", stored("環保點數").get(0).get("sdate"));
        assertEquals("090601", stored("環保點數").get(0).get("schno"));

        // The list shows dates in the Republic of China calendar, year minus 1911, so 2027-02-01
        // appears as 116-02-01.
        assertTrue(app.describe(), app.texts().containsAll(List.of("環保點數", "116-02-01 ~ 116-06-30")));
        // the new activity keeps the reasons it was created with
        app.row("環保點數");
        menu(app, "活動設定");
        app.row("事由");
        // The 事由 tab lists the total and then each type with its count: three reasons, two of 品德
        // and one of 學習.
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("全部事由", "3", "品德", "2", "學習", "1")));
    }

    /** 管理者從選單修改活動設定（只改這個活動），再複製活動成新活動（帶原活動的獎勵方式），回到列表即列出。 */
    @Test
    public void managerEditsAndCopiesAnActivity() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        menu(app, "活動設定");
        assertEquals(app.describe(), IpointCreateActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("活動設定"));
        field(app.current().getWindow().getDecorView(), "活動說明").setText("全校品德與服務積點");
        app.row("儲存");
        assertEquals("全校品德與服務積點", stored("品德點數活動").get(0).get("memo"));
        // The other activity's memo is checked as unchanged, so the save touched only the activity
        // that was opened.
        assertEquals("教師閱讀積點", stored("閱讀點數活動").get(0).get("memo"));

        app.row("品德點數活動");
        menu(app, "複製活動");
        assertEquals(app.describe(), IpointCreateActivity.class, app.current().getClass());
        EditText name = field(app.current().getWindow().getDecorView(), "活動名稱");
        // The copy form starts with the source activity's name, which is replaced before creating.
        assertEquals("品德點數活動", name.getText().toString());
        name.setText("品德點數活動（下學期）");
        app.row("獎勵");
        app.tap("btn_create");
        List<Map<String, Object>> copy = stored("品德點數活動（下學期）");
        assertEquals(copy.toString(), 1, copy.size());
        // Only the name was changed, so awd_bid 1 on the copy comes from the source's reward
        // settings; the source still has exactly one row, so it was not overwritten.
        assertEquals("1", copy.get(0).get("awd_bid"));
        assertEquals(1, stored("品德點數活動").size());
        assertTrue(app.describe(), app.texts().contains("品德點數活動（下學期）"));
    }

    /**
     * 管理者從選單看活動的事由（與事由頁同一組），以新增事由對話框新增一筆（各類標籤都看得到）；回到列表再開活動設定，
     * 事由頁列出全部事由與各類事由的數目，含新增的一筆，儲存後仍在。
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void managerSeesTheReasons() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        menu(app, "事由管理");
        assertEquals(app.describe(), IpointReasonActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("幫忙打掃(每日一次)\n不限期限"));
        assertTrue(app.describe(), app.texts().contains("+5點"));
        // the same reasons as the 事由 tab's
        assertEquals(app.describe(), "3", ((android.widget.TextView) app.current().findViewById(R.id.tv_reason_all)).getText().toString());
        ((androidx.recyclerview.widget.RecyclerView) app.current().findViewById(R.id.recyclerView)).scrollToPosition(2);
        assertTrue(app.describe(), app.settle().texts().contains("作業優良(每日一次)\n不限期限"));

        // a new reason through the dialog: its sections and buttons have words, its type tags names
        app.tap("linear_new");
        assertTrue(app.describe(), app.texts().containsAll(List.of("事由類別", "積點方式", "取消", "確定", "學習")));
        assertTrue(app.describe(), app.seen("學習") && app.seen("每週一次") && app.seen("當學期有效"));
        // the interval tags past the first row show too
        assertTrue(app.describe(), app.seen("每月一次") && app.seen("每學期一次") && app.seen("不限次數"));
        // The dialog's point counter starts at 0 before img_plus is tapped twice below.
        assertEquals("0", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_point)).getText().toString());
        // row returns the driver, so the type, kind, interval and validity tags are chosen in one
        // chain.
        app.row("學習").row("一般").row("每週一次").row("不限期限");
        app.type("edit_reason", "整理書包").tap("img_plus").tap("img_plus");
        app.tap("confirmText");
        assertEquals("新增事由成功", ShadowToast.getTextOfLatestToast());
        // The all-reasons count goes from 3 to 4 once the dialog saves.
        assertEquals(app.describe(), "4", ((android.widget.TextView) app.current().findViewById(R.id.tv_reason_all)).getText().toString());

        // Going back and reopening the activity settings shows the new reason as part of the
        // activity, not only on the reason screen.
        app.back();
        app.row("品德點數活動");
        menu(app, "活動設定");
        app.row("事由");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("全部事由", "4", "品德", "2", "學習")));
        app.row("儲存");
        // reason_type_list is matched as text after saving, so any stored form containing the new
        // reason's name passes.
        assertTrue(String.valueOf(stored("品德點數活動").get(0).get("reason_type_list")).contains("整理書包"));
    }

    /** 建立活動的事由頁點選事由類別，開啟該類的事由清單，列出事由與其給點間隔；點選全部事由，列出各類的全部事由。 */
    @Test
    public void managerOpensATypesReasons() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        menu(app, "建立活動");
        app.row("事由");
        app.row("品德");
        assertEquals(app.describe(), IpointReasonListActivity.class, app.current().getClass());
        // 品德 holds two reasons, so 學習's 作業優良 must not appear, and neither may the empty-list text.
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("品德", "共2項", "幫忙打掃", "每日一次", "拾金不昧")));
        assertTrue(app.describe(), !app.texts().contains("作業優良") && !app.texts().contains("查無資料"));

        app.back();
        app.row("全部事由");
        assertEquals(app.describe(), IpointReasonListActivity.class, app.current().getClass());
        // 全部事由 lists the reasons of every type, three in all.
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("全部事由", "共3項", "幫忙打掃", "拾金不昧", "作業優良")));
    }

    /** 事由頁點選沒有事由的扣點分頁，只見無資料，前一分頁的事由不再列出。 */
    @Test
    public void anEmptyReasonTabListsNoReasons() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        menu(app, "事由管理");
        assertTrue(app.describe(), app.texts().contains("幫忙打掃(每日一次)\n不限期限"));
        // The negative-points tab counts 0 before it is tapped.
        assertEquals(app.describe(), "0", ((android.widget.TextView) app.current().findViewById(R.id.tv_reason_negative)).getText().toString());
        app.tap("card_reason_negative");
        // After switching tabs, the nodata view is visible and the 品德 reason from the previous tab
        // is gone.
        assertTrue(app.describe(), app.current().findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertTrue(app.describe(), !app.texts().contains("幫忙打掃(每日一次)\n不限期限"));
    }
}
