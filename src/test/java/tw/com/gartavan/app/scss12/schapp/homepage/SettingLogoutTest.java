package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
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

    private static void logsOut(int appFlag) {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER, appFlag);
        app.row("確定");
        app.row("設定");
        scrollToEnd(app.current().getWindow().getDecorView());
        app.settle().row("登出");
        assertTrue(app.describe(), app.texts().contains("確認登出?"));
        app.row("確定");
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
        app = new AppDriver().launch(appFlag);
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
    }

    /** Swipes the shown lists down to their last rows (the setting list's last is 登出). */
    private static void scrollToEnd(View v) {
        if (v instanceof RecyclerView && v.isShown()) {
            ((RecyclerView) v).scrollToPosition(((RecyclerView) v).getAdapter().getItemCount() - 1);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scrollToEnd(((ViewGroup) v).getChildAt(i));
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

    @Test
    public void logoutFromV3Settings() {
        logsOut(14);
    }

    @Test
    public void logoutFromV4Settings() {
        logsOut(16);
    }
}
