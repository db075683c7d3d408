/*
 * Lets the user turn the screen lock on or off and change its four-digit password through a chain
 * of PIN dialogs. The switch and the change-password row each open showPasswordDialog in a mode.
 * Turning on goes new then checknew, turning off goes check, and changing goes checkold, then new,
 * then checknew. Each dialog acts when its text reaches four characters, and the newPassword field
 * carries the first entry over to the confirming dialog. After a flow finishes or is cancelled,
 * refreshSwitch resets the switch and the change-password row from the stored lock state.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import base.BaseActivity;
import base.LocalDataCleaner;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ScreenSaveSettingActivity extends BaseActivity implements ApiCallback {

    /**
     * Simple class name for log tags, the text after the last dot of the full class name.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private Switch switchLock;
    private RelativeLayout changePwLayout;
    private Context context;
    /**
     * First entry from a new dialog, kept so the following checknew dialog can compare against it;
     * it is only written to storage once both entries match.
     */
    private String newPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save_setting);
        AppGlobals.getInstance().pushActivity(this);
        context = this;
        setupViews();
    }

    private void setupViews() {
        findViews();
        bindListeners();
        showModeTopFragment();
        refreshSwitch();
    }

    /**
     * Reads the stored state rather than the switch, so a tap that toggled the switch but was then
     * cancelled or failed is undone here; the change-password row is shown only while the lock is
     * on.
     */
    private void refreshSwitch() {
        if (LocalDataCleaner.isLockEnabled(this)) { //確認開啟使用鎖
            switchLock.setChecked(true);
            changePwLayout.setVisibility(View.VISIBLE);
        } else {
            switchLock.setChecked(false);
            changePwLayout.setVisibility(View.GONE);
        }
    }

    private void findViews() {
        changePwLayout = findViewById(R.id.changePWLayout);
        switchLock = findViewById(R.id.switch1);
    }

    private void bindListeners() {
        // By the time onClick runs the switch has already flipped. Checked means the user is
        // turning the lock on and needs a new password; unchecked means turning it off, which
        // needs the current one.
        switchLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug(logTag, "switch1 = " + switchLock.isChecked());
                if (switchLock.isChecked()) {
                    showPasswordDialog("new");
                } else {
                    showPasswordDialog("check");
                }
            }
        });
        changePwLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordDialog("checkold");
            }
        });
    }


    private void showModeTopFragment() {
        androidx.fragment.app.FragmentManager fmTop = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ftTop = fmTop.beginTransaction();
        // Adds the header fragment when none is there and replaces it otherwise, so modeltopLayout
        // holds a single header.
        if (fmTop.findFragmentById(R.id.modeltopLayout) == null) {
            ftTop.add(R.id.modeltopLayout,
                    Modeltop.newInstance("螢幕鎖定", 4));
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // was already saved.
            ftTop.commitAllowingStateLoss();
        } else {
            ftTop.replace(R.id.modeltopLayout,
                    Modeltop.newInstance("螢幕鎖定", 4));
            ftTop.commitAllowingStateLoss();
        }
    }


    /**
     * Builds a fresh dialog for each step. mode picks the title and what happens at four
     * characters, and steps chain by dismissing this dialog and calling this method again with the
     * next mode.
     */
    private void showPasswordDialog(String mode) {
        LayoutInflater inflater = LayoutInflater.from(ScreenSaveSettingActivity.this);
        View root = inflater.inflate(R.layout.dialog_screen_save_setting, null);
        AlertDialog confirmDialog = new AlertDialog.Builder(ScreenSaveSettingActivity.this).create();
        confirmDialog.setView(root);
        // Not cancelable, so back or an outside tap cannot close it; only the cancel view or a
        // finished step does.
        confirmDialog.setCancelable(false);

        AlleTextView titleView = root.findViewById(R.id.tv_title);
        EditText inputEt = root.findViewById(R.id.edittext);
        CardView dot1 = root.findViewById(R.id.img_1);
        CardView dot2 = root.findViewById(R.id.img_2);
        CardView dot3 = root.findViewById(R.id.img_3);
        CardView dot4 = root.findViewById(R.id.img_4);
        AlleTextView cancelView = root.findViewById(R.id.tv_cancel);
        switch (mode) {
            case "new":
                titleView.setText("輸入新密碼"); //初次設定
                break;
            case "check":
                titleView.setText("輸入密碼"); //開關App鎖
                break;
            case "checknew":
                titleView.setText("驗證新密碼");  //確認
                break;
            case "checkold":
                titleView.setText("輸入舊密碼"); //修改密碼
                break;
        }
        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                AppLog.debug(logTag, "length = " + charSequence.length());
                // Dots follow the text length the same way as on the lock screen; lengths beyond
                // four match no branch.
                if (charSequence.length() == 0) {
                    dot1.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    dot2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    dot3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                } else if (charSequence.length() == 1) {
                    dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    dot2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    dot3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));

                } else if (charSequence.length() == 2) {
                    dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    dot2.setCardBackgroundColor(Color.parseColor("#74aebc"));
                    dot3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                    dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                } else if (charSequence.length() == 3) {
                    dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    dot2.setCardBackgroundColor(Color.parseColor("#74aebc"));
                    dot3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
                    dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
                } else if (charSequence.length() == 4) {
                    dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
                    dot2.setCardBackgroundColor(Color.parseColor("#74aebc"));
                    dot3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
                    dot4.setCardBackgroundColor(Color.parseColor("#b4dee8"));

                    // Only a full four-character entry leads to an action.
                    switch (mode) {
                        case "new": //初次設定
                            // Example: typing 1234 in new stores "1234" and opens checknew, where
                            // typing 1234 again enables the lock and saves that password.
                            newPassword = charSequence.toString();
                            confirmDialog.dismiss();
                            showPasswordDialog("checknew");
                            break;
                        case "check": //開關App鎖
                            if (LocalDataCleaner.checkPassword(context, charSequence.toString())) {
                                // The lock is turned off only after the current password checks
                                // out.
                                LocalDataCleaner.setLockEnabled(context, false);
                                confirmDialog.dismiss();
                                refreshSwitch();
                            } else {
                                Toast.makeText(context, "密碼錯誤", Toast.LENGTH_LONG).show();
                                // Clearing the text fires this watcher again with length 0, which
                                // greys all dots for the next try.
                                inputEt.setText("");
                            }
                            break;
                        case "checknew": //確認
                            if (newPassword.equals(charSequence.toString())) {
                                // The enable flag and the password are saved together only when
                                // both entries match. A mismatch clears the field and stays in
                                // checknew with the first entry still held.
                                LocalDataCleaner.setLockEnabled(context, true);
                                LocalDataCleaner.setPassword(context, newPassword);
                                confirmDialog.dismiss();
                                refreshSwitch();
                            } else {
                                Toast.makeText(context, "兩次輸入的新密碼不一樣", Toast.LENGTH_LONG).show();
                                inputEt.setText("");
                            }
                            break;

                        case "checkold": //修改密碼
                            if (LocalDataCleaner.checkPassword(context, charSequence.toString())) {
                                confirmDialog.dismiss();
                                // A correct old password leads into the same new-then-checknew
                                // flow used for the first setup.
                                showPasswordDialog("new");
                            } else {
                                Toast.makeText(context, "密碼錯誤", Toast.LENGTH_LONG).show();
                                inputEt.setText("");
                            }
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                // Cancelling also resyncs the switch, putting back the position it had before the
                // tap that opened the dialog.
                refreshSwitch();
            }
        });


        confirmDialog.show();

        inputEt.requestFocus();
        // Focus is requested first and the keyboard 200 ms later, after show(), so the keyboard
        // targets a field already inside a visible dialog.
        inputEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEt, 0);
            }
        }, 200);
    }

    @Override
    public void onSettingsRefresh() {
    }

    @Override
    public void closeSettings() {
        // closeSettings finishes this screen; the other two callbacks do nothing.
        finish();
    }
    @Override
    public void onDialogCancelled() {

    }
}
