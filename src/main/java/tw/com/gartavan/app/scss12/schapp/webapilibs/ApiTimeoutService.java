/*
 * Reports a timed-out API call: it builds a JSON record from the intent's url and para extras and
 * posts it to the appexceptionlog insert endpoint through ApiRequest3, passing itself as callback.
 * It returns START_NOT_STICKY and stops itself when onSuccess2 or onFailure runs.
 */
package tw.com.gartavan.app.scss12.schapp.webapilibs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 逾時回報。以 extras url、para 記錄逾時的請求，送到 appexceptionlog 後結束。
 */
public class ApiTimeoutService extends Service implements ApiCallback {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries nothing to report, so this start is ended right away.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        JSONObject par = new JSONObject();
        try {
            par.put("errormodel", "api_timeout");
            par.put("errorprogram", intent.getStringExtra("url"));
            par.put("errormessage", intent.getStringExtra("para"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.debug("ApiTimeoutService", "timeout = " + intent.getStringExtra("url"));
        new ApiRequest3(this).request("app_exception_log", AppGlobals.getInstance().getFixedUrlBase(), "scss-server/service/scss/webapi/appexceptionlog/insert", par);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSuccess2(String type, String apiName, JSONObject extra, JSONArray result) {
        stopSelf();
    }

    @Override
    public void onFailure(String type, String apiName, JSONObject result) {
        AppLog.debug("ApiTimeoutService", "report failed = " + result);
        stopSelf();
    }
}
