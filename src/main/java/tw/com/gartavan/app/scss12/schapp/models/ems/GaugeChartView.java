/*
 * Wraps a GaugeRenderer in a chart view. Setters only store the gauge settings in fields,
 * updateChart copies all of them into the renderer, and drawChart paints whatever the renderer
 * last received, at the size passed in onSizeChanged. Callers therefore set values first and then
 * call updateChart; a setter alone leaves the drawn gauge unchanged.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import widget.BaseChartView;

import render.GaugeRenderer;

public class GaugeChartView extends BaseChartView {
    private final String TAG = "GaugeChartView";
    private final GaugeRenderer chart = new GaugeRenderer();
    @SuppressWarnings("rawtypes")
	private final List labels = new ArrayList();
    @SuppressWarnings("rawtypes")
	private final  List colors = new ArrayList();
	private int quota = 0;
	private double value = 0;
	private int ticks = 0;
	private int limit = 0;
    private double percent = 0;
    String overContractNotify = "";
    String overContractAlarmNotify = "";

	public GaugeChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pushes the zero defaults and empty notices into the renderer, so it has settings before
		// any setter is called.
		init();
	}

	private void init() {
		updateChart();
	}

	@Override
	public void drawChart(Canvas can) {

		// Renderer failures while drawing are only logged, so a bad setting cannot crash the
		// drawing pass.
		try {
			chart.draw(can);
		} catch (Exception ee) {
            Log.e(TAG, ee.toString());
		}
	}
	
	public void updateChart() {

		try {

			chart.setTicks(this.ticks);
			chart.setQuota(this.quota);
			chart.setValue(this.value);
			chart.setLimit(this.limit);
			chart.setPercent(this.percent);
			chart.setOverContractNotify(this.overContractNotify);
			chart.setOverContractAlarmNotify(this.overContractAlarmNotify);

		} catch (Exception ee) {
            Log.e(TAG, ee.toString());
		}
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The renderer is given the new width and height here; nothing else in this view passes it
        // the size.
        chart.setSize(w, h);
    }
    
    public void setLimit(int limit) {
    	this.limit = limit;
    }
    
    public void setOver_contract_alarm_notify(String notify) {
    	this.overContractAlarmNotify = notify;
    }
    
    public void setOver_contract_notify(String notify) {
    	this.overContractNotify = notify;
    }
    
    public void setPercent(double percent) {
    	this.percent = percent;
    }
    
    public void setQuota(int quota) {
    	this.quota = quota;
    }
    
    public void setTicks(int ticks) {
    	this.ticks = ticks;
    }
    
    public void setValue(double value) {
    	this.value = value;
    }
}
