/*
 * Tests the homepage's punch entry against the seeded fake server. The first test taps the punch
 * in today's info and expects the online punch screen. The second turns Bluetooth LE on and signs
 * in. It hands a built beacon scan result to every scan callback the app has registered. It then
 * expects the found place on the homepage and on the beacon sign screen, and a signlog row dated
 * today after the punch-in. heard builds the raw advertisement bytes and turns them into a
 * ScanRecord through the platform's own parser.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;

@RunWith(RobolectricTestRunner.class)
public class HomepagePunchTest {

    /** The teacher's school has punching on (the seed's punch setting): today's info offers the punch. */
    @Test
    public void theClockInEntryOpensTheOnlinePunch() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        app.row("今日資訊");
        assertTrue(app.describe(), app.texts().contains("線上打卡"));
        app.tap("punchText");
        assertEquals(app.describe(), NewLeavePunch.class, app.current().getClass());
    }

    /** The radio's part: an iBeacon advertisement of that uuid, major and minor, heard at this strength. */
    private static ScanResult heard(String uuid, int major, int minor, int rssi) {
        // The array holds 30 bytes; only the first 27 are written and the rest stay zero.
        byte[] adv = new byte[30];
        adv[0] = 0x1A;
        adv[1] = (byte) 0xFF;
        adv[2] = 0x4C;
        adv[3] = 0x00;
        adv[4] = 0x02;
        adv[5] = 0x15;
        String hex = uuid.replace("-", "");
        // The dashless uuid is read as 16 pairs of hex digits; pair i is hex.substring(2i, 2i+2),
        // so a uuid without exactly 32 hex digits throws here.
        for (int i = 0; i < 16; i++) adv[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are written big-endian: major 1 gives 0 then 1, and major 258 gives 1
        // then 2. Values above 65535 lose their high bits to the byte casts.
        adv[22] = (byte) (major >> 8);
        adv[23] = (byte) major;
        adv[24] = (byte) (minor >> 8);
        adv[25] = (byte) minor;
        adv[26] = (byte) 0xC5;
        // parseFromBytes is not part of the public SDK, so it is reached by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv));
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L);
    }

    /** With the beacon punch on, the scanner finds the seed's beacon nearby; the punch is signed there. */
    @Test
    public void atABeaconThePunchIsSignedThere() {
        // the phone has Bluetooth LE, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth is switched on before sign-in, so the state is already in place when the
        // homepage first runs.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("確定");
        app.row("今日資訊");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Every registered callback gets the result, so the test does not depend on which one the
        // homepage registered. With none registered nothing is delivered and the check below
        // fails.
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -60));
        }
        // Lets the app handle the scan result before the found place is looked for.
        app.settle();
        assertTrue(app.describe(), app.texts().contains("教務處"));
        app.tap("punchText");
        assertEquals(app.describe(), BLESignActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("教務處"));
        // with the school's beacon list in, the punch-in is sent at the beacon the homepage found
        app.settle().tap("inBtn");
        // LocalDate prints as yyyy-MM-dd, which is the form sign_date is compared in.
        String today = java.time.LocalDate.now().toString();
        // Any row for today passes; on failure the message lists every signlog row.
        assertTrue(AppDriver.server().rows("signlog").toString(),
                AppDriver.server().rows("signlog").stream().anyMatch(r -> today.equals(r.get("sign_date"))));
    }
}
