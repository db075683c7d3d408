// Stand-in for Google's sign-in service (the sign-in screen play-services-auth opens), which can't be had here:
// it lists the phone's Google accounts (the account manager's accounts of type com.google) and returns the one
// the user taps as a signed-in account (its id and name from the account's user data "id" and "name", its
// email the account's name), the way GoogleSignIn.getSignedInAccountFromIntent reads the service's answer.
// Backing out returns no account (cancelled).
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInHubActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("選擇帳戶");
        page.addView(title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> pick(manager, accounts[position]));
        page.addView(list);
        setContentView(page);
    }

    private void pick(AccountManager manager, Account account) {
        try {
            JSONObject signedIn = new JSONObject()
                    .put("id", manager.getUserData(account, "id"))
                    .put("email", account.name)
                    .put("displayName", manager.getUserData(account, "name"))
                    .put("obfuscatedIdentifier", account.name)
                    .put("grantedScopes", new JSONArray().put("email").put("profile").put("openid"))
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            setResult(RESULT_OK, new Intent()
                    .putExtra("googleSignInAccount", GoogleSignInAccount.zab(signedIn.toString()))
                    .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        } catch (JSONException e) {
            setResult(RESULT_OK, new Intent().putExtra("googleSignInStatus", Status.RESULT_INTERNAL_ERROR));
        }
        finish();
    }
}
