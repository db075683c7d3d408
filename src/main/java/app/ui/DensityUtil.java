/*
 * Static helpers that convert dp and sp to and from pixels using the display metrics, measure a
 * view's natural width, and hide the soft keyboard.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * dp、sp 與像素的換算、量測 View 的寬度，以及收起鍵盤。
 */
public class DensityUtil {

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel. For example, 10dp at density 2.75 is 27.5, which rounds to
        // 28px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(float px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int pxToSp(float px, Context context) {
        // scaledDensity includes the user's font scale, so the result differs from pxToDp when the
        // system font size is changed.
        return Math.round(px / context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** 以未限制的大小量測 View，回傳寬度（像素） */
    public static int measureWidth(Context context, View view) {
        // With UNSPECIFIED for both width and height, the view reports the size its content wants,
        // whatever its parent allows. The context argument is not used.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }

    /** 收起 view 所在視窗的軟體鍵盤；view 為 null 時不做事 */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hide the keyboard however it was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
