/*
 * Robolectric tests follow a parent account into the 榮譽點數 module, where the activity opens on the
 * record screen and the drawer leads to exchange and own records. menuRow taps drawer rows by
 * searching the menulist's RecyclerView for a titleText. bid types an amount into a kept bid
 * dialog and confirms it. Stored exch rows are read before and after each action, so counts and
 * the last row show what the parent's actions saved.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** 家長落在點數紀錄畫面，由其選單進入兌換獎勵與我的點數。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IpointParentMenuTest {


    /** 有效點數（5+95=100）足夠兌換10點的鉛筆，兌換存為家長帳號的申請。 */
    @Test
    public void parentExchangesAPrizeFromTheMenu() {
        // The same list is read again after the exchange, and its size and last row show the new
        // application.
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        int stored = exch.size();
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        // A parent opening the activity lands on the record screen, not on point management.
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());
        app.tap("menuBtn");
        menuRow(app, "兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.tap("card_awd_prize");
        // card_edit is the exchange button of the first prize row shown, here the pencil.
        app.tap("card_edit");
        assertTrue(app.describe(), app.texts().contains("確定申請兌換鉛筆嗎？"));
        app.row("確定");
        // The last row is read as the new exchange, and its role must be par, marking it as the
        // parent's.
        Map<String, Object> made = exch.get(exch.size() - 1);
        assertEquals(exch.toString(), stored + 1, exch.size());
        assertEquals(exch.toString(), "cm-2", made.get("commodity_uuid"));
        assertEquals(exch.toString(), "par", made.get("exchange_role"));
    }

    /** 家長出價競標：對話框顯示目前最高點數，不高於它的出價被擋下；高於的出價存為家長的競標，參加人數多一人。 */
    @Test
    public void parentPlacesABid() {
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        int stored = exch.size();
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        menuRow(app, "兌換獎勵");
        app.tap("card_awd_bid");
        assertTrue(app.describe(), app.texts().contains("2人已參加"));

        app.tap("card_edit");
        assertTrue(app.describe(), app.texts().containsAll(List.of("目前最高競標點數：80點", "取消", "確定")));
        // The dialog is kept so that both bids go through it, the second after the warning is
        // dismissed.
        android.app.Dialog bidDialog = ShadowDialog.getLatestDialog();
        // A bid equal to the highest, 80, is refused, so a bid must be strictly higher.
        bid(app, bidDialog, "80");
        assertTrue(app.describe(), app.texts().contains("競標點數不可低於80"));
        assertEquals(exch.toString(), stored, exch.size());
        // Back closes the warning and leaves the bid dialog open for the next amount.
        app.back();
        bid(app, bidDialog, "90");
        Map<String, Object> bid = exch.get(exch.size() - 1);
        assertEquals(exch.toString(), stored + 1, exch.size());
        // bid_point is compared as text through String.valueOf.
        assertEquals(bid.toString(), "90", String.valueOf(bid.get("bid_point")));
        assertEquals(bid.toString(), "TEST-P001", bid.get("exchange_idno"));
        assertEquals(bid.toString(), "王志明", bid.get("exchange_name"));
        assertEquals(bid.toString(), "par", bid.get("exchange_role"));

        app.tap("card_awd_bid");
        // The participant count goes from 2 to 3 with the parent's bid.
        assertTrue(app.describe(), app.texts().contains("3人已參加"));
    }

    /** 選單的我的點數對家長是自己的點數紀錄（不是教師的點數管理），只列出家長帳號的紀錄。 */
    @Test
    public void parentsMyPointsAreTheirOwnRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        menuRow(app, "我的點數");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("幫忙打掃"));
        // 撿垃圾 must not appear, so records outside the parent's own are not listed.
        assertFalse(app.describe(), app.texts().contains("撿垃圾"));
    }

    /** Types the points into the bid dialog and taps its confirm button. */
    private static void bid(AppDriver app, android.app.Dialog dialog, String points) {
        ((android.widget.EditText) dialog.findViewById(R.id.edit_point)).setText(points);
        // The confirm card is clicked directly on the dialog, so settle follows before anything is
        // checked.
        dialog.findViewById(R.id.cardview_confirm).performClick();
        app.settle();
    }

    /** Taps the row of the ipoint menu (menulist) showing this text. */
    private static void menuRow(AppDriver app, String title) {
        // Only the menu's bound rows are searched; when no row has the title, the exception
        // carries the screen description.
        RecyclerView menu = app.current().findViewById(R.id.menulist).findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.titleText)).getText())) {
                item.performClick();
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("no menu row " + title + " on " + app.describe());
    }
}
