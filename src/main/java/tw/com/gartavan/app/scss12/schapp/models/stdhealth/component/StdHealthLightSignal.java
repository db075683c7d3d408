package tw.com.gartavan.app.scss12.schapp.models.stdhealth.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AbsentActionListener;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The status lights above the health-centre visit list: 待處理 (status "0"), 暫存 (status "3") and
 * 已結案 (status "1"), each with its count. Tapping a light switches that status on or off; the
 * records of the statuses that are on go to the hosting screen (an OnLightSignalListener) after
 * every change and after setData. The 登錄 button asks the hosting screen (an AbsentActionListener)
 * to register a visit.
 */
public class StdHealthLightSignal extends LinearLayout {

    public interface OnLightSignalListener {
        void onStatusListChanged(ArrayList statusList);
    }

    private static final String[] STATUSES = {"0", "3", "1"};
    private static final String[] LABELS = {"待處理", "暫存", "已結案"};

    private final TextView[] lightTexts = new TextView[3];
    private final Set<String> selected = new HashSet<>();
    private JSONArray records = new JSONArray();

    public StdHealthLightSignal(Context context) {
        this(context, null);
    }

    public StdHealthLightSignal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_std_health_light_signal, this, true);
        lightTexts[0] = findViewById(R.id.pendingLight);
        lightTexts[1] = findViewById(R.id.tempLight);
        lightTexts[2] = findViewById(R.id.closedLight);
        for (int i = 0; i < STATUSES.length; i++) {
            String status = STATUSES[i];
            selected.add(status);
            lightTexts[i].setOnClickListener(v -> toggle(status));
        }
        findViewById(R.id.registerBtn).setOnClickListener(v -> {
            if (getContext() instanceof AbsentActionListener) ((AbsentActionListener) getContext()).onRegister();
        });
    }

    /**
     * New visit records. extra is the reply's extra (unused counts come from the records);
     * statuses, when given, replaces the statuses that are on.
     */
    public void setData(JSONArray records, JSONObject extra, List statuses) {
        this.records = records != null ? records : new JSONArray();
        if (statuses != null) {
            selected.clear();
            for (Object s : statuses) selected.add(String.valueOf(s));
        }
        refresh();
    }

    private void toggle(String status) {
        if (!selected.remove(status)) selected.add(status);
        refresh();
    }

    private void refresh() {
        int[] counts = new int[STATUSES.length];
        ArrayList shown = new ArrayList();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            String status = record.optString("status", "0");
            for (int j = 0; j < STATUSES.length; j++) {
                if (STATUSES[j].equals(status)) counts[j]++;
            }
            if (selected.contains(status)) shown.add(record);
        }
        for (int j = 0; j < STATUSES.length; j++) {
            lightTexts[j].setText(LABELS[j] + " " + counts[j]);
            lightTexts[j].setSelected(selected.contains(STATUSES[j]));
        }
        if (getContext() instanceof OnLightSignalListener) {
            ((OnLightSignalListener) getContext()).onStatusListChanged(shown);
        }
    }
}
