/*
 * Uploads one image or file as a multipart POST with a bearer token, and when the token has
 * expired it refreshes the token and repeats the same upload. uploadBitmap and uploadFile store
 * their arguments in fields, wrap params in a request envelope and call postFile, which blocks on
 * the network, so they have to run off the main thread; outcomes are posted to the host
 * UploadResultListener on the UI thread. When the server's message contains the auth-expired text,
 * refreshAccessToken starts an AccessTokenRequest whose reply reaches authCallback. That callback
 * saves the new tokens and reruns the stored upload on a new thread, or shows a logout dialog if
 * no token came back. ProgressRequestBody reports the percentage written to the progress listener.
 */
package app.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.date.DateTools;

import app.download.FileUtil;

import headshot.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import okio.BufferedSink;
import okio.Buffer;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public abstract class AuthenticatedUploader {
    /**
     * The same object as activity; the constructor casts it, so the host has to be an Activity
     * that implements UploadResultListener.
     */
    private final UploadResultListener host;
    /**
     * Used for strings, dialogs, UI-thread posting, temp files and as AccessTokenRequest's
     * context.
     */
    final Activity activity;
    /**
     * Receives AccessTokenRequest's outcome and reads the upload fields left by the last
     * uploadBitmap or uploadFile call in order to repeat that upload.
     */
    OAuthCallback authCallback = new OAuthCallback() {
        @Override
        public void onResult(JSONObject para, String callbackName) {
            AppLog.debug("Common_upload", "callbackName = " + callbackName);
            try {
                // Only the "reAuth" name set by AccessTokenRequest.refreshToken is acted on; any
                // other name is only logged.
                if ("reAuth".equals(callbackName)) {
                    // isNull is also true when the key is absent, so an empty reply {} (a body
                    // that didn't parse) takes this logout path too.
                    if (para.isNull("access_token")) { //沒有要更新的token,即登入過期
                        String info;
                        // The dialog text depends on whether the current user's role equals "par".
                        if (AccountManager.getInstance(activity).getCurrentUser().getRole().equals("par"))
                            info = activity.getString(R.string.auth_expired_par);
                        else
                            info = activity.getString(R.string.auth_expired);
                        // Not cancelable, so the confirm button is the only way out; it logs the
                        // user out and restarts MainActivity as a fresh task.
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(info)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AccountManager.getInstance(activity).logout(); // 使用者登出
                                        openMain();
                                    }
                                })
                                .show();
                        return;
                    }
                    // 取得新的token
                    AppGlobals.getInstance().setAccessToken(para.optString("access_token"));
                    AppGlobals.getInstance().setPreauthToken(para.optString("preauth_token"));
                    accessToken = storeTokens(para);

                    // Reruns the upload on a new thread because postFile blocks on the network and
                    // Volley delivers this response on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The fields still hold the arguments of the upload that hit the
                            // expired token, so passing them back writes the same values again,
                            // with only accessToken changed.
                            if (useBitmap )
                                uploadBitmap(AuthenticatedUploader.this.callbackName, baseUrl, endpoint, params, accessToken, bitmap, progressListener);
                            else
                                uploadFile(AuthenticatedUploader.this.callbackName, baseUrl, endpoint, params, accessToken, filePath, progressListener);
                        }
                    }).start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAuthExpired(JSONObject para, String callbackName) {
            AppLog.debug("updateAccessPurview", "callbackName = " + callbackName);
            try {
                String info;
                if (AccountManager.getInstance(activity).getCurrentUser().getRole().equals("par"))
                    info = activity.getString(R.string.auth_expired_par);
                else
                    info = activity.getString(R.string.auth_expired);
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(info)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AccountManager.getInstance(activity).logout(); // 使用者登出
                                openMain();
                            }
                        })
                        .show();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };
    /**
     * Upload state shared by the upload methods, postFile and authCallback; each upload call
     * overwrites it, so one instance carries one upload at a time.
     */
    String callbackName, baseUrl, endpoint;
    JSONObject params;
    String filePath, accessToken;
    Bitmap bitmap;
    /**
     * Chooses between bitmap and file handling in postFile and in the retry after a token refresh.
     */
    boolean useBitmap;
    ProgressListener progressListener;

    public AuthenticatedUploader(UploadResultListener host) {
        this.host = host;
        activity = (Activity) host;
    }

    private void refreshAccessToken() {
        new AccessTokenRequest(this).refreshToken();
    }

    /**
     * The url argument holds the JSON envelope text, sent as the "json" form field next to the
     * "file" part; the request itself goes to baseUrl + endpoint.
     */
    private String postFile(String url) {
        String apiString = baseUrl + endpoint;
        // A new client for each upload, with connect, read and write timeouts of 300 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();//連接逾時設定
        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        multipartBody.setType(MultipartBody.FORM);
        multipartBody.addFormDataPart("json", url);

        //檔案上傳
        File uploadFile;
        // A bitmap is first saved as a timestamped PNG temp file; endpoints containing
        // app_tea_pic_upload/save or app_std_pic_upload/save go through prepareIndexedFile with
        // index 1, and all others through prepareFile. Each branch overwrites filePath with the
        // path it returns.
        if (useBitmap)
            filePath = PermissionChecker.saveBitmapToTemp(activity, bitmap, "照片_" + DateTools.currentTimestamp(17) + ".png");
        else if (apiString.contains("app_tea_pic_upload/save") ||
                apiString.contains("app_std_pic_upload/save")) {
            filePath = PermissionChecker.prepareIndexedFile(activity, filePath, callbackName, 1);
        } else {
            filePath = PermissionChecker.prepareFile(activity, filePath, callbackName);
        }
        uploadFile = new File(filePath);
        // The part's media type comes from FileUtil.getMimeType for the file that was chosen.
        multipartBody.addFormDataPart("file", uploadFile.getName(), RequestBody.create(uploadFile, MediaType.get(FileUtil.getMimeType(uploadFile))));

        //產生上傳物件
        MultipartBody requestBody = multipartBody.build();
        // Wraps the body so the bytes written are counted; each write's running percentage is
        // forwarded to progressListener when one is set.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // 更新進度
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        });

        // The bearer token comes from the accessToken field, which authCallback replaces after a
        // refresh.
        Request request = new Request.Builder()
                .url(apiString)
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(progressRequestBody)
                .build();

        try {
            // Blocking call; the raw body text is returned whatever the HTTP status, and the
            // caller parses it as JSON.
            return client.newCall(request).execute().body().string();
        } catch (Exception err) {
            err.printStackTrace();
            // Any failure becomes {"message": ...} with no status, so the caller treats it as an
            // upload error and checks that message for the auth-expired text.
            JSONObject obj = new JSONObject();
            try {
                obj.put("message", err.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return String.valueOf(obj);
        }
    }

    /**
     * Keeps only what follows the last hex address and any colons, commas or spaces after it; e.g.
     * "Error at 0x1F: disk full" becomes "disk full". A message without a 0x address, or one that
     * spans several lines, comes back unchanged.
     */
    private String stripAddressPrefix(String message) {
        // 去除訊息中 0x 位址及其之前的內容
        String patternString = "^.*0x[0-9A-Fa-f]+[:, ]*(.*)";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(message);
        if (matcher.matches()) message = matcher.group(1);
        return message;
    }

    /**
     * 保留token設定
     */
    private String storeTokens(JSONObject result) throws JSONException {
        AccountManager.getInstance(activity).saveTokens(
                result.getString("access_token"),
                result.getString("preauth_token")
        );
        return AccountManager.getInstance(activity).getCurrentUser().getToken();
    }

    /**
     * 上傳圖片類型
     *
     * @param callbackName   [String] 後續作業名稱
     * @param baseUrl        [String] 網址
     * @param endpoint       [String] 類次+動作
     * @param params         [JSONObject] json資料
     * @param accessToken    [String] scss的口語,可作為驗證key
     * @param bitmap         [Bitmap] bitmap類型檔案
     * @param progressListener    [ProgressListener] 上傳進度監聽
     */
    protected void uploadBitmap(String callbackName, String baseUrl, String endpoint, JSONObject params, String accessToken, Bitmap bitmap, ProgressListener progressListener){
        try {
            ///////////////////////////////////////////
            //資料存取
            this.callbackName = callbackName;
            this.baseUrl = baseUrl;
            this.endpoint = endpoint;
            this.params = params;
            this.accessToken = accessToken;
            // Cleared here; postFile fills it with the path of the temp PNG it saves.
            this.filePath = null;
            this.progressListener = progressListener;

            this.useBitmap = true;
            this.bitmap = bitmap;
            ///////////////////////////////////////////

            JSONArray result = new JSONArray();
            //抓取data解析data
            JSONObject data;
            // 建立 資料
            JSONObject json = new JSONObject();
            // Request envelope: params go under "para" next to the fixed type, version, format and
            // name fields and an empty "reserved" object.
            json.put("type", "request");
            json.put("version", "1.0");
            json.put("format", "file");
            json.put("name", "JAVA-Android");
            json.put("para", params);
            json.put("reserved", new JSONObject());

            AppLog.debug("Common_upload", "params = " + json.toString(4));
            // Blocks until the server replies or a 300-second timeout is reached.
            String fileReturn = postFile(json.toString());
            AppLog.debug("Common_upload", "上傳完畢 : " + fileReturn);

            data = new JSONObject(fileReturn);

            // Any status other than "success", including a missing one, counts as an error.
            if (!data.optString("status").equals("success")) { // 上傳有誤,回傳原本的data
                String message = data.optString("message");
                // An auth-expired message starts a token refresh and does not report to the host;
                // authCallback later repeats this upload with the new token.
                if (message.contains(activity.getString(R.string.scss_api_auth_expired_exception))) {    //Token過期錯誤,重新驗證token
                    //oAuth驗證再上傳
                    refreshAccessToken();
                } else {
                    // A non-blank message has its leading address part stripped before the whole
                    // reply goes to host.onResult.
                    if (!StringUtil.isBlank(message))
                        data.put("message", stripAddressPrefix(message));
                    // Host callbacks are posted to the UI thread, since this method runs on a
                    // worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.onResult(data, callbackName);
                        }
                    });
                }
                return;
            }
            // 有正常回應
            JSONObject tmp = data.getJSONObject("result");
            if (tmp == null) {
                JSONObject errorNoReturn = new JSONObject();
                errorNoReturn.put("message", activity.getString(R.string.api_no_response));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        host.onResult(errorNoReturn, callbackName);
                    }
                });
                return;
            }

            //抓取需要的key
            if (tmp.has("save")) {
                tmp = tmp.getJSONObject("save");
                if (tmp != null) {
                    result.put(tmp);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                host.onResultArray(result, callbackName, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
            } else if (tmp.has("parse")) {
                tmp = tmp.getJSONObject("parse");
                if (tmp != null) {
                    result.put(tmp);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                host.onResultArray(result, callbackName, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
            }
        }catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * 上傳指定檔案類型
     *
     * @param callbackName   [String] 後續作業名稱
     * @param baseUrl        [String] 網址
     * @param endpoint       [String] 類次+動作
     * @param params         [JSONObject] json資料
     * @param accessToken    [String] scss的口語,可作為驗證key
     * @param filePath       [String] 檔案路徑
     * @param progressListener    [ProgressListener] 上傳進度監聽
     */
    protected void uploadFile(String callbackName, String baseUrl, String endpoint, JSONObject params, String accessToken, String filePath, ProgressListener progressListener) {
        try {
            ///////////////////////////////////////////
            //資料存取
            this.callbackName = callbackName;
            this.baseUrl = baseUrl;
            this.endpoint = endpoint;
            this.params = params;
            this.accessToken = accessToken;
            this.filePath = filePath;
            this.progressListener = progressListener;
            ///////////////////////////////////////////

            JSONArray result = new JSONArray();
            //抓取data解析data
            JSONObject data;

            // 建立 資料
            JSONObject json = new JSONObject();
            json.put("type", "request");
            json.put("version", "1.0");
            json.put("format", "file");
            json.put("name", "JAVA-Android");
            json.put("para", this.params);
            json.put("reserved", new JSONObject());

            AppLog.debug("Common_upload", "params = " + json.toString(4));

            String fileReturn = postFile(json.toString());
            AppLog.debug("Common_upload", "上傳完畢 : " + fileReturn);

            data = new JSONObject(fileReturn);

            // Same error handling as uploadBitmap: auth-expired text starts refreshAccessToken,
            // and any other failure goes to host.onResult with the address prefix stripped.
            if (!data.optString("status").equals("success")) {
                String message = data.optString("message");
                if (message.contains(this.activity.getString(R.string.scss_api_auth_expired_exception))) {
                    //oAuth驗證再上傳
                    refreshAccessToken();
                } else {
                    if (!StringUtil.isBlank(message))
                        data.put("message", stripAddressPrefix(message));
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.onResult(data, callbackName);
                        }
                    });
                }
                return;
            }
            // 有正常回應
            JSONObject tmp = data.getJSONObject("result");
            if (tmp == null) {
                JSONObject errorNoReturn = new JSONObject();
                errorNoReturn.put("message", this.activity.getString(R.string.api_no_response));
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        host.onResult(errorNoReturn, callbackName);
                    }
                });
                return;
            }

            //抓取需要的key
            if (tmp.has("save")) {
                tmp = tmp.getJSONObject("save");
                if (tmp != null) {
                    result.put(tmp);
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                host.onResultArray(result, callbackName, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
            } else if (tmp.has("parse")) {
                tmp = tmp.getJSONObject("parse");
                if (tmp != null) {
                    result.put(tmp);
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                host.onResultArray(result, callbackName, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void openMain() {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the current task and makes MainActivity its new root,
        // leaving no earlier screens on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    // 進度監聽器介面
    public interface ProgressListener {
        void onProgress(int progress);
    }

    // 定義一個自訂的 OkHttp RequestBody 類別，用於上傳進度
    class ProgressRequestBody extends RequestBody {

        /**
         * The wrapped multipart body supplies length, type and content; this class only counts the
         * bytes as they are written.
         */
        protected RequestBody body;
        protected ProgressListener listener;
        /**
         * Recreated on every writeTo, so the count restarts if OkHttp writes the body again.
         */
        protected CountingSink progressSink;

        public ProgressRequestBody(RequestBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        // 實現父類別中的抽象方法，返回資源內容的長度
        @Override
        public long contentLength() {
            try {
                return body.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
                // OkHttp reads -1 as an unknown content length.
                return -1;
            }
        }

        // 實現父類別中的抽象方法，返回資源內容的類型
        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        // 將資源內容寫入到 BufferedSink 物件中
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // 設定進度回呼監聽器和寫入計數器物件
            progressSink = new CountingSink(sink);
            // 使用 BufferedSink 物件包裝寫入計數器物件
            BufferedSink bufferedSink = Okio.buffer(progressSink);
            // 寫入資源內容到資料接收端
            body.writeTo(bufferedSink);
            // 把緩存中的剩餘資料刷新到資料接收端
            bufferedSink.flush();
        }

        // 自訂一個實現了 ForwardingSink 攔截器類別，用於攔截寫入資源內容的方法
        protected final class CountingSink extends ForwardingSink {
            /**
             * Bytes written so far in this writeTo; e.g. 5,000 bytes of a 20,000-byte body give
             * progress 5,000 × 100 / 20,000 = 25.
             */
            private long totalWritten = 0;

            public CountingSink(Sink delegate) {
                super(delegate);
            }

            // 實現寫入資源內容的方法，並更新寫入進度回呼
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // 調用父類別中的 write 方法
                super.write(source, byteCount);
                // 更新已寫入的資料量
                totalWritten += byteCount;

                // 計算寫入進度並回呼給監聽器
                int progress = (int) (totalWritten * 100 / contentLength());
                // Runs on the thread executing the upload, not the UI thread; the chain ends at
                // the progressListener passed to the upload call.
                listener.onProgress(progress);
            }
        }
    }
}
