/*
 * Opens a room from the chat home as a teacher in each test. One test reads the room's earlier
 * messages and their date separator; one follows the room header to the member list with its count
 * and role badges. The third stands in for the system gallery: it writes a small PNG into the
 * cache, hands the room activity a picker result through Robolectric's shadow, sends it, and
 * checks both the server's stored attachment and a visible photo view in the room. photoShown
 * walks the room's message list to find that photo view.
 */
package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMemberListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatRoomActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** A room opened from the chat home shows its earlier messages and its members. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    @Test
    public void teacherOpensARoomAndReadsItsMessages() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("老師好，請問明天要帶什麼？"));
        // The list then moves to the newest message.
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("明天記得帶水壺"));
        // the messages' day is a day long past: its separator shows the date, not 今日
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("2024/10/01")));
        assertTrue(app.describe(), !app.texts().contains("今日"));
    }

    @Test
    public void theRoomHeaderLeadsToItsMembers() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        // The room name is tapped once on the home list to open the room and again inside the room
        // before linear_info leads to the members.
        app.row("101 1 王小明").row("101 1 王小明").tap("linear_info");
        assertEquals(app.describe(), AppChatMemberListActivity.class, app.current().getClass());
        // The count is two: the class's teacher and the student's parent.
        assertTrue(app.describe(), app.texts().contains("成員(2)"));
        assertTrue(app.describe(), app.texts().contains("陳大文老師"));
        assertTrue(app.describe(), app.texts().contains("王小明爸爸"));
        // each with the badge of its role
        assertTrue(app.describe(), app.texts().contains("老師") && app.texts().contains("家長"));
    }

    /** A photo from the phone's gallery is sent in the room: it is uploaded, and the room shows it as a photo message. */
    @Test
    public void teacherSendsAPhotoFromTheGallery() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        app.waitMillis(600);
        // 圖片庫 starts the gallery picker, which Robolectric never answers on its own, so the result
        // is delivered by hand below.
        app.tap("img_attaches_picture");
        app.row("圖片庫");

        Activity room = app.current();
        // The photo sits in the app's own cache directory, so a file Uri to it can be read back by
        // the app.
        File photo = new File(room.getCacheDir(), "trip.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // A 40×30 bitmap compressed as PNG; PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The intent is built through the same multiple-media contract, with a limit of 5 and
        // images only, so the shadow can pair the result with the pending launch.
        Intent picker = new ActivityResultContracts.PickMultipleVisualMedia(5).createIntent(room,
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        // The single picked photo travels as the result's data Uri.
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.settle();
        app.waitMillis(600);
        app.tap("img_send");
        // The longer wait gives the upload and the send time to finish before the server is read.
        app.waitMillis(1500);

        // The first stored message carrying an attachment key is taken as the photo message.
        Map<String, Object> sent = AppDriver.server().rows("message/list").stream()
                .filter(m -> m.containsKey("attachment")).findFirst().orElse(null);
        assertTrue(String.valueOf(AppDriver.server().rows("message/list")), sent != null);
        // downloadToken names the uploaded file; a non-null file() means the server kept the
        // upload.
        String file = String.valueOf(((Map<?, ?>) sent.get("attachment")).get("downloadToken"));
        assertTrue(file, AppDriver.server().file(file) != null);
        assertTrue(sent.toString(), photoShown(room.findViewById(R.id.recyclerView)));
    }

    private static boolean photoShown(View v) {
        // Only a visible img_photo counts, so a hidden view in a recycled row does not pass the
        // check.
        if (v.getId() == R.id.img_photo && v.isShown()) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (photoShown(((android.view.ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
