package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void aParentsUnpaidFeesShowAsABadgeOnThePaymentsProgram() {
        Map<String, Object> fee = new LinkedHashMap<>();
        fee.put("id", 1);
        fee.put("item_name", "午餐費");
        fee.put("amount", 1200);
        AppDriver.server().rows("tuition_my_waitpay").add(fee);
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

    @Test
    public void theBannerShowsTheSchoolsAds() {
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("uuid", "ad-1");
        ad.put("filepath", "upload/ad/a1.png");
        ad.put("link", "");
        AppDriver.server().rows("advertisement").add(ad);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        Banner<?, ?> banner = app.current().findViewById(id(app, "container")).findViewById(id(app, "banner"));
        assertEquals(app.describe(), View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getRealCount());
    }
}
