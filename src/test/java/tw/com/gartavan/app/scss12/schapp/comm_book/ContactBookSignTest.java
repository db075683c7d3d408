package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommSignActivity;

/** The daily parent sign of the contact book, and the on-duty teacher's list of it. */
@RunWith(RobolectricTestRunner.class)
public class ContactBookSignTest {
    @Test
    public void parentSignsTodayOnce() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("tv_sign");
        List<Map<String, Object>> signs = AppDriver.server().rows("sign");
        assertEquals(signs.toString(), 1, signs.size());
        assertEquals(ClassLifeHomeTest.today(), signs.get(0).get("sign_date"));
        assertEquals("1130001", signs.get(0).get("std_idno"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("已簽名")));

        app.tap("tv_sign");
        assertEquals(1, AppDriver.server().rows("sign").size());
    }

    @Test
    public void onDutyTeacherOpensTheSignList() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put("stdname", "王小明");
        signed.put("par_name", "王志明");
        signed.put("sign_date", ClassLifeHomeTest.today());
        signed.put("sign_time", "0730");
        AppDriver.server().rows("sign").add(signed);
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("resource", "sign");
        counts.put("std_num", 2);
        counts.put("sign_num", 1);
        counts.put("unsign_num", 1);
        AppDriver.server().rows("extra").add(counts);
        app.openModule("班級經營");
        app.tap("linear_header_sign");
        assertEquals(app.describe(), CommSignActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("學生 2 人，已簽 1 人，未簽 1 人"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("王小明 王志明 已簽名")));
    }
}
