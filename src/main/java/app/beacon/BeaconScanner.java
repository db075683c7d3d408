/*
 * Keeps one shared scanner that loads beacon definitions from a server, watches them over
 * Bluetooth LE and reports the closest one to a BeaconCallback. configure2 resets state and sends
 * the "getBeacon" request, and onSuccess2 passes the reply to loadBeacons. loadBeacons indexes
 * each beacon by a uuid_major_minor key and then runs checkPermissions. When location, Bluetooth
 * and BLE support are all present, checkPermissions builds a BeaconManager whose listeners update
 * the seen and RSSI maps and rerun pickNearestBeacon, then calls onPermissionsChecked.
 * startMonitoring then starts the regions and the scan.
 */
package app.beacon;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppGlobals;
import app.core.AppLog;

import ibeacon.Beacon;
import ibeacon.BeaconManager;
import ibeacon.BeaconRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;

public class BeaconScanner implements ApiCallback {
    private AppGlobals appGlobals;
    BeaconManager beaconManager;
    /**
     * Key to Boolean telling whether that beacon is currently seen; loadBeacons sets false, the
     * listeners set true or false.
     */
    Map detectedBeacons;
    Map beaconJsonByKey;
    /**
     * Key to the last RSSI from the range listener; a beacon with no entry counts as 0 and is
     * never picked.
     */
    Map rssiByBeacon;
    /**
     * Keys in load order; pickNearestBeacon walks this list, so on equal RSSI the earlier beacon
     * wins.
     */
    List beaconKeys;
    /**
     * Beacon JSON objects in load order, from which startMonitoring and stopMonitoring rebuild
     * their regions.
     */
    List beaconJsons;
    public boolean scanning;
    /**
     * Set by configure2 to block repeat requests; cleared by a successful checkPermissions or a
     * failed getBeacon request.
     */
    public boolean configured;
    private String tag = "IBeaconManager";

    private static BeaconScanner instance;

    /**
     * Creates the instance on the first call only; every call replaces the callback, so the latest
     * caller receives all later reports.
     */
    public static BeaconScanner getInstance(BeaconCallback cb) {
        if (instance == null) {
            instance = new BeaconScanner();
        }
        instance.callback = cb;
        return instance;
    }

    private BeaconCallback callback;
    private boolean hasLocationPermission;
    private boolean hasBluetoothPermission;
    private boolean hasBleFeature;
    private JSONObject nearestBeacon;
    private final boolean enabled = false;

    private BeaconScanner() {
        appGlobals = AppGlobals.getInstance();
        detectedBeacons = new HashMap();
        beaconJsonByKey = new HashMap();
        rssiByBeacon = new HashMap();
        beaconKeys = new ArrayList();
        beaconJsons = new ArrayList();
        scanning = false;
        configured = false;
    }

    private void log(String msg) {
    }

    /**
     * An empty array shows a message and returns, so no permissions are checked and no manager is
     * built. Keys join uuid, major and minor with underscores, e.g. uuid "abc", major 1, minor 2
     * gives "abc_1_2"; a missing major or minor becomes 0 through optInt.
     */
    private void loadBeacons(JSONArray beaconArray) throws JSONException {
        AppLog.debug(tag, "setBeacon:" + beaconArray.length());
        if (beaconArray.length() < 1) {
            callback.showMessage("尚未設定站點");
            return;
        }
        for (int i = 0; i < beaconArray.length(); i++) {
            JSONObject beacon = beaconArray.getJSONObject(i);
            String tmpKey = beacon.optString("beacon_uuid") + "_" + beacon.optInt("beacon_majorid") + "_" + beacon.optInt("beacon_minorid");
            // Every loaded beacon starts as not seen, so pickNearestBeacon ignores it until a
            // listener marks it.
            detectedBeacons.put(tmpKey, false);
            beaconKeys.add(tmpKey);
            beaconJsonByKey.put(tmpKey, beacon);
            beaconJsons.add(beacon);
        }
        checkPermissions();
    }

    // Picks the detected beacon with the smallest absolute RSSI value.
    private void pickNearestBeacon() {
        // Holds the smallest absolute RSSI so far, e.g. readings -70 then -55 give 70 then 55, so
        // the -55 beacon is chosen.
        int minDistance = Integer.MAX_VALUE;
        this.nearestBeacon = null;
        int i = 0;
        while (i < this.beaconKeys.size()) {
            String key = (String) this.beaconKeys.get(i);
            if (this.detectedBeacons.containsKey(key) && ((Boolean) this.detectedBeacons.get(key)).booleanValue()) {
                JSONObject beacon = (JSONObject) this.beaconJsonByKey.get(key);
                int distance = this.rssiByBeacon.containsKey(key) ? ((Integer) this.rssiByBeacon.get(key)).intValue() : 0;
                // Skips an RSSI of 0, meaning never ranged, and any reading not strictly closer
                // than the current best.
                if (!(distance == 0 || Math.abs(distance) >= minDistance)) {
                    minDistance = Math.abs(distance);
                    this.nearestBeacon = beacon;
                }
            }
            i++;
        }
        if (this.nearestBeacon != null) {
            log("monitorNearestIBeacon()=" + this.nearestBeacon);
            this.callback.onNearestBeacon(this.nearestBeacon);
        } else if (!this.hasLocationPermission | !this.hasBluetoothPermission) {
            this.callback.showMessage("請開啟藍芽及定位功能");
            log("monitorError(請開啟藍芽及定位功能)");
        } else if (!this.hasBleFeature) {
            this.callback.showMessage("裝置不支援BLE功能");
            log("monitorError(裝置不支援BLE功能)");
        } else {
            this.callback.showMessage("尚未偵測到區域");
            log("monitorError(尚未偵測到區域)");
        }
    }

    /**
     * Sends the request tagged "getBeacon" with an empty body; onSuccess2 and onFailure match on
     * that tag. An exception while sending is only printed.
     */
    private void fetchBeaconConfig() {
        try {
            new ApiRequest3(this).request("getBeacon", appGlobals.getTargetUrlBase(), "web-app_program/service/oauth_data/ibeacon/select", new JSONObject(), appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the three conditions fresh on each call and stores them for startMonitoring and for
     * the message choice in pickNearestBeacon. On success a new BeaconManager replaces any earlier
     * one; on failure none is built and pickNearestBeacon runs only to show why.
     */
    public void checkPermissions() {
        this.hasLocationPermission = this.callback.isLocationOn();
        this.hasBluetoothPermission = this.callback.isBluetoothOn();
        this.hasBleFeature = App.getContext().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        AppLog.debug(this.tag, "hasLoc=" + this.hasLocationPermission + ", hasBL=" + this.hasBluetoothPermission + ", hasBLE=" + this.hasBleFeature);
        if (this.hasLocationPermission && this.hasBluetoothPermission && this.hasBleFeature) {
            this.beaconManager = new BeaconManager(App.getContext());
            this.beaconManager.setMonitorListener(new BeaconManager.MonitorListener() {
                @Override
                public void onEnterRegion(BeaconRegion region) {
                    // The region id is the map key, so pickNearestBeacon only sees it when it
                    // equals a key built in loadBeacons.
                    BeaconScanner.this.detectedBeacons.put(region.getId(), true);
                    BeaconScanner.this.pickNearestBeacon();
                }

                @Override
                public void onExitRegion(BeaconRegion region) {
                    BeaconScanner.this.detectedBeacons.put(region.getId(), false);
                    BeaconScanner.this.pickNearestBeacon();
                }
            });
            this.beaconManager.setRangeListener(new BeaconManager.RangeListener() {
                @Override
                public void onBeaconRanged(Beacon region) {
                    // Ranging stores the RSSI and also marks the beacon seen, so a ranged beacon
                    // counts even without an enter event.
                    BeaconScanner.this.rssiByBeacon.put(region.getId(), region.getRssi());
                    BeaconScanner.this.detectedBeacons.put(region.getId(), true);
                    BeaconScanner.this.pickNearestBeacon();
                }
            });
            AppLog.debug(this.tag, "checkPermisson() done");
            // Cleared here so a later configure2 can reload the beacon list.
            this.configured = false;
            this.callback.onPermissionsChecked();
            return;
        }
        pickNearestBeacon();
        AppLog.debug(this.tag, "checkPermisson() fail");
    }

    /**
     * Repeated calls do nothing until checkPermissions, or a failed list request, clears configured. Beacon state is reset
     * and any scan stopped before the list is requested; the reply arrives in onSuccess2.
     */
    public void configure2() {
        if (this.configured) {
            return;
        }
        AppLog.debug(this.tag, "configure()");
        this.configured = true;
        // Must run before the lists are replaced, because it walks beaconJsons to stop the regions
        // of the old list.
        stopMonitoring();
        this.detectedBeacons = new HashMap();
        this.beaconJsonByKey = new HashMap();
        this.rssiByBeacon = new HashMap();
        this.beaconKeys = new ArrayList();
        this.beaconJsons = new ArrayList();
        this.scanning = false;
        fetchBeaconConfig();
    }

    public void startMonitoring() {
        // Does nothing until checkPermissions has succeeded, and nothing while already scanning,
        // so repeat calls start no duplicate regions.
        if (this.hasLocationPermission && this.hasBluetoothPermission && this.hasBleFeature && this.beaconManager != null && !this.scanning) {
            // The cast holds because loadBeacons only adds JSONObject entries.
            for (JSONObject beacon : (List<JSONObject>) this.beaconJsons) {
                BeaconRegion region = BeaconRegion.create(beacon.optString("beacon_uuid"), beacon.optInt("beacon_majorid"), beacon.optInt("beacon_minorid"));
                this.beaconManager.startMonitoring(region);
                AppLog.debug(this.tag, "startMonitoring=" + beacon);
            }
            this.beaconManager.startScan();
            this.scanning = true;
            AppLog.debug(this.tag, "startScanBeacon");
        }
    }

    /**
     * Stops the regions rebuilt from the current beacon list and clears scanning so
     * startMonitoring can run again.
     */
    public void stopMonitoring() {
        if (this.beaconManager != null) {
            for (JSONObject beacon : (List<JSONObject>) this.beaconJsons) {
                BeaconRegion region = BeaconRegion.create(beacon.optString("beacon_uuid"), beacon.optInt("beacon_majorid"), beacon.optInt("beacon_minorid"));
                this.beaconManager.stopMonitoring(region);
                AppLog.debug(this.tag, "stopMonitoring=" + beacon);
            }
            this.beaconManager.stopScan();
            this.scanning = false;
            AppLog.debug(this.tag, "stopScan");
        }
    }

    @Override
    public void onSuccess2(String seq, String response, JSONObject reqJson, JSONArray arrayJson) throws JSONException {
        // Replies to other requests sharing this callback are ignored.
        if (!seq.equals("getBeacon")) {
            return;
        }
        loadBeacons(arrayJson);
    }

    @Override
    public void onFailure(String seq, String response, JSONObject json) {
        if ("getBeacon".equals(seq)) {
            AppLog.debug(this.tag, "getBeacon failed: " + response);
            // Clearing configured lets the next configure2 send the request again.
            this.configured = false;
        }
    }
}
