/*
 * Drives the new-homework form CommHwkAddActivity, reached from the homework list's card_add, and
 * checks what lands in the fake server's hwk rows. Each test fills in class, name, description and
 * the two times through dialogs, where button1 is the dialog's positive button. The deadline time
 * is set on the latest TimePickerDialog. The main test saves the homework, logs out, signs a
 * parent in and hands in an answer, following the homework's count from 0/3 to 1/3. The others
 * attach a picked file, or check the two refusals that keep a row from being saved.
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
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkAddActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The teacher assigns homework: subject and class, name, description, times and a homework type. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkAssignTest {
    /** Signs the teacher in and opens the new homework form from 班級經營's homework list. */
    private static AppDriver openForm() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        app.tap("linear_header_hwk").tap("card_add");
        assertEquals(app.describe(), CommHwkAddActivity.class, app.current().getClass());
        // Checking both hints makes openForm fail at once if the wrong screen or layout came up.
        assertEquals("作業名稱", ((EditText) app.current().findViewById(R.id.edit_name)).getHint().toString());
        assertEquals("作業描述", ((EditText) app.current().findViewById(R.id.edit_content)).getHint().toString());
        return app;
    }

    /**
     * A phone-sized screen, so the type tags are laid out and measured at that width.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void teacherAssignsHomework() throws Exception {
        AppDriver app = openForm();
        // Course rows in the class dialog read subject, a dash, then class.
        app.tap("linear_class").row("國語-一年甲班");
        app.type("edit_name", "造句練習").type("edit_content", "用「因為」造三個句子");
        // As with linear_etime below, two dialogs follow, the second being a TimePickerDialog.
        // Both are accepted with the values they show.
        app.tap("linear_stime").tap("button1").tap("button1");
        app.tap("linear_etime").tap("button1");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(23, 59);
        // Accepts the deadline of 23:59 on the deadline date.
        app.tap("button1");
        // Picks the text-answer type, which is saved as hwk_type "04" (checked below).
        app.row("文字作答");
        // the type tags are as wide as their words, side by side, and their rows all show
        android.view.ViewGroup tags = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow);
        // The first two tags have the same top, so they sit side by side on one row.
        assertEquals(app.describe(), tags.getChildAt(0).getTop(), tags.getChildAt(1).getTop());
        // The last tag's bottom lies inside the container's height, so no row of tags is cut off.
        assertTrue(app.describe(), tags.getChildAt(tags.getChildCount() - 1).getBottom() <= tags.getHeight() && app.seen("文字作答"));
        // tv_top_right asks to save, and button1 confirms it.
        app.tap("tv_top_right").tap("button1");
        Map<String, Object> saved = AppDriver.server().rows("hwk").stream()
                .filter(r -> "造句練習".equals(r.get("hwk_name"))).findFirst().orElse(null);
        assertTrue(AppDriver.server().rows("hwk").toString(), saved != null);
        // The saved row points at the course that was picked.
        assertEquals("stc-0001", saved.get("stc_uuid"));
        assertEquals("04", saved.get("hwk_type"));
        // Only the time was changed in the deadline dialogs, so the deadline date stays today.
        assertEquals(ClassLifeHomeTest.today(), saved.get("deadline_date"));

        // Two backs leave the form and the list for the home screen, and the logout follows from
        // there.
        app.back().back().tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.PARENT[0], AppDriver.PARENT[1], null);
        app.openModule("班級經營");
        app.tap("linear_header_hwk");
        assertTrue("the new homework reaches the class's parents: " + app.describe(), app.texts().contains("造句練習"));
        List<String> texts = app.texts();
        // In each list row the count comes three texts after the name: 0 of the class's 3 pupils
        // have handed it in.
        assertEquals("none of the class's 3 handed it in yet: " + texts, "0/3", texts.get(texts.indexOf("造句練習") + 3));
        // Types an answer, finishes it, then switches the list to the 已完成 filter.
        app.row("造句練習").type("et_answer", "因為下雨，所以帶傘").tap("tv_finish").row("已完成");
        assertTrue("the typed answer is handed in: " + AppDriver.server().rows("hwk_proc"),
                AppDriver.server().rows("hwk_proc").toString().contains("hwk_cnt=因為下雨，所以帶傘"));
        texts = app.texts();
        // After the hand-in the count reads 1/3.
        assertEquals("the parent handed the new homework in: " + texts, "1/3", texts.get(texts.indexOf("造句練習") + 3));

    }

    /** A file picked through 上傳附件 is titled and saved with the new homework. */
    @Test
    public void teacherAttachesAPickedFile() throws Exception {
        AppDriver app = openForm();
        app.tap("linear_class").row("國語-一年甲班");
        app.type("edit_name", "閱讀心得").type("edit_content", "讀完附件寫心得");
        app.tap("linear_stime").tap("button1").tap("button1");
        app.tap("linear_etime").tap("button1");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(23, 59);
        app.tap("button1").row("文字作答");
        // card_add_file offers a choice, and 上傳附件 starts the file pick.
        app.tap("card_add_file").row("上傳附件");
        // Writes a small PDF-headed file in the activity's cache dir, to be returned as the picked
        // file.
        File doc = new File(app.current().getCacheDir(), "閱讀.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 閱讀".getBytes(StandardCharsets.UTF_8));
        // Robolectric matches this chooser intent against the one the activity started, and
        // delivers RESULT_OK with the file's uri.
        shadowOf(app.current()).receiveResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT), null),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // settle lets the title dialog appear before edit_title is typed into.
        app.settle().type("edit_title", "閱讀材料").tap("button1");
        app.tap("tv_top_right").tap("button1");

        Map<String, Object> saved = AppDriver.server().rows("hwk").stream()
                .filter(r -> "閱讀心得".equals(r.get("hwk_name"))).findFirst().orElse(null);
        // If no row was saved, the assertion message lists all hwk rows instead.
        String res = String.valueOf(saved == null ? AppDriver.server().rows("hwk") : saved.get("res_list"));
        // The stored file name ends in "_閱讀.pdf", so something is put before the picked name.
        assertTrue(res, saved != null && res.contains("title=閱讀材料") && res.contains("_閱讀.pdf"));
    }

    @Test
    public void homeworkNeedsADeadlineAfterItsAssignTimeAndAType() {
        AppDriver app = openForm();
        // The row count before any attempt, used to prove that neither attempt saved a row.
        int before = AppDriver.server().rows("hwk").size();
        app.tap("linear_class").row("國語-一年甲班");
        app.type("edit_name", "造句練習").type("edit_content", "用「因為」造三個句子");
        app.tap("linear_stime").tap("button1").tap("button1");
        app.tap("linear_etime").tap("button1");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        app.tap("button1").tap("tv_top_right");
        assertTrue(app.describe(), app.texts().contains("截止時間不可小於派發時間"));
        // Closes the refusal dialog, leaving the form open.
        app.tap("button1");

        // The deadline is picked again with the dialogs' own values. No type was chosen, so the
        // type refusal comes next.
        app.tap("linear_etime").tap("button1").tap("button1").tap("tv_top_right");
        assertTrue(app.describe(), app.texts().contains("請選擇作業規範"));
        assertEquals(before, AppDriver.server().rows("hwk").size());
    }
}
