/*
 * Applies text, a colour string parsed by Color.parseColor (which throws on a bad format), bold or
 * normal weight, and a click action to a TextView in one call.
 */
package helper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 文字按鈕的共用設定：文字、顏色、粗體與點擊動作。
 */
public class ButtonHelper {
    public static void setup(TextView button, String text, String textColor, boolean bold, Runnable onClick) {
        button.setText(text);
        button.setTextColor(Color.parseColor(textColor));
        button.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        button.setOnClickListener(v -> onClick.run());
    }
}
