/*
 * Starts EmsService whenever the broadcast arrives and at least one EmsWidgetProvider widget is
 * placed; otherwise the broadcast does nothing.
 */
package receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;

import widget.EmsWidgetProvider;

/**
 * app-ems 推播到達時重新取得能源狀態：桌面上有小工具時啟動 EmsService。
 */
public class RefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, EmsWidgetProvider.class));
        if (ids != null && ids.length > 0) {
            // On Android 8 and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(context, new Intent(context, EmsService.class));
        }
    }
}
