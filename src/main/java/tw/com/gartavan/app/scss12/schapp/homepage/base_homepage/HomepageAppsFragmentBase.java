/*
 * Serves as an abstract home-screen fragment that turns taps on app tiles, ad banners and beacon
 * readings into module screens, browser pages, in-app web views or server requests. Most taps go
 * through openProgramWith, which either opens a module activity directly or fires an ApiRequest3
 * call named after the target. The reply comes back to onSuccess2 or onFailure under that same
 * name, where a switch finishes the launch. The fields webView, progressDialog and clickPending
 * are shared between the launching side and those callbacks: webView decides whether a result URL
 * opens in-app or in a browser, and the callbacks dismiss the dialog and clear the flag.
 * Subclasses supply reloadData, onModuleCountsLoaded and refreshAfterResult; the views and
 * beaconScanner are read here but never assigned in this class.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.base_homepage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.dashboard.DashboardPresenter;
import dashboard.WeatherViewModel;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import app.beacon.BeaconCallback;
import app.beacon.BeaconScanner;

import app.date.DateTools;

import app.qualatro.QualaTroUtil;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import app.ui.ViewStyler;
import app.ui.EventTracker;
import app.ui.MessageDialog;
import app.ui.DensityUtil;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import pl.droidsonroids.gif.GifImageView;

import app.feature.FeatureFlags;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.StudentRepository;

import headshot.ImagePreviewDialog;

/**
 * Implements ApiCallback to receive the replies of the ApiRequest3 calls it starts, each built
 * with this as its callback, and BeaconCallback so the scanner can ask for permissions and report
 * the nearest beacon.
 */
public abstract class HomepageAppsFragmentBase extends Fragment implements ApiCallback, BeaconCallback {

    /**
     * Keeps only the simple class name for log tags, e.g. a runtime class "x.y.SchoolHomeFragment"
     * gives "SchoolHomeFragment"; because it uses getClass, subclasses log under their own name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    protected Context context;
    protected Activity activity;
    protected ViewStyler viewStyler;
    protected AppGlobals appGlobals = AppGlobals.getInstance();
    /**
     * Set true in onAttach; this class never resets it.
     */
    protected boolean attached = false;
    protected UserInfo userInfo;
    protected ActivityResultLauncher<Intent> activityLauncher;
    protected BeaconScanner beaconScanner;

    protected AlleTextView locationText;
    protected AlleTextView applyStatusText;
    protected AlleTextView applyCountText;
    protected JSONObject beaconInfo;
    protected GifImageView gifImageView;
    protected WeatherViewModel weatherViewModel;
    protected ImageView imageView;
    protected CardView cardView1;
    protected CardView cardView2;
    protected ConstraintLayout layout1;
    protected ConstraintLayout layout2;
    protected Banner banner;
    /**
     * Cleared by the launch paths and callbacks below once a launch finishes or fails; this class
     * never sets it to true.
     */
    protected boolean clickPending;

    /**
     * Read from dimension resources in onViewCreated, so they are zero before the view exists; the
     * si_apply styling in onSuccess2 uses them.
     */
    protected float marginQuarter,marginHalf,margin,marginPlusHalf,marginDouble;

    /**
     * Created fresh for each launch that waits on the server and dismissed in the matching
     * callback; it stays null until the first such launch.
     */
    private LoadingDialog progressDialog;
    /**
     * Filled from the getTokenExchange reply and appended to the login URL that openExternalApp
     * builds for ntpc_esa, so that launch depends on the exchange finishing first.
     */
    private String secret;
    private JSONArray adArray = new JSONArray();
    private ActivityResultLauncher<String> locationPermissionLauncher , bluetoothPermissionLauncher;

    protected DashboardPresenter dashboardPresenter;

    /**
     * Maps each progid from the getAppmodulelog reply to its use count; a repeated progid keeps
     * the last count seen.
     */
    protected final HashMap moduleCounts = new HashMap();
    /**
     * Holds a prepared in-app web view when the current launch should open inside the app,
     * otherwise null. openProgramWith resets it at the start of every launch, and the SSO
     * callbacks check it to choose between the web view and an external browser intent.
     */
    private CustomWebview webView = null;
    /**
     * Pending-sign count from the last si_apply reply; stays 0 until one arrives.
     */
    protected int signApplyCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned root to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_homepage_apps, container, false);
        AppLog.debug(logTag,"onCreateView");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(logTag,"onViewCreated");
        // Relies on the context stored in onAttach.
        userInfo = AccountManager.getInstance(context).getCurrentUser();
        // Styler bound to the stored context; it is reused later for the si_apply card styling
        // through reset().
        viewStyler = ViewStyler.with(context);
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginPlusHalf = viewStyler.getDimen(R.dimen.margin_plus_half);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);

        // Starts loading module use counts only after userInfo is set, because the request sends
        // its idno; the reply lands in the getAppmodulelog case of onSuccess2.
        requestModuleTimes();
    }

    /**
     * Result callback for activityLauncher: any module activity or page started through it returns
     * here, and the subclass decides what to refresh.
     */
    private void onFileChooserResult(ActivityResult result) {
        refreshAfterResult();
    }

    /**
     * A grant sends the scanner back through its permission check, which can ask for the next
     * permission or end in onPermissionsChecked; a denial does nothing.
     */
    private void onLocationPermissionResult(Boolean isGranted) {
        if (isGranted) {
            beaconScanner.checkPermissions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is already set here because onAttach runs before onCreate in the fragment
        // lifecycle.
        dashboardPresenter = new DashboardPresenter(context, this);

        // Scoped to the host activity, so fragments in the same activity share the weather data
        // posted here.
        weatherViewModel = new ViewModelProvider(requireActivity()).get(WeatherViewModel.class);
        // All three launchers are registered in onCreate, as registerForActivityResult has to be
        // called before the fragment reaches the started state.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFileChooserResult);

        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onLocationPermissionResult);///Beacon
        bluetoothPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onBluetoothPermissionResult);
    }

    /**
     * Same handling as the location result; each missing Bluetooth permission is requested on its
     * own, so a grant re-runs the check to reach the next one.
     */
    private void onBluetoothPermissionResult(Boolean isGranted) {
        if (isGranted) {
            beaconScanner.checkPermissions();
        }
    }

    /**
     * Opens an external page chosen by apiName when acc_status is "1"; "2" shows the rejection
     * notice instead, and any other status sends the user to the default site.
     */
    private void openExternalApp(String acc_status,String mobile,String apiName) {
        if (acc_status.equals("1")) {
            Intent intent  = new Intent(Intent.ACTION_VIEW);

            switch (apiName) {
                case "ntpc_esa":
                    // Appends the secret obtained from the getTokenExchange reply as the uuid
                    // query value.
                    intent.setData(Uri.parse(AppGlobals.getInstance().getTargetUrlBase().concat("Login.do?method=app&uuid=").concat(secret)));
                    break;
                case "ntpc_bar":
                    try {
                        // Chooses a web link or an app page link depending on the installed app's
                        // versionCode; if that package is not installed, getPackageInfo throws
                        // NameNotFoundException and the catch below uses the web page.
                        if (context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                            intent.setData(Uri.parse("https://www.facebook.com/ntpcedugov/"));
                        } else {
                            intent.setData(Uri.parse("fb://page/" + "1839278099650322"));
                        }
                        // When no activity can handle the chosen URI, the web address is used
                        // instead.
                        if (intent.resolveActivity(context.getPackageManager()) == null) {
                            AppLog.debug(logTag, "resolveActivity空的，用 https");
                            intent.setData(Uri.parse("https://zh-tw.facebook.com/ntpcedugov/"));
                        }
                    } catch (Exception e) {
                        AppLog.debug(logTag, "新北學bar跳轉失敗 = " + e);
                        intent.setData(Uri.parse("https://zh-tw.facebook.com/ntpcedugov/"));
                    }
                    EventTracker.getInstance().track("ntpc_bar_click", new JSONObject());
                    break;
                case "ntpc_bank":
                    intent.setData(Uri.parse("https://bank.ntpc.edu.tw/b"));
                    break;
                case "ntpc_store":
                    intent.setData(Uri.parse("https://esa.ntpc.edu.tw/"));
                    break;
                case "ntpc_bdp":
                    intent.setData(Uri.parse("https://bdp.ntpc.edu.tw"));
                    break;
                case "ntpc_platform":
                    intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
                    break;
                case "ntpc_intelligent_customer_service":
                    intent.setData(Uri.parse("https://v15v.qbicloud.com:12822/NTPWebChat/index.html"));
                    break;
            }
            context.startActivity(intent);
        } else if (acc_status.equals("2")) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage("您的親師生平台帳號申請已由導師退件。")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        } else {
            // Any status other than "1" or "2", including the empty string from a missing field,
            // opens the default site.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://esa.ntpc.edu.tw/"));
            context.startActivity(intent);
        }
    }

    /**
     * Builds the inline ad carousel from the getAD reply; an empty array hides it, otherwise each
     * element becomes one slide bound by AdBannerAdapter.
     */
    private void setupBanner(JSONArray ads) {

        if (ads.length() < 1) {
            banner.setVisibility(View.GONE);
            return;
        }

        banner.setVisibility(View.VISIBLE);

        AdBannerAdapter adapter = new AdBannerAdapter(context);

        banner.setStartPosition(0)
                .setAdapter(adapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(context))
                .setLoopTime(5000)
                .setBannerGalleryEffect(0,5)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.WHITE);

        // Height is 32% of the value getScreenWidth returns, truncated to int, e.g. 1080 gives 345
        // pixels.
        int screenHeight = AppGlobals.getInstance().getScreenWidth();
        int bannerHeight = (int) (screenHeight * 0.32);
        banner.getLayoutParams().height = bannerHeight;

        // getJSONObject throws on an element that is not an object; the catch then skips setDatas
        // and the banner has no slides.
        try {
            ArrayList<JSONObject> adList = new ArrayList<>();
            for (int i = 0;i < ads.length();i++){
                adList.add(ads.getJSONObject(i));
            }

            banner.setDatas(adList);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the ntpc_f4a_login reply: starts the app named in android_pkg with the from and
     * token extras, or offers its store page when it cannot be launched.
     */
    private void launchAppOrInstall(JSONObject extra, String apiName) {
        progressDialog.dismiss();
        clickPending = false;
        String pkgName = extra.optString("android_pkg");
        String token   = extra.optString("token");
        String from    = extra.optString("from");

        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity, so putExtra throws and control reaches the install prompt in the
        // catch.
        try {
            // 已安裝 → 直接啟動帶 token 的 Activity
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            launch.putExtra("from",  from);
            launch.putExtra("token", token);
            // Starts the target in a fresh task, clearing any activities that task already held.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);

        } catch (Exception e) {
            e.printStackTrace();

            String msg = "尚未安裝";
            // Only ntpc_f4a_login puts the app name in the prompt; other callers get the generic
            // wording.
            if (apiName.equals("ntpc_f4a_login")) {
                msg += "動健康，是否前往下載？";
            } else {
                msg += "，是否前往下載？";
            }
            new MessageDialog(context)
                    .withMessage(context.getString(R.string.notice), msg)
                    .setPositiveButton("前往", (dialog, which) -> {
                        // Tries a market: URI first and switches to the web store page on
                        // ActivityNotFoundException; both start on the activity with request code
                        // 100, so their results do not reach this fragment's launchers.
                        try {
                            // 跳 Play Store (market://)
                            Intent mt = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + pkgName));
                            activity.startActivityForResult(mt, 100);
                        } catch (ActivityNotFoundException ex) {
                            // Fallback：瀏覽器開 Play Store 網頁
                            Intent web = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
                            activity.startActivityForResult(web, 100);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Shows the ad_type reply as a carousel in a dialog with a close button and a checkbox; an
     * empty array shows nothing.
     */
    private void showPopupBanner(JSONArray ads) {

        if (ads.length() < 1) {return;}

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_popup_banner,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        Banner banner = dialogView.findViewById(R.id.banner);

        AdBannerAdapter adapter = new AdBannerAdapter(context);

        banner.setStartPosition(0)
                .setAdapter(adapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(context))
                .setLoopTime(5000)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.parseColor("#3994fd"));

        try {
            ArrayList<JSONObject> adList = new ArrayList<>();
            for (int i = 0;i < ads.length();i++){
                adList.add(ads.getJSONObject(i));
            }

            banner.setDatas(adList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is created before setView so its window background can be made transparent,
        // leaving only the inflated layout visible.
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adds 24dp of side spacing, converted to pixels, around the dialog content.
        dialog.setView(dialogView,DensityUtil.dpToPx(24f,context),0,DensityUtil.dpToPx(24f,context),0);

        // Checking the box stores the current timestamp under popup_date in default shared
        // preferences; unchecking leaves the stored value in place.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("popup_date", DateTools.currentTimestamp(8));
                editor.apply();
            }
        });

        closeBtn.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes of s as 64 lowercase hex characters; any
     * checked exception is rethrown unchecked.
     */
    private String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : dig) {
                // Masking with 0xFF turns negative bytes into 0–255, and single-digit results get
                // a leading zero, e.g. byte 0x0A gives "a", written as "0a", and byte -1 gives
                // "ff".
                String h = Integer.toHexString(b & 0xFF);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Offers to open the link for keyword right away through requestLink, or to show drawableRes
     * as a tutorial image; setCancelable(false) leaves only the two buttons to close it.
     */
    private void showRedirectDialog(String target, int drawableRes,String keyword) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.notice))
                .setMessage(target)
                .setCancelable(false)
                .setPositiveButton("直接前往", (dialog, which) -> requestLink(keyword))
                .setNegativeButton("觀看教學", (dialog, which) -> {
                    // Only the tutorial path clears clickPending here; the direct path clears it
                    // in the getLink reply.
                    new ImagePreviewDialog(context, drawableRes).show();
                    clickPending = false;
                })
                .show();
    }

    /**
     * Second step of the ALLE_OAUTH chain, exchanging the union uuid for a code. oauth_path rides
     * along with the request and comes back as returnCode in the alleOauthGetCode case, where it
     * becomes part of the final URL.
     */
    private void requestOauthCode(String oauth_path,String oauth_union_uuid,String clientUuid) {
        try {
            JSONObject para = new JSONObject();
            para.put("union_uuid",oauth_union_uuid);
            para.put("client_uuid",clientUuid);

            new ApiRequest3(this).requestResource("alleOauthGetCode",appGlobals.getTargetUrlBase(),"web-nexus/res/auth_code/exchange",para,appGlobals.getAccessToken(),oauth_path,1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of the ALLE_OAUTH chain started in openProgramWith. oauth_path and clientUuid are
     * packed into a JSON string sent with the request, which the alleOauthGetUnionUUID case parses
     * back from returnCode.
     */
    private void requestOauthUnionUuid(String oauth_path,String clientUuid) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("oauth_path",oauth_path);
            extra.put("client_uuid",clientUuid);

            JSONObject para = new JSONObject();

            new ApiRequest3(this).request("alleOauthGetUnionUUID",appGlobals.getTargetUrlBase(),"oauth_data/service/forall/union_uuid/select",para,appGlobals.getAccessToken(),extra.toString(),1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for per-module use counts for the current user's idno; it uses getFixedUrlBase rather
     * than the target base used by the other requests.
     */
    private void requestModuleTimes() {
        JSONObject para = new JSONObject();

        try {
            para.put("method","getModuleTimes");
            para.put("idno",userInfo.getIdno());

            new ApiRequest3(this).request("getAppmodulelog",appGlobals.getFixedUrlBase(),"scss-server/service/scss/webapi/appmodulelog/select",para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives in the getConstructURL case, which opens redirect_url only when the server
     * marks it displayable.
     */
    private void requestConstructUrl() {
        JSONObject para = new JSONObject();
        try {
            new ApiRequest3(this).requestResource("getConstructURL",appGlobals.getTargetUrlBase(),"web-constructmgt/res/oauth_data/app_view/info/sch",para,appGlobals.getAccessToken(),0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the stored link for keyword, and the getLink case opens its path. A put failure is
     * only logged, and the request still goes out.
     */
    private void requestLink(String keyword) {
        JSONObject para = new JSONObject();

        try {
            para.put("keyword",keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest3(this).request("getLink",appGlobals.getTargetUrlBase(),"web-app_program/service/oauth_data/link/select",para,appGlobals.getAccessToken());
    }

    /**
     * Requests an SSO token under the name getSSOToken. ssoUrl travels with the request and comes
     * back as returnCode, the prefix for the uuid-based URL; parameter is an ad uuid for banner
     * clicks and empty for program tiles.
     */
    private void requestSsoToken(String clientUuid,String ssoUrl,String parameter) {

        try {

            JSONObject extra = new JSONObject();
            // The client uuid is sent under the key method.
            extra.put("method",clientUuid);
            extra.put("event_uuid", parameter);

            new ApiRequest3(this).request("getSSOToken",appGlobals.getTargetUrlBase(),"web-app_program/service/oauth_data/qrcode_sso/insert",extra,appGlobals.getAccessToken(),ssoUrl,1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shortcut for QR-code SSO with no extra fields; the method string also names the request, so
     * the reply is handled by the onSuccess2 case of that name.
     */
    private void requestQrcodeSsoLogin(String method) {
        requestQrcodeSso(method,null);
    }

    /**
     * Reuses extraData as the request body when given, so the caller's object gains a method
     * field; the method value also becomes the request name and so picks the reply case.
     */
    private void requestQrcodeSso(String method,JSONObject extraData) {

        JSONObject para = (extraData == null) ? new JSONObject() : extraData;

        try {
            para.put("method",method);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ApiRequest3(this).request(method,appGlobals.getTargetUrlBase(),"web-app_program/service/oauth_data/qrcode_sso/insert",para,appGlobals.getAccessToken());
    }

    /**
     * Starts the token exchange for ntpc_esa with the current access token; the flow continues in
     * the getTokenExchange case, which stores secret.
     */
    private void requestEsaToken() {
        Map extra = new HashMap();
        extra.put("access_token", appGlobals.getAccessToken());

        new ApiRequest3(this).requestTokenExchange(AppGlobals.getInstance().getTargetUrlBase(), extra);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag,"onAttach");
        this.context = context;
        // The cast requires the host context to be an Activity; any other context throws
        // ClassCastException here.
        activity = (Activity) context;
        attached = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag,"onResume");

        // Runs on every resume, so the subclass refresh follows each return from a launched
        // activity as well as the first display.
        reloadData();

        // Monitoring follows resume and pause; a scanner assigned later starts on the next resume
        // or through onPermissionsChecked.
        if (beaconScanner != null) {
            beaconScanner.startMonitoring();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(logTag,"onPause");
        if (beaconScanner != null) {
            beaconScanner.stopMonitoring();
        }
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it returns false and,
     * unless a rationale is due, asks for the permission, whose answer arrives in
     * onLocationPermissionResult.
     */
    @Override
    public boolean isLocationOn() {

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // When a rationale is due, no request is made and nothing is shown here, so scanning
            // stays off until the next check.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                return false;
            } else {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                return false;
            }
        }
    }

    /**
     * Returns false when the device has no Bluetooth adapter or a needed permission is missing,
     * otherwise whether Bluetooth is enabled.
     */
    @Override
    public boolean isBluetoothOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) return false;

        // Android 12+ 要有 BLUETOOTH_SCAN 權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and up, BLUETOOTH_SCAN is asked for first and BLUETOOTH_CONNECT only once
            // that is granted, one request per call, each call returning false; the grant callback
            // re-runs the scanner's check to reach the next permission.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                return false;
            }

            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                return false;
            }

            return bluetoothAdapter.isEnabled();
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * A null beacon means none is in range: the label shows a placeholder and beaconInfo is
     * cleared.
     */
    @Override
    public void onNearestBeacon(JSONObject beacon) {
        if (beacon != null) {
            locationText.setText(beacon.optString("beacon_location"));
            beaconInfo = beacon;
        } else {
            locationText.setText("尚未偵測到區域");
            beaconInfo = null;
        }
    }

    /**
     * Called once the scanner reports its permissions are in place, so monitoring begins without
     * waiting for the next onResume.
     */
    @Override
    public void onPermissionsChecked() {
        beaconScanner.startMonitoring();
    }

    /**
     * Shows a scanner message in the location label and drops the last beacon, since no current
     * reading backs it.
     */
    @Override
    public void showMessage(String message) {
        locationText.setText(message);
        beaconInfo = null;
    }

    /**
     * Dispatches each reply by returnApi, the name given when the request was started. returnCode
     * carries the extra string that request passed along and is used below as a URL prefix or a
     * JSON string; names not listed fall through with no effect.
     */
    @Override
    public void onSuccess2(String returnApi, String returnCode, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        AppLog.debug(logTag,"ApiName = "+ returnApi + " returnCode = "+returnCode);
        switch (returnApi) {

            // These names reach here from requestPsRegStatus for parent accounts; the reply's
            // account status is not read, and the link opens as status "1".
            case "ntpc_intelligent_customer_service":
            case "ntpc_bank":
            case "ntpc_store":
            case "ntpc_platform":
            case "ntpc_bar":
            case "ntpc_bdp":
                clickPending = false;
                openExternalApp("1","",returnApi);
                break;

            // Merges the counts into moduleCounts and then lets the subclass redraw from them.
            case "getAppmodulelog":
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.optJSONObject(i);
                    moduleCounts.put(item.optString("progid"), Integer.valueOf(item.optInt("count")));
                }
                onModuleCountsLoaded();
                break;

            case "getWeather":
                weatherViewModel.setWeather(jsonArray);
                break;

            case "si_apply":
                if (jsonArray.length() > 0) {
                    // A missing result object is treated as empty, so sign_apply_count reads 0 and
                    // the grey style is used; an empty array leaves the card unchanged.
                    JSONObject result = Optional.ofNullable(jsonArray.optJSONObject(0).optJSONObject("result")).orElse(new JSONObject());
                    signApplyCount = result.optInt("sign_apply_count");

                    if (signApplyCount > 0) {
                        viewStyler.reset().cornerRadius(marginDouble).backgroundColors("#DEF5FF", "#BED5DF").padding(marginHalf, marginHalf, margin, margin).applyTo(layout2);
                        applyStatusText.setText("簽核中樞");
                        applyStatusText.setTextColor(Color.parseColor("#0079D1"));
                        applyCountText.setText(String.valueOf(signApplyCount));
                        applyCountText.setVisibility(View.VISIBLE);
                    } else {
                        viewStyler.reset().cornerRadius(marginDouble).backgroundColor("#E8E8E8").padding(marginHalf, marginHalf, margin, margin).applyTo(layout2);
                        applyStatusText.setText("無待簽核項目");
                        applyStatusText.setTextColor(Color.parseColor("#8C8C8C"));
                        applyCountText.setVisibility(View.GONE);
                    }
                }
                break;

            case "alleOauthGetUnionUUID":
                // returnCode holds the JSON string built in requestOauthUnionUuid; an empty reply
                // ends the chain here.
                JSONObject extra = new JSONObject(returnCode);
                String oauth_path = extra.optString("oauth_path");
                String client_uuid = extra.optString("client_uuid");
                if (jsonArray.length() == 0) {
                    return;
                }
                // The first array element is the union uuid itself, read as a string.
                requestOauthCode(oauth_path,jsonArray.getString(0),client_uuid);
                break;

            case "alleOauthGetCode":
                progressDialog.dismiss();
                clickPending = false;
                if (jsonArray.length() == 0) {
                    return;
                }

                String code = jsonArray.getJSONObject(0).optString("code");
                // Joins the target base, the oauth path from returnCode and the code, e.g. base B,
                // path "p/q" and code "c1" give B + "p/q/c1".
                String ssoUrl = appGlobals.getTargetUrlBase() + returnCode + "/" + code;

                // A web view prepared in openProgramWith for is_webview "1" shows the page in-app;
                // otherwise a browser intent opens it.
                if (webView != null) {
                    webView.setUrl(ssoUrl);
                    webView.show(getChildFragmentManager(), "alle_oauth");
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ssoUrl));
                context.startActivity(intent);
                break;

            case "taitung_stdweb":
                if (jsonObject != null && jsonObject.has("url")) {
                    // The second student token goes into the URL as stu_token, while the first is
                    // set as the web view's auth token.
                    ssoUrl = jsonObject.optString("url") + "?stu_token=" + jsonObject.optString("stu_token_2");

                    webView = CustomWebview.getInstance()
                            .setTitle2("綜合查詢")
                            .setBackgroundColor("#C4E1E1")
                            .setClearCache(true)
                            .setCookieKey(null)
                            .setAuthToken(jsonObject.optString("stu_token_1"))
                            .setResultCallback(new CustomWebview.ResultCallback() {

                                @Override
                                public void onResult(JSONObject result) {
                                }
                            });

                    webView.setUrl(ssoUrl);
                    webView.show(getChildFragmentManager(), "taitung_stdweb");
                } else {
                    // A reply without a url shows a generic error; clickPending is cleared either
                    // way.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage("開啟失敗")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                clickPending = false;
                break;

            case "getLink":
                // Only the path of the first element is used; a missing element yields an empty
                // path, and nothing opens.
                ssoUrl = Optional.ofNullable(jsonArray.optJSONObject(0)).orElse(new JSONObject()).optString("path");
                clickPending = false;

                if (StringUtil.isBlank(ssoUrl)) {
                    return;
                }

                // Tries the package set on the intent first; if it is not installed, startActivity
                // throws ActivityNotFoundException and the generic view intent lets the system
                // choose.
                try {
                    Intent googleIntent  = new Intent(Intent.ACTION_VIEW);
                    googleIntent.setPackage("com.google.android.youtube");
                    googleIntent.setData(Uri.parse(ssoUrl));
                    context.startActivity(googleIntent);
                } catch (Exception e) {
                    Intent v  = new Intent(Intent.ACTION_VIEW);
                    v.setData(Uri.parse(ssoUrl));
                    context.startActivity(v);
                }
                break;

            case "getConstructURL":
                if (jsonArray.length() ==0) {
                    return;
                }
                JSONObject extra1 = jsonArray.getJSONObject(0);
                // getBoolean throws JSONException when is_display is missing, which leaves
                // onSuccess2 through its throws clause; a displayable entry with an empty
                // redirect_url shows the failure toast.
                if (extra1.getBoolean("is_display") && !extra1.optString("redirect_url").isEmpty()) {
                    ssoUrl = extra1.getString("redirect_url");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ssoUrl));
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context,"開啟失敗",Toast.LENGTH_LONG).show();
                }

                break;

            // Reply to requestPsRegStatus("ntpc_esa") for parents. An account flagged hasadaccount
            // always opens as status "1"; otherwise the reply's acc_status chooses between
            // opening, the rejection notice and the default site.
            case "ntpc_esa":
                clickPending = false;
                if (jsonArray.length() == 0) {
                    return;
                }
                String acc_status = jsonArray.optJSONObject(0).optString("acc_status");
                String mobile = jsonArray.optJSONObject(0).optString("mobile");
                if (jsonObject.optBoolean("hasadaccount")) {//有ad帳號
                    openExternalApp("1",mobile,returnApi);
                } else {//沒有ad帳號
                    openExternalApp(acc_status,mobile,returnApi);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;

            case "getTokenExchange":
                //交換後，用secret。
                if (jsonArray.length() > 0) {
                    // secret is stored before either branch, because both end in openExternalApp
                    // building the URL from it: directly for other roles, or after the parent
                    // status check.
                    secret = jsonArray.getJSONObject(0).optString("secret");
                    if (userInfo.getRole().equals("par")) {
                        requestPsRegStatus("ntpc_esa");
                    } else {
                        openExternalApp("1","","ntpc_esa");
                        clickPending = false;
                        progressDialog.dismiss();
                    }

                } else {
                    Toast.makeText(context,"代登入失敗",Toast.LENGTH_LONG).show();
                }
                break;

            // A non-blank uuid is passed as the access token in the login URL; without one the
            // user gets the links page instead.
            case "ntpc_sso_login":
                progressDialog.dismiss();
                clickPending = false;
                String uuid = jsonObject.optString("uuid");
                if (!StringUtil.isBlank(uuid)) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://sso.ntpc.edu.tw/login.aspx?access_token="+uuid));
                    context.startActivity(intent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
                    context.startActivity(intent);
                }
                break;

            // Three request names share this handling: open the returned url when present,
            // otherwise only close the dialog.
            case "ntpc_camp":
            case "ntpc_oha_classroom":
            case "ntpc_highschool_login":
                progressDialog.dismiss();
                clickPending = false;
                ssoUrl = jsonObject.optString("url");
                if (!ssoUrl.isEmpty()) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ssoUrl));
                    context.startActivity(intent);
                }
                break;

            // Dismissing the dialog and resetting clickPending happen inside launchAppOrInstall.
            case "ntpc_f4a_login":
                launchAppOrInstall(jsonObject,returnApi);
                break;

            // The web view is built here rather than in openProgramWith, so school_camp opens
            // in-app whenever a url is returned.
            case "school_camp":
                progressDialog.dismiss();
                if (jsonObject != null && jsonObject.has("url")) {
                    ssoUrl = jsonObject.optString("url");
                    webView = CustomWebview.getInstance()
                            .setBackgroundColor("#FFFFFF")
                            .setClearCache(true)
                            .setCookieKey(null)
                            .setResultCallback(new CustomWebview.ResultCallback() {

                                @Override
                                public void onResult(JSONObject result) {
                                }
                            });
                    webView.setUrl(ssoUrl);
                    webView.show(getChildFragmentManager(), "school_camp");
                }
                clickPending = false;
                break;

            case "getSSOToken":
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                clickPending = false;
                String url = jsonObject.optString("uuid");
                String errorMsg = jsonObject.optString("error");
                // inner_webview true replaces webView with a fresh one; otherwise any web view
                // prepared by openProgramWith is kept and still used below.
                boolean inWebview = jsonObject.optBoolean("inner_webview",false);
                String title = (inWebview) ? jsonObject.optString("webview_title") : "";

                if (inWebview) {

                    webView = CustomWebview.getInstance()
                            .setTitle2(title)
                            .setBackgroundColor("#FFFFFF")
                            .setClearCache(true)
                            .setCookieKey(null)
                            .setAuthToken(null)
                            .setResultCallback(new CustomWebview.ResultCallback() {

                                @Override
                                public void onResult(JSONObject result) {
                                }
                            });
                }

                // A direct url takes precedence over a uuid: "&app=true" is appended, e.g. "S?k=1"
                // becomes "S?k=1&app=true".
                if (!StringUtil.isBlank(jsonObject.optString("url"))) {
                    String urlFinal = String.format("%s&app=true",jsonObject.getString("url"));
                    if (webView != null) {
                        webView.setUrl(urlFinal);
                        webView.show(getChildFragmentManager(), "simple_sso");
                        return;
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal));
                        context.startActivity(intent);
                    }
                    return;
                }
                if (!StringUtil.isBlank(url)) {
                    // Otherwise the URL is built from the ssoUrl sent with the request, e.g.
                    // returnCode "S?k=1" and uuid "u9" give "S?k=1&uuid=u9&app=true".
                    String urlFinal = String.format("%s&uuid=%s&app=true",returnCode, url);
                    if (webView != null) {
                        webView.setUrl(urlFinal);
                        webView.show(getChildFragmentManager(), "simple_sso");
                        return;
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal));
                        context.startActivity(intent);
                    }
                    return;
                } else if (!StringUtil.isBlank(errorMsg)) {
                        // With no link at all, the server's error text is shown when present,
                        // otherwise a generic failure message.
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.error)
                                .setMessage(errorMsg)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage("開啟失敗")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;

            // The inline banner comes from requestAds with a blank category; a non-blank category
            // arrives as ad_type and opens the popup instead.
            case "getAD":
                adArray = jsonArray;
                setupBanner(jsonArray);
                break;

            case "ad_type":
                showPopupBanner(jsonArray);
                break;
        }
    }

    /**
     * Hook called on every onResume for the subclass to load its data.
     */
    protected abstract void reloadData();

    /**
     * Hook called after moduleCounts has been filled from getAppmodulelog.
     */
    protected abstract void onModuleCountsLoaded();

    /**
     * Hook called whenever an activity started through activityLauncher returns, whatever its
     * result.
     */
    protected abstract void refreshAfterResult();

    /**
     * Matches onSuccess2 by name; the default branch clears clickPending and closes any dialog, so
     * a failed launch does not leave the loading dialog up.
     */
    @Override
    public void onFailure(String returnApi, String returnCode, JSONObject extraData) {
        AppLog.debug(logTag,"ApiName = "+ returnApi + " returnCode = "+returnCode + " para = " + extraData);
        switch (returnApi) {
            case "getWeather":
                // Posts an empty array, so observers still receive a value when the weather
                // request fails.
                weatherViewModel.setWeather(new JSONArray());
                break;

            case "getSSOToken":
            case "taitung_stdweb":
                clickPending = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    String msg = extraData.has("message") ? extraData.getString("message") : context.getString(R.string.unkoown_error);
                    // Shows only the text after the first colon, e.g. "E12:timeout" gives
                    // "timeout"; with no colon indexOf is -1 and the whole message shows.
                    String message = msg.substring(msg.indexOf(":") + 1);
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "ntpc_sso_login":
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
                // Even on failure the user is sent to the links page, through activityLauncher, so
                // refreshAfterResult runs on return.
                activityLauncher.launch(intent);
                break;

            case "ntpc_oha_classroom":
                progressDialog.dismiss();
                clickPending = false;
                try {
                    String msg = extraData.has("message") ? extraData.getString("message") : context.getString(R.string.unkoown_error);
                    String message = msg.substring(msg.indexOf(":") + 1);
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                clickPending = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
        }
    }

    // 未讀訊息與未繳費數量，最多顯示 99
    protected int getBadgeCount(String progNameEn) {
        // Only web-msg_hub and payeasy have badges, read from default shared preferences, e.g. 150
        // unread gives 99 and 7 gives 7; any other name gets 0.
        if ("web-msg_hub".equals(progNameEn)) {
            int count = PreferenceManager.getDefaultSharedPreferences(context).getInt("apps_unread_count", 0);
            if (count > 99) {
                return 99;
            }
            return count;
        }
        if ("payeasy".equals(progNameEn)) {
            int count = PreferenceManager.getDefaultSharedPreferences(context).getInt("apps_unpaid_count", 0);
            if (count > 99) {
                return 99;
            }
            return count;
        }
        return 0;
    }

    protected void openProgram(JSONObject modelObj) {
        openProgramWith(modelObj, null);  // launcher = null 代表 Fragment 內部管理
    }

    /**
     * Routes a tile's model object. RWD types open sso_url, after an SSO token when
     * sso_client_uuid is set; ALLE_OAUTH starts the OAuth chain; other programs go to a group
     * chosen from the AppGlobals key lists or else open model_class as an activity. Any exception
     * is logged and the launch is dropped.
     */
    public void openProgramWith(JSONObject modelObj, ActivityResultLauncher<Intent> externalLauncher) {
        List<String> rwds = Arrays.asList("CUSTOM_RWD", "RWD");
        List<String> oauthRwds = Arrays.asList("ALLE_OAUTH");
        // Clearing webView first keeps a web view from an earlier launch from being picked up by
        // this launch's callbacks.
        webView = null;
        Intent intent;

        try {
            // Accepts either naming scheme, preferring program_name_en and program_name when
            // present.
            String prog_name_en = modelObj.has("program_name_en") ? modelObj.optString("program_name_en") : modelObj.optString("prog_name_en");
            String prog_name =  modelObj.has("program_name") ? modelObj.optString("program_name") : modelObj.optString("prog_name");
            String program_type = modelObj.optString("program_type");
            String is_webview = modelObj.optString("is_webview");
            String sso_url,sso_client_uuid;
            AppLog.debug("modelClick", modelObj.toString(4));
            EventTracker.getInstance().track(prog_name_en,prog_name);

            if (rwds.contains(program_type)) {
                if ("1".equals(is_webview)) {
                    webView = CustomWebview.getInstance()
                            .setTitle2(prog_name)
                            .setBackgroundColor("#C4E1E1")
                            .setClearCache(true)
                            .setCookieKey(null)
                            .setAuthToken(null)
                            .setResultCallback(new CustomWebview.ResultCallback() {

                                @Override
                                public void onResult(JSONObject result) {
                                }
                            });
                }

                // getString throws when sso_url is absent, ending the launch in the outer catch.
                sso_url = modelObj.getString("sso_url");
                sso_client_uuid = modelObj.optString("sso_client_uuid");

                // With a client uuid the page is opened later by the getSSOToken case, which uses
                // the web view prepared above if there is one.
                if (!StringUtil.isBlank(sso_client_uuid)) {
                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();
                    String parameter = "";
                    requestSsoToken(sso_client_uuid,sso_url,parameter);
                    return;
                }

                if (webView != null) {
                    webView.setUrl(sso_url);
                    webView.show(getChildFragmentManager(), "simple_sso");
                } else {
                    Intent sso_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sso_url));
                    context.startActivity(sso_intent);
                    clickPending = false;
                }
                return;
            }

            // Both sso_url, used as the oauth path, and sso_client_uuid are required here; a
            // missing one throws into the outer catch before the loading dialog appears.
            if (oauthRwds.contains(program_type)) {
                sso_url = modelObj.getString("sso_url");
                sso_client_uuid = modelObj.getString("sso_client_uuid");

                if ("1".equals(is_webview)) {
                    webView = CustomWebview.getInstance()
                            .setTitle2(prog_name)
                            .setBackgroundColor("#C4E1E1")
                            .setClearCache(true)
                            .setCookieKey(null)
                            .setAuthToken(null)
                            .setResultCallback(new CustomWebview.ResultCallback() {

                                @Override
                                public void onResult(JSONObject result) {
                                }
                            });
                }

                progressDialog = new LoadingDialog(context, 300);
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();

                requestOauthUnionUuid(sso_url,sso_client_uuid);
                return;
            }

            // model_class holds a Class object placed in the JSON by the caller rather than JSON
            // data.
            Class<?> cls = (Class<?>) modelObj.get("model_class");

            if (cls == null) {
                Toast.makeText(context, R.string.launcher_modul_error, Toast.LENGTH_LONG).show();
                return;
            }

            // The key lists are checked in order, ntpcAppKeys, otherAppKeys and then
            // chiayiAppKeys, so a name in more than one list takes the first match.
            if (AppGlobals.ntpcAppKeys.contains(prog_name_en)) {
                if (prog_name_en.equals("ntpc_esa")) {
                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();
                    //esa
                    requestEsaToken();

                } else if (prog_name_en.equals("ntpc_platform")) {
                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();

                    requestQrcodeSsoLogin("ntpc_sso_login");

                } else if (prog_name_en.equals("ntpc_highschool")) {
                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();

                    requestQrcodeSsoLogin("ntpc_highschool_login");

                } else if (prog_name_en.equals("ntpc_camp")) {
                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();

                    requestQrcodeSsoLogin("ntpc_camp");
                } else if (prog_name_en.equals("ntpc_f4a_login")) {//動健康

                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();

                    requestQrcodeSsoLogin("ntpc_f4a_login");
                } else if (prog_name_en.equals("ntpc_oha_classroom")) {
                    progressDialog = new LoadingDialog(context, 300);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.show();

                    requestQrcodeSsoLogin("ntpc_oha_classroom");
                } else {
                    // The remaining names in this list are plain links; parents first go through
                    // requestPsRegStatus, whose reply comes back under the same name.
                    if (userInfo.getRole().equals("par")) {
                        requestPsRegStatus(prog_name_en);
                    } else {
                        openExternalApp("1","",prog_name_en);//其他的外部連結
                        clickPending = false;
                    }
                }
            }

            else if (AppGlobals.otherAppKeys.contains(prog_name_en)) {
                // A name in otherAppKeys with no case here does nothing and leaves clickPending
                // unchanged.
                switch (prog_name_en) {
                    case "knowledge_video":
                        requestLink("knowledge");
                        break;

                    case "ntpc_art":
                        requestLink("art");
                        break;

                    case "ntpc_junyi":
                        // These four only show the choice dialog; the link is requested only if
                        // the user picks the direct option.
                        showRedirectDialog("即將前往均一教育平台",R.drawable.ntpc_junyi,"junyi");
                        break;

                    case "ntpc_learn":
                        showRedirectDialog("即將前往學習吧",R.drawable.ntpc_learn,"learn");
                        break;

                    case "ntpc_pagamo":
                        showRedirectDialog("即將前往pagamo",R.drawable.ntpc_pagamo,"pagamo");
                        break;

                    case "ntpc_adl":
                        requestLink("adl");
                        break;

                    case "ntpc_google":
                        showRedirectDialog("即將前往Google",R.drawable.ntpc_google,"google");
                        break;

                    case "chc_school_feature":
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://newboe.chc.edu.tw/school/school_map"));
                        context.startActivity(intent);
                        clickPending = false;
                        break;

                    // app-camp goes through QR-code SSO under the name school_camp and is finished
                    // by that case.
                    case "app-camp":
                        progressDialog = new LoadingDialog(context, 300);
                        progressDialog.setMessage(context.getString(R.string.loading));
                        progressDialog.show();

                        requestQrcodeSsoLogin("school_camp");
                        break;

                    // Same package-first, generic-fallback pattern as the getLink case; the event
                    // is tracked after either path.
                    case "ntpc_yt":
                        try {
                            Intent googleIntent  = new Intent(Intent.ACTION_VIEW);
                            googleIntent.setPackage("com.google.android.youtube");
                            googleIntent.setData(Uri.parse("https://www.youtube.com/c/%E6%96%B0%E5%8C%97%E5%B8%82%E6%95%99%E8%82%B2%E5%B1%80ntpcedu"));
                            context.startActivity(googleIntent);
                        } catch (Exception e) {
                            Intent v  = new Intent(Intent.ACTION_VIEW);
                            v.setData(Uri.parse("https://www.youtube.com/c/%E6%96%B0%E5%8C%97%E5%B8%82%E6%95%99%E8%82%B2%E5%B1%80ntpcedu"));
                            context.startActivity(v);
                        }
                        clickPending = false;
                        EventTracker.getInstance().track("ntpc_yt_click", new JSONObject());
                        break;

                    // Opening waits for the getConstructURL reply.
                    case "app-constructmgt":
                        requestConstructUrl();
                        break;

                    case "app-runbar":
                        // Parents only: the student's sc code is hashed with sha256Hex, so the URL
                        // carries its 64-character hex digest; other roles open nothing.
                        if ("par".equals(userInfo.getRole())) {
                            String rawKey = userInfo.getStudentId();
                            String sc_code = StudentRepository.getInstance().getStudent(rawKey).getScCode();

                            String url = "https://run.chc.edu.tw/events/10/records/" + sha256Hex(sc_code);
                            AppLog.debug("app-runbar", url);
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                        }
                        clickPending = false;
                        break;

                    // Sends the user's mobile as an extra field; the reply opens in a web view in
                    // the taitung_stdweb case.
                    case "taitung_stdweb":
                        JSONObject extraObj = new JSONObject();
                        extraObj.put("mobile",userInfo.getMobile());

                        requestQrcodeSso(prog_name_en,extraObj);
                        break;
                }
            }

            else if (AppGlobals.chiayiAppKeys.contains(prog_name_en)) {
                // This group always opens in-app with the OIDCCookies cookie key; a name outside
                // the four cases below leaves launcherUrl empty.
                String launcherUrl = "";
                webView = CustomWebview.getInstance()
                        .setTitle2(prog_name)
                        .setBackgroundColor("#C4E1E1")
                        .setClearCache(true)
                        .setCookieKey("OIDCCookies")
                        .setAuthToken(null)
                        .setResultCallback(new CustomWebview.ResultCallback() {

                            @Override
                            public void onResult(JSONObject result) {
                            }
                        });

                String baseUrl;

                // The login host depends on FeatureFlags.getVersion(), and the service name is
                // appended after "service=".
                if (FeatureFlags.getVersion() != 17) {
                    baseUrl = "https://oidc.tanet.edu.tw/a/cy.sso.edu.tw/ServiceLogin?service=";
                } else {
                    baseUrl = "https://oidc.tanet.edu.tw/a/hcc.sso.edu.tw/ServiceLogin?service=";
                }

                switch (prog_name_en) {
                    case "oidcebook":
                        launcherUrl = baseUrl + "oidcebook";
                        break;
                    case "coolenglish":
                        launcherUrl = baseUrl + "coolenglish";
                        break;
                    case "adl":
                        launcherUrl = baseUrl + "adaptivelearning";
                        break;
                    case "learn":
                        launcherUrl = baseUrl + "learnmode";
                        break;
                }
                webView.setUrl(launcherUrl);
                webView.show(getChildFragmentManager(), "oidc_login");
                clickPending = false;
                return;
            }

            else {

                // Default path: start the module class as an activity, with prog_name_en passed as
                // an extra.
                Intent moduleIntent = new Intent(context, cls);
                Bundle bundle = new Bundle();
                bundle.putString("prog_name_en",prog_name_en);
                moduleIntent.putExtra("prog_name_en",prog_name_en);
                moduleIntent.putExtras(bundle);

                // A caller-supplied launcher receives the result itself, so this fragment's
                // refreshAfterResult is not triggered.
                if (externalLauncher != null) {
                    externalLauncher.launch(moduleIntent);
                } else {
                    // For app-absent at schools whose number does not start with "18", a notice
                    // must be acknowledged before launch; replaceAll fills both %s placeholders
                    // with the chosen module name.
                    if ("app-absent".equals(prog_name_en) && !userInfo.getSchoolNo().startsWith("18")) {
                        final String progName = FeatureFlags.isEnabled(3) ? "上課YO" : "學生出缺席";

                        new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.notice))
                                .setMessage("到離校資訊已整併至「%s」，到校管理模組將於近期關閉，日後請至%s查看，謝謝。".replaceAll("%s", progName))
                                .setCancelable(false)
                                .setPositiveButton("確定", (dialog, which) -> activityLauncher.launch(moduleIntent))
                                .show();
                    } else {
                        activityLauncher.launch(moduleIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts in place: app-love-clinic first, case-insensitive, then higher click counts, then
     * prog_name alphabetically ignoring case; e.g. click counts 5, 2 and 2 with names "b" and "a"
     * on the twos order as the 5, then "a", then "b".
     */
    public void sortPrograms(List<JSONObject> programs) {
        Collections.sort(programs, (a, b) -> {
            String prog1 = a.optString("prog_name_en");
            String prog2 = b.optString("prog_name_en");

            boolean a1 = "app-love-clinic".equalsIgnoreCase(prog1);
            boolean b1 = "app-love-clinic".equalsIgnoreCase(prog2);

            if (a1 && !b1) return -1;
            if (!a1 && b1) return 1;

            if (a.optInt("click") != b.optInt("click"))
                return b.optInt("click") - a.optInt("click");

            return a.optString("prog_name").compareToIgnoreCase(b.optString("prog_name"));
        });
    }

    /**
     * The reply goes to the si_apply case, which restyles layout2 and the count label.
     */
    protected void requestSiApply() {
        try {
            JSONObject para = new JSONObject();
            new ApiRequest3(this).requestResource("si_apply", appGlobals.getTargetUrlBase(), "web-sign-engine/res/oauth_data/gen/si_apply/my_apply", para, appGlobals.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blank category requests all ads under getAD for the inline banner; otherwise the category
     * is sent as ad_type and the reply opens the popup.
     */
    protected void requestAds(String category) {
        try {
            String api = "ad_type";
            JSONObject para = new JSONObject();

            if (!StringUtil.isBlank(category)) {
                para.put("ad_type", category);
            } else {
                api = "getAD";
            }

            new ApiRequest3(this).request(api, appGlobals.getTargetUrlBase(), "web-app_program/service/oauth_data/advertisement/select", para, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * apiName names the request, so the reply arrives in the onSuccess2 case of that name; the
     * request sends the parent's idno and the student id.
     */
    protected void requestPsRegStatus(String apiName) {
        JSONObject para = new JSONObject();
        try {
            para.put("method","getAccStatus");
            para.put("paridno",userInfo.getIdno());
            para.put("stdid",userInfo.getStudentId());
            new ApiRequest3(this).request(apiName, appGlobals.getTargetUrlBase(), "web-stdbasicmgt/service/oauth_data/app_psreg/select", para, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class so it can reach the fragment's context, appGlobals and requestSsoToken; each
     * banner gets its own instance, starting with an empty list that setDatas fills.
     */
    public class AdBannerAdapter extends BannerAdapter<JSONObject, AdBannerAdapter.AdViewHolder> {

        private final LayoutInflater inflater;

        public AdBannerAdapter(Context context) {
            super(new ArrayList<>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public AdViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ad_banner, parent, false);
            return new AdViewHolder(view);
        }

        @Override
        public void onBindView(AdViewHolder holder, JSONObject item, int position, int size) {
            bindAd(holder, item, position, size);
        }

        /**
         * Builds the image URL and click action for one ad; exceptions are logged, and the slide
         * keeps whatever it already showed.
         */
        public void bindAd(AdViewHolder holder, JSONObject obj, int position, int size) {

            try {
                String filepath = obj.optString("filepath");

                // Only the file name is URL-encoded, keeping the directory slashes; e.g. "ad/img
                // 1.png" becomes "ad/img+1.png", since URLEncoder turns spaces into plus signs.
                if (!StringUtil.isBlank(filepath)) {
                    int idx = filepath.lastIndexOf("/");

                    String dir = filepath.substring(0,idx + 1);
                    String fileName = filepath.substring(idx + 1);

                    fileName = URLEncoder.encode(fileName,"UTF-8");

                    filepath = dir + fileName;
                }

                String domain = obj.optString("domain");
                // A non-empty domain replaces the target base as the URL prefix.
                String imageUrl =  appGlobals.getTargetUrlBase().concat(filepath);
                if (!domain.isEmpty()) {
                    imageUrl = domain.concat(filepath);
                }
                String uuid = obj.optString("uuid");
                String link = obj.optString("link");
                String tokenId = obj.optString("link_token");

                // If the image fails to load, the placeholder drawable is shown.
                Glide.with(context)
                        .load(imageUrl)
                        .error(R.drawable.icon_picture)
                        .into(holder.imageView);

                holder.imageView.setOnClickListener(v -> {
                    try {
                        JSONObject para = new JSONObject();
                        para.put("uuid",obj.optString("uuid"));
                        EventTracker.getInstance().track("advertisement_click", para);
                        // A link_token makes the click an SSO launch: the token acts as the client
                        // uuid, link as the URL prefix and the ad uuid as the event uuid, and the
                        // getSSOToken case opens the result.
                        if (!StringUtil.isBlank(tokenId)) {//sso
                            requestSsoToken(tokenId,link,uuid);
                        } else if (!link.isEmpty()) {
                            if (link.contains("inapp")) {
                                JSONObject extra = new JSONObject();
                                String[] split = link.replace("inapp://","").split("/");
                                extra.put("module",split[0]);
                                extra.put("action",split[1]);
                                QualaTroUtil.handleNotification(context,extra);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                context.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the one ImageView that each slide uses.
         */
        class AdViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;

            public AdViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.img_pic);
            }
        }
    }

}
