/*
 * Opens the shared text picker for the basis field: title "依據", rows from ApiCache.getBasisList(),
 * and each row's text read from its "depend" key.
 */
package app.selmero;

import android.content.Context;

import cache.ApiCache;

import org.json.JSONArray;

/**
 * 獎懲依據選擇（selmero006_02 清單）。
 */
public class BasisDialog extends TextPickDialog {
    public BasisDialog(Context context) {
        super(context);
    }

    @Override
    String title() {
        return "依據";
    }

    @Override
    JSONArray items() {
        return ApiCache.getBasisList();
    }

    @Override
    String textKey() {
        return "depend";
    }
}
