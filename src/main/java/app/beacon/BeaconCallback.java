/*
 * Hooks a beacon scanner uses to report the nearest beacon, show messages and read device state.
 */
package app.beacon;

import org.json.JSONObject;

public interface BeaconCallback {
    public void onNearestBeacon(JSONObject json);

    public void showMessage(String msg);

    public boolean isLocationOn();

    public boolean isBluetoothOn();

    public void onPermissionsChecked();
}
