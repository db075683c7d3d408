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

    private static Map<String, Object> message(int id, String title, String isRead) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("revrole", "sch");
        row.put("sms_title", title);
        row.put("sms_schsnd", "2026-12-14 08:00:00");
        row.put("vle_owen", "sys_admin");
        row.put("is_read", isRead);
        return row;
    }

    @Test
    public void theMessageCentreShowsTheRolesUnreadCount() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        assertEquals(app.describe(), View.GONE, badgeOf(app, "訊息中心").getVisibility());
        // Messages arrive while the user is in a module; the homepage counts them when it shows again.
        app.openModule("榮譽點數");
        AppDriver.server().rows("appmessage").add(message(31, "校外教學通知", "0"));
        AppDriver.server().rows("appmessage").add(message(32, "段考時程", "0"));
        AppDriver.server().rows("appmessage").add(message(33, "已讀的舊訊息", "1"));
        app.back();
        TextView badge = badgeOf(app, "訊息中心");
        assertEquals(app.describe(), View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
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
