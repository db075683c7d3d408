/*
 * A custom view that draws a chart by handing its state, size and canvas to a ChartDrawer. The
 * constructor calls setupChart once, which copies the current fields and a fixed label mode and
 * ratio into the drawer. Later setter calls only change fields, and onSizeChanged passes each new
 * size to the drawer before the next render.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import java.util.LinkedList;

import adapter.EquipLendAdapter;
import chart.ChartDrawer;
import app.ui.widget.TouchDispatchView;

public class DountChartView extends TouchDispatchView {

    private final String TAG = "DountChart01View";

    /**
     * All drawing goes through this drawer, so it must hold the data, size and settings before
     * render runs.
     */
    private final ChartDrawer chart = new ChartDrawer();

    LinkedList dataList = new LinkedList();
    private int workingCount = 0;
    private String mod = "冷氣";
    private String temp = "0";
    private String worktime = "--時--分";

    public DountChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setupChart();
    }

    @Override
    public void render(Canvas canvas) {

        // If drawing fails, the error is logged under TAG and that frame is skipped instead of
        // crashing the view.
        try {
            chart.draw(canvas);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Runs from the constructor, so the drawer starts with the defaults: an empty list, a count of
     * zero and the placeholder strings. Call it again after the setters to push the new values.
     */
    public void setupChart() {
        try {
            chart.setDataList(this.dataList);
            chart.setWorkingCount(this.workingCount);
            chart.setMod(this.mod);
            chart.setTemp(this.temp);
            chart.setWorktime(this.worktime);
            chart.setLabelMode(EquipLendAdapter.HIDE);
            chart.setRatio(0.95f);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawer keeps its own copy of the size, so the next render lays out against the
        // latest dimensions.
        chart.setSize(w, h);
    }

    /**
     * These setters only change fields; the drawer keeps the old values until setupChart runs
     * again.
     */
    public void setMod(String mod) {
        this.mod = mod;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setWorking_count(int working_count) {
        this.workingCount = working_count;
    }

    public void setWorktime(String worktime) {
        this.worktime = worktime;
    }
}
