package receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.core.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import widget.EmsWidgetProvider;

/**
 * Receives the energy status EmsService polls ("para": the JSON rows; for a homeroom teacher also
 * posname, pro_classname, pro_classid, is_room_teacher) and shows it on the home-screen widget:
 * the class, its remaining balance and the units used. A teacher without a homeroom sees the
 * first row.
 */
public class EmsPayloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String para = intent.getStringExtra("para");
        String classId = intent.getStringExtra("pro_classid");
        String className = intent.getStringExtra("pro_classname");
        JSONObject row = new JSONObject();
        try {
            JSONArray rows = new JSONArray(para != null ? para : "[]");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (i == 0 || (classId != null && classId.equals(r.optString("classid")))) row = r;
            }
        } catch (Exception e) {
            AppLog.debug("EmsPayloadReceiver", "bad payload " + para);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ems);
        views.setTextViewText(R.id.classText, className != null ? className : row.optString("classname"));
        views.setTextViewText(R.id.balanceText, "餘額 " + row.optDouble("balance", 0));
        views.setTextViewText(R.id.usedText, "已用 " + row.optString("used_unit") + " 度");

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, EmsWidgetProvider.class));
        manager.updateAppWidget(ids, views);
    }
}
