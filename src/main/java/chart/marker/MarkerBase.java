/*
 * Holds the point, shape and line style shared by markers, defaulting to a solid cross, and
 * supplies a paint created on demand.
 */
package chart.marker;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import style.LineStyle;
import style.MarkerShape;

public abstract class MarkerBase {
    private Paint paint    = null;
    protected PointF point    = null;

    private MarkerShape    shape    = MarkerShape.Cross;
    private LineStyle lineStyle = LineStyle.SOLID;

    private float marginX = 0.0f;
    private float marginY = 0.0f;

    public MarkerShape getShape() {
        return shape;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public Paint getPaint() {
        // Created on first use as anti-aliased red; later calls return the same Paint, so changes
        // made to it persist.
        if(paint==null) {
            paint=new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(215,10,10));
        }
        return paint;
    }
}
