/*
 * Exercises the AI tone check on outgoing chat text and the AI assistant's replies, all as the
 * teacher. HARSH is sent and gets flagged. Taking the warning, choosing a tone and sending must
 * store REWRITE and not HARSH, while refusing stores HARSH as typed. The server's message rows,
 * read through stored, show what was sent. The broadcast test does the same through the broadcast
 * screen, reached by the title bar's last clickable icon, and expects the rewrite in both rooms.
 * The assistant test checks one known answer and the no-answer reply.
 */
package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The AI's answers: the tone check before a message goes out (warning bar and rewrite), and the AI assistant's replies. */
@RunWith(RobolectricTestRunner.class)
public class ChatAiTest {
    /**
     * REWRITE is HARSH with 給我 dropped. The assertions tell which of the two was sent by comparing
     * full texts.
     */
    private static final String HARSH = "請家長叫孩子給我準時交作業";
    private static final String REWRITE = "請家長叫孩子準時交作業";

    /** Opens the room as a teacher and sends a text the tone check flags; the warning bar shows instead of the message bar. */
    private static View flaggedInRoom(AppDriver app) {
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        app.type("et_message", HARSH).tap("img_send");
        // the analysis answers on the room's socket: the user waits while AI分析訊息中 shows, until the warning comes
        app.until(() -> !app.texts().contains("AI分析訊息中") && app.current().findViewById(R.id.frame_ai_warning_bar).isShown());
        // While the warning bar shows, the message bar is GONE, so typing and sending go through
        // the bar.
        View bar = app.current().findViewById(R.id.frame_ai_warning_bar);
        assertTrue(app.describe(), bar.isShown());
        assertEquals(View.GONE, app.current().findViewById(R.id.frame_message_bar).getVisibility());
        return bar;
    }

    /** The last icon button of the title bar (the broadcast button of a teacher). */
    private static ImageView lastIcon(View v, ImageView found) {
        // Depth-first, parent before children: the last clickable visible ImageView visited wins,
        // and the result is null if there is none.
        if (v instanceof ImageView && v.hasOnClickListeners() && v.isShown()) found = (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = lastIcon(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    private static boolean stored(String content) {
        // True when any row of the server's message list has exactly this content. Because the
        // call is content.equals, a row without content simply does not match.
        return AppDriver.server().rows("message/list").stream().anyMatch(row -> content.equals(row.get("content")));
    }

    @Test
    public void aFlaggedMessageGoesOutAsTheChosenRewrite() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        View bar = flaggedInRoom(app);
        assertTrue(app.describe(), app.texts().containsAll(List.of(REWRITE, "AI 提醒：這則訊息的語氣可能讓對方感到不舒服，要改用建議的寫法嗎？")));
        // the warning first, the tones only once it is taken
        assertFalse(app.describe(), app.texts().contains("選一種語氣，可修改後再送出"));
        // Taking the warning swaps its text for the tone choices, and the 採用 button goes away.
        app.tap("tv_agree");
        assertTrue(app.describe(), app.texts().contains("選一種語氣，可修改後再送出") && !app.texts().contains("採用"));
        app.tap("tv_approachable");
        // The send button is looked up inside the warning bar, so its own img_send is clicked
        // rather than the hidden message bar's.
        bar.findViewById(R.id.img_send).performClick();
        app.settle();
        assertTrue(stored(REWRITE));
        assertFalse(stored(HARSH));
        assertTrue(app.describe(), app.current().findViewById(R.id.frame_message_bar).isShown());
        assertTrue(app.describe(), app.texts().contains(REWRITE));
    }

    @Test
    public void refusingTheWarningSendsTheTextAsTyped() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        flaggedInRoom(app);
        // Refusing sends the original text and brings the message bar back.
        app.tap("tv_refuse");
        assertTrue(stored(HARSH));
        assertTrue(app.describe(), app.current().findViewById(R.id.frame_message_bar).isShown());
    }

    @Test
    public void theAssistantAnswersAQuestionOrSaysItHasNoAnswer() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("AI助理");
        assertEquals(app.describe(), AIChatActivity.class, app.current().getClass());
        app.type("inputEdit", "孩子生病要怎麼請假？").tap("sendBtn");
        assertTrue(app.describe(), app.texts().contains("請假請從首頁的「差勤請假」送出假單，送出後可在同一處看審核進度。"));
        app.type("inputEdit", "今天的營養午餐是什麼？").tap("sendBtn");
        // The reply is trimmed first, so surrounding whitespace around 查無相關的回答 still matches.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.trim().equals("查無相關的回答")));
    }

    @Test
    public void aFlaggedBroadcastGoesOutAsTheChosenRewrite() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        // On the chat list, the teacher's last title bar icon is the broadcast button.
        lastIcon(app.current().findViewById(R.id.modeltopLayout), null).performClick();
        app.settle();
        app.tap("checkbox_all_select");
        app.type("et_message", HARSH).tap("img_send");
        // Unlike a room, the warning bar is checked right after the send, with no wait for the
        // analysis.
        View bar = app.current().findViewById(R.id.frame_ai_warning_bar);
        assertTrue(app.describe(), bar.isShown());
        assertTrue(app.describe(), app.texts().contains(REWRITE));
        app.tap("tv_agree").tap("tv_approachable");
        bar.findViewById(R.id.img_send).performClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("訊息已發送"));
        // the rewrite, not the original, reached both rooms
        app.back().back();
        app.waitMillis(600);
        assertEquals(app.describe(), 2, app.texts().stream().filter(REWRITE::equals).count());
        List<Map<String, Object>> sent = AppDriver.server().rows("message/list");
        assertTrue(sent.toString(), sent.stream().noneMatch(m -> HARSH.equals(m.get("content"))));
    }
}
