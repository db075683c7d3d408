package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;


import com.youth.banner.Banner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HomepageBadgeAdTest {

    private static int id(AppDriver app, String name) {
        return app.current().getResources().getIdentifier(name, "id", app.current().getPackageName());
    }

    /** Scrolls the app grid, as a swipe would, to the program's item and returns its badge. */
    static TextView badgeOf(AppDriver app, String programName) {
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
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("確定");
        // the seed's six unread messages for the principal
        assertEquals(app.describe(), "6", badgeOf(app, "訊息中心").getText().toString());
        // A tapped push reads its message; the homepage counts again when it shows again.
        PushTapTest.tapPush(app, 52, "web-msg_hub", "main", "期末考時程");
        app.back();
        TextView badge = badgeOf(app, "訊息中心");
        assertEquals(app.describe(), View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
    }

    /** The parent's child's unpaid bill shows as a badge; 繳費查詢 lists his bills, each totalled from its items. */
    @Test
    public void aParentsUnpaidFeesShowAsABadgeOnThePaymentsProgram() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.row("確定");
        TextView badge = badgeOf(app, "繳費查詢");
        assertEquals(app.describe(), View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        app.openModule("繳費查詢");
        assertTrue(app.describe(), app.texts().contains("王小明 午餐費") && app.texts().stream().anyMatch(s -> s.startsWith("$271") && s.endsWith("已繳")));
        app.row("王小明 代辦費");
        assertTrue(app.describe(), app.texts().contains("家長會費") && app.texts().contains("$171"));
    }

    @Test
    public void withoutAdsNoBannerShows() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        View banner = app.current().findViewById(id(app, "container")).findViewById(id(app, "banner"));
        assertEquals(app.describe(), View.GONE, banner.getVisibility());
    }

    /** The colour of the picture an ad's view shows (the seed's ads are solid; the error icon is not). */
    private static int colourOf(View ad, AppDriver app) {
        return ((BitmapDrawable) ((ImageView) ad.findViewById(id(app, "img_pic"))).getDrawable()).getBitmap().getPixel(1, 1);
    }

    /** 海濱國小 has a banner ad and a popup ad, each with its stored picture: the popup shows once a day, until its box is ticked. */
    @Test
    public void theSchoolsAdsShowInTheBannerAndOnceADayInThePopup() {
        AppDriver app = AppDriver.signedIn(new String[] {"parent03", "parent123"});
        assertTrue(app.describe(), app.texts().contains("今日不再顯示"));
        // the popup's picture has its height
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id(app, "img_pic")).getHeight() > 100);
        assertEquals(0xFFE08030, colourOf(ShadowDialog.getLatestDialog().findViewById(id(app, "banner")), app));
        ShadowDialog.getLatestDialog().findViewById(id(app, "checkBox")).performClick();
        app.back();
        Banner<?, ?> banner = app.current().findViewById(id(app, "container")).findViewById(id(app, "banner"));
        assertEquals(app.describe(), View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getRealCount());
        assertEquals(0xFF3F7FBF, colourOf(banner, app));

        // the app starts again the same day: no popup
        app = new AppDriver().launch();
        assertFalse(app.describe(), app.texts().contains("今日不再顯示"));
    }

    /** The phone's geocoder (a network service of the phone): the place of the school's coordinates. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.TAIWAN);
            place.setAdminArea("青山縣");
            place.setSubAdminArea("青山市");
            return Math.abs(latitude - 23.71) < 0.01 && Math.abs(longitude - 120.54) < 0.01 ? List.of(place) : List.of();
        }
    }

    /** The phone is at the school (its GPS fix): the apps tab shows that place's weather. */
    @Test
    @Config(shadows = PhoneGeocoder.class)
    public void theAppsTabShowsTheWeatherOfThePhonesPlace() {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.71);
        here.setLongitude(120.54);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);

        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("青山市 多雲時晴 18~24°C"));
    }
}
