/*
 * Wraps web-maintain endpoints in the oauth_data/service/web-maintain layout; each method makes
 * one post through the inherited postJson under a fixed task name. Only getMaintainDetail checks
 * its input before sending.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取web-maintain實作功能
 */
public class MaintainApi extends ApiRequestBase {
    public MaintainApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * maintain_detail2 backs select, insert, update and delete, labelled maintain_detail,
     * insert_maintain_detail, update_maintain_detail and delete_maintain_detail; only the select
     * path is validated.
     */
    public void deleteMaintainDetail(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/maintain_detail2/delete";
        postJson("delete_maintain_detail", token, url, params, logName);
    }

    public void getMaintainFactory(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/maintain_factory/select";
        postJson("maintain_factory", token, url, params, logName);
    }

    public void getMaintainLib(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/maintain_lib/select";
        postJson("maintain_lib", token, url, params, logName);
    }

    /**
     * Labelled setting while the URL resource is text2.
     */
    public void getSetting(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/text2/select";
        postJson("setting", token, url, params, logName);
    }

    /**
     * Throws a bare Exception with no message, before any request is made, when params is null or
     * when startday or endday is absent or JSON null, since org.json isNull reports both cases as
     * true.
     */
    public void getMaintainDetail(String token, JSONObject params, String logName) throws Exception {
        if(params == null) throw new Exception();
        if(params.isNull("startday")) throw new Exception();
        if(params.isNull("endday")) throw new Exception();
        String url = "oauth_data/service/web-maintain/maintain_detail2/select";
        postJson("maintain_detail", token, url, params, logName);
    }

    public void insertMaintainDetail(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/maintain_detail2/insert";
        postJson("insert_maintain_detail", token, url, params, logName);
    }

    public void updateMaintainDetail(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/maintain_detail2/update";
        postJson("update_maintain_detail", token, url, params, logName);
    }

    /**
     * Mail is sent by posting to mail/insert under the label mail; params go out as given.
     */
    public void sendMail(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-maintain/mail/insert";
        postJson("mail", token, url, params, logName);
    }
}
