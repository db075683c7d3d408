package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import app.date.DateTools;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;

/**
 * Job 13 of the pickup part: the health room asks a parent to take the child home; the parent
 * answers in the pickup dialog (the reply is offered at the school that has this service, 014608; its nurse
 * and the visit are in the seed).
 */
@RunWith(RobolectricTestRunner.class)
public class PickupTakeBackTest {
    private static final String BANNER = "護理師通知家長帶回，點此確認接回並填寫到校時間";

    private static Map<String, Object> visit;

    private static AppDriver openReply() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        // the seed: this morning the school's nurse asked 吳小安's parents to take the child home
        for (Map<String, Object> v : AppDriver.server().rows("health_acc")) {
            if ("1460001".equals(String.valueOf(v.get("pid")))) visit = v;
        }
        app.openModule("健康中心");
        assertTrue(app.describe(), app.texts().contains(BANNER));
        app.row(BANNER);
        return app;
    }

    /** Taps a view of the pickup dialog (a dialog opened over it is the latest one after it closes). */
    private static void tapIn(AppDriver app, Dialog dialog, String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        android.view.View v = dialog.findViewById(id);
        if (v == null) throw new IllegalStateException("no #" + idName + " on " + dialog.getClass() + " " + app.describe());
        v.performClick();
        app.settle();
    }

    @Test
    public void parentComesToTakeTheChildHome() throws Exception {
        AppDriver app = openReply();
        Dialog reply = ShadowDialog.getLatestDialog();
        tapIn(app, reply, "optionAcceptText");
        tapIn(app, reply, "arrivalTimeText");
        app.tap("button1");
        tapIn(app, reply, "submitBtn");

        String answer = String.valueOf(visit.get("par_takeback"));
        assertEquals(answer, 14, answer.length());
        assertTrue(answer, answer.startsWith(DateTools.currentTimestamp(8)));
        List<Map<String, Object>> applies = AppDriver.server().rows("apply");
        Map<String, Object> apply = applies.get(applies.size() - 1);
        assertEquals("家長帶回", apply.get("person_type"));
        assertEquals("1460001", apply.get("stdid"));
        assertEquals("3001", apply.get("visitor_id"));
        assertEquals("林志豪", apply.get("visitor_name"));
        assertEquals(answer, apply.get("start_time"));
        assertTrue(app.describe(), app.texts().contains("已送出，待老師審核"));
    }

    /** Accepts in the pickup dialog (the time picker's time) and sends; the request the school got. */
    private static Map<String, Object> accept(AppDriver app) {
        Dialog reply = ShadowDialog.getLatestDialog();
        tapIn(app, reply, "optionAcceptText");
        tapIn(app, reply, "arrivalTimeText");
        app.tap("button1");
        tapIn(app, reply, "submitBtn");
        List<Map<String, Object>> applies = AppDriver.server().rows("apply");
        return applies.get(applies.size() - 1);
    }

    /** The take-back request gives the school the parent's phone number to call. */
    @Test
    public void theRequestCarriesTheParentsPhone() throws Exception {
        assertEquals("0912000007", accept(openReply()).get("phone"));
    }

    /** The same, answered from the record's detail (its visits). */
    @Test
    public void theRequestFromTheVisitsCarriesTheParentsPhone() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("健康中心").tap("linear_stdhealth");
        assertEquals(app.describe(), HealthRecordInfoActivity.class, app.current().getClass());
        app.row(BANNER);
        assertEquals("0912000007", accept(app).get("phone"));
    }

    /** The same, answered from the visit list a health-centre message opens. */
    @Test
    public void theRequestFromTheMessageCarriesTheParentsPhone() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.open(new Intent(RuntimeEnvironment.getApplication(), StdRecordActivity.class).putExtra("fromMsg", true));
        app.row(BANNER);
        assertEquals("0912000007", accept(app).get("phone"));
    }

    @Test
    public void parentMustChooseAndMayDecline() throws Exception {
        AppDriver app = openReply();
        Dialog reply = ShadowDialog.getLatestDialog();
        tapIn(app, reply, "submitBtn");
        assertTrue(app.describe(), app.texts().contains("請選擇接回或不接回"));
        tapIn(app, reply, "optionAcceptText");
        tapIn(app, reply, "submitBtn");
        assertTrue(app.describe(), app.texts().contains("請選擇到校時間"));
        assertEquals("", visit.get("par_takeback"));

        tapIn(app, reply, "optionDeclineText");
        tapIn(app, reply, "submitBtn");
        assertEquals("0", visit.get("par_takeback"));
        assertTrue(AppDriver.server().rows("apply").stream().noneMatch(r -> "家長帶回".equals(r.get("person_type"))));
    }
}
