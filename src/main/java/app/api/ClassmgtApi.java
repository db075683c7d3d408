/*
 * Wraps six web-classmgt endpoints: each method builds a relative URL and passes it, with the
 * token, the caller's parameters and the log name, to the inherited postJson under a task name.
 * Only queryClassmgtScadatIscheck takes its task name from the caller; the others use fixed
 * strings.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取web-classmgt相關功能
 */
public class ClassmgtApi extends ApiRequestBase {
    /**
     * Hands the listener straight to the base class; this class declares no fields of its own.
     */
    public ClassmgtApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void updateClassmgtScadatByCheck(String token, JSONObject params, String logName) {
        String url = "web-classmgt/service/oauth_data/classmgt_scadat_by_check/update";
        postJson("classmgt_scadat_by_check", token, url, params, logName);
    }

    public void queryClassmgtScadatIscheck(String taskName, String token, JSONObject params, String logName) {
        String url = "web-classmgt/service/oauth_data/classmgt_scadat_ischeck/select";
        postJson(taskName, token, url, params, logName);
    }

    public void getClassmgtScadat(String token, JSONObject params, String logName) {
        String url = "web-classmgt/service/oauth_data/classmgt_scadat/select";
        postJson("classmgt_scadat", token, url, params, logName);
    }

    public void getSignlog(String token, JSONObject params, String logName) {
        String url = "web-classmgt/service/oauth_data/signlog/select";
        postJson("signlog", token, url, params, logName);
    }

    public void getLsnsub(String token, JSONObject params, String logName) {
        String url = "web-classmgt/service/oauth_data/lsnsub2/select";
        postJson("lsnsub", token, url, params, logName);
    }

    /**
     * Posts to the insert URL under the same task name, classmgt_scadat, that getClassmgtScadat
     * sends with the select URL.
     */
    public void insertClassmgtScadat(String token, JSONObject params, String logName) {
        String url = "web-classmgt/service/oauth_data/classmgt_scadat/insert";
        postJson("classmgt_scadat", token, url, params, logName);
    }
}
