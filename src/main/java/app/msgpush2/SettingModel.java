/*
 * Wraps the announcement-setting endpoints of the msgpush2 service: categories, levels, the
 * approval setting and an embed URL. Every call resolves a path under b/msgpush2/{router}/ through
 * MsgpushFileUtils.buildServiceUrl and sends it via ApiRequest, with the base URL and access token
 * read from AppGlobals at call time. Categories and levels share both a list reader and a POST
 * helper, and both map to Msgpush2CategoryEntity, so one entity type carries either kind. Results
 * arrive through ResultCallback: parse failures become onError with a fixed message, while
 * transport errors pass their own message through.
 */
package app.msgpush2;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.json.JsonMapper;
import app.json.ResultCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.msgpush22.MsgpushFileUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ApprovalSettingEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ExternalWebEntity;

/**
 * Keeps no state between calls besides the AppGlobals reference; each request builds its own body
 * and ApiRequest.
 */
public class SettingModel {

    /**
     * The base URL and token are read from this on each request rather than cached, so later
     * changes in AppGlobals take effect on the next call.
     */
    private final AppGlobals appGlobals;

    public SettingModel() {
        appGlobals = AppGlobals.getInstance();
    }

    /**
     * getCategories and getLevels differ only in the action path, and both deliver a
     * List<Msgpush2CategoryEntity>.
     */
    public void getCategories(final ResultCallback callback) {
        getCategoryOrLevelList("announcement-setting/r/categories", callback);
    }

    public void getLevels(final ResultCallback callback) {
        getCategoryOrLevelList("announcement-setting/r/levels", callback);
    }

    /**
     * Maps the whole data array into entities, so an empty array gives an empty list rather than
     * an error. Levels are mapped to Msgpush2CategoryEntity as well, so any field the two kinds do
     * not share must exist on that type.
     */
    private void getCategoryOrLevelList(String actionName, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/" + actionName);
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            List<Msgpush2CategoryEntity> list = JsonMapper.getMapper().readValue(dataArray.toString(), new TypeReference<List<Msgpush2CategoryEntity>>() {});
                            callback.onSuccess(list);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2SettingModel", "parse category/level list failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
    }

    /**
     * Reads one setting object: the first data element, or an empty object when the array is
     * empty, mapped to Msgpush2ApprovalSettingEntity.
     */
    public void getApprovalSetting(final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement-setting/r/approval-setting");
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2ApprovalSettingEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2ApprovalSettingEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2SettingModel", "parse approval-setting failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
    }

    /**
     * Requests an embed URL for the given dept, category and mode and hands it to onSuccess as a
     * String rather than an entity.
     */
    public void loadEmbedUrl(String dept, String category, String mode, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement-setting/r/external-web/embed-url");
        JSONObject payload = new JSONObject();
        try {
            // Null arguments are sent as empty strings, so all three keys are always present in
            // the query payload.
            payload.put("dept", dept != null ? dept : "");
            payload.put("category", category != null ? category : "");
            payload.put("mode", mode != null ? mode : "");
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "loadEmbedUrl build query failed", e);
        }
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setPayload(payload)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            // A missing url key gives an empty string instead of an error, so
                            // callers must treat an empty string as no URL.
                            callback.onSuccess(resultObj.optString("url", ""));
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2SettingModel", "parse embed-url failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
    }

    /**
     * Posts the two approval flags with the external-web options nested under externalWeb. It
     * returns the saved setting, mapped the same way as in getApprovalSetting.
     */
    public void saveApprovalSetting(boolean requiresApprovalForEditor,
                                    boolean isPinnedSettingEnabled,
                                    Msgpush2ExternalWebEntity externalWeb,
                                    final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement-setting/u/approval-setting/body/save");
        JSONObject json = new JSONObject();
        try {
            json.put("requiresApprovalForEditor", requiresApprovalForEditor);
            json.put("isPinnedSettingEnabled", isPinnedSettingEnabled);
            JSONObject externalWebJson = new JSONObject();
            // externalWeb is read directly; any exception while filling is logged, and the request
            // still goes out with whatever keys were already put.
            externalWebJson.put("enabled", externalWeb.isEnabled());
            externalWebJson.put("showSenderName", externalWeb.isShowSenderName());
            externalWebJson.put("pageSize", externalWeb.getPageSize());
            json.put("externalWeb", externalWebJson);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "saveApprovalSetting build body failed", e);
        }
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setParams(json)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2ApprovalSettingEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2ApprovalSettingEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2SettingModel", "parse save approval-setting failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
    }

    /**
     * Creation sends only a name, and the saved record comes back as an entity through
     * postCategoryOrLevelAction.
     */
    public void createCategory(String name, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "createCategory build body failed", e);
        }
        postCategoryOrLevelAction(json, "announcement-setting/c/category/body/save", callback);
    }

    /**
     * An update sends uuid, name and both flags. Levels have no isQueryTag, so updateLevel leaves
     * that key out.
     */
    public void updateCategory(String uuid, String name, boolean isDefault, boolean isQueryTag, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("name", name);
            json.put("isDefault", isDefault);
            json.put("isQueryTag", isQueryTag);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "updateCategory build body failed", e);
        }
        postCategoryOrLevelAction(json, "announcement-setting/u/category/body/save", callback);
    }

    public void createLevel(String name, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "createLevel build body failed", e);
        }
        postCategoryOrLevelAction(json, "announcement-setting/c/level/body/save", callback);
    }

    /**
     * Mirrors updateCategory on the level path, without isQueryTag.
     */
    public void updateLevel(String uuid, String name, boolean isDefault, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("name", name);
            json.put("isDefault", isDefault);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "updateLevel build body failed", e);
        }
        postCategoryOrLevelAction(json, "announcement-setting/u/level/body/save", callback);
    }

    /**
     * One endpoint serves both kinds, chosen by uuid alone, and the reply is mapped to
     * Msgpush2CategoryEntity whichever kind it was.
     */
    public void toggleStatus(String uuid, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "toggleStatus build body failed", e);
        }
        postCategoryOrLevelAction(json, "announcement-setting/u/category-or-level/body/toggle-status", callback);
    }

    /**
     * Also shared by both kinds, but unlike the other writes the reply is ignored and onSuccess
     * receives null.
     */
    public void deleteCategoryOrLevel(String uuid, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement-setting/d/category-or-level/body/delete");
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2SettingModel", "deleteCategoryOrLevel build body failed", e);
        }
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setParams(json)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
    }

    /**
     * Shared POST for category and level writes. The first data element, or an empty object when
     * the array is empty, is mapped to Msgpush2CategoryEntity. A first element that is not a JSON
     * object leads to the parse-error path.
     */
    private void postCategoryOrLevelAction(JSONObject params, String actionName, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/" + actionName);
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setParams(params)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2CategoryEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2CategoryEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2SettingModel", "parse category/level action result failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
    }
}
