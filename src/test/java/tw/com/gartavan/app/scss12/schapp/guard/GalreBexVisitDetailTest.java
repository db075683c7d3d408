/*
 * Signs a teacher in on the build passed as 3 and turns on the smart-gate homepage card through
 * the settings' card customisation. It then opens a scheduled visit from that card and checks the
 * MyScheduleVisitDialog it shows: host, head count, expiry line and QR image. Views are found by
 * text with a recursive search and by resource name through id(). scrolledTo pages a RecyclerView
 * until a wanted row is attached, since rows out of sight have no views to find.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.galrebex.dialog.MyScheduleVisitDialog;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** A staff member's scheduled campus visit, opened from the V1 homepage's smart-gate card, with its entry QR. */
@RunWith(RobolectricTestRunner.class)
public class GalreBexVisitDetailTest {

    /**
     * Returns the first TextView in pre-order whose text equals text exactly; contentEquals
     * compares characters, so styled text still matches.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = byText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Resolves an id by its resource name at run time, in the app's own package.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Scrolls the list (as a user does) until a row showing this text is in sight. */
    private static View scrolledTo(AppDriver app, RecyclerView list, String text) {
        // Scrolls down by half the list's height each round, so successive views overlap. It stops
        // when the row appears or when canScrollVertically(1) reports the bottom, in which case
        // null is returned.
        while (byText(list, text) == null && list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight() / 2);
            app.settle();
        }
        return byText(list, text);
    }

    @Test
    public void myVisitOnTheHomepageCardShowsItsEntryQr() throws Exception {
        // the county build whose homepage has the customisable cards
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER, 3);
        // Tomorrow as yyyyMMdd, since 86400000 ms is 24 h. The expiry check below reformats it as
        // yyyy/MM/dd, and 09:30 plus 90 minutes gives the 11:00 it expects.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));

        app.row("確定");
        app.row("設定");
        // The settings list is scrolled first so the customisation row is attached before row()
        // taps it.
        scrolledTo(app, app.current().findViewById(id("container")).findViewById(id("recyclerView")), "自訂首頁卡片");
        app.row("自訂首頁卡片");
        View program = scrolledTo(app, app.current().findViewById(id("recyclerView")), "智慧校門");
        ((View) program.getParent()).findViewById(id("checkBox")).performClick();
        app.tap("saveBtn");
        app.row("今日資訊");
        RecyclerView cards = app.current().findViewById(id("container")).findViewById(id("recyclerView"));
        assertNotNull(app.describe(), scrolledTo(app, cards, "我的行程"));
        View row = scrolledTo(app, cards, "參加校務會議");
        assertNotNull(app.describe(), row);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        // The loop above climbs from the matched TextView to the ListView's direct child, the item
        // view, which is then clicked.
        row.performClick();
        app.settle();

        // ShadowDialog gives the most recent dialog, so the checks below see whatever the row
        // click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(app.describe(), dialog instanceof MyScheduleVisitDialog && dialog.isShowing());
        assertTrue(app.describe(), app.texts().contains("教務處 林老師"));
        assertTrue(app.describe(), app.texts().contains("2人"));
        // the entry card holds for the visit's stay, from 09:30 for 90 minutes
        assertEquals(app.describe(), "有效至 " + day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6) + " 11:00",
                ((TextView) dialog.findViewById(id("tv_qr_expire"))).getText().toString());
        ImageView qr = dialog.findViewById(id("img_qr"));
        assertTrue(app.describe(), qr.isShown() && qr.getDrawable() != null);
    }
}
