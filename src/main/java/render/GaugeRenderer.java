/*
 * Draws a semicircular gauge onto a Canvas from state pushed in through setters. draw reads all of
 * that state at once, so the setters may be called in any order before it. Layers go down in a
 * fixed order: grey track, filled arc, tick marks, limit mark, needle, then text, with each later
 * layer painting over the earlier ones. The three Paint objects are created once and recolored or
 * resized between layers, so every layer sets the color and width it needs before drawing.
 */
package render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 半圓儀表：0 到契約容量（quota）分成 ticks 格，指針指向目前數值，限制值（limit）以紅色刻度標出；
 * 下方顯示百分比與超約通知文字。
 */
public class GaugeRenderer {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int ticks;
    private int quota;
    private double value;
    private int limit;
    /**
     * Shown exactly as given; draw never works it out from value and quota.
     */
    private double percent;
    private String overContractNotify = "";
    private String overContractAlarmNotify = "";
    private int width;
    private int height;

    public GaugeRenderer() {
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(51, 51, 51));
    }

    public void setTicks(int ticks) {
        this.ticks = ticks;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setOverContractNotify(String notify) {
        this.overContractNotify = notify;
    }

    public void setOverContractAlarmNotify(String notify) {
        this.overContractAlarmNotify = notify;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until setSize has supplied a positive width and height.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Example: width 400 and height 300 give min(200, 210) × 0.9 = 180 for the radius, with
        // the centre at (200, 210) and a stroke of 21.6.
        float radius = Math.min(width / 2f, height * 0.7f) * 0.9f;
        float cx = width / 2f;
        float cy = height * 0.7f;
        float stroke = radius * 0.12f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(230, 230, 230));
        // Android measures angles clockwise from three o'clock, so a start of 180 with a sweep of
        // 180 traces the upper half from left to right.
        canvas.drawArc(oval, 180, 180, false, arcPaint);
        // Example: value 75 and quota 100 give 0.75, a 135° fill. Values below zero or above quota
        // are clamped to 0 or 1, and a quota of zero or less leaves the arc empty and the needle
        // at the left.
        float filled = quota > 0 ? (float) Math.min(1.0, Math.max(0.0, value / quota)) : 0f;
        // The over-limit color applies only when a positive limit has been set; a limit of 0
        // disables the check.
        arcPaint.setColor(value > limit && limit > 0 ? Color.rgb(238, 29, 35) : Color.rgb(2, 168, 158));
        canvas.drawArc(oval, 180, 180 * filled, false, arcPaint);

        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.rgb(120, 120, 120));
        // Draws ticks + 1 marks so that both ends get one. A ticks value of 0 or less draws none
        // and avoids dividing by zero.
        for (int i = 0; ticks > 0 && i <= ticks; i++) {
            drawRadial(canvas, cx, cy, radius - stroke, radius - stroke * 1.6f, (float) i / ticks);
        }
        if (quota > 0 && limit > 0) {
            linePaint.setColor(Color.rgb(238, 29, 35));
            linePaint.setStrokeWidth(4);
            // This mark spans the whole track width. A limit above quota is clamped to the right
            // end, so limit 120 with quota 100 puts it at 1.
            drawRadial(canvas, cx, cy, radius + stroke / 2, radius - stroke / 2, Math.min(1f, (float) limit / quota));
        }

        linePaint.setColor(Color.rgb(51, 51, 51));
        linePaint.setStrokeWidth(5);
        // The needle runs from the centre and uses the same clamped fraction as the filled arc.
        drawRadial(canvas, cx, cy, 0, radius - stroke * 2, filled);

        float textSize = radius * 0.16f;
        textPaint.setTextSize(textSize);
        canvas.drawText(String.format("%.1f%%", percent), cx, cy + textSize * 1.4f, textPaint);
        // Uses the same over-limit test as the arc color. A null or empty message skips the second
        // line of text.
        String notify = value > limit && limit > 0 ? overContractAlarmNotify : overContractNotify;
        if (notify != null && !notify.isEmpty()) {
            textPaint.setTextSize(textSize * 0.7f);
            canvas.drawText(notify, cx, cy + textSize * 2.5f, textPaint);
        }
    }

    /** 從圓心方向 fromRadius 畫到 toRadius，位置為半圓上的比例 fraction（0 在左、1 在右）。 */
    private void drawRadial(Canvas canvas, float cx, float cy, float fromRadius, float toRadius, float fraction) {
        // Example: fraction 0.25 gives 3π/4, where cos ≈ −0.707 and sin ≈ 0.707, a point up and to
        // the left. y is subtracted because screen y grows downward.
        double angle = Math.PI * (1 - fraction);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        canvas.drawLine(cx + fromRadius * cos, cy - fromRadius * sin, cx + toRadius * cos, cy - toRadius * sin, linePaint);
    }
}
