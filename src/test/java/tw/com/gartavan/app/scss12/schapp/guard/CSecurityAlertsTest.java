/*
 * Checks the "關懷通報" module for two accounts. A teacher sees a seeded early warning, can list its
 * readers and confirm the read. An admin with no alerts gets the empty view.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.c_security.CSecurityMainActivity;

@RunWith(RobolectricTestRunner.class)
public class CSecurityAlertsTest {
    @Test
    public void staffSeesEarlyWarningsWithTheirReaders() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // the seed: an early warning sent to this teacher
        app.openModule("關懷通報");
        assertEquals(app.describe(), CSecurityMainActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(app.describe(), texts.contains("校安事件預警通知"));
        assertTrue(app.describe(), texts.contains("連續缺席三日"));
        // "查詢讀取列表" opens the readers of the warning, where the seeded reader "李老師(導師)" must
        // appear.
        app.row("查詢讀取列表");
        assertTrue(app.describe(), app.texts().contains("李老師(導師)"));
        // 確認已讀 stores the read: the button gives way to today's read time
        app.row("確認已讀");
        assertFalse(app.describe(), app.texts().contains("讀取失敗"));
        // The read time is matched loosely: today's date in yyyy/MM/dd followed by a space,
        // searched in the joined texts of the whole screen. A run that crosses midnight between
        // the tap and the check would not match.
        assertTrue(app.describe(), app.texts().toString().contains(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()) + " "));
    }

    @Test
    public void noAlertsShowsTheEmptyView() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("關懷通報");
        assertEquals(app.describe(), CSecurityMainActivity.class, app.current().getClass());
        // tv_no_data must be shown, not just present, for the admin who has no alerts.
        assertTrue(app.describe(), app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_no_data).isShown());
    }
}
