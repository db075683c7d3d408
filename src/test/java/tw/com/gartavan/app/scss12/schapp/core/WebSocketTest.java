/*
 * Exercises WebSocketManager against the server's websocket endpoints. open() wires an OkHttp
 * WebSocketListener that records each event in a BlockingQueue and forwards open and failure to
 * the manager. Two clients on one URL are used to check text and binary relaying, reconnection
 * after the server drops sockets, and, on the chat endpoint, how ChatWebSocketManager turns
 * received frames into success or error callbacks. next() blocks on a queue so the tests follow
 * the order of events per client.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.ChatWebSocketManager;
import app.listener.WebSocketManager;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    /** A socket as the geo-fence panel opens it: open and failure are handed back to its manager. */
    private static WebSocketManager open(String url, BlockingQueue<Object> events) {
        WebSocketManager m = new WebSocketManager();
        WebSocketManager[] self = {m};
        m.init(() -> events.add("reconnect failed"), url, "token", new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                // The manager learns of the open before "open" is queued. A test that sees "open"
                // can therefore send at once.
                self[0].onOpen(response);
                events.add("open");
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                events.add(text);
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                events.add(bytes);
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                events.add("failure");
                // "failure" is queued before the manager's onError starts its reconnect. That is
                // why "failure" always comes before the next "open" on the same queue.
                self[0].onError(t);
            }
        }, 3);
        return m;
    }

    /** The next event, as soon as it comes: a busy machine may take its time, up to a minute. */
    private static Object next(BlockingQueue<Object> q) throws InterruptedException {
        // If nothing arrives within 60 seconds, the sentinel "(nothing)" is returned instead of
        // null. The failing assertEquals then shows which event was missing.
        Object o = q.poll(60, TimeUnit.SECONDS);
        return o == null ? "(nothing)" : o;
    }

    @Test
    public void framesReachTheOtherClientAndTheSocketReconnectsAfterALostConnection() throws Exception {
        SchoolServer server = AppDriver.server();
        // Both clients join the same path. Frames one sends are asserted to reach the other's
        // queue.
        String url = server.wsBase() + "websocket/video/S001/cam1";
        BlockingQueue<Object> a = new LinkedBlockingQueue<>();
        BlockingQueue<Object> b = new LinkedBlockingQueue<>();
        WebSocketManager sender = open(url, a);
        WebSocketManager receiver = open(url, b);
        assertEquals("open", next(a));
        assertEquals("open", next(b));

        sender.sendText("{\"type\":\"SIP_READY\"}");
        assertEquals("{\"type\":\"SIP_READY\"}", next(b));
        // The binary frame is compared as a ByteString, so the relay must keep its exact bytes and
        // deliver it through the ByteString callback, not the text one.
        sender.sendBytes(ByteString.of((byte) 0, (byte) 0, (byte) 1, (byte) 0x67));
        assertEquals(ByteString.of((byte) 0, (byte) 0, (byte) 1, (byte) 0x67), next(b));

        // The network drops: the manager waits its back-off and connects again.
        server.dropWebSockets();
        assertEquals("failure", next(b));
        assertEquals("open", next(b));
        assertEquals("failure", next(a));
        assertEquals("open", next(a));
        // After reconnecting, the relay also works from the receiver back to the sender.
        receiver.sendText("again");
        assertEquals("again", next(a));
        sender.disconnect();
        receiver.disconnect();
    }

    @Test
    public void chatFramesBecomeMessagesOrErrors() throws Exception {
        SchoolServer server = AppDriver.server();
        String url = server.wsBase() + "b/school-chat/websocket/chat";
        BlockingQueue<Object> peerEvents = new LinkedBlockingQueue<>();
        BlockingQueue<Object> roomEvents = new LinkedBlockingQueue<>();
        // Distinct ticket query values give the two chat clients separate connections on one
        // endpoint.
        WebSocketManager peer = open(url + "?ticket=t1", peerEvents);
        WebSocketManager room = open(url + "?ticket=t2", roomEvents);
        assertEquals("open", next(peerEvents));
        assertEquals("open", next(roomEvents));
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The callback flattens each outcome into one string. optJSONObject yields null when
        // msg_content is not a JSON object, which would print as "null".
        ChatWebSocketManager chat = new ChatWebSocketManager(new ChatWebSocketManager.ChatSocketCallback() {
            @Override public void onSuccess(String command, JSONObject msgContent) {
                results.add(command + " " + msgContent.optJSONObject("msg_content"));
            }
            @Override public void onError(String command, String errorMsg) {
                results.add("error " + command + " " + errorMsg);
            }
        });

        // What the room sends reaches the peer as a command with its content.
        room.sendText(chat.buildCommand("read", new JSONObject().put("uuid", "m1")).toString());
        JSONObject sent = new JSONObject((String) next(peerEvents));
        assertEquals("read", sent.getString("command"));
        assertEquals("m1", sent.getJSONObject("content").getString("uuid"));

        // An answer's msg_content text is parsed; a failed one is an error with its reason.
        peer.sendText("{\"command\":\"newMessage\",\"success\":true,\"msg_content\":\"{\\\"text\\\":\\\"hi\\\"}\"}");
        chat.handleMessage((String) next(roomEvents));
        assertEquals("newMessage {\"text\":\"hi\"}", next(results));
        // With success false, the frame's content text becomes the error message passed to
        // onError.
        peer.sendText("{\"command\":\"send\",\"success\":false,\"content\":\"not a member\"}");
        chat.handleMessage((String) next(roomEvents));
        assertEquals("error send not a member", next(results));
        peer.disconnect();
        room.disconnect();
    }
}
