/*
 * Opens the shared text picker for the reason field: title "事由", rows from
 * ApiCache.getReasonList(), and each row's text read from its "reason" key.
 */
package app.selmero;

import android.content.Context;

import cache.ApiCache;

import org.json.JSONArray;

/**
 * 獎懲事由選擇（selmero006_01 清單）。
 */
public class ReasonDialog extends TextPickDialog {
    public ReasonDialog(Context context) {
        super(context);
    }

    @Override
    String title() {
        return "事由";
    }

    @Override
    JSONArray items() {
        return ApiCache.getReasonList();
    }

    @Override
    String textKey() {
        return "reason";
    }
}
