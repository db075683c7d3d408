package tw.com.gartavan.app.scss12.schapp.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAnnpushListActivity;

/** Club and lesson parent pushes: a message's action opens the teacher's club push list; a push goes to a group of their lessons. */
@RunWith(RobolectricTestRunner.class)
public class ClubPushTest {
    /** Signs the teacher in and opens the club push list from a message in 訊息中心. */
    private static AppDriver openFromMessage() {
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
        return app;
    }

    @Test
    public void teacherOpensTheClubPushListFromAMessage() {
        AppDriver app = openFromMessage();
        assertEquals(app.describe(), LsnmgtAnnpushListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("籃球社週三練習改至體育館。"));
    }

    @Test
    public void teacherPushesToTheParentsOfOneOfTheirClubs() {
        AppDriver app = openFromMessage();
        app.waitMillis(600).row("新增");
        assertEquals(app.describe(), AnnpushEditActivity.class, app.current().getClass());
        app.type("titleEdit", "練習改期").type("contentEdit", "籃球社本週練習改至週五。");
        app.waitMillis(600).tap("addTargetBtn");
        assertFalse(app.describe(), app.texts().contains("合唱團\n週四 16:00 音樂教室"));
        checkBox(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "籃球社\n週三 16:00 體育館").performClick();
        app.tap("tv_confirm");
        app.waitMillis(600).row("送審");
        pressOk(app);
        Map<String, Object> sent = AppDriver.server().rows("hmbook").stream()
                .filter(r -> "籃球社本週練習改至週五。".equals(r.get("content"))).findFirst().orElse(null);
        assertTrue(AppDriver.server().rows("hmbook").toString(), sent != null);
        assertEquals("02", sent.get("msglib"));
        assertEquals("clb_C01", sent.get("sendto"));
    }

    /** The check box showing this text (a target in the dialog). */
    private static View checkBox(View v, String text) {
        if (v instanceof CheckBox && text.equals(((CheckBox) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = checkBox(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The positive button of the showing alert. */
    private static void pressOk(AppDriver app) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        app.settle();
    }
}
