/*
 * Holds the process-wide Application instance and the login-state helpers. onCreate stores the
 * instance for the static getters and loads the module tables listed in a resource array. It then
 * registers lifecycle callbacks that count started activities, which tells whether the app is in
 * the foreground. reset clears the in-memory login state, and clearAll first logs out the saved
 * account and then calls reset.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppGlobals;
import app.core.AppLog;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import app.core2.AccountManager;

/**
 * Application：提供全域的 Application 與 Context。
 */
public class App extends Application {
    /**
     * Set in onCreate, so before then getInstance and getContext both return null.
     */
    private static App instance;
    /** 已啟動（onStart 之後、onStop 之前）的畫面數 */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerModules();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counted on start and uncounted on stop, so the count stays above zero while any
                // screen is started.
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Never goes below zero, even if a stop arrives without a matching start.
                if (startedActivities > 0) startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    /** 是否有畫面在前景 */
    public boolean isInForeground() {
        return startedActivities > 0;
    }

    /** 連線逾時是否回報（大於 0 時回報），讀自 app_config.json */
    public int getTimeoutRetryCount() {
        // A missing key or a value that isn't a number gives 0, which means no reporting.
        return AppGlobals.getInstance().getAppConfig().optInt("timeout_report_level", 0);
    }

    /** 已登入的帳號數 */
    public int getAccountCount() {
        // Only one account is tracked, so the count is always 0 or 1.
        return AccountManager.getInstance(this).getCurrentUser() == null ? 0 : 1;
    }

    /** 登出後清除記憶體中的登入狀態 */
    public void reset() {
        AppGlobals globals = AppGlobals.getInstance();
        globals.setAccessToken("");
        globals.setPreauthToken("");
        globals.setAccount("");
        globals.setPermissionMap(new HashMap());
        globals.setProgramNameMap(new HashMap());
        globals.setModuleList(new ArrayList());
        globals.setInitDone(false);
    }

    /** 登出：刪除存檔的帳號，再清除記憶體中的登入狀態 */
    public void clearAll() {
        AccountManager.getInstance(this).logout();
        reset();
    }

    /** Loads each part's module table (prog_name_en → screen); a part out of the build is skipped. */
    private void registerModules() {
        for (String name : getResources().getStringArray(R.array.module_registrars)) {
            try {
                // Class.forName initializes the named class, so its static initializers run here.
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                AppLog.warn("App", "module table not in the build: " + name);
            }
        }
    }
}
