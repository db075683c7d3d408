package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppGlobals;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestQAEditActivity;

/** The school reads a parent's suggestion and answers it in its conversation. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionChatTest {
    @Test
    public void teacherRepliesToASuggestion() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("意見信箱");
        app.waitMillis(1000).row("校門口接送動線");
        assertEquals(app.describe(), SuggestChatActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("放學時校門口車子太多，很危險"));
        app.type("msgEdit", "已請導護老師協助").tap("sendBtn").waitMillis(3000);
        List<String> texts = app.texts();
        assertTrue(app.describe(), texts.contains("已請導護老師協助"));
        assertEquals("the parent's message shows once: " + texts, texts.indexOf("放學時校門口車子太多，很危險"),
                texts.lastIndexOf("放學時校門口車子太多，很危險"));

        List<Map<String, Object>> rows = AppDriver.server().rows("suggest");
        Map<String, Object> reply = rows.get(rows.size() - 1);
        assertEquals(rows.toString(), "已請導護老師協助", reply.get("content"));
        assertEquals("1001", String.valueOf(reply.get("send_id")));
        assertEquals("sch", reply.get("send_role"));
    }

    /** The principal comes back to the conversation from adding a QA and sees the parent's message that came meanwhile. */
    @Test
    public void aMessageThatCameWhileAwayShowsOnComingBack() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("意見信箱");
        app.waitMillis(1000).row("校門口接送動線");
        app.row("更多").row("新增QA").tap("nextBtn");
        assertEquals(app.describe(), SuggestQAEditActivity.class, app.current().getClass());
        // back from the editor, then the top bar's back from the QA choice to the conversation
        app.back().tapIcon(android.R.drawable.ic_media_previous);
        assertTrue(app.describe(), app.texts().contains("放學時校門口車子太多，很危險"));
        AppDriver.server().rows("suggest").add(parentSays("可以改走側門嗎？"));
        app.waitMillis(5000).until(() -> app.texts().contains("可以改走側門嗎？"));
        assertTrue(app.describe(), app.texts().contains("可以改走側門嗎？"));
    }

    /** A round that fails while the server restarts (keeping its sessions) does not end the polling: the parent's next message shows. */
    @Test
    public void aFailedRoundDoesNotEndThePolling() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("意見信箱");
        app.waitMillis(1000).row("校門口接送動線");
        SchoolServer before = AppDriver.server();
        before.stop();
        app.waitMillis(5000);
        assertTrue(app.describe(), app.texts().contains("網路連線異常4"));
        app.tap("button1");
        AppDriver.restartServer().keepSessions(before).rows("suggest").add(parentSays("可以改走側門嗎？"));
        app.waitMillis(5000).until(() -> app.texts().contains("可以改走側門嗎？"));
        assertTrue(app.describe(), app.texts().contains("可以改走側門嗎？"));
    }

    /** Once the school has left the conversation, while a round's answer was on its way, the phone asks no more for its messages. */
    @Test
    public void leavingTheConversationEndsItsPolling() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("意見信箱");
        app.waitMillis(1000).row("校門口接送動線");
        List<String> asked = new ArrayList<>();
        for (Object queue : AppGlobals.getInstance().getMenuCache().values()) {
            if (queue instanceof RequestQueue) ((RequestQueue) queue).addRequestEventListener((request, event) -> {
                try {
                    if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("web-suggest")
                            && new String(request.getBody(), StandardCharsets.UTF_8).contains("\"getMsg\"")) asked.add(request.getUrl());
                } catch (com.android.volley.AuthFailureError e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("the round is asked", 1, asked.size());
        app.back();
        app.waitMillis(11000);
        assertEquals(app.describe() + " " + asked, 1, asked.size());
    }

    /** The parent's next message in the seeded conversation (suggestion 1), as the server stores a sent one. */
    private static Map<String, Object> parentSays(String content) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("method", "getMsg");
        msg.put("id", 3L);
        msg.put("suggest_list_id", 1L);
        msg.put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        msg.put("send_idno", "TEST-P001");
        msg.put("send_name", "王志明");
        msg.put("send_role", "par");
        msg.put("parlibno", "1");
        msg.put("stdname", "王小明");
        msg.put("content", content);
        msg.put("content_type", "0");
        msg.put("read", "");
        return msg;
    }
}
