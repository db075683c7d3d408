/*
 * Opens an OkHttp WebSocket with a bearer token and reconnects after errors, waiting a random 1 to
 * 20 seconds, for a limited number of attempts. init stores the target, token, listener and retry
 * limit and then connects. onError and onOpen take effect only when something outside calls them,
 * such as the caller's listener; onOpen resets the retry count. Once the attempts run out,
 * reconnect reports to the ReconnectListener, and disconnect sets a flag that stops pending
 * reconnects and closes the socket normally.
 */
package app.listener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import app.core.AppLog;

import java.util.Random;

import okio.ByteString;

public class WebSocketManager {
    private String tag = "WebSocketManager";
    private WebSocket webSocket;
    private WebSocketListener listener;
    private OkHttpClient client;
    private String url;
    private String accessToken;
    private int maxRetries = 10;
    /**
     * Counts down once per reconnect; init and onOpen reset it to maxRetries.
     */
    private int retriesLeft = maxRetries;
    private ReconnectListener reconnectListener;
    /**
     * volatile because reconnect reads it on whatever thread calls it, while disconnect may set it
     * from another.
     */
    private volatile boolean disconnected;

    public WebSocketManager() {
        client = new OkHttpClient();
    }

    private void connect() {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
        Request request = requestBuilder.build();
        webSocket = client.newWebSocket(request, listener);
        // Logs only whether the header is present, with the token masked.
        AppLog.debug(tag, "request.header = " + (request.header("Authorization") != null ? "Bearer ***" : null));
        AppLog.debug(tag, "WebSocketManager.url = " + url);
    }

    public void init(ReconnectListener reconnectListener, String url, String access_token, WebSocketListener listener, int reconnectTimes) {
        this.reconnectListener = reconnectListener;
        this.url = url;
        this.accessToken = access_token;
        this.listener = listener;
        // A negative reconnectTimes keeps the previous limit (10 by default); with 0, the first
        // reconnect goes straight to onReconnectFailed after its delay.
        if (reconnectTimes >= 0) {
            maxRetries = reconnectTimes;
            retriesLeft = maxRetries;
        }
        disconnected = false;
        connect();
    }

    public void disconnect() {
        AppLog.debug(tag,"執行 disconnect");
        disconnected = true;
        if (webSocket != null) {
            AppLog.debug(tag,"斷開連線");
            // 1000 is the WebSocket normal-closure status code.
            webSocket.close(1000, "Goodbye!");
        }
    }

    /**
     * nextInt(20) yields 0 to 19, so the delay is 1 to 20 whole seconds; e.g. 6 gives 7 seconds,
     * returned as 7000 ms.
     */
    public long randomBackoff() {
        // generate a random number between 1 and 20 seconds
        int delaySeconds = new Random().nextInt(20) + 1;
        // convert seconds to milliseconds and return it
        return delaySeconds * 1000L;
    }

    public void onError(Throwable throwable) {
        reconnect();
    }

    public void onOpen(Response response) {
        retriesLeft = maxRetries;
    }

    /**
     * Blocks the calling thread for the random delay before trying; an interrupt ends the attempt
     * with the interrupt flag restored and no reconnect.
     */
    public void reconnect() {
        long delay = randomBackoff();
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return;
        }

        // Checked after the sleep, so a disconnect during the wait cancels this attempt.
        if (disconnected) {
            return;
        }

        // With the default of 10, ten calls reconnect and the eleventh reports failure, unless an
        // onOpen in between resets the count.
        if (retriesLeft > 0) {
            connect();
            retriesLeft--;
        } else {
            reconnectListener.onReconnectFailed();
        }
    }

    public void sendText(String text) {
        // Sends are dropped without notice before the first connect; after that they go to the
        // most recent socket.
        if (webSocket != null) {
            webSocket.send(text);
        }
    }

    public void sendBytes(ByteString bytes) {
        if (webSocket != null) {
            webSocket.send(bytes);
        }
    }

}
