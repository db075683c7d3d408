package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import app.core2.AccountManager;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Opened by AgencyService once an agency (越位代管) login has lasted 30 minutes. Confirming ends
 * the agency session: the agency preferences and the account are cleared and the app restarts at
 * its launcher.
 */
public class SmsPopupActivity extends BaseActivity {

    private AlleTextView messageText;
    private AlleTextView confirmBtn;

    private void bindViews() {
        messageText = findViewById(R.id.messageText);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    private void endAgency(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("is_agency", false);
        editor.putString("agency_time", "");
        editor.apply();
        stopService(new Intent(getBaseContext(), AgencyService.class));
        AccountManager.getInstance(this).logout();

        Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (startIntent != null) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startIntent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The notice can only be closed with its button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_popup);
        setFinishOnTouchOutside(false);
        bindViews();
        messageText.setText("越位代管登入已超過30分鐘，請重新登入。");
        confirmBtn.setOnClickListener(this::endAgency);
    }
}
