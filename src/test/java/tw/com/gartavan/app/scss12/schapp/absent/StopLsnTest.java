package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The tutor answers the paused-physical-class survey of 出缺席 for the day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StopLsnTest {

    @Test
    public void tutorReportsTheClassAsPaused() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        Map<String, Object> cls = new LinkedHashMap<>();
        cls.put("id", 1);
        cls.put("date", new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date()));
        cls.put("clsno", "101");
        cls.put("clsname", "一年甲班");
        cls.put("stop_status", "0");
        AbsentSteps.server.rows("stop_lsn").add(cls);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("暫停實體課問卷調查(尚未填寫)"));

        app.tap("stop_lsn_card").row("一年甲班");
        assertEquals("1", AbsentSteps.server.rows("stop_lsn").get(0).get("stop_status"));
        assertEquals(app.describe(), 2, app.texts().stream().filter("停止實體課程"::equals).count());
    }
}
