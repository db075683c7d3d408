/*
 * Covers the head-shot management module. A teacher opens the second of two listed photos and
 * reports it with a memo, and on reopening sees the reported notice in place of the report button.
 * A teacher of another school signs in with explicit county, town, school and account and must get
 * an empty list.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.photomgt.PhotoDetailNewActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoMgtTest {

    /** 教師在照片管理（大頭照管理）看到照片清單，點第二張開啟它的照片詳情，以「非本班學生」檢舉；再開啟時顯示該照片已被檢舉。 */
    @Test
    public void teacherOpensAPhotosDetailAndReportsIt() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("大頭照管理");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("目前沒有照片"));
        ViewGroup list = app.current().findViewById(R.id.recyclerView);
        // Two photos are listed, and index 1 is the second.
        assertEquals(2, list.getChildCount());

        list.getChildAt(1).findViewById(R.id.image).performClick();
        app.settle();
        app.waitMillis(600);
        assertEquals(app.describe(), PhotoDetailNewActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("林小華 學期初大頭照"));
        // an unreported photo offers its report button, not the reported notice's row
        assertFalse(app.describe(), app.current().findViewById(R.id.reportText).isShown());

        // row and type return the driver, so one chain taps 檢舉, fills the memo, sends it,
        // confirms, and goes back to the list.
        app.row("檢舉").type("memoEdit", "非本班學生").row("送出");
        app.row("確定").back();
        ((ViewGroup) app.current().findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.image).performClick();
        app.settle();
        // texts() is matched element by element, so the notice 該照片已被檢舉 does not count as the
        // button text 檢舉. The button must be gone.
        assertTrue(app.describe(), app.texts().contains("該照片已被檢舉") && !app.texts().contains("檢舉"));
    }

    /** 海濱國中的教師看不到青山國小的照片。 */
    @Test
    public void anotherSchoolsTeacherSeesNoneOfThesePhotos() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        // The check waits until the no-data text is shown, and then the recycler must hold no
        // children.
        app.openModule("大頭照管理").until(() -> app.current().findViewById(R.id.nodataText).isShown());
        assertEquals(app.describe(), 0, ((ViewGroup) app.current().findViewById(R.id.recyclerView)).getChildCount());
    }
}
