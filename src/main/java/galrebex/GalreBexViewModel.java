/*
 * Holds the smart-gate screen's state as LiveData and turns each user edit into a
 * write-then-refresh cycle. Every write method marks loading and sends a one-item listDatas array
 * to the repository, tagged by a section name. On success it calls reloadSections for the sections
 * that edit touched. reloadSections fetches those sections, and applyResponse copies each returned
 * key into its LiveData. Any failing step ends in setError, which clears loading and publishes the
 * message, and observers read state only through the getters.
 */
package galrebex;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.json.ResultCallback;

import gatedata.SmartGateRepository;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.GateConfigEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.MarqueeEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.ParkingPermitEntity;

public class GalreBexViewModel extends ViewModel {

    /**
     * One repository per ViewModel instance; every request here goes through it and reports back
     * through a ResultCallback.
     */
    private final SmartGateRepository repository = new SmartGateRepository();

    /**
     * Raw List holders filled from the response map's siteCameraIp and permanentPlate keys; each
     * keeps its last value when a reload leaves its key out.
     */
    private final MutableLiveData<List> siteCameraIps = new MutableLiveData<>();
    private final MutableLiveData<List> permanentPlates = new MutableLiveData<>();
    private final MutableLiveData<ParkingPermitEntity> parkingPermit = new MutableLiveData<>();
    /**
     * Shared by the marquee and photo carousel sections; applyResponse merges into this one object
     * instead of replacing it.
     */
    private final MutableLiveData<GateConfigEntity> gateConfig = new MutableLiveData<>();

    /**
     * Starts false; resetState sets it true, and only a fetch success or setError sets it back to
     * false.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    // ── 重置狀態 ──────────────────────────────────────────────

    private void resetState() {
        // Called at the start of every request; clearing the error here keeps an old message from
        // showing while a new request runs. LiveData.setValue throws unless called on the main
        // thread, so this and every callback that writes LiveData must run there.
        loading.setValue(true);
        errorMessage.setValue(null);
    }

    // ── 解析回傳資料 ──────────────────────────────────────────

    private void applyResponse(Map<String, Object> response) {
        // Only keys present in the map are applied, so a partial reload leaves other sections
        // untouched. A key present with a null value still sets that LiveData to null, and a value
        // of another type throws ClassCastException at the cast.
        if (response.containsKey("siteCameraIp")) {
            siteCameraIps.setValue((List) response.get("siteCameraIp"));
        }
        if (response.containsKey("permanentPlate")) {
            permanentPlates.setValue((List) response.get("permanentPlate"));
        }
        if (response.containsKey("parkingPermit")) {
            parkingPermit.setValue((ParkingPermitEntity) response.get("parkingPermit"));
        }

        boolean hasMarquee = response.containsKey("marqueeText");
        boolean hasPhotos = response.containsKey("photoCarousel");

        // With neither gate config key present, this returns before touching gateConfig, so a
        // reload of only permanentPlate does not notify gate config observers.
        if (!hasMarquee && !hasPhotos) return;

        // gateConfig 需要合併處理，避免 marqueeText 刷新時丟失 photos
        GateConfigEntity newConfig;
        // The existing entity is changed in place and set again, so fields the response does not
        // carry survive. Example: the config holds photos and a response has only marqueeText, so
        // hasMarquee is true and hasPhotos false. The marquee item is replaced and the photo list
        // kept.
        if (gateConfig.getValue() != null) {
            newConfig = gateConfig.getValue();
        } else {
            newConfig = new GateConfigEntity();
        }

        if (hasMarquee) {
            newConfig.setMarqueeItem((MarqueeEntity) response.get("marqueeText"));
        }
        if (hasPhotos) {
            newConfig.setPhotoList((List) response.get("photoCarousel"));
        }
        // setValue with the same instance still notifies observers, which is how the in-place
        // change reaches the UI.
        gateConfig.setValue(newConfig);
    }

    // ── 跑馬燈與停車許可 ──────────────────────────────────────

    /** 新增或編輯跑馬燈文字，uuid 為 null/空字串時為新增 */
    public void addMarqueeText(String uuid, String text) {
        resetState();
        // The request body is always a one-element array whose name field selects the section
        // being written.
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("name", "marqueeText");
            if (uuid != null && !uuid.isEmpty()) data.put("uuid", uuid);
            data.put("text", text);
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            // Both sections are reloaded because both feed gateConfig; naming photoCarousel also
            // makes reloadSections send carousel "1".
            @Override public void onSuccess(Void v) { reloadSections("marqueeText,photoCarousel"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    /** 設定停車許可 */
    public void setParkingPermit(String uuid, boolean permit) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("name", "parkingPermit");
            // As in addMarqueeText, a null or empty uuid leaves the uuid key out of the record.
            if (uuid != null && !uuid.isEmpty()) data.put("uuid", uuid);
            // The boolean is sent as the string "1" for true and "0" for false.
            data.put("permit", permit ? "1" : "0");
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("parkingPermit"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── 監視點設定 ────────────────────────────────────────────

    /** 新增監視點 */
    public void addSiteCamera(String cameraName, String cameraIp) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            // No uuid key is sent; the record carries only the name, camera name and IP.
            data.put("name", "siteCameraIp");
            data.put("cameraName", cameraName);
            data.put("cameraIp", cameraIp);
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("siteCameraIp"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── 輪播管理 ──────────────────────────────────────────────

    /**
     * 上傳輪播照片並寫入 listDatas
     */
    public void uploadPhotoCarousel(String uuid) {
        resetState();
        // Three asynchronous steps run nested: get an upload session id, upload the photo with it
        // and uuid to get a token, then save a photoCarousel record carrying that token. A failure
        // at any step stops the chain in setError, and loading stays true until the final reload
        // or an error.
        repository.fetchUploadSession(new ResultCallback<String>() {
            @Override
            public void onSuccess(String sessionId) {
                repository.uploadPhoto(sessionId, uuid, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        JSONArray listDatas = new JSONArray();
                        try {
                            JSONObject data = new JSONObject();
                            data.put("name", "photoCarousel");
                            // Only the token from the upload is stored; uuid was used for the
                            // upload call and is not written to this record.
                            data.put("token", token);
                            listDatas.put(data);
                        } catch (JSONException ignored) {}
                        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
                            @Override public void onSuccess(Void v) { reloadSections("marqueeText,photoCarousel"); }
                            @Override public void onError(String msg) { setError(msg); }
                        });
                    }
                    @Override public void onError(String msg) { setError(msg); }
                });
            }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── 號碼牌設定 ────────────────────────────────────────────

    /** 新增號碼牌 */
    public void addPermanentPlate(String plateNo, String plateName) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            // This record differs from updatePermanentPlate's only in having no uuid key.
            data.put("name", "permanentPlate");
            data.put("plateNo", plateNo);
            data.put("plateName", plateName);
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("permanentPlate"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── 停用服務 ──────────────────────────────────────────────

    /** 停用監視點 */
    public void disableSiteCamera(String uuid, String cameraName) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("name", "siteCameraIp");
            data.put("uuid", uuid);
            // Disabling writes status "0" on the record named by uuid; a null uuid makes put leave
            // the key out.
            data.put("status", "0");
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("siteCameraIp"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    /** 停用輪播照片 */
    public void disablePhotoCarousel(String uuid) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("name", "photoCarousel");
            data.put("uuid", uuid);
            // Same status "0" pattern; the reload includes marqueeText too because both sections
            // feed gateConfig.
            data.put("status", "0");
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("marqueeText,photoCarousel"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    /** 停用號碼牌 */
    public void disablePermanentPlate(String uuid, String plateNo, String plateName) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("name", "permanentPlate");
            data.put("uuid", uuid);
            data.put("plateNo", plateNo);
            // plateNo travels with the disable request alongside uuid and status.
            data.put("status", "0");
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("permanentPlate"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── 號碼牌編輯 ────────────────────────────────────────────

    /** 編輯號碼牌 */
    public void updatePermanentPlate(String uuid, String plateNo, String plateName) {
        resetState();
        JSONArray listDatas = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("name", "permanentPlate");
            // Carrying uuid is what sets this write apart from addPermanentPlate's record.
            data.put("uuid", uuid);
            data.put("plateNo", plateNo);
            data.put("plateName", plateName);
            listDatas.put(data);
        } catch (JSONException ignored) {}
        repository.saveListDatas(listDatas, new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { reloadSections("permanentPlate"); }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── Getter ────────────────────────────────────────────────

    public LiveData<List> getSiteCameraIps() { return siteCameraIps; }
    /**
     * The getters expose the holders as read-only LiveData, so only this class can set values.
     */
    public LiveData<List> getPermanentPlates() { return permanentPlates; }
    public LiveData<ParkingPermitEntity> getParkingPermit() { return parkingPermit; }
    public LiveData<GateConfigEntity> getGateConfig() { return gateConfig; }
    public LiveData<Boolean> getLoading() { return loading; }
    public LiveData<String> getErrorMessage() { return errorMessage; }

    // ── 初始拉全量資料（targetData="all"，carousel="1"）──────

    public void loadAll() {
        resetState();
        // targetData "all" with carousel "1" requests every section, photos included, in one call.
        repository.fetchData("all", "1", new ResultCallback<Map<String, Object>>() {
            @Override public void onSuccess(Map<String, Object> response) {
                // Loading is cleared before the data is applied, so observers fired by the data
                // already see loading false.
                loading.setValue(false);
                applyResponse(response);
            }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    // ── 局部刷新（targetData 只帶指定區段，carousel 依需求決定）

    /**
     * @param targetData 要刷新的區段，多個以逗號分隔，例如 "marqueeText,photoCarousel"
     */
    public void reloadSections(String targetData) {
        // carousel 僅在刷新 photoCarousel 時一併拉回，其他情況不需要
        String carousel = targetData.contains("photoCarousel") ? "1" : "";
        // Reached from every write's success path, so loading is set true again and the error
        // cleared before the fetch. Example: "marqueeText,photoCarousel" gives carousel "1", and
        // "permanentPlate" gives "". A null targetData throws at contains.
        resetState();
        repository.fetchData(targetData, carousel, new ResultCallback<Map<String, Object>>() {
            @Override public void onSuccess(Map<String, Object> response) {
                loading.setValue(false);
                applyResponse(response);
            }
            @Override public void onError(String msg) { setError(msg); }
        });
    }

    /**
     * Ends a request with failure; the message stays published until the next resetState clears
     * it.
     */
    private void setError(String msg) {
        loading.setValue(false);
        errorMessage.setValue(msg);
    }
}
