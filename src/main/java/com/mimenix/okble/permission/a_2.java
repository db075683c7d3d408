/*
 * Keeps a static, ordered record of live activities, with the most recently created, started or
 * resumed one last, and supplies the Application object. Recording starts only once d registers
 * the lifecycle callbacks, either when called directly or from c after c finds the Application by
 * reflection. Activities already running before that are absent until their next create, start or
 * resume, and destroyed activities are dropped.
 */
package com.mimenix.okble.permission;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public abstract class a_2 {

    // 用来存储所有的activity
    private static final LinkedList b = new LinkedList();

    private static Application a;

    private static Application.ActivityLifecycleCallbacks c = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            a(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            a(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            a(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            b.remove(activity);
        }
    };

    static void a(Activity activity) {
        e(activity);
    }

    /**
     * 获取全局上下文
     *
     * @return Application
     */

    public static Application c() {
        // Reflection on ActivityThread is used only when nothing has been set yet. Its failures
        // are printed and end in the same NullPointerException that a null application gives.
        if (a != null) {
            return a;
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            Object at = currentActivityThread.invoke(null);
            Method getApplication = activityThread.getMethod("getApplication");
            Object app = getApplication.invoke(at);
            if (app == null) {
                throw new NullPointerException("u should init first");
            }
            d((Application) app);
            return a;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        throw new NullPointerException("u should init first");
    }

    public static void d(Application application) {
        // Only the first call sets the field, so the callbacks are registered once and any later
        // application is ignored.
        if (a == null) {
            a = application;
            a.registerActivityLifecycleCallbacks(c);
        }
    }

    private static void e(Activity activity) {
        if (activity.getClass() == PermissionUtils.PermissionActivity.class) {
            return;
        }
        if (!b.contains(activity)) {
            b.addLast(activity);
        } else {
            // Example: with [A, B], resuming A moves it to the end to give [B, A], while resuming
            // B in [A, B] changes nothing. An activity never appears twice.
            if (!b.getLast().equals(activity)) { // 当前activity不在栈顶时，将其移除并重新添加到栈顶
                b.remove(activity);
                b.addLast(activity);
            }
        }
    }
}
