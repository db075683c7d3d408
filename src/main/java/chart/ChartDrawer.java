/*
 * Holds donut-chart data and labels supplied through setters, and paints them in draw. setSize
 * must be called first, because draw returns early on zero or negative dimensions. draw lays down
 * a grey full ring, then one coloured arc per numeric entry in list order, then three centred
 * lines of text.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.LinkedList;

import adapter.EquipLendAdapter;

/**
 * 環形圖：資料清單的每個數值是一個扇區（依比例分配一圈），中央顯示模式、溫度、運轉中台數與運轉時間。
 * 扇區標籤的顯示方式只有 HIDE（不畫標籤）。
 */
public class ChartDrawer {
    /**
     * Slice colours repeat every four numeric entries.
     */
    private static final int[] SLICE_COLORS = {
            Color.rgb(2, 168, 158), Color.rgb(242, 91, 36), Color.rgb(77, 148, 255), Color.rgb(255, 193, 7)};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LinkedList dataList = new LinkedList();
    private int workingCount;
    private String mod = "";
    private String temp = "";
    private String worktime = "";
    private EquipLendAdapter labelMode = EquipLendAdapter.HIDE;
    private float ratio = 1.0f;
    private int width;
    private int height;

    public ChartDrawer() {
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(51, 51, 51));
    }

    public void setDataList(LinkedList dataList) {
        // Null becomes an empty list, so draw then shows only the grey ring.
        this.dataList = dataList == null ? new LinkedList() : dataList;
    }

    public void setWorkingCount(int workingCount) {
        this.workingCount = workingCount;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setWorktime(String worktime) {
        this.worktime = worktime;
    }

    public void setLabelMode(EquipLendAdapter labelMode) {
        this.labelMode = labelMode;
    }

    /** 環的外徑佔可用範圍（寬高較小者）的比例。 */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(Canvas canvas) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // For example, 400x300 with ratio 1 gives radius 150 and stroke 30. The oval is inset by
        // half the stroke so that the ring's outer edge sits at the radius.
        float radius = Math.min(width, height) / 2f * ratio;
        float stroke = radius * 0.2f;
        float cx = width / 2f;
        float cy = height / 2f;
        RectF oval = new RectF(cx - radius + stroke / 2, cy - radius + stroke / 2,
                cx + radius - stroke / 2, cy + radius - stroke / 2);
        ringPaint.setStrokeWidth(stroke);

        ringPaint.setColor(Color.rgb(230, 230, 230));
        canvas.drawArc(oval, 0, 360, false, ringPaint);

        double total = 0;
        for (Object o : dataList) {
            if (o instanceof Number) {
                total += ((Number) o).doubleValue();
            }
        }
        // Non-numeric entries are skipped in both the sum and the arcs, and a zero total draws no
        // slices.
        if (total > 0) {
            // Arcs start at 12 o'clock and run clockwise; values 1 and 3, for example, sweep 90°
            // and 270°.
            float start = -90f;
            int i = 0;
            for (Object o : dataList) {
                if (!(o instanceof Number)) {
                    continue;
                }
                float sweep = (float) (((Number) o).doubleValue() / total * 360.0);
                // i counts only numeric entries, so skipped items do not shift the colours.
                ringPaint.setColor(SLICE_COLORS[i % SLICE_COLORS.length]);
                canvas.drawArc(oval, start, sweep, false, ringPaint);
                start += sweep;
                i++;
            }
        }

        // Text is sized at 18% of the radius. The three lines sit 0.6 text-sizes above the centre,
        // 0.6 below and 1.8 below.
        float textSize = radius * 0.18f;
        textPaint.setTextSize(textSize);
        canvas.drawText(mod + " " + temp + "°C", cx, cy - textSize * 0.6f, textPaint);
        canvas.drawText("運轉中 " + workingCount, cx, cy + textSize * 0.6f, textPaint);
        canvas.drawText(worktime, cx, cy + textSize * 1.8f, textPaint);
    }
}
