/*
 * Wraps web-c_lesson endpoints in the oauth_data/service/web-c_lesson layout, the reverse of the
 * web-x/service/oauth_data order used by the classmgt and leave classes. Every method fixes its
 * own task name and forwards the token, params and log name to the inherited postJson, so callers
 * cannot relabel a request.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取web-c_lesson實作功能
 */
public class LessonApi extends ApiRequestBase {
    /**
     * Passes the listener to the base class and keeps no fields.
     */
    public LessonApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * Posts to signin/insert under the capitalised task name Signin; querySignup likewise uses
     * Signup for lessonsign/select.
     */
    public void signin(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/signin/insert";
        postJson("Signin", token, url, params, logName);
    }

    public void querySignup(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/lessonsign/select";
        postJson("Signup", token, url, params, logName);
    }

    public void getCourse(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/course/select";
        postJson("getCourse", token, url, params, logName);
    }

    public void getLesson(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/lesson/select";
        postJson("getLesson", token, url, params, logName);
    }

    public void getLessoncount(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/lessoncount/select";
        postJson("getLessoncount", token, url, params, logName);
    }

    public void getLessonhour(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/lessonhour/select";
        postJson("getLessonhour", token, url, params, logName);
    }

    public void getSignbas(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/signbas/select";
        postJson("getSignbas", token, url, params, logName);
    }

    /**
     * signdata is read here and inserted by insertSignnum, so the two share a resource but not a
     * task name.
     */
    public void getSigndata(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/signdata/select";
        postJson("getSigndata", token, url, params, logName);
    }

    /**
     * The write methods carry a set prefix rather than their method names as labels: setLesson,
     * setSignbas, and setSignnum for the signdata insert.
     */
    public void updateLesson(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/lesson/update";
        postJson("setLesson", token, url, params, logName);
    }

    public void updateSignbas(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/signbas/update";
        postJson("setSignbas", token, url, params, logName);
    }

    public void insertSignnum(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/web-c_lesson/signdata/insert";
        postJson("setSignnum", token, url, params, logName);
    }
}
