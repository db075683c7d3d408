/*
 * Talks to a remote IoT management service about lamps. fetchDevices and fetchRooms send GET
 * requests and take the first element of the response array. If its success flag is set, they pass
 * data.devices or data.rooms through the static parse helpers into the private builders, which
 * turn the JSON into LampEntity or RoomEntity lists. sendCommand and sendBatchCommand build OnOff
 * command objects and hand them to sendCommands, which POSTs them. Each request reads the base URL
 * and access token from the shared AppGlobals instance when it is built. Results return through
 * ResultCallback: a list or "ok" on success, a message on error.
 */
package ems.lamp;

import api.client.ApiRequest;

import app.json.ResultCallback;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity.LampEntity;
import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity.RoomEntity;

public class LampModel {
    /**
     * Taken once at construction, but each request reads the URL base and token from it again, so
     * a token changed later is used by later calls.
     */
    private final AppGlobals session;

    /**
     * Lets the anonymous response callbacks reach the private builder of a given model. A null
     * array gives an empty list.
     */
    static List<LampEntity> parseLamps(LampModel model, JSONArray devices) {
        return model.buildLampEntities(devices);
    }

    static List<RoomEntity> parseRooms(LampModel model, JSONArray rooms) {
        return model.buildRoomEntities(rooms);
    }

    public LampModel() {
        session = AppGlobals.getInstance();
    }

    /** 將 devices JSONArray 解析為 LampEntity 清單（遍歷 entities 找 OnOff 類型） */
    private List<LampEntity> buildLampEntities(JSONArray jaDevices) {
        List<LampEntity> result = new ArrayList<>();
        // A null input yields an empty list rather than null, so callers can iterate the result
        // without a check.
        if (jaDevices == null) return result;

        for (int i = 0; i < jaDevices.length(); i++) {
            JSONObject joDevice = jaDevices.optJSONObject(i);
            // Non-object entries and devices without an entities array are dropped from the
            // result.
            if (null == joDevice) continue;

            JSONArray jaEntities = joDevice.optJSONArray("entities");
            if (null == jaEntities) continue;

            // 找 OnOff entity
            boolean isOn = false;
            boolean isOnFound = false;
            // Entities are scanned in order and the loop stops at the first OnOff one. For
            // example, [{entity_type:"Dimmer"}, {entity_type:"OnOff",
            // attributes:{is_on:{value:true}}}] ends with isOn true and isOnFound true. An OnOff
            // entity that lacks attributes or is_on still counts as found, with isOn left false.
            for (int j = 0; j < jaEntities.length(); j++) {
                JSONObject joEntity = jaEntities.optJSONObject(j);
                if (null == joEntity) continue;

                String entityType = joEntity.optString("entity_type");
                if ("OnOff".equals(entityType)) {
                    JSONObject joAttributes = joEntity.optJSONObject("attributes");
                    if (null != joAttributes) {
                        JSONObject joIsOn = joAttributes.optJSONObject("is_on");
                        if (null != joIsOn) {
                            isOn = joIsOn.optBoolean("value", false);
                        }
                    }
                    isOnFound = true;
                    break;
                }
            }
            // A device with no OnOff entity is not treated as a lamp and is skipped.
            if (!isOnFound) continue;

            // 名稱為空或 "null"：使用預設名稱
            String deviceName = joDevice.optString("name");
            // optString gives "" for a missing key, and org.json renders a JSON null as the text
            // "null", so both cases fall back to the fixed default name.
            if (deviceName.isEmpty() || "null".equals(deviceName)) {
                deviceName = "智慧電燈";
            }

            LampEntity lamp = new LampEntity();
            lamp.setDeviceId(joDevice.optString("device_id"));
            lamp.setName(deviceName);
            lamp.setRoomId(joDevice.optString("room_id"));
            // A missing is_online counts as offline, which makes sendBatchCommand skip this lamp.
            // device_id and room_id become "" when absent.
            lamp.setIsOnline(joDevice.optBoolean("is_online", false));
            lamp.setIsOn(isOn);

            result.add(lamp);
        }
        return result;
    }

    /** 將 rooms JSONArray 解析為 RoomEntity 清單 */
    private List<RoomEntity> buildRoomEntities(JSONArray jaRooms) {
        List<RoomEntity> result = new ArrayList<>();
        if (jaRooms == null) return result;

        for (int i = 0; i < jaRooms.length(); i++) {
            JSONObject joRoom = jaRooms.optJSONObject(i);
            // Every object entry becomes a room with no filtering. Missing room_id or name become
            // "".
            if (null == joRoom) continue;

            RoomEntity room = new RoomEntity();
            room.setRoomId(joRoom.optString("room_id"));
            room.setName(joRoom.optString("name"));

            result.add(room);
        }
        return result;
    }

    // ──────────────────────────────── 對外方法 ────────────────────────────────

    /**
     * 取得指定結構下的所有 IoT 裝置，並解析為 LampEntity 清單
     *
     * @param structureId 目標結構 ID
     * @param roomId 房間 ID（null 或空字串則不帶入）
     * @param callback 成功回傳 List&lt;LampEntity&gt;，失敗回傳錯誤訊息
     */
    public void fetchDevices(String structureId, String roomId, final ResultCallback callback) {
        JSONObject params = new JSONObject();
        // If a put fails, the failure is only logged and the request still goes out with whatever
        // keys were added.
        try {
            params.put("structure_id", structureId);
            // A null or empty roomId leaves room_id out, so the request is not narrowed to one
            // room.
            if (roomId != null && !roomId.isEmpty()) {
                params.put("room_id", roomId);
            }
        } catch (Exception e) {
            AppLog.debug("EmsLampModel", "fetchDevices params failed", e);
        }

        new ApiRequest(session.getTargetUrlBase(), "b/iotmgt/p/vendor/ferqo/devices")
                .setPayload(params)
                .setAccessToken(session.getAccessToken())
                .executeAllNormal("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray ja, JSONObject joData) {
                        try {
                            // The response is expected to hold, as its first element, an object
                            // with success, message and data. With no such object the fixed
                            // read-failure text is sent. If success is false or absent, the
                            // server's message is forwarded, which is "" when message is missing.
                            JSONObject joResult = (null == ja) ? null : ja.optJSONObject(0);
                            if (null == joResult || !joResult.optBoolean("success", false)) {
                                String msg = (null == joResult) ? "讀取失敗" : joResult.optString("message");
                                callback.onError(msg);
                                return;
                            }

                            JSONObject joResultData = joResult.optJSONObject("data");
                            // A missing data object or devices array becomes null and then an
                            // empty list, so this still reports success.
                            JSONArray jaDevices = (null != joResultData) ? joResultData.optJSONArray("devices") : null;

                            List<LampEntity> lamps = parseLamps(LampModel.this, jaDevices);
                            callback.onSuccess(lamps);
                        } catch (Exception e) {
                            // A parse exception is logged, and the caller gets a fixed
                            // parse-failure message instead of the exception.
                            AppLog.debug("EmsLampModel", "parse devices failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Transport-level errors from ApiRequest are passed through unchanged.
                        callback.onError(errorMessage);
                    }
                });
    }

    /**
     * 取得指定結構下的房間列表，並解析為 RoomEntity 清單
     *
     * @param structureId 目標結構 ID
     * @param callback 成功回傳 List&lt;RoomEntity&gt;，失敗回傳錯誤訊息
     */
    public void fetchRooms(String structureId, final ResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("structure_id", structureId);
        } catch (Exception e) {
            AppLog.debug("EmsLampModel", "fetchRooms params failed", e);
        }

        // Response handling matches fetchDevices, but the list is read from data.rooms.
        new ApiRequest(session.getTargetUrlBase(), "b/iotmgt/p/vendor/ferqo/rooms")
                .setPayload(params)
                .setAccessToken(session.getAccessToken())
                .executeAllNormal("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray ja, JSONObject joData) {
                        try {
                            JSONObject joResult = (null == ja) ? null : ja.optJSONObject(0);
                            if (null == joResult || !joResult.optBoolean("success", false)) {
                                String msg = (null == joResult) ? "讀取失敗" : joResult.optString("message");
                                callback.onError(msg);
                                return;
                            }

                            JSONObject joResultData = joResult.optJSONObject("data");
                            JSONArray jaRooms = (null != joResultData) ? joResultData.optJSONArray("rooms") : null;

                            List<RoomEntity> rooms = parseRooms(LampModel.this, jaRooms);
                            callback.onSuccess(rooms);
                        } catch (Exception e) {
                            AppLog.debug("EmsLampModel", "parse rooms failed", e);
                            callback.onError("資料解析失敗");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        callback.onError(errorMessage);
                    }
                });
    }

    /**
     * 批次對多台在線裝置送出指令（離線裝置略過）
     *
     * @param structureId 目標結構 ID
     * @param lamps 目標裝置清單
     * @param command 指令
     * @param callback 成功/失敗回呼
     */
    public void sendBatchCommand(String structureId, List<LampEntity> lamps, String command, final ResultCallback callback) {
        JSONArray jaCommands = new JSONArray();
        if (lamps != null) {
            // Null entries and offline lamps give no command. For example, three lamps where one
            // is null and one offline produce one command. Each command carries the same command
            // string and an empty fields object.
            for (LampEntity lamp : lamps) {
                if (null == lamp || !lamp.getIsOnline()) continue;
                try {
                    JSONObject joCmd = new JSONObject();
                    joCmd.put("deviceId", lamp.getDeviceId());
                    joCmd.put("entityType", "OnOff");
                    joCmd.put("command", command);
                    joCmd.put("fields", new JSONObject());
                    jaCommands.put(joCmd);
                } catch (Exception e) {
                    AppLog.debug("EmsLampModel", "sendBatchCommand build cmd failed", e);
                }
            }
        }

        // With nothing to send, the caller gets an error and no request is made.
        if (jaCommands.length() == 0) {
            callback.onError("沒有可控制的在線裝置");
            return;
        }

        // 超過 50 筆只記錄警告，不截斷
        if (jaCommands.length() > 50) {
            AppLog.error("EmsLampModel", new Throwable("batch command size "
                    + jaCommands.length() + " > 50，需分批送出"));
        }

        sendCommands(structureId, jaCommands, "批次指令送出失敗", callback);
    }

    /**
     * 對單台裝置送出指令
     *
     * @param structureId 目標結構 ID
     * @param deviceId 目標裝置 ID
     * @param command 指令
     * @param callback 成功/失敗回呼
     */
    public void sendCommand(String structureId, String deviceId, String command, final ResultCallback callback) {
        // Unlike the batch path, there is no online check here; the command goes to deviceId as
        // given.
        try {
            JSONObject joCmd = new JSONObject();
            joCmd.put("deviceId", deviceId);
            joCmd.put("entityType", "OnOff");
            joCmd.put("command", command);
            joCmd.put("fields", new JSONObject());

            JSONArray jaCommands = new JSONArray();
            // A one-element array lets a single command share the batch sending path.
            jaCommands.put(joCmd);
            sendCommands(structureId, jaCommands, "指令送出失敗", callback);
        } catch (Exception e) {
            AppLog.debug("EmsLampModel", "sendCommand failed", e);
            callback.onError("指令送出失敗");
        }
    }

    /** 共用指令送出邏輯 */
    private void sendCommands(String structureId, JSONArray jaCommands,
                              final String errFallback, final ResultCallback callback) {
        try {
            JSONObject params = new JSONObject();
            // The command body uses camelCase keys (structureId, commands), while the fetch
            // requests use structure_id.
            params.put("structureId", structureId);
            params.put("commands", jaCommands);

            new ApiRequest(session.getTargetUrlBase(), "b/iotmgt/p/vendor/ferqo/device-commands")
                    .setParams(params)
                    .setAccessToken(session.getAccessToken())
                    .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray ja, JSONObject joData) {
                            // On success the caller gets the fixed string "ok", not server data.
                            // On failure it gets the server message, or errFallback when no result
                            // object came back.
                            JSONObject joResult = (null == ja) ? null : ja.optJSONObject(0);
                            if (null != joResult && joResult.optBoolean("success", false)) {
                                callback.onSuccess("ok");
                            } else {
                                String msg = (null == joResult) ? errFallback : joResult.optString("message");
                                callback.onError(msg);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            callback.onError(errorMessage);
                        }
                    });
        } catch (Exception e) {
            // Exceptions while building the body or starting the request are reported with the
            // caller's fallback text.
            AppLog.debug("EmsLampModel", "sendCommands failed", e);
            callback.onError(errFallback);
        }
    }
}
