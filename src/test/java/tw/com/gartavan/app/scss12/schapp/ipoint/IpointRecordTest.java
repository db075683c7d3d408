/*
 * Robolectric tests drive the app through AppDriver on a 360×640 dp screen, and each test signs in
 * afresh. A parent checks the record screen's points, its start-date requery and its manual
 * records. A teacher opens a record's detail from the menu and takes its points back, and the test
 * checks this in the server's record rows.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IpointRecordTest {

    @Test
    public void parentSeesPointRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("剩餘點數：5點"));
        // the top figure is the parent's valid points, from either answer: the records asked again (the start day picked again) keep it
        assertEquals(app.describe(), "100", top(app));
        app.tap("layout_sdate");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.describe(), "100", top(app));
        // no giver's figures on the own record; the teacher's gives are manual ones
        assertTrue(app.describe(), !app.current().findViewById(R.id.tv_given_point).isShown());
        app.tap("checkbox_manual");
        assertTrue(app.describe(), app.texts().contains("幫忙打掃"));
    }

    /**
     * Reads the pointText view of whichever activity is current, so callers settle first; it
     * throws if the current screen has no pointText view.
     */
    private static String top(AppDriver app) {
        return ((android.widget.TextView) app.current().findViewById(R.id.pointText)).getText().toString();
    }

    /** 管理者從點數紀錄開啟一筆紀錄的明細並收回點數。 */
    @Test
    public void managerTakesBackRecordedPoints() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("點數紀錄");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());

        assertTrue(app.describe(), app.texts().contains("幫忙打掃"));
        app.tap("img_enter");
        assertEquals(app.describe(), IpointRecordDetailActivity.class, app.current().getClass());
        app.tap("btn_takeback");
        // Confirms the take-back dialog; the request must reach the server before the rows are
        // counted below.
        app.row("確定");
        // Exactly one record row must end with status 8; String.valueOf lets a numeric or a text
        // status compare alike.
        assertEquals(1, AppDriver.server().rows("web-ipoint/record").stream().filter(r -> "8".equals(String.valueOf(r.get("status")))).count());
    }
}
