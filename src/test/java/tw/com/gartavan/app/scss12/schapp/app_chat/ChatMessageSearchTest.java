/*
 * Drives the chat as a teacher: a message is sent in a room, the room's search screen is opened
 * from the title bar, three keyword searches are run through the keyboard's search action, and one
 * found message is opened back in its room. lastIcon walks the title bar's view tree depth-first
 * to find the search button. Before searching, the sent message's send time is read from the
 * server's stored rows so the result list's HH:mm label can be checked against it. Each search is
 * followed by settle() so its results are laid out before the assertions read the screen.
 */
package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMessageSearchActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatRoomActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** A message found by a keyword is shown again in its room. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageSearchTest {
    /** The last icon button of the title bar (the room's search button). */
    private static ImageView lastIcon(View v, ImageView found) {
        // A later match overwrites an earlier one, so the visible clickable image reached last in
        // depth-first order wins; the passed-in value is returned unchanged when nothing matches.
        if (v instanceof ImageView && v.hasOnClickListeners() && v.isShown()) found = (ImageView) v;
        if (v instanceof ViewGroup) {
            // Children are visited in index order, and the running result is handed down and back
            // up through each call.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = lastIcon(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    /** A message found by a keyword is shown again in its room; one sent today shows the time it was sent (HH:mm). */
    @Test
    public void teacherFindsAMessageAndGoesBackToIt() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        app.type("et_message", "明天見").tap("img_send");
        app.until(() -> app.texts().contains("明天見"));
        // The server's copy of the message, found by its content, supplies sendTime as a digit
        // string.
        String sent = AppDriver.server().rows("message/list").stream().filter(m -> "明天見".equals(m.get("content")))
                .map(m -> String.valueOf(m.get("sendTime"))).findFirst().orElse("");
        // The last clickable icon in the navigation bar is the room's search button; settle() lets
        // the search activity start.
        lastIcon(app.current().findViewById(R.id.frame_navigation_bar), null).performClick();
        app.settle();
        assertEquals(app.describe(), AppChatMessageSearchActivity.class, app.current().getClass());

        // The keyboard's search key: a word no message holds finds nothing.
        app.type("et_search", "不存在的字");
        ((EditText) app.current().findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        // A keyword no message holds must not bring up the room's earlier message.
        assertFalse(app.describe(), app.texts().contains("老師好，請問明天要帶什麼？"));

        app.type("et_search", "明天見");
        ((EditText) app.current().findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        // Characters 8–9 and 10–11 of sendTime are the hour and minute: a value whose characters 8
        // to 11 are "1405" must show "14:05".
        assertTrue(app.describe(), app.texts().contains(sent.substring(8, 10) + ":" + sent.substring(10, 12)));

        // The shorter keyword also matches the room's older message, so that message is listed and
        // can be opened.
        app.type("et_search", "明天");
        ((EditText) app.current().findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertTrue(app.describe(), app.texts().contains("老師好，請問明天要帶什麼？"));
        app.row("老師好，請問明天要帶什麼？");
        assertEquals(app.describe(), AppChatRoomActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("老師好，請問明天要帶什麼？"));
    }
}
