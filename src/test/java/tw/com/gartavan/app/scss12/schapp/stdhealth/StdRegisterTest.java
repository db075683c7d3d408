package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class StdRegisterTest {
    private AppDriver app;

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void theNurseRegistersAVisit() {
        app = AppDriver.signedIn(HealthRouteTest.NURSE);
        app.openModule("學生健康").tap("registerBtn");
        // the form tells where to choose: class, then seat
        assertTrue(app.describe(), app.texts().containsAll(List.of("請選擇班級  ▼", "請選擇座號  ▼", "請選擇地點  ▼", "自訂發生時間")));
        app.row("請選擇班級  ▼").row("一年乙班");
        app.row("請選擇座號  ▼").row("2 黃小玉");
        // the 其他 box shows only while 內科其他 is chosen
        android.view.View other = app.current().findViewById(R.id.hotherEditText);
        assertFalse(app.describe(), other.isShown());
        assertTrue(app.row("內科其他").describe(), other.isShown());
        app.row("內科其他");
        app.row("發燒").row("送出");
        List<Map<String, Object>> rows = AppDriver.server().rows("health_acc");
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals(String.valueOf(row), "1130005", String.valueOf(row.get("pid")));
        assertEquals(String.valueOf(row), "2", String.valueOf(row.get("reg_type")));
        assertTrue(String.valueOf(row), String.valueOf(row.get("hsymptom")).startsWith("1"));
        // the visit is joined with the pupil's class and seat, and waits for the nurse
        assertEquals(String.valueOf(row), "2", String.valueOf(row.get("stdno")));
        assertEquals(String.valueOf(row), "02", String.valueOf(row.get("stdclassno")));
        assertTrue(app.describe(), app.texts().contains("待處理 3"));
        // the new visit (no place) is the list's last: after the list reloads, its row shows no other visit's place
        androidx.recyclerview.widget.RecyclerView list = app.current().findViewById(R.id.recyclerView1);
        list.scrollBy(0, 4000);
        app.settle().row("待處理 3").row("待處理 3");
        list.scrollBy(0, 4000);
        app.settle();
        // its row names her, as the list looks her up by the visit's pid
        assertTrue(app.describe(), app.texts().contains("一年乙班 2號 黃小玉 內科"));
        android.widget.TextView place = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_place);
        assertFalse(app.describe(), place.isShown() && place.length() > 0);
    }

    /** 海濱國小's nurse sees her school's visits only, and registers one of its pupils: it waits for her among them. */
    @Test
    public void anotherSchoolsNurseRegistersAVisit() throws Exception {
        app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "nurse02", "nurse123", null);
        app.openModule("學生健康");
        assertTrue(app.describe(), app.texts().containsAll(List.of("待處理 0", "已結案 1", "一年甲班 1號 吳小安 內科")));
        app.tap("registerBtn").row("請選擇班級  ▼").row("一年甲班");
        app.row("請選擇座號  ▼").row("1 吳小安");
        app.row("發燒").row("送出");
        List<Map<String, Object>> rows = AppDriver.server().rows("health_acc");
        assertEquals(String.valueOf(rows), "014608", String.valueOf(rows.get(rows.size() - 1).get("schno")));
        assertTrue(app.describe(), app.texts().contains("待處理 1"));
    }

    @Test
    public void aVisitWithoutAStudentIsRefused() {
        app = AppDriver.signedIn(HealthRouteTest.NURSE);
        app.openModule("學生健康").tap("registerBtn");
        int visits = AppDriver.server().rows("health_acc").size();
        app.row("發燒").row("送出");
        assertTrue(app.describe(), app.texts().contains("請選擇學生"));
        assertEquals(visits, AppDriver.server().rows("health_acc").size());
    }
}
