package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookLessonListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookReplyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTeaSettingActivity;

/** The teacher's contact book: a lesson's homework entry with a file, and the class settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactBookTeacherTest {
    /**
     * A parent of a class 101 at another school reads none of this school's 一年甲班 entries, nor its parent's sign; the day
     * this parent signs shows 已簽名 (one sign).
     */
    @Test
    public void anotherSchoolsParentReadsNoneOfTheseEntries() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("聯絡簿");
        assertEquals(app.describe(), "HMBookListActivity", app.current().getClass().getSimpleName());
        assertTrue(app.describe(), !app.texts().contains("習作第三課") && !app.texts().contains("國語"));
        assertTrue(app.describe(), app.texts().contains("家長簽名") && !app.texts().contains("已簽名"));
        app.tap("signText").back().openModule("聯絡簿");
        assertTrue(app.describe(), app.texts().contains("已簽名"));
        assertEquals(1, AppDriver.server().rows("web-clm2/hmrply").stream().filter(s -> "TEST-P003".equals(s.get("idno"))
                && java.time.LocalDate.now().toString().replace("-", "").equals(s.get("hmdate"))).count());
    }

    @Test
    public void teacherWritesALessonsHomework() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("聯絡簿");
        app.row("國語");
        assertEquals(app.describe(), HMBookLessonListActivity.class, app.current().getClass());
        // each action (習作, 評量 …) is a button alone, with no blank text or check box under it
        android.view.ViewGroup actions = app.current().findViewById(R.id.actionLayout);
        assertTrue(app.describe(), app.texts().contains("習作"));
        for (int i = 0; i < actions.getChildCount(); i++) assertEquals(1, ((android.view.ViewGroup) actions.getChildAt(i)).getChildCount());

        app.type("contentEdit", "習作第四課");
        assertTrue(app.describe(), app.texts().contains("5/600"));
        app.tap("sendbtn");

        assertEquals("儲存完成", ShadowToast.getTextOfLatestToast());
        app.back().row("國語");
        assertTrue("the saved entry shows again: " + app.describe(), app.texts().contains("習作第四課"));
        // a new entry without attachments (the next lesson's), then edited, stays on screen
        app.tap("nextTimeSwitch").type("contentEdit", "預習第五課").tap("sendbtn");
        app.type("contentEdit", "預習第五、六課").tap("sendbtn");
        assertTrue("the edited entry shows again: " + app.describe(), app.texts().contains("預習第五、六課"));
    }

    /** 海濱國小's tutor writes his own lesson's entry (his class is his role's): it is kept as his school's, 青山國小's stays, and its replies are his class's. */
    @Test
    public void anotherSchoolsTutorWritesHisLessonsEntry() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("聯絡簿").row("數學").type("contentEdit", "帶直尺").tap("sendbtn");
        app.back().row("數學");
        assertTrue(app.describe(), app.texts().contains("帶直尺"));
        assertEquals("014608", homework("帶直尺").get("schno"));
        assertEquals("090601", homework("習作第三課").get("schno"));
        // the lesson's replies list his class's pupil, none of 青山國小's
        HmbookSteps.tapIcon(app, "icon_comment_blue_sqaure");
        assertTrue(app.describe(), app.texts().contains("1 吳小安") && app.texts().contains("未簽名") && !app.texts().contains("1 王小明"));
    }

    /** 海濱國中's tutor has his class's lesson to write in. */
    @Test
    public void juniorHighTutorWritesHisLessonsEntry() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("聯絡簿").row("英語").type("contentEdit", "背單字").tap("sendbtn");
        app.back().row("英語");
        assertTrue(app.describe(), app.texts().contains("背單字"));
        assertEquals("014609", homework("背單字").get("schno"));
    }

    @Test
    public void aFileTheTeacherPicksIsUploadedWithTheEntry() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("聯絡簿");
        app.row("國語").type("contentEdit", "帶美勞用具");
        // The file picker hands back a document the teacher chose.
        app.tap("filebtn");
        File doc = new File(app.current().getCacheDir(), "作業說明.pdf");
        byte[] content = "%PDF-1.4 作業說明".getBytes(StandardCharsets.UTF_8);
        Files.write(doc.toPath(), content);
        shadowOf(app.current()).receiveResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT), null),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        app.settle().tap("sendbtn");

        app.back().row("國語");
        assertTrue("the entry and its file show again: " + app.describe(), app.texts().contains("帶美勞用具") && app.texts().contains("作業說明.pdf"));
        Map<String, Object> saved = homework("帶美勞用具");
        assertTrue(String.valueOf(saved), saved.get("attfile").toString().contains("web-root/open/file/d/"));
        // a tap on the file downloads it into the phone's Downloads (the first entry the app makes there), the same bytes
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.current().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        app.row("作業說明.pdf");
        assertEquals(app.describe(), "下載完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(content, written.toByteArray());
    }

    private static Map<String, Object> homework(String content) {
        for (Map<String, Object> row : AppDriver.server().rows("hmbook")) {
            if (content.equals(row.get("content"))) return row;
        }
        return null;
    }

    @Test
    public void classTeacherTurnsOnParentMessagesAndSaves() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("聯絡簿");
        HmbookSteps.tapIcon(app, "icon_settings_w2");
        assertEquals(app.describe(), HMBookTeaSettingActivity.class, app.current().getClass());
        // the sign and auto-send switches sit in their rows, which show only where the school has opened them (not here)
        assertTrue(app.describe(), app.texts().contains("家長留言") && !app.texts().contains("家長簽名") && !app.texts().contains("自動發送"));

        app.tap("switch_message").row("儲存");
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        app.back();
        HmbookSteps.tapIcon(app, "icon_settings_w2");
        assertTrue("the saved switch comes back on", ((android.widget.Switch) app.current().findViewById(R.id.switch_message)).isChecked());
    }

    /** 複製: the same grade's entries of the subject are offered, and a ticked one is added to the text. */
    @Test
    public void teacherCopiesTheSameGradesEntry() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("聯絡簿");
        app.row("國語");
        app.waitMillis(600).tap("copybtn");
        assertTrue(app.describe(), app.texts().contains("生字練習第二課"));
        app.tap("checkBox").tap("confirmBtn");
        assertTrue(app.describe(), ((android.widget.EditText) app.current().findViewById(R.id.contentEdit)).getText().toString().contains("生字練習第二課"));
    }

    @Test
    public void teacherReadsTheLessonsReplies() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("聯絡簿");
        app.row("國語");
        HmbookSteps.tapIcon(app, "icon_comment_blue_sqaure");
        assertEquals(app.describe(), HMBookReplyListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("1 王小明") && app.texts().contains("已簽名 已完成習作"));
        assertTrue(app.describe(), app.texts().contains("2 林小華") && app.texts().contains("未簽名"));
        // yesterday no parent signed
        java.time.LocalDate day = java.time.LocalDate.now().minusDays(1);
        app.back().tap("datebtn");
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        HmbookSteps.tapIcon(app.settle(), "icon_comment_blue_sqaure");
        assertTrue(app.describe(), app.texts().contains("1 王小明") && !app.texts().contains("已簽名 已完成習作"));
    }
}
