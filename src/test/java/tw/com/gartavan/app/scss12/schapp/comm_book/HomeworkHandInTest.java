/*
 * Two parent hand-ins through CommHwkWriteActivity. The first is a typed answer to 生字抄寫, which
 * must leave the default list and appear under 已完成 with its answer. The second is a file handed in
 * for a homework the test adds itself. For that case, a copy of the first hwk row becomes type 02
 * with its own uuid, and an empty matching hwk_proc row for pupil 1130001 is added before the
 * module opens, so the list shows it. The picked file is fed back as a Robolectric activity
 * result.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkWriteActivity;

/** A parent hands in a written answer to a homework. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkHandInTest {
    @Test
    public void parentHandsInAnAnswer() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_hwk").row("生字抄寫");
        assertEquals(app.describe(), CommHwkWriteActivity.class, app.current().getClass());
        // an unmarked record has no teacher's comment or status yet, not even their titles
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("老師評語")));
        app.type("et_answer", "寫完十個生字").tap("tv_finish");

        // Finishing closes the write screen and returns to the homework list.
        assertEquals(app.describe(), CommHwkListActivity.class, app.current().getClass());
        assertFalse("back on 未完成, it is gone: " + app.describe(), app.texts().contains("生字抄寫"));
        app.row("已完成");
        assertTrue("a handed-in homework is finished: " + app.describe(), app.texts().contains("生字抄寫"));
        app.row("生字抄寫");
        assertTrue("the handed-in answer shows again: " + app.describe(), app.texts().contains("寫完十個生字"));
    }

    /** For a file homework the parent picks a file through 上傳附件, titles it, and it is handed in with the record. */
    @Test
    public void parentHandsInAPickedFile() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        // Copies the first row so that the edits below leave it unchanged, and putAll then
        // overrides its id, uuid, name and type.
        Map<String, Object> hwk = new HashMap<>(AppDriver.server().rows("hwk").get(0));
        hwk.putAll(Map.of("id", 9L, "uuid", "hwk-file", "hwk_name", "朗讀錄音", "hwk_type", "02"));
        AppDriver.server().rows("hwk").add(hwk);
        // The hand-in row links to the new homework through hwk_uuid and starts with an empty,
        // mutable proc_list.
        AppDriver.server().rows("hwk_proc").add(new HashMap<>(Map.of("hwk_uuid", "hwk-file", "std_idno", "1130001", "proc_list", new ArrayList<>())));
        app.openModule("班級經營");
        app.tap("linear_header_hwk").row("朗讀錄音");
        app.tap("cv_upload_file").row("上傳附件");
        File doc = new File(app.current().getCacheDir(), "朗讀.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 朗讀".getBytes(StandardCharsets.UTF_8));
        // The chooser intent must equal the one the activity started for Robolectric to deliver
        // this result.
        shadowOf(app.current()).receiveResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT), null),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // Titles the picked file, confirms it, then hands the record in.
        app.settle().type("edit_title", "朗讀檔").tap("button1");
        app.tap("tv_finish");

        // The last hwk_proc row is the one added above, and it must now hold the title and the
        // picked file's name.
        String stored = AppDriver.server().rows("hwk_proc").get(AppDriver.server().rows("hwk_proc").size() - 1).toString();
        assertTrue(stored, stored.contains("title=朗讀檔") && stored.contains("_朗讀.pdf"));
    }
}
