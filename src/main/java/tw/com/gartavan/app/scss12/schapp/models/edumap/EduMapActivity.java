/*
 * Runs a screen that searches places on a map and shows them across four tabs: the map with
 * markers and a card for the picked place, records from cardManager grouped by day, favorites
 * filtered by sub-category tags, and a web page for activities. initData binds views, installs the
 * navigation bar and tab fragment, asks for the map asynchronously and requests portal data and
 * favorites. Search replies arrive in onResultArray or onSuccess2, which fill sightList, the list
 * adapter and the markers. bindSightView fills every place card in one of three modes (1 map card,
 * 2 list row, 3 detail dialog header) and wires its buttons. Lookup data shared across the screen
 * sits in static EdumapHelper fields such as siteList, countryList, cityList and schoolGroups, and
 * googleMap stays null until onMapReady, so map calls depend on the map being ready.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import app.api.ApiClient;
import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;

import app.core2.AccountManager;
import store.CameraEditDialog;
import store.FavoriteStore;
import store.TagStore;

import app.date.DateTools;

import app.ui.ViewStyler;

import base.BaseActivity;

import app.feature.FeatureFlags;

import app.permission2.PermissionUtil;

import user.CustomTag;
import user.FavoriteItem;
import user.LessonRecord;
import user.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class EduMapActivity extends BaseActivity implements AbsentRefreshListener, ApiCallback, UploadResultListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener {

    /**
     * Keeps only the text after the last dot of the runtime class name, so a name such as
     * "a.b.EduMapActivity" gives the log tag "EduMapActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    // ============================================================
    // Fields
    // ============================================================
    private AppGlobals appGlobals;
    private UserInfo user;
    /**
     * Holds the records listed on tab 1; onTabSelected(1) reads them and onClearConfirmed empties
     * them.
     */
    private CameraEditDialog cardManager;
    /**
     * Stores sub-category tags saved by saveAndSearch; onResume reads them back to build the
     * keyword buttons above the map.
     */
    private TagStore recordManager;
    /**
     * Shared spinner: searchSights and the tab 3 request show it, and each reply callback
     * (onResult, onResultArray, onSuccess2, onFailure) dismisses it.
     */
    private ProgressDialog progressDialog;

    // Layout
    private LinearLayout linearKey;
    private LinearLayout linearClassify;
    private LinearLayout linearFavoriteKey;
    private WebView webView;
    private ImageView instructImage;
    private CardView cardView;
    private RelativeLayout relativeMap;
    private EditText editKeyword;
    private RecyclerView recyclerView;

    // Map
    private GoogleMap googleMap;
    /**
     * Source of the device's last known location, read by moveToCurrentLocation only when
     * locationEnabled is true.
     */
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;
    private SupportMapFragment mapFragment;

    // Tabs & Adapter
    private TabFragment tabFragment;
    /**
     * Adapter for the main list, reused by the search results (mode 0), the records tab (mode 1)
     * and the favorites tab (mode 2).
     */
    private SightAdapter sightAdapter;

    /**
     * An empty object stands for all cities: searchSights then sends an empty city_ids.
     * onCitySelected replaces it, and onLocationResult replaces it from the reverse-geocoded
     * locality.
     */
    private JSONObject selectedCity = new JSONObject();
    /**
     * An empty object means no sight card. onTabSelected(0) rebuilds the card only when this has at
     * least one key, and searchSights resets it.
     */
    private JSONObject selectedSight = new JSONObject();
    /**
     * False means the default map style. toggleMapStyle flips it, and onTabSelected(0) picks
     * navigation bar mode "1" when true and "2" when false, so the layer icon matches the style.
     */
    private boolean mapStyleAlt = false;
    /**
     * Gates both the my-location layer in updateMapSettings and the last-location lookup in
     * moveToCurrentLocation; set by requestLocationPermission or updateLocationEnabled.
     */
    private boolean locationEnabled;
    /**
     * Pixel sizes read from dimen resources in initData and used when building dialog rows;
     * bindSightView declares a local float margin that hides this field inside it.
     */
    private int margin;
    private int marginHalf;
    /**
     * Results of the last sight search. onMarkerClick finds the tapped marker's sight by comparing exact
     * coordinates against this array.
     */
    private JSONArray sightList = new JSONArray();
    /**
     * Recreated on every onResume when the camp key is offered, so it points at the button
     * currently in linearKey.
     */
    private AlleTextView summerCampTag;
    /**
     * Both are refilled by showSightDialog and read by ActivityAdapter. classMap is keyed by
     * activity name, so two activities with the same actname share one entry and the later list
     * replaces the earlier.
     */
    private ArrayList campList = new ArrayList<>();
    private HashMap classMap = new HashMap<>();
    private AlleTextView noDataText;

    // ============================================================
    // 1. OnClick methods
    // ============================================================

    private void onInfoClick(View view) {
        // Back button of the navigation bar; ends the screen through close.
        close();
    }

    private void onHelpClick(View view) {
        // Help text button of the navigation bar.
        showHelp();
    }

    private void onLayerToggleClick(View view) {
        // Layer button of the navigation bar, shown in bar modes "1" and "2".
        toggleMapStyle();
    }

    private void onClearClick(View view) {
        // Clear button, shown only in bar mode "3", which onTabSelected uses for tab 1.
        showClearDialog();
    }

    // ============================================================
    // 2. Popup methods
    // ============================================================

    private void showSightDialog(JSONObject sight) {
        // Builds the detail dialog: for special-city sights it first loads campList and classMap
        // for a nested activity list, then adds a mode 3 card from bindSightView, then adds a
        // heading and body for each of five info keys whose text is non-empty.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        ImageView cancelImg = dialogView.findViewById(R.id.img_cancel);
        ImageView headerImg = dialogView.findViewById(R.id.img_pic);
        LinearLayout infoLayout = dialogView.findViewById(R.id.linear_item_edumap);
        LinearLayout otherInfoLayout = dialogView.findViewById(R.id.linear_other);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView_other);
        recyclerView.setVisibility(View.GONE);
        String libno = sight.optString("libno");
        // The shared lists are cleared before refilling so the nested list never shows activities
        // left over from a sight opened earlier.
        if (EdumapHelper.isSpecialCity(libno)) {
            campList.clear();
            classMap.clear();
            recyclerView.setVisibility(View.VISIBLE);
            ActivityAdapter activityAdapter = new ActivityAdapter(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(activityAdapter);

            JSONArray camp_datalist = sight.optJSONArray("camp_datalist");
            if (camp_datalist.length() > 0) {
                for (int i = 0; i < camp_datalist.length(); i++) {
                    JSONObject activityInfo = camp_datalist.optJSONObject(i);
                    String actname = activityInfo.optString("actname");
                    JSONArray cls_datalist = activityInfo.optJSONArray("cls_datalist");
                    // An activity with no classes gets no classMap entry but is still added to
                    // campList, so its row shows and expands to an empty list.
                    if (cls_datalist.length() > 0) {
                        ArrayList<JSONObject> classes = new ArrayList<>();
                        for (int j = 0; j < cls_datalist.length(); j++) {
                            JSONObject classInfo = cls_datalist.optJSONObject(j);
                            classes.add(classInfo);
                        }
                        classMap.put(actname, classes);
                    }
                    campList.add(activityInfo);
                }
                // The adapter was attached while the lists were empty; this makes it read the new
                // campList size.
                activityAdapter.notifyDataSetChanged();
            }
        }

        headerImg.setVisibility(View.GONE);
        sight.optString("uuid");
        infoLayout.addView(bindSightView(this, LayoutInflater.from(this).inflate(R.layout.item_edumap, null), sight, 3));

        // typeFlag skips the divider before the first shown group, so dividers only separate
        // groups. Example: if only cost and memo have text, one divider is drawn, between them.
        boolean typeFlag = true;
        int size = 5;
        String[] info_key = {"open_memo", "cost", "staff_list", "description", "memo"};
        String[] group_list;
        // Clinics (libno in 02006) get clinic-style headings. All other sights get the general headings
        // for the same five keys.
        if (EdumapHelper.isHighlightedCity(libno)) {
            group_list = new String[]{"看診時間", "掛號費用", "診所人員", "診所介紹", "其他資料"};
        } else {
            group_list = new String[]{"開放時間", "門票", "商家人員", "商家介紹", "其他資料"};
        }
        for (int i = 0; i < size; i++) {
            Object info_value;
            // staff_list is the only array key; a missing key becomes an empty array, which joins
            // to empty text and so the staff section is skipped.
            if ("staff_list".equals(info_key[i])) {
                if (sight.has(info_key[i])) {
                    info_value = sight.optJSONArray(info_key[i]);
                } else {
                    info_value = new JSONArray();
                }
            } else {
                info_value = sight.optString(info_key[i]);
            }
            if (info_value instanceof JSONArray) {
                JSONArray staffArray = (JSONArray) info_value;
                String info = "";
                // Only staff whose staff_auth is "4" are listed, joined with "、". Example: A (auth
                // 4), B (auth 2), C (auth 4) gives "A、C".
                for (int j = 0; j < staffArray.length(); j++) {
                    JSONObject staff = staffArray.optJSONObject(j);
                    String s_name = staff.optString("staff_name");
                    String s_auth = staff.optString("staff_auth");
                    if ("4".equals(s_auth)) {
                        if (info.isEmpty()) {
                            info = s_name;
                        } else {
                            info += String.format("、%s", s_name);
                        }
                    }

                }
                info_value = info;
            }
            // Keys with empty text get no heading at all, so a sight with none of the five keys
            // shows only its card.
            if (!((String) info_value).isEmpty()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, margin, 0, margin);
                View view = new View(this);
                view.setLayoutParams(params);
                view.setBackgroundColor(Color.parseColor("#E0E0E0"));
                if (!typeFlag) {
                    otherInfoLayout.addView(view);
                } else {
                    typeFlag = false;
                }
                AlleTextView groupType = new AlleTextView(this);
                groupType.setText(group_list[i]);
                groupType.setTextColor(Color.parseColor("#414141"));
                groupType.setTextSize(14.0f);
                otherInfoLayout.addView(groupType);
                AlleTextView groupInfo = new AlleTextView(this);
                groupInfo.setText((String) info_value);
                groupInfo.setTextColor(Color.parseColor("#898989"));
                groupInfo.setTextSize(12.0f);
                otherInfoLayout.addView(groupInfo);

            }
        }

        // The cancel icon closes the dialog; setCancelable(true) also lets back or an outside tap
        // close it.
        cancelImg.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void onFavoriteClick(String uuid, ImageView imgFavorite, JSONObject sightInfo, View view) {
        // Toggles the sight in EdumapHelper.siteList by uuid: removing sends status "0" and an
        // empty heart, adding sends "1" and a filled heart. Tourists store the change locally,
        // which also reloads siteList from storage; other roles post it with setFavorite.
        int existing_index = EdumapHelper.indexOfUuid(uuid);
        String status = "0";
        if (existing_index >= 0) {
            EdumapHelper.siteList.remove(existing_index);
            imgFavorite.setImageResource(R.drawable.icon_heart);
        } else {
            EdumapHelper.siteList.put(sightInfo);
            imgFavorite.setImageResource(R.drawable.icon_heart2);
            status = "1";
        }
        if (user.getRole().equals("tourist")) {
            saveFavoriteLocal(sightInfo, status);
        } else {
            sendFavoriteStatus(uuid, status);
        }
        // Redraws the list so each row's heart, read from siteList in bindSightView, matches the
        // change.
        sightAdapter.refresh();
    }

    private void onCustomTagClick(CustomTag record, View view) {
        // A saved tag's code is searched as search_nos with no keyword, the same request a
        // classify-dialog tag makes.
        String libno = record.getCode();
        searchSights(libno, null);
    }

    private void onEyeCareClick(View view) {
        // Each fixed key searches by a category code with no keyword; onResume wires these three
        // keys.
        searchSights("02006_001", null);
    }

    private void onDentalClick(View view) {
        searchSights("02006_002", null);
    }

    private void onSummerCampClick(View view) {
        searchSights("02999", null);
    }

    private void onClassifyClick(View view) {
        showClassifyDialog();
    }

    private void onLocationResult(Task task) {
        // On success with a location, stores it as EdumapHelper.defaultLatLng, centers the camera
        // on it at zoom 15 and sets selectedCity from the reverse-geocoded locality. A successful
        // task with a null result leaves the camera where moveToCurrentLocation put it.
        if (task.isSuccessful()) {
            lastLocation = (Location) task.getResult();
            if (lastLocation != null) {
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                EdumapHelper.defaultLatLng = new LatLng(lat, lng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(EdumapHelper.defaultLatLng, 15.0f));
                Address address = EdumapHelper.reverseGeocode(this, lat, lng);
                // When reverse geocoding gives no address, selectedCity keeps its previous value.
                if (address != null) {
                    selectedCity = EdumapHelper.findCityByName(address.getLocality());
                }
            }
        } else {
            AppLog.debug(logTag, "Current location is null. Using defaults.");
            AppLog.logFormat(logTag, "Exception: %s", task.getException());
            // On failure the camera goes to the user's region default and the my-location button
            // stays hidden.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(EdumapHelper.regionLatLng(user.getAreaCode()), 15.0f));
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    private void onLibTagClick(String lib_no, List tags, AlleTextView tag, int mode, View view) {
        // Keeps a favorite when its comma-separated libno_sub contains lib_no, or when lib_no is
        // "-1" (the 全部 tag). Items are compared whole after splitting, so tag "7" matches "3,7"
        // but not "70".
        JSONArray favorite_list = new JSONArray();
        for (int i = 0; i < EdumapHelper.siteList.length(); i++) {
            JSONObject favorite = EdumapHelper.siteList.optJSONObject(i);
            String[] sub_list = favorite.optString("libno_sub").split(",");
            if (Arrays.asList(sub_list).contains(lib_no) || lib_no.equals("-1")) {
                favorite_list.put(favorite);
            }
        }
        // All tags are reset to the plain background and then the tapped one is highlighted,
        // giving a single-selection look.
        for (Object obj : tags) {
            AlleTextView tmpTag = (AlleTextView) obj;
            tmpTag.setBackgroundResource(R.drawable.pub_stroke_yellow2);
        }
        tag.setBackgroundResource(R.drawable.pub_stroke_white4);
        // mode here is the value onTabSelected passed in, which is 2.
        sightAdapter.setData(favorite_list, mode);
    }

    private void onCityClick(AlleTextView tvLocal, View view) {
        showCityDialog(tvLocal, EdumapHelper.cityList);
    }

    private void submitReport(EditText editReport, String sight_uuid, AlertDialog dialog, View view) {
        String content = editReport.getText().toString();
        // Empty text sends nothing and leaves the dialog open; text of only spaces is sent, since
        // isEmpty does not trim.
        if (!content.isEmpty()) {
            sendReport(sight_uuid, content);
            dialog.dismiss();
        }

    }

    private void onCitySelected(final JSONArray cityList, final AlleTextView tvLocal, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Index 0 is the 全部 entry that showCityDialog puts first, so list entries are shifted by
        // one: which 3 picks cityList index 2. Choosing 全部 empties selectedCity.
        if (which > 0) {
            selectedCity = cityList.optJSONObject(which - 1);
        } else {
            selectedCity = new JSONObject();
        }
        // optJSONObject gives null for a missing or non-object entry; replacing it with an empty
        // object keeps the optString calls below from running on null.
        if (selectedCity == null) {
            selectedCity = new JSONObject();
        }
        // Only the label changes here; the new city takes effect at the next searchSights call.
        tvLocal.setText(String.format("您目前在：%s%s", EdumapHelper.currentCode, selectedCity.optString("city")));
    }

    private void saveAndSearch(JSONObject schGroup, String schlNo, AlertDialog dialog, View view) {
        // Saving the tapped sub-category with a timestamp lets onResume offer it as a keyword
        // button on later visits; the search then runs with its code.
        recordManager.saveTag(schGroup, DateTools.currentTimestamp(14));
        searchSights(schlNo, null);
        dialog.dismiss();
    }

    private void showCityDialog(AlleTextView tvLocal, JSONArray cityList) {
        // One slot longer than cityList because slot 0 holds 全部. No item starts checked (-1), and
        // tapping an item fires onCitySelected at once, with no confirm button.
        String[] cityNames = new String[cityList.length() + 1];
        cityNames[0] = "全部";
        for (int i = 0; i < cityList.length(); i++) {
            JSONObject city = cityList.optJSONObject(i);
            cityNames[i + 1] = city.optString("city");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇");
        builder.setSingleChoiceItems(cityNames, -1,
                (dialog, which) -> onCitySelected(cityList, tvLocal, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showAlert(String title, String message) {
        // Not cancelable, so only the confirm button closes it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    private void updateMapSettings() {
        // googleMap stays null until onMapReady receives it. Calls made before then change nothing here.
        if (googleMap != null) {
            try {
                if (locationEnabled) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                } else {
                    googleMap.setMyLocationEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                }
            } catch (SecurityException e) {
                Log.e("Exception: %s", e.getMessage());
            }
        }
    }

    private void updateLocationEnabled(boolean granted) {
        // Callback for the permission request: location counts as enabled only when it was granted
        // and the map already exists, and then the camera moves to the current location. Settings
        // are applied in every case.
        locationEnabled = false;
        if (granted && googleMap != null) {
            locationEnabled = true;
            moveToCurrentLocation();
        }
        updateMapSettings();
    }

    private View bindSightView(Context context, View view, JSONObject sight, int mode) {
        try {
            // Fills one item_edumap view from a sight object and returns the same view. Callers
            // use mode 1 for the map card, 2 for list rows and 3 for the detail dialog. Any
            // exception is printed and the view is returned as far as it was filled.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // region Find Views
            LinearLayout layout = view.findViewById(R.id.layout);
            LinearLayout linearData = view.findViewById(R.id.linear_data);
            ImageView imgTag = view.findViewById(R.id.img_tag);
            ImageView imgEstablish = view.findViewById(R.id.img_establish);
            ImageView imgLibno = view.findViewById(R.id.img_libno);
            AlleTextView tvName = view.findViewById(R.id.tv_name);
            ImageView imgShare = view.findViewById(R.id.img_share);
            ImageView imgFavorite = view.findViewById(R.id.img_favorite);
            AlleTextView tvEstablish = view.findViewById(R.id.tv_establish);
            LinearLayout linearInfo = view.findViewById(R.id.linear_info);
            LinearLayout linearNavigate = view.findViewById(R.id.linear_navigate);
            LinearLayout linearCall = view.findViewById(R.id.linear_call);
            LinearLayout linearWebsite = view.findViewById(R.id.linear_website);
            LinearLayout linearMore = view.findViewById(R.id.linear_more);
            LinearLayout linearReport = view.findViewById(R.id.linear_report);
            LinearLayout linearContent = view.findViewById(R.id.linear_content);
            TextView tv_report = view.findViewById(R.id.tv_report);
            View view_bar = view.findViewById(R.id.view_bar);
            LinearLayout linearDate = view.findViewById(R.id.linear_date);
            AlleTextView tv_date = view.findViewById(R.id.tv_date);
            // endregion

            float margin = ViewStyler.with(this).getDimen(R.dimen.margin);
            // Gives the website and more buttons a white, rounded background with a grey stroke;
            // the padding uses the local float margin, not the field.
            ViewStyler.with(this)
                    .backgroundColor("#FFFFFF")
                    .cornerRadius(50.0f)
                    .stroke(1.0f, "#E0E0E0")
                    .pressedStroke(1.0f, "#E0E0E0")
                    .paddingAll(margin)
                    .applyTo(new View[]{linearWebsite, linearMore});
            // Mode 3 writes the info rows into linear_info2 instead of linear_info.
            if (mode == 3) {
                linearInfo = view.findViewById(R.id.linear_info2);
            }
            tv_report.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // region prop
            String ccity_id = sight.optString("ccity_id");
            String ccountry_id = sight.optString("ccountry_id");
            String contact_tel = sight.optString("contact_tel");
            String croad = sight.optString("croad");
            String libno = sight.optString("libno");
            String name = sight.optString("name");
            sight.optString("rec_date");
            String rec_no = sight.optString("rec_no");
            sight.optString("sname");
            String uuid = sight.optString("uuid");
            double latitude = sight.optDouble("latitude");
            double longitude = sight.optDouble("longitude");
            // A missing libno_sub splits into one empty element, so the group loop below still
            // runs once.
            String[] schl_sub_list = sight.optString("libno_sub").split(",");
            // endregion

            // region find Object
            JSONObject schGroup = EdumapHelper.findSchoolGroup(libno, null);
            String countryName = EdumapHelper.findCountryById(ccountry_id).optString("country");
            String cityName = EdumapHelper.findCityById(ccity_id).optString("city");
            // endregion

            // region format String
            String address = !croad.startsWith(EdumapHelper.currentCode)
                    ? String.format("%s%s%s", countryName, cityName, croad) : croad;
            // endregion

            // region Setting Data
            int size = (int) context.getResources().getDimension(R.dimen.pic_size_half);
            int margin_v = (int) context.getResources().getDimension(R.dimen.margin_half);
            tvName.setText(name);
            if (rec_no.isEmpty()) {
                imgEstablish.setVisibility(View.GONE);
                tvEstablish.setVisibility(View.GONE);
            } else {
                tvEstablish.setVisibility(View.VISIBLE);
                tvEstablish.setText(rec_no);
            }

            imgLibno.setVisibility(View.VISIBLE);
            // marker_imgname picks the small "2" icon; an unknown or missing name hides the icon.
            // showClassifyDialog maps the same names to "3" icons.
            switch (schGroup.optString("marker_imgname")) {
                case "edumap_marker_icon_culture":
                    imgLibno.setImageResource(R.drawable.icon_marker_cultural2);
                    break;
                case "edumap_marker_icon_after_school":
                    imgLibno.setImageResource(R.drawable.icon_marker_after_school2);
                    break;
                case "edumap_marker_icon_after_tutoring":
                    imgLibno.setImageResource(R.drawable.icon_marker_cram2);
                    break;
                case "edumap_marker_icon_library":
                    imgLibno.setImageResource(R.drawable.icon_marker_lib2);
                    break;
                case "edumap_marker_icon_camp":
                    imgLibno.setImageResource(R.drawable.icon_marker_camp2);
                    break;
                case "edumap_marker_icon_economic_support":
                    imgLibno.setImageResource(R.drawable.icon_marker_economic_support2);
                    break;
                case "edumap_marker_icon_family_support":
                    imgLibno.setImageResource(R.drawable.icon_marker_family_support2);
                    break;
                case "edumap_marker_icon_culture_recreation":
                    imgLibno.setImageResource(R.drawable.icon_marker_culture_recreation2);
                    break;
                case "edumap_marker_icon_clinic":
                    imgLibno.setImageResource(R.drawable.icon_marker_clinic2);
                    break;

                case "edumap_marker_icon_school":
                    imgLibno.setImageResource(R.drawable.icon_marker_school2);
                    break;
                case "edumap_marker_icon_exercise":
                    imgLibno.setImageResource(R.drawable.icon_marker_exercise2);
                    break;
                default:
                    imgLibno.setVisibility(View.GONE);
            }

            // Filled heart when the uuid is already in siteList, so the icon follows the in-memory
            // favorite list.
            if (EdumapHelper.indexOfUuid(uuid) >= 0) {
                imgFavorite.setImageResource(R.drawable.icon_heart2);
            } else {
                imgFavorite.setImageResource(R.drawable.icon_heart);
            }
            // Cleared first because list rows are recycled and would otherwise collect rows from
            // earlier binds.
            linearInfo.removeAllViews();
            if (mode == 3) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, margin_v, 0, 0);
                View view1 = new View(context);
                view1.setLayoutParams(params);
                view1.setBackgroundColor(Color.parseColor("#c3c3c3"));
                linearInfo.addView(view1);
            }
            // actionKeys and actionIcons are parallel arrays read by the same index i; main_url is
            // skipped here because it has its own website button.
            for (int i = 0; i < EdumapHelper.actionKeys.length; i++) {
                String s = sight.optString(EdumapHelper.actionKeys[i]);
                if ("croad".equals(EdumapHelper.actionKeys[i]) && !s.startsWith(EdumapHelper.currentCode)) {
                    s = String.format("%s%s%s", countryName, cityName, s);
                }
                if ("main_url".equals(EdumapHelper.actionKeys[i])) {
                    continue;
                }
                // empty values get no row
                if (!s.isEmpty()) {
                    LinearLayout layout_info = new LinearLayout(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, margin_v, 0, 0);
                    layout_info.setLayoutParams(params);
                    layout_info.setOrientation(LinearLayout.HORIZONTAL);
                    layout_info.setGravity(Gravity.CENTER);
                    ImageView img_info = new ImageView(context);
                    img_info.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    img_info.setImageResource(EdumapHelper.actionIcons[i]);
                    AlleTextView tv_info = new AlleTextView(context);
                    LinearLayout.LayoutParams tv_info_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tv_info_params.setMargins(margin_v, 0, 0, 0);
                    tv_info.setLayoutParams(tv_info_params);
                    tv_info.setTextSize(12.0f);
                    tv_info.setTextColor(Color.parseColor("#414141"));
                    tv_info.setText(s);
                    tv_info.setAutoLinkMask(Linkify.WEB_URLS);
                    tv_info.setMovementMethod(LinkMovementMethod.getInstance());
                    layout_info.addView(img_info);
                    layout_info.addView(tv_info);
                    linearInfo.addView(layout_info);
                }
            }
            // Builds one line of "# name " pieces, one per sub code. Example: libno_sub "1,4" with
            // group names N1 and N4 gives "# N1 # N4 ".
            if (mode == 3 && !EdumapHelper.isSpecialCity(libno)) {
                String groups = "";
                for (String g_sub_no : schl_sub_list) {
                    JSONObject schlSub = EdumapHelper.findSchoolGroup(libno, g_sub_no);
                    groups += String.format("# %s ", schlSub.optString("name"));
                }
                AlleTextView tv_group = new AlleTextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, margin_v, 0, 0);
                tv_group.setLayoutParams(params);
                tv_group.setTextSize(12.0f);
                tv_group.setTextColor(Color.parseColor("#db9f16"));
                tv_group.setText(groups);
                tv_group.setTypeface(null, Typeface.BOLD);
                linearInfo.addView(tv_group);
            }
            // A bottom divider closes the info block in modes 1 and 3, but not in list rows.
            if (mode == 1 || mode == 3) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, margin_v, 0, 0);
                View view2 = new View(context);
                view2.setLayoutParams(params);
                view2.setBackgroundColor(Color.parseColor("#c3c3c3"));
                linearInfo.addView(view2);
            }
            // Each listener captures this sight's data, so rebinding a recycled view replaces them
            // with the new item's.
            imgFavorite.setOnClickListener(v -> onFavoriteClick(uuid, imgFavorite, sight, v));
            linearNavigate.setOnClickListener(v -> EdumapHelper.openNavigation(context, sight));
            linearCall.setOnClickListener(v -> EdumapHelper.dialPhone(context, contact_tel));
            linearWebsite.setOnClickListener(v -> openMainUrl(sight, v));
            imgShare.setOnClickListener(v -> {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, name);
                // The shared text is three lines: name, phone, and a map place link built from the
                // formatted address.
                share.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s\n" + "https://www.google.com/maps/place/%s", name, contact_tel, address));
                context.startActivity(Intent.createChooser(share, "Share via"));
            });

            linearMore.setOnClickListener(v -> showSightDetail(sight, v));
            linearReport.setOnClickListener(v -> showReport(uuid, v));

            // Only list rows jump to the map; other modes clear the click listener because a
            // reused view may still carry one from mode 2.
            if (mode == 2) {
                layout.setOnClickListener(v -> navigateToSight(latitude, longitude, libno, name, context, sight, v));
            } else {
                layout.setOnClickListener(null);
            }


            // endregion
            // region Setting UI
            if (sight.has("main_url") && !StringUtil.isBlank(sight.optString("main_url"))) {
                linearWebsite.setVisibility(View.VISIBLE);
            } else {
                linearWebsite.setVisibility(View.GONE);
            }
            if (sight.has("is_support_digital") && sight.optBoolean("is_support_digital")) {
                imgTag.setVisibility(View.VISIBLE);
            } else {
                imgTag.setVisibility(View.GONE);
            }

            // No case matches other mode values, so those keep whatever the earlier steps set.
            switch (mode) {
                case 1:
                    linearReport.setVisibility(View.GONE);
                    view_bar.setVisibility(View.GONE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgFavorite.setVisibility(View.GONE);
                    linearMore.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    linearReport.setVisibility(View.GONE);
                    view_bar.setVisibility(View.VISIBLE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgFavorite.setVisibility(View.VISIBLE);
                    linearMore.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    linearReport.setVisibility(View.VISIBLE);
                    view_bar.setVisibility(View.GONE);
                    linearWebsite.setVisibility(View.GONE);
                    imgShare.setVisibility(View.GONE);
                    imgFavorite.setVisibility(View.VISIBLE);
                    imgTag.setVisibility(View.GONE);
                    linearMore.setVisibility(View.GONE);
                    break;
            }
            // The call button depends only on a phone number, in every mode.
            if (contact_tel.isEmpty()) {
                linearCall.setVisibility(View.GONE);
            } else {
                linearCall.setVisibility(View.VISIBLE);
            }
            // region Arrange button
            if (EdumapHelper.isSpecialCity(libno)) {
                linearWebsite.setVisibility(View.GONE);
                imgFavorite.setVisibility(View.GONE);
                linearReport.setVisibility(View.GONE);
                if (mode == 3) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearContent.getLayoutParams();
                    params.bottomMargin = 0;
                    linearContent.setLayoutParams(params);
                }
            }
            // endregion
            // endregion
            return view;
        } catch (Exception e) {
            // After printing, control falls through and the same view is returned.
            e.printStackTrace();
        }
        return view;
    }

    private void showReport(String uuid, View view) {
        // Report link of a card; opens the report dialog for that uuid.
        showReportDialog(uuid);
    }

    private void showSightDetail(JSONObject sight, View view) {
        // More button of a card; opens the detail dialog.
        showSightDialog(sight);
    }

    private void navigateToSight(double latitude, double longitude, String libno, String name, Context context, JSONObject sight, View view) {
        // Marks the sight and moves the camera to it, then shows the map tab. onTabSelected(0) first
        // draws the card from the old selectedSight, and the lines below replace it.
        addMarker(latitude, longitude, true, libno, name);
        sightAdapter.sights = new JSONArray();
        tabFragment.setSelectedIndex(0);
        onTabSelected(0);
        cardView.removeAllViews();
        cardView.addView(bindSightView(context, LayoutInflater.from(context).inflate(R.layout.item_edumap, null), sight, 1));
        // Stored so a later return to tab 0 redraws this card.
        selectedSight = sight;
    }

    private void openMainUrl(JSONObject sight, View view) {
        // Opens main_url in whatever app handles it; the button is only visible when main_url is
        // not blank.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(sight.optString("main_url"))));
    }

    private void showHelpDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap4, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        AlleTextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        // Underlined so the cancel text reads as a link.
        tvCancel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        tvCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showReportDialog(String sight_uuid) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        ImageView cancelImg = dialogView.findViewById(R.id.img_cancel);
        EditText editReport = dialogView.findViewById(R.id.edit_report);
        CardView confirmCard = dialogView.findViewById(R.id.cardview_confirm);

        // Submitting closes the dialog only when text was entered.
        confirmCard.setOnClickListener(v -> submitReport(editReport, sight_uuid, dialog, v));
        cancelImg.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showClassifyDialog() {
        // Lists one block per entry of EdumapHelper.schoolGroups, which getPortalLib sorts by
        // lib_index: a header row with icon, name and counts, then a wrapping row of sub-category
        // tags. Tapping a tag saves it, searches it and closes the dialog.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_edumap, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        ImageView cancelImg = dialogView.findViewById(R.id.img_cancel);
        AlleTextView tvLocal = dialogView.findViewById(R.id.tv_local);
        AlleTextView tvVerify = dialogView.findViewById(R.id.tv_verify);
        LinearLayout linearType = dialogView.findViewById(R.id.linear_type);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(marginHalf, marginHalf, marginHalf, marginHalf);

        tvLocal.setText(String.format("您目前在：%s%s", EdumapHelper.currentCode, selectedCity.optString("city")));
        for (int i = 0; i < EdumapHelper.schoolGroups.size(); i++) {
            JSONObject schlGroup = (JSONObject) EdumapHelper.schoolGroups.get(i);
            String schlState = schlGroup.optString("name");
            String schlNo = schlGroup.optString("no");
            JSONArray schlSubList = schlGroup.optJSONArray("sub_list");
            // A group without sub_list is treated as having none, so its header shows 0 classes
            // and no tags follow.
            if (schlSubList == null) {
                schlSubList = new JSONArray();
            }
            LinearLayout layt_info = new LinearLayout(this);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layt_info.setLayoutParams(params2);
            layt_info.setOrientation(LinearLayout.HORIZONTAL);
            layt_info.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            layt_info.setPadding(margin, margin, margin, margin);
            ImageView img_info = new ImageView(this);
            img_info.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.pic_size_half), (int) getResources().getDimension(R.dimen.pic_size_half)));
            String resName = schlGroup.optString("marker_imgname");
            switch (resName) {
                case "edumap_marker_icon_culture":
                    img_info.setImageResource(R.drawable.icon_marker_cultural3);
                    break;
                case "edumap_marker_icon_after_school":
                    img_info.setImageResource(R.drawable.icon_marker_after_school3);
                    break;
                case "edumap_marker_icon_after_tutoring":
                    img_info.setImageResource(R.drawable.icon_marker_cram3);
                    break;
                case "edumap_marker_icon_library":
                    img_info.setImageResource(R.drawable.icon_marker_lib3);
                    break;
                case "edumap_marker_icon_camp":
                    img_info.setImageResource(R.drawable.icon_marker_camp3);
                    break;
                case "edumap_marker_icon_economic_support":
                    img_info.setImageResource(R.drawable.icon_marker_economic_support3);
                    break;
                case "edumap_marker_icon_family_support":
                    img_info.setImageResource(R.drawable.icon_marker_family_support3);
                    break;
                case "edumap_marker_icon_culture_recreation":
                    img_info.setImageResource(R.drawable.icon_marker_culture_recreation3);
                    break;
                case "edumap_marker_icon_clinic":
                    img_info.setImageResource(R.drawable.icon_marker_clinic3);
                    break;

                case "edumap_marker_icon_school":
                    img_info.setImageResource(R.drawable.icon_marker_school3);
                    break;
                case "edumap_marker_icon_exercise":
                    img_info.setImageResource(R.drawable.icon_marker_exercise3);
                    break;
                default:
                    img_info.setVisibility(View.GONE);
            }
            AlleTextView tv_name = new AlleTextView(this);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params3.setMargins(margin, 0, 0, 0);
            tv_name.setLayoutParams(params3);
            tv_name.setTextSize(12.0f);
            tv_name.setTypeface(null, Typeface.BOLD);
            tv_name.setBackgroundColor(Color.parseColor("#f8f8f8"));
            layt_info.addView(img_info);
            layt_info.addView(tv_name);

            linearType.addView(layt_info);
            FlexboxLayout flexboxLayout = new FlexboxLayout(this);
            flexboxLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            flexboxLayout.setAlignContent(AlignContent.CENTER);
            flexboxLayout.setFlexWrap(FlexWrap.WRAP);
            for (int j = 0; j < schlSubList.length(); j++) {

                JSONObject schGroup = schlSubList.optJSONObject(j);
                // The names run against their content: schlSubNo holds the display name and
                // schlSubAlias holds the "no" code, and the code is what gets searched.
                String schlSubNo = schGroup.optString("name");
                String schlSubAlias = schGroup.optString("no");
                schGroup.optInt("quantity");
                AlleTextView tag = EdumapHelper.createLabelView(this, schlSubNo, "#2f5384");
                // The lambda captures this iteration's schGroup and code, so each tag saves and
                // searches its own sub-category.
                tag.setOnClickListener(v -> saveAndSearch(schGroup, schlSubAlias, dialog, v));
                flexboxLayout.addView(tag);
            }
            // Special groups show only the class count; others also show quantity, defaulting to
            // 0. Example: group G with 3 subs and quantity 25 gives "G(共3類, 25筆資料)".
            if (EdumapHelper.isSpecialCity(schlNo)) {
                tv_name.setText(String.format("%s(共%s類)", schlState, schlSubList.length()));
            } else {
                tv_name.setText(String.format("%s(共%s類, %d筆資料)", schlState, schlSubList.length(), schlGroup.optInt("quantity", 0)));
            }
            linearType.addView(flexboxLayout);
        }
        // Opens the city picker, which rewrites tvLocal in this same dialog.
        tvVerify.setOnClickListener(v -> onCityClick(tvLocal, v));
        cancelImg.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    public void showClearDialog() {
        // Only the confirm button clears; cancel or back leaves the records.
        new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setCancelable(true).setMessage("是否清除所有導航紀錄")
                .setPositiveButton(R.string.confirm, (dialog, which) -> onClearConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        // Redraws tab 1 at once so the empty-records message shows.
        cardManager.clear();
        onTabSelected(1);
    }

    public void showHelp() {
        showHelpDialog();
    }

    // ============================================================
    // 3. Listener methods
    // ============================================================

    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        // Only the search key acts: it searches by keyword with no code and hides the keyboard.
        // Returning false leaves the editor's default handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = editKeyword.getText().toString();
            searchSights(null, keyword);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return false;
    }

    // ============================================================
    // UI Setup methods
    // ============================================================

    private void initData() {
        // Order matters: views must be bound before listeners, tabs and the adapter use them.
        // googleMap stays null until onMapReady runs.
        appGlobals = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        cardManager = CameraEditDialog.of(this);
        recordManager = TagStore.of(this);
        progressDialog = new ProgressDialog(this);
        margin = (int) getResources().getDimension(R.dimen.margin);
        marginHalf = (int) getResources().getDimension(R.dimen.margin_half);
        bindViews();
        setupListeners();
        setupNavigationBar("0");
        setupTabs();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // The map fragment comes from the layout; getMapAsync calls onMapReady later. If the
        // fragment is missing, no map callback arrives and googleMap stays null.
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment = fragment;
        if (fragment != null) {
            fragment.getMapAsync(this);
        }
        sightAdapter = new SightAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(sightAdapter);
        // Portal data is requested for every user. Tourists then load favorites from local storage
        // and return early; other roles request them from the server.
        requestPortalLib();
        if (user.getRole().equals("tourist")) {
            EdumapHelper.siteList = loadFavorites();
            return;
        }
        requestFavorites();
    }

    private void bindViews() {
        relativeMap = findViewById(R.id.relative_map);
        cardView = findViewById(R.id.cardview);
        linearKey = findViewById(R.id.linear_key);
        linearClassify = findViewById(R.id.linear_classify);
        linearFavoriteKey = findViewById(R.id.linear_favorite_key);
        editKeyword = findViewById(R.id.edit_keyword);
        recyclerView = findViewById(R.id.recyclerView);
        instructImage = findViewById(R.id.img_instruct);
        webView = findViewById(R.id.webview);
        noDataText = findViewById(R.id.nodata);
    }

    private void setupListeners() {
        editKeyword.setOnEditorActionListener((v, actionId, event) ->
                onSearchAction(v, actionId, event));
        linearClassify.setOnClickListener(v -> onClassifyClick(v));
    }

    /**
     * Setup the NavigationBar with mode-based icons and title.
     */
    private void setupNavigationBar(String mode) {
        // Mode "0" shows only the back button, "1" adds the layer and help buttons, "2" the same
        // with the other eye icon, and "3" adds the clear button. Back and title are set in every
        // mode.
        NavigationBar bar = NavigationBar.newInstance();

        View.OnClickListener onInfoClick = this::onInfoClick;
        View.OnClickListener onHelpClick = this::onHelpClick;
        View.OnClickListener onLayerToggleClick = this::onLayerToggleClick;
        View.OnClickListener onClearClick = this::onClearClick;

        float pic_size = getResources().getDimension(R.dimen.pic_size);
        float title_size = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView btnBack = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null, null, Color.WHITE, onInfoClick);

        TextView btnHelp = NavigationBar.createTextButton(this, "說明",
                title_size, Color.WHITE, onHelpClick);

        ImageView btnLayer = NavigationBar.createButton(this,
                R.drawable.icon_eye_w2,
                pic_size, pic_size, Color.WHITE, onLayerToggleClick);

        TextView btnClear = NavigationBar.createTextButton(this, "清除",
                title_size, Color.WHITE, onClearClick);

        bar.setLeftView(btnBack);

        switch (mode) {
            case "1":
                bar.setRightView(btnLayer, margin);
                bar.setRightView(btnHelp, margin);
                break;
            case "2":
                btnLayer.setImageResource(R.drawable.icon_eye_w3);
                bar.setRightView(btnLayer, margin);
                bar.setRightView(btnHelp, margin);
                break;
            case "3":
                bar.setRightView(btnClear, margin);
                break;
        }

        bar.setTitle("教育在地通");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment navigationBar = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // Adds the bar the first time and replaces it later, since this runs on every tab switch.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // where commit would throw.
        if (navigationBar == null) {
            fragmentTransaction.add(R.id.modeltopLayout,
                    bar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout,
                    bar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Setup the TabFragment with map, navigation, favorites, and activity tabs.
     */
    private void setupTabs() {
        // Tab order 0 map, 1 navigation records, 2 favorites, 3 activities must match the mode
        // numbers in onTabSelected.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment modeltabLayout = fragmentManager.findFragmentById(R.id.modeltabLayout);
        JSONArray items = new JSONArray();
        String[] tabNames = {"教育地圖", "導航紀錄", "我的最愛", "教育活動"};
        for (String tabName : tabNames) {
            try {
                JSONObject item = new JSONObject();
                item.put("tagName", tabName);
                items.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each tab is passed as a JSON string holding its name, tagName, grey icon and green
        // selected icon.
        String[] item = new String[4];
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", "教育地圖");
            obj.put("tagName", "教育地圖");
            obj.put("icon", R.drawable.icon_map_grey);
            obj.put("icon_select", R.drawable.icon_map_green);
            item[0] = obj.toString();
            obj = new JSONObject();
            obj.put("name", "導航紀錄");
            obj.put("tagName", "導航紀錄");
            obj.put("icon", R.drawable.icon_navigate_grey);
            obj.put("icon_select", R.drawable.icon_navigate_green);
            item[1] = obj.toString();
            obj = new JSONObject();
            obj.put("name", "我的最愛");
            obj.put("tagName", "我的最愛");
            obj.put("icon", R.drawable.icon_heart_grey);
            obj.put("icon_select", R.drawable.icon_heart_green);
            item[2] = obj.toString();
            obj = new JSONObject();
            obj.put("name", "教育活動");
            obj.put("tagName", "教育活動");
            obj.put("icon", R.drawable.icon_fire_grey);
            obj.put("icon_select", R.drawable.icon_fire_green);
            item[3] = obj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both branches create a fresh TabFragment; adding or replacing depends on whether the
        // container already holds one.
        if (modeltabLayout == null) {
            tabFragment = TabFragment.newInstance(item, 0, 4);
            fragmentTransaction.add(R.id.modeltabLayout,
                    tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            tabFragment = TabFragment.newInstance(item, 0, 4);
            fragmentTransaction.replace(R.id.modeltabLayout,
                    tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    // ============================================================
    // Navigation & UI helpers
    // ============================================================

    /**
     * Switch between different pages/modes
     *
     * @param mode 0=map, 1=navigation records, 2=favorites, 3=web activity
     */
    @Override
    public void onTabSelected(int mode) {
        // Every tab first hides the no-data text, web view and instruction image, then shows its
        // own views.
        noDataText.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        instructImage.setVisibility(View.GONE);
        switch (mode) {
            case 0: // Google Map
                // The bar mode follows the current map style so the layer icon matches it.
                if (mapStyleAlt) {
                    setupNavigationBar("1");
                } else {
                    setupNavigationBar("2");
                }
                relativeMap.setVisibility(View.VISIBLE);
                linearFavoriteKey.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                // selectedSight is emptied by searchSights, so after a new search the card stays
                // blank until a marker or list row is tapped.
                if (selectedSight.length() > 0) {
                    cardView.removeAllViews();
                    cardView.addView(bindSightView(this, LayoutInflater.from(this).inflate(R.layout.item_edumap, null), selectedSight, 1));
                } else {
                    cardView.removeAllViews();
                }
                break;

            case 1: // 導航紀錄
                setupNavigationBar("3");
                relativeMap.setVisibility(View.GONE);
                linearFavoriteKey.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                JSONArray records = new JSONArray();
                String currentDate = "";

                // Inserts a date header whenever the first 8 characters of a record's date differ
                // from the previous record's. Records dated d1, d1, d2 give header d1, record,
                // record, header d2, record; grouping only joins neighbours, so the order of
                // getRecords decides the groups.
                for (LessonRecord rec : cardManager.getRecords()) {
                    String recDate = rec.getDate().substring(0, 8);
                    if (!currentDate.equals(recDate)) {
                        JSONObject recItem = new JSONObject();
                        try {
                            recItem.put("show", "date");
                            recItem.put("date", recDate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        records.put(recItem);
                        currentDate = recDate;
                    }
                    records.put(cardManager.toJson(rec));
                }

                sightAdapter.setData(records, mode);
                break;

            case 2: // 我的最愛
                setupNavigationBar("0");
                relativeMap.setVisibility(View.GONE);
                linearFavoriteKey.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                linearFavoriteKey.removeAllViews();

                List tags = new ArrayList();
                // The 全部 tag (code "-1") is offered only when there are favorites.
                if (EdumapHelper.siteList.length() > 0) {
                    JSONObject schlSub = new JSONObject();
                    try {
                        schlSub.put("name", "全部");
                        schlSub.put("no", "-1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    tags.add(schlSub);
                }
                for (int i = 0; i < EdumapHelper.siteList.length(); i++) {
                    JSONObject favorites = EdumapHelper.siteList.optJSONObject(i);
                    String schl_no = favorites.optString("libno");
                    String[] schl_sub_nos = favorites.optString("libno_sub").split(",");
                    for (String no : schl_sub_nos) {
                        JSONObject schlSub = EdumapHelper.findSchoolGroup(schl_no, no);
                        if (schlSub.length() > 0) {
                            // contains on JSONObjects compares references, as JSONObject does not
                            // override equals, so a sub-group is skipped only when findSchoolGroup
                            // returns the same object again.
                            if (!tags.contains(schlSub)) {
                                tags.add(schlSub);
                            }
                        }
                    }
                }
                List all_tags = new ArrayList();
                for (Object t : tags) {
                    JSONObject tag = (JSONObject) t;
                    String status = tag.optString("no");
                    AlleTextView tag_textview = EdumapHelper.createLabelView(this, tag.optString("name"), "#52331f");
                    tag_textview.setElevation(0.0f);
                    tag_textview.setBackgroundResource(R.drawable.pub_stroke_yellow2);
                    tag_textview.setTypeface(null, Typeface.BOLD);
                    // status is the tag's code; all_tags is filled as the loop runs and is
                    // complete before any tap can happen.
                    tag_textview.setOnClickListener(v -> onLibTagClick(status, all_tags, tag_textview, mode, v));
                    linearFavoriteKey.addView(tag_textview);
                    all_tags.add(tag_textview);
                }
                // Clicking the first tag applies its filter at once, so 全部 starts selected; with
                // no tags the list is emptied and the favorites empty message shows.
                if (all_tags.size() > 0) {
                    AlleTextView firstTag = (AlleTextView) all_tags.get(0);
                    firstTag.callOnClick();
                } else {
                    sightAdapter.setData(new JSONArray(), mode);
                }

                break;

            case 3: // 教育活動 WebView
                setupNavigationBar("0");
                relativeMap.setVisibility(View.GONE);
                linearFavoriteKey.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                // The web page is offered only when feature 3 is on and camps are available;
                // otherwise the instruction image is shown.
                if (FeatureFlags.isEnabled(3) && EdumapHelper.isCampAvailable()) {
                    webView.setVisibility(View.VISIBLE);
                    // par and std users get the page address from requestNtpcCamp, handled in
                    // onSuccess2. All other users load a fixed address directly.
                    if (!"par".equals(user.getRole()) && !"std".equals(user.getRole())) {
                        loadWebPage("https://camp.ntpc.edu.tw/");
                    } else {
                        // The spinner stays up until onSuccess2 or onFailure answers the request.
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.show();
                        requestNtpcCamp("ntpc_camp");
                    }
                } else {
                    instructImage.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public void toggleMapStyle() {
        // Flips the flag and applies the matching bar mode and raw map style; googleMap must
        // already be set by onMapReady.
        boolean wasAlt = mapStyleAlt;
        mapStyleAlt = !wasAlt;
        if (!wasAlt) {
            setupNavigationBar("1");
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style2));
            return;
        }
        setupNavigationBar("2");
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
    }

    // ============================================================
    // WebView
    // ============================================================

    /**
     * Load a URL into the WebView with full configuration.
     */
    private void loadWebPage(String url) {
        WebSettings settings = webView.getSettings();
        // Enables script, DOM storage and pop-up windows, serves cached content before the
        // network, renders in software and lets the page zoom with pinch but without on-screen
        // buttons.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setSupportMultipleWindows(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Logs each navigation and returns the default answer, which keeps the page
                // loading inside this view.
                String url = request.getUrl().toString();
                AppLog.debug(logTag, "網頁URL變更：" + url);
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Called for new windows because setSupportMultipleWindows is on.
                // requestFocusNodeHref puts the focused link into resultMsg's data; if a url is
                // found it opens in an outside app and true is returned, and a null url returns
                // false so no window is made.
                AppLog.debug(logTag, "===========開啟新分頁===========");
                AppLog.debug(logTag, "resultMsg = " + resultMsg);
                view.requestFocusNodeHref(resultMsg);
                String targetUrl = resultMsg.getData().getString("url");
                AppLog.debug(logTag, "url = " + targetUrl);
                if (targetUrl == null) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(targetUrl));
                startActivity(intent);
                return true;
            }
        });
        webView.loadUrl(url);
    }
    // ============================================================
    // Lifecycle
    // ============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_map);
        // The activity is pushed onto the app-wide stack in AppGlobals before initData runs.
        AppGlobals.getInstance().pushActivity(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh custom tag buttons
        linearKey.removeAllViews();
        List customTags = new ArrayList();
        if (FeatureFlags.isEnabled(3)) {
            if (EdumapHelper.isCampAvailable()) {
                summerCampTag = EdumapHelper.createLabelView(this, "寒暑假育樂營", "#5c5c5c");
                summerCampTag.setOnClickListener(v -> onSummerCampClick(v));
                linearKey.addView(summerCampTag);
                customTags.add("寒暑假育樂營");
            }

            AlleTextView tagEyeCare = EdumapHelper.createLabelView(this, "眼科", "#5c5c5c");
            tagEyeCare.setOnClickListener(v -> onEyeCareClick(v));
            linearKey.addView(tagEyeCare);
            customTags.add("眼科");

            AlleTextView tagDental = EdumapHelper.createLabelView(this, "牙科", "#5c5c5c");
            tagDental.setOnClickListener(v -> onDentalClick(v));
            linearKey.addView(tagDental);
            customTags.add("牙科");
            // The first entry's "v" picks which clinic key to press; post delays the click until
            // the button has been attached. This repeats on each resume while the extra is
            // present, and an empty array throws inside the try and is printed.
            if (getIntent().hasExtra("clinicLibList")) {
                try {
                    JSONArray clinicLibList = new JSONArray(getIntent().getStringExtra("clinicLibList"));
                    JSONObject clinic = clinicLibList.optJSONObject(0);
                    if (clinic.optString("v").equals("眼科")) {
                        tagEyeCare.post(() -> tagEyeCare.performClick());
                    } else if (clinic.optString("v").equals("牙科")) {
                        tagDental.post(() -> tagDental.performClick());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        for (CustomTag record : recordManager.getTags()) {
            if (!customTags.contains(record.getName())) {
                customTags.add(record.getName());
                AlleTextView tag = EdumapHelper.createLabelView(this, record.getName(), "#5c5c5c");
                tag.setOnClickListener(v -> onCustomTagClick(record, v));
                linearKey.addView(tag);
            }
        }

    }

    // ============================================================
    // Map methods
    // ============================================================

    @Override
    public void onMapReady(GoogleMap map) {

        // The map is stored first so later map calls can use it.
        googleMap = map;
        // Setup listeners
        map.setOnMarkerClickListener(this);
        map.setOnMapLoadedCallback(this);
        map.setOnMapClickListener(this);
        // Basic settings
        map.setMinZoomPreference(12.0f);
        // The permission request can set locationEnabled at once, before updateMapSettings and
        // moveToCurrentLocation read it; a later grant goes through updateLocationEnabled.
        requestLocationPermission();
        updateMapSettings();
        moveToCurrentLocation();
        // Load style
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Finds the tapped marker's sight by exact coordinate match and shows its card; with two
        // sights on the same point, the first in sightList wins. Returning false keeps the map's
        // default marker behaviour of centering and opening its info window.
        LatLng position = marker.getPosition();

        for (int i = 0; i < sightList.length(); i++) {
            JSONObject sight = sightList.optJSONObject(i);
            if (sight.optDouble("latitude") == position.latitude
                    && sight.optDouble("longitude") == position.longitude) {
                recyclerView.setVisibility(View.GONE);
                cardView.removeAllViews();
                View innerView = bindSightView(this, LayoutInflater.from(this).inflate(R.layout.item_edumap, null), sight, 1);
                cardView.addView(innerView);
                selectedSight = sight;
                break;
            }
        }

        return false;
    }

    /**
     * Required by GoogleMap.OnMapLoadedCallback; nothing happens when loading ends.
     */
    @Override
    public void onMapLoaded() {
    }

    /**
     * Required by GoogleMap.OnMapClickListener; map taps do nothing.
     */
    @Override
    public void onMapClick(LatLng point) {
    }

    /**
     * Request location permission from the user.
     */
    private void requestLocationPermission() {
        // locationEnabled is set here only when requestPermissionsIfNeeded returns false. When it returns
        // true, onGranted decides through updateLocationEnabled.
        PermissionUtil.PermissionCallback onGranted = this::updateLocationEnabled;

        if (PermissionUtil.requestPermissionsIfNeeded(this, null, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION}, onGranted)
        ) {
            return;
        }
        locationEnabled = true;
    }

    // ============================================================
    // Helpers
    // ============================================================

    /**
     * Move the map camera to the region's default location, then to the last known location if allowed.
     */
    private void moveToCurrentLocation() {
        // Moves to the region default first so the camera has a place while the asynchronous
        // lookup runs. The listener is tied to this activity, so the Tasks API drops it when the
        // activity stops.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                EdumapHelper.regionLatLng(user.getAreaCode()), 15.0f));
        try {
            if (locationEnabled) {
                locationClient.getLastLocation()
                        .addOnCompleteListener(this, this::onLocationResult);
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage(), e);
        }
    }

    /**
     * Add a marker to the map.
     */
    private void addMarker(double latitude, double longitude, boolean isCaptureCard,
                           String schlNo, String schlSub) {
        // Adds one marker with an icon built from the group code and name; isCaptureCard also
        // moves the camera there at zoom 15. Search replies pass true only for the first result.
        LatLng point = new LatLng(latitude, longitude);
        googleMap.addMarker(new MarkerOptions()
                .position(point)
                .icon(EdumapHelper.createMarkerBitmap(this, schlNo, schlSub)));
        if (isCaptureCard) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15.0f));
        }
    }

    protected void requestFavorites() {
        JSONObject p = new JSONObject();
        // Sends empty parameters; the reply is handled as getFavorite in onResultArray, which
        // replaces siteList.
        new ApiClient(this).query("getFavorite", appGlobals.getTargetUrlBase(), p, appGlobals.getAccessToken());

    }

    protected void requestPortalLib() {
        JSONObject p = new JSONObject();
        try {
            // The reply, getPortalLib in onResultArray, fills the country, city and group lookups
            // used across the screen.
            p.put("method", "getPortalLib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient(this).queryPortal("getPortalLib", appGlobals.getTargetUrlBase(), p, appGlobals.getAccessToken());

    }

    /**
     * @see android.app.Activity#finish()
     */
    public void close() {
        finish();
    }

    // ============================================================
    // Local favorites
    // ============================================================

    /**
     * Save a single favorite item to local storage.
     */
    private void saveFavoriteLocal(JSONObject favoriteInfo, String status) {
        // status must be "0" or "1" to parse; an empty object is not saved, but siteList is still
        // reloaded from storage.
        if (favoriteInfo.length() > 0) {
            FavoriteStore.of(this).save(favoriteInfo, DateTools.currentTimestamp(14), Integer.parseInt(status));
        }
        EdumapHelper.siteList = loadFavorites();
    }

    /**
     * Load all favorites from local storage.
     *
     * @return a JSONArray of favorites with status "1"
     */
    private JSONArray loadFavorites() {
        // Only stored entries with status "1" come back, so favorites saved as "0" drop out of
        // siteList.
        FavoriteStore fm = FavoriteStore.of(this);
        JSONArray favorites = new JSONArray();
        for (FavoriteItem fi : fm.getFavorites()) {
            JSONObject favoriteObj = fm.toJson(fi);
            if ("1".equals(favoriteObj.optString("status"))) {
                favorites.put(favoriteObj);
            }
        }
        return favorites;
    }

    // ============================================================
    // Network request methods
    // ============================================================

    protected void requestNtpcCamp(String method) {
        // The method name is also the apiName of the reply, and onSuccess2 branches on
        // "ntpc_camp".
        JSONObject p = new JSONObject();
        try {
            p.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request(method, appGlobals.getTargetUrlBase(),
                "web-app_program/service/oauth_data/qrcode_sso/insert", p,
                appGlobals.getAccessToken());
    }

    protected void searchSights(String searchNos, String searchText) {
        // Clears all markers and the card, and forgets selectedSight before the request.
        // org.json's put with a null value removes the key, so a keyword search omits search_nos
        // and a code search omits search_text.
        progressDialog.setMessage("系統為您搜尋中");
        progressDialog.show();
        googleMap.clear();
        cardView.removeAllViews();
        selectedSight = new JSONObject();
        JSONObject p = new JSONObject();
        try {
            p.put("method", "getSightList");
            p.put("city_ids", selectedCity.optString("city_ids"));
            p.put("search_nos", searchNos);
            p.put("search_text", searchText);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ApiClient(this).querySights("getSightList", appGlobals.getTargetUrlBase(), p, appGlobals.getAccessToken());

    }

    protected void sendReport(String sight_uuid, String content) {
        JSONObject p = new JSONObject();
        try {
            // Sender fields are added only when a user is loaded.
            p.put("sight_uuid", sight_uuid);
            p.put("content", content);
            if (user != null) {
                p.put("idno", user.getIdno());
                p.put("name", user.getName());
                p.put("schno", user.getSchoolNo());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient(this).postReport("newReport", appGlobals.getTargetUrlBase(), p, appGlobals.getAccessToken());
    }

    protected void sendFavoriteStatus(String sight_uuid, String status) {
        JSONObject p = new JSONObject();
        try {
            p.put("sight_uuid", sight_uuid);
            p.put("status", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient(this).postFavorite("setFavorite", appGlobals.getTargetUrlBase(), p, appGlobals.getAccessToken());
    }

    // ============================================================
    // Network results
    // ============================================================

    @Override
    public void onResult(JSONObject result, String apiName) {
        // Shows the text after the first colon of message. Example: "E01:Bad token" gives "Bad
        // token"; with no colon indexOf is -1 and the whole message shows.
        try {
            progressDialog.dismiss();
            String message;
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            String content = message.substring(message.indexOf(":") + 1);
            showAlert(getString(R.string.error), content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray data, String apiName, JSONObject extra) {
        // Dispatches by request name: setFavorite's reply is read and ignored, getFavorite
        // replaces siteList, newReport toasts when value is positive, getSightList rebuilds
        // markers and list, and getPortalLib fills the lookups.
        AppLog.debug(logTag, "ApiName = " + apiName + ", para = " + data + ", extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "setFavorite":
                data.optJSONObject(0).optInt("value");
                return;
            case "getFavorite":
                EdumapHelper.siteList = data;
                return;
            case "newReport":
                if (data.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "送出成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case "getSightList":
                // Markers are cleared before redrawing; an empty reply hides the list and keeps
                // the previous sightList.
                googleMap.clear();
                if (data.length() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    sightAdapter.setData(data, 0);
                    sightList = data;
                    // Markers follow the reply order and only the first moves the camera.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject sight = data.optJSONObject(i);
                        addMarker(sight.optDouble("latitude"), sight.optDouble("longitude"), i == 0,
                                sight.optString("libno"), sight.optString("name"));
                    }
                    break;
                }
                recyclerView.setVisibility(View.GONE);
                Toast.makeText(this, "查無資料！", Toast.LENGTH_SHORT).show();
                return;
            case "getPortalLib": {
                JSONObject portal = data.optJSONObject(0);
                if (portal == null) {
                    portal = new JSONObject();
                }
                EdumapHelper.countryList = portal.optJSONArray("addr_gencity_list");
                JSONArray libList = portal.optJSONArray("lib_list");
                if (EdumapHelper.countryList == null) {
                    EdumapHelper.countryList = new JSONArray();
                }
                if (libList == null) {
                    libList = new JSONArray();
                }
                // A blank area code falls back to "01". The last country with a matching countryid
                // wins; with no match, currentCode becomes empty and cityList gets null.
                JSONObject country = new JSONObject();
                String areaCode = user.getAreaCode();
                if (StringUtil.isBlank(areaCode)) {
                    areaCode = "01";
                }
                for (int i = 0; i < EdumapHelper.countryList.length(); i++) {
                    JSONObject item = EdumapHelper.countryList.optJSONObject(i);
                    if (item.optString("countryid").equals(areaCode)) {
                        country = item;
                    }
                }
                List<JSONObject> groups = new ArrayList<>();
                for (int i = 0; i < libList.length(); i++) {
                    groups.add(libList.optJSONObject(i));
                }
                // lib_index values are compared as strings, so "10" sorts before "2".
                Collections.sort(groups,
                        (first, second) -> first.optString("lib_index").compareTo(second.optString("lib_index")));
                EdumapHelper.currentCode = country.optString("country");
                EdumapHelper.cityList = country.optJSONArray("city_list");
                EdumapHelper.schoolGroups = groups;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Second reply path. getSightList is handled as in onResultArray, and "ntpc_camp" loads the
     * address from extra. An empty address loads nothing.
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray data) {
        // Replies other than ntpc_camp and getSightList are ignored; the getSightList branch
        // mirrors onResultArray.
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + data + " extra = " + extra);
        progressDialog.dismiss();
        if (!apiName.equals("ntpc_camp")) {
            if (apiName.equals("getSightList")) {
                googleMap.clear();
                if (data.length() <= 0) {
                    recyclerView.setVisibility(View.GONE);
                    Toast.makeText(this, "查無資料！", Toast.LENGTH_SHORT).show();
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                sightAdapter.setData(data, 0);
                sightList = data;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject sight = data.optJSONObject(i);
                    addMarker(sight.optDouble("latitude"), sight.optDouble("longitude"), i == 0,
                            sight.optString("libno"), sight.optString("name"));
                }
            }
        } else {
            progressDialog.dismiss();
            String url = extra.optString("url");
            if (!url.isEmpty()) {
                loadWebPage(url);
            }
        }
    }

    /**
     * Trims the message after the first colon, as onResult does.
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        // Logs the failure before showing it.
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + result);
        try {
            progressDialog.dismiss();
            String message;
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            String content = message.substring(message.indexOf(":") + 1);
            showAlert(getString(R.string.error), content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists campList entries as rows that expand to show that activity's classes from classMap.
     */
    public class ActivityAdapter extends RecyclerView.Adapter {
        Context context;
        private final LayoutInflater inflater;

        public ActivityAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_edumap_activity, parent, false);
            return new ActivityAdapter.ActivityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            ActivityViewHolder holder = (ActivityViewHolder) holder1;
            // Each bind starts collapsed because holders are reused; an expanded row collapses
            // again after it scrolls away and is rebound.
            JSONObject activityInfo = (JSONObject) campList.get(position);
            String actname = activityInfo.optString("actname");
            holder.nameText.setText(actname);
            holder.classRecycler.setVisibility(View.GONE);
            holder.expanded = false;
            holder.stackIcon.setImageResource(R.drawable.icon_chevron_right);
            // A missing entry gives an empty class list.
            ArrayList classes = (ArrayList) classMap.get(actname);
            holder.classAdapter.setClasses(classes != null ? classes : new ArrayList<>());
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.expanded) {
                        holder.expanded = false;
                        holder.stackIcon.setImageResource(R.drawable.icon_chevron_right);
                        holder.classRecycler.setVisibility(View.GONE);
                    } else {
                        holder.expanded = true;
                        holder.stackIcon.setImageResource(R.drawable.icon_chevron_down);
                        holder.classRecycler.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return campList.size();
        }

        class ActivityViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout rootLayout;
            private LinearLayout dataLayout;
            private ImageView activityImage;
            private AlleTextView nameText;
            private ImageView stackIcon;
            private RecyclerView classRecycler;
            private ClassAdapter classAdapter;
            private boolean expanded = false;

            /**
             * Each holder owns its nested ClassAdapter, which setClasses refills on every bind.
             */
            ActivityViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.layout);
                dataLayout = view.findViewById(R.id.linear_activity_data);
                activityImage = view.findViewById(R.id.img_activity);
                nameText = view.findViewById(R.id.tv_activity_name);
                stackIcon = view.findViewById(R.id.img_stack);
                classRecycler = view.findViewById(R.id.recyclerView_class);
                classAdapter = new ClassAdapter(EduMapActivity.this);
                classRecycler.setLayoutManager(new LinearLayoutManager(EduMapActivity.this));
                classRecycler.setAdapter(classAdapter);
            }
        }

    }

    /**
     * Shows one activity's classes; the list is set by ActivityAdapter.
     */
    public class ClassAdapter extends RecyclerView.Adapter {
        Context context;
        private final LayoutInflater inflater;
        private ArrayList classes = new ArrayList<>();

        public ClassAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void setClasses(ArrayList classes) {
            // Keeps the given list itself rather than a copy, then redraws.
            this.classes = classes;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_edumap_class, parent, false);
            return new ClassViewHolder(view);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            ClassViewHolder holder = (ClassViewHolder) holder1;
            // The open period reads "begin 至 end" with one line per weekly slot appended. Example:
            // begin B, end E and one slot Mon 9-12 give "B 至 E\nMon 9-12". The sign-up period
            // joins dates with times formatted by DateTools.
            JSONObject classInfo = (JSONObject) classes.get(position);
            String classname = classInfo.optString("clsname");
            String schlSubDesc = classInfo.optString("actlibsub_no_desc");
            String clsbgndateDesc = classInfo.optString("clsbgndate_desc");
            String clsenddateDesc = classInfo.optString("clsenddate_desc");
            JSONArray timesDesc = classInfo.optJSONArray("clstimes_period_desc");
            String openDate = String.format("%s 至 %s", clsbgndateDesc, clsenddateDesc);
            for (int i = 0; i < timesDesc.length(); i++) {
                JSONObject info = timesDesc.optJSONObject(i);
                String week = info.optString("week_desc");
                String time = info.optString("time_desc");
                openDate = String.format("%s\n%s %s", openDate, week, time);
            }
            String cost = classInfo.optString("pay_total");
            String require = classInfo.optString("stdjoin_desc");
            String getWay = classInfo.optString("getway_desc");
            String joinWay = classInfo.optString("joinway_desc");
            String bgndate = classInfo.optString("bgndate_desc");
            String bgntime = classInfo.optString("bgntime");
            String enddate = classInfo.optString("enddate_desc");
            String endTime = classInfo.optString("endtime");
            String openTimeInfo = String.format("%s %s 至 %s %s", bgndate, DateTools.formatTime(bgntime), enddate, DateTools.formatTime(endTime));
            holder.classNameText.setText(classname);
            // The type tag is hidden when its text is blank.
            if (!StringUtil.isBlank(schlSubDesc)) {
                holder.classTypeText.setVisibility(View.VISIBLE);
                holder.classTypeText.setText("#" + schlSubDesc);
            } else {
                holder.classTypeText.setVisibility(View.GONE);
                holder.classTypeText.setText("");
            }
            holder.openDatetimeText.setText(openDate);
            holder.costText.setText(cost);
            holder.requireText.setText(require);
            holder.getwayText.setText(getWay);
            holder.registWaysText.setText(joinWay);
            holder.registDatetimeText.setText(openTimeInfo);
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout classDataLayout;
            ImageView activityImage;
            AlleTextView classNameText;
            AlleTextView classTypeText;
            AlleTextView openDatetimeText;
            AlleTextView costText;
            AlleTextView requireText;
            AlleTextView getwayText;
            AlleTextView registWaysText;
            AlleTextView registDatetimeText;

            ClassViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.layout);
                classDataLayout = view.findViewById(R.id.linear_class_data);
                activityImage = view.findViewById(R.id.img_activity);
                classNameText = view.findViewById(R.id.tv_class_name);
                classTypeText = view.findViewById(R.id.tv_class_type);
                openDatetimeText = view.findViewById(R.id.tv_class_open_datetime);
                costText = view.findViewById(R.id.tv_class_cost);
                requireText = view.findViewById(R.id.tv_class_require);
                getwayText = view.findViewById(R.id.tv_class_getway);
                registWaysText = view.findViewById(R.id.tv_class_regist_ways);
                registDatetimeText = view.findViewById(R.id.tv_class_regist_datetime);
            }
        }

    }

    // ============================================================
    // Adapter
    // ============================================================

    /**
     * RecyclerView adapter for displaying sight and record items.
     * <p>
     * mode: 0 = search results, 1 = navigation records, 2 = favorites
     */
    public class SightAdapter extends RecyclerView.Adapter {

        /**
         * Rows with show "date" are headers from onTabSelected(1). All other rows are sights.
         */
        private final LayoutInflater inflater;
        private final Context context;
        /**
         * Rows are either sights or date headers, depending on what setData received.
         */
        private JSONArray sights = new JSONArray();
        /**
         * Set by setData; mode 0 hides the favorite heart on rows.
         */
        private int mode = 0;

        public SightAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return sights.length();
        }

        public void setData(JSONArray sights, int mode) {
            // mode is set after notifyDataSetChanged, which only schedules rebinding, so the new
            // mode is in place when rows bind. Empty data hides the list and shows a message
            // chosen by mode.
            this.sights = sights;
            notifyDataSetChanged();
            this.mode = mode;
            if (sights.length() == 0) {
                recyclerView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                if (mode == 1) {
                    noDataText.setText("目前尚無導航歷史紀錄，快來試用吧~");
                } else if (mode == 2) {
                    noDataText.setText("目前尚無我的最愛紀錄，快來試用吧~");
                } else {
                    noDataText.setText("暫無資料");
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_edumap, parent, false);
            return new SightViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            // Header rows show the formatted date; sight rows are filled by bindSightView in mode
            // 2 on the whole item view, then mode 0 hides the heart again.
            SightViewHolder holder = (SightViewHolder) holder1;
            JSONObject sight = sights.optJSONObject(position);
            // region 取得資訊
            sight.optString("uuid");
            String show = sight.optString("show");
            String schlNo = sight.optString("libno");
            String schlSubList = sight.optString("libno_sub");
            sight.optDouble("latitude");
            sight.optDouble("longitude");
            // endregion
            EdumapHelper.findSchoolGroup(schlNo, schlSubList);

            // region 顯示內容
            if ("date".equals(show)) {
                holder.dateLayout.setVisibility(View.VISIBLE);
                holder.dataLayout.setVisibility(View.GONE);
                String date = sight.optString("date");
                holder.dateText.setText(DateTools.formatDate(date, "MM/dd(E)"));
            } else {
                holder.dateLayout.setVisibility(View.GONE);
                holder.dataLayout.setVisibility(View.VISIBLE);
                bindSightView(context, holder.itemView, sight, 2);
                if (mode == 0) {
                    holder.favoriteImage.setVisibility(View.GONE);
                }
            }

            // endregion
        }

        // region ViewHolder
        class SightViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout dataLayout;
            ImageView establishImage;
            AlleTextView nameText;
            ImageView tagImage;
            ImageView shareImage;
            ImageView favoriteImage;
            AlleTextView establishText;
            LinearLayout infoLayout;
            LinearLayout navigateLayout;
            LinearLayout callLayout;
            LinearLayout websiteLayout;
            LinearLayout moreLayout;
            LinearLayout reportLayout;
            View barView;
            LinearLayout dateLayout;
            AlleTextView dateText;

            /**
             * Looks up the same ids that bindSightView reads from the item view.
             */
            SightViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.layout);

                dataLayout = view.findViewById(R.id.linear_data);

                establishImage = view.findViewById(R.id.img_establish);
                nameText = view.findViewById(R.id.tv_name);
                tagImage = view.findViewById(R.id.img_tag);
                shareImage = view.findViewById(R.id.img_share);
                favoriteImage = view.findViewById(R.id.img_favorite);
                establishText = view.findViewById(R.id.tv_establish);
                infoLayout = view.findViewById(R.id.linear_info);
                navigateLayout = view.findViewById(R.id.linear_navigate);
                callLayout = view.findViewById(R.id.linear_call);
                websiteLayout = view.findViewById(R.id.linear_website);
                moreLayout = view.findViewById(R.id.linear_more);
                reportLayout = view.findViewById(R.id.linear_report);
                barView = view.findViewById(R.id.view_bar);
                dateLayout = view.findViewById(R.id.linear_date);
                dateText = view.findViewById(R.id.tv_date);
            }
        }
        // endregion

    }


}
