/*
 * Scans BLE advertisements and reads iBeacon frames from the manufacturer data. Each frame whose
 * UUID, major and minor match a monitored region refreshes that region's last-seen time, fires
 * onEnterRegion on the first sighting, and reports the RSSI to the range listener. A check
 * repeated on the main looper every two seconds fires onExitRegion for regions unseen for more
 * than ten seconds and forgets them, so the next sighting counts as an enter again. Scan results
 * are posted to the main looper, so the region list and the last-seen map are used from that
 * thread as long as callers use it too.
 */
package ibeacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 以藍牙 BLE 掃描 iBeacon 廣播：監測的區域收到訊號時通知進入與訊號強度，超過 10 秒未收到時通知離開。
 * 掃描所需的藍牙與定位權限由呼叫端先取得。
 */
public class BeaconManager {
    /**
     * Manufacturer ID key used to fetch the iBeacon payload from the scan record.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * A region exits after more than 10 s without a match. Because the check runs every 2 s, the
     * exit is reported roughly 10 to 12 s after the last sighting.
     */
    private static final long EXIT_TIMEOUT_MS = 10000;
    private static final long CHECK_INTERVAL_MS = 2000;

    public interface MonitorListener {
        void onEnterRegion(BeaconRegion region);

        void onExitRegion(BeaconRegion region);
    }

    public interface RangeListener {
        void onBeaconRanged(Beacon beacon);
    }

    private final Context context;
    /**
     * Scan results and the exit check both run on this main-looper handler, so the collections are
     * used without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconRegion> regions = new ArrayList<>();
    /**
     * Maps a region id to the elapsedRealtime of its last match; a key being present means the
     * region counts as entered.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    private MonitorListener monitorListener;
    private RangeListener rangeListener;
    private BluetoothLeScanner scanner;
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Posting keeps handleResult on the main looper alongside the exit check, whatever
            // thread delivers the result.
            handler.post(() -> handleResult(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            handler.post(() -> {
                for (ScanResult result : results) {
                    handleResult(result);
                }
            });
        }
    };

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            // The loop walks a copy, so a listener may start or stop monitoring inside the
            // callback without a ConcurrentModificationException.
            for (BeaconRegion region : new ArrayList<>(regions)) {
                Long seen = lastSeen.get(region.getId());
                // A region never seen has no entry and so never exits. elapsedRealtime is
                // monotonic, so wall-clock changes do not trigger or delay exits.
                if (seen != null && now - seen > EXIT_TIMEOUT_MS) {
                    lastSeen.remove(region.getId());
                    if (monitorListener != null) {
                        monitorListener.onExitRegion(region);
                    }
                }
            }
            // The check reschedules itself only while scanning; stopScan also removes any pending
            // run.
            if (scanning) {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMonitorListener(MonitorListener listener) {
        this.monitorListener = listener;
    }

    public void setRangeListener(RangeListener listener) {
        this.rangeListener = listener;
    }

    /**
     * A duplicate id is ignored, so monitoring the same uuid/major/minor twice keeps one entry. A
     * region added during a scan is matched from the next result on.
     */
    public void startMonitoring(BeaconRegion region) {
        for (BeaconRegion r : regions) {
            if (r.getId().equals(region.getId())) {
                return;
            }
        }
        regions.add(region);
    }

    /**
     * Every entry with the id is removed, walking backward so a removal does not skip the next
     * element. Its last-seen time is dropped, so no exit is reported for it later.
     */
    public void stopMonitoring(BeaconRegion region) {
        for (int i = regions.size() - 1; i >= 0; i--) {
            if (regions.get(i).getId().equals(region.getId())) {
                regions.remove(i);
            }
        }
        lastSeen.remove(region.getId());
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        // A second call while already scanning does nothing.
        if (scanning) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // Without a Bluetooth service, adapter or LE scanner (for example, with Bluetooth turned
        // off) the call returns and scanning stays false.
        if (scanner == null) {
            return;
        }
        scanner.startScan(scanCallback);
        scanning = true;
        handler.postDelayed(exitCheck, CHECK_INTERVAL_MS);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        // Cancelling the check leaves lastSeen as it is. On a later startScan, those stale regions
        // raise no enter until an exit check removes them, about 2 s after the restart.
        handler.removeCallbacks(exitCheck);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private void handleResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        // iBeacon payload: 0x02 0x15, 16-byte UUID, 2-byte major, 2-byte minor, tx power.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        // The UUID is rebuilt from bytes 2 to 17 as upper-case hex in the 8-4-4-4-12 dashed
        // pattern.
        String uuid = formatUuid(data);
        // Major and minor are big-endian unsigned 16-bit values; masking with 0xff stops sign
        // extension, so bytes 0x01 0xF4 give 500.
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        for (BeaconRegion region : new ArrayList<>(regions)) {
            if (!region.matches(uuid, major, minor)) {
                continue;
            }
            // Enter fires only when the region had no last-seen entry; every match, enter or not,
            // also refreshes the timestamp and reports the RSSI.
            boolean entered = !lastSeen.containsKey(region.getId());
            lastSeen.put(region.getId(), SystemClock.elapsedRealtime());
            if (entered && monitorListener != null) {
                monitorListener.onEnterRegion(region);
            }
            if (rangeListener != null) {
                rangeListener.onBeaconRanged(new Beacon(region.getId(), result.getRssi()));
            }
        }
    }

    private static String formatUuid(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes go before data indexes 6, 8, 10 and 12, which is after 4, 6, 8 and 10 UUID
            // bytes.
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                sb.append('-');
            }
            sb.append(String.format(Locale.ROOT, "%02X", data[i]));
        }
        return sb.toString();
    }
}
