/*
 * Drives a parent's session through the leave-record module under Robolectric and checks both the
 * screen and the fake server's stdleave table. Each test signs in afresh through
 * AbsentSteps.signedIn and opens the module. It then compares one student id's leave count before
 * and after an action, so the checks rely on the server fixture holding a pending leave for that
 * student.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** A parent's leave screen (缺曠紀錄): cancelling a leave, the signature password that guards applying. */
@RunWith(RobolectricTestRunner.class)
public class ParentLeaveTest {

    /**
     * Counts stdleave rows whose stdid, passed through String.valueOf, equals the given id; a
     * numeric column still compares as text, and a null one becomes "null" and never matches.
     */
    private static long leavesOf(String stdid) {
        return AbsentSteps.server.rows("stdleave").stream().filter(r -> stdid.equals(String.valueOf(r.get("stdid")))).count();
    }

    @Test
    public void parentCancelsAPendingLeave() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.PARENT);
        // a parent's homepage has no 出缺席 (the tutor's roll call): his child's records are 缺曠紀錄
        assertThrows(IllegalStateException.class, () -> app.openModule("出缺席"));
        app.openModule("缺曠紀錄");
        assertTrue(app.describe(), app.texts().contains("家中有事"));
        long before = leavesOf("1130001");
        // cancelText opens a confirm dialog and button1 is its positive button; the cancelled
        // leave must vanish on the server, so the count drops by exactly one.
        app.tap("cancelText").tap("button1");
        assertEquals(before - 1, leavesOf("1130001"));
        assertEquals("假單已註銷", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignaturePasswordGuardsTheParentsLeaveApplication() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.PARENT);
        app.openModule("缺曠紀錄");
        // Turning the switch on opens the password dialog; choosing 取消 there must leave the lock
        // preference false.
        app.tap("settingButton").tap("switch1").row("取消");
        assertFalse("the dialog's 取消 leaves the lock off", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("STD_LEAVE_PASS_ENABLE", false));
        // The same field takes the password twice, entry then confirmation; after both, the lock
        // preference reads true.
        app.tap("switch1").type("pwd_input_view", "1234").type("pwd_input_view", "1234");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("STD_LEAVE_PASS_ENABLE", false));
        app.back();
        long before = leavesOf("1130001");
        app.tap("applyButton");
        assertEquals("請假節次（例：1-4 或 1,3,5）", ((EditText) app.current().findViewById(R.id.lessonEdit)).getHint().toString());
        app.type("lessonEdit", "1-4").type("reasonEdit", "看牙醫").tap("submitText");
        // A wrong password is refused with a toast and no row is written, so the count stays at
        // before.
        app.type("passEdit", "0000").tap("button1");
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertEquals(before, leavesOf("1130001"));
        // Taking the last row after the submit assumes the server appends new rows at the end of
        // its list.
        app.tap("submitText").type("passEdit", "1234").tap("button1");
        List<Map<String, Object>> rows = AbsentSteps.server.rows("stdleave");
        assertEquals(before + 1, leavesOf("1130001"));
        assertEquals("看牙醫", rows.get(rows.size() - 1).get("reason"));
        assertEquals("1-4", rows.get(rows.size() - 1).get("lsn"));
    }
}
