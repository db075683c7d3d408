package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;

/** 登出 on the setting tab of the V1–V4 homepages ends the sign-in: the app and its next start show the school chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingLogoutTest {

    private static AppDriver logsOut(int appFlag) {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER, appFlag);
        app.row("確定");
        app.row("設定");
        scrollTo(app.current().getWindow().getDecorView(), 99);
        app.settle().row("登出");
        assertTrue(app.describe(), app.texts().contains("確認登出?"));
        app.row("確定");
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
        app = new AppDriver().launch(appFlag);
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
        return app;
    }

    /** Swipes the shown lists down to this row, or their last (the setting list's last is 登出). */
    private static void scrollTo(View v, int position) {
        if (v instanceof RecyclerView && v.isShown()) {
            ((RecyclerView) v).scrollToPosition(Math.min(position, ((RecyclerView) v).getAdapter().getItemCount() - 1));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scrollTo(((ViewGroup) v).getChildAt(i), position);
        }
    }

    @Test
    public void logoutFromV1Settings() {
        logsOut(3);
    }

    @Test
    public void logoutFromV2Settings() {
        logsOut(13);
    }

    /** Signed in again after it, the phone registers again and stays one device in 裝置管理: this one (本機), not one to remove. */
    @Test
    public void aPhoneSignedInAgainIsOneDeviceInDeviceManager() throws Exception {
        AppDriver app = logsOut(13).signIn("青山縣", "青山市", "青山國小", "teacher01", "teacher123", null);
        app.row("設定");
        scrollTo(app.current().getWindow().getDecorView(), 1);
        app.settle().row("裝置管理");
        assertEquals(app.describe(), 1, app.texts().stream().filter(t -> t.endsWith("（本機）")).count());
        assertFalse(app.describe(), app.seen("刪除"));
        assertEquals(app.describe(), 1, app.texts().stream().filter(t -> t.contains(java.time.LocalDate.now().toString())).count()); // registered today
        assertEquals(1, AppDriver.server().rows("userdevice").size());
    }

    @Test
    public void logoutFromV3Settings() {
        logsOut(14);
    }

    @Test
    public void logoutFromV4Settings() {
        logsOut(16);
    }
}
