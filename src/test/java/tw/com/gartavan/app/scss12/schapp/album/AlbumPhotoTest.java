package tw.com.gartavan.app.scss12.schapp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AlbumPhotoTest {

    private static AppDriver openSchoolAlbum() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園相簿");
        app.row("校慶運動會");
        assertEquals(app.describe(), AlbumPhotoListActivity.class, app.current().getClass());
        return app;
    }

    /** 教師從相片挑選器上傳一張相片：檔案送到 token 的上傳路徑，再把檔案 uuid 存進相簿。 */
    @Test
    public void teacherUploadsPickedPhoto() throws Exception {
        AppDriver.server().rows("album901/api5").add(new LinkedHashMap<>(Map.of("token", "upl-1")));
        AppDriver app = openSchoolAlbum();
        app.waitMillis(600);
        app.tap("addBtn");

        Activity list = app.current();
        File photo = new File(list.getCacheDir(), "p1.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Intent picker = new ActivityResultContracts.PickMultipleVisualMedia(50).createIntent(list,
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.settle();

        assertNotNull(AppDriver.server().file("upl-1"));
        List<Map<String, Object>> saved = AppDriver.server().rows("album002_02_m3");
        assertEquals(saved.toString(), 1, saved.size());
        assertEquals("alb-s-1", saved.get(0).get("albumUuid"));
        assertTrue(saved.toString(), String.valueOf(saved.get(0).get("fileUuids")).contains("upl-1"));
    }

    /** 教師選取自己的相片刪除；未選相片時不送出。 */
    @Test
    public void teacherDeletesSelectedPhoto() {
        Map<String, Object> pic = new LinkedHashMap<>();
        pic.put("uuid", "pic-9");
        pic.put("albumUuid", "alb-s-1");
        pic.put("picName", "舊照片");
        pic.put("photoStatus", "1");
        pic.put("creUser", "1001");
        pic.put("seyear", "114");
        AppDriver.server().rows("album001_02/table1").add(0, pic);
        // 相簿 alb-s-1 的相片清單以相簿 uuid 查詢：相片自己的 uuid 由 alias 對到相簿
        Map<String, Object> alias = new LinkedHashMap<>();
        alias.put("resource", "album001_02/table1");
        alias.put("field", "uuid");
        alias.put("value", "alb-s-1");
        alias.put("means", List.of("pic-9"));
        AppDriver.server().rows("alias").add(alias);
        AppDriver app = openSchoolAlbum();

        app.waitMillis(600);
        app.tap("selectBtn");
        app.waitMillis(600);
        app.tap("deleteBtn");
        assertFalse(app.describe(), app.texts().contains("確定刪除相片？"));

        app.row("舊照片");
        app.waitMillis(600);
        app.tap("deleteBtn");
        app.row("是");
        assertFalse(AppDriver.server().rows("album001_02/table1").contains(pic));
        assertEquals(1, AppDriver.server().rows("album001_02/table1").stream().filter(r -> "1".equals(r.get("photoStatus"))).count());
        assertFalse(app.describe(), app.texts().contains("舊照片"));
    }
}
