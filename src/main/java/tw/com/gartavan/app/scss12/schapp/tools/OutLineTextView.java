/*
 * Draws outlined text: onDraw paints the text twice, first as a white stroke, then filled in the
 * view's own colour on top, while invalidate ignores redraw requests made during the colour swaps.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 有外框的文字：先以白色描邊畫一次，再以原本的文字顏色填色。
 */
public class OutLineTextView extends AppCompatTextView {
    /**
     * True from the stroke setup until the original colour is restored.
     */
    private boolean drawingStroke = false;

    public OutLineTextView(Context context) {
        super(context);
    }

    public OutLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textColor = getCurrentTextColor();
        Paint paint = getPaint();
        drawingStroke = true;
        paint.setStyle(Paint.Style.STROKE);
        // Width is 4dp in pixels, e.g. 12 px on a density-3 screen.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setTextColor(Color.WHITE);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColor);
        // Cleared only after setTextColor, so that call's redraw request is skipped too; otherwise
        // each draw would schedule another.
        drawingStroke = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // setTextColor inside onDraw asks for a redraw; skip it while drawing the stroke pass.
        if (!drawingStroke) super.invalidate();
    }
}
