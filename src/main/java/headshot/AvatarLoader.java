/*
 * Resolves profile photo URLs for the signed-in user, students, teachers and solid-keyed users,
 * and loads them into ImageViews with Glide. Each lookup first checks one of four static in-memory
 * maps keyed "school_id", whose entries hold a photo uuid and an expire_time. A non-empty uuid
 * becomes a URL at once, an empty uuid is a remembered absence, and a missing or expired entry
 * triggers a request to the personal_photo select service. Both the success and failure handlers
 * answer the callback and then write a fresh entry, so repeated lookups before expiry skip the
 * network. The remove methods drop entries so that an uploaded photo is fetched again.
 */
package headshot;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import app.listener.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.HashMap;
import java.util.Map;

import app.core2.AccountManager;
import user.UserInfo;

import app.ui.DomainUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.date.DateTools;
import app.crypto.CryptoHelper;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 顯示大頭照並使用快取的陣列
 */
public class AvatarLoader {

    /**
     * All four maps are static, so every AvatarLoader instance shares them, including the
     * short-lived ones the static load methods create. They live only in memory. Keys are schno +
     * "_" + id, and values are JSONObjects with "uuid" and "expire_time".
     */
    private static Map idnoCache = new HashMap(), teaCache = new HashMap(), stdCache = new HashMap(), solCache = new HashMap();

    /**
     * Receives a full photo URL, or null when there is no id, no photo, or a failed request. It
     * runs synchronously on a cache hit and later, from the request listener, otherwise.
     */
    public interface PhotoCallback {
        void onResult(String url);
    }

    /**
     * 移除大頭照快取，參數 par 與 std 使用同一份快取 (par->std)
     */
    public void removePhotoCache(String domain, String schno, String solisd) {
        // domain carries a role code here, not a host. A blank value becomes "" and takes the
        // default branch. A blank schno falls back to the signed-in user's school, so the key
        // matches the one the getters built.
        String schno1 = !(StringUtil.isBlank(domain)) ? domain : "",
                schno2 = !(StringUtil.isBlank(schno)) ? schno : getConfig().getSchoolNo();

        switch (schno1) {
            case "sol": {
                removeSolidCache(schno2, solisd);
                break;
            }
            case "std": {
                removeStdCache(schno2, solisd);
                break;
            }
            case "par": {
                removeStdCache(schno2, solisd);
                break;
            }
            // Keys built from the solisd text match those built from an Integer id, since "_" + 42
            // and "_" + "42" give the same string.
            case "sch": {
                removeTeaCache(schno2, solisd);
                break;
            }
            // Any other role, including a blank one, clears the personal-photo entry for that id.
            default: {
                removeIdnoCache(schno2, solisd);
                break;
            }
        }

    }

    /**
     * 上傳新大頭照後呼叫：移除 role 與 id (stdid / teaid) 的快取，下次載入時重新取得
     */
    public void saveUserPhoto(String role, String accountId, String id) {
        // accountId is only logged; the removal itself uses only role and id.
        AppLog.debug("saveUserPhoto", role + "_" + accountId + "_" + id);
        // A null schno makes removePhotoCache use the signed-in user's school number.
        removePhotoCache(role, null, id);
        // 學生與老師上傳的是自己的照片，個人照片快取也一併移除
        if (!"par".equals(role)) {
            removeIdnoCache(getConfig().getSchoolNo(), getConfig().getIdno());
        }
    }

    public void loadPersonalPhoto(PhotoCallback callback) {

        try {
            // There are three outcomes: "" is a cached absence, a non-blank uuid is a cached hit,
            // and null (no entry, or an expired one) falls through to the request below.
            String idnoCache = getIdnoCache(getConfig().getIdno());
            if ("".equals(idnoCache)) {
                callback.onResult(null);
                return;
            } else if (!StringUtil.isBlank(idnoCache)) {
                // The personal photo URL is built on the app's target URL base, never on a
                // per-domain host.
                callback.onResult(buildPhotoUrl(AppGlobals.getInstance().getTargetUrlBase(), idnoCache));
                return;
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // This request sends an empty JSON object with the default access token, unlike the
        // id-based lookups, which send an encrypted param and a per-host token.
        new ApiRequest().setMode(0).setAttempts(1).setApiName("web-app_program/service/oauth_data/personal_photo/select").setUrl("getPersonalPhoto")
                .setParams(new JSONObject())
                .setToken(AppGlobals.getInstance().getAccessToken())
                .setSuccessListener((JSONArray ja, JSONObject response) -> {
                    handlePersonalResponse(callback, ja, response);
                })
                .setFailureListener((JSONObject response) -> {
                    handlePersonalError(callback, response);
                })
                .execute();
    }

    /**
     * Delegates with a null domain, so the host and token come from the app defaults.
     */
    public void fetchStdPhoto(String schno, Integer solid, PhotoCallback callback) {
        fetchStdPhoto(null, schno, solid, callback);
    }

    /**
     * Resolves the host and token first, then answers from the cache or sends a request.
     * fetchTeaPhoto and fetchStdPhoto repeat this sequence; only the id field and the map differ.
     */
    public void fetchSolidPhoto(String domain, String schno, Integer solid, PhotoCallback callback) {

        String host;
        if (StringUtil.isBlank(domain)) {
            host = AppGlobals.getInstance().getTargetUrlBase();
        } else {
            host = domain;
        }
        // A token registered for this host wins; otherwise the default access token is sent.
        String newToken = DomainUtil.getDomainToken(host);
        if (newToken == null) {
            newToken = AppGlobals.getInstance().getAccessToken();
        }
        String baseUrl = !host.startsWith("http") ? "https://" + host + "/" : host;

        JSONObject param = new JSONObject();
        try {
            // A null id answers null without touching the cache or the network.
            if (solid == null) {
                callback.onResult(null);
                return;
            }

            String solidCache = getSolidCache(schno, solid);
            // Only the exact empty string counts as a cached absence. A whitespace-only uuid is
            // blank, so it falls through to a new request.
            if ("".equals(solidCache)) {
                callback.onResult(null);
                return;
            }

            if (!StringUtil.isBlank(solidCache)) {
                callback.onResult(buildPhotoUrl(baseUrl, solidCache));
                return;
            } else if (StringUtil.isBlank(schno)) {
                // 傳過來的schno是Blank，使用getConfig().getSchno()，回歸預設
                schno = getConfig().getSchoolNo();
            }

            // The lookup fields travel encrypted as a single "param" string; domain is included
            // only when the caller gave one.
            JSONObject p = new JSONObject();
            p.put("schno", schno);
            p.put("solid", solid);
            if (!StringUtil.isBlank(domain))
                p.put("domain", domain);
            AppLog.debug("getPersonalPhoto", p.toString());
            CryptoHelper cryptoHelper = CryptoHelper.getInstance();
            param.put("param", cryptoHelper.encrypt(p.toString()));
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // schno may be reassigned above, so a lambda cannot capture it. This effectively final
        // copy carries the resolved school into the handlers, so the entry they write uses the
        // same key the getter read.
        String schno2 = schno;
        new ApiRequest().setMode(0).setAttempts(1)
                .setAccountId(baseUrl)
                .setToken(newToken)
                .setApiName("web-app_program/service/oauth_data/personal_photo/select").setUrl("getPersonalPhoto")
                .setParams(param)
                .setSuccessListener((JSONArray ja, JSONObject response) -> {
                    // Passing baseUrl lets the handler build the photo URL on the same host the
                    // request went to.
                    handleSolidResponse(callback, baseUrl, schno2, solid, ja, response);
                })
                .setFailureListener((JSONObject response) -> {
                    handleSolidError(callback, schno2, solid, response);
                })
                .execute();
    }

    /**
     * Delegates with a null domain, so the app defaults supply the host and token.
     */
    public void fetchTeaPhoto(String schno, Integer teaid, PhotoCallback callback) {
        fetchTeaPhoto(null, schno, teaid, callback);
    }

    /**
     * Same flow as fetchSolidPhoto, keyed by teaid in the teacher map.
     */
    public void fetchTeaPhoto(String domain, String schno, Integer teaid, PhotoCallback callback) {

        String host;
        if (StringUtil.isBlank(domain)) {
            host = AppGlobals.getInstance().getTargetUrlBase();
        } else {
            host = domain;
        }
        String newToken = DomainUtil.getDomainToken(host);
        if (newToken == null) {
            newToken = AppGlobals.getInstance().getAccessToken();
        }
        String baseUrl = !host.startsWith("http") ? "https://" + host + "/" : host;

        JSONObject param = new JSONObject();
        try {
            if (teaid == null) {
                callback.onResult(null);
                return;
            }

            String teaCache = getTeaCache(schno, teaid);
            if ("".equals(teaCache)) {
                callback.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(teaCache)) {
                callback.onResult(buildPhotoUrl(baseUrl, teaCache));
                return;
            } else if (StringUtil.isBlank(schno)) {
                schno = getConfig().getSchoolNo();
            }

            JSONObject p = new JSONObject();
            p.put("schno", schno);
            p.put("teaid", teaid);
            if (!StringUtil.isBlank(domain))
                p.put("domain", domain);
            AppLog.debug("getPersonalPhoto", p.toString());
            CryptoHelper cryptoHelper = CryptoHelper.getInstance();
            param.put("param", cryptoHelper.encrypt(p.toString()));
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String schno2 = schno;
        new ApiRequest().setMode(0).setAttempts(1)
                .setAccountId(baseUrl)
                .setToken(newToken)
                .setApiName("web-app_program/service/oauth_data/personal_photo/select").setUrl("getPersonalPhoto")
                .setParams(param)
                .setSuccessListener((JSONArray ja, JSONObject response) -> {
                    handleTeaResponse(callback, baseUrl, schno2, teaid, ja, response);
                })
                .setFailureListener((JSONObject response) -> {
                    handleTeaError(callback, schno2, teaid, response);
                })
                .execute();
    }

    /**
     * Same flow as fetchSolidPhoto, keyed by stdid in the student map. The parent role also loads
     * through here, using the linked student's id.
     */
    public void fetchStdPhoto(String domain, String schno, Integer stdid, PhotoCallback callback) {

        String host;
        if (StringUtil.isBlank(domain)) {
            host = AppGlobals.getInstance().getTargetUrlBase();
        } else {
            host = domain;
        }
        String newToken = DomainUtil.getDomainToken(host);
        if (newToken == null) {
            newToken = AppGlobals.getInstance().getAccessToken();
        }
        String baseUrl = !host.startsWith("http") ? "https://" + host + "/" : host;

        JSONObject param = new JSONObject();
        try {
            if (stdid == null) {
                callback.onResult(null);
                return;
            }

            String stdCache = getStdCache(schno, stdid);
            if ("".equals(stdCache)) {
                callback.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(stdCache)) {
                callback.onResult(buildPhotoUrl(baseUrl, stdCache));
                return;
            } else if (StringUtil.isBlank(schno)) {
                schno = getConfig().getSchoolNo();
            }

            JSONObject p = new JSONObject();
            p.put("schno", schno);
            p.put("stdid", stdid);
            if (!StringUtil.isBlank(domain))
                p.put("domain", domain);
            AppLog.debug("getPersonalPhoto", p.toString());
            CryptoHelper cryptoHelper = CryptoHelper.getInstance();
            param.put("param", cryptoHelper.encrypt(p.toString()));
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String schno2 = schno;
        new ApiRequest().setMode(0).setAttempts(1)
                .setAccountId(baseUrl)
                .setToken(newToken)
                .setApiName("web-app_program/service/oauth_data/personal_photo/select").setUrl("getPersonalPhoto")
                .setParams(param)
                .setSuccessListener((JSONArray ja, JSONObject response) -> {
                    handleStdResponse(callback, baseUrl, schno2, stdid, ja, response);
                })
                .setFailureListener((JSONObject response) -> {
                    handleStdError(callback, schno2, stdid, response);
                })
                .execute();
    }


    /**
     * The key must match the "school_idno" form that getIdnoCache and putIdnoCache build.
     */
    private void removeIdnoCache(String schno, String idno) {
        String cacheKey = schno + "_" + idno;
        AppLog.debug("getIdnoCache", cacheKey);
        JSONObject param = (JSONObject) idnoCache.get(cacheKey);

        if (param != null) {
            idnoCache.remove(cacheKey);
        }

    }

    private void removeSolidCache(String schno, String solid) {
        String cacheKey = schno + "_" + solid;
        JSONObject param = (JSONObject) solCache.get(cacheKey);

        if (param != null) {
            solCache.remove(cacheKey);
        }
    }

    private void removeStdCache(String schno, String stdId) {
        String cacheKey = schno + "_" + stdId;
        JSONObject param = (JSONObject) stdCache.get(cacheKey);

        if (param != null) {
            stdCache.remove(cacheKey);
        }
    }

    private void removeTeaCache(String schno, String teaId) {
        String cacheKey = schno + "_" + teaId;
        JSONObject param = (JSONObject) teaCache.get(cacheKey);

        if (param != null) {
            teaCache.remove(cacheKey);
        }
    }

    /**
     * Shows the signed-in user's own photo in imgView. The role must be non-null, because a switch
     * on a null String throws NullPointerException.
     */
    public static void loadAccountPhoto(ImageView imgView) {
        AccountManager accountManager = AccountManager.getInstance(App.getContext());
        UserInfo userInfo = accountManager.getCurrentUser();

        String identity = userInfo.getRole();
        String userId = userInfo.getUserId();

        // With a blank userId nothing is loaded and the view keeps its current image.
        if (StringUtil.isBlank(userId))
            return;

        // userId must be numeric. Integer.valueOf throws NumberFormatException on any other
        // non-blank text.
        Integer solid = Integer.valueOf(userId);

        switch (identity) {
            case "par":
                // A parent sees the linked student's photo, so getStudentId must also parse as an
                // integer.
                loadStdPhoto(imgView, null, Integer.valueOf(userInfo.getStudentId()));
                break;
            case "std":
                loadStdPhoto(imgView, null, solid);
                break;
            // Every role other than par and std, teachers included, goes through the teacher
            // lookup with the user's own id.
            default:
                loadTeaPhoto(imgView, null, solid);
                break;
        }

    }

    /**
     * 依 domain 與 schno 以快取方式載入大頭照
     *
     * @param imgView 呼叫ImageView的控制項
     * @param solid   對應的使用者的Solid 相當於Userid的概念
     */
    public static void loadSolidPhoto(ImageView imgView, String domain, String schno, Integer solid) {

        // With a null id the method returns without changing the view.
        if (solid == null) {
            return;
        }

        // A new loader per call still shares the static maps. The callback checks the activity
        // first because the request may finish after the screen has gone.
        new AvatarLoader().fetchSolidPhoto(domain, schno, solid, (String url) -> {
            if (!isActivityDestroyed(imgView)) {
                // A blank URL shows the default icon; a URL that fails to load shows the same icon
                // through error().
                if (StringUtil.isBlank(url))
                    imgView.setImageResource(R.drawable.icon_account_default);
                else
                    Glide.with(imgView)
                            .load(url)
                            .error(R.drawable.icon_account_default)
                            .into(imgView);
            }
        });

    }

    /**
     * Forwards with a null domain, so the host and token come from the app defaults.
     */
    public static void loadStdPhoto(ImageView imgView, String schno, Integer stdid) {
        loadStdPhoto(imgView, null, schno, stdid);
    }

    public static void loadStdPhoto(ImageView imgView, String domain, String schno, Integer stdid) {

        if (stdid == null) {
            return;
        }

        new AvatarLoader().fetchStdPhoto(domain, schno, stdid, (String url) -> {
            if (!isActivityDestroyed(imgView)) {
                if (StringUtil.isBlank(url))
                    imgView.setImageResource(R.drawable.icon_account_default);
                else
                    Glide.with(imgView)
                            .load(url)
                            .error(R.drawable.icon_account_default)
                            .into(imgView);
            }
        });

    }


    public static void loadTeaPhoto(ImageView imgView, String schno, Integer teaid) {
        loadTeaPhoto(imgView, null, schno, teaid);
    }

    public static void loadTeaPhoto(ImageView imgView, String domain, String schno, Integer teaid) {

        if (teaid == null) {
            return;
        }

        // Unlike the student and solid loaders, this Glide request adds a signature built from the
        // current time. That makes each load a new Glide cache key, so a teacher photo is fetched
        // again instead of reused from Glide's cache.
        new AvatarLoader().fetchTeaPhoto(domain, schno, teaid, (String url) -> {
            if (!isActivityDestroyed(imgView)) {
                if (StringUtil.isBlank(url))
                    imgView.setImageResource(R.drawable.icon_account_default);
                else
                    Glide.with(imgView)
                            .load(url)
                            .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                            .error(R.drawable.icon_account_default)
                            .into(imgView);
            }
        });

    }

    /**
     * Returns true when the view has no context, so callers skip the update. A non-null context is
     * cast to Activity, so the view must carry an Activity context or the cast throws
     * ClassCastException.
     */
    private static Boolean isActivityDestroyed(View v) {
        Context context = v.getContext();
        if (context != null) {
            Activity activity = (Activity)context;
            return activity.isDestroyed();
        }
        return true;
    }

    /**
     * Reads the current user on every call, so the school number and idno follow whichever account
     * is active at that moment.
     */
    private UserInfo getConfig(){
        AccountManager accountManager = AccountManager.getInstance(App.getContext());
        return accountManager.getCurrentUser();
    }

    /**
     * 取得個人大頭照快取的 uuid，過期則移除並回傳 null
     */
    private String getIdnoCache(String idno) throws JSONException {
        // The personal key always uses the signed-in user's school; unlike the other getters, it
        // takes no schno argument.
        String schno = getConfig().getSchoolNo();
        String cacheKey = String.format("%s_%s", schno, idno);
        AppLog.debug("getIdnoCache", cacheKey);
        JSONObject param = (JSONObject) idnoCache.get(cacheKey);

        if (param == null) {
            return null;
        } else {
            String expireTime = param.getString("expire_time");
            String now = DateTools.currentTimestamp(12);

            // This is a lexicographic string comparison. It orders timestamps correctly only when
            // both share one fixed-width digit layout; for example, "1159" sorts before "1200"
            // because the first differing character '1' is less than '2'.
            int r = now.compareTo(expireTime);

            // Reaching the expiry exactly counts as expired, so the entry is dropped and the
            // caller sends a new request.
            if (r >= 0) {
                idnoCache.remove(cacheKey);
                return null;
            } else {
                return param.getString("uuid");
            }
        }

    }

    /**
     * 取得 solid 大頭照快取的 uuid，過期則移除並回傳 null
     */
    private String getSolidCache(String schno, Integer solid) throws JSONException {
        // A blank schno defaults to the current school, as putSolidCache does, so reads and writes
        // agree on the key.
        String key = !(StringUtil.isBlank(schno)) ? schno : getConfig().getSchoolNo();
        String cacheKey = key + "_" + solid;
        JSONObject param = (JSONObject) solCache.get(cacheKey);

        if (param == null) {
            return null;
        } else {
            String expireTime = param.getString("expire_time");
            String now = DateTools.currentTimestamp(12);

            int r = now.compareTo(expireTime);

            if (r >= 0) {
                solCache.remove(cacheKey);
                return null;
            } else {
                return param.getString("uuid");
            }
        }
    }

    /*
    學生資料快取，不寫檔案
     */
    private String getStdCache(String schno, Integer stdId) throws JSONException {
        // Uses the same key rule and expiry test as getSolidCache, on the student map.
        String key = !(StringUtil.isBlank(schno)) ? schno : getConfig().getSchoolNo();
        String cacheKey = key + "_" + stdId;
        JSONObject param = (JSONObject) stdCache.get(cacheKey);

        if (param == null) {
            return null;
        } else {
            String expireTime = param.getString("expire_time");
            String now = DateTools.currentTimestamp(12);

            int r = now.compareTo(expireTime);

            if (r >= 0) {
                stdCache.remove(cacheKey);
                return null;
            } else {
                return param.getString("uuid");
            }
        }
    }

    /*
    老師資料快取，不寫檔案
     */
    private String getTeaCache(String schno, Integer teaId) throws JSONException {
        // Uses the same key rule and expiry test as getSolidCache, on the teacher map.
        String key = !(StringUtil.isBlank(schno)) ? schno : getConfig().getSchoolNo();
        String cacheKey = key + "_" + teaId;
        JSONObject param = (JSONObject) teaCache.get(cacheKey);

        if (param == null) {
            return null;
        } else {
            String expireTime = param.getString("expire_time");
            String now = DateTools.currentTimestamp(12);

            int r = now.compareTo(expireTime);

            if (r >= 0) {
                teaCache.remove(cacheKey);
                return null;
            } else {
                return param.getString("uuid");
            }
        }
    }

    private void handlePersonalError(PhotoCallback callback, JSONObject error) {

        try {
            String now = DateTools.currentTimestamp(12);
            // The expiry is derived from now by DateTools.adjustDate in the "yyyyMMddHHmm" layout.
            // Until it passes, later lookups answer null from the cache instead of retrying.
            String et = DateTools.adjustDate(now, 12, 50, "yyyyMMddHHmm");

            // The callback runs before the cache write, so the caller is answered even if storing
            // the entry fails.
            callback.onResult(null);

            //快取大頭照
            putIdnoCache(getConfig().getIdno(), "", et);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Unlike a failure, a success caches the expire_time the server returned.
     */
    private void handlePersonalResponse(PhotoCallback callback, JSONArray result, JSONObject response) {

        try {
            //是否有資料
            //回傳資料
            String uuid = response.getString("uuid");
            String et = response.getString("expire_time");

            if (StringUtil.isBlank(uuid))
                callback.onResult(null);
            else
                callback.onResult(buildPhotoUrl(AppGlobals.getInstance().getTargetUrlBase(), uuid));

            //快取大頭照
            putIdnoCache(getConfig().getIdno(), uuid, et);
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Same absence caching as handlePersonalError, written under the school and solid the request
     * used.
     */
    private void handleSolidError(PhotoCallback callback, String schnoAu, Integer solidAu, JSONObject error) {

        try {
            String now = DateTools.currentTimestamp(12);
            String et = DateTools.adjustDate(now, 12, 50, "yyyyMMddHHmm");

            callback.onResult(null);

            //快取大頭照
            putSolidCache(schnoAu, solidAu, "", et);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    /**
     * domainAu is the resolved base URL, not the raw domain argument, so a cached uuid and a fresh
     * one build identical URLs.
     */
    private void handleSolidResponse(PhotoCallback callback, String domainAu, String schnoAu, Integer solidAu, JSONArray result, JSONObject response) {

        try {
            //是否有資料
            //回傳資料
            String uuid = response.getString("uuid");
            String et = response.getString("expire_time");


            if (StringUtil.isBlank(uuid))
                callback.onResult(null);
            else
                callback.onResult(buildPhotoUrl(domainAu, uuid));

            //快取大頭照
            putSolidCache(schnoAu, solidAu, uuid, et);
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Same absence caching, in the student map.
     */
    private void handleStdError(PhotoCallback callback, String schnoAu, Integer stdIdAu, JSONObject error) {

        try {
            String now = DateTools.currentTimestamp(12);
            String et = DateTools.adjustDate(now, 12, 50, "yyyyMMddHHmm");

            callback.onResult(null);

            //快取大頭照
            putStdCache(schnoAu, stdIdAu, "", et);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Same handling as handleSolidResponse, writing the student map.
     */
    private void handleStdResponse(PhotoCallback callback, String domainAu, String schnoAu, Integer stdIdAu, JSONArray result, JSONObject response) {

        try {
            //是否有資料
            //回傳資料
            String uuid = response.getString("uuid");
            String et = response.getString("expire_time");

            if (StringUtil.isBlank(uuid))
                callback.onResult(null);
            else
                callback.onResult(buildPhotoUrl(domainAu, uuid));

            //快取大頭照
            putStdCache(schnoAu, stdIdAu, uuid, et);
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Same absence caching, in the teacher map.
     */
    private void handleTeaError(PhotoCallback callback, String schnoAu, Integer teaIdAu, JSONObject error) {

        try {
            String now = DateTools.currentTimestamp(12);
            String et = DateTools.adjustDate(now, 12, 50, "yyyyMMddHHmm");

            callback.onResult(null);

            //快取大頭照
            putTeaCache(schnoAu, teaIdAu, "", et);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Same handling as handleSolidResponse, writing the teacher map.
     */
    private void handleTeaResponse(PhotoCallback callback, String domainAu, String schnoAu, Integer teaIdAu, JSONArray result, JSONObject response) {

        try {
            //是否有資料
            //回傳資料
            String uuid = response.getString("uuid");
            String et = response.getString("expire_time");

            if (StringUtil.isBlank(uuid))
                callback.onResult(null);
            else
                callback.onResult(buildPhotoUrl(domainAu, uuid));

            //快取大頭照
            putTeaCache(schnoAu, teaIdAu, uuid, et);
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    private String buildPhotoUrl(String domain, String uuid) {
        return domain + "web-root/open/file/d/" + uuid;
    }

    /**
     * 快取個人大頭照
     */
    private void putIdnoCache(String idno, String uuid, String expireTime) throws JSONException {
        String schno = getConfig().getSchoolNo();
        // String.format here yields the same "school_idno" text that removeIdnoCache builds by
        // concatenation.
        String cacheKey = String.format("%s_%s", schno, idno);

        JSONObject param = new JSONObject();
        param.put("uuid", uuid);
        param.put("expire_time", expireTime);
        // put replaces any existing entry, so each response refreshes both the uuid and the
        // expiry.
        idnoCache.put(cacheKey, param);
    }

    /**
     * 快取 solid 大頭照
     */
    private void putSolidCache(String schno, Integer solid, String uuid, String expireTime) throws JSONException {
        // A blank schno uses the current school, matching getSolidCache's key rule.
        String key = !StringUtil.isBlank(schno) ? schno : getConfig().getSchoolNo();
        String cacheKey = key + "_" + solid;

        JSONObject param = new JSONObject();
        param.put("uuid", uuid);
        param.put("expire_time", expireTime);
        solCache.put(cacheKey, param);
    }

    /*
    學生資料快取，不寫檔案
     */
    private void putStdCache(String schno, Integer stdId, String uuid, String expireTime) throws JSONException {
        // A blank schno uses the current school, matching getStdCache and removeStdCache keys.
        String key = !StringUtil.isBlank(schno) ? schno : getConfig().getSchoolNo();
        String cacheKey = key + "_" + stdId;

        JSONObject param = new JSONObject();
        param.put("uuid", uuid);
        param.put("expire_time", expireTime);
        stdCache.put(cacheKey, param);
    }

    /*
    老師資料快取，不寫檔案
     */
    private void putTeaCache(String schno, Integer teaId, String uuid, String expireTime) throws JSONException {
        // A blank schno uses the current school, matching getTeaCache and removeTeaCache keys.
        String key = !StringUtil.isBlank(schno) ? schno : getConfig().getSchoolNo();
        String cacheKey = key + "_" + teaId;

        JSONObject param = new JSONObject();
        param.put("uuid", uuid);
        param.put("expire_time", expireTime);
        teaCache.put(cacheKey, param);
    }
}
