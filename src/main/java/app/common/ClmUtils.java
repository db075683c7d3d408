/*
 * Keeps module helpers: a process-wide country list with display labels, role and position-name
 * checks on the signed-in account, a mobile-number format check, and URL building under the module
 * name. The role checks read the current user from AccountManager on each call, so they reflect
 * whoever is signed in at that moment. getCountries returns the initial empty array until
 * setCountries has succeeded once.
 */
package app.common;

import android.content.Context;

import app.core.AppGlobals;

import app.apipath.ApiPaths;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.backup.StdMgmtFeature;

import app.core2.AccountManager;

public abstract class ClmUtils extends ApiPaths {
    public static String moduleName = "app-clm2";
    private static JSONArray countries = new JSONArray();

    public static JSONArray getCountries() {
        return countries;
    }

    public static boolean isLorneVexAllowed(Context context) {
        return AppGlobals.getInstance().getPermissionMap().containsKey("app-after-school") && !StdMgmtFeature.hasPreschoolFeature(context);
    }

    public static boolean isKindergartenAdmin() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // The role must be exactly "sch", and the position name only has to contain one of the
        // three substrings, not equal it.
        return user.getRole().equals("sch") && (user.getPosName().contains("園長") || user.getPosName().contains("幼兒園主任") || user.getPosName().contains("幼稚園主任"));
    }

    public static boolean isMobileNumber(String str) {
        // Accepts exactly ten digits that start with 09, so "0912345678" passes while "091234567"
        // (nine digits) or "+886912345678" fails. Blank or null input returns false before the
        // regex runs.
        return !StringUtil.isBlank(str) && str.matches("^09\\d{8}$");
    }

    public static boolean isSchoolAdmin() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        return user.getRole().equals("sch") && (user.getPosName().contains("校長") || user.getPosName().contains("園長") || user.getPosName().contains("主任") || (user.getPosName().contains("資訊") && user.getPosName().contains("組長")) || user.getPosName().contains("網管") || user.getPosName().contains("資訊教師"));
    }

    // Adds a "text" label to each country and city entry, then stores the list.
    public static void setCountries(JSONArray jSONArray) {
        JSONArray cityList;
        try {
            // The input array is changed in place, so earlier entries keep their new labels even
            // if a later entry throws.
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                jSONObject.put("text", jSONObject.optString("country"));
                if (jSONObject.has("city_list")) {
                    cityList = jSONObject.getJSONArray("city_list");
                } else {
                    // The empty array only lets the inner loop run zero times and is never added
                    // to the entry.
                    cityList = new JSONArray();
                }
                for (int j = 0; j < cityList.length(); j++) {
                    JSONObject city = cityList.getJSONObject(j);
                    city.put("text", city.optString("city"));
                }
            }
            // This runs only after every entry is labelled, so on any exception the previous list
            // stays.
            countries = jSONArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String buildUrl(String str) {
        return ApiPaths.resolveUrl(str, moduleName);
    }
}
