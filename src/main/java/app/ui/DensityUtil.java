package app.ui;

import android.content.Context;
import android.view.View;

/**
 * dp、sp 與像素的換算，以及量測 View 的寬度。
 */
public class DensityUtil {

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(float px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int pxToSp(float px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** 以未限制的大小量測 View，回傳寬度（像素） */
    public static int measureWidth(Context context, View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }
}
