/*
 * Checks the 社團紀錄 module for parents. At the home school the child's semester, club and score are
 * shown; at 海濱國小 only that school's club appears. The second test signs in by district and school
 * name rather than through AppDriver.signedIn, and dismisses the daily announcement if it appears.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ClubTest {

    /** A parent sees the child's club records: semester, club, position and score. */
    @Test
    public void parentSeesChildClubs() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("社團紀錄");

        String texts = app.texts().toString();
        // The semester heading is built from AppDriver's SEYEAR and SESEM.
        assertTrue(texts, texts.contains(AppDriver.SEYEAR + "學年度第" + AppDriver.SESEM + "學期"));
        assertTrue(texts, texts.contains("科學社"));
        assertTrue(texts, texts.contains("成績 88"));
    }

    /** 海濱國小's parent sees none of another school's children's clubs. */
    @Test
    public void anotherSchoolsParentSeesNoOtherChildsClubs() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("社團紀錄");
        String texts = app.texts().toString();
        assertTrue(texts, !texts.contains("科學社") && !texts.contains("籃球社"));
        assertTrue(texts, texts.contains("海洋社"));
    }
}
