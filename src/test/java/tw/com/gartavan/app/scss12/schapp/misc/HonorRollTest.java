package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HonorRollTest {

    /** A homeroom teacher's honor roll lists the class's students with their honour counts. */
    @Test
    public void homeroomTeacherSeesClassHonorRoll() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("classid", "101");
        row.put("stdid", "1130001");
        row.put("no", "1");
        row.put("name", "王小明");
        row.put("count", "2");
        AppDriver.server().rows("srvhro_std").add(row);

        app.openModule("榮譽榜");

        assertTrue(app.describe(), app.texts().contains("1號 王小明"));
        assertTrue(app.describe(), app.texts().contains("榮譽 2 筆"));
    }
}
