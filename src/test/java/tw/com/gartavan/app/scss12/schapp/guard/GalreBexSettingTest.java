/*
 * Drives the smart-gate module under Robolectric through AppDriver. It checks that an admin can
 * reach the gate settings by their settings icon, add a plate-reader host, and see that host again
 * after reopening. It also checks that a teacher is shown no settings icon at all. Both tests find
 * the icon by the drawable resource it was created from, not by view id, through settingsIcon and
 * the recursive icon search.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalrebexSettingActivity;

/** Job 11 of the guard part: a smart-gate manager adds a plate-reader host in the gate settings. */
@RunWith(RobolectricTestRunner.class)
public class GalreBexSettingTest {

    /**
     * Depth-first, pre-order search from v for the first ImageView whose drawable Robolectric
     * records as created from resource res. Children are searched in index order and the first hit
     * is returned, or null when the subtree has none.
     */
    private static View icon(View v, int res) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = icon(((ViewGroup) v).getChildAt(i), res);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View settingsIcon(AppDriver app) {
        int res = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("icon_setting_blue", "drawable", RuntimeEnvironment.getApplication().getPackageName());
        // Searches the current activity's whole decor view, so the icon is found wherever the
        // layout places it. A null result is what the teacher test expects.
        return icon(app.current().getWindow().getDecorView(), res);
    }

    @Test
    public void managerAddsAPlateReaderHost() {
        // the seed: the gate's plate reader 正門主機
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("智慧校門");
        assertEquals(app.describe(), GalreBexMainActivity.class, app.current().getClass());
        // The click's effect is read only after app.settle(), so current() reports the screen the
        // click opened.
        settingsIcon(app).performClick();
        app.settle();
        assertEquals(app.describe(), GalrebexSettingActivity.class, app.current().getClass());

        app.row("車牌辨識主機設定");
        assertTrue(app.describe(), app.texts().contains("正門主機"));
        app.row("＋ 新增主機");
        app.type("et_camera_name", "側門主機");
        app.type("et_camera_ip", "gate-cam-2");
        app.tap("tv_confirm");

        // the added host shows in the list the settings read back, also when the settings are opened again
        assertTrue(app.describe(), app.texts().contains("側門主機"));
        // Leaving and clicking the icon again means the checks that follow look at a newly opened
        // settings screen rather than the one the host was added on.
        app.back();
        settingsIcon(app).performClick();
        app.settle();
        app.row("車牌辨識主機設定");
        assertTrue(app.describe(), app.texts().contains("正門主機"));
        assertTrue(app.describe(), app.texts().contains("側門主機"));
    }

    @Test
    public void staffWithoutTheManagerLevelGetNoSettings() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("智慧校門");
        assertEquals(app.describe(), GalreBexMainActivity.class, app.current().getClass());
        assertFalse(settingsIcon(app) != null);
    }
}
