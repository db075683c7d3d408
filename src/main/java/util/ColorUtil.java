/*
 * Holds a fixed palette of six hex color strings and a thin entry point that forwards a student
 * search to ServiceLearnUtils.openSearch.
 */
package util;

import android.app.Activity;

/**
 * 服務學習班級格子的年級配色，與右上角的學生查詢。
 */
public class ColorUtil {
    public static final String[] colors = new String[]{"#00c9d1", "#4baed9", "#fc88a7", "#92c472", "#7572c4", "#ff7b40"};

    /** 開啟學生查詢；classId 為 null 時查全校 */
    public static void showPage(Activity activity, String classId) {
        ServiceLearnUtils.openSearch(activity, classId);
    }
}
