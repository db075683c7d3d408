/*
 * Checks the announcement management list from two schools. A teacher of the first school sees its
 * announcements with their importance label and can unfold a long body. A teacher of another
 * school sees none of them.
 */
package tw.com.gartavan.app.scss12.schapp.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.announce.NewAnnounceActivity;

/** 公告管理: the announcements with their importance; a long body opens in full when tapped. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceManagementTest {
    @Test
    public void teacherReadsAnnouncementsAndUnfoldsALongOne() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("公告管理");
        assertEquals(app.describe(), NewAnnounceActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("期末校務會議"));
        assertTrue(app.describe(), app.texts().contains("重要"));
        String folded = app.texts().stream().filter(t -> t.endsWith("...(更多)")).findFirst().orElse(null);
        // A long body is cut off and ends with ...(更多). The later sentence 請同仁先行閱讀 must be absent
        // from the cut text, or the row was never folded.
        assertTrue(app.describe(), folded != null && !folded.contains("請同仁先行閱讀"));

        // Tapping the folded text unfolds it, and the hidden sentence then appears in some text on
        // screen.
        app.row(folded);
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("請同仁先行閱讀")));
    }

    /** Another school's teacher reads none of this school's announcements. */
    @Test
    public void anotherSchoolReadsNoneOfThese() throws Exception {
        AppDriver.server();
        // Picks the county, township and school by hand to sign in at 海濱國小, which
        // AppDriver.signedIn does not offer.
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        app.openModule("公告管理");
        assertEquals(app.describe(), NewAnnounceActivity.class, app.current().getClass());
        assertTrue(app.describe(), !app.texts().contains("期末校務會議"));
    }
}
