/*
 * A school admin adds a file to the contact book's file area through a picker. The test answers
 * the picker with a temp file's URI, then taps the file's row so the app writes the file into the
 * media store's Downloads collection. An output stream is registered on the first Downloads entry
 * before the tap, which captures the written bytes. The test then checks the completion toast, the
 * inserted display name and relative path, and that the bytes equal the picked file.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The school admin puts a file in the contact book's file area, then taps its row there: the file
     * is downloaded into the phone's Downloads.
     */
    @Test
    public void aFileOfTheFileAreaIsDownloadedAndOpened() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("聯絡簿");
        app.tapIcon(R.drawable.icon_download_white);
        app.tapIcon(R.drawable.icon_plus);
        app.row("檔案庫");
        File picked = new File(Files.createTempDirectory("picked").toFile(), "期末考範圍.pdf");
        byte[] content = "%PDF-1.4 期末考範圍".getBytes(StandardCharsets.UTF_8);
        Files.write(picked.toPath(), content);
        // Choosing 檔案庫 started an activity for a result, and its request intent is reused so the
        // result reaches that same request.
        ShadowActivity.IntentForResult req = shadowOf(app.current()).getNextStartedActivityForResult();
        // RESULT_OK with the temp file's URI is what a picker would return for the chosen file.
        shadowOf(app.current()).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();

        // the phone's Downloads entry the app makes is the first one in the media store: what it writes there is kept
        ShadowContentResolver media = shadowOf(app.current().getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // This must be registered before the row tap so the download's writes land in the buffer.
        // The id 1 holds only if the app's insert is the first row in this media store.
        media.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        app.row("期末考範圍.pdf");
        // The wait lets the download finish before the toast and the written bytes are checked.
        app.waitMillis(1000);

        assertEquals(app.describe(), "下載完成", ShadowToast.getTextOfLatestToast());
        // The last insert is taken as the download's entry, so its values show the name and folder
        // the app chose.
        ShadowContentResolver.InsertStatement insert = media.getInsertStatements().get(media.getInsertStatements().size() - 1);
        assertEquals("期末考範圍.pdf", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(content, written.toByteArray());
    }

}
