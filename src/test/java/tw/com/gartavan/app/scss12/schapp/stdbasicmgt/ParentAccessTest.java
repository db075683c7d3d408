/*
 * Checks the tutor's suspend and restore of a parent's app access from a pupil's record.
 * openRecord signs in as the teacher and opens the first pupil of the class roster. The tests work
 * through the parent's more icon and the confirm dialogs. They then read the visibility of each
 * parent's restore button and more icon, which the record sets once it has reloaded.
 */
package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class ParentAccessTest {

    private static AppDriver openRecord() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        app.row(" 一年甲班 1號 王小明 ");
        return app;
    }

    @Test
    public void tutorSuspendsAFathersAppAccess() {
        AppDriver app = openRecord();
        // parent1_more_img is the father's suspend action; the first 確定 confirms it and the
        // success message follows.
        app.tap("parent1_more_img");
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("註銷註冊功能成功"));
        // row returns the driver, so the wait chains on it and gives the record time to reload
        // before any visibility is read.
        app.row("確定").waitMillis(600);
        // the record shows the father suspended: his restore button, and no suspend action
        assertEquals(app.describe(), View.VISIBLE, app.current().findViewById(R.id.parent1_restoreCustody_btn).getVisibility());
        assertEquals(View.GONE, app.current().findViewById(R.id.parent1_more_img).getVisibility());
    }

    @Test
    public void aSuspendedMothersCustodyIsCheckedAndHerAccessRestored() {
        AppDriver app = openRecord();
        // Repeats the father's suspension from the first test, so the mother's restore runs while
        // he is suspended.
        app.tap("parent1_more_img").row("確定").row("確定").waitMillis(600);
        // Tapping the mother's disabled-custody text shows the notice that her number is marked as
        // suspended.
        app.tap("parent2_disableCustody_text");
        assertTrue(app.describe(), app.texts().contains("此手機號碼已註記為停權號碼，無法登入及註冊APP帳號。"));
        app.row("確定");
        app.waitMillis(600);
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.parent2_restoreCustody_btn).getVisibility());
        app.tap("parent2_restoreCustody_btn");
        app.row("復權");
        assertTrue(app.describe(), app.texts().contains("恢復註冊功能成功"));
        app.row("確定").waitMillis(600);
        // the mother's access is back; the father's suspension (made first) stays his
        assertEquals(app.describe(), View.GONE, app.current().findViewById(R.id.parent2_restoreCustody_btn).getVisibility());
        // Her more icon shows again, so suspend is offered again; each parent's views are set on
        // their own.
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.parent2_more_img).getVisibility());
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.parent1_restoreCustody_btn).getVisibility());
    }
}
