/*
 * An immutable value, created through the package-private constructor by package code such as
 * BeaconManager for each matching scan result.
 */
package ibeacon;

/**
 * 掃描到的一次 iBeacon 訊號：所屬監測區的 id 與訊號強度（RSSI，dBm）。
 */
public class Beacon {
    private final String id;
    private final int rssi;

    Beacon(String id, int rssi) {
        this.id = id;
        this.rssi = rssi;
    }

    public String getId() {
        return id;
    }

    public int getRssi() {
        return rssi;
    }
}
