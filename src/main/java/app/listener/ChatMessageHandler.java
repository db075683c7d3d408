package app.listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 沒有 callback 名稱時接收 token 更新結果："ok" 或 "fail" 與其資料。
 */
public interface ChatMessageHandler {
    void onReceiveMessage(String status, JSONObject data) throws JSONException;
}
