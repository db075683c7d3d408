/*
 * Searches the school albums by name as the teacher. One keyword matches a public album, whose
 * result opens that album's photo list. The other matches only another teacher's private album and
 * must return the empty-result message.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumSearchActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumSearchTest {

    /** 教師以相簿名稱搜尋，點選結果開啟該相簿的相片。 */
    @Test
    public void teacherSearchesAlbumByName() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.waitMillis(600);
        app.tap("searchBtn");
        assertEquals(app.describe(), AlbumSearchActivity.class, app.current().getClass());

        // 運動 matches 校慶運動會 but not 教師研習, so the result list holds one and not the other.
        app.type("et_keyword", "運動");
        app.tap("tv_search");
        assertTrue(app.describe(), app.texts().contains("校慶運動會"));
        assertFalse(app.describe(), app.texts().contains("教師研習"));

        // Opening the result leads to the same photo list as the album list does, with its count
        // of 3.
        app.row("校慶運動會");
        assertEquals(app.describe(), AlbumPhotoListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("校慶運動會(3)"));
    }

    /** 教師搜尋他人不公開的相簿：不列出，如同相簿列表。 */
    @Test
    public void teacherSearchFindsNoOthersPrivateAlbum() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.waitMillis(600);
        app.tap("searchBtn");
        app.type("et_keyword", "研習");
        app.tap("tv_search");
        assertFalse(app.describe(), app.texts().contains("教師研習"));
        // 研習 matches only the private album, so nothing is listed and 查無相簿 shows instead.
        assertTrue(app.describe(), app.texts().contains("查無相簿"));
    }
}
