/*
 * Wraps Google Sign-In for one Activity: the constructor builds a client requesting an ID token
 * and email, and signIn stores a Callback and launches the sign-in screen with request code 200.
 * The host Activity must forward its onActivityResult here so the result can be parsed. A parsed
 * account becomes a JSON object with userId, userName and email passed to onSuccess, while
 * cancellations go to onCancelled and other API errors to onError. signOut both signs out and
 * revokes access, only logging their completion.
 */
package app.googlesignin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import app.core.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInHelper {
    private final String tag = "GoogleSignInHelper";

    private Activity activity;
    private GoogleSignInClient client;
    /**
     * Set on each signIn call; every result path checks it for null, so a result arriving with no
     * callback is dropped.
     */
    private Callback callback;

    public GoogleSignInHelper(Activity activity) {
        this.activity = activity;

        // 設置 Google Sign-In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build();
        client = GoogleSignIn.getClient(activity, gso);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows the task's failure as ApiException, so an unsuccessful sign-in
            // goes to the catch below instead of reaching the JSON building.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", account.getId());
            jsonObject.put("userName", account.getDisplayName());
            jsonObject.put("email", account.getEmail());
            if (callback != null) {
                callback.onSuccess(jsonObject);
            }
        } catch (ApiException e) {
            // Status 16 is routed to onCancelled like a dismissed screen; every other code reaches
            // onError together with that code.
            if (e.getStatusCode() == 16) {
                // 使用者取消登入（狀態碼 16）
                AppLog.debug(tag, "使用者取消登入，不做 UI 處理");
                if (callback != null) {
                    callback.onCancelled();
                }
            } else {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError("Google登入失敗", e.getStatusCode());
                }
            }
        } catch (JSONException e2) {
            // A JSON failure is not reported through the callback; it escapes as an unchecked
            // exception.
            throw new RuntimeException(e2);
        }
    }

    private void handleSignOutResult(Task completedTask) {
        AppLog.debug(tag, "登出 Google");
    }

    private void handleRevokeResult(Task completedTask) {
        AppLog.debug(tag, "Google 登入授權已撤銷，下次登入會顯示帳號選擇畫面");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every result here; 200 matches
        // the code used in signIn.
        if (requestCode == 200) {
            // Any result other than RESULT_CANCELED is parsed, leaving the task itself to decide
            // success or failure.
            if (resultCode != Activity.RESULT_CANCELED) {
                // 當 resultCode 不為 0 時
                Task task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                // 使用者取消登入
                AppLog.debug(tag, "使用者取消 Google 登入");
                if (callback != null) {
                    callback.onCancelled();
                }
            }
        }
    }

    public void signIn(Callback callback) {
        this.callback = callback;
        Intent signInIntent = client.getSignInIntent();
        // startActivityForResult delivers to the Activity, not to this helper, so the Activity's
        // onActivityResult has to call this helper's onActivityResult.
        activity.startActivityForResult(signInIntent, 200);
    }

    public void signOut() {
        // Both calls are started together without waiting for each other; neither reports to the
        // Callback, so callers get no completion signal.
        client.signOut().addOnCompleteListener(task -> handleSignOutResult(task));
        // 撤銷授權，下次登入會顯示帳號選擇畫面
        client.revokeAccess().addOnCompleteListener(task -> handleRevokeResult(task));
    }

    public interface Callback {
        void onSuccess(JSONObject userData);
        void onError(String message, int code);
        void onCancelled();  // 使用者取消登入
    }
}
