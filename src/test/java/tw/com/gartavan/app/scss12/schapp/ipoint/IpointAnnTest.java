/*
 * Robolectric tests sign in as a teacher and walk from the 榮譽點數 module through the activity's
 * drawer menu to the announcement screen. One test reads an announcement. The other posts a new
 * one through the form dialog, confirming the pickers with pressOk along the way. That test then
 * checks both the screen texts and the rows the driver's server holds for the announce endpoint,
 * so it covers what was stored as well as what is shown.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAnnDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IpointAnnTest {

    /** 給點教師從選單開啟活動公告，點選公告看內容。 */
    @Test
    public void giverReadsActivityAnnouncement() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("活動公告");
        // Each assertion passes app.describe() as its message, so a failure reports the screen
        // state and not only the expected class.
        assertEquals(app.describe(), IpointAnnActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("期末兌獎日"));

        // Tapping the row by its title moves from the list to the detail screen, where the full
        // text is checked.
        app.row("期末兌獎日");
        assertEquals(app.describe(), IpointAnnDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一月二十日中午在學務處兌換獎品"));
    }

    /** The positive button of the showing picker. */
    private static void pressOk(AppDriver app) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the raw click lets the next getLatestDialog or screen read see whatever
        // follows; the cast above throws ClassCastException if the latest dialog is not an
        // AlertDialog.
        app.settle();
    }

    /** 管理者新增一則活動公告：存為新的一則，原有的公告不變，清單列出兩則。 */
    @Test
    public void managerPostsAnAnnouncement() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("活動公告");
        // The add button has no id, so the test takes the first child of modeltopLayout and scans
        // its children for an end-aligned LinearLayout.
        ViewGroup top = (ViewGroup) ((ViewGroup) app.current().findViewById(R.id.modeltopLayout)).getChildAt(0);
        for (int c = 0; c < top.getChildCount(); c++) {
            View v = top.getChildAt(c);
            // Masking with Gravity.END and comparing to END matches only relative END gravity, so
            // a view with plain RIGHT or START gravity is skipped; every matching layout's first
            // child is clicked, not only the first one found.
            if (v instanceof LinearLayout && (((FrameLayout.LayoutParams) v.getLayoutParams()).gravity & Gravity.END) == Gravity.END) {
                ((ViewGroup) v).getChildAt(0).performClick();
            }
        }
        app.settle();
        // The form is the dialog opened by that click, and its fields are filled directly on it
        // rather than through the driver.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edit_name)).setText("寒假閱讀加倍");
        ((EditText) form.findViewById(R.id.edit_memo)).setText("寒假期間閱讀心得點數加倍");
        // Each date field opens two pickers in turn, and pressOk acts on whichever dialog is
        // latest, so both presses are needed before the next field is touched.
        form.findViewById(R.id.tv_sdate).performClick();
        app.settle();
        pressOk(app);
        pressOk(app);
        form.findViewById(R.id.tv_edate).performClick();
        app.settle();
        pressOk(app);
        pressOk(app);
        form.findViewById(R.id.confirmText).performClick();
        app.settle();

        // Three rows are expected in the store with the original announcement still first, while
        // the screen check only needs both titles listed.
        List<Map<String, Object>> anns = AppDriver.server().rows("web-ipoint/announce");
        assertEquals(anns.toString(), 3, anns.size());
        assertEquals("期末兌獎日", anns.get(0).get("title"));
        assertTrue(app.describe(), app.texts().containsAll(List.of("寒假閱讀加倍", "期末兌獎日")));
    }
}
