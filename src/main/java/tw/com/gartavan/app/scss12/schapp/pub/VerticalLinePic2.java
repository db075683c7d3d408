/*
 * Adds setters that parse a color string for the left or right half of the inherited line and then
 * redraw it.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * 可各自設定左、右段顏色的連接線（進度式頁籤用）。
 */
public class VerticalLinePic2 extends VerticalLinePic {

    public VerticalLinePic2(Context context) {
        super(context);
    }

    public VerticalLinePic2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLeftLineColor(String color) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot read.
        this.leftColor = Color.parseColor(color);
        invalidate();
    }

    public void setRightLineColor(String color) {
        this.rightColor = Color.parseColor(color);
        invalidate();
    }
}
