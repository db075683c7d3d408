/*
 * Runs a home screen of program cards: it works out which cards to show, starts a data fetch for
 * each one and passes the results to subclasses for display, next to an advertisement banner, a
 * popup banner and a beacon location line. loadCardList builds cardsByProgram from saved
 * preferences, then refreshCardsForPrograms and refreshCard start one fetch per program. Responses
 * that reach onSuccess2 are stored in cardDataMap, and the abstract updateCards is called after
 * each one. Advertisement, punch-card and SSO requests go through ApiRequest3 with this fragment
 * as the callback, and their results are told apart by the apiName string. The context and
 * permission launchers are set in onAttach and the helpers in onViewCreated, so card and network
 * methods must run after onViewCreated.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.base_homepage;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import app.core2.AccountManager;

import app.api.ApiRequest3;

import app.beacon.BeaconCallback;
import app.beacon.BeaconScanner;

import app.calendar.CalendarUtil;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.dashboard.DashboardPresenter;

import app.date.DateTools;

import app.feature.FeatureFlags;

import app.home.HomePage;

import app.listener.ApiCallback;

import app.qualatro.QualaTroUtil;

import app.ui.DensityUtil;
import app.ui.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import pl.droidsonroids.gif.GifImageView;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * This class reads bannerView, beaconLocationText and beaconManager but never assigns them, so
 * they must be set before the methods that use them run. Subclasses supply rendering through
 * updateCards, onPunchCardLoaded and refreshOnResumeCards.
 */
public abstract class HomepageCardsFragmentBase extends Fragment implements ApiCallback, BeaconCallback {

    protected AppGlobals appGlobals;
    protected UserInfo appDataStore;
    protected Context context;

    protected GifImageView gifImageView;
    protected AlleTextView beaconLocationText;

    protected BeaconScanner beaconManager;
    /**
     * Holds the JSON of the nearest beacon last reported. It is null when no beacon has been seen,
     * and showMessage also sets it to null.
     */
    protected JSONObject beaconInfo;
    protected Banner bannerView;
    protected CardView calendarCard, announcementCard;
    protected ConstraintLayout rootLayout;

    /**
     * Ordered card definitions built by loadCardList. The field is null until that method runs,
     * and refreshCardsForPrograms relies on cardsByProgram, which is derived from it.
     */
    private JSONArray cardList;
    protected ImageView adImageView;
    private HomePage cardActions;
    private ActivityResultLauncher<String> bluetoothPermissionLauncher, locationPermissionLauncher;

    /**
     * Maps a prog_name_en, or one of its alias keys, to that program's card JSON. loadCardList
     * replaces the whole map, so keys from an earlier list do not survive a reload.
     */
    protected HashMap cardsByProgram;
    /**
     * Maps a program name to display data: usually the result of buildProgramItems, but
     * web-galrebex holds the filtered schedule JSONArray directly. Later responses overwrite
     * entries, and nothing in this class removes them.
     */
    protected HashMap cardDataMap;

    private DashboardPresenter cardDataProvider;
    /**
     * These flags are static, so every instance shares them and they outlive any single fragment
     * within the process.
     */
    public static boolean locationReady, bluetoothReady;
    public static boolean cardsLoaded, refreshOnResume;
    private final String logTag = "HomepageCardsFragmentBase";
    protected boolean attached = false;

    /**
     * Starts as an empty array and is replaced by each getAD response.
     */
    private JSONArray adList = new JSONArray();

    /**
     * Both maps are created up front, so containsKey calls are valid even before loadCardList
     * runs.
     */
    public HomepageCardsFragmentBase() {
        cardsByProgram = new HashMap();
        cardDataMap = new HashMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");

        this.context = context;
        this.attached = true;

        // AndroidX requires registerForActivityResult to be called before the fragment is created.
        // onAttach runs before onCreate, so both launchers exist by the time the permission checks
        // use them.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                (ActivityResultCallback) isGranted -> onLocationPermissionResult((Boolean) isGranted)
        );

        // One launcher serves both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so its result does not
        // say which was granted. Either grant leads to the same checkPermissions call.
        bluetoothPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                (ActivityResultCallback) isGranted -> onBluetoothPermissionResult((Boolean) isGranted)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_homepage_cards, container, false);
        AppLog.debug(logTag, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(logTag, "onViewCreated");
        appGlobals = AppGlobals.getInstance();
        appDataStore = AccountManager.getInstance(context).getCurrentUser();

        // Both helpers receive this fragment. refreshCard and the onSuccess2 cases use them, so
        // they work only after this point.
        cardDataProvider = new DashboardPresenter(this.context, this);
        cardActions = new HomePage(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag, "onResume");
        // The static flag is not cleared here, so every later resume repeats the refresh until
        // something else resets it.
        if (refreshOnResume) refreshOnResumeCards();
        // Paired with stopMonitoring in onPause, so monitoring runs only while the fragment is
        // resumed. The calls are skipped while beaconManager is null.
        if (beaconManager != null) beaconManager.startMonitoring();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(logTag, "onPause");
        if (beaconManager != null) beaconManager.stopMonitoring();
    }

    @Override
    public void onPermissionsChecked() {
        // Monitoring starts once the scanner's permission check completes. This call expects
        // beaconManager to be set already.
        beaconManager.startMonitoring();
    }

    @Override
    public void showMessage(String message){
        // Clearing beaconInfo here keeps a status message from being shown alongside stale beacon
        // data.
        beaconLocationText.setText(message);
        beaconInfo = null;
    }

    @Override
    public void onNearestBeacon(JSONObject info) {
        if(info != null){
            // optString returns an empty string when beacon_location is missing, so the label is
            // blanked rather than failing.
            beaconLocationText.setText(info.optString("beacon_location"));
            beaconInfo = info;
        } else {
            // Fixed placeholder text shown when no beacon is near.
            beaconLocationText.setText("尚未偵測到區域");
            beaconInfo = null;
        }
    }

    @Override
    public boolean isLocationOn() {
        // The method returns true only when permission is already held, and it never waits for the user.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // When the system asks for a rationale, no request is launched and false is returned. This
        // class shows no rationale itself.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        // The launch is asynchronous: this false is returned before the user answers, and the
        // answer later arrives in onLocationPermissionResult.
        this.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        return false;
    }

    @Override
    public boolean isBluetoothOn() {
        // getAdapter returns null on a device without Bluetooth, and the next check turns that
        // case into false.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        // On API 31 and up, SCAN and CONNECT are requested one at a time, because each launch
        // returns false at once. Once both are granted this returns the adapter's enabled
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                this.bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                return false;
            } else if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                this.bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                return false;
            }
        } else {
            // Below API 31 no runtime Bluetooth permission is requested, so only the adapter's
            // enabled state is reported.
            return bluetoothAdapter.isEnabled();
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Keeps the entries whose status is "1" and whose start_time falls between the start of the
     * first day and the end of the last day. It sorts them earliest first, tags them for the
     * web-galrebex card, and returns at most two.
     */
    private JSONArray filterMyScheduleWithin7Days(JSONArray rawList) {
        JSONArray out = new JSONArray();
        try {
            // fromDay and toDay are yyyyMMdd strings from DateTools; toDay is derived from the
            // current timestamp by adjustDate.
            String fromDay = DateTools.currentTimestamp(8);
            String toDay = DateTools.adjustDate(DateTools.currentTimestamp(8), 5, 7, "yyyyMMdd");
            // Padding both bounds to 14 characters lets a plain string comparison stand in for a
            // time comparison, because start_time uses the same yyyyMMddHHmmss layout. For
            // example, fromDay+"093000" compares at or above fromDay+"000000", and anything on
            // toDay up to toDay+"235959" compares at or below toEnd.
            String fromStart = fromDay + "000000";
            String toEnd = toDay + "235959";

            List matched = new ArrayList();
            for (int i = 0; i < rawList.length(); i++) {
                JSONObject item = rawList.optJSONObject(i);
                if (item == null) continue;

                String startTime = item.optString("start_time"); // yyyyMMddHHmmss
                // Strings shorter than 14 characters are skipped. Longer ones are kept but still
                // compared as strings, so toDay+"235959" followed by extra characters compares
                // above toEnd and is dropped.
                if (startTime.length() < 14) continue;

                String status = item.optString("status");
                if (!"1".equals(status)) continue;

                if (startTime.compareTo(fromStart) < 0) continue;
                if (startTime.compareTo(toEnd) > 0) continue;

                // Normalize fields for the smart-gate card
                item.put("prog_name_en", "web-galrebex");
                item.put("title", item.optString("reason"));
                item.put("content", "");

                matched.add(item);
            }

            // Collections.sort is stable, so entries with equal start_time keep their input order.
            Collections.sort(matched, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String t1 = ((JSONObject) o1).optString("start_time");
                    String t2 = ((JSONObject) o2).optString("start_time");
                    return t1.compareTo(t2);
                }
            });

            // Taking Math.min of 2 and the list size caps the result at two. When nothing matched,
            // an empty array is returned, and onSuccess2 treats that as no update.
            for (int i = 0; i < Math.min(2, matched.size()); i++) {
                out.put(matched.get(i));
            }
        } catch (Exception ex) {
            // out is filled only after sorting, so a failure anywhere earlier returns an empty
            // array.
            AppLog.error(logTag, "filterMyScheduleWithin7Days failed", ex);
        }
        return out;
    }

    private void onBluetoothPermissionResult(Boolean isGranted) {
        AppLog.debug("IBeaconManager", "bluetoothPermissionLauncher.registerForActivityResult=" + isGranted);
        if (isGranted) {
            // A grant re-runs the scanner's permission check. A denial is only logged.
            beaconManager.checkPermissions();
        }
    }

    private void onLocationPermissionResult(Boolean isGranted) {
        AppLog.debug("IBeaconManager", "locationPermissionLauncher.registerForActivityResult=" + isGranted);
        if (isGranted) {
            beaconManager.checkPermissions();
        }
    }

    /**
     * Reads the saved card list, or seeds it on first run, and then rebuilds cardsByProgram with
     * alias keys so that other program names find the same card.
     */
    protected void loadCardList() {
        cardsByProgram = new HashMap();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // "0" is the default that marks a list never saved before.
        String cardListJson = sharedPreferences.getString("CardList", "0");
        String progNameKey = "prog_name_en";
        if ("0".equals(cardListJson)) {
            // On first run the top menu array is saved and used as it is. filterAvailablePrograms
            // and the web-lsnmgt removal apply only on later loads.
            cardList = appGlobals.getTopMenuArray();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("CardList", this.cardList.toString());
            edit.apply();
        } else {
            try {
                JSONArray filterCardList = appGlobals.filterAvailablePrograms(new JSONArray(cardListJson));
                cardList = filterCardList;

                // When FeatureFlags.isEnabled(14, 16) returns true, web-lsnmgt cards are dropped
                // and the remaining cards keep their order.
                if(FeatureFlags.isEnabled(14, 16)){
                    JSONArray removedListCardList = new JSONArray();

                    for(int i=0; i<cardList.length(); i++){
                        JSONObject dataObj = cardList.getJSONObject(i);
                        if(!dataObj.optString(progNameKey).equals("web-lsnmgt")){
                            removedListCardList.put(dataObj);
                        }
                    }
                    cardList = removedListCardList;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        for (int i = 0; i < this.cardList.length(); i++) {
            try {
                JSONObject card = this.cardList.getJSONObject(i);
                String progName = card.optString(progNameKey);
                // A dailymgt card ends up under four keys: dailymgt, web-ical, web-calendar and
                // app-calendar. A user program under any of those names therefore finds it.
                if (progName.equals("dailymgt")) {
                    this.cardsByProgram.put("web-ical", card);
                    this.cardsByProgram.put("web-calendar", card);
                    this.cardsByProgram.put("app-calendar", card);
                }
                if (progName.equals("web-lsnmgt")) {
                    this.cardsByProgram.put("lsnmgt_new", card);
                }
                if (progName.equals("web-leave_agent")) {
                    this.cardsByProgram.put("app-staff-attendance", card);
                }
                // HashMap put means a later card with the same prog_name_en replaces an earlier
                // one.
                this.cardsByProgram.put(progName, card);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts a refresh for each of the user's programs that has a card. An app-calendar program
     * finds a dailymgt card through its alias and leads to loadCalendarEvents.
     */
    protected void refreshCardsForPrograms() {
        JSONArray userProgramArray = appGlobals.buildUserProgramArray();
        try {
            for (int i = 0; i < userProgramArray.length(); i++) {
                // getString throws when prog_name_en is missing, and since one try wraps the whole
                // loop, the remaining programs are then skipped.
                String progNameEn = userProgramArray.getJSONObject(i).getString("prog_name_en");
                if (this.cardsByProgram.containsKey(progNameEn)) refreshCard(progNameEn);
                // Both names trigger a second refresh with "2" appended, but only when a
                // web-leave_agent2 card exists. For example, app-staff-attendance then also calls
                // refreshCard("app-staff-attendance2"), which leads to fetchDashboard(true).
                if (progNameEn.equals("web-leave_agent") || progNameEn.equals("app-staff-attendance")) {
                    if (this.cardsByProgram.containsKey("web-leave_agent2")) {
                        refreshCard(progNameEn + "2");
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches a program name to the matching fetch. Names not listed in the switch do nothing.
     */
    public void refreshCard(String programNameEn) {
        switch (programNameEn) {
            case "web-galrebex":
                cardActions.fetchScheduleList();
                break;
            case "lsnmgt_new":
            case "web-lsnmgt":
                cardActions.fetchLsnAdm();
                break;
            case "web-ical":
            case "web-calendar":
            case "dailymgt":
                cardActions.fetchScaData();
                break;
            case "web-leave_agent2":
                cardActions.fetchDashboard(false);
                break;
            case "web-msg_hub":
                cardActions.fetchMessages();
                break;
            case "app-calendar":
                // app-calendar is fetched only when the program name map also contains it, even
                // when a card alias exists.
                if(appGlobals.getProgramNameMap().containsKey("app-calendar")) {
                    loadCalendarEvents();
                }
                break;
            case "app-staff-attendance2":
                cardActions.fetchDashboard(true);
                break;
            case "app-staff-attendance":
                cardActions.fetchApprovalList(true);
                break;
            case "web-leave_agent":
                cardActions.fetchApprovalList(false);
                break;
        }
    }

    /**
     * Requests today's calendar events. On success it stores the built items under app-calendar
     * and calls updateCards; on failure it only logs, so earlier card data stays in place.
     */
    private void loadCalendarEvents() {
        {
            try {
                JSONObject obj = new JSONObject();
                obj.put("date", DateTools.currentTimestamp(8));
                String routeCode = CalendarUtil.toCalendarKey("b/calendar/{router}/{auth}/calendar_date_event");
                new ApiRequest(appGlobals.getTargetUrlBase(), routeCode).setPayload(obj).setAccessToken(appGlobals.getAccessToken()).executeRequest("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray result, JSONObject meta) {
                        AppLog.debug("API_SUCCESS", "getCalendarDailyEvent = " + result.toString());
                        try {
                            cardDataMap.put("app-calendar", cardDataProvider.buildProgramItems("app-calendar", result, meta));
                            updateCards();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        AppLog.debug("API_FAIL", "getCalendarDailyEvent = " + message);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A non-blank adType sends ad_type as a parameter under the name "ad_type", whose result opens
     * the popup banner. A blank adType uses "getAD", whose result fills the inline banner. Both
     * names use the same endpoint.
     */
    protected void loadAdvertisement(String adType) {
        {
            try {
                String apiName = "ad_type";
                JSONObject params = new JSONObject();
                if (!StringUtil.isBlank(adType)) {
                    params.put("ad_type", adType);
                } else {
                    apiName = "getAD";
                }
                new ApiRequest3(this).request(apiName, appGlobals.getTargetUrlBase(), "web-app_program/service/oauth_data/advertisement/select", params, appGlobals.getAccessToken());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so its items use the fragment's appGlobals and context and call the
     * fragment's startActivity.
     */
    public class AdBannerAdapter extends BannerAdapter {
        private final LayoutInflater inflater;

        public AdBannerAdapter(Context context) {
            // Starts empty; items arrive later through setDatas on the banner.
            super(new ArrayList<>());
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public AdViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ad_banner, parent, false);
            return new AdViewHolder(view);
        }

        @Override
        public void onBindView(Object holder, Object data, int position, int size) {
            // The cast requires every data item to be a JSONObject, and both banner setups build
            // their lists from JSONObjects.
            bindAdItem((AdViewHolder) holder, (JSONObject) data, position, size);
        }

        class AdViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView ;

            public AdViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.img_pic);
            }
        }

        public void bindAdItem(AdViewHolder holder, JSONObject item, int position, int size) {
            String filePath = item.optString("filepath");
            String domain = item.optString("domain");
            // The URL is the target base followed by filepath, unless domain is non-empty. For
            // example, domain "" and filepath "/img/a.png" give the base followed by "/img/a.png".
            String url = appGlobals.getTargetUrlBase().concat(filePath);
            if (!domain.isEmpty()) url = domain.concat(filePath);

            String uuid = item.optString("uuid");
            String link = item.optString("link");
            String linkToken = item.optString("link_token");

            ((RequestBuilder) Glide.with(HomepageCardsFragmentBase.this.context).load(url).error(R.drawable.icon_picture)).into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject clickInfo = new JSONObject();
                        clickInfo.put("uuid", item.optString("uuid"));
                        EventTracker.getInstance().track("advertisement_click", clickInfo);
                        // link_token takes precedence: the ad opens through an SSO request whose
                        // result is handled in onSuccess2 under getSSOToken.
                        if (!StringUtil.isBlank(linkToken)) {
                            requestSsoToken(linkToken, link, uuid);
                        } else if (!link.isEmpty()) {
                            if (link.contains("inapp")) {
                                String reLink = link.replace("inapp://", "");
                                String[] split = reLink.split("/");
                                JSONObject obj = new JSONObject();
                                obj.put("module", split[0]);
                                obj.put("action", split[1]);
                                QualaTroUtil.handleNotification(context, obj);
                                return;
                            }
                            // Any other non-empty link is handed to the system with ACTION_VIEW.
                            // An empty link after tracking does nothing.
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        // Also catches startActivity failing with ActivityNotFoundException when
                        // no app handles the link.
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends an empty parameter object. The getPunchCard cases in onSuccess2 and onFailure both end
     * by calling onPunchCardLoaded.
     */
    protected void checkPunchCardSetting() {
        {
            JSONObject json = new JSONObject();
            try {
                new ApiRequest3(this).request("getPunchCard", this.appGlobals.getTargetUrlBase(), "web-leave_agent/service/oauth_data/check_is_alle_ip_address/select", json, this.appGlobals.getAccessToken());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Routes each response by apiName. Card responses store data in cardDataMap and then call
     * updateCards; the other cases drive banners, SSO navigation or punch-card settings. Unknown
     * names are only logged.
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject meta, JSONArray result) throws JSONException {
        {
            AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + result + " extra = " + meta);

            switch (apiName) {
                case "getappmessage": {
                    cardDataMap.put("web-msg_hub", cardDataProvider.buildProgramItems("web-msg_hub", result, meta));
                    updateCards();
                }
                break;
                case "ad_type":
                    showPopupBanner(result);
                    break;
                case "newLsnadm":
                case "lsnadm":
                    cardDataMap.put("web-lsnmgt", cardDataProvider.buildProgramItems("web-lsnmgt", result, meta));
                    updateCards();
                    break;
                case "getAD":
                    // The list is kept in adList as well as passed to the banner.
                    adList = result;
                    showAdBanner(result);
                    break;
                case "getDashboard":
                    cardDataMap.put("web-leave_agent2", cardDataProvider.buildProgramItems("web-leave_agent2", result, meta));
                    updateCards();
                    break;
                case "scadat":
                    cardDataMap.put("dailymgt", cardDataProvider.buildProgramItems("dailymgt", result, meta));
                    updateCards();
                    break;
                case "getSSOToken": {
                    // Checked in order: a url wins, then a uuid, then an error text, and otherwise
                    // a fixed failure message is shown in a dialog.
                    String url = meta.optString("url");
                    String uuid = meta.optString("uuid");
                    String error = meta.optString("error");
                    if (!StringUtil.isBlank(url)) {
                        // For example, a url X becomes "X&app=true".
                        url = String.format("%s&app=true", url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else if (!StringUtil.isBlank(uuid)) {
                        // Here returnCode serves as the base: returnCode R and uuid U give
                        // "R&uuid=U&app=true".
                        url = String.format("%s&uuid=%s&app=true", returnCode, uuid);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else if (!StringUtil.isBlank(error)) {
                        new AlertDialog.Builder(this.context)
                                .setTitle(R.string.error)
                                .setMessage(error).setPositiveButton(R.string.confirm, null).show();
                    } else {
                        new AlertDialog.Builder(this.context)
                                .setTitle(R.string.error)
                                .setMessage("開啟失敗").setPositiveButton(R.string.confirm, null).show();
                    }
                }
                break;
                case "getMyScheduleList": {
                    // An empty filtered result leaves any earlier web-galrebex entry in place and
                    // triggers no redraw.
                    JSONArray data = filterMyScheduleWithin7Days(result);
                    if (data.length() > 0) {
                        cardDataMap.put("web-galrebex", data);
                        updateCards();
                    }
                }
                break;
                case "approve_list":
                    cardDataMap.put("web-leave_agent", cardDataProvider.buildProgramItems("web-leave_agent", result, meta));
                    updateCards();
                    break;
                case "getPunchCard":
                    // A missing first element or setting becomes an empty object, so the optString
                    // reads below yield "" and the punch checks treat the feature as off.
                    JSONObject cardInfo = result.optJSONObject(0) == null ? new JSONObject() : result.optJSONObject(0);
                    JSONObject setting = cardInfo.optJSONObject("setting") == null ? new JSONObject() : cardInfo.optJSONObject("setting");
                    JSONObject config = cardInfo.has("config") ? cardInfo.optJSONObject("config") : new JSONObject();
                    boolean isInternalIp = cardInfo.optBoolean("is_internal_ip");
                    String is_mil = setting.optString("mil");
                    // The school type is stored before the punch decision, so onPunchCardLoaded
                    // sees both values.
                    AppGlobals.getInstance().setSchoolType(is_mil);

                    String punchCard = setting.optString("punch_card");
                    String punchCardIp = setting.optString("punch_card_ip_limit");
                    // With punch_card "1" and both mil and punch_card_ip_limit not "1", punching
                    // is on. If either of those two is "1", punching follows is_internal_ip. Any
                    // other punch_card value turns it off.
                    if (punchCard.equals("1")) {
                        if (!is_mil.equals("1") && !punchCardIp.equals("1")) {
                            AppGlobals.getInstance().setPunchEnabled(true);
                        } else {
                            AppGlobals.getInstance().setPunchEnabled(isInternalIp);
                        }
                    } else {
                        AppGlobals.getInstance().setPunchEnabled(false);
                    }

                    // Called after the globals are updated, so the subclass reads the new values.
                    onPunchCardLoaded();
                    break;
                case "getSchoolChatUnread":
                    int unReadCount = meta.optInt("unreadCount");
                    // The chat card is updated only when there is something to show: a positive
                    // unread count or a non-empty result.
                    if(unReadCount > 0 || result.length() > 0){
                        cardDataMap.put("app-school-chat", cardDataProvider.buildProgramItems("app-school-chat", result, meta));
                        updateCards();
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject meta) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + meta);
        switch (apiName) {
            case "getPunchCard":
                try {
                    // The punch globals keep their earlier values, but the subclass is still
                    // notified so it can finish its setup.
                    onPunchCardLoaded();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                break;
            case "getSSOToken":
                try {
                    String message;
                    if (meta.has("message")) {
                        message = meta.getString("message");
                    } else {
                        message = getString(R.string.unkoown_error);
                    }
                    // Show only the text after the first colon
                    String shownMessage = message.substring(message.indexOf(":") + 1);
                    new AlertDialog.Builder(this.context)
                            .setTitle(R.string.error)
                            .setMessage(shownMessage).setPositiveButton(R.string.confirm, null).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Called after getPunchCard succeeds or fails.
     */
    protected abstract void onPunchCardLoaded() throws JSONException;

    /**
     * Called after each change to cardDataMap; it may throw JSONException, which onSuccess2
     * declares.
     */
    protected abstract void updateCards() throws JSONException;

    /**
     * Called from onResume while refreshOnResume is true.
     */
    protected abstract void refreshOnResumeCards();


    private void showAdBanner(JSONArray ads) {
        // An empty list hides the banner and skips the adapter setup.
        if(ads.length() < 1) {
            this.bannerView.setVisibility(View.GONE);
            return;
        }

        this.bannerView.setVisibility(View.VISIBLE);
        AdBannerAdapter adBannerAdapter = new AdBannerAdapter(context);
        this.bannerView.setStartPosition(0).setAdapter(adBannerAdapter, true)
                .addBannerLifecycleObserver(this).setIndicator(new CircleIndicator(this.context))
                .setLoopTime(5000).
                setBannerGalleryEffect(0, 5).
                setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.WHITE);

        // Height is 0.32 of the screen height, so a screen height of 2000 gives 640.
        this.bannerView.getLayoutParams().height = (int) (AppGlobals.getInstance().getScreenHeight() * 0.32);
        try {
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < ads.length(); i++) {
                arrayList.add(ads.getJSONObject(i));
            }
            // If any entry is not a JSON object, getJSONObject throws first, and setDatas is never
            // called.
            this.bannerView.setDatas(arrayList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showPopupBanner(JSONArray ads) {
        // An empty list shows no popup at all.
        if(ads.length() < 1) return;

        View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_popup_banner, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        final CheckBox checkBox = popupView.findViewById(R.id.checkBox);
        final ImageView closeButton = popupView.findViewById(R.id.closeBtn);
        final Banner banner = popupView.findViewById(R.id.banner);
        AdBannerAdapter adBannerAdapter = new AdBannerAdapter(context);
        banner.setStartPosition(0).setAdapter(adBannerAdapter, true)
                .addBannerLifecycleObserver(this).setIndicator(new CircleIndicator(this.context))
                .setLoopTime(5000)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.parseColor("#3994fd"));

        try {
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < ads.length(); i++) {
                arrayList.add(ads.getJSONObject(i));
            }
            banner.setDatas(arrayList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final AlertDialog dialog = builder.create();
        // The transparent background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adds 24 dp of left and right padding, converted to pixels by DensityUtil, with no top or
        // bottom padding.
        dialog.setView(popupView, DensityUtil.dpToPx(24.0F, context), 0, DensityUtil.dpToPx(24.0F, context), 0);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a check writes popup_date, with the current timestamp. Unchecking leaves
                // the stored value, and this class only writes the key.
                if (isChecked) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("popup_date", DateTools.currentTimestamp(8));
                    editor.apply();
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog that the popup layout was given through setView.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the ad's link token as method and its uuid as event_uuid, and passes the ad link and 1
     * to ApiRequest3. The response is handled in the getSSOToken cases.
     */
    private void requestSsoToken(String token, String url, String uuid) {
        {
            try {
                JSONObject extra = new JSONObject();
                extra.put("method", token);
                extra.put("event_uuid", uuid);
                new ApiRequest3(this).request("getSSOToken", appGlobals.getTargetUrlBase(), "web-app_program/service/oauth_data/qrcode_sso/insert", extra, appGlobals.getAccessToken(), url, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
