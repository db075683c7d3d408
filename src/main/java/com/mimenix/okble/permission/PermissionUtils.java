package com.mimenix.okble.permission;

import android.app.Activity;

// okble 权限工具：a_2 按 PermissionActivity 的类排除权限页，不记入 activity 栈。
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static class PermissionActivity extends Activity {
    }
}
