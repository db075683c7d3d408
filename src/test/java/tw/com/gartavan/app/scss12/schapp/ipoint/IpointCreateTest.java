package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCreateActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class IpointCreateTest {

    /** The form's field with this hint (the fields have no ids). */
    private static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> created() {
        return AppDriver.server().rows("ipoint").stream()
                .filter(r -> r.containsKey("activity_name")).collect(Collectors.toList());
    }

    /** 管理者從選單建立活動：缺活動名稱或日期時擋下不送出，填齊後送出新活動。 */
    @Test
    public void managerCreatesActivityAndMissingFieldIsRefused() {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("method", "getActivity");
        act.put("uuid", "act-1");
        act.put("title", "品德點數活動");
        act.put("is_manage", true);
        AppDriver.server().rows("ipoint").add(act);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("建立活動");
        assertEquals(app.describe(), IpointCreateActivity.class, app.current().getClass());

        app.row("參數");
        View root = app.current().getWindow().getDecorView();
        field(root, "活動名稱").setText("閱讀點數");
        field(root, "開始日期（yyyy-MM-dd）").setText("2027-02-01");
        app.row("獎勵");
        app.tap("btn_create");
        assertEquals("請填寫活動名稱與起訖日期", ShadowToast.getTextOfLatestToast());
        assertTrue(created().isEmpty());

        app.row("參數");
        field(app.current().getWindow().getDecorView(), "結束日期（yyyy-MM-dd）").setText("2027-06-30");
        app.row("獎勵");
        app.row("獎品兌換");
        app.tap("btn_create");
        assertEquals(created().toString(), 1, created().size());
        assertEquals("閱讀點數", created().get(0).get("activity_name"));
        assertEquals("1", created().get(0).get("awd_prize"));
    }
}
