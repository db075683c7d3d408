/*
 * Reads and writes the gate settings under SETTING_PATH. fetchData sends target_data and carousel,
 * and parse turns the reply into entity objects in a map keyed by section name. saveListDatas
 * writes settings back. Photo upload takes two steps: fetchUploadSession gets a token, then
 * uploadPhoto sends the file under that token and returns it for saving in a setting. Results and
 * request errors go to the ResultCallback unchanged. Requests built by request() use the API URL
 * and access token from AppGlobals, while the upload uses the target base URL.
 */
package gatedata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.client.ApiRequest;
import app.core.AppGlobals;
import app.json.ResultCallback;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.CameraEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.MarqueeEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.ParkingPermitEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PhotoEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PlateEntity;

/**
 * 智慧校門設定（web-galrebex res/setting）：讀取各區段、寫入 listDatas、上傳輪播照片。
 * 讀回的區段：siteCameraIp、permanentPlate、parkingPermit、marqueeText、photoCarousel。
 */
public class SmartGateRepository {

    private static final String SETTING_PATH = "web-galrebex/res/setting/";

    /**
     * Session values are read on every call, so a changed URL or token applies to the next
     * request.
     */
    private ApiRequest request(String path, JSONObject params) {
        AppGlobals session = AppGlobals.getInstance();
        return new ApiRequest(session.getApiUrl(), path)
                .setParams(params)
                .setAccessToken(session.getAccessToken());
    }

    /** targetData 為 "all" 或以逗號分隔的區段名稱；carousel 為 "1" 時一併取回輪播照片。 */
    public void fetchData(String targetData, String carousel, ResultCallback<Map<String, Object>> callback) {
        JSONObject params = new JSONObject();
        try {
            // A null targetData or carousel leaves that key out, since JSONObject.put with a null
            // value removes the key.
            params.put("target_data", targetData);
            params.put("carousel", carousel);
        } catch (JSONException ignored) {
        }
        request(SETTING_PATH + "get_gate_setting", params).executeAll("POST", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray array, JSONObject extra) {
                // The settings object is the first array element; an empty array falls back to
                // extra. A null element or extra becomes an empty object, so parse returns an
                // empty map.
                JSONObject data = array.length() > 0 ? array.optJSONObject(0) : extra;
                callback.onSuccess(parse(data == null ? new JSONObject() : data));
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Each section is added only when present with the expected JSON type, so absent sections have
     * no key at all. Value types differ by key: siteCameraIp, permanentPlate and photoCarousel map
     * to Lists, while parkingPermit and marqueeText map to single entities, so callers must cast
     * by key.
     */
    private Map<String, Object> parse(JSONObject data) {
        Map<String, Object> map = new HashMap<>();
        JSONArray cameras = data.optJSONArray("siteCameraIp");
        if (cameras != null) {
            List<CameraEntity> list = new ArrayList<>();
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject o = cameras.optJSONObject(i);
                if (o == null) continue;
                CameraEntity e = new CameraEntity();
                e.setUuid(o.optString("uuid"));
                e.setCameraName(o.optString("cameraName"));
                e.setCameraIp(o.optString("cameraIp"));
                list.add(e);
            }
            map.put("siteCameraIp", list);
        }
        JSONArray plates = data.optJSONArray("permanentPlate");
        if (plates != null) {
            List<PlateEntity> list = new ArrayList<>();
            for (int i = 0; i < plates.length(); i++) {
                JSONObject o = plates.optJSONObject(i);
                if (o == null) continue;
                PlateEntity e = new PlateEntity();
                e.setUuid(o.optString("uuid"));
                e.setPlateNo(o.optString("plateNo"));
                e.setPlateName(o.optString("plateName"));
                e.setConUser(o.optString("con_user"));
                e.setConTime(o.optString("con_time"));
                e.setModUser(o.optString("mod_user"));
                e.setModTime(o.optString("mod_time"));
                list.add(e);
            }
            map.put("permanentPlate", list);
        }
        JSONObject permit = data.optJSONObject("parkingPermit");
        if (permit != null) {
            ParkingPermitEntity e = new ParkingPermitEntity();
            e.setUuid(permit.optString("uuid"));
            // optBoolean gives false when "permit" is missing and also accepts the strings "true"
            // or "false".
            e.setPermit(permit.optBoolean("permit"));
            map.put("parkingPermit", e);
        }
        JSONObject marquee = data.optJSONObject("marqueeText");
        if (marquee != null) {
            MarqueeEntity e = new MarqueeEntity();
            e.setUuid(marquee.optString("uuid"));
            e.setText(marquee.optString("text"));
            map.put("marqueeText", e);
        }
        JSONArray photos = data.optJSONArray("photoCarousel");
        if (photos != null) {
            List<PhotoEntity> list = new ArrayList<>();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject o = photos.optJSONObject(i);
                if (o == null) continue;
                PhotoEntity e = new PhotoEntity();
                e.setUuid(o.optString("uuid"));
                e.setUploadAuthUuid(o.optString("uploadAuthUuid"));
                list.add(e);
            }
            map.put("photoCarousel", list);
        }
        return map;
    }

    /** 寫入一或多筆設定（每筆帶 name 指明區段）。 */
    public void saveListDatas(JSONArray listDatas, ResultCallback<Void> callback) {
        JSONObject params = new JSONObject();
        try {
            // A null listDatas removes the key, so the request goes out without it.
            params.put("listDatas", listDatas);
        } catch (JSONException ignored) {
        }
        request(SETTING_PATH + "save_gate_setting", params).executeAll("POST", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray array, JSONObject extra) {
                // The response body is ignored; success is reported with null.
                callback.onSuccess(null);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /** 取得一次性的上傳 token。 */
    public void fetchUploadSession(ResultCallback<String> callback) {
        request(SETTING_PATH + "upload_token", new JSONObject()).executeAll("POST", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray array, JSONObject extra) {
                // The token comes from the first element. An empty array or a missing token goes
                // to onError with a fixed message, so onSuccess never receives "".
                String token = array.length() > 0 ? array.optJSONObject(0).optString("token") : "";
                if (token.isEmpty()) {
                    callback.onError("無法取得上傳憑證");
                } else {
                    callback.onSuccess(token);
                }
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /** 以 token 上傳檔案；成功時回傳同一個 token 供寫入設定。 */
    public void uploadPhoto(String token, String filePath, ResultCallback<String> callback) {
        // The token is part of the URL path, and the request goes to the target base URL instead
        // of the API URL used by request().
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), "/web-root/open/file/u/" + token)
                .setParams(new JSONObject())
                .setSignKey(filePath)
                .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray array, JSONObject extra) {
                        String msg = array.length() > 0 ? array.optJSONObject(0).optString("message") : "";
                        // Only a first-element message of exactly "success" counts as success. Any
                        // other message goes to onError, and an empty one is replaced by a fixed
                        // text. On success the same token is returned so it can be saved through
                        // saveListDatas.
                        if ("success".equals(msg)) {
                            callback.onSuccess(token);
                        } else {
                            callback.onError(msg.isEmpty() ? "照片上傳失敗" : msg);
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        callback.onError(errorMsg);
                    }
                });
    }
}
