/*
 * Reacts to each widget update broadcast by starting EmsService as a foreground service, once per
 * update however many widget ids arrive.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;

/**
 * 能源管理桌面小工具：更新時啟動 EmsService，由它定時取得狀態並送給小工具。
 */
public class EmsWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // ContextCompat picks the right start call for the API level; on versions that use
        // startForegroundService, the service must call startForeground soon after it starts or
        // the system stops it.
        ContextCompat.startForegroundService(context, new Intent(context, EmsService.class));
    }
}
