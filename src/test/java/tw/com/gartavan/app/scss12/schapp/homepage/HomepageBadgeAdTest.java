package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.youth.banner.Banner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HomepageBadgeAdTest {

    private static int id(AppDriver app, String name) {
        return app.current().getResources().getIdentifier(name, "id", app.current().getPackageName());
    }

    /** Scrolls the app grid, as a swipe would, to the program's item and returns its badge. */
    private static TextView badgeOf(AppDriver app, String programName) {
        RecyclerView grid = app.current().findViewById(id(app, "container")).findViewById(id(app, "recyclerView"));
        while (true) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                TextView name = item.findViewById(id(app, "nameText"));
                if (name != null && programName.contentEquals(name.getText())) return item.findViewById(id(app, "badgeText"));
            }
            if (!grid.canScrollVertically(1)) fail("no " + programName + " on the grid: " + app.describe());
            grid.scrollBy(0, Math.max(1, grid.getHeight() / 2));
            app.settle();
        }
    }

    @Test
    public void theMessageCentreShowsTheRolesUnreadCount() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        // the seed's six unread messages for the teacher
        assertEquals(app.describe(), "6", badgeOf(app, "訊息中心").getText().toString());
        // A tapped push reads its message; the homepage counts again when it shows again.
        PushTapTest.tapPush(app, 52, "web-msg_hub", "main", "期末考時程");
        app.back();
        TextView badge = badgeOf(app, "訊息中心");
        assertEquals(app.describe(), View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
    }

    /** The seed's unpaid fee of the parent's child shows as a badge. */
    @Test
    public void aParentsUnpaidFeesShowAsABadgeOnThePaymentsProgram() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.row("確定");
        TextView badge = badgeOf(app, "繳費查詢");
        assertEquals(app.describe(), View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void withoutAdsNoBannerShows() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        View banner = app.current().findViewById(id(app, "container")).findViewById(id(app, "banner"));
        assertEquals(app.describe(), View.GONE, banner.getVisibility());
    }

    /** 海濱國小 has a banner ad and a popup ad: the popup shows once a day, until its box is ticked. */
    @Test
    public void theSchoolsAdsShowInTheBannerAndOnceADayInThePopup() {
        AppDriver app = AppDriver.signedIn(new String[] {"parent03", "parent123"});
        assertTrue(app.describe(), app.texts().contains("今日不再顯示"));
        ShadowDialog.getLatestDialog().findViewById(id(app, "checkBox")).performClick();
        app.back();
        Banner<?, ?> banner = app.current().findViewById(id(app, "container")).findViewById(id(app, "banner"));
        assertEquals(app.describe(), View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getRealCount());

        // the app starts again the same day: no popup
        app = new AppDriver().launch();
        assertFalse(app.describe(), app.texts().contains("今日不再顯示"));
    }
}
