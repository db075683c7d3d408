package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class GoabroadTest {
    private static AppDriver query(AppDriver app, int fromDay, int toDay) {
        app.tap("linear_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 4, fromDay);
        app.tap("linear_edate");
        LeaveAgentFlow.pickDate(app, 2025, 4, toDay);
        return app.tap("btn_query");
    }

    /** A trip to 大陸 shows the school's rule for it, with its words; saved with what the rule asks (the registration ticked, both files), it is listed. */
    @Test
    public void anAdministratorRegistersATripToMainlandChina() throws Exception {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN).tap("goabroadLayout");
        app.row("新增");
        app.tap("tv_edit_dept").row("教務處");
        app.tap("tv_edit_person").row("陳大文");
        app.row("大陸");
        assertTrue(app.describe(), app.texts().containsAll(List.of("是否已完成陸委會動態登錄，並上傳「網站登錄完成畫面截圖」及「通報表」附件。 ※必填",
                "已完成", "前往陸委會動態登錄", "網站登錄完成畫面截圖", "通報表", "選擇檔案")));
        app.type("edit_place", "上海").type("edit_contactme", "0912000001");
        app.tap("tv_edit_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 20);
        app.tap("tv_edit_edate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 22);
        app.tap("chkBox_mac_confirm");
        LeaveAgentFlow.attach(app, "tv_mac_reg_choose", "登錄截圖.pdf");
        LeaveAgentFlow.attach(app, "tv_mac_report_choose", "通報表.pdf");
        assertTrue(app.describe(), app.texts().containsAll(List.of("登錄截圖.pdf", "通報表.pdf")));
        app.row("儲存");
        query(app, 18, 25);
        assertTrue(app.describe(), app.texts().contains("大陸上海"));
        // the record keeps both uploaded files, at their addresses on the server
        Map<String, Object> saved = AppDriver.server().rows("goabroad").get(AppDriver.server().rows("goabroad").size() - 1);
        assertTrue(saved.toString(), String.valueOf(saved.get("reg_shot_file")).startsWith("/central/open/file/d/")
                && String.valueOf(saved.get("report_file")).startsWith("/central/open/file/d/"));
    }

    /** This month's list shows the seed's trip; saving an edit keeps the entry's country (日本, under 其他國家) and shows the new memo. */
    @Test
    public void anAdministratorFindsARegistrationAndEditsIt() {
        // the list opens on this month's registrations
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN).tap("goabroadLayout");
        assertTrue(app.describe(), app.texts().contains("日本東京"));
        // the filter's department and person boxes say what they pick
        assertEquals(List.of("選擇處室", "選擇人員"), Stream.of(R.id.tv_dept, R.id.tv_person)
                .map(id -> String.valueOf(((android.widget.TextView) app.current().findViewById(id)).getHint())).collect(Collectors.toList()));

        app.tap("tv_edit");
        // the filled fields keep their labels
        assertTrue(app.describe(), app.texts().containsAll(List.of("開始日期", "結束日期", "抵達國家及城市", "出國聯繫方式", "備註")));
        app.type("edit_memo", "參加研討會").row("儲存");
        assertTrue(app.describe(), app.texts().contains("參加研討會"));
        assertTrue(app.describe(), app.texts().contains("日本東京"));
    }

    /** A new registration picks a department and a person of it, and shows in the list of its dates. */
    @Test
    public void anAdministratorRegistersATeachersTripAbroad() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN).tap("goabroadLayout");
        app.row("新增");
        app.tap("tv_edit_dept").row("教務處");
        app.tap("tv_edit_person").row("陳大文");
        app.row("其他國家");
        // the place, contact and memo fields say what goes in them
        assertEquals(List.of("抵達國家及城市", "出國聯繫方式", "備註"), Stream.of(R.id.edit_place, R.id.edit_contactme, R.id.edit_memo)
                .map(id -> String.valueOf(((EditText) app.current().findViewById(id)).getHint())).collect(Collectors.toList()));
        app.type("edit_place", "韓國首爾").type("edit_contactme", "0912000001");
        app.tap("tv_edit_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 20);
        app.tap("tv_edit_edate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 22);
        app.row("儲存");
        query(app, 18, 25);
        assertTrue(app.describe(), app.texts().contains("其他國家韓國首爾"));
    }
}
