package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.makeramen.roundedimageview.RoundedDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import headshot.AvatarLoader;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProfilePhotoTest {

    /** A portrait photo of the photo spec's size among the phone's pictures. */
    private static File portrait() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(413, 531, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /**
     * Build 13: the teacher uploads a photo from the user card's upload button (photo library); the
     * school stores it as the teacher's photo, which the card's photo then reads.
     */
    @Test
    public void aTeacherUploadsAPhotoFromTheUserCard() throws Exception {
        SchoolServer server = AppDriver.server();
        File photo = portrait();
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER, 13);
        app.row("確定");
        app.tap("uploadPhotoBtn");
        app.row("圖片庫");
        // the system's photo picker returns the photo to the request the screen made
        Intent asked = new ActivityResultContracts.PickVisualMedia().createIntent(app.current(),
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        shadowOf(app.current()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.settle();
        assertEquals(app.describe(), "相片上傳成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> uploads = server.rows("app_tea_pic_upload");
        Map<String, Object> stored = uploads.get(uploads.size() - 1);
        assertEquals("1001", String.valueOf(stored.get("teaid")));
        assertTrue(server.file(String.valueOf(stored.get("uuid"))).length > 0);
        // The card shows the school's photo of the teacher: the portrait, not the square default picture.
        app.waitMillis(2000);
        ImageView card = app.current().findViewById(R.id.picView1);
        Bitmap shown = ((RoundedDrawable) card.getDrawable()).getSourceBitmap();
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
    }

    /** Build 13: a student's user card shows the school's photo of the student (a landscape album photo), not the square default picture. */
    @Test
    public void aStudentsCardShowsTheStudentsPhoto() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("stdid", "1130002");
        row.put("schno", "090601");
        row.put("uuid", "pf-1");
        AppDriver.server().rows("app_std_pic_upload").add(row);
        // The loader's photo cache lives as long as the process: an earlier test's class list may have
        // cached this pupil as having no photo. The program drops it the same way after a new photo.
        new AvatarLoader().removePhotoCache("std", "090601", "1130002");
        AppDriver app = AppDriver.signedIn(AppDriver.STUDENT, 13);
        app.row("確定");
        app.waitMillis(2000);
        ImageView card = app.current().findViewById(R.id.picView1);
        Bitmap shown = ((RoundedDrawable) card.getDrawable()).getSourceBitmap();
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() > shown.getHeight());
    }
}
