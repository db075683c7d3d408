package tw.com.gartavan.app.scss12.schapp.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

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
    /** Opens 訊息中心 from the homepage, the message showing this title and its action (the club push list). */
    private static void openFromMessage(AppDriver app, String title) {
        app.openModule("訊息中心");
        app.row(title);
        app.tap("actionText");
    }

    /**
     * The seed's 訊息中心 message of an earlier club push waits for the club's teacher; its action opens the club
     * push list. 教師推播給自己一個社團的家長：社團教師收到訊息中心的訊息，從訊息的動作開啟社團推播清單，看到這則推播。
     */
    @Test
    public void teacherPushesToTheParentsOfOneOfTheirClubs() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        openFromMessage(app, "社團推播：籃球社（籃球社週三練習改至體育館。）");
        assertEquals(app.describe(), LsnmgtAnnpushListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("籃球社週三練習改至體育館。") && !app.texts().contains("查無資料"));
        // its statistics list the parents of the club's members (王小明's, 陳小美's)
        app.waitMillis(600).row("籃球社週三練習改至體育館。");
        app.waitMillis(600).tap("statBtn");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("王志明", "陳大文")) && !app.texts().contains("查無資料"));
        app.back().back();
        app.waitMillis(600).row("新增");
        assertEquals(app.describe(), AnnpushEditActivity.class, app.current().getClass());
        app.type("titleEdit", "練習改期").type("contentEdit", "籃球社本週練習改至週五。");
        app.waitMillis(600).tap("addTargetBtn");
        assertFalse(app.describe(), app.texts().contains("合唱團\n週四 16:00 音樂教室"));
        checkBox(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "籃球社\n週三 16:00 體育館").performClick();
        app.tap("tv_confirm");
        app.waitMillis(600).row("送審");
        pressOk(app);
        Map<String, Object> sent = AppDriver.server().rows("annpush").stream()
                .filter(r -> "籃球社本週練習改至週五。".equals(r.get("content"))).findFirst().orElse(null);
        assertTrue(AppDriver.server().rows("annpush").toString(), sent != null);
        assertEquals("02", sent.get("msglib"));
        assertEquals("clb_C01", sent.get("sendto"));

        for (int i = 0; i < 6 && !(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity); i++) app.back();
        openFromMessage(app, "社團推播：籃球社（籃球社本週練習改至週五。）");
        assertEquals(app.describe(), LsnmgtAnnpushListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("籃球社本週練習改至週五。"));
    }

    /** A push to a lesson reaches the parents of its class: 王小明's finds it in 訊息中心, sent at its time. */
    @Test
    public void teacherPushesToTheParentsOfALesson() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("訊息中心");
        String seeded = java.time.LocalDate.now().minusDays(2) + " 08:00 籃球社週三練習改至體育館。";
        assertTrue(app.describe(), app.texts().contains(seeded));
        app.row("社團推播：籃球社（籃球社週三練習改至體育館。）").tap("actionText");
        app.waitMillis(600).row("新增");
        app.type("titleEdit", "國語作業").type("contentEdit", "明天交國語習作第三課。");
        app.waitMillis(600).tap("addTargetBtn");
        checkBox(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "國語\n一年甲班").performClick();
        app.tap("tv_confirm");
        app.waitMillis(600).row("送審");
        pressOk(app);
        assertTrue(AppDriver.server().rows("annpush").stream().anyMatch(r -> "lsn_101_01".equals(r.get("sendto"))));
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.PARENT[0], AppDriver.PARENT[1], null);
        app.openModule("訊息中心");
        assertTrue(app.describe(), app.texts().contains("公告推播：國語作業"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.matches(java.time.LocalDate.now() + " \\d\\d:\\d\\d 明天交國語習作第三課。")));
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
