/*
 * Static helpers for the education map: lookups over shared JSON lists, map marker and label
 * rendering, and launching the dialer or turn-by-turn navigation. The static lists cityList,
 * countryList, schoolGroups and siteList start empty and are read by the find and index methods.
 * When nothing matches, those methods return an empty JSONObject or -1 rather than null, so
 * callers can call optString on a result without a null check. openNavigation builds its
 * destination address through findCountryById and findCityById. createMarkerBitmap picks its icon
 * and title colour from the group that findSchoolGroup returns. The class is abstract and has only
 * static members.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.core.AppLog;
import app.date.DateTools;

import headshot.PermissionChecker;

import store.CameraEditDialog;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public abstract class EdumapHelper {
    /**
     * Both this array and actionKeys have three entries in matching order; code that pairs them by
     * index needs the two arrays kept the same length.
     */
    static final int[] actionIcons = {
            R.drawable.icon_location2,
            R.drawable.icon_phone_blue,
            R.drawable.icon_earth,
    };
    static final String[] actionKeys = {
            "croad",
            "contact_tel",
            "main_url",
    };

    static String currentCode = "";
    /**
     * Lookup tables read by findCityById, findCityByName and findCountryById. Each entry must be a
     * JSON object, because those lookups call optString directly on what optJSONObject returns.
     */
    static JSONArray cityList = new JSONArray();
    static JSONArray countryList = new JSONArray();
    /**
     * Raw list whose elements findSchoolGroup casts to JSONObject, so only JSONObject values may
     * be added.
     */
    static List schoolGroups = new ArrayList<>();
    static LatLng defaultLatLng;
    /**
     * Searched by indexOfUuid; the position it returns is an index into this array.
     */
    static JSONArray siteList = new JSONArray();

    static boolean isCampAvailable() {
        String str = "01,02,05,06,07,08,11,12";

        // Takes the text from index 4 on of DateTools.currentTimestamp(6) and tests whether it
        // occurs anywhere in the comma-separated list; a suffix of "05" returns true and "03"
        // returns false.
        if (str.contains("" + DateTools.currentTimestamp(6).substring(4))) {
            return true;
        }

        return false;
    }

    static boolean isSpecialCity(String code) {
        // This is an equality test: only the whole code "02999" counts as special. A null code
        // does not match.
        if ("02999".equals(code)) {
            return true;
        }

        return false;
    }

    static boolean isHighlightedCity(String code) {
        // Same equality rule as isSpecialCity: only the whole code "02006" matches.
        if ("02006".equals(code)) {
            return true;
        }

        return false;
    }

    static LatLng regionLatLng(String code) {

        // The "01" case and the fallback return the same point, so every non-null code gets
        // identical coordinates. A null code throws NullPointerException, since a switch on a
        // String dereferences it.
        switch (code) {
            case "01":
                return new LatLng(25.0113945, 121.4662121);
        }

        return new LatLng(25.0113945, 121.4662121);
    }

    static void dialPhone(Context context, String tel) {

        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // When no app handles it, the exception is logged and the method returns quietly.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + tel));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error("EdumapHelper", "dialPhone: no dialer available", e);
        }
    }

    /**
     * 開啟導航(沒有 Google 地圖 App 的話改開網頁版路線規劃)
     */
    static void openNavigation(Context context, JSONObject data) {
        double latitude = data.optDouble("latitude");
        double longitude = data.optDouble("longitude");
        String libNo = data.optString("libno");
        JSONObject countryObj = findCountryById(data.optString("ccountry_id"));
        JSONObject cityObj = findCityById(data.optString("ccity_id"));
        // Missing country or city records come back as empty objects, so their parts become empty
        // strings; for example, a record with only croad set gives an address equal to that road
        // text.
        String address = String.format("%s%s%s",
                countryObj.optString("country"), cityObj.optString("city"),
                data.optString("croad"));

        // 特殊單位以外才記錄
        if (!isSpecialCity(libNo)) {
            // Records the opened item only when libno is not matched by isSpecialCity's equality
            // test.
            CameraEditDialog.getInstance(context).record(data, DateTools.currentTimestamp(14));
        }

        // The google.navigation scheme plus setPackage targets the Google Maps app directly;
        // resolveActivity below checks that an installed app can take this intent before it is
        // started.
        Uri uri = Uri.parse(String.format("google.navigation:q=%s", address));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");

        // 沒有 Google 地圖 App 時改用瀏覽器開啟路線
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // The fallback opens the web directions page with the address as destination, handled
            // by whatever app views https links.
            String url = String.format("https://www.google.com.tw/maps/dir//%s", address);
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse(url));
            context.startActivity(intent1);
        }
    }

    /**
     * Linear scan returning the first entry whose city_id equals the given id, or a new empty
     * object when none does; a null id never matches because equals(null) is false.
     */
    static JSONObject findCityById(String cityId) {
        for (int i = 0; i < cityList.length(); i++) {
            JSONObject cityObj = cityList.optJSONObject(i);
            if (cityObj.optString("city_id").equals(cityId)) return cityObj;
        }

        return new JSONObject();
    }

    /**
     * Same first-match scan, comparing the city name field instead of the id.
     */
    static JSONObject findCityByName(String name) {
        for (int i = 0; i < cityList.length(); i++) {
            JSONObject cityObj = cityList.optJSONObject(i);
            if (cityObj.optString("city").equals(name)) return cityObj;
        }

        return new JSONObject();
    }

    /**
     * Matches on the countryid_new field; openNavigation passes the site record's ccountry_id
     * value here.
     */
    static JSONObject findCountryById(String countryId) {
        for (int i = 0; i < countryList.length(); i++) {
            JSONObject countryObj = countryList.optJSONObject(i);
            if (countryObj.optString("countryid_new").equals(countryId)) return countryObj;
        }

        return new JSONObject();
    }

    /**
     * Returns the position of the first site whose uuid matches, or -1; uuid must not be null
     * because equals is called on it.
     */
    static int indexOfUuid(String uuid) {
        for (int i = 0; i < siteList.length(); i++) {
            JSONObject item = siteList.optJSONObject(i);
            if (uuid.equals(item.optString("uuid"))) return i;
        }

        return -1;
    }

    /**
     * Finds a group whose no equals code. With a blank subCode or no sub_list, it returns that
     * group itself; otherwise it returns the sub entry whose no equals subCode. If a matching
     * group has no such sub entry, the scan goes on to later groups, and an empty object is
     * returned when nothing matches.
     */
    static JSONObject findSchoolGroup(String code, String subCode) {
        for (int i = 0; i < schoolGroups.size(); i++) {
            JSONObject schoolGroup = (JSONObject) schoolGroups.get(i);
            String groupCode = schoolGroup.optString("no");
            JSONArray subs = schoolGroup.optJSONArray("sub_list");

            if (groupCode.equals(code)) {
                if (StringUtil.isBlank(subCode) || subs == null) return schoolGroup;

                for (int j = 0; j < subs.length(); j++) {
                    JSONObject subObj = subs.optJSONObject(j);
                    if (subObj.optString("no").equals(subCode)) {
                        return subObj;
                    }
                }
            }
        }

        return new JSONObject();
    }

    /**
     * Asks for up to 100 matches and returns only the first. An empty result list, a service
     * failure or any other exception is printed and turns into null, so callers must check for
     * null.
     */
    static Address reverseGeocode(Context context, double latitude, double longitude) {
        try {
            Geocoder geoCoder = new Geocoder(context, Locale.TAIWAN);
            return geoCoder.getFromLocation(latitude, longitude, 100).get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static BitmapDescriptor createMarkerBitmap(Context context, String schoolGroupNo, String title) {
        // A null subCode makes findSchoolGroup return the group's own record rather than a sub
        // entry.
        JSONObject schoolGroup = findSchoolGroup(schoolGroupNo, null);
        int iconDrawable;

        String markerImgName = schoolGroup.optString("marker_imgname");
        // The default covers a missing key and the check below covers an empty value; either way
        // the title becomes #2C70D9. The stored value must be hex without a leading #, because one
        // is prepended when parsing.
        String markerTitleColor = schoolGroup.optString("marker_title_color_hex", "2C70D9");
        if (markerTitleColor.isEmpty()) markerTitleColor = "2C70D9";

        // Unknown or missing image names, including the empty string from an unmatched group, fall
        // back to the red marker.
        switch (markerImgName) {
            case "edumap_marker_icon_school":
                iconDrawable = R.drawable.icon_marker_school;
                break;
            case "edumap_marker_icon_culture":
                iconDrawable = R.drawable.icon_marker_cultural;
                break;
            case "edumap_marker_icon_after_school":
                iconDrawable = R.drawable.icon_marker_after_school;
                break;
            case "edumap_marker_icon_after_tutoring":
                iconDrawable = R.drawable.icon_marker_cram;
                break;
            case "edumap_marker_icon_economic_support":
                iconDrawable = R.drawable.icon_marker_economic_support;
                break;
            case "edumap_marker_icon_camp":
                iconDrawable = R.drawable.icon_marker_camp;
                break;
            case "edumap_marker_icon_exercise":
                iconDrawable = R.drawable.icon_marker_exercise;
                break;
            case "edumap_marker_icon_family_support":
                iconDrawable = R.drawable.icon_marker_family_support;
                break;
            case "edumap_marker_icon_library":
                iconDrawable = R.drawable.icon_marker_lib;
                break;
            case "edumap_marker_icon_culture_recreation":
                iconDrawable = R.drawable.icon_marker_culture_recreation;
                break;
            case "edumap_marker_icon_clinic":
                iconDrawable = R.drawable.icon_marker_clinic;
                break;
            default:
                iconDrawable = R.drawable.icon_map_marker_red2;
                break;
        }

        // Inflated without a parent, then drawn off-screen into a bitmap sized by the two
        // dimension resources below, which becomes the marker icon.
        LinearLayout markerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_edumap2, null);
        AlleTextView tvMsg = (AlleTextView) markerLayout.findViewById(R.id.tv);
        ImageView img = (ImageView) markerLayout.findViewById(R.id.img);
        tvMsg.setText(title);
        tvMsg.setTextColor(Color.parseColor("#" + markerTitleColor));
        img.setImageResource(iconDrawable);
        markerLayout.setDrawingCacheEnabled(true);
        markerLayout.buildDrawingCache(true);

        return BitmapDescriptorFactory.fromBitmap(PermissionChecker.createBitmapFromView(
                (int) context.getResources().getDimension(R.dimen.pic_size_5),
                (int) context.getResources().getDimension(R.dimen.pic_size_6),
                markerLayout));
    }

    /**
     * Unlike createMarkerBitmap, textColorHex is parsed as given, so it must include the leading
     * #, e.g. "#2C70D9"; Color.parseColor throws IllegalArgumentException on an unknown format.
     */
    static AlleTextView createLabelView(Context context, String label, String textColorHex) {
        final int padding = (int) context.getResources().getDimension(R.dimen.margin_half);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(padding, padding, padding, padding);

        AlleTextView labelView = new AlleTextView(context);
        labelView.setLayoutParams(lp);
        labelView.setTextSize(12);
        labelView.setText(label);
        labelView.setTextColor(Color.parseColor(textColorHex));
        labelView.setBackgroundResource(R.drawable.pub_stroke_white4);
        // The half-margin dimension in pixels is used both as the margin on all four sides and as
        // the elevation.
        labelView.setElevation(padding);

        return labelView;
    }
}
