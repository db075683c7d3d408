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
        assertTrue(texts, texts.contains(AppDriver.SEYEAR + "學年度第" + AppDriver.SESEM + "學期"));
        assertTrue(texts, texts.contains("科學社"));
        assertTrue(texts, texts.contains("成績 88"));
    }
}
