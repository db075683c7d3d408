/*
 * Draws a horizontal 2dp line across the middle of the view's height in two halves, from the left
 * edge to the center and from the center to the right edge, each with its own color and each of
 * which can be turned off; the setters redraw by calling invalidate.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 步驟頁籤之間的連接線：在高度中間，由左緣畫到中點（左段）、由中點畫到右緣（右段），兩段可各自隱藏。
 */
public class VerticalLinePic extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Protected so a subclass can change each half's color; both halves start as the same gray.
     */
    protected int leftColor = Color.parseColor("#898989");
    protected int rightColor = Color.parseColor("#898989");
    private boolean showLeft = true;
    private boolean showRight = true;

    public VerticalLinePic(Context context) {
        this(context, null);
    }

    public VerticalLinePic(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setShowLeft(boolean show) {
        this.showLeft = show;
        invalidate();
    }

    public void setShowright(boolean show) {
        this.showRight = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float mid = getWidth() / 2f;
        if (showLeft) {
            // One Paint serves both halves, so its color is set before each line is drawn.
            paint.setColor(leftColor);
            canvas.drawLine(0, y, mid, y, paint);
        }
        if (showRight) {
            paint.setColor(rightColor);
            canvas.drawLine(mid, y, getWidth(), y, paint);
        }
    }
}
