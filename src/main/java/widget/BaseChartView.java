/*
 * Lets chart subclasses draw by implementing drawChart, which onDraw calls after the base View has
 * drawn, on every redraw; a new drawing needs invalidate as with any View.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圖表 View 的基底：每次重繪時交給子類別的 drawChart。
 */
public abstract class BaseChartView extends View {

    public BaseChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void drawChart(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }
}
