/*
 * Checks that the AI assistant's settings persist. The test opens settings through the title bar's
 * last clickable icon and finds Taiwanese mode off. It picks the voice 沉穩男聲, ticks Taiwanese mode
 * and saves, confirms the success dialog, then reopens settings and expects both choices shown
 * again.
 */
package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatSettingActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The AI assistant's settings are kept: a reminder choice saved there shows again next time. */
@RunWith(RobolectricTestRunner.class)
public class AiRobotSettingTest {
    /** The last icon button of the title bar (the assistant's settings button). */
    private static ImageView lastIcon(View v, ImageView found) {
        // Walks the tree depth-first, parent before children, so a later clickable visible
        // ImageView replaces an earlier one and the last one in that order is returned. If there
        // is none, the result is null and the click in openSettings throws NullPointerException.
        if (v instanceof ImageView && v.hasOnClickListeners() && v.isShown()) found = (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = lastIcon(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    private static void openSettings(AppDriver app) {
        // Starts the search at the title bar modeltopLayout, so only its icons are considered.
        lastIcon(app.current().findViewById(R.id.modeltopLayout), null).performClick();
        app.settle();
        assertEquals(app.describe(), AIChatSettingActivity.class, app.current().getClass());
    }

    @Test
    public void aSavedSettingShowsAgain() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("AI助理");
        assertEquals(app.describe(), AIChatActivity.class, app.current().getClass());
        openSettings(app);
        // Taiwanese mode starts unticked, so a ticked box on reopening can only come from this
        // save.
        assertFalse(((CheckBox) app.current().findViewById(R.id.check_box_taiwanese)).isChecked());
        // The boxes and the save button say what they are; the voice list comes from the AI service.
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("台語模式", "儲存", "溫柔女聲")));
        app.waitMillis(600);
        // Opens the voice list and picks 沉穩男聲, a voice other than 溫柔女聲 shown at the start.
        app.tap("linear_voice");
        app.row("沉穩男聲");
        // Ticks Taiwanese mode and saves. The 設定成功 dialog must be confirmed with 確定 to get back to
        // the chat screen.
        app.tap("check_box_taiwanese").tap("tv_save");
        assertTrue(app.describe(), app.texts().contains("設定成功"));
        app.row("確定");
        assertEquals(app.describe(), AIChatActivity.class, app.current().getClass());

        app.waitMillis(600);
        openSettings(app);
        // The reopened settings show both saved choices.
        assertTrue(((CheckBox) app.current().findViewById(R.id.check_box_taiwanese)).isChecked());
        assertTrue(app.describe(), app.texts().contains("沉穩男聲"));
    }
}
