/*
 * Robolectric tests of the 班級經營 lessons list, driven through AppDriver. A parent reads the list
 * with the add card hidden. Teachers add lessons through the form's pickers, attach a link or a
 * picked file, edit a lesson and meet the form's checks. Screens are reached by tapping views by
 * id name and rows by their text, and results are checked both on screen and in the server's lsn
 * table.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnAddActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnListActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The lessons list and the teacher's new lesson. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {
    @Test
    public void parentReadsTheLessonsWithoutAnAddCard() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_lsn");
        assertEquals(app.describe(), CommLsnListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("注音符號"));
        // card_add stays in the layout for a parent, so it is looked up by id name and must be
        // GONE.
        assertEquals(android.view.View.GONE, app.current().findViewById(
                app.current().getResources().getIdentifier("card_add", "id", app.current().getPackageName())).getVisibility());
    }

    @Test
    public void teacherAddsALesson() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        app.tap("linear_header_lsn").tap("card_add");
        assertEquals(app.describe(), CommLsnAddActivity.class, app.current().getClass());
        // Each pair is an input's id name and the hint its EditText must show on the add screen.
        for (String[] hint : new String[][] {{"edit_link", "上課連結"}, {"edit_name", "課程標題"}, {"edit_content", "課程內容"}}) {
            assertEquals(hint[1], String.valueOf(((EditText) app.current().findViewById(app.current().getResources()
                    .getIdentifier(hint[0], "id", app.current().getPackageName()))).getHint()));
        }
        app.tap("linear_class").row("國語-一年甲班");
        app.tap("linear_type").row("實體課程");
        // button1 is the id of the positive button of Android's dialogs, so the date and both
        // times are taken as the pickers preset them.
        app.tap("linear_date").tap("button1");
        app.tap("linear_stime").tap("button1");
        app.tap("linear_etime").tap("button1");
        app.type("edit_name", "數到一百").type("edit_content", "用積木數數");
        // The 一般連結 choice asks for a title and a link, and its positive button adds the attachment
        // under the lesson.
        app.tap("card_add_file").row("一般連結").type("edit_title", "數數歌").type("edit_link", "https://example.org/song").tap("button1");
        // the attachment row is its card and delete icon, with no blank screen under the lesson
        android.view.View res = ((android.view.ViewGroup) app.current().findViewById(R.id.linear_file)).getChildAt(0);
        // For example, with a decor view 1920 pixels high, the attachment row must be under 480
        // pixels tall.
        assertTrue(app.describe(), app.seen("數數歌") && res.getHeight() < app.current().getWindow().getDecorView().getHeight() / 4);
        app.tap("tv_top_right");
        app.tap("button1");
        Map<String, Object> saved = AppDriver.server().rows("lsn").stream()
                .filter(r -> "數到一百".equals(r.get("lsn_name"))).findFirst().orElse(null);
        assertTrue(AppDriver.server().rows("lsn").toString(), saved != null);
        // Two rows means the save added exactly one beside the lesson that teacherEditsALesson
        // finds alone.
        assertEquals(2, AppDriver.server().rows("lsn").size());
        // The class picked as 國語-一年甲班 is stored as stc_uuid stc-0001, and the type picked as 實體課程
        // as lsn_type 02.
        assertEquals("stc-0001", saved.get("stc_uuid"));
        assertEquals("02", saved.get("lsn_type"));
        // The accepted date preset is today, in the form ClassLifeHomeTest.today() gives.
        assertEquals(ClassLifeHomeTest.today(), saved.get("lsn_date"));
        assertTrue(saved.toString(), String.valueOf(saved.get("res_list")).contains("數數歌"));
    }

    /** A file picked through 上傳附件 is titled and saved with the new lesson. */
    @Test
    public void teacherAttachesAPickedFile() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        app.tap("linear_header_lsn").tap("card_add");
        app.tap("linear_class").row("國語-一年甲班");
        app.tap("linear_type").row("實體課程");
        app.tap("linear_date").tap("button1");
        app.tap("linear_stime").tap("button1");
        app.tap("linear_etime").tap("button1");
        app.type("edit_name", "數到一百").type("edit_content", "用積木數數");
        app.tap("card_add_file").row("上傳附件");
        File doc = new File(app.current().getCacheDir(), "數數.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 數數".getBytes(StandardCharsets.UTF_8));
        // Robolectric hands the result to the request that was started with an equal intent, so
        // this chooser over ACTION_GET_CONTENT must match the one the 上傳附件 choice opened.
        shadowOf(app.current()).receiveResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT), null),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        app.settle().type("edit_title", "數數講義").tap("button1");
        app.tap("tv_top_right").tap("button1");

        Map<String, Object> saved = AppDriver.server().rows("lsn").stream()
                .filter(r -> "數到一百".equals(r.get("lsn_name"))).findFirst().orElse(null);
        String res = String.valueOf(saved == null ? AppDriver.server().rows("lsn") : saved.get("res_list"));
        // The stored attachment keeps the title typed here and a file name ending in _數數.pdf after
        // whatever the app puts before it.
        assertTrue(res, saved != null && res.contains("title=數數講義") && res.contains("_數數.pdf"));
    }

    /** 海濱國小's tutor adds his class's first lesson (its types come with the empty lesson list) and edits it: one row, changed. */
    @Test
    public void anotherSchoolsTutorAddsAndEditsHisFirstLesson() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        // A notice offering 今日不再顯示 may cover the homepage after this sign-in; back runs only when
        // that notice is shown.
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("班級經營");
        app.tap("linear_header_lsn").tap("card_add");
        app.tap("linear_class").row("數學-一年甲班");
        app.tap("linear_type").row("實體課程");
        app.tap("linear_date").tap("button1");
        app.tap("linear_stime").tap("button1");
        app.tap("linear_etime");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 0);
        app.tap("button1").type("edit_name", "認識時鐘").type("edit_content", "整點與半點").tap("tv_top_right").tap("button1");
        assertTrue(app.describe(), app.current() instanceof CommLsnListActivity && app.texts().contains("認識時鐘"));
        app.row("認識時鐘").type("edit_name", "認識時鐘二").tap("tv_top_right").tap("button1");
        // Rows with schno 014608 belong to this tutor's school; exactly one such row after the
        // edit shows the edit changed the new lesson rather than adding another.
        java.util.List<Map<String, Object>> mine = AppDriver.server().rows("lsn").stream().filter(r -> "014608".equals(r.get("schno"))).collect(java.util.stream.Collectors.toList());
        assertEquals(app.describe() + AppDriver.server().rows("lsn"), 1, mine.size());
        assertEquals("認識時鐘二", mine.get(0).get("lsn_name"));
        assertTrue(app.describe(), app.texts().contains("認識時鐘二"));
    }

    /** An edit shows the lesson's own date and times and changes its row. */
    @Test
    public void teacherEditsALesson() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        app.tap("linear_header_lsn").row("注音符號").type("edit_name", "注音符號複習").tap("tv_top_right").tap("button1");
        assertEquals(AppDriver.server().rows("lsn").toString(), 1, AppDriver.server().rows("lsn").size());
        assertEquals("注音符號複習", AppDriver.server().rows("lsn").get(0).get("lsn_name"));
        // The end time, kept as HHmm text, is unchanged because the edit form starts from the
        // lesson's own times.
        assertEquals("0840", AppDriver.server().rows("lsn").get(0).get("lsn_etime"));
        assertTrue(app.describe(), app.texts().contains("注音符號複習"));
    }

    @Test
    public void aLessonNeedsAClassAndAnEndAfterItsStart() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        // Saving a blank form stops at the class check, whose message dialog button1 then closes.
        app.tap("linear_header_lsn").tap("card_add").tap("tv_top_right");
        assertTrue(app.describe(), app.texts().contains("請選擇科目＆班級"));
        app.tap("button1");

        app.tap("linear_class").row("國語-一年甲班");
        app.tap("linear_type").row("實體課程");
        app.tap("linear_date").tap("button1");
        app.tap("linear_stime").tap("button1");
        app.tap("linear_etime");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        app.tap("button1").tap("tv_top_right");
        assertTrue(app.describe(), app.texts().contains("結束時間不可小於開始時間"));
        assertEquals(1, AppDriver.server().rows("lsn").size());
    }
}
