package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestChatActivity;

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
}
