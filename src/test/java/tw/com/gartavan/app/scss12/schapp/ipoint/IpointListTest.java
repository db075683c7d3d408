/*
 * Robolectric tests cover the activity list of the 榮譽點數 module for three accounts. A
 * non-participant is stopped with a toast, and a participating teacher opens point management. A
 * teacher of another school sees none of the first school's activities, creates that school's
 * first one, and hands out points from it. The creation steps reuse IpointCreateTest.field to fill
 * the form fields by hint, because they have no ids.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointPointMgtActivity;

@RunWith(RobolectricTestRunner.class)
public class IpointListTest {
    /** 不是活動參與人的教職員點選活動時被擋下。 */
    @Test
    public void nonParticipantIsRefused() {
        // This account is not a participant of 閱讀點數活動, so tapping it shows the toast and the list
        // stays on screen.
        AppDriver app = AppDriver.signedIn(new String[] {"nurse01", "nurse123"});
        app.openModule("榮譽點數");
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
        app.row("閱讀點數活動");
        assertEquals("您不是本活動的參與人！", ShadowToast.getTextOfLatestToast());
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
    }

    @Test
    public void teacherSeesActivitiesAndOpensOne() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("品德點數活動", "閱讀點數活動")));
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointPointMgtActivity.class, app.current().getClass());
    }

    /** 別校（海濱國小）的教師只看到自己學校的活動：青山國小的活動不列出；模組管理者從列表建立學校的第一個活動，回到列表即列出，其配發點數列出學校的處室與教師，給點後計入持有點數。 */
    @Test
    public void otherSchoolsTeacherSeesOnlyItsOwnAndCreatesItsFirst() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        // A popup offering 今日不再顯示 may appear after this account signs in; it is dismissed with
        // back before the module is opened.
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("榮譽點數");
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
        // disjoint passes only when neither of the other school's activities appears.
        assertTrue(app.describe(), java.util.Collections.disjoint(app.texts(), java.util.List.of("品德點數活動", "閱讀點數活動")));

        // row returns the driver, so the create form and its 參數 tab are opened in one chain.
        app.row("建立活動").row("參數");
        View root = app.current().getWindow().getDecorView();
        IpointCreateTest.field(root, "活動名稱").setText("海濱點數活動");
        IpointCreateTest.field(root, "開始日期（yyyy-MM-dd）").setText("2027-02-01");
        IpointCreateTest.field(root, "結束日期（yyyy-MM-dd）").setText("2027-06-30");
        app.row("獎勵").tap("btn_create");
        // Creating returns to the list, where the dates show in the ROC calendar, 2027 minus 1911
        // being 116.
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("海濱點數活動", "116-02-01 ~ 116-06-30")));

        app.row("海濱點數活動").row("配發點數");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("海濱國小", "教務處")) && app.seen("林志豪") && app.seen("全選"));
        // All listed staff are selected and given 30 points, after which the first row's held
        // points read 30.
        app.tap("checkBox_all").tap("send_btn").type("edit_point", "30").tap("confirmBtn");
        assertEquals("批次給點成功", ShadowToast.getTextOfLatestToast());
        assertEquals(app.describe(), "30", ((android.widget.TextView) app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_point_hold)).getText().toString());
    }
}
