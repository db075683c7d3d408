/*
 * Shared base for the app's screens, giving each one a per-class log tag and overridable back
 * handling.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 各畫面的共同父類別。
 */
public class BaseActivity extends AppCompatActivity {
    /** 簡短類別名稱，作為日誌標籤 */
    protected final String tag = getClass().getSimpleName();

    /** 返回鍵或返回按鈕的處理，子類別可覆寫；預設結束畫面 */
    public void onBackClick() {
        finish();
    }
}
