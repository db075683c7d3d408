/*
 * Runs a beacon-gated attendance punch screen: the punch-in and punch-out buttons work only while
 * a BLE beacon from the server's list is detected nearby. onCreate leads to initialize, which
 * binds views, checks location permission, BLE support and the Bluetooth adapter, shows the user,
 * requests the punch log and starts scanning. Scanning fetches the beacon list, and its getBeacon
 * reply registers each beacon for monitoring. Scanner callbacks fill shared maps, which
 * selectNearestBeacon reduces to nearestBeacon and beaconFound, and updateButtonState turns those
 * into button state. Server replies come back through onSuccess2 or onFailure keyed by request
 * name.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import base.BaseActivity;
import ibeacon.BeaconRegion;
import ibeacon.Beacon;
import ibeacon.BeaconManager;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import headshot.AvatarLoader;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;
import app.permission2.PermissionUtil;
import app.ui.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class BLESignActivity extends BaseActivity implements ApiCallback, UploadResultListener {

    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, so
     * a.b.BLESignActivity gives BLESignActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo user;
    private ProgressDialog progressDialog;
    BeaconManager beaconScanner;
    /**
     * Created with the looper of the constructing thread; it drives the once-a-second clock
     * refresh in updateSearchingText, which onResume starts and onPause cancels.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * The same Runnable is used for posting and removing, so removeCallbacks in onPause matches
     * what updateSearchingText and onResume posted.
     */
    private Runnable searchTask;
    /**
     * Earliest punch-out time from the getPunchSignLog reply; the out buttons compare it as an
     * integer with characters 8 to 11 of the current timestamp, and an empty value skips the
     * early-leave prompt.
     */
    String punchoutTime = "";
    private boolean beaconFound = false; //是否偵測到範圍內的 beacon
    // --- bluetooth ---
    Map beaconInRange = new HashMap<>();
    /**
     * Beacon key to the server's JSON record; filled only by parseBeaconList, so every key in
     * beaconKeys has an entry, and that record is what selectNearestBeacon hands out as
     * nearestBeacon.
     */
    Map beaconJsonMap = new HashMap<>();
    /**
     * Beacon key to the last RSSI from ranging; a key with no entry counts as RSSI 0, which
     * selectNearestBeacon skips.
     */
    Map beaconRssiMap = new HashMap<>();
    /**
     * Keys in server-list order; selectNearestBeacon walks this list, and only a strictly smaller
     * absolute RSSI replaces the pick, so on equal strength the earlier key wins.
     */
    List beaconKeys = new ArrayList<>();
    /**
     * Beacon sent with punch requests and whose beacon_location is shown; null whenever no ranged
     * beacon is in range and no fixed one was passed in.
     */
    JSONObject nearestBeacon = null;
    int pendingCount = 0;
    boolean locationGranted;
    boolean bluetoothEnabled;
    boolean bleSupported;
    /**
     * True while the beacon given through the maxBeacon extra stays in force; the first ranged
     * in-range beacon clears it, and nothing sets it back.
     */
    boolean nearestFixed = false;
    /**
     * Counts checkBleEnvironment calls; from the fourth call on it returns at once, which bounds
     * the cycle of permission results calling the check again.
     */
    int permissionRetries = 0;
    /**
     * Kept as fields so checkBleEnvironment and the location hint pass the same callback objects;
     * assigned in initialize before checkBleEnvironment first runs.
     */
    private PermissionUtil.PermissionCallback locationPermissionCallback;
    private PermissionUtil.PermissionCallback bluetoothPermissionCallback;
    // Views
    RoundedImageView headshotImage;
    AlleTextView nameText;
    AlleTextView schoolNameText;
    AlleTextView inTimeText, outTimeText, timeText, dateText, searchingText, areaText;
    CardView inButton, outButton;
    LinearLayout teacherLayout, studentLayout, bluetoothHint, locationHint;
    // 上午時間，上午按鈕
    AlleTextView morningInTimeText, morningOutTimeText;
    CardView morningInButton, morningOutButton;

    /**
     * Order matters: views must be bound before the checks touch the hint layouts and before
     * updateButtonState paints the buttons, and checkBleEnvironment must set locationGranted,
     * bleSupported and bluetoothEnabled before startBeaconScan tests them. searchTask is only
     * assigned here; the first post comes from onResume.
     */
    private void initialize() {
        session = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        // A maxBeacon extra lets the screen open with a beacon already chosen, enabling the
        // buttons before any scan result; a malformed JSON string is only printed and leaves the
        // no-beacon state.
        if (getIntent().hasExtra("maxBeacon")) {
            // 由 Intent 帶入的 beacon，固定為目前最近的 beacon
            String jsonString = getIntent().getStringExtra("maxBeacon");
            try {
                nearestBeacon = new JSONObject(jsonString);
                beaconFound = true;
                nearestFixed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bindViews();
        setupNavigationBar();
        setClickListeners();
        locationPermissionCallback = this::onLocationPermissionResult;
        bluetoothPermissionCallback = this::onBluetoothPermissionResult;
        checkBleEnvironment();
        updateButtonState();
        // --- 顯示使用者資訊（學生 / 老師）---
        showUserInfo();
        searchTask = this::updateSearchingText;
        requestPunchLog();
        startBeaconScan();
    }

    /**
     * Positive button of the location-denied dialog: reissues the location request by clicking the
     * hint, whose listener calls PermissionUtil again.
     */
    private void onRetryLocation(DialogInterface d, int w) {
        locationHint.performClick();
    }

    /**
     * Granted: start scanning, re-select and re-run the checks, which counts toward their
     * three-call limit. Denied: show the dialog and keep the hint visible so the user can retry.
     */
    private void onLocationPermissionResult(boolean granted) {
        if (granted) {
            locationGranted = true;
            startBeaconScan();
            selectNearestBeacon();
            checkBleEnvironment();
            locationHint.setVisibility(View.GONE);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("打卡需要開啟位置權限，請在設定功能開啟")
                    .setPositiveButton(R.string.confirm, this::onRetryLocation)
                    .setNeutralButton(R.string.cancel, null)
                    .show();
            locationGranted = false;
            locationHint.setVisibility(View.VISIBLE);
        }
    }

    private void onExitConfirmed(DialogInterface d, int w) {
        closeActivity();
    }

    /**
     * Result of the Android 12 and later Bluetooth permission request. Denial offers only a
     * non-cancelable dialog whose button closes the screen.
     */
    private void onBluetoothPermissionResult(boolean granted) {
        if (granted) {
            bluetoothEnabled = true;
            startBeaconScan();
            selectNearestBeacon();
            checkBleEnvironment();

        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請確認藍芽功能開啟")
                    .setPositiveButton(R.string.confirm, this::onExitConfirmed)
                    .setCancelable(false)
                    .show();
            bluetoothEnabled = false;
            bluetoothHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the date and clock and animates the searching label, then reposts itself one
     * second later, so it keeps running until onPause removes it.
     */
    private void updateSearchingText() {
        String today = DateTools.currentTimestamp(14);
        String fDateTime = DateTools.formatByStyle(today, true, "71");
        String fWeek = DateTools.formatDate(today, "星期E");
        String fTime = DateTools.formatByStyle(today, false, "4");
        String dateTextString = String.format("%s %s", fDateTime, fWeek);
        dateText.setText(dateTextString);
        timeText.setText(fTime);
        try {
            // Takes the characters from index 13 on, the last digit of a 14-character stamp,
            // modulo 3 to pick the number of dots: a stamp ending in 7 gives 7 % 3 = 1, one dot. A
            // stamp too short or non-numeric there throws and falls back to three dots.
            int lastDig = Integer.parseInt(today.substring(13)) % 3;
            switch (lastDig) {
                case 0:
                    searchingText.setText("區域搜尋中. . .");
                    break;
                case 1:
                    searchingText.setText("區域搜尋中.");
                    break;
                case 2:
                    searchingText.setText("區域搜尋中. .");
                    break;
            }
        } catch (Exception e) {
            searchingText.setText("區域搜尋中. . .");
        }
        handler.postDelayed(searchTask, 1000);
    }

    /**
     * Handles the getBeacon reply: each entry is marked out of range, remembered in order with its
     * JSON, and monitored by beaconScanner. Missing major or minor ids read as 0 through optInt.
     * Each reply appends to beaconKeys, so a repeated list adds repeat keys while the maps just
     * overwrite. The extra argument is not read.
     */
    private void parseBeaconList(JSONArray array, JSONObject extra) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject beacon = array.getJSONObject(i);
            String uuid = beacon.optString("beacon_uuid");
            int major = beacon.optInt("beacon_majorid");
            int minor = beacon.optInt("beacon_minorid");
            // The scanner callbacks look up these maps with beaconId.getId(). Their entries only
            // line up with these keys when getId() yields the same "uuid_major_minor" string.
            String key = uuid + "_" + major + "_" + minor;
            beaconInRange.put(key, false);
            beaconKeys.add(key);
            beaconJsonMap.put(key, beacon);

            BeaconRegion beaconId = BeaconRegion.create(uuid, major, minor);
            beaconScanner.startMonitoring(beaconId);
        }
        // Re-evaluates right away so the buttons reflect the fresh list even before any scanner
        // callback.
        selectNearestBeacon();
    }


    private void onNavigationBack(View v) {
        closeActivity();
    }


    // 取範圍內 RSSI 絕對值最小（訊號最強）的 beacon
    private void selectNearestBeacon() {
        // Saved before the reset so a beacon fixed through the maxBeacon extra can be restored
        // below.
        JSONObject fixedBeacon = nearestBeacon;
        beaconFound = false;
        nearestBeacon = null;
        // Tracks the smallest absolute RSSI seen so far; RSSI is negative dBm, so a smaller
        // absolute value means a stronger signal. With readings -72 and -58, 58 < 72 selects the
        // -58 beacon.
        int maxRssi = Integer.MAX_VALUE;
        for (int i = 0; i < beaconKeys.size(); i++) {
            String key = (String) beaconKeys.get(i);
            // Keys never seen by parseBeaconList or the scanner callbacks, or marked false on
            // region exit, are skipped.
            if (!beaconInRange.containsKey(key)) {
                continue;
            }
            Boolean inRange = (Boolean) beaconInRange.get(key);
            if (!inRange) {
                continue;
            }
            JSONObject beacon = (JSONObject) beaconJsonMap.get(key);
            int rssi;
            if (beaconRssiMap.containsKey(key)) {
                rssi = (Integer) beaconRssiMap.get(key);
            } else {
                rssi = 0;
            }
            // An RSSI of 0 means no ranged reading yet. Such a beacon neither sets beaconFound nor
            // can become nearestBeacon.
            if (rssi == 0) {
                continue;
            }
            beaconFound = true;
            int absRssi = Math.abs(rssi);
            if (absRssi < maxRssi) {
                maxRssi = absRssi;
                nearestBeacon = beacon;
                // A real reading overrides the fixed beacon for good.
                nearestFixed = false;
            }
        }
        // With no ranged beacon found, the fixed beacon is restored and the method returns before
        // updateButtonState, leaving the buttons as they were last painted.
        if (nearestFixed) {
            nearestBeacon = fixedBeacon;
            beaconFound = true;
            return;
        }
        updateButtonState();
    }

    /**
     * Sets locationGranted, bleSupported and bluetoothEnabled and shows the matching hint for
     * each. No BLE feature or no adapter ends in a non-cancelable dialog that closes the screen; a
     * switched-off adapter is handed to the system enable screen, whose answer arrives in
     * onActivityResult.
     */
    private void checkBleEnvironment() {
        permissionRetries++;
        if (permissionRetries > 3) return;
        // A true return is treated as not yet granted; the outcome of any prompt arrives later
        // through locationPermissionCallback.
        boolean locationNeedRequest = PermissionUtil.requestPermissionsIfNeeded(
                this,
                null,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                locationPermissionCallback);

        if (locationNeedRequest) {
            locationGranted = false;
            locationHint.setVisibility(View.VISIBLE);
        } else {
            locationGranted = true;
            locationHint.setVisibility(View.GONE);
        }
        // --- 檢查裝置是否支援 BLE ---
        if (!getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("裝置不支援BLE")
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    closeActivity();
                                }
                            })
                    .setCancelable(false)
                    .show();
            // The method goes on after this dialog, so the adapter checks below still run and set
            // their own flags.
            bleSupported = false;
        } else {
            bleSupported = true;
        }
        // --- 檢查藍芽功能是否開啟 ---
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter there is nothing to enable, so the method stops here with
        // bluetoothEnabled false.
        if (bluetoothAdapter == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請確認藍芽功能開啟")
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    closeActivity();
                                }
                            })
                    .setCancelable(false)
                    .show();
            bluetoothEnabled = false;
            bluetoothHint.setVisibility(View.VISIBLE);
            return;
        }
        // From Android 12 (S) scanning needs the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
        // permissions. Every version asks the user to switch the adapter on when it is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean blePerm = PermissionUtil.requestPermissionsIfNeeded(
                    this,
                    null,
                    new String[]{
                            android.Manifest.permission.BLUETOOTH_SCAN,
                            android.Manifest.permission.BLUETOOTH_CONNECT
                    },
                    bluetoothPermissionCallback);
            // While these permissions are pending, scanning stays off; onBluetoothPermissionResult
            // picks up from there.
            if (blePerm) {
                bluetoothEnabled = false;
                bluetoothHint.setVisibility(View.VISIBLE);
                return;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.putExtra(
                    BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                    300);
            // Request code 777 is the one onActivityResult waits for; until the user accepts,
            // bluetoothEnabled stays false and the hint stays visible.
            startActivityForResult(intent, 777);
            bluetoothEnabled = false;
            bluetoothHint.setVisibility(View.VISIBLE);
        } else {
            bluetoothEnabled = true;
        }
    }

    /**
     * Needs all three flags; otherwise nothing happens, beaconScanner stays null and onResume and
     * onPause skip it. Each passing call fetches the beacon list again and replaces beaconScanner
     * with a new instance whose listeners write into the same maps.
     */
    private void startBeaconScan() {
        if (!locationGranted || !bluetoothEnabled || !bleSupported) return;

        requestBeaconList();
        // Created right after the list request is sent; parseBeaconList, run from the getBeacon
        // reply, calls startMonitoring on whichever instance this field holds at that moment.
        beaconScanner = new BeaconManager(this);
        beaconScanner.setMonitorListener(new BeaconManager.MonitorListener() {
            @Override
            public void onExitRegion(BeaconRegion beaconId) {
                // Region callbacks key by beaconId.getId(); each change re-runs the selection so
                // the buttons follow the user's movement.
                beaconInRange.put(beaconId.getId(), false);
                selectNearestBeacon();
            }

            @Override
            public void onEnterRegion(BeaconRegion beaconId) {
                beaconInRange.put(beaconId.getId(), true);
                selectNearestBeacon();
            }
        });
        beaconScanner.setRangeListener(new BeaconManager.RangeListener() {
            @Override
            public void onBeaconRanged(Beacon reading) {
                // A ranging reading both stores the RSSI and marks the beacon in range, so ranging
                // alone, without an enter event, can enable the buttons.
                beaconRssiMap.put(reading.getId(), reading.getRssi());
                beaconInRange.put(reading.getId(), true);
                selectNearestBeacon();
            }
        });
    }

    /**
     * Role sch shows the staff layout with name, title and account photo; std shows the student
     * layout. Any other role hides both.
     */
    private void showUserInfo() {
        if (user.getRole().equals("sch")) {
            teacherLayout.setVisibility(View.VISIBLE);
            studentLayout.setVisibility(View.GONE);
            String userName = user.getName();
            String userTitle = user.getPosName();
            String userText = String.format("%s %s", userName, userTitle);
            String schoolName = user.getSchoolName();
            nameText.setText(userText);
            schoolNameText.setText(schoolName);
            AvatarLoader.loadAccountPhoto(headshotImage);
        } else if (user.getRole().equals("std")) {
            teacherLayout.setVisibility(View.GONE);
            studentLayout.setVisibility(View.VISIBLE);
            StudentInfo student =
                    StudentRepository.getInstance(this).getStudent(user.getUserId());
            // With no stored record for the student, the name, school and photo are left as the
            // layout has them.
            if (student == null) return;
            String stdName = student.getName();
            String stdClassId = student.getClassId();
            String stdSeatNo = student.getSeatNo();
            String stdText = String.format("%s", user.getName());
            ClassInfo cls = TeacherClassStore.getInstance(this).findByClassId(stdClassId);
            // Name, class and seat number appear only when the class is found; otherwise nameText
            // keeps its layout text.
            if (cls != null) {
                String className = cls.getClassName();
                String name = user.getName();
                String stdInfoText = String.format("%s %s %s號", name, className, stdSeatNo);
                nameText.setText(stdInfoText);
            }
            schoolNameText.setText(user.getSchoolName());
            AvatarLoader.loadStdPhoto(headshotImage, user.getIdno(), Integer.valueOf(user.getUserId()));
        } else {
            teacherLayout.setVisibility(View.GONE);
            studentLayout.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        headshotImage = findViewById(R.id.headshotPic);
        nameText = findViewById(R.id.nameText);
        schoolNameText = findViewById(R.id.schnameText);
        inTimeText = findViewById(R.id.inTimeText);
        outTimeText = findViewById(R.id.outTimeText);
        timeText = findViewById(R.id.timeText);
        dateText = findViewById(R.id.dateText);
        inButton = findViewById(R.id.inBtn);
        outButton = findViewById(R.id.outBtn);
        teacherLayout = findViewById(R.id.teaLayout);
        studentLayout = findViewById(R.id.stdLayout);
        morningInTimeText = findViewById(R.id.mornInTimeText);
        morningOutTimeText = findViewById(R.id.mornOutTimeText);
        morningInButton = findViewById(R.id.mornInBtn);
        morningOutButton = findViewById(R.id.mornOutBtn);
        bluetoothHint = findViewById(R.id.hint_bluetooth);
        searchingText = findViewById(R.id.tv_searching);
        areaText = findViewById(R.id.tv_area);
        locationHint = findViewById(R.id.hint_location);
    }

    /**
     * Wires the punch buttons and the two hints. The morning buttons reuse the same requests:
     * morning-in clicks inButton, morning-out repeats the early-leave check with its own wording.
     */
    private void setClickListeners() {
        inButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPunchIn();
            }
        });
        outButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentTime = DateTools.currentTimestamp(14)
                        .substring(8, 12);
                String confirmMessage = String.format(
                        "未到放學時間，確定要提早簽退嗎？\n最早可簽退時間為%s以後",
                        DateTools.formatTime(punchoutTime));
                try {
                    // punchoutTime and characters 8 to 11 of the current stamp are compared as
                    // integers: with punchoutTime 1600 and current 1530, 1600 > 1530 asks for
                    // confirmation, while at 1605 the punch goes straight out. An empty
                    // punchoutTime skips the prompt; a non-numeric one throws into the catch and
                    // shows a failure toast.
                    if (!punchoutTime.isEmpty() &&
                            Integer.parseInt(punchoutTime) > Integer.parseInt(currentTime)) {
                        new AlertDialog.Builder(BLESignActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(confirmMessage)
                                .setCancelable(true)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int w) {
                                                requestPunchOut();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        requestPunchOut();
                    }
                } catch (Exception e) {
                    Toast.makeText(BLESignActivity.this, "簽退失敗",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        morningInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates so morning punch-in shares the in button's request.
                inButton.performClick();
            }
        });
        morningOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentTime = DateTools.currentTimestamp(14)
                        .substring(8, 12);
                String confirmMessage = String.format(
                        "未到下班時間，確定要提早簽退嗎？\n最早可簽退時間為%s以後",
                        DateTools.formatTime(punchoutTime));
                try {
                    // Same rule as the out button: prompt only while punchoutTime is a larger
                    // integer than the current time digits.
                    if (!punchoutTime.isEmpty() &&
                            Integer.parseInt(punchoutTime) > Integer.parseInt(currentTime)) {
                        new AlertDialog.Builder(BLESignActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(confirmMessage)
                                .setCancelable(true)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int w) {
                                                requestPunchOut();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        requestPunchOut();
                    }
                } catch (Exception e) {
                    Toast.makeText(BLESignActivity.this, "簽退失敗",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        locationHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-asks for location; the outcome goes to onLocationPermissionResult through the
                // shared callback.
                PermissionUtil.requestPermissionsIfNeeded(
                        BLESignActivity.this,
                        null,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        locationPermissionCallback);
            }
        });
        bluetoothHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.putExtra(
                        BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                        300);
                // Uses the same request code 777 as checkBleEnvironment, so onActivityResult
                // handles both paths alike.
                startActivityForResult(intent, 777);
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> onNavigationBack(v)));
        bar.setTitle("學生打卡");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // --- 判斷 fragment 是否已存在 ---
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commit();
        }
    }

    // --- Ibeacon ---
    private void requestBeaconList() {
        try {
            JSONObject apiBody = new JSONObject();
            // Sends an empty body; the reply is routed by the name getBeacon to parseBeaconList in
            // onSuccess2. Errors while building the request are only printed.
            new ApiRequest3(this).request(
                    "getBeacon",
                    session.getTargetUrlBase(),
                    "web-app_program/service/oauth_data/ibeacon/select",
                    apiBody,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Api delegate ---
    @Override
    public void onResult(JSONObject uploadResult, String file) {
    }

    /**
     * Array results are only logged here; the replies this screen acts on arrive through
     * onSuccess2.
     */
    @Override
    public void onResultArray(JSONArray outputArray, String apiCode, JSONObject input) {
        AppLog.debug(className, "ApiName = " + apiCode + " para = " + outputArray + " extra = " + input);
    }

    /**
     * With beaconFound, all four buttons are enabled and colored and the area shows the beacon's
     * beacon_location; without, they are disabled in gray with a placeholder. beaconFound true
     * comes only with nearestBeacon set, which the optString call relies on.
     */
    public void updateButtonState() {
        if (beaconFound) {
            inButton.setEnabled(true);
            outButton.setEnabled(true);
            inButton.setCardBackgroundColor(Color.parseColor("#316cbe"));
            outButton.setCardBackgroundColor(Color.parseColor("#316cbe"));
            morningInButton.setEnabled(true);
            morningOutButton.setEnabled(true);
            morningInButton.setCardBackgroundColor(Color.parseColor("#579359"));
            morningOutButton.setCardBackgroundColor(Color.parseColor("#579359"));
            areaText.setText(nearestBeacon.optString("beacon_location"));
            searchingText.setVisibility(View.VISIBLE);
        } else {
            inButton.setEnabled(false);
            outButton.setEnabled(false);
            inButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            outButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            morningInButton.setEnabled(false);
            morningOutButton.setEnabled(false);
            morningInButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            morningOutButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            areaText.setText("尚未偵測到區域");
            searchingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the punch log; its getPunchSignLog reply sets punchoutTime and the time labels.
     * Called at start and after every punch reply, successful or not.
     */
    protected void requestPunchLog() {
        JSONObject apiBody = new JSONObject();
        try {
            new ApiRequest3(this).request(
                    "getPunchSignLog",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/signlog/select",
                    apiBody,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the nearest beacon's uuid field and the device id with method punchin; the reply name
     * is setPunchin. The buttons reach this only after updateButtonState saw a beacon; a null
     * nearestBeacon would throw inside the try and only be printed.
     */
    protected void requestPunchIn() {
        JSONObject apiBody = new JSONObject();
        try {
            apiBody.put("method", "punchin");
            apiBody.put("beacon_id", nearestBeacon.optString("uuid"));
            apiBody.put("device_id", session.getDeviceId());
            new ApiRequest3(this).request(
                    "setPunchin",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/signlog/update",
                    apiBody,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as requestPunchIn with method punchout; the reply arrives as setPunchout and
     * shares its handling in onSuccess2.
     */
    protected void requestPunchOut() {
        JSONObject apiBody = new JSONObject();
        try {
            apiBody.put("method", "punchout");
            apiBody.put("beacon_id", nearestBeacon.optString("uuid"));
            apiBody.put("device_id", session.getDeviceId());
            new ApiRequest3(this).request(
                    "setPunchout",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/signlog/update",
                    apiBody,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Routes every success by the name given when the request was sent. A JSONException from
     * parseBeaconList or the event parameters is not caught here and leaves this method to its
     * caller.
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getBeacon":
                parseBeaconList(para, extra);
                break;
            case "setPunchin":
            case "setPunchout":
                // A missing first element becomes an empty object, so value reads as 0 and the
                // punch counts as failed.
                JSONObject result = para.optJSONObject(0) == null
                        ? new JSONObject() : para.optJSONObject(0);
                int punchResult = result.optInt("value");
                String ip = extra.optString("ip");
                String message = extra.optString("message");
                String teacherName = extra.optString("teaname");
                String requestTime = extra.optString("timestring");
                if (punchResult > 0) {
                    JSONObject eventParams = new JSONObject();
                    // The event date is the first ten characters of timestring with its dashes
                    // removed.
                    eventParams.put(
                            "date", requestTime.substring(0, 10)
                                    .replaceAll("-", ""));
                    if (apiName.equals("setPunchin")) {
                        eventParams.put("method", "punchin");
                        EventTracker.getInstance().track("absent_stdpunchin", eventParams);
                        String stuSignupText = String.format("%s到校刷卡成功\n時間為：%s", teacherName, requestTime);
                        Toast.makeText(this, stuSignupText, Toast.LENGTH_LONG).show();
                    } else {
                        eventParams.put("method", "punchout");
                        EventTracker.getInstance().track("absent_stdpunchout", eventParams);
                        String stuSignoutText = String.format("%s離校刷卡成功\n時間為：%s", teacherName, requestTime);
                        Toast.makeText(this, stuSignoutText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String signFailText = String.format("%s刷卡失敗\n原因：%s", teacherName, message);
                    Toast.makeText(this, signFailText, Toast.LENGTH_LONG).show();
                }
                // Refreshes the shown times whatever the outcome, so the labels follow the server
                // after each attempt.
                requestPunchLog();
                break;
            case "getPunchSignLog":
                // punchoutTime is kept for the out buttons' check. Empty times get placeholder
                // text; role sch writes to the morning labels, every other role to the in and out
                // labels.
                punchoutTime = extra.optString("punchout_time");
                String signinTime = extra.optString("punchin");
                String signoutTime = extra.optString("punchout");
                if (signinTime.isEmpty()) {
                    signinTime = "尚未簽到";
                }
                if (signoutTime.isEmpty()) {
                    signoutTime = "尚未簽退";
                }
                if (user.getRole().equals("sch")) {
                    morningInTimeText.setText(signinTime);
                    morningOutTimeText.setText(signoutTime);
                } else {
                    inTimeText.setText(signinTime);
                    outTimeText.setText(signoutTime);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with AppGlobals first; setContentView must precede initialize because
        // bindViews looks up views in that layout.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_ble_sign);
        initialize();
    }

    /**
     * Shows the server message, or a generic one, after dropping everything up to the first colon:
     * code:text becomes text, and a message with no colon is kept whole since indexOf gives -1 and
     * -1 + 1 is 0. Any exception while building the dialog is only printed.
     */
    @Override
    public void onFailure(String apiName, String statusCode, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + statusCode + " para = " + extra);
        try {
            progressDialog.dismiss();
            String errorMessage;
            if (extra.has("message")) {
                errorMessage = extra.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(BLESignActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the clock loop and scanning while hidden; beaconScanner is null if scanning never
     * started.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(searchTask);
        if (beaconScanner != null) {
            beaconScanner.stopScan();
        }
    }

    /**
     * Starts the clock loop, including its first run after onCreate, and resumes a scanner if one
     * exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(searchTask, 1000);
        if (beaconScanner != null) {
            beaconScanner.startScan();
        }
    }

    /**
     * Only request 777 with RESULT_OK counts: Bluetooth is marked on, the hint hidden, and
     * scanning started, still subject to locationGranted and bleSupported. A refusal leaves the
     * hint visible for another try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 777) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        bluetoothEnabled = true;
        bluetoothHint.setVisibility(View.GONE);
        startBeaconScan();
        selectNearestBeacon();
    }
}
