/*
 * Wraps endpoints spread across four services, web-scoremgt, web-lsnmgt, web-set_week_ilc and
 * web-stdchk, and mixes both URL layouts, web-x/service/oauth_data/... and
 * oauth_data/service/web-x/.... Every method fixes its task name and passes the token, params and
 * log name to the inherited postJson with nothing added or checked.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取web-scoremgt實作功能
 */
public class ScoremgtApi extends ApiRequestBase {
    /**
     * Only hands the listener to the base class; no state is kept here.
     */
    public ScoremgtApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * stdposition lives under web-lsnmgt, with insert, select and delete here, labelled
     * insertStdPosition, getStdPosition and deleteStdPosition.
     */
    public void insertStdPosition(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-lsnmgt/stdposition/insert";
        postJson("insertStdPosition", token, url, params, logName);
    }

    /**
     * The string sent to postJson is selectStartData, not the method name.
     */
    public void getStartData(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/start/select";
        postJson("selectStartData", token, url, params, logName);
    }

    /**
     * Goes to web-set_week_ilc rather than web-scoremgt.
     */
    public void updateNiepnt(String token, JSONObject params, String logName) {
        String url = "web-set_week_ilc/service/oauth_data/niepnt/update";
        postJson("updateNiepnt", token, url, params, logName);
    }

    public void updateUsual(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/usual/update";
        postJson("updateUsual", token, url, params, logName);
    }

    /**
     * usual has two write URLs, usual/update from updateUsual and usual/updatedat from here,
     * labelled updateUsual and updateUsualdat.
     */
    public void updateUsualdat(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/usual/updatedat";
        postJson("updateUsualdat", token, url, params, logName);
    }

    public void deleteStdPosition(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-lsnmgt/stdposition/delete";
        postJson("deleteStdPosition", token, url, params, logName);
    }

    /**
     * The download uses a select URL on scoremgt_online_paper_download and, unlike the leave-agent
     * downloads, writes no method or angular keys into params.
     */
    public void downloadPaper(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/scoremgt_online_paper_download/select";
        postJson("downloadPaper", token, url, params, logName);
    }

    public void getConfig(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/config/select";
        postJson("getConfig", token, url, params, logName);
    }

    public void getExecutive(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-lsnmgt/executive/select";
        postJson("getExecutive", token, url, params, logName);
    }

    /**
     * Reads nabslsn but is labelled lesson.
     */
    public void getNabsLesson(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-lsnmgt/nabslsn/select";
        postJson("lesson", token, url, params, logName);
    }

    /**
     * There are two lsnadm selects: this one under web-lsnmgt labelled lsnadm, and getNewLsnadm
     * under web-stdchk labelled newLsnadm.
     */
    public void getLsnadm(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-lsnmgt/lsnadm/select";
        postJson("lsnadm", token, url, params, logName);
    }

    public void getNewLsnadm(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-stdchk/lsnadm/select";
        postJson("newLsnadm", token, url, params, logName);
    }

    public void getNiesetallot(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/niesetallot/select";
        postJson("getNiesetallot", token, url, params, logName);
    }

    public void getPaper(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/scoremgt_online_paper/select";
        postJson("getPaper", token, url, params, logName);
    }

    public void getStdPosition(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-lsnmgt/stdposition/select";
        postJson("getStdPosition", token, url, params, logName);
    }

    /**
     * getStdSem and getStudentScore read the stdsem and student selects from web-scoremgt,
     * labelled with their method names.
     */
    public void getStdSem(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/stdsem/select";
        postJson("getStdSem", token, url, params, logName);
    }

    public void getStudentScore(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/student/select";
        postJson("getStudentScore", token, url, params, logName);
    }

    public void getUsual(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/usual/select";
        postJson("getUsual", token, url, params, logName);
    }

    /**
     * The set_week_ilc labels are lower case with an underscore after get, as in getdata_info,
     * getnieplt_app and getnieplt_list.
     */
    public void getDataInfo(String token, JSONObject params, String logName) {
        String url = "web-set_week_ilc/service/oauth_data/data_info/select";
        postJson("getdata_info", token, url, params, logName);
    }

    public void getNiepltApp(String token, JSONObject params, String logName) {
        String url = "web-set_week_ilc/service/oauth_data/nieplt_app/select";
        postJson("getnieplt_app", token, url, params, logName);
    }

    /**
     * Same nieplt_app/select URL as getNiepltApp; only the label getnieplt_list differs.
     */
    public void getNiepltList(String token, JSONObject params, String logName) {
        String url = "web-set_week_ilc/service/oauth_data/nieplt_app/select";
        postJson("getnieplt_list", token, url, params, logName);
    }

    /**
     * rollcall is read from web-stdchk and labelled getrollcall.
     */
    public void getRollcall(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-stdchk/rollcall/select";
        postJson("getrollcall", token, url, params, logName);
    }

    /**
     * The setgrp select is labelled getsetgrp, all lower case, unlike the other web-scoremgt
     * labels.
     */
    public void getSetgrp(String token, JSONObject params, String logName) {
        String url = "web-scoremgt/service/oauth_data/setgrp/select";
        postJson("getsetgrp", token, url, params, logName);
    }
}
