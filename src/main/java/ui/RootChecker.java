/*
 * Reports root when the build tags contain "test-keys" or any listed su or Superuser path exists,
 * returning at the first hit.
 */
package ui;

import android.os.Build;

import java.io.File;

/**
 * 檢查裝置是否已 root：測試版簽章或常見的 su 路徑。
 */
public class RootChecker {
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // A path the app cannot see counts as absent.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
