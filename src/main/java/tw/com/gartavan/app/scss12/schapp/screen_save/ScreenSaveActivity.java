/*
 * Shows a full-screen four-digit PIN pad that has to be passed before the app can be used again.
 * Every digit key and the delete button share one listener, which edits the pin string and then
 * calls refreshPin. refreshPin colours four dot cards by the pin length and, once four digits are
 * in, checks them with LocalDataCleaner.checkPassword. A correct pin returns RESULT_OK and
 * finishes; a wrong one shows a toast and clears the pin. LocalDataCleaner.screenSaveShowing is
 * set true in onCreate and false in onDestroy, so it tracks whether this screen exists.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.core.AppLog;

import base.BaseActivity;
import base.LocalDataCleaner;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ScreenSaveActivity extends BaseActivity {

    /**
     * Keeps only the simple class name for log tags, the text after the last dot:
     * tw.com...ScreenSaveActivity gives ScreenSaveActivity.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);


    private AlleTextView titleView, key1, key2, key3, key4, key5, key6, key7, key8, key9, logoutButton, key0;
    private ImageView deleteButton;
    private CardView dot1, dot2, dot3, dot4;

    /**
     * Digits entered so far, in click order; it grows by one per digit key, shrinks by one per
     * delete, and is reset to empty after a wrong four-digit try.
     */
    private String pin = "";

    /**
     * Returning false for the back key stops the event before the default handling, so the back
     * button cannot close the lock screen; all other keys pass through normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save);
        // Marks the lock screen as showing while this activity exists; onDestroy clears the flag
        // again.
        LocalDataCleaner.screenSaveShowing = true;
        AppLog.debug(logTag, "開啟螢幕保護程式");

        titleView = findViewById(R.id.tv_title);

        dot1 = findViewById(R.id.img_1);
        dot2 = findViewById(R.id.img_2);
        dot3 = findViewById(R.id.img_3);
        dot4 = findViewById(R.id.img_4);

        key1 = findViewById(R.id.tv_1);
        // The key that enters 2 uses the tv_apply_rel_title id, and the listener's switch below
        // matches on that same id.
        key2 = findViewById(R.id.tv_apply_rel_title);
        key3 = findViewById(R.id.tv_3);
        key4 = findViewById(R.id.tv_4);
        key5 = findViewById(R.id.tv_5);
        key6 = findViewById(R.id.tv_6);
        key7 = findViewById(R.id.tv_7);
        key8 = findViewById(R.id.tv_8);
        key9 = findViewById(R.id.tv_9);
        logoutButton = findViewById(R.id.tv_logout);
        key0 = findViewById(R.id.tv_0);
        deleteButton = findViewById(R.id.img_del);


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each digit key appends its digit, so pressing 1, 2, 3 gives "123"; delete drops
                // the last character and does nothing on an empty pin.
                switch (view.getId()) {
                    case R.id.tv_0:
                        pin = pin + "0";
                        break;
                    case R.id.tv_1:
                        pin = pin + "1";
                        break;
                    case R.id.tv_apply_rel_title:
                        pin = pin + "2";
                        break;
                    case R.id.tv_3:
                        pin = pin + "3";
                        break;
                    case R.id.tv_4:
                        pin = pin + "4";
                        break;
                    case R.id.tv_5:
                        pin = pin + "5";
                        break;
                    case R.id.tv_6:
                        pin = pin + "6";
                        break;
                    case R.id.tv_7:
                        pin = pin + "7";
                        break;
                    case R.id.tv_8:
                        pin = pin + "8";
                        break;
                    case R.id.tv_9:
                        pin = pin + "9";
                        break;
                    case R.id.img_del:
                        if (pin.length() > 0)
                            pin = pin.substring(0, pin.length() - 1);
                        break;
                }
                // Runs after every click, delete included, so the dots always follow the current
                // length and the fourth digit triggers the check.
                refreshPin();
            }
        };
        key1.setOnClickListener(listener);
        key2.setOnClickListener(listener);
        key3.setOnClickListener(listener);
        key4.setOnClickListener(listener);
        key5.setOnClickListener(listener);
        key6.setOnClickListener(listener);
        key7.setOnClickListener(listener);
        key8.setOnClickListener(listener);
        key9.setOnClickListener(listener);
        key0.setOnClickListener(listener);
        deleteButton.setOnClickListener(listener);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * For a pin of length N, fills the first N dots, each in its own shade, and leaves the rest
     * grey; lengths outside 0 to 4 match no branch and change nothing.
     */
    private void refreshPin() {
        if (pin.length() == 0) {
            dot1.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            dot2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            dot3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        } else if (pin.length() == 1) {
            dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            dot2.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            dot3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        } else if (pin.length() == 2) {
            dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            dot2.setCardBackgroundColor(Color.parseColor("#74aebc"));
            dot3.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
            dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        } else if (pin.length() == 3) {
            dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            dot2.setCardBackgroundColor(Color.parseColor("#74aebc"));
            dot3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
            dot4.setCardBackgroundColor(Color.parseColor("#e8e8e8"));
        } else if (pin.length() == 4) {
            dot1.setCardBackgroundColor(Color.parseColor("#4ba2b7"));
            dot2.setCardBackgroundColor(Color.parseColor("#74aebc"));
            dot3.setCardBackgroundColor(Color.parseColor("#8fc8d6"));
            dot4.setCardBackgroundColor(Color.parseColor("#b4dee8"));
            // Only a full four-digit pin is checked; on success the caller receives RESULT_OK and
            // the screen closes.
            if (LocalDataCleaner.checkPassword(this, pin)) {
                AppLog.debug(logTag, "密碼正確");
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, "密碼錯誤", Toast.LENGTH_LONG).show();
                // Clearing the pin and calling again lands in the length-0 branch, so all four
                // dots turn grey for the next try.
                pin = "";
                refreshPin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared whether or not the pin was accepted.
        LocalDataCleaner.screenSaveShowing = false;
    }
}
