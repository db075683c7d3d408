/*
 * Robolectric tests that drive the default homepage through AppDriver. AppDriver signs in a seeded
 * role, and the test then taps tiles, drawer rows and settings rows by their visible text and
 * checks which activity ends up current and which texts it shows. Several checks also read the
 * fake server's tables, such as userdevice and the served files. Most tests first dismiss the
 * start-up dialog with 確定, and the drawer tests call openDrawer before tapping a drawer row. Three
 * private helpers turn scrolling into plain calls: openDrawer, tilesNamed and scrollSettings.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.LoginRecordActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceDetailActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    /** Taps the top bar's menu button; the drawer slides in over the next frames. */
    private static void openDrawer(AppDriver app) {
        app.tap("menuBtn");
        // Draws the window into a 360×640 bitmap and then advances the main looper by 16 ms, 40
        // times over, so about 640 ms of frames pass while the drawer moves. Without these steps
        // the drawer rows might not be laid out when the caller taps them.
        Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            app.current().getWindow().getDecorView().draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Runs whatever is still queued once the frame loop ends, so the first row tap finds the
        // drawer open.
        app.settle();
    }

    @Test
    public void theGridShowsOnlyTheProgramsOfTheRole() {
        // The parent role has no 差勤請假 in its grid, while 榮譽點數 is granted to it, so this one
        // session checks both a missing tile and a present tile.
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        // 差勤請假 is granted only to school staff in the catalogue: the whole grid lacks it.
        try {
            // The test relies on openModule throwing IllegalStateException when no tile matches.
            // If the call opened something instead, fail reports the screen that was shown.
            app.openModule("差勤請假");
            fail("a parent's grid shows 差勤請假: " + app.describe());
        } catch (IllegalStateException expected) {
            assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        }
        // 國資圖's two codes (national_lib, web-national_lib) are one module: one tile
        assertEquals(app.describe(), 1, tilesNamed(app, "國資圖"));
        // 榮譽點數 is granted to parents too.
        app.openModule("榮譽點數");
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
    }

    /** How many tiles of the app grid show this name, as the user scrolls the grid from its top to its end. */
    private static int tilesNamed(AppDriver app, String programName) {
        // Looks up view ids by name through Resources, so the helper finds the grid inside the
        // container view without compiled R constants.
        android.content.res.Resources res = app.current().getResources();
        String pkg = app.current().getPackageName();
        RecyclerView grid = app.current().findViewById(res.getIdentifier("container", "id", pkg))
                .findViewById(res.getIdentifier("recyclerView", "id", pkg));
        // Holds adapter positions, not view counts. Each scroll moves half a screen, so a tile can
        // be on screen on two passes. For example, with a grid 800 px tall and scrolls of 400 px,
        // every middle tile is seen twice, yet the set counts it once.
        java.util.Set<Integer> tiles = new java.util.HashSet<>();
        // Rewinds to the top first, so tiles above the current scroll position are counted too.
        // Math.max(1, …) keeps each scroll moving even while the grid's height is still 0.
        while (grid.canScrollVertically(-1)) {
            grid.scrollBy(0, -Math.max(1, grid.getHeight() / 2));
            app.settle();
        }
        while (true) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                android.widget.TextView name = grid.getChildAt(i).findViewById(res.getIdentifier("nameText", "id", pkg));
                // Counts a tile only when its nameText view is shown and holds exactly the program
                // name. Hidden views and rows with no nameText are skipped.
                if (name != null && name.isShown() && programName.contentEquals(name.getText())) tiles.add(grid.getChildAdapterPosition(grid.getChildAt(i)));
            }
            // Returns only once the grid can no longer scroll down, so the count covers the grid
            // from its top to its end.
            if (!grid.canScrollVertically(1)) return tiles.size();
            grid.scrollBy(0, Math.max(1, grid.getHeight() / 2));
            app.settle();
        }
    }

    @Test
    public void drawerAboutShowsTheVersionNotes() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // The version notes show once at the start of the homepage.
        assertTrue(app.describe(), app.texts().contains("目前版本"));
        // Dismisses the version notes. The assertion after it shows that they are gone before the
        // drawer's 關於 brings them back.
        app.row("確定");
        assertFalse(app.describe(), app.texts().contains("目前版本"));

        openDrawer(app);
        app.row("關於");
        // The notes opened from 關於 must show the version string 1.0.0 as well as the 目前版本 label.
        assertTrue(app.describe(), app.texts().contains("1.0.0"));
        assertTrue(app.describe(), app.texts().contains("目前版本"));
    }

    @Test
    public void settingsListTheSystemAnnouncements() {
        // The seed's announcement ended days ago: the start shows it no more, the settings' list still does.
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        app.row("確定");
        openDrawer(app);
        app.row("設定");
        assertEquals(app.describe(), SettingActivity.class, app.current().getClass());
        // Position 99 is clamped by scrollSettings to the last row, which brings 系統公告 into view
        // whatever the list's length.
        scrollSettings(app, 99);
        app.row("系統公告");
        assertEquals(app.describe(), MaintainAnnounceActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("系統維護"));
        assertTrue(app.describe(), app.texts().contains("週日凌晨暫停服務"));
        // Another school's announcement is not the teacher's.
        assertFalse(app.describe(), app.texts().contains("停電通知"));
        app.row("系統維護");
        assertEquals(app.describe(), MaintainAnnounceDetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("週日凌晨暫停服務"));
    }

    @Test
    public void drawerGuideListsThisAppsVideosAndManualsAndDownloadsOne() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        openDrawer(app);
        app.row("操作說明");
        assertEquals(app.describe(), GuideActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("如何登入校園 App"));
        assertFalse(app.describe(), app.texts().contains("家長操作手冊"));
        app.row("操作手冊");
        assertTrue(app.describe(), app.texts().contains("家長操作手冊"));
        // another app's manual is not this app's
        assertFalse(app.describe(), app.texts().contains("其他縣市版操作手冊"));
        // the manual goes into the phone's Downloads (the media store's first entry)
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registers a capturing stream at the first Downloads media-store entry, so the bytes the
        // app writes there land in `written`.
        shadowOf(app.current().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        // The wait gives the download time to finish before its toast and its bytes are checked.
        app.row("家長操作手冊").waitMillis(1000);
        assertEquals(app.describe(), "下載完成", ShadowToast.getTextOfLatestToast());
        // The saved bytes must equal the server's file exactly, not merely have been written.
        assertArrayEquals(AppDriver.server().file("upload/intro/parent_manual.pdf"), written.toByteArray());
    }

    @Test
    public void loginRecordsOfTheV3BuildListTheSignIns() {
        // Signs in with app flag 17. Here 確定 and 設定 are tapped without opening a drawer first.
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER, 17);
        app.row("確定");
        app.row("設定");
        RecyclerView list = app.current().findViewById(app.current().getResources()
                .getIdentifier("settingRecyclerView", "id", app.current().getPackageName()));
        // Scrolls one row at a time until 登入紀錄 is visible or the list ends. If the list is not
        // found, the loop is skipped and row() searches the screen as it stands.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount() && !app.texts().contains("登入紀錄"); i++) {
            list.scrollToPosition(i);
            app.settle();
        }
        app.row("登入紀錄");
        assertEquals(app.describe(), LoginRecordActivity.class, app.current().getClass());
        // this sign-in, from this phone, today
        assertEquals(app.describe(), 1, app.texts().stream().filter(t -> t.endsWith("(本裝置)")).count());
        assertEquals(app.describe(), 1, app.texts().stream().filter(t -> t.startsWith(java.time.LocalDate.now().toString())).count());
    }

    /** Scrolls the settings list to this row position, as a swipe would, and returns the texts then visible. */
    private static List<String> scrollSettings(AppDriver app, int position) {
        RecyclerView list = app.current().findViewById(app.current().getResources()
                .getIdentifier("settingRecyclerView", "id", app.current().getPackageName()));
        // Clamps the position to the last index, so asking for 99 on a list of 12 rows scrolls to
        // position 11.
        list.scrollToPosition(Math.min(position, list.getAdapter().getItemCount() - 1));
        app.settle();
        return app.texts();
    }

    @Test
    public void settingsShowTheRowsTheProgramReplyGrantsAndOpenThem() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        openDrawer(app);
        app.row("設定");
        // the header holds the back arrow and the title, at the top
        android.view.View header = app.current().findViewById(app.current().getResources().getIdentifier("relative_top", "id", app.current().getPackageName()));
        // The header must sit at the top of the screen with a nonzero height, and the screen must
        // show the 設定 title.
        assertTrue(app.describe(), header.getTop() == 0 && header.getHeight() > 0 && app.texts().contains("設定"));
        app.row("新增子女");
        assertEquals(app.describe(), AccountParentNewRelActivity.class, app.current().getClass());
        // Returns to the settings list, so the following scroll acts on the setting screen again.
        app.back();
        assertTrue(app.describe(), scrollSettings(app, 99).contains("密碼鎖定"));
        app.row("密碼鎖定");
        assertEquals(app.describe(), ScreenSaveSettingActivity.class, app.current().getClass());
        // Goes back from the password-lock screen, then taps the settings header's img_lastpage
        // arrow, which must lead to the homepage.
        app.back().tap("img_lastpage");
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
    }

    @Test
    public void aMethodNotGrantedToTheRoleHidesItsSettingsRow() {
        // The seed's program reply (method_list) withholds screen_saver from parents.
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.row("確定");
        openDrawer(app);
        app.row("設定");
        List<String> rows = new ArrayList<>();
        // Each scroll exposes only the rows on screen, so the texts are collected at positions 0
        // through 9 to cover the whole list before checking for the rows present and the row
        // withheld.
        for (int i = 0; i < 10; i++) rows.addAll(scrollSettings(app, i));
        assertTrue(app.describe(), rows.containsAll(List.of("新增子女", "家長簽章密碼", "系統公告")));
        assertFalse(app.describe(), rows.contains("密碼鎖定"));
    }

    @Test
    public void switchRoleFromTheHomepage() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        openDrawer(app);
        app.row("切換身分");
        assertEquals(app.describe(), RoleManagerActivity.class, app.current().getClass());
        // The teacher's account also holds a parent role at the seed's school.
        app.row("家長");
        // A parent role is verified by SMS to the account's phone.
        app.type("phoneText", "0912000001").tap("sendBtn");
        // Reads the code the fake server sent to this phone number and types it in, which
        // completes the SMS check for the parent role.
        app.type("codeText", AppDriver.server().lastSmsCode("0912000001")).tap("nextBtn");
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        // the phone registered again for the new role: still one device
        assertEquals(1, AppDriver.server().rows("userdevice").size());
        try {
            app.openModule("差勤請假");
            fail("the parent role's grid shows 差勤請假: " + app.describe());
        } catch (IllegalStateException expected) {
            assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        }
    }

    @Test
    public void logoutDisablesTheTokenAndReturnsToTheSchoolChooser() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        assertFalse(AppDriver.server().rows("userdevice").isEmpty());
        openDrawer(app);
        app.row("登出");
        assertTrue(app.describe(), app.texts().contains("確認登出?"));
        app.row("確定");
        // The row dump serves as the failure message, so a failed check shows which device rows
        // are still left.
        assertTrue(String.valueOf(AppDriver.server().rows("userdevice")), AppDriver.server().rows("userdevice").isEmpty());
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
    }

    @Test
    public void anUnreadAnnouncementOpensAtTheStartOfTheHomepage() throws Exception {
        // The seed's announcement in force at 綠水國小 opens once its teacher signs in (on a phone where it was never
        // read: not in the read list an earlier test's phone left behind).
        java.lang.reflect.Field read = store.ReadAnnouncements.class.getDeclaredField("instance");
        read.setAccessible(true);
        read.set(null, null);
        AppDriver.server();
        // Launches a fresh app and signs in by hand, because the seeded school 綠水國小's teacher02 is
        // not one of AppDriver's role constants.
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        // The unread announcement must open before the homepage does, and confirmBtn then leads to
        // the homepage.
        assertEquals(app.describe(), FullAnnounceActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("停電通知"));
        app.tap("confirmBtn");
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
    }
}
