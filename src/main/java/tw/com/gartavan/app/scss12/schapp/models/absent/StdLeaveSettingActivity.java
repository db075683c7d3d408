/*
 * Settings screen for the student leave lock: the user turns a four-digit password on or off,
 * changes it, and sets a biometric flag. All three settings live in the default SharedPreferences
 * under STD_LEAVE_PASS_ENABLE, STD_LEAVE_PASS_VALUE and STD_LEAVE_BIOMETRIC_ENABLE. initialize
 * binds views, loads the stored values into fields, wires listeners and adds the navigation bar,
 * in that order, since loading touches the bound views. Password entry runs as a chain of dialogs
 * keyed by a type string: enabling goes "new" then "checknew", disabling uses "check", and
 * changing goes "checkold", "new", "checknew". A successful save restarts the activity so the
 * screen is rebuilt from the stored values.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.core.AppLog;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.PwdInputView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StdLeaveSettingActivity extends BaseActivity {
    /**
     * Keeps only the text after the last dot of the class name, so
     * "tw.com...absent.StdLeaveSettingActivity" becomes "StdLeaveSettingActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private Switch passSwitch, biometricSwitch;
    private RelativeLayout biometricLayout, changePasswordLayout;
    /**
     * passEnabled and passValue copy the stored settings once at load. The dialogs compare against
     * these copies, and the cancel paths reset the switch to passEnabled.
     */
    private boolean passEnabled = false, biometricEnabled = false;
    /**
     * newPassword holds the first entry from the "new" dialog until "checknew" compares the repeat
     * against it. It stays null until a "new" dialog completes.
     */
    private String passValue = "", newPassword;

    public void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_std_leave_setting);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key closes the screen. Returning true consumes it, so
        // the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Shows the keyboard only when the view actually accepts focus. SHOW_IMPLICIT marks the
     * request as not explicitly asked for by the user.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void loadPasswordSettings() {
        // The stored password and biometric flag are read only when the lock is enabled. Otherwise
        // passValue keeps its empty default and the biometric and change-password rows are hidden.
        passEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_PASS_ENABLE", false);
        if (passEnabled) {
            passValue = PreferenceManager.getDefaultSharedPreferences(this).getString("STD_LEAVE_PASS_VALUE", "");
            biometricEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
            biometricSwitch.setChecked(biometricEnabled);
            AppLog.debug(logTag, "pass_value length = " + passValue.length());
        } else {
            // Nothing in this class makes these rows visible again. After the lock is turned on,
            // restartActivity rebuilds the layout so they appear.
            biometricLayout.setVisibility(View.GONE);
            changePasswordLayout.setVisibility(View.GONE);
        }
        // setChecked does not fire the switch's OnClickListener, so restoring the state here opens
        // no dialog.
        passSwitch.setChecked(passEnabled);
    }

    private void initialize() {
        bindViews();
        loadPasswordSettings();
        setListeners();
        setupNavigationBar();
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    /**
     * Reuses the launching intent, so the new instance starts with the same extras. Its onCreate
     * then re-reads preferences that were just written with apply.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void bindViews() {
        biometricLayout = findViewById(R.id.biometricLayout);
        changePasswordLayout = findViewById(R.id.changePWLayout);
        passSwitch = findViewById(R.id.switch1);
        biometricSwitch = findViewById(R.id.switch2);
    }

    private void setListeners() {
        passSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(logTag, "switch1 = " + passSwitch.isChecked());
                // When onClick runs, the switch already shows its new state. Checked means the
                // user is turning the lock on, so a new password is asked for. Unchecked means
                // turning it off, which first requires the current password.
                if (passSwitch.isChecked()) {
                    showPasswordDialog("new");
                } else {
                    showPasswordDialog("check");
                }
            }
        });
        biometricSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(logTag, "switch2 = " + biometricSwitch.isChecked());
                // Each tap writes the flag at once; apply saves in the background. The
                // biometricEnabled field is not updated here.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StdLeaveSettingActivity.this).edit();
                if (biometricSwitch.isChecked()) {
                    editor.putBoolean("STD_LEAVE_BIOMETRIC_ENABLE", true);
                    editor.apply();
                } else {
                    editor.putBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
                    editor.apply();
                }
            }
        });
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog("checkold");
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar naviBar = NavigationBar.newInstance();
        View.OnClickListener backListener = this::onBackClicked;
        naviBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backListener));
        naviBar.setTitle("設定");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Uses add when the container is empty and replace otherwise, so a later call swaps the
        // bar instead of stacking a second fragment.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, naviBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, naviBar);
            transaction.commit();
        }
    }

    // type is one of "new", "check", "checknew" or "checkold"
    private void showPasswordDialog(String type) {
        // Inflated with no parent because the dialog supplies the window the view is placed in.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);
        // With cancel disabled, the dialog closes only through the cancel button or a finished
        // entry. Both paths decide what the switch shows afterwards.
        dialog.setCancelable(false);

        AlleTextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        final PwdInputView pwdInputView = (PwdInputView) dialogView.findViewById(R.id.pwd_input_view);
        AlleTextView cancelButton = (AlleTextView) dialogView.findViewById(R.id.cancelBtn);

        switch (type) {
            case "new":
                titleText.setText("輸入新密碼");
                break;
            case "check":
                titleText.setText("輸入密碼");
                break;
            case "checknew":
                titleText.setText("驗證新密碼");
                break;
            case "checkold":
                titleText.setText("輸入舊密碼");
                break;
        }
        // Fires on every change to the field. Only when the text reaches exactly four characters
        // does it act for the current type.
        pwdInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.debug(logTag, "s length = " + s.length());
                AppLog.debug(logTag, "count = " + count);
                // Act once the full four-digit password has been entered
                if (s.length() == 4) {
                    switch (type) {
                        case "new":
                            newPassword = s.toString();
                            dialog.dismiss();
                            // The next dialog for "checknew" is opened after this one closes, and
                            // it reads newPassword.
                            showPasswordDialog("checknew");
                            break;

                        case "check":
                            // Entering the right password turns the lock off by clearing both the
                            // flag and the stored value, then restarts the screen.
                            if (passValue.equals(s.toString())) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StdLeaveSettingActivity.this).edit();
                                editor.putBoolean("STD_LEAVE_PASS_ENABLE", false);
                                editor.putString("STD_LEAVE_PASS_VALUE", "");
                                editor.apply();
                                dialog.dismiss();
                                restartActivity();
                            } else {
                                Toast.makeText(StdLeaveSettingActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                // On a wrong password the switch is set back to passEnabled, which
                                // is true here, so it shows the lock as still on.
                                passSwitch.setChecked(passEnabled);
                            }
                            break;

                        case "checknew":
                            // Only the "new" case opens a "checknew" dialog, and it sets
                            // newPassword first, so a value is there to compare with here.
                            boolean passwordMatch = newPassword.equals(s.toString());
                            if (passwordMatch) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StdLeaveSettingActivity.this).edit();
                                editor.putBoolean("STD_LEAVE_PASS_ENABLE", true);
                                editor.putString("STD_LEAVE_PASS_VALUE", String.valueOf(s));
                                editor.apply();
                                dialog.dismiss();
                                restartActivity();
                            } else {
                                Toast.makeText(StdLeaveSettingActivity.this, "兩次輸入的新密碼不一樣", Toast.LENGTH_LONG).show();
                                // On a mismatch the field is cleared so the user can retry in the
                                // same dialog. The resulting change to length 0 does nothing in
                                // this watcher.
                                pwdInputView.setText("");
                                AppLog.debug(logTag, "pwdInputView = " +  pwdInputView.getText());
                            }
                            break;
                        case "checkold":
                            if (passValue.equals(s.toString())) {
                                // After the old password checks out, a fresh "new" dialog opens
                                // before this one closes, continuing the change-password chain.
                                showPasswordDialog("new");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(StdLeaveSettingActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();
                                // A wrong old password keeps this dialog open with an empty field,
                                // and the stored settings are not touched.
                                pwdInputView.setText("");
                            }
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancelling "new", "checknew" or "check" undoes the switch toggle. When "new" was
                // reached from "checkold", passEnabled is already true, so the switch stays on.
                if (type.equals("new") || type.equals("checknew") || type.equals("check")) {
                    passSwitch.setChecked(passEnabled);
                }
            }
        });
        dialog.show();
        // Focus goes to the field first. The keyboard request is then delayed 200 milliseconds so
        // it comes after the dialog has had time to appear on screen.
        pwdInputView.requestFocus();
        pwdInputView.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pwdInputView, 0);
            }
        }, 200);
    }
}
