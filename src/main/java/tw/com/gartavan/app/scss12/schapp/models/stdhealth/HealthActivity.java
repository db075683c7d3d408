/*
 * Decides what the health home screen shows from the user's role, homeroom status and two
 * authority levels (stdhealth and web-health). Most paths open another health screen and finish
 * this one; the rest show a grid of the teacher's classes, split so that each school year starts
 * on a new row. initialize() binds the views, sets up the navigation bar and then routes; the
 * switch click handler is attached before any route can reveal the switch. Responses from both
 * requests arrive through the ApiCallback/UploadResultListener methods at the bottom. The
 * position-name request fills static fields on HealthDataHelper, so it runs only while either
 * field is still blank.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import api.HealthApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.health.HealthDataHelper;
import app.health.HealthUtil;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.ui.DensityUtil;
import base.BaseActivity;
import user.ClassInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdHealthActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 健康管理首頁
 */
public class HealthActivity extends BaseActivity implements UploadResultListener, ApiCallback {

    /**
     * The log tag is the class name without its package, e.g. "HealthActivity". Because it uses
     * getClass(), a subclass logs under its own name.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // ── 元件 ─────────────────────────────────────────────────────
    private AlleTextView  numberText;
    private LinearLayout  switchLayout;
    private RecyclerView  classRecycler;
    private AlleTextView  noDataText;
    private ProgressDialog loadingDialog;

    // ── 工具 ──────────────────────────────────────────────────────
    private AppGlobals  appConfig;
    private UserInfo    userSession;
    /**
     * Set to true only in the branch where both authorities are 4 and the user is not a nurse.
     * onResume runs after onCreate, so in that case the app list is loaded on first display and
     * again on every return to this screen.
     */
    private boolean     loadOnResume = false;

    // ── 生命週期 ─────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is false on every other path, so no request is sent for screens that route away
        // or show only the grid.
        if (loadOnResume) loadAppList();
    }

    // ── 初始化 ────────────────────────────────────────────────────

    private void initialize() {
        // 1) 核心物件
        appConfig    = AppGlobals.getInstance();
        // routeByAuthority reads the role and position name from this session object.
        userSession  = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);

        // 2) 綁定元件與事件
        bindViews();
        // Must run after bindViews, because switchLayout is still null until findViewById has run.
        bindSwitchClick();

        // 3) 設定導航列
        setupNavigationBar();

        // 4) 依權限決定顯示內容
        boolean fromWebHealth = getIntent().getBooleanExtra("has_web-health_auth_is_nurse", false);
        // The extra is true only when this screen is reached through the nurse path of
        // routeByAuthority, which sends it to StdHealthActivity. In that case the switch is hidden
        // and the grid is shown without checking authority again.
        if (fromWebHealth) {
            switchLayout.setVisibility(View.GONE);
            showClassGrid();
        } else {
            routeByAuthority();
        }

        // 5) 若尚未拿到職稱，向後台查詢
        if (StringUtil.isBlank(HealthDataHelper.tlPosName) || StringUtil.isBlank(HealthDataHelper.dirPosName)) {
            // Runs whichever route was taken, even if finish() has already been called. onSuccess2
            // fills the two static names, so later screens skip this request once both names are
            // non-blank.
            loadPosNames();
        }
    }

    // ── 綁定元件 ─────────────────────────────────────────────────

    private void bindViews() {
        switchLayout  = findViewById(R.id.linear_switch);
        numberText    = findViewById(R.id.tv_number);
        classRecycler = findViewById(R.id.recyclerView);
        noDataText    = findViewById(R.id.nodata);
    }

    private void bindSwitchClick() {
        switchLayout.setOnClickListener(v -> startActivity(new Intent(HealthActivity.this, StdHealthActivity.class)));
    }

    // ── 權限分流 ─────────────────────────────────────────────────

    /**
     * 依 stdhealth / web-health 授權判斷後續顯示模式：
     * <ul>
     *   <li>家長 → 學生健康紀錄（HealthUtil.getHealthActivityClass）</li>
     *   <li>有所屬班級 → 依授權開啟該班頁面</li>
     *   <li>雙方皆 4：非護理人員 → 班級列表（可切換）；護理人員 → StdHealthActivity</li>
     *   <li>僅 stdhealth 4 → StdHealthActivity</li>
     *   <li>僅 web-health 4 → 班級列表</li>
     *   <li>其他 → 提示並關閉</li>
     * </ul>
     */
    private void routeByAuthority() {
        // Authority levels are fetched with the parent flag before the parent branch returns, so
        // both are logged for every user.
        boolean isParent = userSession.getRole().equals("par");
        int stdHealthAuth = HealthDataHelper.getAuthLevel(this, "stdhealth", isParent);
        int webHealthAuth = HealthDataHelper.getAuthLevel(this, "web-health", isParent);
        AppLog.debug(simpleName, "std_health_auth = " + stdHealthAuth);
        AppLog.debug(simpleName, "web_health_auth = " + webHealthAuth);

        // 家長：開啟學生的健康紀錄
        if (isParent) {
            startActivity(new Intent(this, HealthUtil.getHealthActivityClass()));
            finish();
            return;
        }

        // 有所屬班級：依授權等級導頁
        if (AccountManager.getInstance().isHomeroomTeacher()) {
            // A homeroom teacher is routed on any level above 0, not only 4. Both above 0 opens
            // HealthClassActivity with the bar shown. Only web-health above 0 opens it without the
            // bar. Any other case, including both at 0, opens StdHealthClassActivity.
            Intent intent = new Intent();
            intent.putExtra("classid", AccountManager.getInstance().getClassInfo().getClassId());
            if (stdHealthAuth > 0 && webHealthAuth > 0) {
                intent.setClass(this, HealthClassActivity.class);
                intent.putExtra("showBar", true);
            } else if (webHealthAuth > 0) {
                intent.setClass(this, HealthClassActivity.class);
            } else {
                intent.setClass(this, StdHealthClassActivity.class);
            }
            startActivity(intent);
            finish();
            return;
        }

        // 雙方皆 4
        if (stdHealthAuth == 4 && webHealthAuth == 4) {
            String jobTitle = userSession.getPosName();
            // A nurse is detected by substring, so any position name containing one of the three
            // terms counts, e.g. a title that only includes 護理 as part of a longer name.
            boolean isNurse = jobTitle.contains("校護") || jobTitle.contains("護理") || jobTitle.contains("護士");
            if (!isNurse) {
                // 非護理人員：顯示切換按鈕 + 班級列表
                switchLayout.setVisibility(View.VISIBLE);
                showClassGrid();
                // Only this branch makes the switch visible. The web-health-only branch below
                // shows the same grid but leaves both the switch and the resume reload as they
                // were.
                loadOnResume = true;
            } else {
                Intent intent = new Intent(this, StdHealthActivity.class);
                intent.putExtra("has_web-health_auth_is_nurse", true);
                startActivity(intent);
                finish();
            }
            return;
        }

        // 僅 stdhealth 4
        if (stdHealthAuth == 4) {
            startActivity(new Intent(this, StdHealthActivity.class));
            finish();
            return;
        }

        // 僅 web-health 4
        if (webHealthAuth == 4) {
            // The activity stays open with the class grid as its only content.
            showClassGrid();
            return;
        }

        // 無授權：顯示提示並關閉
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.notice))
            .setMessage("權限不足。")
            .setCancelable(false)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog cannot be cancelled, so confirming it is the only way out, and
                    // that also closes the activity.
                    finish();
                }
            })
            .show();
    }

    // ── 班級網格 ─────────────────────────────────────────────────

    /**
     * 顯示班級選擇網格。
     * 依可用寬度與卡片寬度計算每列可放幾個卡片，
     * 自動插入空白佔位讓不同學年在各自列開頭呈現。
     */
    private void showClassGrid() {
        // Each ClassInfo becomes one JSONObject holding year, classid and className. Empty
        // JSONObjects act as padding cells, which the adapter renders invisible.
        List<ClassInfo> classes = TeacherClassStore.getInstance().getMyClasses();
        List<JSONObject> classData = new ArrayList<>();

        // 量測卡片寬度以換算列數
        View measureView = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        ((AlleTextView) measureView.findViewById(R.id.nameText)).setText(" 一年一班 ");
        // Column count is the integer quotient of appConfig.getScreenWidth() and the measured width
        // of a sample card holding a padded class name; for example 1080 / 320 gives 3. The same
        // value sizes the GridLayoutManager below, so the padding and the grid agree.
        int columns = appConfig.getScreenWidth() / DensityUtil.measureWidth(this, measureView);

        // At the start the list is empty and 0 % columns is 0, so the first year change adds no
        // padding.
        String prevYear = "";
        for (ClassInfo info : classes) {
            String year      = info.getSeyear();
            String classId   = info.getClassId();
            String className = info.getClassName();

            // 新換年級：補空白到列尾，讓該年級從下一列開始
            if (!year.equals(prevYear)) {
                // With 3 columns, a year with 4 classes leaves the size at 4. 4 % 3 = 1, so two
                // blanks are added to reach 6, and the next year starts at index 6, the first cell
                // of row three.
                while (classData.size() % columns > 0) {
                    classData.add(new JSONObject());
                }
                prevYear = year;
            }

            // If a put fails, that class is dropped from the grid, but the year has already been
            // recorded in prevYear.
            try {
                JSONObject item = new JSONObject();
                item.put("year", year);
                item.put("classid", classId);
                item.put("className", className);
                classData.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The ClassAdapter constructor also switches between the recycler and the no-data text. An
        // empty class list yields an empty item list, because padding is added only after real
        // items.
        ClassAdapter adapter = new ClassAdapter(this, classData);
        // The span count must equal the modulus used for padding, or year groups would not start
        // at row beginnings.
        classRecycler.setLayoutManager(new GridLayoutManager(this, columns));
        classRecycler.setAdapter(adapter);
    }

    // ── 導航列 ────────────────────────────────────────────────────

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftView(NavigationBar.createButton(this,
                R.drawable.icon_chevron_left, null, null, -1, this::onNavigationBack));
        navBar.setTitle(HealthDataHelper.getInstance().buildTitle(this, false));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // The bar is added the first time and replaced afterwards, so repeated calls never stack
        // bars in the container. commitAllowingStateLoss avoids the exception a normal commit
        // throws after the state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            tx.add(R.id.modeltopLayout, navBar);
            tx.commitAllowingStateLoss();
        } else {
            tx.replace(R.id.modeltopLayout, navBar);
            tx.commitAllowingStateLoss();
        }
    }

    /**
     * The chevron button closes this screen via goBack().
     */
    private void onNavigationBack(View v) { goBack(); }

    // ── 後台 API ─────────────────────────────────────────────────

    /** 向後台查詢通知職稱 */
    private void loadPosNames() {
        // The request name "getNotiPosname" is the key that onSuccess2 switches on to store the
        // result.
        JSONObject para = new JSONObject();
        try { para.put("method", "getNotiPosname"); } catch (Exception e) { e.printStackTrace(); }
        new ApiRequest3(this)
            .request("getNotiPosname", appConfig.getTargetUrlBase(),
                  "web-stdhealth/service/oauth_data/health_acc/select", para, appConfig.getAccessToken());
    }

    /** 讀取當日 App 清單 */
    private void loadAppList() {
        // Start and end dates are both filled from DateTools.currentTimestamp(8), and
        // noti_readtime is sent as "1". The request goes through HealthApi, with this activity as
        // the listener.
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getAppList");
            para.put("sdate", DateTools.currentTimestamp(8));
            para.put("edate", DateTools.currentTimestamp(8));
            para.put("noti_readtime", "1");
        } catch (Exception e) { e.printStackTrace(); }
        new HealthApi(this)
            .getAppList(appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());
    }

    // ── 工具 ─────────────────────────────────────────────────────

    private void showMessageDialog(String title, String msg) {
        new AlertDialog.Builder(this)
            .setTitle(title).setMessage(msg).setCancelable(true)
            .setPositiveButton(R.string.confirm, null).show();
    }

    /** 提供內部 Adapter 存取 classRecycler / noDataText */
    static AlleTextView getNoDataText(HealthActivity a) { return a.noDataText; }
    /**
     * These static accessors are called from the ClassAdapter constructor to toggle the recycler
     * and the no-data text.
     */
    static RecyclerView getClassRecycler(HealthActivity a) { return a.classRecycler; }

    // ── 內部 Adapter ─────────────────────────────────────────────

    public class ClassAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * This list holds the real class items and the empty padding objects in grid order, e.g.
         * class, class, class, blank, blank.
         */
        private List classItems;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            ClassViewHolder holder = (ClassViewHolder) rawHolder;
            JSONObject item = (JSONObject) classItems.get(position);

            // 學年轉數字以取卡片顏色
            String yearRaw = item.optString("year", "0");
            String year;
            // Year codes a, b and c (any case) map to 1, 2 and 3; other values pass through
            // unchanged. The number is reduced modulo the palette size, so with five colors year
            // "7" uses index 2.
            switch (yearRaw.toLowerCase(Locale.ROOT)) {
                case "a": year = "1"; break;
                case "b": year = "2"; break;
                case "c": year = "3"; break;
                default:  year = yearRaw;
            }

            String classid   = item.optString("classid");
            String className = item.optString("className");

            // 空白佔位卡片：隱藏
            if (StringUtil.isBlank(className)) {
                // INVISIBLE keeps the cell's space, which preserves the row layout that the
                // padding creates. GONE would let later cards shift into the gap.
                holder.cardView.setVisibility(View.INVISIBLE);
                return;
            }

            // Holders are recycled, so a card hidden as padding must be made visible again when it
            // is reused for a real class.
            holder.cardView.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(
                Color.parseColor(HealthDataHelper.cardColors[Integer.parseInt(year) % HealthDataHelper.cardColors.length]));
            holder.nameText.setText(className);

            // 點擊開啟該班頁面
            holder.nameText.setOnClickListener(v -> {
                // classid is captured for each bind, so each card opens the class it currently
                // shows.
                Intent intent = new Intent(HealthActivity.this, HealthClassActivity.class);
                intent.putExtra("classid", classid);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() { return classItems.size(); }

        /**
         * Visibility is set during construction, so each showClassGrid call resets which of the
         * recycler and the no-data text is displayed.
         */
        public ClassAdapter(Context context, List items) {
            inflater    = LayoutInflater.from(context);
            classItems  = items;
            if (items.size() == 0) {
                getClassRecycler(HealthActivity.this).setVisibility(View.GONE);
                getNoDataText(HealthActivity.this).setVisibility(View.VISIBLE);
            } else {
                getClassRecycler(HealthActivity.this).setVisibility(View.VISIBLE);
                getNoDataText(HealthActivity.this).setVisibility(View.GONE);
            }
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView       cardView;
            AlleTextView   nameText;

            ClassViewHolder(View itemView) {
                super(itemView);
                this.cardView  = itemView.findViewById(R.id.cardview);
                this.nameText  = itemView.findViewById(R.id.nameText);
            }
        }
    }

    // ── ApiCallback + UploadResultListener 回應 ───────────────────

    @Override
    public void onResult(JSONObject para, String apiName) {
        // Error path: the message is the text after the first colon, e.g. "E01:Session expired"
        // gives "Session expired". With no colon, indexOf returns -1, so the whole text is kept.
        try {
            loadingDialog.dismiss();
            String msg = para.has("message") ? para.getString("message")
                                             : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), msg);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + para);
        // Only get_health_acc changes the screen. A missing totalcount makes optInt return 0,
        // which is then shown.
        if (apiName.equals("get_health_acc")) {
            int total = extra.optInt("totalcount");
            numberText.setText(String.valueOf(total));
        }
    }

    @Override
    public void onFailure(String apiName, String para, JSONObject extra) {
        // Failures are only logged; nothing appears on screen.
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + para + " para = " + extra);
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject para, JSONArray adata) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + adata + " extra = " + para);
        // For getNotiPosname, element 0 becomes tlPosName and element 1 becomes dirPosName;
        // further elements are ignored. An empty array changes nothing, so the next onCreate asks
        // again.
        switch (apiName) {
            case "getNotiPosname":
                if (adata.length() <= 0) break;
                for (int i = 0; i < adata.length(); i++) {
                    JSONObject item = adata.getJSONObject(i);
                    if (i == 0) HealthDataHelper.tlPosName = item.optString("pos_name", "");
                    if (i == 1) HealthDataHelper.dirPosName = item.optString("pos_name", "");
                }
                break;
        }
    }

    /**
     * Called by the navigation bar's back button.
     */
    public void goBack() { finish(); }
}
