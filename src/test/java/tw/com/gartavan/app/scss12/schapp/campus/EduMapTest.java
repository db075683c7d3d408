package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class EduMapTest {

    /** The favourites tab lists the places the server keeps for the user, under the 全部 tag. */
    @Test
    public void favouritesTabListsSavedPlaces() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("教育地圖");
        app.waitMillis(600);
        app.row("我的最愛");

        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("全部"));
        assertTrue(texts, texts.contains("眼科"));
        assertTrue(texts, texts.contains("青山眼科診所"));
    }

    /** Tapping the heart of a favourite takes it off the user's favourites on the server: opened again, the tab has none. */
    @Test
    public void heartRemovesFavourite() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("教育地圖");
        app.waitMillis(600);
        app.row("我的最愛");

        app.waitMillis(600);
        app.tap("img_favorite");

        app.back();
        app.openModule("教育地圖");
        app.waitMillis(600);
        app.row("我的最愛");

        assertTrue(app.texts().toString(), app.texts().contains("目前尚無我的最愛紀錄，快來試用吧~"));
    }

    /** With nothing navigated to yet, the history tab says so. */
    @Test
    public void emptyHistoryTabSaysSo() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("教育地圖");
        app.waitMillis(600);
        app.row("導航紀錄");

        assertTrue(app.texts().toString(), app.texts().contains("目前尚無導航歷史紀錄，快來試用吧~"));
    }
}
