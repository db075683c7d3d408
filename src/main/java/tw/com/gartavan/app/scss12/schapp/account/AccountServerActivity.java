/*
 * Lets the user pick a school server by drilling down through a county grid (stage "1"), a
 * district grid (stage "2") and a school list (stage "3"), then opens the login screen with the
 * chosen school. Each request is sent through an API helper built with this activity as its
 * callback, and results come back through onResult and onResultArray, dispatched by apiName. The
 * stage string is shared state: it drives the back button, handleBack and CountryAdapter's label
 * choice. selectedCountry and selectedCity feed the school request, and selectedIndex drives the
 * highlighted row. With app id "110" the district stage is skipped and schools are requested by
 * county directly.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.api.AccessTokenApi;
import app.api.AccountApi;
import api.AnnouncementApi;
import api.CameraEditDialog;

import base.BaseActivity;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import store.ReadAnnouncements;

import app.listener.UploadResultListener;

import app.ui.DensityUtil;
import app.ui.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements ApiCallback so the AccessTokenApi, AccountApi, AnnouncementApi and CameraEditDialog
 * instances created with this as their argument can report back here.
 */
public class AccountServerActivity extends BaseActivity implements ApiCallback, UploadResultListener {
    /**
     * The simple class name after the last dot, for example "AccountServerActivity" from the fully
     * qualified name, used as the log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    /**
     * The last unfiltered county array passed to showCountries, kept so that back navigation can
     * redraw the county grid without a new request.
     */
    private JSONArray allCountries;
    /**
     * Set from a county grid click and read by the district grid, the school request and the
     * no-school message.
     */
    private JSONObject selectedCountry;
    private JSONObject selectedCity;
    /**
     * The school dictionary built in showSchools for the tapped row; it is sent to the login
     * screen as a JSON string.
     */
    private JSONObject selectedServer;
    private AppGlobals appGlobals;
    private MessageDialog messageDialog;
    private LayoutInflater inflater;
    /**
     * Replaced on every showSchools call; the item click handler calls notifyDataSetChanged on it
     * to repaint the highlight.
     */
    private SchoolAdapter schoolAdapter;

    // view objects
    private LinearLayout backgroundLayout;
    private android.widget.GridView gridView;
    private ListView schoolListView;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView areaText;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView hintText;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView noticeText;
    private ImageView leftButton;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView leftText;

    // data container
    private ArrayList filteredCountries = new ArrayList();
    /**
     * Rebuilt by showCities from the county's "city_list"; grid positions match its order.
     */
    private ArrayList cityList = new ArrayList();
    /**
     * Dictionaries built by showCities' sibling showSchools, one per school with a non-null
     * server_ip, so row positions index it directly.
     */
    private ArrayList schoolList = new ArrayList();
    private final int initialIndex = 0;
    /**
     * Row highlighted by SchoolAdapter; -1 means none and is restored whenever a new school
     * request is sent.
     */
    private int selectedIndex = -1;
    /**
     * One of "1", "2" or "3". It is set before each grid or list is drawn, because CountryAdapter
     * reads it while rendering.
     */
    private String stage = "1";
    /**
     * True only during the two seconds after a first back press at stage "1"; a second press in
     * that window exits.
     */
    private Boolean exitPending = false;
    /**
     * Runs the task that clears exitPending; onDestroy cancels it.
     */
    private final java.util.Timer exitTimer = new java.util.Timer();
    /**
     * Lets the first single-object "par_reg" result trigger one reload of the programs; later ones
     * are ignored.
     */
    private boolean firstLaunch = true;
    /**
     * Blocks further school taps while the login screen is being opened; it is cleared when
     * request 100 returns or when the tapped school has no url.
     */
    private boolean schoolSelecting = false;

    /**
     * Logs the first login and resets the session state.
     */
    private void onFirstLogin() {
        AppLog.debug(logTag,"===== 第一次登入 =====");
        resetAndRoute();
    }

    /**
     * The request code 100 is the one onActivityResult checks to clear schoolSelecting, so both
     * must change together.
     */
    private void openLoginWithSelection() {
        Intent intent = new Intent(AccountServerActivity.this, AccountLoginActivity.class);
        intent.putExtra("schObj",selectedServer.toString());
        intent.putExtra("fromServer",true);
        startActivityForResult(intent,100);
    }

    /**
     * Clear agency state, then either load announcements and area data or open the login screen.
     */
    private void resetAndRoute() {
        // Agency state is cleared on every creation before routing: "is_agency" becomes false and
        // "agency_time" an empty string; apply writes asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_agency",false);
        editor.putString("agency_time","");
        editor.apply();
        // When AppGlobals reports no school selection is needed, the user goes straight to login
        // and this screen is finished. Otherwise announcements and the area list are requested.
        if (!this.appGlobals.isSelectSchool()) {
            Intent intent = new Intent(AccountServerActivity.this, AccountLoginActivity.class);
            intent.putExtras(new Bundle());
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back on the login screen does
            // not return here.
            finish();
        } else {
            requestAnnouncements();
            requestLoginCheck();
        }
    }

    /**
     * Show the selected country and request its school list with country_id and app_type.
     */
    private void requestCitiesOfCountry() {
        // Used only for app id "110". It jumps from the county grid straight to the school list
        // and queries by the county's "countryid_new", not "countryid". For a county named X the
        // area label reads "X / ".
        try {
            String areaName = String.format("%s / ", selectedCountry.getString("country"));
            this.areaText.setText(areaName);
            this.hintText.setText("請選擇學校");
            this.leftText.setText("重選縣市");
            // The stage is set before the response arrives, so back during loading already returns
            // to the county grid.
            stage = "3";
            selectedIndex = -1;
            JSONObject json = new JSONObject();
            json.put("country_id", selectedCountry.getString("countryid_new"));
            json.put("app_type", getString(R.string.app_type));
            requestSchoolData(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void initServices() {
        // Must run before bindViews, because bindViews reads the app id from appGlobals.
        this.messageDialog = new MessageDialog(AccountServerActivity.this);
        this.appGlobals = AppGlobals.getInstance();
    }

    /**
     * The back button and its label step back through the selection stages.
     */
    private void setClickListeners() {
        // The label forwards to the button so both share one handler.
        this.leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftButton.performClick();
            }
        });
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // For app id "110", stage "2" is never entered by any path here, so only stage
                    // "3" steps back, straight to the counties. At stage "1" both controls are
                    // invisible.
                    if ("110".equals(appGlobals.getAppId())) {
                        if (stage.equals("3")) {
                            showCountries(allCountries);
                        }
                    } else {
                        if (stage.equals("2")) {
                            showCountries(allCountries);
                        } else if (stage.equals("3")) {
                            showCities();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindViews() {
        // Every view lookup must happen before setClickListeners and before any show method, since
        // they use these fields directly.
        backgroundLayout = (LinearLayout)findViewById(R.id.background);
        this.gridView = (android.widget.GridView)findViewById(R.id.gridView);
        this.schoolListView = (ListView)findViewById(R.id.listView);
        this.areaText = (tw.com.gartavan.app.scss12.schapp.tools.AlleTextView)findViewById(R.id.areaText);
        this.hintText = (tw.com.gartavan.app.scss12.schapp.tools.AlleTextView)findViewById(R.id.hintText);
        this.noticeText = (tw.com.gartavan.app.scss12.schapp.tools.AlleTextView)findViewById(R.id.noticeText);
        this.leftButton = (ImageView)findViewById(R.id.leftBtn);
        this.leftText = (tw.com.gartavan.app.scss12.schapp.tools.AlleTextView)findViewById(R.id.leftText);
        // The notice text stays visible only for app id "150".
        if(!"150".equals(appGlobals.getAppId())){
            noticeText.setVisibility(View.GONE);
        }
    }

    /**
     * Handle city selection: store city, update labels, and call API to load schools for the chosen city.
     */
    private void loadSchoolsForCity(int index) {
        // The index is a grid position in cityList. The area label gets both names, for example "X
        // / Y / ", and the request is sent by "city_id".
        try {
            selectedCity = (JSONObject) cityList.get(index);
            String area_name = String.format("%s / %s / ", selectedCountry.getString("country"), selectedCity.getString("city"));
            this.areaText.setText(area_name);
            this.hintText.setText("請選擇學校");
            this.leftText.setText("重選鄉鎮區");
            stage = "3";
            selectedIndex = -1;
            JSONObject json = new JSONObject();
            json.put("city_id", selectedCity.getString("city_id"));
            json.put("app_type", getString(R.string.app_type));
            requestSchoolData(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Render city grid for current country using GridView and CountryAdapter.
     */
    private void showCities() {
        // Column width is measured by inflating a throwaway grid item holding the longest district
        // name. The search starts from a fixed three-character name, so a column is never narrower
        // than that name. A district with a four-character name replaces it, while shorter ones
        // keep the fixed one.
        try {
            String area_name;
            area_name = String.format("%s / ", selectedCountry.getString("country"));
            // getJSONArray throws when the county has no "city_list", which lands in the catch and
            // leaves the previous grid contents.
            JSONArray cities = selectedCountry.getJSONArray("city_list");
            this.areaText.setText(area_name);
            this.hintText.setText("請選擇鄉鎮區");
            this.leftText.setText("重選縣市");
            this.leftButton.setVisibility(View.VISIBLE);
            this.leftText.setVisibility(View.VISIBLE);
            // The stage must be "2" before setAdapter so CountryAdapter renders "city" labels with
            // the district background.
            stage = "2";
            this.gridView.setVisibility(View.VISIBLE);
            this.schoolListView.setVisibility(View.GONE);
            // A fresh list is created rather than cleared, because the previous adapter still
            // holds a reference to the old list.
            cityList = new ArrayList();
            String maxLenCityName = "新北市";
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                String cityName = "";
                // A district without "city" counts as an empty name for measuring, and
                // CountryAdapter also shows it blank.
                if (city.has("city")) {
                    cityName = city.getString("city");
                }
                if (maxLenCityName.length() < cityName.length()) {
                    maxLenCityName = cityName;
                }
                cityList.add(city);
            }
            // Inflated with no parent only to be measured; it is never attached to the screen.
            View tmpView = inflater.inflate(R.layout.models_account_server_country_item, null, false);
            AlleTextView tmpLabel = tmpView.findViewById(R.id.text);
            tmpLabel.setText(maxLenCityName);
            int colWidth = DensityUtil.measureWidth(this, tmpView);
            this.gridView.setColumnWidth(colWidth);
            CountryAdapter cityAdapter = new CountryAdapter(this, cityList);
            this.gridView.setAdapter(cityAdapter);
            this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position i matches cityList, because the adapter shows that list in
                    // order.
                    loadSchoolsForCity(i);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Render country grid, leaving out some countries depending on the app id.
     */
    private void showCountries(JSONArray countries) throws JSONException{
        // Resets to stage "1" and hides the back controls. The filtered result is rebuilt on every
        // call, so back navigation reapplies the same rules.
        this.areaText.setText("");
        this.hintText.setText("歡迎使用，請選擇學校所在縣市");
        this.leftText.setText("回快速登入");
        this.leftButton.setVisibility(View.INVISIBLE);
        this.leftText.setVisibility(View.INVISIBLE);
        stage = "1";
        this.gridView.setVisibility(View.VISIBLE);
        this.schoolListView.setVisibility(View.GONE);
        allCountries = countries;
        filteredCountries = new ArrayList();
        // App id "150" drops four counties named by string resources. App id "100" drops two from
        // resources and one literal name. Any other id keeps every county.
        if("150".equals(appGlobals.getAppId())) {
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                String item = country.getString("country");
                if (item.equals(getString(R.string.account_server_keelung_city))
                        || item.equals(getString(R.string.account_server_new_taiper_city))
                        || item.equals(getString(R.string.account_server_yilan_country))
                        || item.equals(getString(R.string.account_server_hualien_country))
                ) {
                    continue;
                }
                filteredCountries.add(country);
            }
        }else if("100".equals(appGlobals.getAppId())) {
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                String item = country.getString("country");
                if (item.equals(getString(R.string.account_server_new_taiper_city))
                        || item.equals("金門縣")
                        || item.equals(getString(R.string.account_server_hualien_country))
                ) {
                    continue;
                }
                filteredCountries.add(country);
            }
        }else{
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                filteredCountries.add(country);
            }
        }

        // Unlike showCities, the county grid always measures with the fixed name, whatever the
        // county names are.
        View tmpView = inflater.inflate(R.layout.models_account_server_country_item, null, false);
        AlleTextView tmpLabel = tmpView.findViewById(R.id.text);
        tmpLabel.setText("新北市");
        int colWidth = DensityUtil.measureWidth(this, tmpView);
        this.gridView.setColumnWidth(colWidth);

        CountryAdapter countaryAdapter = new CountryAdapter(this, filteredCountries);
        this.gridView.setAdapter(countaryAdapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click stores the county and records its "countryid" and "country" in
                // AppGlobals. optString gives an empty string for a missing key.
                selectedCountry = (JSONObject) filteredCountries.get(i);
                appGlobals.setAreaInfo(selectedCountry.optString("countryid"), selectedCountry.optString("country"));
                if("110".equals(appGlobals.getAppId())){
                    requestCitiesOfCountry();
                }else {
                    showCities();
                }

            }
        });
        // The background layout is hidden once the first county grid is drawn.
        backgroundLayout.setVisibility(View.GONE);
    }

    /**
     * Render filtered school list and set up click handling, logging chosen server info.
     */
    private void showSchools(JSONArray schools) throws JSONException {
        // For an empty array, a dialog shows the county name (plus the district name for app ids
        // other than "110") and the no-data text. Its confirm button returns to the grid the user
        // came from.
        if (schools.length() < 1) {
            String area_name;
            if("110".equals(appGlobals.getAppId())){
                area_name = selectedCountry.getString("country") + getString(R.string.account_server_no_school_data);
            }else {
                area_name = selectedCountry.getString("country")
                        + selectedCity.getString("city")
                        + getString(R.string.account_server_no_school_data);
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(area_name);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if("110".equals(appGlobals.getAppId())){
                        try {
                            showCountries(allCountries);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        showCities();
                    }
                }
            });
            builder.show();
        }
        // Only schools whose "server_ip" is present and non-null are kept, since isNull is true
        // for both a missing key and JSON null. A missing key used by getString throws
        // JSONException to the caller.
        this.schoolList = new ArrayList();
        for (int i = 0; i < schools.length(); i++) {
            JSONObject tmpObj = (JSONObject) schools.get(i);
            if(tmpObj.isNull("server_ip")) continue;
            JSONObject schoolDic = new JSONObject();
            // country_id comes from the selected county's "countryid", while the remaining fields
            // are copied from the school record.
            schoolDic.put("country_id",selectedCountry.optString("countryid"));
            schoolDic.put("city_id", tmpObj.getString("im_city_id"));
            schoolDic.put("url",tmpObj.getString("server_ip"));
            // The short name "sname" is preferred. An empty "sname" falls back to "name", for
            // example "" and "Full Name" give "Full Name".
            schoolDic.put("name",tmpObj.getString("sname").equals("") ?
                    tmpObj.getString("name") : tmpObj.getString("sname") );
            schoolDic.put("schno",tmpObj.getString("schno"));
            schoolDic.put("country",tmpObj.getString("country"));
            schoolDic.put("city",tmpObj.getString("city"));
            schoolDic.put("id",tmpObj.getString("id"));

            this.schoolList.add(schoolDic);
            AppLog.debug(logTag,"schobj = " + schoolDic);
        }

        this.schoolAdapter = new SchoolAdapter(this,this.schoolList);
        this.schoolListView.setAdapter(schoolAdapter);
        this.schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Rapid taps and a selection already in progress are both ignored, so the
                    // login screen is not opened twice.
                    if(appGlobals.isRapidTap() || schoolSelecting) return;

                    schoolSelecting = true;
                    selectedServer = (JSONObject)schoolList.get(i);
                    String url = selectedServer.optString("url");
                    // A blank url resets the flag, so the user can pick another school after the
                    // dialog.
                    if(url.isEmpty()){
                        schoolSelecting = false;
                        new AlertDialog.Builder(AccountServerActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage("連線資訊異常，請重新選擇學校")
                                .setPositiveButton(R.string.confirm,null)
                                .show();
                        return;
                    }

                    // A base without a trailing slash gets one, for example "host/app" becomes
                    // "host/app/", so the base stored in AppGlobals always ends with a slash.
                    if (!url.endsWith("/")) {
                        url += "/";
                    }

                    appGlobals.setTargetUrlBase(url);
                    AppLog.debug(logTag,"url = " + url);
                    // The index is set before notifyDataSetChanged so SchoolAdapter paints this
                    // row orange.
                    selectedIndex = i;
                    schoolAdapter.notifyDataSetChanged();
                    openLoginWithSelection();

                }
            });
            // The grid is hidden and the list shown only after the new adapter is in place.
            this.gridView.setVisibility(View.GONE);
            this.schoolListView.setVisibility(View.VISIBLE);
    }

    /**
     * Request school detail list from API.
     */
    private void requestSchoolData(JSONObject obj) {
        // The body holds either "country_id" or "city_id" plus "app_type", and the request goes to
        // the fixed url base.
        AccessTokenApi api = new AccessTokenApi(this);
        api.requestSchoolList(appGlobals.getFixedUrlBase(),obj);
    }
    private void requestAnnouncements() {
        // The announcement request goes to getApiUrl rather than the fixed base, and it carries
        // the app id and both version values. Any exception is only printed.
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("method","pubann");
            postObj.put("ostype", "1");
            postObj.put("appid",AppGlobals.getInstance().getAppId());
            postObj.put("version_name",appGlobals.getVersionName());
            postObj.put("version_id",getString(R.string.maintain_version_id));
            AnnouncementApi hostClient = new AnnouncementApi(this);
            hostClient.requestAnnouncements(appGlobals.getApiUrl(),postObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-object API results: par_reg reloads the programs once, anything else is shown as an error.
     */
    @Override
    public void onResult(JSONObject mobileData, String apiName) {
        // For "par_reg", setAllUrlBase must run before the two requestProgram calls, because
        // requestProgram reads getAllUrlBase. firstLaunch keeps this reload to one time.
        AppLog.debug(logTag,"ApiName = " + apiName  + " para = " + mobileData);
        String message = "";
        switch(apiName) {
            case "par_reg":
                if(this.firstLaunch) {
                    this.firstLaunch = false;
                    AppGlobals.getInstance().setAllUrlBase(AppGlobals.getInstance().getFixedUrlBase());
                    requestProgram("par_reg");
                    requestProgram("login_openid");
                }
                break;
            default:
                try {
                    if (mobileData.has("message")) {
                        message = mobileData.getString("message");
                    } else {
                        message = getString(R.string.unkoown_error);
                    }
                    // Text up to the first colon is dropped, for example "E01:busy" becomes
                    // "busy". With no colon, indexOf gives -1 and the whole message stays.
                    message = message.substring(message.indexOf(":") + 1);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.confirm,null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onResultArray(JSONArray json, String apiName, JSONObject postObj) throws JSONException {
        // Array results are dispatched by apiName, and some branches also read values from
        // postObj, the third argument.
        AppLog.debug(logTag,"ApiName = " + apiName + " para = " + json + " extra = " + postObj);
        switch(apiName) {
            case "getAddrGencity":
                // The area list is stored globally before the grid is drawn from it.
                appGlobals.setAreaList(json);
                showCountries(json);
                break;
            case "getServerAnnounce":
                // An empty array leaves the announcement screen unopened.
                if(json.length() < 1) break;

                JSONArray tmpAnnounces = new JSONArray();
                for(int i=0; i<json.length(); i++) {
                    JSONObject tmpObj = json.getJSONObject(i);
                    int annoId = tmpObj.optInt("id");
                    // Only announcements that ReadAnnouncements does not report as read are passed
                    // on. optInt gives 0 when "id" is missing. The full announcement screen opens
                    // only when at least one is left.
                    if (!ReadAnnouncements.getInstance(this).contains(annoId)) {
                        tmpAnnounces.put(tmpObj);
                    }
                }
                if(tmpAnnounces.length() > 0) {
                    Intent i = new Intent(AccountServerActivity.this, FullAnnounceActivity.class);
                    i.putExtra("showData", tmpAnnounces.toString());
                    startActivity(i);
                }
                break;
            case "getSchoolList":
                showSchools(json);
                break;
            case "login_openid":
                // release_switch is read from postObj, not from the array. An absent value becomes
                // an empty string, which skips the merge.
                String releaseSwitch = postObj.optString("release_switch");
                appGlobals.setSemester(releaseSwitch);
                if(releaseSwitch.equals("0")) {
                    HashMap currentProgram = appGlobals.getModuleMap();
                    // Each "schno" is added to the existing module map as both key and value, so
                    // duplicates collapse into one entry.
                    for(int i=0; i<json.length(); i++) {
                        JSONObject tmpObj = json.getJSONObject(i);
                        String schno = tmpObj.optString("schno");
                        currentProgram.put(schno, schno);
                    }
                    appGlobals.setModuleMap(currentProgram);
                }
                break;
            case "par_reg":
                // The user program map is cleared first, so each "par_reg" array replaces the
                // earlier entries instead of merging. The logout and refill happen only when
                // release_switch is "0".
                appGlobals.setUserPrograms(new HashMap());
                releaseSwitch = postObj.optString("release_switch");
                appGlobals.setUserRole(releaseSwitch);
                if(releaseSwitch.equals("0")) {
                    AccountManager.getInstance(this).logout();
                    HashMap currentProgram = appGlobals.getUserPrograms();
                    for(int i=0; i<json.length(); i++) {
                        JSONObject tmpObj = json.getJSONObject(i);

                        String schno = tmpObj.optString("schno");
                        currentProgram.put(schno, schno);
                    }
                    appGlobals.setUserPrograms(currentProgram);
                }
                break;
            default:

        }
    }

    /**
     * Shared by the county and district grids. It reads the outer stage to choose the "city" or
     * "country" key and the background, which is why each show method sets stage before
     * setAdapter.
     */
    public class CountryAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        private final LayoutInflater inflater;
        class CountryViewHolder {
            AlleTextView label;
            LinearLayout background;
        }
        public CountryAdapter(Context context, ArrayList items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            CountryViewHolder viewHolder;
            // Recycled views reuse the holder stored in their tag, so findViewById runs only when
            // a view is first created.
            if (convertView == null) {
                viewHolder = new CountryViewHolder();
                convertView = inflater.inflate(R.layout.models_account_server_country_item, viewGroup, false);
                viewHolder.label = convertView.findViewById(R.id.text);
                viewHolder.background = convertView.findViewById(R.id.layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CountryViewHolder) convertView.getTag();
            }

            JSONObject tmpObj = (JSONObject) items.get(i);
            try {
                String label = tmpObj.has("country")
                        ? tmpObj.getString("country") : "";
                if(stage.equals("2")){
                    label = tmpObj.has("city")
                            ? tmpObj.getString("city") : "";
                    viewHolder.background.setBackgroundResource(R.drawable.pub_btn_green_press10);
                }else{
                    viewHolder.background.setBackgroundResource(R.drawable.pub_btn_green_press9);
                }
                viewHolder.label.setText(label);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
    /**
     * Renders school rows by "name" and highlights the row at the outer selectedIndex.
     */
    public class SchoolAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        private final LayoutInflater inflater;
        class SchoolViewHolder {
            AlleTextView label;
            LinearLayout background;
        }
        public SchoolAdapter(Context context, ArrayList items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            SchoolViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new SchoolViewHolder();
                convertView = inflater.inflate(R.layout.models_account_server_sch_item, viewGroup, false);
                viewHolder.label = convertView.findViewById(R.id.text);
                viewHolder.background =  convertView.findViewById(R.id.layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SchoolViewHolder) convertView.getTag();
            }
            JSONObject tmpObj = (JSONObject)items.get(i);
            try {
                String label = tmpObj.has("name") ? tmpObj.getString("name") : "";
                viewHolder.label.setText(label);

                // The selected row gets white text on an orange background; every other row gets
                // grey text on a grey background. Both branches set both values, because recycled
                // views keep their last style.
                if(selectedIndex==i){
                    viewHolder.label.setTextColor(Color.WHITE);
                    viewHolder.background.setBackgroundResource(R.drawable.pub_btn_orange_6);
                }else{
                    viewHolder.label.setTextColor(Color.parseColor("#616161"));
                    viewHolder.background.setBackgroundResource(R.drawable.pub_btn_grey_press3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
    /**
     * Sends an empty body to the fixed url base through AccountApi. The area list is handled in
     * onResultArray.
     */
    protected void requestLoginCheck() {
        try {
            JSONObject postObj = new JSONObject();
            AccountApi obj = new AccountApi(this);
            obj.requestAreaList(appGlobals.getFixedUrlBase(),postObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The body names the program under "program_name_en", and the url is getAllUrlBase, which
     * onResult resets before the second round.
     */
    protected void requestProgram(String method_name) {
        try {
            JSONObject _postObj = new JSONObject();
            _postObj.put("program_name_en",method_name);
            CameraEditDialog hostClient = new CameraEditDialog(this);
            hostClient.requestProgram(method_name, appGlobals.getAllUrlBase(),_postObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_server);
        // Registers this activity with AppGlobals before anything can finish it.
        AppGlobals.getInstance().pushActivity(this);
        this.inflater = LayoutInflater.from(this);
        // Order matters here. bindViews reads the app id from appGlobals, so initServices must run
        // first. The inflater must exist before any grid is measured.
        initServices();
        bindViews();
        setClickListeners();
        onFirstLogin();
        // Both program requests are sent on every creation, after onFirstLogin, whichever way it
        // routed.
        requestProgram("par_reg");
        requestProgram("login_openid");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code clears the flag, so returning from login with back also re-enables
        // school taps.
        if (requestCode == 100) {
            schoolSelecting = false;
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first key-down of a press is handled and consumed. Held-key repeats
                // fall through to the default handling.
                if (e.getRepeatCount() == 0) {
                    handleBack();
                    return true;
                }
        }
        return super.onKeyDown(keycode, e);
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops the Timer's thread and drops a pending reset of exitPending.
        exitTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLogout() {

    }
    @Override
    public void handleBack() {
        // At stage "1", the first press shows a toast and schedules exitPending to reset after
        // 2000 ms on the Timer's thread. A second press inside that window finishes this activity
        // and every activity below it in the task. Stage "2" goes back to counties; stage "3" goes
        // back to counties for app id "110" and to districts otherwise.
        try {
            if (stage.equals("1")) {
                if (!exitPending) {
                    exitPending = true;
                    Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                    TimerTask findTask = new TimerTask() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    };
                    exitTimer.schedule(findTask,2000);
                } else {
                    finish();
                    finishAffinity();
                    return;
                }
            } else if (stage.equals("2")) {
                showCountries(allCountries);
            } else if (stage.equals("3")) {
                if("110".equals(appGlobals.getAppId())) {
                    showCountries(allCountries);
                }else{
                    showCities();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
