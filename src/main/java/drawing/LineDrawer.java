/*
 * Lazily created singleton that draws one line in the given LineStyle. It temporarily sets a dash
 * effect on the caller's Paint and restores the previous effect after drawing, so a shared Paint
 * keeps its state.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import style.LineStyle;

/**
 * 依線條樣式畫線；畫完後 paint 的 PathEffect 還原。
 */
public class LineDrawer {
    private static LineDrawer instance;

    public static synchronized LineDrawer getInstance() {
        if (instance == null) {
            instance = new LineDrawer();
        }
        return instance;
    }

    public void drawLine(LineStyle style, float startX, float startY, float stopX, float stopY, Canvas canvas, Paint paint) {
        // The previous effect, possibly null, is saved so it can be restored after the draw.
        PathEffect old = paint.getPathEffect();
        switch (style) {
            case DASH:
                // Dash pattern of 10 px drawn and 5 px gap, starting at phase 0.
                paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                break;
            case DOT:
                // Short 2 px on, 2 px off pattern, which reads as dots.
                paint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
                break;
            // Any other style draws with whatever effect the paint already has.
            default:
                break;
        }
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        paint.setPathEffect(old);
    }
}
