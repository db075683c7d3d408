/*
 * Draws guide lines through a marker point, clipped to a plotting rectangle passed on each draw
 * call, in one of four shapes taken from the base class. draw stores the rectangle in fields first
 * and the private helpers read those fields, so the helpers give correct lines only when reached
 * through draw.
 */
package chart.marker;

import android.graphics.Canvas;

import drawing.LineDrawer;

public class LineMarker extends MarkerBase {
    private float top=0.0f, bottom=0.0f, left=0.0f, right=0.0f;

    /**
     * Draws an L: down from the point to the bottom edge, and across from the left edge to the
     * point.
     */
    private void drawDiagonal(Canvas canvas) {
        LineDrawer.getInstance().drawLine(getLineStyle(),point.x,point.y,point.x,bottom,canvas,getPaint());
        LineDrawer.getInstance().drawLine(getLineStyle(),left,point.y,point.x,point.y,canvas,getPaint());
    }

    private void drawCross(Canvas canvas) {
        drawVertical(canvas);
        drawHorizontal(canvas);
    }

    private void drawHorizontal(Canvas canvas) {
        LineDrawer.getInstance().drawLine(getLineStyle(),left,point.y,right,point.y,canvas,getPaint());
    }

    private void drawVertical(Canvas canvas) {
        LineDrawer.getInstance().drawLine(getLineStyle(),point.x,top,point.x,bottom,canvas,getPaint());
    }

    /**
     * NaN coordinates are skipped too, because Float.compare ranks NaN above every value, so
     * compare(x, r) is 1. With l=0 and r=100, x=0 is skipped and x=0.5 is drawn.
     */
    public void draw(Canvas canvas,float l,float t,float r,float b) {
        // 只在點位於繪圖區內部（不含邊界）時繪製
        if(point==null||
          Float.compare(point.x, l)==0||Float.compare(point.x, l)==-1||
          Float.compare(point.x, r)==0||Float.compare(point.x, r)== 1||
          Float.compare(point.y, t)==0||Float.compare(point.y, t)==-1||
          Float.compare(point.y, b)==0||Float.compare(point.y, b)== 1) {
            return;
        }
        left=l; top=t; right=r; bottom=b;
        // A shape value not listed below draws nothing.
        switch(getShape()) {
            case BackwardDiagonal:
                drawDiagonal(canvas);
                break;

            case Horizontal:
                drawHorizontal(canvas);
                break;

            case Vertical:
                drawVertical(canvas);
                break;

            case Cross:
                drawCross(canvas);
                break;
        }
    }
}
