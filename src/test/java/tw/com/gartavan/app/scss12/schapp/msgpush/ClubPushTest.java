package tw.com.gartavan.app.scss12.schapp.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAnnpushListActivity;

/** Club and lesson parent pushes: a message's action opens the teacher's club push list. */
@RunWith(RobolectricTestRunner.class)
public class ClubPushTest {
    @Test
    public void teacherOpensTheClubPushListFromAMessage() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("id", 7101);
        row.put("title", "社團推播已送出");
        row.put("sms_title", "社團推播已送出");
        row.put("sms_cont", "籃球社推播已送出");
        row.put("rawdata", "{\"module\":\"web-annpush\",\"action\":\"clublist\",\"actionname\":\"查看社團推播\"}");
        AppDriver.server().rows("appmessage").add(row);

        app.openModule("訊息中心");
        app.row("社團推播已送出");
        app.tap("actionText");
        assertEquals(app.describe(), LsnmgtAnnpushListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("籃球社週三練習改至體育館。"));
    }
}
