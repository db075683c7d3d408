package tw.com.gartavan.app.scss12.schapp.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** A message sent in a room goes over the room's WebSocket: the room shows it, the server keeps it and the room's other clients get it. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {
    @Test
    public void teacherSendsAMessageInARoom() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("校園聊天");
        app.row("101 1 王小明");
        // The teacher's other device in the same room.
        SchoolServer server = AppDriver.server();
        BlockingQueue<String> other = new LinkedBlockingQueue<>();
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(server.httpsBase().replace("https://", "wss://") + "b/school-chat/websocket/chat?ticket=tk-chat-0001").build(),
                new WebSocketListener() {
                    @Override public void onOpen(WebSocket webSocket, Response response) {
                        other.add("open");
                    }
                    @Override public void onMessage(WebSocket webSocket, String text) {
                        other.add(text);
                    }
                });
        assertEquals("open", other.poll(60, TimeUnit.SECONDS));

        app.type("et_message", "請記得帶聯絡簿").tap("img_send");
        // the message shows once the room's socket echoes it; the user waits for it
        app.until(() -> app.texts().contains("請記得帶聯絡簿"));
        assertTrue(app.describe(), app.texts().contains("請記得帶聯絡簿"));
        Map<String, Object> stored = server.rows("message/list").stream()
                .filter(row -> "請記得帶聯絡簿".equals(row.get("content"))).findFirst().orElse(null);
        assertNotNull(stored);
        assertEquals("chat-0001", stored.get("chatUuid"));
        assertEquals("mem-t1001", stored.get("memberUuid"));
        String frame = other.poll(60, TimeUnit.SECONDS);
        assertNotNull(frame);
        JSONObject chat = new JSONObject(frame);
        assertEquals("chat", chat.getString("command"));
        assertEquals("請記得帶聯絡簿", chat.getJSONObject("msg_content").getString("content"));
        socket.close(1000, "");
    }

    /** 海濱國小's tutor writes in his class's room: parent03's thanks reach him, his answer reaches parent03, and each sees his message read. */
    @Test
    public void anotherSchoolsTutorAnswersAParentInHisRoom() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        openRoom(app, "吳小安爸爸");
        app.type("et_message", "收到，謝謝老師").tap("img_send");
        app.until(() -> app.texts().contains("收到，謝謝老師"));
        switchTo(app, "teacher03", "teacher123");
        openRoom(app, "林志豪老師");
        assertTrue(app.describe(), app.texts().contains("收到，謝謝老師"));
        app.type("et_message", "不客氣，明天見").tap("img_send");
        app.until(() -> app.texts().contains("不客氣，明天見"));
        assertTrue(app.describe(), AppDriver.server().rows("message/list").stream()
                .anyMatch(row -> "不客氣，明天見".equals(row.get("content")) && "mem-t3001".equals(row.get("memberUuid"))));
        switchTo(app, "parent03", "parent123");
        openRoom(app, "吳小安爸爸");
        assertTrue(app.describe(), app.texts().contains("不客氣，明天見"));
        // each has read the other's message: the tutor reopening his room sees his answer read once
        assertTrue(app.describe(), app.texts().contains("已讀1"));
        switchTo(app, "teacher03", "teacher123");
        openRoom(app, "林志豪老師");
        assertTrue(app.describe(), app.texts().contains("已讀1"));
    }

    /** Opens 吳小安's room from 校園聊天, first setting the display name where the chat asks for one. */
    private static void openRoom(AppDriver app, String displayName) {
        app.openModule("校園聊天");
        if (app.texts().contains("請先設定顯示名稱才能使用聊天室")) app.row("確定").type("et_name", displayName).row("儲存");
        app.row("101 1 吳小安");
    }

    /** Signs out from the homepage's drawer and signs in at 海濱國小 as this account. */
    private static void switchTo(AppDriver app, String account, String password) throws Exception {
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "綠水鄉", "海濱國小", account, password, null);
    }
}
