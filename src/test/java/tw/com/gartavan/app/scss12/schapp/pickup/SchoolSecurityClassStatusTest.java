/*
 * Robolectric tests of 接送安全 for a kindergarten admin. The class row must be chosen before the
 * status button, which opens the class's totals; the 待接人數 row then opens the list of children not
 * yet picked up, and a child's row opens that child's records and contacts. The seed class 幼兒園大班
 * has three children, none picked up today. Marking one child 已接回 turns the counts 0/3 into 1/2,
 * both on the list and, after going back, on the totals screen.
 */
package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityClassPickUpStatusListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecuritySchoolPickUpStatusActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityStudentPickUpRecordListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Job 11 of the pickup part: the kindergarten director checks a class's pickup status in 接送安全. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSecurityClassStatusTest {
    /**
     * User name and password passed to AppDriver.signedIn.
     */
    private static final String[] KG_ADMIN = {"kgadmin01", "kgadmin123"};

    private static AppDriver openSecurity() {
        AppDriver app = AppDriver.signedIn(KG_ADMIN);
        app.openModule("接送安全");
        app.waitMillis(600);
        return app;
    }

    /**
     * Reads a TextView by id on the current activity, so the id has to be on the screen now
     * showing.
     */
    private static String text(AppDriver app, int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    /** The seed's class 幼兒園大班 has three children, none picked up today; the director marks it picked up and the counts follow. */
    @Test
    public void directorSeesTheClassTotalsAndMarksAChildPickedUp() {
        AppDriver app = openSecurity();
        app.row("幼兒園大班");
        app.waitMillis(600);
        app.tap("gotoCheckPickUpStatusBtn");
        assertEquals(SchoolSecuritySchoolPickUpStatusActivity.class, app.current().getClass());
        app.waitMillis(600);
        // The three counts keep total = picked up + waiting: 3 = 0 + 3 here, and 3 = 1 + 2 after
        // marking one child.
        assertEquals(app.describe(), "3", text(app, R.id.totalStudentNumberText));
        assertEquals(app.describe(), "0", text(app, R.id.pickedUpStudentNumberText));
        assertEquals(app.describe(), "3", text(app, R.id.unpickUpStudentNumberText));

        app.row("待接人數");
        assertEquals(app.describe(), SchoolSecurityClassPickUpStatusListActivity.class, app.current().getClass());
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("張小寶"));
        // editBtn opens the status choice, and choosing 已接回 moves 張小寶 off the waiting list, so its
        // heading drops from 3 to "待接人數：2人".
        app.tap("editBtn");
        app.row("已接回");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("待接人數：2人"));
        assertFalse(app.describe(), app.texts().contains("張小寶"));

        // The totals must follow the change made on the list screen, so 1 picked up and 2 waiting
        // are read again after going back.
        app.back();
        app.waitMillis(600);
        assertEquals(app.describe(), SchoolSecuritySchoolPickUpStatusActivity.class, app.current().getClass());
        assertEquals(app.describe(), "1", text(app, R.id.pickedUpStudentNumberText));
        assertEquals(app.describe(), "2", text(app, R.id.unpickUpStudentNumberText));
    }

    /** From the class list the director opens a child's pickups and the family contacts (the school's parent rows). */
    @Test
    public void directorSeesAChildsFamilyContacts() {
        AppDriver app = openSecurity();
        app.row("幼兒園大班");
        app.waitMillis(600);
        app.tap("gotoCheckPickUpStatusBtn");
        app.waitMillis(600);
        app.row("待接人數");
        app.waitMillis(600);
        app.row("張小寶");
        assertEquals(app.describe(), SchoolSecurityStudentPickUpRecordListActivity.class, app.current().getClass());
        app.row("聯絡資訊");
        app.waitMillis(600);
        // The heading joins class and child with no space before " 的聯絡人", and each contact shows
        // as name-relation.
        assertTrue(app.describe(), app.texts().contains("幼兒園大班張小寶 的聯絡人"));
        assertTrue(app.describe(), app.texts().contains("張美華-媽媽"));
        assertTrue(app.describe(), app.texts().contains("張志強-爸爸"));
        assertTrue(app.describe(), app.texts().contains("0912000016"));
    }

    @Test
    public void noClassChosenOpensNothing() {
        // Tapping the button before any class row keeps the current screen and shows "請選擇班級。"
        // instead.
        AppDriver app = openSecurity();
        app.tap("gotoCheckPickUpStatusBtn");
        assertTrue(app.describe(), app.texts().contains("請選擇班級。"));
        assertTrue(app.describe(), app.current().getClass() != SchoolSecuritySchoolPickUpStatusActivity.class);
    }
}
