package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumEditActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumEditTest {

    /** 教師新增校園相簿：空名稱被擋下，填了名稱才送出。 */
    @Test
    public void teacherCreatesSchoolAlbumAndEmptyNameIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.tap("addBtn");
        assertEquals(app.describe(), AlbumEditActivity.class, app.current().getClass());

        app.waitMillis(600);
        app.tap("saveBtn");
        assertTrue(app.describe(), app.texts().contains("請輸入相簿名稱。"));
        assertTrue(AppDriver.server().rows("album001_m1").isEmpty());
        app.row("確定");

        app.type("albumNameEditText", "畢業旅行");
        app.tap("schoolAlbumRadioBtn");
        app.waitMillis(600);
        app.tap("saveBtn");
        assertEquals(app.describe(), 1, AppDriver.server().rows("album001_m1").size());
        assertEquals("畢業旅行", ((Map<?, ?>) AppDriver.server().rows("album001_m1").get(0)).get("albumName"));
    }
}
