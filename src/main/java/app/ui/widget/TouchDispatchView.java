/*
 * Each onDraw lets View draw first and then calls render with the same Canvas, so subclasses paint
 * on top and do not need to call super.
 */
package app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自繪圖表 View 的基底：每次重繪時交給子類別的 render。
 */
public abstract class TouchDispatchView extends View {

    public TouchDispatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void render(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas);
    }
}
