/*
 * Creates albums as a teacher through AlbumEditActivity and checks that each appears in the album
 * lists after saving returns to AlbumMainActivity. The tab helper finds a tab by its text only
 * inside the tab bar and clicks its nearest clickable ancestor, because the same text also appears
 * as a title.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.main.AlbumMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class AlbumEditTest {

    /** 點模組的分頁（與標題同名，所以從分頁列找）。 */
    private static void tab(AppDriver app, String name) {
        // Searching from frameLayout_tab keeps a same-named title from matching; if the text is
        // absent there, find returns null and the loop below throws.
        View v = find(app.current().findViewById(R.id.frameLayout_tab), name);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        app.settle();
    }

    private static View find(View v, String text) {
        // contentEquals compares by characters, so text held as a span or other CharSequence still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 教師新增校園相簿：空名稱被擋下，填了名稱才送出，新相簿列在校園相簿。 */
    @Test
    public void teacherCreatesSchoolAlbumAndEmptyNameIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.tap("addBtn");
        assertEquals(app.describe(), AlbumEditActivity.class, app.current().getClass());

        app.waitMillis(600);
        app.tap("saveBtn");
        // An empty name raises an alert instead of saving; 確定 closes it so the name can be typed.
        assertTrue(app.describe(), app.texts().contains("請輸入相簿名稱。"));
        app.row("確定");

        app.type("albumNameEditText", "畢業旅行");
        app.tap("schoolAlbumRadioBtn");
        app.waitMillis(600);
        app.tap("saveBtn");
        assertEquals(app.describe(), AlbumMainActivity.class, app.current().getClass());
        tab(app, "校園相簿");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("畢業旅行"));
    }

    /** 海濱國中的教師新增校園相簿，列在本校本學期的校園相簿。 */
    @Test
    public void juniorHighTeacherSeesTheSchoolAlbumSheCreates() throws Exception {
        AppDriver.server();
        // A junior-high account, signed in by hand after server().
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("校園相簿").row("班級相簿").tap("addBtn").waitMillis(600);
        app.type("albumNameEditText", "海濱畢旅").tap("schoolAlbumRadioBtn").waitMillis(600).tap("saveBtn");
        tab(app, "校園相簿");
        // until waits for the new album rather than a fixed pause; the assert after it reports the
        // screen through describe if it is still missing.
        app.until(() -> app.texts().contains("海濱畢旅"));
        assertTrue(app.describe(), app.texts().contains("海濱畢旅"));
    }

    /** 教師為一年甲班新增班級相簿，回到班級相簿即列出。 */
    @Test
    public void teacherCreatesClassAlbum() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.waitMillis(600);
        app.tap("selectClassBtn");
        app.row("一年甲班");
        // The class has no album of that name yet, so the later check proves the save.
        assertFalse(app.describe(), app.texts().contains("校外參訪"));
        app.waitMillis(600);
        app.tap("addBtn");

        app.type("albumNameEditText", "校外參訪");
        app.tap("classAlbumRadioBtn");
        app.waitMillis(600);
        // The editor's own class picker is set to the same class as the list.
        app.tap("selectClassBtn");
        app.row("一年甲班");
        app.waitMillis(600);
        app.tap("saveBtn");
        assertEquals(app.describe(), AlbumMainActivity.class, app.current().getClass());
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("校外參訪"));
        // The class's existing album still shows beside the new one.
        assertTrue(app.describe(), app.texts().contains("戶外教學"));
    }
}
