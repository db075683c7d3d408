/*
 * Robolectric tests cover the exchange screen from three sides: a manager ends a bidding, a helper
 * exchanges a prize for a chosen student, and a participant's own points decide which prizes can
 * be applied for. Stored exch rows are read through the driver's server before and after the
 * actions, so row counts show whether anything was added. exchangeButtonOf finds a prize row by
 * its title and returns that row's exchange button. Clicks made directly on views are followed by
 * settle before the screen is read.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointClassListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointClsTeaChooseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** 競標清單與結標；協助兌換者代學生兌換獎品（以學生的有效點數判斷）。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IpointExchangeTest {

    /** 管理者切到獎品競標，點競標品看出價清單，並結標：競標品標為已結標，不多存任何一筆。 */
    @Test
    public void managerSeesTheBidsAndEndsTheBidding() {
        // The row count is taken before sign-in, and the later size check reads this same list, so
        // an equal size means ending the bidding added no row.
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        int stored = exch.size();
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());
        app.tap("card_awd_bid");
        // The bid tab shows two participants for the item before its bids are opened.
        assertTrue(app.describe(), app.texts().contains("2人已參加"));

        app.row("腳踏車");
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertTrue(app.describe(), app.texts().contains("80點"));
        assertTrue(app.describe(), app.texts().contains("林小華"));
        app.tap("cardview_end_bid");
        // Ending the bid shows the toast; reopening the bid tab afterwards must show the item
        // marked as ended.
        assertEquals("結標完成", ShadowToast.getTextOfLatestToast());
        assertEquals(exch.toString(), stored, exch.size());
        app.tap("card_awd_bid");
        assertTrue(app.describe(), app.texts().contains("腳踏車(已結標)"));
    }

    /** 協助兌換者選班級、學生，以學生的有效點數（150-10-80=60）兌換10點的獎品，存為該學生的兌換。 */
    @Test
    public void helperExchangesAPrizeForAStudent() {
        // A staff member whose account opens every school-year type, so the school's classes are listed.
        AppDriver app = AppDriver.signedIn(new String[] {"nurse01", "nurse123"});
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換管理");
        assertEquals(app.describe(), IpointClassListActivity.class, app.current().getClass());
        // Choosing the class leads to the chooser screen, and the chevron icon moves on to the
        // exchange screen.
        app.row("一年甲班");
        assertEquals(app.describe(), IpointClsTeaChooseActivity.class, app.current().getClass());
        app.tapIcon(R.drawable.icon_chevron_right);
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.tap("card_awd_prize");
        // 5 pencils, one already asked for
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("可兌換數量：4份")));
        // The button is clicked directly, so settle runs before the confirmation text is read.
        exchangeButtonOf(app, "鉛筆").performClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("確定申請兌換鉛筆嗎？"));
        app.row("確定");
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        // The new row is taken as the last in the store and must name the student 王小明 with id
        // 1130001, not the signed-in staff account.
        Map<String, Object> made = exch.get(exch.size() - 1);
        assertEquals(exch.toString(), "cm-2", made.get("commodity_uuid"));
        assertEquals(exch.toString(), "1130001", made.get("exchange_idno"));
        assertEquals(exch.toString(), "王小明", made.get("exchange_name"));
        app.tap("card_awd_prize");
        // The available count drops from 4 to 3 once the application is stored.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("可兌換數量：3份")));
    }

    /** 參與者從選單進入兌換獎勵，以自己的有效點數（50）判斷：10點的可申請兌換，60點的被拒且不送出。 */
    @Test
    public void permitsOwnValidPointsDecideAnExchange() {
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        int stored = exch.size();
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("閱讀點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        // With 50 valid points, the 60-point 書包 is refused with a toast, while the 10-point 書籤
        // opens the confirmation.
        exchangeButtonOf(app, "書包").performClick();
        app.settle();
        assertEquals("您的剩餘點數不足，或者書包剩餘數量為0", ShadowToast.getTextOfLatestToast());
        exchangeButtonOf(app, "書籤").performClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("確定申請兌換書籤嗎？"));
        // Confirm is never tapped, so the store keeps its starting size.
        assertEquals(exch.toString(), stored, exch.size());
    }

    /** The exchange button of the prize row showing this name. */
    private static View exchangeButtonOf(AppDriver app, String name) {
        // Only rows the RecyclerView has bound are searched; a prize off screen is reported like a
        // missing one, with the screen description in the exception.
        RecyclerView list = app.current().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) return item.findViewById(R.id.card_edit);
        }
        throw new IllegalStateException("no prize " + name + " on " + app.describe());
    }
}
