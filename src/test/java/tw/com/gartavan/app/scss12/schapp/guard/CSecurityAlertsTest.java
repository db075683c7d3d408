package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.c_security.CSecurityMainActivity;

@RunWith(RobolectricTestRunner.class)
public class CSecurityAlertsTest {
    @Test
    public void staffSeesEarlyWarningsWithTheirReaders() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> alert = new LinkedHashMap<>();
        alert.put("uuid", "alert-1");
        alert.put("basno", "C001");
        alert.put("schname", "測試國小");
        alert.put("notifyContent", "連續缺席三日");
        alert.put("notifyDate", "20261201083000");
        alert.put("warnTypeList", List.of(Map.of("warnType", "出缺勤", "mlibname", "缺席", "slibname", "連續", "freqStr", "3次")));
        alert.put("careNotifyPeos", List.of(Map.of("teaId", "1001", "uuid", "peo-1"),
                Map.of("teaId", "2002", "uuid", "peo-2", "teaname", "李老師", "posName", "導師")));
        AppDriver.server().rows("care_alert003_01/table1").add(alert);

        app.openModule("關懷通報");
        assertEquals(app.describe(), CSecurityMainActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(app.describe(), texts.contains("校安事件預警通知"));
        assertTrue(app.describe(), texts.contains("連續缺席三日"));
        app.row("查詢讀取列表");
        assertTrue(app.describe(), app.texts().contains("李老師(導師)"));
    }

    @Test
    public void noAlertsShowsTheEmptyView() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("關懷通報");
        assertEquals(app.describe(), CSecurityMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_no_data).isShown());
    }
}
