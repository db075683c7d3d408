/*
 * Wraps Google and Facebook sign-in for an Activity and forwards outcomes to that Activity when it
 * implements TabListener. Google sign-in starts in signInGoogle but finishes only after the screen
 * passes its onActivityResult through here to GoogleSignInHelper, which then fires the callback.
 * The Facebook methods answer at once and never start a sign-in.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import app.core.AppLog;
import app.googlesignin.GoogleSignInHelper;

/**
 * 第三方帳號（Google、Facebook）登入管理。結果交給實作 TabListener 的畫面：
 * onAccountSelected(類型, 帳號 id, email) 或 onError(類型, 訊息)。
 * Google 經 GoogleSignInHelper 登入；Facebook SDK 不在此版本中，登入一律回報尚未登入。
 */
public class TabManager {
    private final String tag = "TabManager";

    private final GoogleSignInHelper googleHelper;
    private final TabListener listener;

    private TabManager(Activity activity) {
        this.googleHelper = new GoogleSignInHelper(activity);
        // Null when the Activity does not implement TabListener, and every callback below then
        // drops its result without notice.
        this.listener = activity instanceof TabListener ? (TabListener) activity : null;
    }

    /** activity 本身須實作 TabListener 才會收到結果 */
    public static TabManager create(Activity activity) {
        return new TabManager(activity);
    }

    public void signInGoogle() {
        googleHelper.signIn(new GoogleSignInHelper.Callback() {
            @Override
            public void onSuccess(JSONObject userData) {
                if (listener != null) {
                    // A missing userId or email reaches the listener as an empty string through
                    // optString.
                    listener.onAccountSelected("google", userData.optString("userId"), userData.optString("email"));
                }
            }

            @Override
            public void onError(String message, int code) {
                if (listener != null) {
                    // The code is appended in parentheses, so message "Cancelled" with code 12
                    // arrives as "Cancelled(12)".
                    listener.onError("google", message + "(" + code + ")");
                }
            }

            @Override
            public void onCancelled() {
                // Cancellation is only logged and the listener hears nothing, so the screen keeps
                // its current state.
                AppLog.debug(tag, "使用者取消 Google 登入");
            }
        });
    }

    public void signOutGoogle() {
        googleHelper.signOut();
    }

    public void signInFacebook() {
        if (listener != null) {
            listener.onError("facebook", "Facebook 尚未登入");
        }
    }

    public void signOutFacebook() {
        AppLog.debug(tag, "Facebook 尚未登入，不需登出");
    }

    /** 畫面須轉交 onActivityResult，Google 登入結果由此回來 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        googleHelper.onActivityResult(requestCode, resultCode, data);
    }

    public interface TabListener {
        default void onAccountSelected(String tabType, String socialId, String socialEmail) {
        }

        default void onError(String tabType, String errorMessage) {
        }
    }
}
