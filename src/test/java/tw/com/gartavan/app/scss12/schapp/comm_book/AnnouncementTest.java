/*
 * Signs a parent in, opens 班級經營 and taps the announcement header, then checks that the
 * announcement screen is current and lists 週五戶外教學 but not 乙班收費通知.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommAnnActivity;

/** Class announcements: a parent reads those of the child's class. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    @Test
    public void parentReadsTheClassAnnouncements() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_ann");
        assertEquals(app.describe(), CommAnnActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("週五戶外教學"));
        // The list is filtered and does not show every stored announcement, so this title must
        // stay out of the parent's view.
        assertFalse(app.describe(), app.texts().contains("乙班收費通知"));
    }
}
