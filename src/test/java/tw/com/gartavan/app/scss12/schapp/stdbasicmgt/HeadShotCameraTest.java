/*
 * Runs the teacher's head-shot camera flow under Robolectric with a shadowed back camera, once for
 * each homepage build. teacherOnBuild registers the camera, sets the decoded picture size and
 * makes the shared camera folder. It then starts the test server, launches the app with the given
 * app flag and signs the teacher in. Each test walks from its homepage to StdCameraActivity,
 * presses the shutter, and checks the toast and the app_tea_pic_upload rows.
 */
package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdCameraActivity;

@RunWith(RobolectricTestRunner.class)
public class HeadShotCameraTest {

    /** The phone's back camera, turned as on a portrait phone; its picture is the preview's size. */
    private static AppDriver teacherOnBuild(int appFlag) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 is how a back camera sits in a phone held upright.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Bitmaps that Robolectric decodes from the source it names "0 bytes" report 640 by 480,
        // so the taken picture has the preview's size instead of none.
        ShadowBitmapFactory.provideWidthAndHeightHints("0 bytes", 640, 480);
        // A phone's shared storage has its camera folder.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        // The server is started before the launch so the sign-in has something to answer it.
        AppDriver.server();
        AppDriver app = new AppDriver().launch(appFlag);
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        // Closes the dialog that the homepage shows after this sign-in by tapping its 確定 row.
        app.row("確定");
        return app;
    }

    @Test
    public void aTeacherTakesAndUploadsTheirHeadShotFromTheV2UserCard() throws Exception {
        // App flag 13 selects the build whose homepage carries the V2 user card with
        // uploadPhotoBtn.
        AppDriver app = teacherOnBuild(13);
        app.tap("uploadPhotoBtn");
        app.row("相機");
        assertEquals(app.describe(), StdCameraActivity.class, app.current().getClass());
        app.waitMillis(600);
        app.tap("actionBtn");
        app.row("儲存");
        assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
        // 1001 is the signed-in teacher's id, the same id that the next test finds in the camera
        // screen's intent.
        assertEquals("1001", String.valueOf(AppDriver.server().rows("app_tea_pic_upload").get(0).get("teaid")));
    }

    @Test
    public void aTeachersHeadShotWithoutAFaceIsRefusedAndNotUploaded() throws Exception {
        // The build with app_flag 3 (homepage V1) checks the face before uploading.
        AppDriver app = teacherOnBuild(3);
        app.row("設定");
        app.row("更換大頭照");
        app.row("確定");
        app.row("相機");
        assertEquals(app.describe(), StdCameraActivity.class, app.current().getClass());
        // The camera screen receives the teacher's id as the teaid extra, which is the value an
        // upload would be filed under.
        assertEquals("1001", app.current().getIntent().getStringExtra("teaid"));
        app.waitMillis(600);
        app.tap("actionBtn");
        // The shadowed picture holds no face, so the one-person message shows and no row reaches
        // app_tea_pic_upload.
        assertEquals("請欲拍照者單人入鏡，謝謝", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("app_tea_pic_upload").isEmpty());
    }
}
