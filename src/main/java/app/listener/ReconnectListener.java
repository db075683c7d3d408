/*
 * Notified when WebSocketManager has used up all its reconnect attempts.
 */
package app.listener;

public interface ReconnectListener {
    void onReconnectFailed();
}
