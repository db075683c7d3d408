package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 是否以越位代管身分登入（偏好設定 is_agency）。
 */
public class AgencyChecker {
    private final SharedPreferences preferences;

    private AgencyChecker(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static AgencyChecker getInstance(Context context) {
        return new AgencyChecker(context);
    }

    public boolean isAgency() {
        return preferences.getBoolean("is_agency", false);
    }
}
