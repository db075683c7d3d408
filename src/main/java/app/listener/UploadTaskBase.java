/*
 * Uploads one file or bitmap as a multipart POST that pairs a JSON request envelope with the file
 * part, and reports the outcome to the ApiCallback given at construction. uploadFile and
 * uploadBitmap store every argument in fields, build the envelope and call sendUpload, which
 * blocks on the network, so both must run off the main thread. A response whose message reports an
 * expired session triggers reLogin, and this class, acting as its own ApiCallback, receives the
 * reAuth result: with new tokens it reruns the stored upload on a new thread, otherwise it logs
 * the user out and reopens MainActivity. uploadFile posts its callbacks to the main thread, while
 * uploadBitmap calls the listener on its own thread.
 */
package app.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.api.ApiRequest3;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.date.DateTools;

import app.download.FileUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import headshot.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 上傳檔案基底類別。子類可呼叫 uploadFile() 或 uploadBitmap() 上傳，結果透過建構時傳入的 ApiCallback 回傳。
 */
public abstract class UploadTaskBase implements ApiCallback {
    /**
     * Arguments of the upload in progress, kept so a retry after reAuth can repeat it; starting a
     * second upload on the same instance before the first finishes overwrites them.
     */
    String path;
    String baseUrl;
    String authToken;
    /**
     * Holds the caller's path until sendUpload replaces it with the prepared or temporary file
     * that is actually sent.
     */
    String filePath;
    String callbackName;
    ProgressListener progressListener;
    /**
     * Selects which source sendUpload reads and which upload method the reAuth retry calls.
     */
    boolean useBitmap;
    Bitmap bitmap;
    JSONObject params;
    String apiName;
    /**
     * Taken from App.getContext() rather than from the listener; dialogs look at listener instead,
     * because only an Activity can host them.
     */
    Context context;

    /**
     * Receives every outcome of the upload; the reAuth callbacks go to this class's own onSuccess2
     * and onFailure instead.
     */
    private final ApiCallback listener;

    public UploadTaskBase(ApiCallback listener) {
        this.listener = listener;
        this.context = App.getContext();
    }

    private void reLogin() {
        // Passing this as the callback routes the reAuth result to onSuccess2 or onFailure below
        // rather than to listener; the upload's own failure is not reported while this runs.
        ApiRequest3 apiRequest3 = new ApiRequest3(this);
        apiRequest3.reAuth();
    }

    private void deliverArrayResult(JSONArray jsonArray) {
        try {
            // Success is sent through onSuccess2 with an empty para object; any exception from the
            // listener is only printed.
            listener.onSuccess2(apiName, callbackName, new JSONObject(), jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deliverObjectResult(JSONObject data) {
        // Reports through onFailure; uploadFile uses it for an unsuccessful array response and for
        // exceptions.
        listener.onFailure(apiName, callbackName, data);
    }

    private String sendUpload(String params) {
        String url = baseUrl + path;
        // A fresh client per call, with 300-second connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(300L, TimeUnit.SECONDS)
                .readTimeout(300L, TimeUnit.SECONDS)
                .writeTimeout(300L, TimeUnit.SECONDS)
                .build();
        Request request;

        Request.Builder builder = new Request.Builder();

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        // The envelope goes in a form field named json, and the file goes in a second part named
        // file.
        bodyBuilder.addFormDataPart("json", params);

        // The file to send is fixed here, just before the request is built: a bitmap is written to
        // a temporary PNG, while a path is prepared by PermissionChecker, with the two
        // picture-upload save endpoints using the indexed variant with index 1.
        if (useBitmap) {
            filePath = PermissionChecker.saveBitmapToTemp(context, bitmap, "照片_" + DateTools.currentTimestamp(17) + ".png");
        } else {
            if (url.contains("app_tea_pic_upload/save") || url.contains("app_std_pic_upload/save")) {
                filePath = PermissionChecker.prepareIndexedFile(context, filePath, apiName, 1);
            } else {
                filePath = PermissionChecker.prepareFile(context, filePath, apiName);
            }
        }
        File file = new File(filePath);
        // The part's media type comes from FileUtil.getMimeType on the prepared file, and its name
        // is that file's name rather than the caller's.
        bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get(FileUtil.getMimeType(file))));
        MultipartBody body = bodyBuilder.build();
        // Progress is relayed through the current progressListener field, which may be null.
        ProgressRequestBody progressBody = new ProgressRequestBody(body, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        });
        // The token is sent as a Bearer Authorization header; after a reAuth it is the refreshed
        // token.
        request = builder.url(url)
                .addHeader("Authorization", "Bearer " + authToken)
                .post(progressBody)
                .build();

        try {
            // execute blocks until the whole body has been read; on the main thread Android throws
            // instead, and that exception ends up as the failure JSON below.
            return client.newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including network errors, becomes a JSON object holding only message;
            // it has no status field, so callers treat it as a failed upload.
            JSONObject failJson = new JSONObject();
            try {
                failJson.put("message", e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return String.valueOf(failJson);
        }
    }

    private String extractErrorMessage(String input) {
        String errorMsg = input;
        // Keeps only the text after the last 0x hex code and any colons, commas or spaces, so
        // Error 0x1A: bad file becomes bad file. Input without such a code, or spanning several
        // lines, is returned whole.
        Pattern pattern = Pattern.compile("^.*0x[0-9A-Fa-f]+[:, ]*(.*)");
        Matcher matcher = pattern.matcher(input);

        if (matcher.matches()) {
            errorMsg = matcher.group(1);
        }

        return errorMsg;
    }

    /**
     * 更新裝置認證
     */
    private String refreshAuth(JSONObject result) throws JSONException {
        // Stores both tokens through AccountManager and returns the current user's token as the
        // new authToken for the retry; a missing key throws JSONException.
        AccountManager.getInstance(context).saveTokens(result.getString("access_token"), result.getString("preauth_token"));
        return AccountManager.getInstance(context).getCurrentUser().getToken();
    }

    /**
     * 上傳點陣圖。暫存檔路徑 filePath 由 saveBitmapToTemp() 決定。
     */
    protected void uploadBitmap(String apiName, String baseUrl, String path, JSONObject para, String authToken, Bitmap bitmap, ProgressListener progressListener, String callbackName) {
        // Unlike uploadFile, this calls listener directly on the calling thread, and its catch
        // only prints, so an exception reports nothing.
        try {
            this.apiName = apiName;
            this.baseUrl = baseUrl;
            this.path = path;
            params = para;
            this.authToken = authToken;
            this.callbackName = callbackName;
            // Cleared so that sendUpload writes a fresh temporary file from bitmap, including on a
            // reAuth retry.
            filePath = null;
            this.progressListener = progressListener;
            useBitmap = true;
            this.bitmap = bitmap;

            JSONArray jsonArray = new JSONArray();
            JSONObject paraUpload = new JSONObject();

            // Builds the request envelope; the caller's para is nested under para.
            paraUpload.put("type", "request");
            paraUpload.put("version", "1.0");
            paraUpload.put("format", "file");
            paraUpload.put("name", "JAVA-Android");
            paraUpload.put("para", para);
            paraUpload.put("reserved", new JSONObject());

            AppLog.debug("CommonUpload", "params = " + paraUpload.toString(4));
            String responseString = sendUpload(paraUpload.toString());
            AppLog.debug("CommonUpload", "上傳完畢 : " + responseString);

            JSONObject resultJson = new JSONObject(responseString);
            // Only status success counts; within result a save object is preferred over parse, and
            // the chosen one is wrapped as the single element of a one-item array.
            if (resultJson.optString("status").equals("success")) {
                JSONObject apiJson = resultJson.getJSONObject("result");

                if (apiJson == null) {
                    JSONObject noResponse = new JSONObject();
                    noResponse.put("message", context.getString(R.string.api_no_response));
                    listener.onFailure(this.apiName, this.callbackName, noResponse);
                    return;
                }
                if (apiJson.has("save")) {
                    JSONObject saveJSONObject = apiJson.getJSONObject("save");
                    if (saveJSONObject != null) {
                        jsonArray.put(saveJSONObject);
                        listener.onSuccess2(this.apiName, this.callbackName, new JSONObject(), jsonArray);
                    }
                } else if (apiJson.has("parse")) {
                    JSONObject saveJSONObject = apiJson.getJSONObject("parse");
                    if (saveJSONObject != null) {
                        jsonArray.put(saveJSONObject);
                        listener.onSuccess2(this.apiName, this.callbackName, new JSONObject(), jsonArray);
                    }
                }
            } else {
                String errorMsg = resultJson.optString("message");
                // An expired-session message leads to reLogin and no failure callback; the upload
                // is retried, or the user logged out, once reAuth answers.
                if (errorMsg.contains(context.getString(R.string.scss_api_auth_expired_exception))) {
                    reLogin();
                } else {
                    if (!StringUtil.isBlank(errorMsg)) {
                        // A non-blank message is shortened by extractErrorMessage before being
                        // passed on.
                        resultJson.put("message", extractErrorMessage(errorMsg));
                    }
                    listener.onFailure(this.apiName, this.callbackName, resultJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上傳檔案。上傳前由 prepareFile() 或 prepareIndexedFile() 處理檔案
     */
    protected void uploadFile(String apiName, String baseUrl, String path, JSONObject para, String authToken, String filePath, ProgressListener progressListener, String callbackName) {
        try {
            this.apiName = apiName;
            this.baseUrl = baseUrl;
            this.path = path;
            params = para;
            this.authToken = authToken;
            this.callbackName = callbackName;
            // Kept as given; sendUpload later overwrites it with the prepared file path, so a
            // reAuth retry passes that prepared path back in.
            this.filePath = filePath;
            this.progressListener = progressListener;
            useBitmap = false;

            JSONArray jsonArray = new JSONArray();
            JSONObject paraUpload = new JSONObject();

            paraUpload.put("type", "request");
            paraUpload.put("version", "1.0");
            paraUpload.put("format", "file");
            paraUpload.put("name", "JAVA-Android");
            paraUpload.put("para", para);
            paraUpload.put("reserved", new JSONObject());

            AppLog.debug("CommonUpload", "params = " + paraUpload.toString(4));
            String responseString = sendUpload(paraUpload.toString());
            AppLog.debug("CommonUpload", "上傳完畢 : " + responseString);

            // nextValue parses just the first value, so the response is sorted into an object or
            // an array before the constructor below parses it again in full.
            JSONTokener jsonTokener = new JSONTokener(responseString.trim());
            Object resultObj = jsonTokener.nextValue();
            if (resultObj instanceof JSONObject) {
                JSONObject resultJson = new JSONObject(responseString);
                if (resultJson.optString("status").equals("success")) {
                    JSONObject apiJson = resultJson.getJSONObject("result");

                    if (apiJson == null) {
                        JSONObject noResponse = new JSONObject();
                        noResponse.put("message", context.getString(R.string.api_no_response));
                        // Every listener call in this method is posted to the main looper, so
                        // receivers run on the main thread even though the upload ran on a worker
                        // thread.
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(UploadTaskBase.this.apiName, UploadTaskBase.this.callbackName, noResponse);
                            }
                        });
                    } else {
                        if (apiJson.has("save")) {
                            JSONObject saveJSONObject = apiJson.getJSONObject("save");
                            if (saveJSONObject != null) {
                                jsonArray.put(saveJSONObject);
                                Handler mainThread = new Handler(Looper.getMainLooper());
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onSuccess2(UploadTaskBase.this.apiName, UploadTaskBase.this.callbackName, new JSONObject(), jsonArray);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else if (apiJson.has("parse")) {
                            JSONObject saveJSONObject = apiJson.getJSONObject("parse");
                            if (saveJSONObject != null) {
                                jsonArray.put(saveJSONObject);
                                Handler mainThread = new Handler(Looper.getMainLooper());
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onSuccess2(UploadTaskBase.this.apiName, UploadTaskBase.this.callbackName, new JSONObject(), jsonArray);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    String errorMsg = resultJson.optString("message");
                    if (errorMsg.contains(context.getString(R.string.scss_api_auth_expired_exception))) {
                        reLogin();
                    } else {
                        if (!StringUtil.isBlank(errorMsg)) {
                            resultJson.put("message", extractErrorMessage(errorMsg));
                        }
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(UploadTaskBase.this.apiName, UploadTaskBase.this.callbackName, resultJson);
                            }
                        });
                    }
                }
            } else if (resultObj instanceof JSONArray) {
                JSONArray resultArray = new JSONArray(responseString);
                // An array response succeeds when its first element's message is success; that
                // element alone is passed on.
                if (resultArray.optJSONObject(0).optString("message").equals("success")) {
                    jsonArray.put(resultArray.optJSONObject(0));
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(() -> deliverArrayResult(jsonArray));
                } else {
                    JSONObject resultJson = resultArray.optJSONObject(0);
                    String errorMsg = resultJson.optString("message");
                    if (errorMsg.contains(context.getString(R.string.scss_api_auth_expired_exception))) {
                        reLogin();
                    } else {
                        if (!StringUtil.isBlank(errorMsg)) {
                            resultJson.put("message", extractErrorMessage(errorMsg));
                        }
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        // A failure from an array response that is not an expired session is
                        // reported through onFailure with the shortened message.
                        mainThread.post(() -> deliverObjectResult(resultJson));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including malformed JSON, is reported as a failure whose message
            // is the exception's text.
            e.printStackTrace();
            JSONObject failJson = new JSONObject();
            try {
                failJson.put("message", e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> deliverObjectResult(failJson));
        }
    }

    public void openMainActivity() {
        // FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity context; combined with
        // CLEAR_TASK it replaces the existing task, so back does not return to earlier screens.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onSuccess2(String apiName, String callbackName, JSONObject para, JSONArray result) {
        AppLog.debug("CommonUpload", "success = " + apiName + " \npara = " + para);

        // Only reAuth results are handled; any other apiName is logged and ignored.
        switch (apiName) {
            case "reAuth":
                AppLog.debug("CommonUpload", "ApiName = " + apiName + " \npara = " + result);
                try {
                    // Without access_token the dialog is shown and the method stops, so the
                    // stored tokens are kept and the upload is not repeated.
                    if (para.isNull("access_token")) {
                        // Role par selects a separate expiry message.
                        String expiredMSg = AccountManager.getInstance(context).getCurrentUser().getRole().equals("par")
                                ? context.getString(R.string.auth_expired_par) : context.getString(R.string.auth_expired);
                        // A dialog needs a live Activity: the screen that started the upload.
                        // Otherwise login is cleared and the main screen is opened directly.
                        Context screen = listener instanceof Activity ? (Activity) listener : context;
                        if (screen instanceof Activity && !((Activity) screen).isFinishing()) {
                            // The dialog cannot be cancelled, so the only way out is confirm,
                            // which logs out and restarts at MainActivity.
                            new AlertDialog.Builder(screen).setCancelable(false).setMessage(expiredMSg)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            AccountManager.getInstance(context).logout();
                                            openMainActivity();
                                        }
                                    }).show();
                        } else {
                            AccountManager.getInstance(context).logout();
                            openMainActivity();
                        }
                        return;
                    }
                    // Tokens go to AppGlobals and, through refreshAuth, to AccountManager before
                    // the retry uses the refreshed token.
                    AppGlobals.getInstance().setAccessToken(para.optString("access_token"));
                    AppGlobals.getInstance().setPreauthToken(para.optString("preauth_token"));
                    authToken = refreshAuth(para);
                    // The retry runs on a new thread because sendUpload blocks; it reuses the
                    // stored arguments and can reach reLogin again if the new token is also
                    // rejected.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (useBitmap) {
                                uploadBitmap(UploadTaskBase.this.apiName, baseUrl, path, params, authToken, bitmap, progressListener, UploadTaskBase.this.callbackName);
                            } else {
                                uploadFile(UploadTaskBase.this.apiName, baseUrl, path, params, authToken, filePath, progressListener, UploadTaskBase.this.callbackName);
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String callbackName, JSONObject error) {
        AppLog.debug("CommonUpload", "success = " + apiName + " \npara = " + error);
        switch (apiName) {
            case "reAuth":
                try {
                    // A failed reAuth ends the session in the same way as a reAuth without
                    // access_token: a dialog when listener is a live Activity, otherwise immediate
                    // logout and MainActivity.
                    String expiredMSg = AccountManager.getInstance(context).getCurrentUser().getRole().equals("par")
                            ? context.getString(R.string.auth_expired_par) : context.getString(R.string.auth_expired);
                    Context screen = listener instanceof Activity ? (Activity) listener : context;
                    if (screen instanceof Activity && !((Activity) screen).isFinishing()) {
                        new AlertDialog.Builder(screen).setCancelable(false).setMessage(expiredMSg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AccountManager.getInstance(context).logout();
                                        openMainActivity();
                                    }
                                }).show();
                    } else {
                        AccountManager.getInstance(context).logout();
                        openMainActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Receives upload progress as whole percentages.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * 包裝 RequestBody，於寫出時回報上傳完成百分比
     */
    class ProgressRequestBody extends RequestBody {
        protected RequestBody delegate;
        protected ProgressListener listener;
        /**
         * Recreated on each writeTo, so a body written twice restarts its count from zero.
         */
        protected CountingSink countingSink;

        public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            try {
                // Returns -1 when the delegate cannot compute a length.
                return delegate.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            countingSink = new CountingSink(sink);
            // The counting sink sits beneath a new buffer, and the flush pushes the final buffered
            // bytes through it, so the last progress step is reported before writeTo returns.
            BufferedSink bufferedSink = Okio.buffer(countingSink);
            delegate.writeTo(bufferedSink);
            bufferedSink.flush();
        }

        protected final class CountingSink extends ForwardingSink {
            private long bytesWritten = 0;

            public CountingSink(Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // Multiplying by 100 before dividing keeps integer precision, so 500 of 2000 bytes
                // gives 25; contentLength is asked again on every write.
                listener.onProgress((int) (100L * bytesWritten / ProgressRequestBody.this.contentLength()));
            }
        }
    }
}
