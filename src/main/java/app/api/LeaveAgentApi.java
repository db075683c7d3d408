/*
 * Wraps the endpoints under web-leave_agent/service/oauth_data; each method becomes one postJson
 * call with a relative URL, a task name, the token, the parameters and a log name. Many URLs are
 * reached by two or three methods that differ only in the task name: one takes it from the caller
 * and the others fix it. Four methods first write a method key into the caller's params, and three
 * of them also write angular=1, so that object leaves the call changed.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取web-leave_agent相關功能
 */
public class LeaveAgentApi extends ApiRequestBase {
    /**
     * Only forwards the listener to the base class; the class holds no fields.
     */
    public LeaveAgentApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * getReqclassify and queryReqclassify post to the same reqclassify select URL; this one fixes
     * the task name to reqclassify.
     */
    public void getReqclassify(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqclassify/select";
        postJson("reqclassify", token, url, params, logName);
    }

    /**
     * Three methods select reqleave: this one with the caller's task name, fetchReqleave with
     * getReqleave, and downloadReqleave with extra download keys.
     */
    public void queryReqleave(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/select";
        postJson(taskName, token, url, params, logName);
    }

    public void fetchReqleave(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/select";
        postJson("getReqleave", token, url, params, logName);
    }

    /**
     * Adds method=download and angular=1 to the caller's params before posting, so the same object
     * reused for another call still carries both keys. A null params throws NullPointerException,
     * which the JSONException catch does not handle.
     */
    public void downloadReqleave(String token, JSONObject params, String logName) {
        try {
            params.put("method", "download");
            params.put("angular", "1");
            String url = "web-leave_agent/service/oauth_data/reqleave/select";
            postJson("getReqleaveDownload", token, url, params, logName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void queryReqleaveTool(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave_tool/select";
        postJson(taskName, token, url, params, logName);
    }

    /**
     * The statistics select uses the fixed label reqleave_statistic; no caller task name is
     * accepted.
     */
    public void getReqleaveStatistic(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave_statistic/select";
        postJson("reqleave_statistic", token, url, params, logName);
    }

    public void queryReqout(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqout/select";
        postJson(taskName, token, url, params, logName);
    }

    /**
     * queryReqovertimeApprove and getReqovertime hit the same approve-list select; getReqovertime
     * fixes the task name getReqovertime.
     */
    public void queryReqovertimeApprove(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqovertime_approve_list/select";
        postJson(taskName, token, url, params, logName);
    }

    public void getReqovertime(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqovertime_approve_list/select";
        postJson("getReqovertime", token, url, params, logName);
    }

    public void queryReqovertimeGroup(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqovertimegroup/select";
        postJson(taskName, token, url, params, logName);
    }

    public void queryReqreason(String taskName, String token, JSONObject params, String logName) {
        String url = "/web-leave_agent/service/oauth_data/reqreason/select";
        postJson(taskName, token, url, params, logName);
    }

    /**
     * Posts to signlog_st but labels the request getSignlog; getPunchSignLog reads signlog and
     * updateSignlog writes it.
     */
    public void getSignlogSt(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/signlog_st/select";
        postJson("getSignlog", token, url, params, logName);
    }

    /**
     * queryTeaStatue and getTeaStatue share the tea_statue select; the latter fixes the task name
     * tea_statue.
     */
    public void queryTeaStatue(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/tea_statue/select";
        postJson(taskName, token, url, params, logName);
    }

    public void getTeaStatue(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/tea_statue/select";
        postJson("tea_statue", token, url, params, logName);
    }

    public void queryReqstatue(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqstatue/select";
        postJson(taskName, token, url, params, logName);
    }

    /**
     * The goabroad insert is labelled goabroad_insert; revoke, update, list and download use their
     * own labels on the update and select URLs.
     */
    public void insertGoabroad(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/goabroad/insert";
        postJson("goabroad_insert", token, url, params, logName);
    }

    /**
     * insertReqleave and createReqleave both post to reqleave/insert; createReqleave fixes the
     * task name reqleave.
     */
    public void insertReqleave(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/insert";
        postJson(taskName, token, url, params, logName);
    }

    public void createReqleave(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/insert";
        postJson("reqleave", token, url, params, logName);
    }

    /**
     * querySublsn and getReqswitchsub read the same sublsn select; the latter is labelled
     * reqswitchsub.
     */
    public void querySublsn(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/sublsn/select";
        postJson(taskName, token, url, params, logName);
    }

    public void getReqswitchsub(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/sublsn/select";
        postJson("reqswitchsub", token, url, params, logName);
    }

    /**
     * check_is_alle_ip_address/select is shared by getReruireAlt, checkMemoRequire and getIp,
     * labelled reruireAlt, check_memo_require and getIP, so the task name is the only difference
     * between them.
     */
    public void getReruireAlt(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/check_is_alle_ip_address/select";
        postJson("reruireAlt", token, url, params, logName);
    }

    /**
     * Sets method=revoke on the caller's params before posting to goabroad/update; updateGoabroad
     * posts to the same URL without touching params, so whatever method key the caller left there
     * is sent as is. For example, after getGoabroadList on one object, updateGoabroad with that
     * object sends method=normal.
     */
    public void revokeGoabroad(String token, JSONObject params, String logName) {
        try {
            params.put("method", "revoke");
            String url = "web-leave_agent/service/oauth_data/goabroad/update";
            postJson("goabroad_revoke", token, url, params, logName);
        } catch (JSONException e) {
            // As in downloadReqleave, a failed put skips the request.
            e.printStackTrace();
        }
    }

    /**
     * The group approval update has two separate URLs, approveresultreqovertimegroup and
     * approveresultreqovertimegroup2; both take the caller's task name.
     */
    public void updateApproveResultOvertimeGroup(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/approveresultreqovertimegroup/update";
        postJson(taskName, token, url, params, logName);
    }

    public void updateApproveResultOvertimeGroup2(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/approveresultreqovertimegroup2/update";
        postJson(taskName, token, url, params, logName);
    }

    public void updateSignlog(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/signlog/update";
        postJson(taskName, token, url, params, logName);
    }

    public void updateReqovertimeGroup(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqovertimegroup/update";
        postJson(taskName, token, url, params, logName);
    }

    /**
     * Three methods post to approve_result/update: this one with the caller's task name,
     * saveApproveResult with approve_result and updateComp with updateComp.
     */
    public void updateApproveResult(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/approve_result/update";
        postJson(taskName, token, url, params, logName);
    }

    public void saveApproveResult(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/approve_result/update";
        postJson("approve_result", token, url, params, logName);
    }

    public void updateComp(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/approve_result/update";
        postJson("updateComp", token, url, params, logName);
    }

    public void updateReqovertime(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqovertime/update";
        postJson("updateComp", token, url, params, logName);
    }

    public void updateGoabroad(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/goabroad/update";
        postJson("goabroad_update", token, url, params, logName);

    }

    /**
     * updateReqleave and saveReqleave both post to reqleave/update; saveReqleave fixes the task
     * name reqleave.
     */
    public void updateReqleave(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/update";
        postJson(taskName, token, url, params, logName);
    }

    public void saveReqleave(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/update";
        postJson("reqleave", token, url, params, logName);
    }

    public void checkMemoRequire(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/check_is_alle_ip_address/select";
        postJson("check_memo_require", token, url, params, logName);
    }

    public void getReqCycleDate(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/req_cycle_date/select";
        postJson("req_cycle_date", token, url, params, logName);
    }

    /**
     * Deletion goes to reqleave/delete labelled deleteReqleave; no method key is added, unlike on
     * the download paths.
     */
    public void deleteReqleave(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave/delete";
        postJson("deleteReqleave", token, url, params, logName);
    }

    /**
     * approve_list/select is read only here, labelled approve_list.
     */
    public void getApproveList(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/approve_list/select";
        postJson("approve_list", token, url, params, logName);
    }

    /**
     * queryCpsleaveData and getCpsleaveData share cpsleave_data/select; the latter is labelled
     * cpsleave_data.
     */
    public void queryCpsleaveData(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/cpsleave_data/select";
        postJson(taskName, token, url, params, logName);
    }



    public void getCpsleaveData(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/cpsleave_data/select";
        postJson("cpsleave_data", token, url, params, logName);
    }

    /**
     * getDashboard and getLeaveAgent both read dashboard/select, labelled getDashboard and
     * getLeaveAgent.
     */
    public void getDashboard(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/dashboard/select";
        postJson("getDashboard", token, url, params, logName);
    }

    //go_abroad_reg_rule
    public void getGoAbroadRegRule(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/go_abroad_reg_rule/select";
        postJson("go_abroad_reg_rule", token, url, params, logName);
    }

    /**
     * Selects goabroad after writing method=downloadfile and angular=1 into params;
     * getGoabroadList uses the same URL with method=normal, so only the method value and the task
     * name differ between the two requests.
     */
    public void downloadGoabroad(String token, JSONObject params, String logName) {
        try {
            params.put("method", "downloadfile");
            params.put("angular", "1");
            String url = "web-leave_agent/service/oauth_data/goabroad/select";
            postJson("goabroad_download", token, url, params, logName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //goabroad_hk_macao_notice
    public void getGoabroadHkMacaoNotice(String token, JSONObject params, String logName) {
        // The hk_macao and mainland notices are separate selects, each with its own fixed label.
        String url = "web-leave_agent/service/oauth_data/goabroad_hk_macao_notice/select";
        postJson("goabroad_hk_macao_notice", token, url, params, logName);
    }


    /**
     * Overwrites any earlier method value, since put replaces an existing key: a params object
     * that carried downloadfile from downloadGoabroad is switched to normal here.
     */
    public void getGoabroadList(String token, JSONObject params, String logName) {
        try {
            params.put("method", "normal");
            params.put("angular", "1");
            String url = "web-leave_agent/service/oauth_data/goabroad/select";
            postJson("goabroad_list", token, url, params, logName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //goabroad_mainland_notice
    public void getGoabroadMainlandNotice(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/goabroad_mainland_notice/select";
        postJson("goabroad_mainland_notice", token, url, params, logName);
    }

    public void getIp(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/check_is_alle_ip_address/select";
        postJson("getIP", token, url, params, logName);
    }

    public void getLeaveAgent(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/dashboard/select";
        postJson("getLeaveAgent", token, url, params, logName);
    }

    //getReqleaveList
    public void getReqleaveList(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqleave_list/select";
        postJson("reqleave_list", token, url, params, logName);
    }

    /**
     * The task name comes last here, after logName, while the other query methods take it first;
     * swapping the two strings still compiles but sends the log name as the task name.
     */
    public void queryReqleaveList(String token, JSONObject params, String logName, String taskName) {
        String url = "web-leave_agent/service/oauth_data/reqleave_list/select";
        postJson(taskName, token, url, params, logName);
    }

    public void getPunchSignLog(String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/signlog/select";
        postJson("getPunchSignLog", token, url, params, logName);
    }

    public void queryReqclassify(String taskName, String token, JSONObject params, String logName) {
        String url = "web-leave_agent/service/oauth_data/reqclassify/select";
        postJson(taskName, token, url, params, logName);
    }
}
