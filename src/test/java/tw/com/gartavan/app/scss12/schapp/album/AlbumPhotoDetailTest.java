/*
 * Drives the photo detail screen as the teacher. A shared opener signs in, enters the album 校慶運動會
 * and opens a photo by name, checking that the detail activity is on top. The tests then favourite
 * and unfavourite a photo, check the count and icon, and edit the name and tag, with a blank name
 * refused. A download test captures what the app writes to the media store through Robolectric's
 * ContentResolver shadow and compares it with the server's stored file.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoEditActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** 相片檢視：收藏、編輯相片資訊、下載到手機相簿。 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPhotoDetailTest {
    /** 陳老師（1001）在自己的校園相簿「校慶運動會」裡開啟自己上傳的相片「畢業照」（3 人收藏，下載 5 次；檔案 dl-7 在伺服器上）。 */
    private static AppDriver openPhoto() throws Exception {
        return openPhoto("畢業照");
    }

    /**
     * Every caller receives the driver already on the detail screen of the named photo, or the
     * test fails here.
     */
    private static AppDriver openPhoto(String name) throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("校慶運動會");
        app.waitMillis(600);
        app.row(name);
        assertEquals(app.describe(), AlbumPhotoDetailActivity.class, app.current().getClass());
        return app;
    }

    /**
     * Reads a TextView's current text on the screen in front.
     */
    private static String text(AppDriver app, int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the drawable resource the image was loaded from, which tells the
     * selected and plain favourite icons apart.
     */
    private static int icon(AppDriver app) {
        ImageView v = app.current().findViewById(R.id.favoriteCountPic);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void teacherLikesThenUnlikesAPhoto() throws Exception {
        AppDriver app = openPhoto();
        // The seeded count is 3. The first tap gives 4 and the selected icon, and the second tap
        // undoes both: 3 → 4 → 3.
        assertEquals("3", text(app, R.id.favoriteCountText));

        app.waitMillis(600);
        app.tap("favoriteCountBtn");
        assertEquals(R.drawable.icon_album_favorite_count_select, icon(app));
        assertEquals("4", text(app, R.id.favoriteCountText));

        app.waitMillis(600);
        app.tap("favoriteCountBtn");
        assertEquals(R.drawable.icon_album_favorite_count, icon(app));
        assertEquals("3", text(app, R.id.favoriteCountText));
        // the more button folds the detail away: its uploader line goes with it
        app.tap("moreBtn");
        assertTrue(app.describe(), !app.current().findViewById(R.id.uploaderContentText).isShown());
    }

    /** 教師改相片名稱與標籤，存檔後回到檢視頁顯示新資訊；名稱空白時不送出。 */
    @Test
    public void teacherEditsPhotoInfoButNotToABlankName() throws Exception {
        AppDriver app = openPhoto();
        app.waitMillis(600);
        app.tap("editBtn");
        assertEquals(app.describe(), AlbumPhotoEditActivity.class, app.current().getClass());

        // A single space counts as a blank name, so the save is refused with 請輸入相片名稱！
        app.type("photoNameEditText", " ");
        app.waitMillis(600);
        app.tap("saveBtn");
        assertTrue(app.describe(), app.texts().contains("請輸入相片名稱！"));
        // The warning dialog is closed so the next typing and save reach the editor.
        ShadowDialog.getLatestDialog().dismiss();

        app.type("photoNameEditText", "畢業典禮合照");
        app.type("typeTagEditText", "典禮");
        app.waitMillis(600);
        // A valid save returns to the detail screen, which shows the new name and tag.
        app.tap("saveBtn");
        assertEquals(app.describe(), AlbumPhotoDetailActivity.class, app.current().getClass());
        assertEquals("畢業典禮合照", text(app, R.id.photoNameText));
        assertEquals("典禮", text(app, R.id.typeTagText));
        // 相簿的相片清單讀的是同一筆相片
        app.back();
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("畢業典禮合照"));
    }

    /** 下載種子相片「大隊接力」（檔案 pf-1，48x32）：資訊列顯示其尺寸與容量，檔案寫進手機的「圖片」媒體庫，伺服器記下一次下載，畫面顯示新的下載數。 */
    @Test
    public void photoIsDownloadedIntoThePhonesPictures() throws Exception {
        AppDriver app = openPhoto("大隊接力");
        // The info line is the file name, then width x height, then the size in KB to two decimals
        // taken from the server's stored bytes. For example, a 2048-byte file would read relay.png
        // 48x32 2.00KB.
        assertEquals(String.format("relay.png 48x32 %.2fKB", AppDriver.server().file("pf-1").length / 1024.0), text(app, R.id.photoInfoContentText));
        Activity detail = app.current();
        // The shadow records every insert and hands out the stream registered for a URI when the
        // app opens it for writing.
        ShadowContentResolver media = shadowOf(detail.getContentResolver());
        // the Pictures entry the app makes is the first one in the media store: what it writes there is kept
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);

        app.waitMillis(600);
        app.tap("downloadCountBtn");
        app.waitMillis(600);

        assertEquals("下載完成", ShadowToast.getTextOfLatestToast());
        // The last insert is the one the download made, and its values place relay.png under
        // Pictures.
        ShadowContentResolver.InsertStatement insert = media.getInsertStatements().get(media.getInsertStatements().size() - 1);
        assertEquals("relay.png", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The written bytes must match the server's file byte for byte.
        assertArrayEquals(AppDriver.server().file("pf-1"), written.toByteArray());
        // After this one download the count on screen reads 1.
        assertEquals("1", text(app, R.id.downloadCountText));
    }
}
