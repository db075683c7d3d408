/*
 * Each method posts the caller's params with a token under BASE_PATH and reports under the
 * caller's taskName. Most methods map to one fixed path, while updateMsg and submit choose the
 * path from the data: whether a uuid is present, and the prefix or suffix of taskName.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 班級生活圈（聯絡簿）的 API：課程、作業、公告、留言與家長簽名。para 帶 method，結果名稱為 taskName。
 */
public class LeaveDayAdapter extends ApiRequestBase {
    private static final String BASE_PATH = "web-comm_book/service/oauth_data/";

    public LeaveDayAdapter(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void getPty(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "pty/select", params, token);
    }

    public void getLsn(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "lsn/select", params, token);
    }

    public void getHomework(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "hwk/select", params, token);
    }

    public void getAnnList(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "ann/select", params, token);
    }

    public void getMsg(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "msg/select", params, token);
    }

    /**
     * 回覆（帶 uuid）更新該則留言；沒有 uuid 為新留言。
     */
    public void updateMsg(String taskName, String host, JSONObject params, String token) {
        // has counts a uuid key even when its value is empty, so {"uuid":""} still goes to
        // msg/update.
        postJson(taskName, host, BASE_PATH + (params.has("uuid") ? "msg/update" : "msg/insert"), params, token);
    }

    public void getSign(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "sign/select", params, token);
    }

    public void newSign(String taskName, String host, JSONObject params, String token) {
        // Signatures are only read or inserted; no update path is built here.
        postJson(taskName, host, BASE_PATH + "sign/insert", params, token);
    }

    /**
     * 學生的授課教師清單。
     */
    public void getStcTea(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "stc_tea/select", params, token);
    }

    /**
     * 教師的授課科目與班級（getStc）。
     */
    public void request(String taskName, String host, JSONObject params, String token) {
        // Teacher-side lookup on stc, while getStcTea reads stc_tea for a student.
        postJson(taskName, host, BASE_PATH + "stc/select", params, token);
    }

    /**
     * 儲存課程（setLsn）或作業（newHwk）、刪除課程（deleteLsn）：沒有 uuid 為新增，delete 開頭為刪除，其餘（編輯）為更新。
     */
    public void submit(String taskName, String host, JSONObject params, String token) {
        // Any name not ending in "Lsn" goes to hwk; for example, "newHwk" gives hwk.
        String resource = taskName.endsWith("Lsn") ? "lsn" : "hwk";
        // The delete check comes first, so "deleteLsn" maps to lsn/delete whatever uuid holds;
        // otherwise "setLsn" with a missing or empty uuid gives lsn/insert, and with a uuid gives
        // lsn/update.
        String action = taskName.startsWith("delete") ? "delete"
                : params.optString("uuid").isEmpty() ? "insert" : "update";
        postJson(taskName, host, BASE_PATH + resource + "/" + action, params, token);
    }

    public void getSingleStdHwkProc(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "hwk_proc/select", params, token);
    }

    /**
     * Homework progress has its own hwk_proc resource, separate from the hwk paths that submit
     * uses.
     */
    public void newHwkProc(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, BASE_PATH + "hwk_proc/insert", params, token);
    }
}
