/*
 * Drives a teacher's off-duty auto-reply setting from the chat home's title bar. icons gathers
 * every visible clickable image in depth-first order, and the second-to-last is clicked to open
 * the setting. An empty reply must be refused; a filled one must leave exactly one enabled
 * off-duty row on the server and return to the chat home. Reopened, the setting shows the saved
 * text, and 清除 empties the field.
 */
package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatOffDutySettingActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** A teacher sets the reply sent automatically outside working hours. */
@RunWith(RobolectricTestRunner.class)
public class ChatOffDutyTest {
    /**
     * Unlike a search for a single view, every match is appended, so a button's index reflects its
     * position in the bar.
     */
    private static void icons(View v, List<ImageView> found) {
        if (v instanceof ImageView && v.hasOnClickListeners() && v.isShown()) found.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) icons(((ViewGroup) v).getChildAt(i), found);
        }
    }

    @Test
    public void teacherSavesAnAutoReply() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        // The title bar: back, then the off-duty setting, then broadcast.
        List<ImageView> buttons = new java.util.ArrayList<>();
        icons(app.current().findViewById(R.id.modeltopLayout), buttons);
        // The index size - 2 relies on the bar's order back, setting, broadcast; get throws when
        // fewer than two icons are found.
        buttons.get(buttons.size() - 2).performClick();
        app.settle();
        assertEquals(app.describe(), AppChatOffDutySettingActivity.class, app.current().getClass());

        // An enabled reply needs its text.
        app.type("et_content", "").row("儲存");
        assertTrue(app.describe(), app.texts().contains("請輸入自動回覆內容"));
        app.back();

        app.type("et_content", "老師已下班，明早八點回覆").row("儲存");
        List<Map<String, Object>> rows = AppDriver.server().rows("off-duty");
        // Exactly one row shows that a save leaves a single off-duty record for the teacher.
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("老師已下班，明早八點回覆", rows.get(0).get("content"));
        assertEquals(true, rows.get(0).get("enabled"));
        assertEquals(app.describe(), AppChatMainActivity.class, app.current().getClass());

        // Opened again, the setting shows the saved reply.
        app.waitMillis(600);
        // The list is cleared and filled again from the chat home now on screen, so the clicked
        // icon belongs to the current views.
        buttons.clear();
        icons(app.current().findViewById(R.id.modeltopLayout), buttons);
        buttons.get(buttons.size() - 2).performClick();
        app.settle();
        assertEquals("老師已下班，明早八點回覆", ((EditText) app.current().findViewById(R.id.et_content)).getText().toString());
        // Only the field is checked after 清除; the server's row is not read again.
        app.row("清除");
        assertEquals("", ((EditText) app.current().findViewById(R.id.et_content)).getText().toString());
    }
}
