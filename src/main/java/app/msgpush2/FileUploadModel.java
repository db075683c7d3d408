/*
 * Uploads local files in two server steps: a token is requested for each file, then the file is
 * posted to a path built from that token, and the token is what the caller gets back. uploadAll
 * walks the list one item at a time through uploadFrom, starting the next upload only from the
 * previous one's success callback, so uploads never overlap and the results keep the input order.
 * The first failure at any step stops the batch and reaches the caller's onError, and tokens
 * gathered before it are not returned. The base URL and access token come from the shared
 * AppGlobals instance.
 */
package app.msgpush2;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;
import app.json.JsonMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import app.json.ResultCallback;
import app.msgpush22.FileCategory;
import app.msgpush22.MsgpushFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2FileTokenEntity;

/**
 * 共用上傳模型：先取暫存驗證碼，再上傳實體檔案。
 */
public class FileUploadModel {
    /**
     * fileName drives the extension check and the token request, while filePath is used only by
     * the upload request.
     */
    public static final class UploadItem {
        public final String fileName;
        public final String filePath;

        public UploadItem(String fileName, String filePath) {
            this.fileName = fileName;
            this.filePath = filePath;
        }
    }

    private final AppGlobals appGlobals = AppGlobals.getInstance();

    private void fetchUploadToken(FileCategory category, String fileName, ResultCallback cb) {
        String apiPath = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/u/announcement/body/upload-token");
        JSONObject body = new JSONObject();
        try {
            body.put("kind", category.getValue());
            body.put("fileName", fileName);
        } catch (Exception e) {
            AppLog.debug("Msgpush2UploadModel", "fetchUploadToken build body failed", e);
        }

        new ApiRequest(appGlobals.getTargetUrlBase(), apiPath)
                .setParams(body)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject detail) {
                        try {
                            List<Msgpush2FileTokenEntity> list = JsonMapper.getMapper()
                                    .readValue(results.toString(), new TypeReference<List<Msgpush2FileTokenEntity>>() {
                            });
                            // Only the first entity counts. An empty array, or a null or empty
                            // token, is reported as an error instead of being passed on.
                            String token = list.isEmpty() ? "" : list.get(0).getToken();
                            if (token == null || token.isEmpty()) {
                                cb.onError("取得上傳憑證失敗");
                            } else {
                                cb.onSuccess(token);
                            }
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2UploadModel", "parse upload-token failed", e);
                            // Any mapping error, such as a response that does not fit the entity
                            // list shape, becomes an error callback instead of escaping the
                            // network callback.
                            cb.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        cb.onError(message);
                    }
                });
    }

    private void uploadFile(String token, String filePath, ResultCallback cb) {
        // The token forms the last path segment, and the local file path is handed to the request
        // through setSignKey.
        String path = "/web-root/open/file/u/" + token;
        new ApiRequest(appGlobals.getTargetUrlBase(), path)
                .setParams(new JSONObject())
                .setSignKey(filePath)
                .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject detail) {
                        int resultLength = results.length();
                        String message = "";
                        if(resultLength>0) {
                            message = results.optJSONObject(0).optString("message", "");
                        }

                        // Success requires the first result's message to be exactly "success". An
                        // empty result array leaves message empty, so the fallback error text is
                        // used. The success value is null because uploadEntry returns the token
                        // itself.
                        if ("success".equals(message)) {
                            cb.onSuccess(null);
                        } else {
                            cb.onError(message.isEmpty() ? "上傳失敗" : message);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        cb.onError(message);
                    }
                });
    }

    private void uploadFrom(FileCategory category, List<UploadItem> items, int idx, List<String> results, ResultCallback cb) {
        // Worked case: with two items, idx 0 succeeds and recurses with idx 1, which succeeds and
        // recurses with idx 2. Since 2 equals the size, the results list holding both tokens is
        // delivered. The same results list is appended to at every step.
        if (idx >= items.size()) {
            cb.onSuccess(results);
            return;
        }

        UploadItem it = items.get(idx);
        uploadEntry(category, it, new ResultCallback() {
            @Override
            public void onSuccess(Object res) {
                results.add((String) res);
                uploadFrom(category, items, idx + 1, results, cb);
            }

            @Override
            public void onError(String msg) {
                cb.onError(msg);
            }
        });
    }

    /**
     * 上傳單一檔案：先取 token，再上傳，成功後回傳 token。
     */
    public void uploadEntry(FileCategory category, UploadItem item, ResultCallback cb) {
        // A rejected name fails at once, before any network request is made.
        if (!MsgpushFileUtils.isAllowedExtension(item.fileName, category)) {
            cb.onError("不支援的檔案格式");
            return;
        }
        fetchUploadToken(category, item.fileName, new ResultCallback() {
            @Override
            public void onSuccess(Object res) {
                String token = (String) res;
                uploadFile(token, item.filePath, new ResultCallback() {
                    @Override
                    public void onSuccess(Object ignored) {
                        cb.onSuccess(token);
                    }

                    @Override
                    public void onError(String msg) {
                        cb.onError(msg);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                cb.onError(msg);
            }
        });
    }

    /**
     * 批次上傳，依序取得暫存驗證碼並回傳 List<String>。
     */
    public void uploadAll(FileCategory category, List<UploadItem> items, ResultCallback cb) {
        if (items == null || items.isEmpty()) {
            cb.onSuccess(new ArrayList<String>());
            return;
        }
        uploadFrom(category, items, 0, new ArrayList<String>(), cb);
    }

}
