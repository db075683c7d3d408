/*
 * Builds outgoing chat socket commands as JSON and decodes incoming messages, reporting each
 * message to the ChatSocketCallback given at construction. buildCommand wraps a command name and
 * its parameters for sending. handleMessage parses received text and sends failures to onError. On
 * success it first expands a nested msg_content string into JSON, then calls onSuccess. isAllowed
 * is a static membership test against a fixed code list.
 */
package app.chat;

import app.core.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWebSocketManager {
    private static final int[] allowedCodes = {4001};
    private ChatSocketCallback callback;
    public ChatWebSocketManager(ChatSocketCallback callback) {
        this.callback = callback;
    }
    /**
     * Returns true only when code is in allowedCodes, which holds just 4001; any other code gives
     * false.
     */
    public static boolean isAllowed(int code) {
        for (int allowed : allowedCodes) {
            if (allowed == code) return true;
        }
        return false;
    }
    /**
     * Produces {"command": command, "content": para}; if a put fails, the error is logged and the
     * partly filled object is returned.
     */
    public JSONObject buildCommand(String command, JSONObject para) {
        JSONObject sendMsg = new JSONObject();

        try {
            sendMsg.put("command", command);
            sendMsg.put("content", para);
            AppLog.debug("AppChatWebSocketManager", "WebSocket send -> command: " + command + ", para: " + para);
        } catch (Exception e) {
            AppLog.error("AppChatWebSocketManager", e.toString());
        }

        return sendMsg;
    }
    public void handleMessage(String receiveMsgContent) {
        if (receiveMsgContent == null || receiveMsgContent.isEmpty()) {
            callback.onError("", "Invalid UTF-8 string");
            return;
        }
        try {
            JSONObject jsonMsg = new JSONObject(receiveMsgContent);
            String command = jsonMsg.optString("command", "");
            boolean success = jsonMsg.optBoolean("success", false);
            if (!success) {
                String error = jsonMsg.optString("content", jsonMsg.optString("msg_content", "Unknown error"));
                callback.onError(command, error);
                return;
            }
            Object contentObj = jsonMsg.opt("msg_content");
            if (contentObj instanceof String) {
                String contentStr = (String) contentObj;
                if (!contentStr.isEmpty()) {
                    try {
                        // Tries an object first, then an array: "[1,2]" becomes an array, while
                        // "abc" fails both and stays a string.
                        jsonMsg.put("msg_content", new JSONObject(contentStr));
                    } catch (JSONException jsonException) {
                        try {
                            jsonMsg.put("msg_content", new JSONArray(contentStr));
                        } catch (JSONException ignore) {
                        }
                    }
                }
            }
            // Passes the whole message, not only msg_content; an exception thrown by onSuccess
            // lands in the catch below and is reported as a parse error.
            callback.onSuccess(command, jsonMsg);
        } catch (Exception e) {
            callback.onError("", "JSON parse error: " + e.toString());
        }
    }
    public interface ChatSocketCallback {
        void onSuccess(String command, JSONObject msgContent);
        void onError(String command, String errorMsg);
    }
}
