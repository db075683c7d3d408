/*
 * Wraps the announcement endpoints of the msgpush2 service as asynchronous calls that report
 * through a ResultCallback. Each public method builds a path under b/msgpush2/{router}/ and
 * resolves it with MsgpushFileUtils.buildServiceUrl. It then sends the request through ApiRequest,
 * using the base URL and access token read from the shared AppGlobals instance at call time. Write
 * actions go through two private POST helpers: one maps the first response element to
 * Msgpush2AnnouncementEntity, the other reports success with null. Reads map the data array into
 * entities or a page object, and every parse failure becomes onError with a fixed message instead
 * of being thrown.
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

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementPageEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementRecipientEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceOptionsEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ContextEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2LinkEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ListParam;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2SaveParam;

/**
 * Keeps no state between calls apart from the AppGlobals reference; every method creates a fresh
 * JSON body and ApiRequest.
 */
public class AnnouncementModel {

    /**
     * Looked up once in the constructor, but the base URL and access token are fetched from it on
     * every request, so a token replaced in AppGlobals after construction is used by later calls.
     */
    private final AppGlobals appGlobals;

    public AnnouncementModel() {
        appGlobals = AppGlobals.getInstance();
    }

    /**
     * Turns the list filter into the query payload. tab is always written; each other filter is
     * written only when non-null and non-empty, so an empty keyword leaves the key out instead of
     * sending a blank filter. Any exception while filling, including a null tab, is logged, and
     * the partly filled object is still returned, so the request goes out with fewer filters
     * rather than failing.
     */
    private JSONObject buildListParamJson(Msgpush2ListParam param) {
        JSONObject json = new JSONObject();
        try {
            json.put("tab", param.getTab().getValue());
            // approvalStatus is checked through its value, so a status whose value is an empty
            // string is treated the same as no status.
            if (param.getApprovalStatus() != null && !param.getApprovalStatus().getValue().isEmpty()) {
                json.put("approvalStatus", param.getApprovalStatus().getValue());
            }
            if (param.getKeyword() != null && !param.getKeyword().isEmpty()) {
                json.put("keyword", param.getKeyword());
            }
            if (param.getCategory() != null && !param.getCategory().isEmpty()) {
                json.put("category", param.getCategory());
            }
            if (param.getLevel() != null && !param.getLevel().isEmpty()) {
                json.put("level", param.getLevel());
            }
            if (param.getDateFrom() != null && !param.getDateFrom().isEmpty()) {
                json.put("dateFrom", param.getDateFrom());
            }
            if (param.getDateTo() != null && !param.getDateTo().isEmpty()) {
                json.put("dateTo", param.getDateTo());
            }
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "buildListParamJson failed", e);
        }
        return json;
    }

    /**
     * Builds the body shared by create and update. uuid is included only when non-empty. Title,
     * content, format, categories, start date, flags, audience keys, links and attachment lists
     * are always written, while level, endDate, contactPhone and coverImage are written only when
     * non-empty. An exception midway is logged and the keys put so far are returned.
     */
    private JSONObject buildSaveParamJson(Msgpush2SaveParam param) {
        JSONObject json = new JSONObject();
        try {
            if (param.getUuid() != null && !param.getUuid().isEmpty()) {
                json.put("uuid", param.getUuid());
            }
            json.put("title", param.getTitle());
            json.put("content", param.getContent());
            json.put("contentFormat", param.getContentFormat().getValue());
            // toJsonArray turns a null list into an empty array, so categories and both audience
            // key lists are always sent as arrays.
            json.put("categories", toJsonArray(param.getCategories()));
            json.put("startDate", param.getStartDate());
            json.put("isPinned", param.isPinned());
            json.put("visibilityScope", param.getVisibilityScope().getValue());
            json.put("announcementAudienceKeys", toJsonArray(param.getAnnouncementAudienceKeys()));
            json.put("pushAudienceKeys", toJsonArray(param.getPushAudienceKeys()));

            JSONArray linksArray = new JSONArray();
            // Each link becomes an object with url and description, and a null description is sent
            // as an empty string so the key is always present. getLinks() is iterated directly: a
            // null list throws inside the try, and the build ends early with the remaining keys
            // missing.
            for (Msgpush2LinkEntity link : param.getLinks()) {
                JSONObject linkJson = new JSONObject();
                linkJson.put("url", link.getUrl());
                linkJson.put("description", link.getDescription() != null ? link.getDescription() : "");
                linksArray.put(linkJson);
            }
            json.put("links", linksArray);

            // Both attachment lists fall back to an empty array through toJsonArray when null.
            json.put("attachmentUploadTokens", toJsonArray(param.getAttachmentUploadTokens()));
            json.put("keepAttachmentUuids", toJsonArray(param.getKeepAttachmentUuids()));
            json.put("syncToContactBook", param.isSyncToContactBook());
            json.put("coverImageChanged", param.isCoverImageChanged());

            if (param.getLevel() != null && !param.getLevel().isEmpty()) {
                json.put("level", param.getLevel());
            }
            if (param.getEndDate() != null && !param.getEndDate().isEmpty()) {
                json.put("endDate", param.getEndDate());
            }
            if (param.getContactPhone() != null && !param.getContactPhone().isEmpty()) {
                json.put("contactPhone", param.getContactPhone());
            }
            if (param.getCoverImage() != null && !param.getCoverImage().isEmpty()) {
                json.put("coverImage", param.getCoverImage());
            }
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "buildSaveParamJson failed", e);
        }
        return json;
    }

    /**
     * Shared POST path for actions whose response describes one announcement. The action name is
     * appended to the service prefix and the body goes through setParams. On success only the
     * first element of the data array is mapped to Msgpush2AnnouncementEntity, and allResultJson
     * is ignored. Transport errors pass their message through unchanged.
     */
    private void postAnnouncementAction(JSONObject params, String actionName, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/" + actionName);
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setParams(params)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            // An empty data array is mapped from an empty object instead of
                            // failing. If the first element is not a JSON object, optJSONObject
                            // returns null, the toString call throws, and the caller gets the
                            // parse error.
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2AnnouncementEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2AnnouncementEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse announcement action result failed", e);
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
     * POST path for actions whose response body is not needed. Any success, whatever data it
     * carries, reaches the caller as onSuccess(null), so callers of markRead, sign and addClick
     * get no entity.
     */
    private void postWithoutResult(JSONObject params, String actionName, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/" + actionName);
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setParams(params)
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
     * Copies the strings in order. A null list gives an empty array, so list fields are always
     * present in the body.
     */
    private JSONArray toJsonArray(List<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String item : list) {
                array.put(item);
            }
        }
        return array;
    }

    /**
     * Plain GET with no body. The first data element, or an empty object when there is none, is
     * mapped to Msgpush2AudienceOptionsEntity.
     */
    public void getAudienceOptions(final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/r/audience-options");
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2AudienceOptionsEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2AudienceOptionsEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse audience-options failed", e);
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
     * Follows the same single-object pattern as getAudienceOptions, but maps to
     * Msgpush2ContextEntity.
     */
    public void getCurrentContext(final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/r/current-context");
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2ContextEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2ContextEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse current-context failed", e);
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
     * Fetches one page of 30 announcements filtered by buildListParamJson. The filters go through
     * setPayload on a GET, while paging is set separately with setPagingAndFields and an empty
     * field string. The whole data array is mapped to a list, which is then wrapped with last-page
     * and total information in Msgpush2AnnouncementPageEntity.
     */
    public void getAnnouncementList(Msgpush2ListParam param, int page, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/r/list");
        JSONObject payload = buildListParamJson(param);
        // The page size 30 passed here must match the 30 used below to guess the last page;
        // changing one without the other makes that fallback wrong.
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setPayload(payload)
                .setPagingAndFields(page, 30, "")
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            List<Msgpush2AnnouncementEntity> list = JsonMapper.getMapper().readValue(dataArray.toString(), new TypeReference<List<Msgpush2AnnouncementEntity>>() {});
                            // Without paging info the page counts as the last one
                            boolean isLast = allResultJson == null || allResultJson.optBoolean("last", list.size() < 30);
                            // Without totalElements, the number of items on this page is used, so
                            // a page of 30 with no total reports 30 even if more pages follow.
                            int totalElements = allResultJson != null ? allResultJson.optInt("totalElements", list.size()) : list.size();
                            Msgpush2AnnouncementPageEntity pageEntity = new Msgpush2AnnouncementPageEntity(list, isLast, totalElements);
                            callback.onSuccess(pageEntity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse announcement list failed", e);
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
     * The uuid travels in the URL through buildUuidQuery rather than in a body, and the reply is
     * read like a single-object action.
     */
    public void getAnnouncementDetail(String uuid, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/r/detail")
                + MsgpushFileUtils.buildUuidQuery(uuid);
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            Msgpush2AnnouncementEntity entity = JsonMapper.getMapper().readValue(resultObj.toString(), Msgpush2AnnouncementEntity.class);
                            callback.onSuccess(entity);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse announcement detail failed", e);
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
     * Maps the whole data array, not just its first element, to recipient entities, so an empty
     * array gives an empty list rather than an error.
     */
    public void getRecipients(String uuid, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/r/recipients")
                + MsgpushFileUtils.buildUuidQuery(uuid);
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            List<Msgpush2AnnouncementRecipientEntity> list = JsonMapper.getMapper().readValue(dataArray.toString(), new TypeReference<List<Msgpush2AnnouncementRecipientEntity>>() {});
                            callback.onSuccess(list);
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse recipients failed", e);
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
     * Create and update send the same body built by buildSaveParamJson and differ only in the
     * action path, c versus u.
     */
    public void createAnnouncement(Msgpush2SaveParam param, final ResultCallback callback) {
        JSONObject payload = buildSaveParamJson(param);
        postAnnouncementAction(payload, "announcement/c/announcement/body/save", callback);
    }

    public void updateAnnouncement(Msgpush2SaveParam param, final ResultCallback callback) {
        JSONObject payload = buildSaveParamJson(param);
        postAnnouncementAction(payload, "announcement/u/announcement/body/save", callback);
    }

    /**
     * Status actions send only the uuid and get the updated announcement back as an entity through
     * postAnnouncementAction.
     */
    public void approve(String uuid, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "approve build body failed", e);
        }
        postAnnouncementAction(json, "announcement/u/announcement/body/approve", callback);
    }

    /**
     * Same as approve, but the body also carries reason.
     */
    public void reject(String uuid, String reason, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("reason", reason);
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "reject build body failed", e);
        }
        postAnnouncementAction(json, "announcement/u/announcement/body/reject", callback);
    }

    /**
     * Uses the same body and result handling as approve, on the resend path.
     */
    public void resend(String uuid, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "resend build body failed", e);
        }
        postAnnouncementAction(json, "announcement/u/announcement/body/resend", callback);
    }

    /**
     * childStudentUuid is sent only when non-empty, so passing null or an empty string marks the
     * announcement without that key. The server reply is discarded.
     */
    public void markRead(String uuid, String childStudentUuid, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            if (childStudentUuid != null && !childStudentUuid.isEmpty()) {
                json.put("childStudentUuid", childStudentUuid);
            }
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "markRead build body failed", e);
        }
        postWithoutResult(json, "announcement/u/announcement/body/read", callback);
    }

    /**
     * The body holds only the uuid, and success reports null through postWithoutResult.
     */
    public void sign(String uuid, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "signAnnouncement build body failed", e);
        }
        postWithoutResult(json, "announcement/u/announcement/body/sign", callback);
    }

    /**
     * Same shape as sign, on the click path; the reply is discarded.
     */
    public void addClick(String uuid, final ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "addClick build body failed", e);
        }
        postWithoutResult(json, "announcement/u/announcement/body/click", callback);
    }

    /**
     * Posts directly rather than through postAnnouncementAction because the result is a uuid
     * string, not an entity.
     */
    public void deleteAnnouncement(String uuid, final ResultCallback callback) {
        String url = MsgpushFileUtils.buildServiceUrl("b/msgpush2/{router}/announcement/d/announcement/body/delete");
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (Exception e) {
            AppLog.debug("Msgpush2AnnouncementModel", "deleteAnnouncement build body failed", e);
        }
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setParams(json)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject allResultJson) {
                        try {
                            JSONObject resultObj = dataArray.length() > 0 ? dataArray.optJSONObject(0) : new JSONObject();
                            // Uses the uuid from the first data element if present, otherwise the
                            // uuid that was requested, so an empty data array still reports the
                            // requested uuid.
                            callback.onSuccess(resultObj.optString("uuid", uuid));
                        } catch (Exception e) {
                            AppLog.debug("Msgpush2AnnouncementModel", "parse delete announcement failed", e);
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
