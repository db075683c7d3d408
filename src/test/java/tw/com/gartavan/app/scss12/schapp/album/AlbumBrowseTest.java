/*
 * Browses the album module as a teacher, as a teacher of another school and as a parent, checking
 * which albums each sees and how the parent's class albums are grouped and sized. Most tests sign
 * in with AppDriver.signedIn and pause with waitMillis so loaded lists are drawn before texts() is
 * read. The other-school test calls server() and signs in by hand. One test restarts the server
 * and finishes the activity from a fragment callback, so the failing reload ends after its screen
 * is gone.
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

@RunWith(RobolectricTestRunner.class)
public class AlbumBrowseTest {

    /** 教師瀏覽校園相簿：不公開的他人相簿不列出；開啟相簿只列出狀態 "1" 的照片。 */
    @Test
    public void teacherBrowsesSchoolAlbumAndItsPhotos() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.waitMillis(500);
        assertTrue(app.describe(), app.texts().contains("校慶運動會"));
        assertFalse(app.describe(), app.texts().contains("教師研習"));
        assertFalse(app.describe(), app.texts().contains("尚無相簿"));

        app.row("校慶運動會");
        app.waitMillis(500);
        assertEquals(app.describe(), AlbumPhotoListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("校慶運動會(3)"));
    }

    /** 教師在班級相簿選班級：選了一年甲班才列出該班的相簿與張數。 */
    @Test
    public void teacherPicksAClassAndSeesItsAlbums() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("戶外教學"));

        app.tap("selectClassBtn");
        app.row("一年甲班");
        assertTrue(app.describe(), app.texts().contains("戶外教學"));
        assertTrue(app.describe(), app.texts().contains("1張"));
        assertFalse(app.describe(), app.texts().contains("尚無相簿"));
    }

    /** 綠水國小的教師看不到青山國小的校園相簿、同班號班級的相簿與遮蔽申請。 */
    @Test
    public void anotherSchoolsTeacherSeesNotThisSchoolsAlbums() throws Exception {
        // server() is called before a driver is launched by hand, since this test does not go
        // through signedIn.
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        // A 停電通知 notice may cover the homepage after sign-in; it is dismissed only when shown.
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("校園相簿");
        app.waitMillis(500);
        assertFalse(app.describe(), app.texts().contains("校慶運動會"));
        // The first school's pending-request bar must not reach this school's teacher.
        assertFalse(app.describe(), app.texts().contains("肖像權申請遮蔽，待審核共1筆"));
        app.row("班級相簿");
        app.tap("selectClassBtn");
        app.row("一年甲班");
        assertFalse(app.describe(), app.texts().contains("戶外教學"));
    }

    /** 家長的班級相簿是孩子班級的相簿。 */
    @Test
    public void parentSeesTheChildsClassAlbums() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("戶外教學"));
        assertFalse(app.describe(), app.texts().contains("尚無相簿"));
        // the teacher's semester and class pickers and blocked-photo count are not the parent's
        assertFalse(app.describe(), app.texts().contains("選擇班級") || app.texts().contains("0"));
    }

    /** 家長的班級相簿依學年分組，每組列出該學年的相簿。 */
    @Test
    public void parentsClassAlbumsAreGroupedByYear() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("112學年 - 一年甲班") && app.texts().contains("運動會"));
        assertTrue(app.describe(), app.texts().contains("戶外教學"));
    }

    /** 家長在班級相簿重新載入失敗（伺服器重啟，登入已失效）前就離開，程式照常執行。 */
    @Test
    public void parentLeavingWhileClassAlbumsFailKeepsTheAppRunning() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.waitMillis(600);
        // Keeps the class-albums activity so the callback and the final check still refer to it
        // after the driver moves on.
        androidx.fragment.app.FragmentActivity albums = (androidx.fragment.app.FragmentActivity) app.current();
        app.row("戶外教學");
        AppDriver.restartServer();
        // the user leaves as soon as the class albums have been asked for again, before the answer
        albums.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                // Finishes the activity as soon as the class-album fragment resumes, before the
                // failing reply arrives; false registers the callback for this manager's fragments
                // only, not nested ones.
                if (f instanceof tw.com.gartavan.app.scss12.schapp.models.app_album.main.ClassAlbumMainFragment) albums.finish();
            }
        }, false);
        app.back();
        // Passing means back left the finished activity and the run went on without a crash.
        assertFalse(app.describe(), app.current() == albums);
    }

    /** 家長的班級相簿各組標題以標題字級顯示，在高密度的手機上也不放大。 */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "+xhdpi")
    public void parentsClassAlbumTitlesHaveTheTitleSize() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("校園相簿");
        app.row("班級相簿");
        app.waitMillis(600);
        android.widget.TextView title = titleOf(app.current().getWindow().getDecorView());
        assertTrue(app.describe(), title != null);
        assertEquals(app.describe(), app.current().getResources().getDimension(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.text_size_title), title.getTextSize(), 1f);
    }

    /** The first group title ("N學年 - class") under this view. */
    private static android.widget.TextView titleOf(android.view.View v) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains("學年 - ")) return (android.widget.TextView) v;
        if (!(v instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.TextView t = titleOf(((android.view.ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }
}
