package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.service_learn.ServiceStdListActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceLearnTest {

    /** A homeroom teacher opening service learning goes straight to the class's students and their hours. */
    @Test
    public void homeroomTeacherSeesClassServiceHours() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("classid", "101");
        row.put("no", "1");
        row.put("clsno", "1");
        row.put("name", "王小明");
        row.put("hour7_p", "3");
        row.put("score7_p", "2");
        row.put("maxscore", "10");
        AppDriver.server().rows("cls_record").add(row);

        app.openModule("服務學習");

        assertEquals(ServiceStdListActivity.class, app.current().getClass());
        assertTrue(app.describe(), String.join(" ", app.texts()).contains("王小明"));
    }
}
