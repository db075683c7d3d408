package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointPointMgtActivity;

@RunWith(RobolectricTestRunner.class)
public class IpointPointMgtTest {
    private static AppDriver openActivity(String role) {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("method", "getActivity");
        act.put("uuid", "act-1");
        act.put("title", "品德點數活動");
        act.put(role, true);
        AppDriver.server().rows("ipoint").add(act);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointPointMgtActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void giverAppliesForPoints() {
        AppDriver app = openActivity("is_giver");
        app.tap("btn_apply");
        app.type("edit_point", "5");
        app.tap("confirmBtn");

        List<Map<String, Object>> rows = AppDriver.server().rows("pointmgt");
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("act-1", String.valueOf(rows.get(0).get("activity_uuid")));
        assertEquals("5", String.valueOf(rows.get(0).get("point")));
    }

    @Test
    public void managerPassesAnApplication() {
        Map<String, Object> apply = new LinkedHashMap<>();
        apply.put("method", "getVerifyList");
        apply.put("uuid", "v-1");
        apply.put("hold_posname", "教師");
        apply.put("hold_name", "王小明");
        apply.put("point", "10");
        AppDriver.server().rows("pointmgt").add(apply);
        AppDriver app = openActivity("is_manage");
        app.row("配發點數");
        assertTrue(app.describe(), app.texts().contains("1筆申請待審核"));

        app.tap("tv_verify");
        assertEquals(app.describe(), IpointPointVerifyActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("該人員申請點數10點"));
        app.tap("cardview_pass");
        assertEquals("1", String.valueOf(AppDriver.server().rows("pointmgt").get(0).get("status")));
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void managerGivesPointsToTeachers() {
        Map<String, Object> school = new LinkedHashMap<>();
        school.put("method", "getMatchSchool");
        school.put("schno", "090601");
        school.put("sname", "測試國小");
        AppDriver.server().rows("pointmgt").add(school);
        Map<String, Object> teacher = new LinkedHashMap<>();
        teacher.put("teaname", "李老師");
        teacher.put("idno", "T002");
        teacher.put("teaid", 1002);
        teacher.put("pos_id", "3");
        teacher.put("pos_name", "組長");
        Map<String, Object> dept = new LinkedHashMap<>();
        dept.put("method", "getPointmgtList");
        dept.put("dept_name", "教務處");
        dept.put("list", List.of(teacher));
        AppDriver.server().rows("pointmgt").add(dept);
        AppDriver app = openActivity("is_manage");
        app.row("配發點數");
        assertTrue(app.describe(), app.texts().contains("李老師"));

        app.tap("checkBox_all");
        app.tap("send_btn");
        app.type("edit_point", "20");
        app.tap("confirmBtn");

        Map<String, Object> given = AppDriver.server().rows("pointmgt").get(2);
        assertEquals(given.toString(), "20", String.valueOf(given.get("point")));
        assertTrue(given.toString(), String.valueOf(given.get("hold_array")).contains("T002"));
    }
}
