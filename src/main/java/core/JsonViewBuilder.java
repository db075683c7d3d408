package core;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 把表單 JSON 畫成唯讀畫面：物件的每個欄位一列「名稱：值」，巢狀物件與陣列縮排顯示。
 */
public class JsonViewBuilder {
    private final Context context;

    public JsonViewBuilder(Context context) {
        this.context = context;
    }

    public View build(JSONObject json) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            addValue(layout, key, json.opt(key));
        }
        return layout;
    }

    private void addValue(LinearLayout layout, String label, Object value) {
        if (value instanceof JSONObject) {
            layout.addView(text(label));
            View child = build((JSONObject) value);
            child.setPadding(24, 0, 0, 0);
            layout.addView(child);
        } else if (value instanceof JSONArray) {
            layout.addView(text(label));
            LinearLayout items = new LinearLayout(context);
            items.setOrientation(LinearLayout.VERTICAL);
            items.setPadding(24, 0, 0, 0);
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                addValue(items, String.valueOf(i + 1), array.opt(i));
            }
            layout.addView(items);
        } else {
            layout.addView(text(String.format("%s：%s", label, value == null || value == JSONObject.NULL ? "" : value)));
        }
    }

    private TextView text(String content) {
        TextView textView = new TextView(context);
        textView.setText(content);
        return textView;
    }
}
