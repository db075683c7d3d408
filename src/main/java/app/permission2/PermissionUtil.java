/*
 * Runs Android runtime permission requests with consent dialogs and routes each result to a
 * callback. requestPermissionsIfNeeded drops storage permissions the SDK level does not need and
 * stops if all remaining ones are granted. Otherwise it may show the caller's rationale, then
 * calls requestPermissions, which may show a built-in consent text before calling ActivityCompat
 * with a new request code. The callback and the activity's hash are stored under that code in two
 * static maps. The activity must pass its result to onRequestPermissionsResult, which fires and
 * removes the entry, while clearPendingRequests drops entries left for one activity.
 */
package app.permission2;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.StyledDialogBuilder;

import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public abstract class PermissionUtil {
    /**
     * getAndIncrement hands out 1000, then 1001 and so on, giving each request its own code.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(1000);
    private static final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    /**
     * Maps each request code to the hashCode of the activity that made the request, so
     * clearPendingRequests can find every code belonging to one activity.
     */
    private static final Map<Integer, Integer> pendingActivityHashes = new HashMap<>();

    public static void clearPendingRequests(Activity activity) {
        int hash = activity.hashCode();
        List<Integer> toRemove = new ArrayList<>();

        for (Map.Entry<Integer, Integer> entry : pendingActivityHashes.entrySet()) {
            if (entry.getValue() == hash) {
                toRemove.add(entry.getKey());
            }
        }

        for (int code : toRemove) {
            pendingCallbacks.remove(code);
            pendingActivityHashes.remove(code);
        }
    }

    /**
     * A request containing a permission from containsRiskyPermission's set gets a non-cancelable
     * consent dialog first. The code is only allocated and registered when the confirm button is
     * tapped, so declining registers nothing and sends no system request.
     */
    private static void requestPermissions(Activity c, String[] permissions, PermissionCallback callback) {
        if (containsRiskyPermission(permissions)) {
            StyledDialogBuilder.with(c)
                    .setCancelable(false)
                    .setMessageText(buildRationaleMessage(permissions))
                    .setConfirmButton("同意", v -> {
                        int requestCode = requestCodeCounter.getAndIncrement();
                        pendingCallbacks.put(requestCode, callback);
                        pendingActivityHashes.put(requestCode, c.hashCode());
                        ActivityCompat.requestPermissions(c, permissions, requestCode);
                    })
                    .setCancelButton("不同意", null)
                    .show();
        } else {
            int requestCode = requestCodeCounter.getAndIncrement();
            pendingCallbacks.put(requestCode, callback);
            pendingActivityHashes.put(requestCode, c.hashCode());
            ActivityCompat.requestPermissions(c, permissions, requestCode);
        }
    }

    /**
     * Each group adds at most one paragraph, because Set.add returns false for a group already
     * seen. For example, CAMERA plus READ_EXTERNAL_STORAGE yields one photo paragraph, not two.
     * The closing request sentence is appended after all paragraphs.
     */
    private static String buildRationaleMessage(String... permissions) {
        String appName = App.getInstance().getResources().getString(R.string.app_name);
        StringBuilder sb = new StringBuilder();
        Set<String> grouped = new HashSet<>();

        for (String perm : permissions) {
            // 照片
            if (perm.equals(Manifest.permission.CAMERA)
                    || perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grouped.add("photo")) {
                    sb.append(appName).append("會蒐集、傳送、儲存您的相片資料，以便支援上傳或儲存相片功能。")
                            .append("若未授權相關權限，部分功能可能無法使用。\n\n");
                }
            }
            // 定位
            else if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grouped.add("location")) {
                sb.append(appName).append("會蒐集、傳送、同步您的定位資料，以便提供打卡簽到、氣象或導航等功能。")
                        .append("若未授權定位權限，部分服務可能無法正常使用。\n\n");
            }
            // 電話
            else if (perm.equals(Manifest.permission.CALL_PHONE) && grouped.add("phone")) {
                sb.append(appName).append("會使用電話權限，以便提供直接撥打電話給服務單位的功能，例如：客服、校方等。")
                        .append("若未授權電話權限，部分服務可能無法正常使用。\n\n");
            } else if (grouped.add("default")) {
                sb.append(appName).append("會蒐集、傳送、儲存及同步您的資料，以便支援功能的正常運作，例如上傳或儲存資料功能。")
                        .append("若未授權相關權限，部分功能可能無法使用。\n\n");
            }
        }
        sb.append("請確認是否同意授權以上相關權限，否則部分功能可能無法使用。");
        return sb.toString().trim();
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            // Starting from length > 0 makes an empty result array count as not granted; [GRANTED,
            // DENIED] breaks at the second entry and reports false.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            callback.onResult(allGranted);
        }

        // Entries are removed even when no callback was found, so an unknown or repeated code
        // changes nothing.
        pendingCallbacks.remove(requestCode);
        pendingActivityHashes.remove(requestCode);
    }

    /**
     * True when at least one requested permission is in this fixed set, which holds the same
     * permissions buildRationaleMessage writes specific paragraphs for.
     */
    private static boolean containsRiskyPermission(String... permissions) {
        HashSet<String> riskyPermissions = new HashSet<>(Arrays.asList(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE
        ));

        return !Collections.disjoint(Arrays.asList(permissions), riskyPermissions);
    }

    /**
     * Edits and returns the given list, so the list must be mutable. On SDK 30, READ stays and
     * WRITE goes; on SDK 33 both go; on SDK 28, WRITE stays and READ goes.
     */
    private static List<String> filterPermissions(List<String> permissions) {
        int sdkVersion = Build.VERSION.SDK_INT;

        // Android 10+ (SDK 29+) 不用 WRITE_EXTERNAL_STORAGE
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && sdkVersion >= Build.VERSION_CODES.Q) {
            permissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // SDK 33+ 或 SDK 29 以下不要求 READ_EXTERNAL_STORAGE
        if (permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                && (sdkVersion >= Build.VERSION_CODES.TIRAMISU || sdkVersion < Build.VERSION_CODES.Q)) {
            permissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return permissions;
    }

    public static boolean requestPermissionsIfNeeded(Activity c,
                                                     String rationaleMessage,
                                                     String[] permissions,
                                                     PermissionCallback callback) {
        // The permissions are copied into an ArrayList because filterPermissions removes elements,
        // which the fixed-size list from Arrays.asList does not allow.
        List<String> permissionList = new ArrayList<>(Arrays.asList(permissions));

        permissionList = filterPermissions(permissionList);

        String[] requested = permissionList.toArray(new String[0]);


        boolean allGranted = true;
        boolean shouldShowRationale = false;

        // The rationale check runs only for permissions not yet granted, and one such permission
        // is enough to set the flag.
        for (String perm : requested) {
            if (ContextCompat.checkSelfPermission(c, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(c, perm)) {
                    shouldShowRationale = true;
                }
            }
        }

        // This branch is also taken when filtering leaves nothing to request; the callback is then
        // not called, and false tells the caller no request was started.
        if (allGranted) {
            return false;
        }

        // The caller's message is shown only when the system reports a rationale is due and the
        // text is not blank. Confirming it can lead to a second, built-in dialog in
        // requestPermissions when a permission from the fixed set is included.
        if (shouldShowRationale && !StringUtil.isBlank(rationaleMessage)) {
            StyledDialogBuilder.with(c)
                    .setCancelable(Boolean.FALSE)
                    .setMessageText(rationaleMessage)
                    .setConfirmButton("同意", v -> requestPermissions(c, requested, callback))
                    .setCancelButton("不同意", null)
                    .show();
        } else {
            requestPermissions(c, requested, callback);
        }

        return true;
    }

    /**
     * Shows the photo consent text alone and requests no permission. Confirming only stores true
     * in a private preferences file under the two literal names, written asynchronously by apply.
     */
    public static void showStorageNotice(Activity c) {
        String rationaleMessage = "";
        String appName = App.getInstance().getResources().getString(R.string.app_name);
        rationaleMessage += appName + "會蒐集、傳送、儲存您的相片資料，以便支援上傳或儲存" +
                "相片功能。若未授權相關權限，部分功能可能無法使用。";

        rationaleMessage += "\n\n請確認是否同意授權以上相關權限，否則部分功能可能無法使用。";

        StyledDialogBuilder.with(c)
                .setCancelable(Boolean.FALSE)
                .setMessageText(rationaleMessage)
                .setConfirmButton("同意", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = c.getSharedPreferences("SHARED_PREFERENCES_NAME_STRING", Activity.MODE_PRIVATE).edit();
                        editor.putBoolean("SHARED_PREFERENCES_KEY_STRING", true);
                        editor.apply();
                    }
                })
                .setCancelButton("不同意", null)
                .show();

    }

    /**
     * onResult receives true only when the grant results are non-empty and every entry is granted.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }
}
