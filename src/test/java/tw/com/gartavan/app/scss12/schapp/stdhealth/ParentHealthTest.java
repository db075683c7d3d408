package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;


import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ParentHealthTest {
    /** A parent's 學生健康 opens the child's health record (not the staff class grid), and its visit detail. */
    @Test
    public void theParentOpensTheChildsHealthRecordAndItsVisits() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("學生健康");
        assertEquals(app.describe(), HealthRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王小明"));
        // Today's visits and the semester's visits of the health-centre summary.
        assertEquals("1", text(app, R.id.tv_stdhealth_today_data));
        assertEquals("2", text(app, R.id.tv_stdhealth_sesem_data));
        assertTrue(app.describe(), app.texts().contains("124.0"));
        app.tap("linear_stdhealth");
        assertEquals(app.describe(), HealthRecordInfoActivity.class, app.current().getClass());
        // the term's row (一年級上學期: two visits, both 內科) opens onto the visits themselves
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("一上", "2", "0")));
        app.row("一上");
        assertTrue(app.describe(), app.texts().contains("噁心嘔吐"));
        assertTrue(app.describe(), app.texts().contains("113-10-15(二)09:30"));
    }

    private static String text(AppDriver app, int id) {
        return String.valueOf(((TextView) app.current().findViewById(id)).getText());
    }

    /** The health centre's message opens the child's visits (StdRecordActivity); the parent signs one. */
    @Test
    public void theParentSignsAVisitFromItsMessage() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        // the health centre's message to this parent (the stand-in's message list answers every account, so it is not a seed row)
        Map<String, Object> msg = new HashMap<>();
        msg.put("id", 7101);
        msg.put("title", "健康中心通知");
        msg.put("sms_title", "健康中心通知");
        msg.put("sms_cont", "王小明到健康中心");
        msg.put("rawdata", "{\"module\":\"stdhealth\",\"action\":\"detail\",\"stdid\":1130001,\"actionname\":\"查看\"}");
        AppDriver.server().rows("appmessage").add(msg);

        app.openModule("訊息中心");
        app.row("健康中心通知");
        app.tap("actionText");
        assertEquals(app.describe(), StdRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("噁心嘔吐"));
        app.tap("tv_sign");
        assertTrue(AppDriver.server().rows("health_acc").stream().anyMatch(r -> "parent_sign".equals(String.valueOf(r.get("type")))));
    }
}
