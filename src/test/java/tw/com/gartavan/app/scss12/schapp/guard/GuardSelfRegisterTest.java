package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.guard.GuardGateTest.row;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppGlobals;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitorRest;

/**
 * Job 4 of the guard part: a visitor registers from the school's web link, which opens the app
 * (the link's intent carries the form's address as the extra webGuardUri).
 */
@RunWith(RobolectricTestRunner.class)
public class GuardSelfRegisterTest {

    private static AppDriver openFromLink() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        AppDriver.server().rows("web-guard/sem").add(row("schno", "090601", "seyear", "113", "sesem", "1"));
        AppDriver.server().rows("web-guard/school_data").add(row("schno", "090601", "sname", "青山國小"));
        AppDriver.server().rows("web-guard/reason").add(row("schno", "090601", "reason", "01", "reason_name", "洽公"));
        AppDriver.server().rows("web-guard/dept_and_tea").add(row("schno", "090601", "dept_id", "D2", "dept_name", "學務處",
                "tea_list", List.of(Map.of("teaid", 1002, "teaname", "李美玲", "custom_pos_name", "校長"))));
        String origin = AppGlobals.getInstance().getTargetUrlBase();
        String form = origin + "guard/visit?origin=" + Uri.encode(origin) + "&uuid=gate-1&schno=090601";
        app.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("yunlinschapp://guard"))
                .putExtra("webGuardUri", form));
        assertEquals(app.describe(), GuardAddVisitorRest.class, app.current().getClass());
        return app;
    }

    @Test
    public void visitorRegistersFromTheWebLink() {
        AppDriver app = openFromLink();
        app.row("洽公");
        app.tap("deptRelative");
        app.row("學務處");
        app.tap("personRelative");
        app.row("校長 李美玲");
        app.type("nameEdit", "王志明");
        app.type("idnoEdit", "");
        app.type("phoneEdit", "0912000003");
        app.tap("person_count_maxText");
        app.tap("confirmLinear");
        app.row("確定");

        assertTrue(app.describe(), app.texts().contains("訪客資料提交成功，請直接入校"));
        List<Map<String, Object>> visits = AppDriver.server().rows("web-guard/visitor");
        assertEquals(1, visits.size());
        assertEquals("王志明", visits.get(0).get("name"));
        assertEquals("090601", visits.get(0).get("schno"));
        assertEquals("D2", visits.get(0).get("interview_dept_id"));
        assertEquals("李美玲", visits.get(0).get("interview_name"));
    }

    @Test
    public void aVisitorWithoutHostIsNotSent() {
        AppDriver app = openFromLink();
        app.row("洽公");
        app.tap("confirmLinear");
        assertTrue(app.describe(), app.texts().contains("請選擇單位"));
        assertTrue(AppDriver.server().rows("web-guard/visitor").isEmpty());
    }
}
