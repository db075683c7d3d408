/*
 * Hosts the album screen, which has a top navigation bar, a three-tab strip and a container that
 * swaps among the school, class and favorite album fragments. onCreate prepares AlbumDataStore,
 * then initPage binds views, builds the bar and the tabs, and shows the tab at positionTabNow. Tab
 * changes arrive through onTabSelected, which hides the fragment held in presentFragment and adds
 * or shows the chosen one. On each resume, when the data store is available and the user's role is
 * "sch", a GET request fetches a pending count that drives the notice bar. The bar's toggle button
 * is visible only on the favorites tab and passes a layout mode to that fragment.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import data.AlbumDataStore;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.AbsentRefreshListener;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequest;
import app.core2.AccountManager;
import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumCoverApplyReviewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumSearchActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AlbumMainActivity extends BaseActivity implements AbsentRefreshListener  {

    /**
     * Keeps only the part after the last dot, so "a.b.AlbumMainActivity" becomes
     * "AlbumMainActivity". With no dot, lastIndexOf gives -1 and substring(0) keeps the whole
     * name. Because it uses getClass, a subclass logs under its own name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Raw list of JSONObject, one per tab, in display order. onTabSelected casts the entry at the
     * given position, so tab positions must index into this list.
     */
    private ArrayList tabItems;
    /**
     * Set in initPage. onResume reads its role to decide whether to fetch the pending count.
     */
    private UserInfo user;
    private LinearLayout ll_noti;
    private AlleTextView tv_noti;
    private ProgressDialog progressDialog;
    private AppGlobals globals;
    /**
     * Right-side toggle button. Its tag, "waterfall" or "column", records the current mode, and
     * toggleViewMode reads it.
     */
    private ImageView tv_rightLogImg;

    //Fragment
    private SchoolAlbumMainFragment rAlbumFragment;
    /**
     * The three tab fragments are created once in initPage and reused on every tab switch. A tab
     * left behind is only hidden, so its state stays.
     */
    private ClassAlbumMainFragment rClassAlbumFragment;
    private FavoriteAlbumMainFragment favoriteAlbumMainFragment;
    private TabFragment tabFragment;
    /**
     * Index into tabItems of the current tab. It starts at 0, the first title, and onTabSelected
     * updates it.
     */
    private int positionTabNow = 0;
    /**
     * This starts as an empty placeholder, so the first onTabSelected hands the transaction a
     * non-null previous fragment.
     */
    private Fragment presentFragment = new Fragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_main);

        // Runs before initPage because setupTopBar reads AlbumDataStore.title and onResume checks
        // isAvailable.
        AlbumDataStore.init(this);

        initPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user returns from another screen, such as the review screen,
        // so the count refreshes each time. Calling equals on the literal keeps a null role from
        // throwing.
        if(AlbumDataStore.isAvailable() && "sch".equals(user.getRole())) {
            requestBlockCount();
        }
    }

    private void initPage() {
        try {
            globals     = AppGlobals.getInstance();
            user        = AccountManager.getInstance().getCurrentUser();

            rAlbumFragment           = SchoolAlbumMainFragment.newInstance();
            rClassAlbumFragment      = ClassAlbumMainFragment.newInstance();
            favoriteAlbumMainFragment = FavoriteAlbumMainFragment.newInstance();

            // The order matters. viewBind must come before setEvent, which uses ll_noti.
            // setupTopBar creates tv_rightLogImg and setupTabs fills tabItems, and onTabSelected uses
            // both.
            viewBind();
            setEvent();
            setupTopBar();
            setupTabs(positionTabNow);
            onTabSelected(positionTabNow);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* =========================================================
     * View binding
     * ========================================================= */

    private void viewBind() {
        ll_noti          = findViewById(R.id.applyNoticeLayout);
        tv_noti          = findViewById(R.id.noticeText);
    }

    private void setEvent() {
        // 頂部申請通知條被點選
        ll_noti.setOnClickListener(this::onApplyNoticeClick);
    }

    private void onApplyNoticeClick(View v) {
        // The tap is dropped when globals.isRapidTap() is true. openSearch uses the same guard.
        if (globals.isRapidTap()) return;
        Intent intent = new Intent(this, AlbumCoverApplyReviewActivity.class);
        startActivity(intent);
    }

    /* =========================================================
     * Click – Left area
     * ========================================================= */

    private void onBackClick(View v) {
        closeActivity();
    }

    /* =========================================================
     * Click – Right area
     * ========================================================= */

    /** 切換瀑布流 / 欄位檢示的 tag 記錄*/
    private void onViewToggleClick(View v) {
        toggleViewMode();
    }

    /** 搜尋按鈕 */
    private void onSearchClick(View v) {
        openSearch();
    }

    /* =========================================================
     * Navigation Bar – top area
     * ========================================================= */

    private void setupTopBar() {
        // size sets the width and height of both right buttons. The back button gets null sizes.
        // The two margins go to setRightView.
        float size = getResources().getDimension(R.dimen.pic_size);
        float margin_plus_half = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        float margin_tripe = ViewStyler.with(this).getDimen(R.dimen.margin_triple);

        NavigationBar bar = NavigationBar.newInstance();

        // 左側：返回按鈕
        ImageView btn_back = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClick);

        // 右側：欄位/瀑布流切換按鈕 + 搜尋按鈕
        tv_rightLogImg = NavigationBar.createButton(this, R.drawable.icon_album_photo_waterfall_type, size, size, Color.WHITE, this::onViewToggleClick);
        tv_rightLogImg.setTag("waterfall");
        tv_rightLogImg.setVisibility(View.GONE);

        ImageView btn_search = NavigationBar.createButton(this, R.drawable.icon_search1, size, size, Color.WHITE, this::onSearchClick);
        btn_search.setId(R.id.searchBtn);

        bar.setLeftView(btn_back);           // 左側
        bar.setRightView(btn_search, margin_plus_half);  // 右側第一個
        bar.setRightView(tv_rightLogImg, margin_tripe);  // 右側第二個

        bar.setTitle(AlbumDataStore.title);

        // 尚未有舊的就新增，否則取代舊的
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment old_alfrag = manager.findFragmentById(R.id.modeltopLayout);
        if (old_alfrag == null) {
            transaction.add(R.id.modeltopLayout, bar);
            // commitAllowingStateLoss lets the transaction proceed even after the activity has
            // saved its state. The cost is that the change may not survive a restore.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, bar);
            transaction.commitAllowingStateLoss();
        }
    }

    /* =========================================================
     * pull BlockCount for cover
     * ========================================================= */

    private void requestBlockCount() {
        try {
            // The dialog goes up before the request. Each callback takes it down, and onSuccess
            // does so in a finally block, so a parse failure still dismisses it.
            showPrgDialog(getString(R.string.loading));
            // The GET request carries an empty payload.
            JSONObject params = new JSONObject();
            // The path template, with its {router} and {auth} placeholders, goes through
            // AlbumDataStore.resolvePath before use.
            String apiPath = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album001_01/r/form1_body1_blockCount");
            new ApiRequest(globals.getTargetUrlBase(), apiPath)
                    .setPayload(params)
                    .setAccessToken(globals.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray dataAry, JSONObject json) {
                            AppLog.debug("API_SUCCESS","form1_body1_blockCount = " + dataAry.toString());
                            try {
                                updateBlockNotice(dataAry);
                            } catch (Exception e){
                                e.printStackTrace();
                            } finally {
                                hidePrgDialog();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            AppLog.debug("API_FAIL","form1_body1_blockCount = " + error);
                            hidePrgDialog();
                            // Hides the bar so that a count from an earlier resume is not left
                            // showing. The error text then appears in a styled dialog.
                            ll_noti.setVisibility(View.GONE);
                            StyledDialogBuilder.with(AlbumMainActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateBlockNotice(JSONArray dataAry) {
        try {
            // A null or empty result hides the bar instead of leaving an old count visible.
            if (dataAry == null || dataAry.length() <= 0) {
                ll_noti.setVisibility(View.GONE);
                return;
            }
            // If the "blockCount" key is missing, the default "0" hides the bar. If the first
            // element is not an object, optJSONObject returns null, and the resulting exception is
            // caught below, so visibility stays unchanged.
            String blockCount = dataAry.optJSONObject(0).optString("blockCount", "0");
            // This compares strings, not numbers. The bar is shown only when the count sorts after
            // "0". Otherwise the bar is hidden.
            if (blockCount.compareTo("0") > 0) {
                ll_noti.setVisibility(View.VISIBLE);
                // Inserts the raw string, so "5" gives the text with 5 before the final character.
                tv_noti.setText("肖像權申請遮蔽，待審核共" + blockCount + "筆");
            } else {
                ll_noti.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* =========================================================
     * Business methods
     * ========================================================= */

    public void openSearch() {
        if (globals.isRapidTap()){
            return;
        }
        Intent intent = new Intent(this, AlbumSearchActivity.class);
        startActivity(intent);
    }

    /** 切換瀑布流 / 欄位檢示的 UI icon 跟 tag 記錄*/
    public void toggleViewMode() {
        // setupTopBar starts the tag at "waterfall", so the first tap switches to column and
        // passes 0. The next tap switches back and passes 1.
        if ("waterfall".equals(tv_rightLogImg.getTag())) {
            tv_rightLogImg.setTag("column");
            tv_rightLogImg.setImageResource(R.drawable.icon_album_photo_column_type);
            // 我的最愛 Fragment 執行切換自己的 UI
            favoriteAlbumMainFragment.setLayoutMode(0);
        } else {
            tv_rightLogImg.setTag("waterfall");
            tv_rightLogImg.setImageResource(R.drawable.icon_album_photo_waterfall_type);
            favoriteAlbumMainFragment.setLayoutMode(1);
        }
    }

    public void setupTabs(int position) {
        // Rebuilds the tab list on every call. Each JSONObject goes to TabFragment as its JSON
        // string, along with the selected position and the tab count.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment o_tabfrag = fm.findFragmentById(R.id.frameLayout_tab);
        String[] tabItemsString;

        tabItems = buildTabItems();
        tabItemsString = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            tabItemsString[i] = tabItems.get(i).toString();
        }

        tabFragment = TabFragment.newInstance(tabItemsString, position, tabItemsString.length, 23);

        // If the container is empty the tab fragment is added, otherwise the old one is replaced,
        // the same pattern as the top bar.
        if (o_tabfrag == null) {
            ft.add(R.id.frameLayout_tab, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.frameLayout_tab, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onTabSelected(int position) {
        // Recorded first so that positionTabNow tracks the selection even if a later step fails.
        positionTabNow = position;
        JSONObject c_item;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft  = fm.beginTransaction();

        fm.findFragmentById(R.id.containerLayout);       // 保留，無操作
        Fragment frag = new Fragment();      // 預設空的，switch 會替換
        Bundle bundle = new Bundle();
        // Every tab fragment gets the activity's launch extras as its arguments. Without extras,
        // an empty Bundle is used.
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        }
        c_item = (JSONObject) tabItems.get(position);

        // 無論哪個 Tab，都隱藏瀑布流 switch，只在特定 Tab show
        tv_rightLogImg.setVisibility(View.GONE);

        // Each title made by buildTabItems matches exactly one case, so frag is replaced by one of
        // the three stored fragments.
        switch (c_item.optString("name")) {
            case "校園相簿":
                frag = rAlbumFragment;
                break;
            case "班級相簿":
                frag = rClassAlbumFragment;
                break;
            case "我的最愛":
                frag = favoriteAlbumMainFragment;
                tv_rightLogImg.setVisibility(View.VISIBLE);
                break;
        }

        AppLog.debug(logTag, "Bundle = " + bundle);
        frag.setArguments(bundle);
        ft.hide(presentFragment);

        // On the first visit the fragment is added to the container. On later visits onResume is
        // called by hand before show, so the fragment's resume code runs again on each return to
        // its tab.
        if (!frag.isAdded()) {
            ft.add(R.id.containerLayout, frag);
        } else {
            frag.onResume();
            ft.show(frag);
        }

        // Remembered so that the next selection knows which fragment to hide.
        presentFragment = frag;
        ft.commit();
    }

    /**
     * Also assigns the tabItems field directly, so the caller's assignment stores the same list.
     */
    private ArrayList buildTabItems() {
        tabItems = new ArrayList();
        // The titles double as the keys that onTabSelected switches on. The icons pair with the
        // titles by index.
        String[] tabTitle = {"校園相簿", "班級相簿", "我的最愛"};
        // Must have the same length as tabTitle, since the loop reads both arrays at index i.
        int[] imgId = {R.drawable.icon_album_school, R.drawable.icon_album_class, R.drawable.icon_album_favorite};

        for (int i = 0; i < tabTitle.length; i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                //name
                jsonObject.put("name", tabTitle[i]);
                //logo
                jsonObject.put("icon", imgId[i]);
                //select color
                jsonObject.put("select_text_color", "#7B7CA6");
                jsonObject.put("select_underbar_color", "#7B7CA6");
                jsonObject.put("select_background_color", "#F6F8F9");
                //unselect color
                jsonObject.put("unselect_text_color", "#7E7D7F");
                jsonObject.put("unselect_underbar_color", "#E8EAEB");
                jsonObject.put("unselect_background_color", "#E8EAEB");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(jsonObject);
        }
        return tabItems;
    }

    /* =========================================================
     * Dialogs
     * ========================================================= */

    private ProgressDialog getPrgDialog() {
        // Created lazily and reused, so show and hide always work on the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        return progressDialog;
    }

    private void showPrgDialog(String msg) {
        ProgressDialog prgDialog = getPrgDialog();
        // When the dialog is already showing, nothing changes, including its message. It cannot be
        // cancelled, so it stays until a callback hides it.
        if (!prgDialog.isShowing()) {
            prgDialog.setCancelable(false);
            prgDialog.setMessage(msg);
            prgDialog.show();
        }
    }

    private void hidePrgDialog() {
        // The null check lets hidePrgDialog run before any dialog was ever created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


}
