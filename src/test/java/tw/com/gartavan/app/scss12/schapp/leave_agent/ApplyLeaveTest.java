package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;

@RunWith(RobolectricTestRunner.class)
public class ApplyLeaveTest {
    private AppDriver form() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER);
        return app.tap("applicationLinear");
    }

    private void dates(AppDriver app, int startDay, int endDay) {
        LeaveAgentFlow.touch(app, "tv_leave_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 3, startDay);
        LeaveAgentFlow.touch(app, "tv_leave_edate");
        LeaveAgentFlow.pickDate(app, 2025, 3, endDay);
        LeaveAgentFlow.pickTime(app, 16, 0);
    }

    /**
     * On the phone, by what it shows: its length is counted from the range (two working days), its lessons (陳大文's timetable, Monday
     * and Tuesday) are listed, a substitute free for Monday's first lesson is chosen and kept with the leave; it shows in my list and
     * reaches the principal.
     */
    @Test
    public void aTeacherAppliesForAPersonalLeave() {
        AppDriver app = form();
        LeaveAgentFlow.touch(app, "tv_leave_type").row("事假");
        dates(app, 3, 4);
        assertTrue(app.describe(), app.texts().contains("2日 0小時 0分"));
        LeaveAgentFlow.row(app, "公費代課");
        assertTrue(app.describe(), app.texts().containsAll(List.of("代課日期：114-03-03(一)", "第五節", "代課日期：114-03-04(二)", "未排代")));
        LeaveAgentFlow.touch(app, "checkbox_lesson");
        assertTrue(app.describe(), app.seen("儲存") && app.seen("選擇代課教師") && app.seen("清除"));
        LeaveAgentFlow.touch(app, "start_substitute_button");
        // 李美玲 teaches then; with 只顯示可代課教師 only 黃淑芬 is left to choose
        assertTrue(app.describe(), app.seen("李美玲") && app.seen("3/3 第一節有課") && app.seen("黃淑芬"));
        app.row("只顯示可代課教師");
        assertFalse(app.describe(), app.seen("李美玲"));
        app.tap("action_button");
        assertTrue(app.describe(), app.texts().contains("黃淑芬"));
        LeaveAgentFlow.type(app, "edit_reason", "家中搬遷");
        LeaveAgentFlow.touch(app, "sendCardView");
        LeaveAgentFlow.confirm(app);
        Object lessons = LeaveAgentFlow.server.rows("reqleave").get(2).get("switch_info");
        assertTrue(String.valueOf(lessons), ((List<?>) lessons).stream().map(l -> (Map<?, ?>) l).anyMatch(l -> "20250303".equals(l.get("lsn_date"))
                && "1".equals(String.valueOf(l.get("lesson"))) && "1003".equals(String.valueOf(l.get("sub_teaid"))) && "黃淑芬".equals(l.get("sub_teaname"))));

        assertEquals(app.describe(), NewLeaveAgentActivity.class, app.current().getClass());
        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("2025-03-03 ~ 2025-03-04"));

        app = LeaveAgentFlow.switchTo(app, AppDriver.ADMIN);
        // the seed's two leaves and this one await the principal
        assertTrue(app.describe(), app.texts().contains("3"));
        app.tap("missionLayout_4");
        assertTrue(app.describe(), app.texts().contains("共3筆"));
    }

    /**
     * The school's rule for the place abroad: 大陸 asks for the MAC registration ticked; 港澳, which it doesn't hold to that,
     * is sent with where it goes, which my leave's detail and the principal's list show.
     */
    @Test
    public void aTeacherAppliesForALeaveToMainlandChinaOrHongKong() {
        AppDriver app = form();
        LeaveAgentFlow.touch(app, "tv_leave_type").row("事假");
        dates(app, 10, 11);
        // the abroad fields show once 國外 is chosen
        assertFalse(app.describe(), app.texts().contains("大陸"));
        LeaveAgentFlow.type(app, "edit_reason", "探親");
        LeaveAgentFlow.row(app, "國外");
        LeaveAgentFlow.touch(app, "tv_abroad_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 3, 10);
        LeaveAgentFlow.touch(app, "tv_abroad_edate");
        LeaveAgentFlow.pickDate(app, 2025, 3, 11);
        LeaveAgentFlow.type(app, "edit_abroad_country", "上海");
        LeaveAgentFlow.type(app, "edit_abroad_connect", "0912000001");
        LeaveAgentFlow.row(app, "大陸");
        LeaveAgentFlow.touch(app, "sendCardView");
        assertTrue(app.describe(), app.texts().containsAll(List.of("是否已完成陸委會動態登錄，並上傳「網站登錄完成畫面截圖」及「通報表」附件。 ※必填",
                "已完成", "前往陸委會動態登錄", "網站登錄完成畫面截圖", "通報表", "請先完成陸委會動態登錄並勾選已完成")));
        LeaveAgentFlow.confirm(app);

        LeaveAgentFlow.row(app, "港澳");
        assertTrue(app.describe(), app.texts().contains("赴港澳免辦陸委會動態登錄，已登錄者請勾選並附上截圖"));
        LeaveAgentFlow.touch(app, "sendCardView");
        LeaveAgentFlow.confirm(app);
        Map<String, Object> sent = LeaveAgentFlow.server.rows("reqleave").get(2);
        assertEquals(sent.toString(), List.of("0", "港澳", "上海", "0912000001"), Stream.of("c14", "go_abroad_nation", "go_abroad_place",
                "go_abroad_contactme").map(k -> String.valueOf(sent.get(k))).collect(Collectors.toList()));
        app.tap("missionLayout_2").row("2025-03-10 ~ 2025-03-11");
        assertTrue(app.describe(), app.texts().containsAll(List.of("事假(國外旅遊)", "港澳", "上海", "0912000001", "動態登錄未完成")));

        app = LeaveAgentFlow.switchTo(app, AppDriver.ADMIN).tap("missionLayout_4");
        assertTrue(app.describe(), LeaveAgentFlow.scrolledTo(app, "recyclerView", "上海") && app.texts().containsAll(List.of("事假(國外旅遊)", "港澳", "上海", "0912000001")));
    }

    /** A sick leave sent with a certificate: my leave's detail shows the file's name, and a tap on it downloads the file. */
    @Test
    public void aTeacherSendsASickLeaveWithACertificateAndDownloadsIt() throws Exception {
        AppDriver app = form();
        LeaveAgentFlow.touch(app, "tv_leave_type").row("病假");
        dates(app, 17, 17);
        LeaveAgentFlow.type(app, "edit_reason", "感冒");
        LeaveAgentFlow.attach(app, "tv_add_file", "診斷證明.pdf");
        LeaveAgentFlow.touch(app, "sendCardView");
        LeaveAgentFlow.confirm(app);
        app.tap("missionLayout_2").row("病假 簽核中");

        // the phone's Downloads entry the app makes is the first one in the media store: what it writes there is kept
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.current().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        app.row("診斷證明.pdf").waitMillis(1000);
        assertArrayEquals("%PDF-1.4".getBytes(), written.toByteArray());
    }

    /** A leave with no type or an end before its start is refused; one saved, not sent, is a draft. */
    @Test
    public void aLeaveWithNoTypeOrAnEndBeforeItsStartIsRefused() {
        AppDriver app = form();
        // no lessons yet: nothing to arrange or clear
        assertFalse(app.describe(), app.seen("清除"));
        LeaveAgentFlow.touch(app, "sendCardView");
        assertTrue(app.describe(), app.texts().contains("請選擇請假類別"));
        LeaveAgentFlow.confirm(app);

        // a type the school doesn't let go abroad asks no 國內/國外
        LeaveAgentFlow.touch(app, "tv_leave_type").row("病假");
        assertFalse(app.describe(), app.texts().contains("國外"));
        LeaveAgentFlow.touch(app, "tv_leave_type").row("事假");
        dates(app, 5, 4);
        LeaveAgentFlow.type(app, "edit_reason", "家裡有事");
        LeaveAgentFlow.touch(app, "sendCardView");
        assertTrue(app.describe(), app.texts().contains("請假日期設定錯誤"));
        assertEquals(2, LeaveAgentFlow.server.rows("reqleave").size());

        // corrected and saved (儲存): a draft in my list, not sent to the principal
        LeaveAgentFlow.confirm(app);
        dates(app, 4, 5);
        LeaveAgentFlow.touch(app, "saveCardView");
        assertTrue(app.describe(), app.texts().contains("確定要儲存此筆假單嗎？儲存後為草稿，尚未送出簽核。"));
        LeaveAgentFlow.confirm(app);
        assertTrue(app.describe(), app.tap("missionLayout_2").texts().contains("事假 草稿"));
        app = LeaveAgentFlow.switchTo(app, AppDriver.ADMIN).tap("missionLayout_4");
        assertTrue(app.describe(), app.texts().contains("共2筆"));
    }
}
