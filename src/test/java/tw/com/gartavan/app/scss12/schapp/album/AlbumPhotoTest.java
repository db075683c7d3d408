/*
 * Drives a school album's photo list as the teacher. The first test uploads two freshly drawn PNG
 * files by handing the list screen a forged picker result. It then checks that the album count
 * rises and that a new photo keeps its size and can be downloaded. The second test deletes a
 * selected photo, after checking that delete with nothing selected asks nothing.
 */
package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class AlbumPhotoTest {

    /**
     * Signs in as the teacher and opens 校慶運動會, leaving the driver on its photo list.
     */
    private static AppDriver openSchoolAlbum() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("校慶運動會");
        assertEquals(app.describe(), AlbumPhotoListActivity.class, app.current().getClass());
        return app;
    }

    /** 教師從相片挑選器上傳兩張相片：檔案送到各自的上傳權杖路徑，相簿列出新相片。 */
    @Test
    public void teacherUploadsPickedPhotos() throws Exception {
        AppDriver app = openSchoolAlbum();
        // There are three photos before the upload. After two picks the title must read 校慶運動會(5).
        assertTrue(app.describe(), app.texts().contains("校慶運動會(3)"));
        app.waitMillis(600);
        app.tap("addBtn");

        // Both files are 64x48 RGB PNGs written to the list activity's cache dir. A new
        // BufferedImage is all zero, so both images are black.
        Activity list = app.current();
        File one = new File(list.getCacheDir(), "p1.png");
        File two = new File(list.getCacheDir(), "p2.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", one);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", two);
        // receiveResult delivers the result to the launch whose intent equals this one. So this
        // intent is built with the multiple-picker contract, a limit of 50 and images only.
        Intent picker = new ActivityResultContracts.PickMultipleVisualMedia(50).createIntent(list,
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        // One ClipData carries both file URIs: the first comes from newRawUri with an empty label,
        // and the second is added as an item.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(one));
        picked.addItem(new ClipData.Item(Uri.fromFile(two)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, result);
        app.settle();
        app.waitMillis(600);

        assertTrue(app.describe(), app.texts().contains("校慶運動會(5)"));
        // a new photo downloads as a seeded one does: the screen shows its first download
        app.row("尚無標題");
        app.waitMillis(600);
        // its info line: the uploaded file's width x height and size (the app sends the picked photo as a JPEG)
        String info = ((TextView) app.current().findViewById(R.id.photoInfoContentText)).getText().toString();
        // 64x48 keeps the drawn size, and any size other than 0.00KB shows the stored file is not
        // empty.
        assertTrue(info, info.contains(" 64x48 ") && !info.endsWith(" 0.00KB"));
        app.tap("downloadCountBtn");
        app.waitMillis(600);
        assertEquals("下載完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) app.current().findViewById(R.id.downloadCountText)).getText().toString());
    }

    /** 教師選取自己的相片刪除；未選相片時不送出。 */
    @Test
    public void teacherDeletesSelectedPhoto() {
        AppDriver app = openSchoolAlbum();

        app.waitMillis(600);
        // In select mode, delete with nothing selected must not bring up the confirmation.
        app.tap("selectBtn");
        app.waitMillis(600);
        app.tap("deleteBtn");
        assertFalse(app.describe(), app.texts().contains("確定刪除相片？"));

        // Selecting 拔河比賽, deleting it and answering 是 removes it, and the title count drops from 3
        // to 2.
        app.row("拔河比賽");
        app.waitMillis(600);
        app.tap("deleteBtn");
        app.row("是");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("拔河比賽"));
        assertTrue(app.describe(), app.texts().contains("校慶運動會(2)"));
    }
}
