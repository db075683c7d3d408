/*
 * Shows a homepage screen built around subscribed message channels and issues: a paged list of the
 * user's subscription messages, a paged list of all channels, an unpaged list of issues, an ad
 * banner, pending-approval counters and a dialog for managing subscriptions. Each request method
 * builds a JSON body and sends it through ApiRequest3 with this fragment as the callback, and
 * onSuccess2 routes each reply by its api name into shared fields (subscribeList, channelList,
 * issueList, subscribeData) before refreshing the matching list. listType, currentPage and the
 * saved per-tab pages decide which list is requested and shown, so switchTab must set them before
 * a list request for a new tab is made. The three adapters read currentList or dialogList
 * directly, and a subscribe toggle from either one sends the row index that the reply later uses
 * to flip that row's subscribe flag.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.feature.FeatureFlags;
import app.listener.ApiCallback;
import app.qualatro.QualaTroUtil;
import app.ui.DensityUtil;
import app.ui.ViewStyler;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Acts as the ApiCallback for every request it sends, so onSuccess2 and onFailure receive replies
 * for all of its api names and tell them apart only by apiName.
 */
public class AppChannelFragment extends Fragment implements ApiCallback {
    private LinearLayout rootLayout;

    private RecyclerView channelRecycler;

    private LinearLayout nodataLayout;

    private LinearLayout regLayout;

    private AlleTextView allBtn;


    private AlleTextView regBtn;

    private LinearLayout searchBtn;

    private LinearLayout searchBtn2;


    private LinearLayout pageLayout;

    private AlleTextView pageText;

    private ImageView leftPageBtn;

    private ImageView rightPageBtn;

    private LinearLayout subscribeLayout;

    private AlleTextView subscribeText;

    private AlleTextView subscribeBtn;

    private AlleTextView applyCountText;

    private AlleTextView reviewCountText;

    private LinearLayout bannerBgView;

    private Banner banner;

    /**
     * Extra bottom margin for the root layout, applied in bindViews only when positive, so
     * setBannerBottomMargin has an effect only if it is called before onCreateView runs.
     */
    private int bannerBottomMargin = 0;

    public void setBannerBottomMargin(int margin) {
        this.bannerBottomMargin = margin;
    }

    /**
     * One shared progress dialog for all requests; the list and count requests show it only if it
     * is not already showing, and the first success or failure reply of any kind dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Adapter for the subscribe-management dialog; it reads dialogList, not currentList.
     */
    private ChannelAdapter channelAdapter;

    /**
     * Launcher registered in onAttach; its callback reloads data after the detail activity returns
     * RESULT_OK.
     */
    private ActivityResultLauncher resultLauncher;

    /**
     * Tab strip fragment created by showTabFragment; it stays null when the feature-flag layout in
     * onCreateView skips the tabs, so code that uses it must only run on the tab path.
     */
    private FunctionTag functionTag;

    private AppCompatActivity activity;

    private final String[] tabNames = {"#442e81", "#e79d50", "#15bc89", "#831e98", "#268bd5"};

    /**
     * Last reply of the getSubscribe request (one page of subscription messages), copied into
     * currentList by showSubscribeList.
     */
    private JSONArray subscribeList = new JSONArray();
    /**
     * Last reply of the getchannel request (one page of all channels), copied into currentList by
     * showChannelList.
     */
    private JSONArray channelList = new JSONArray();
    /**
     * Last reply of the getissue request, copied into currentList by showIssueList; issues have no
     * paging.
     */
    private JSONArray issueList = new JSONArray();
    private JSONArray tagList = new JSONArray();

    /**
     * Rows shown in the main recycler by whichever adapter is set on it; rebuilt as a new list on
     * every refresh or tab switch, and indexed by position in click handlers and subscribe
     * replies.
     */
    private List currentList = new ArrayList();
    /**
     * Rows shown in the subscribe-management dialog, filtered from subscribeData to either
     * subscribed channels or subscribed issues.
     */
    private List dialogList = new ArrayList();

    /**
     * Current main list, one of "subscribe", "channel" or "issue" as set by switchTab; it picks
     * which request reloads the list and whether a reply's page_control is applied.
     */
    private String listType = "subscribe";

    /**
     * Index of the selected tab, 0 subscribe, 1 channel, 2 issue, matching the order of
     * buildTagList.
     */
    private int tabIndex = 0;

    private UserInfo userInfo;

    private MsgAdapter msgAdapter;

    private ListAdapter listAdapter;

    private RecyclerView dialogRecycler;

    private AlertDialog subscribeDialog;

    /**
     * Banner link saved when an ad with a link token is tapped, so handleSsoResponse can build the
     * target address when the SSO reply carries only a uuid.
     */
    private String linkUrl = "";

    /**
     * Set by the adapter whose subscribe button was tapped; true makes the insertSubscribe or
     * updateSubscribe reply flip the row in dialogList, false makes it flip the row in
     * currentList.
     */
    private boolean fromDialog = false;

    /**
     * While true, a getSubscribeChannelandIssue reply refreshes the dialog with subscribed
     * channels; cleared when the dialog closes so late replies change nothing.
     */
    private boolean showingChannelDialog = false;

    /**
     * While true (and the channel flag is false), a getSubscribeChannelandIssue reply refreshes
     * the dialog with subscribed issues.
     */
    private boolean showingIssueDialog = false;

    private AlleTextView emptyText;

    private Context context;

    //分頁
    private final int pageSize = 10;

    /**
     * Page last viewed on the channel tab, saved by switchTab when leaving it and restored when
     * coming back.
     */
    private int channelPage = 1;

    /**
     * Page last viewed on the subscribe tab; requestSubscribeList sends it instead of currentPage
     * when another tab is active.
     */
    private int subscribePage = 1;

    /**
     * Page count from the last page_control reply; updatePageControls lifts it to at least 1 and
     * the page-jump dialog clamps input to it.
     */
    private int totalPage = 1;

    /**
     * Page shown on the active paged tab; changed by the arrows and the jump dialog before the
     * request, and overwritten by the reply's get_page.
     */
    private int currentPage = 1;

    public AppChannelFragment() {
        // Required empty public constructor
    }

    public static AppChannelFragment newInstance() {
        AppChannelFragment fragment = new AppChannelFragment();
        return fragment;
    }

    /**
     * Registers the result callback; the returned launcher is stored in resultLauncher by
     * onAttach.
     */
    private ActivityResultLauncher createResultLauncher() {
        return registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleResult(result);
                }

                public void handleResult(ActivityResult result) {
                    AppLog.debug("AppChannelFragment", "ActivityResult = " + result.getResultCode());
                    Intent resultData = result.getData();
                    // Results without data or without an explicit component carry no activity name
                    // to switch on, so they are ignored.
                    if (resultData == null || resultData.getComponent() == null) {
                        return;
                    }
                    String className = resultData.getComponent().getClassName();
                    // Keeps the text after the last dot: "a.b.AppChannelDetailActivity" gives
                    // "AppChannelDetailActivity"; with no dot, lastIndexOf is -1 and the whole
                    // name is kept.
                    String simpleClassName = className.substring(className.lastIndexOf(".") + 1, className.length());
                    AppLog.debug("AppChannelFragment", "simpleClassName = " + simpleClassName);
                    switch (simpleClassName) {
                        //頻道詳細
                        case "AppChannelDetailActivity":
                            //重刷
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // Both the unread counts and the subscription page are reloaded
                                // because a detail screen that returned RESULT_OK may have changed
                                // read state or subscriptions.
                                requestUnreadCount();
                                requestSubscribeList();
                            }
                            break;
                    }
                }


            });
    }

    /**
     * 綁定頁籤fragment
     */
    private void showTabFragment(int selectedIndex) {
        // Builds a fresh tab fragment each call, adding it when the container is empty and
        // replacing the old one otherwise; functionTag always points at the newest one.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //如果沒有頁籤fragment, 建立fragment
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);
        if (fragment == null) {
            fragment = FunctionTag.newInstance(buildTagList(), selectedIndex);
            functionTag = (FunctionTag) fragment;
            transaction.add(R.id.modeltabLayout, (FunctionTag) fragment);
            transaction.commit();
        } else {
            fragment = FunctionTag.newInstance(buildTagList(), selectedIndex);
            functionTag = (FunctionTag) fragment;
            transaction.replace(R.id.modeltabLayout, (FunctionTag) fragment);
            transaction.commit();
        }
    }

    /**
     * 產生頁籤資料
     */
    private JSONArray buildTagList() {
        // tagList is rebuilt from scratch each call, so repeated calls never accumulate duplicate
        // tabs; the three titles stay in the index order switchTab expects.
        tagList = new JSONArray();
        String[] tabList = {"我的訊息", "所有頻道", "所有議題"};

        for (int i = 0; i < 3; i++) {
            String title = tabList[i];
            JSONObject tabData = new JSONObject();
            try {
                tabData.put("tagName", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagList.put(tabData);
        }
        return tagList;
    }

    /**
     * 開啟跳頁視窗
     */
    private void showPageJumpDialog() {
        // Shows a page-number prompt titled with the range 1 to totalPage and prefilled with
        // currentPage.
        AlertDialog dialog = null;
        View dialogContentView = LayoutInflater.from(activity).inflate(R.layout.dialog_edupmp_change_page, null);

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(dialogContentView);

        TextView titleText = dialogContentView.findViewById(R.id.titleText);
        EditText pageEdit = dialogContentView.findViewById(R.id.pageEdit);
        TextView cancelBtn = dialogContentView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = dialogContentView.findViewById(R.id.confirmBtn);

        titleText.setText(String.format("請輸入您要前往的頁數(1 ~ %d)", totalPage));
        pageEdit.setText(String.valueOf(currentPage));

        Dialog finalDialog = dialog;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = pageEdit.getText().toString();
                //是否有輸入
                if (number.isEmpty()) {
                    Toast.makeText(activity, "請輸入頁數", Toast.LENGTH_LONG).show();
                    return;
                }
                //是否與當前相同
                if (String.valueOf(currentPage).equals(number)) {
                    finalDialog.dismiss();
                    return;
                }
                //超出頁數上限
                currentPage = Integer.parseInt(number);
                if (currentPage > totalPage) {
                    currentPage = totalPage;
                }
                //低於最小下限
                if (currentPage < 1) {
                    currentPage = 1;
                }
                // Only the subscribe and channel tabs are paged, so the issue tab sends no request
                // here.
                switch (listType) {
                    case "subscribe":
                        requestSubscribeList();
                        break;
                    case "channel":
                        requestChannelList();
                        break;
                }
                String page = String.format("第 %d 頁", currentPage);
                pageText.setText(page);
                finalDialog.dismiss();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });

        dialog.show();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // context and activity are taken here, before onCreateView, because the adapters and the
        // progress dialog created below need them.
        this.context = context;
        activity = (AppCompatActivity) context;
        // The user read here decides tourist handling in every request method and in
        // showSubscribeList.
        userInfo = AccountManager.getInstance(context).getCurrentUser();

        progressDialog = new ProgressDialog(this.context);

        channelAdapter = new ChannelAdapter(activity);
        msgAdapter = new MsgAdapter(this.context);
        listAdapter = new ListAdapter(this.context);

        // Registering during attachment keeps the call ahead of the fragment being created, which
        // the Activity Result API requires for registerForActivityResult.
        resultLauncher = createResultLauncher();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("AppChannelFragment", "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        // 732 is the code used for the search screen and the channel list screens, so any of them
        // returning reloads the current list; 779 comes from the apply screen and 780 from the
        // review screen, and each reloads only its own counter.
        if (requestCode == 732) {
            reloadCurrentList();
        } else if (requestCode == 779) {
            requestApplyList();
        } else if (requestCode == 780) {
            requestApproveList();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug("AppChannelFragment", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para.toString(4));
        AppLog.debug("AppChannelFragment", "ApiName = " + apiName + " returnCode = " + returnCode + " extra = " + extra);


        // Any successful reply closes the shared progress dialog, even if other requests started
        // with it are still pending.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (apiName) {
            case "getUnreadCount": {
                //更新功能鍵未讀訊息數量
                HomepageActivity.instance.updateUnreadCount(extra);
                break;
            }
            //取得訂閱清單
            case "getSubscribe": {
                // The header counts come from extra, not from the page of rows, so they cover all
                // subscriptions regardless of page.
                String text = String.format("已訂閱 %d 個頻道 %d 個議題", extra.optInt("channel_count"), extra.optInt("issue_count"));
                subscribeText.setText(text);

                subscribeList = para;

                //分頁
                if (extra.has("page_control") && listType.equals("subscribe")) {
                    pageLayout.setVisibility(View.VISIBLE);
                    JSONObject pageObject = extra.optJSONObject("page_control");
                    currentPage = pageObject.optInt("get_page", 1);
                    totalPage = pageObject.optInt("total_page", 1);
                    updatePageControls();
                }

                refreshCurrentList();

                break;
            }
            //取得訂閱頻道和議題清單
            case "getSubscribeChannelandIssue": {
                // The full subscription set is kept so the dialog can switch between channels and
                // issues by filtering it again.
                subscribeData = para;
                //管理頻道和議題訂閱
                if (showingChannelDialog) {
                    refreshChannelDialog();
                } else if (showingIssueDialog) {
                    refreshIssueDialog();
                }
                break;
            }
            //訂閱
            case "insertSubscribe":
            case "updateSubscribe": {
                // The row is toggled only when the first result object has value 1; returnCode
                // carries back the row position passed to insertSubscribe or updateSubscribe, so a
                // reply for position "3" flips row 3 of dialogList or currentList depending on
                // fromDialog.
                if (para.length() > 0 && para.optJSONObject(0).optInt("value") == 1) {
                    if (fromDialog) {
                        JSONObject data = (JSONObject) dialogList.get(Integer.valueOf(returnCode));
                        AppLog.debug("AppChannelFragment", "dialogList_data = " + data.optBoolean("subscribe"));
                        if (data.optBoolean("subscribe")) {
                            data.put("subscribe", false);
                        } else {
                            data.put("subscribe", true);
                        }
                        // Both branches flip the local flag instead of refetching; the dialog path
                        // refreshes only the dialog adapter and the list path only msgAdapter.
                        channelAdapter.notifyDataSetChanged();
                    } else {
                        JSONObject data = (JSONObject) currentList.get(Integer.valueOf(returnCode));
                        AppLog.debug("AppChannelFragment", "list_data = " + data.optBoolean("subscribe"));
                        if (data.optBoolean("subscribe")) {
                            data.put("subscribe", false);
                        } else {
                            data.put("subscribe", true);
                        }
                        msgAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            //取得待審核/待審閱數量
            case "getManager": {
                updateApplyCount(extra);
                break;
            }
            //取得待審閱清單
            case "post_getEduAnnpush": {
                updateApproveCount(para, extra);
                break;
            }
            //取得所有頻道列表
            case "getchannel": {
                // As with getSubscribe, paging is applied only when the channel tab is still
                // active.
                channelList = para;
                if (extra.has("page_control") && listType.equals("channel")) {
                    pageLayout.setVisibility(View.VISIBLE);
                    JSONObject pageObject = extra.optJSONObject("page_control");
                    currentPage = pageObject.optInt("get_page", 1);
                    totalPage = pageObject.optInt("total_page", 1);
                    updatePageControls();
                }
                refreshCurrentList();
                break;
            }
            //取得所有議題清單
            case "getissue": {
                // Issue replies carry no paging handling, so pageLayout stays hidden on that tab.
                issueList = para;
                refreshCurrentList();
                break;
            }
            //取得單一登入憑證
            case "getSSOToken": {
                handleSsoResponse(para, extra);
                break;
            }
            //廣告
            case "getAppChannelAD": {
                setupBanner(para);
                break;
            }
        }
    }

    private void bindViews(View view) {
        channelRecycler = view.findViewById(R.id.recyclerView);
        nodataLayout = view.findViewById(R.id.nodataLayout);
        regLayout = view.findViewById(R.id.regLayout);


        allBtn = view.findViewById(R.id.allBtn);


        regBtn = view.findViewById(R.id.regBtn);
        searchBtn = view.findViewById(R.id.searchBtn);
        searchBtn2 = view.findViewById(R.id.searchBtn2);


        pageLayout = view.findViewById(R.id.pageLayout);
        pageText = view.findViewById(R.id.pageText);
        leftPageBtn = view.findViewById(R.id.leftPageBtn);
        rightPageBtn = view.findViewById(R.id.rightPageBtn);

        subscribeLayout = view.findViewById(R.id.subscribeLayout);
        subscribeText = view.findViewById(R.id.subscribeText);
        subscribeBtn = view.findViewById(R.id.subscribeBtn);
        applyCountText = view.findViewById(R.id.applyCountText);


        reviewCountText = view.findViewById(R.id.reviewCountText);

        bannerBgView = view.findViewById(R.id.bannerBgView);
        banner = view.findViewById(R.id.banner);

        this.rootLayout = view.findViewById(R.id.layout);
        // The cast assumes the root layout sits in a FrameLayout; the margin is applied only when
        // setBannerBottomMargin gave a positive value.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        if (bannerBottomMargin > 0) {
            layoutParams.bottomMargin = bannerBottomMargin;
        }
    }

    private void bindListeners() {
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the tab strip and switching the list are separate steps, so both are
                // called to keep the highlighted tab and the shown list in step.
                functionTag.selectTab(1);
                switchTab(1);
            }
        });

        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRapidTap guards the buttons that open screens or dialogs so a double tap does
                // not open them twice.
                if (AppGlobals.getInstance().isRapidTap()) return;
                Intent intent = new Intent(activity, AccountLoginActivity.class);
                intent.putExtra("from_homepage", true);
                startActivity(intent);
            }
        });

        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobals.getInstance().isRapidTap()) return;
                showSubscribeDialog();
            }
        });

        applyCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobals.getInstance().isRapidTap()) return;
                Intent apply_act = new Intent(activity, AppChannelApplyActivity.class);
                // The request codes 779, 732 and 780 used here are what onActivityResult maps to
                // the apply counter, a list reload and the review counter.
                startActivityForResult(apply_act, 779);
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobals.getInstance().isRapidTap()) return;
                Intent search_act = new Intent(activity, AppChannelSearchActivity.class);
                startActivityForResult(search_act, 732);
            }
        });

        searchBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second search button, shown only in the feature-flag layout, simply forwards
                // to the first so both share one handler.
                searchBtn.performClick();
            }
        });

        reviewCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobals.getInstance().isRapidTap()) return;
                Intent review_act = new Intent(activity, AppChannelReviewActivity.class);
                startActivityForResult(review_act, 780);
            }
        });

        rightPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward only when another page exists; the label is updated at
                // once and the reply's get_page then overwrites currentPage.
                if (totalPage > currentPage) {
                    currentPage += 1;
                    switch (listType) {
                        case "subscribe":
                            requestSubscribeList();
                            break;
                        case "channel":
                            requestChannelList();
                            break;
                    }
                    String page = String.format("第 %d 頁", currentPage);
                    pageText.setText(page);
                }
            }
        });

        leftPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back only above page 1; like the forward arrow it requests only
                // on the paged tabs.
                if (currentPage > 1) {
                    currentPage -= 1;
                    switch (listType) {
                        case "subscribe":
                            requestSubscribeList();
                            break;
                        case "channel":
                            requestChannelList();
                            break;
                    }
                    String page = String.format("第 %d 頁", currentPage);
                    pageText.setText(page);
                }
            }
        });

        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageJumpDialog();
            }
        });
    }

    private void updatePageControls() {
        // A total of 0 or less is treated as one page and both arrows hide; otherwise, with
        // totalPage 5, page 5 hides only the right arrow and page 1 hides only the left.
        if (totalPage <= 1) {
            totalPage = 1;
            rightPageBtn.setVisibility(View.INVISIBLE);
            leftPageBtn.setVisibility(View.INVISIBLE);
        } else {
            rightPageBtn.setVisibility(currentPage == totalPage ? View.INVISIBLE : View.VISIBLE);
            leftPageBtn.setVisibility(currentPage == 1 ? View.INVISIBLE : View.VISIBLE);
        }
        pageText.setText(String.format("第 %d 頁", currentPage));
    }

    private void showSubscribeDialog() {
        View dialogContentView = LayoutInflater.from(activity).inflate(R.layout.dialog_ann_sub, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogContentView);
        // The dialog is shown before its views are looked up and its listeners set; the later
        // performClick still fires the first request while it is showing.
        subscribeDialog = builder.create();
        subscribeDialog.show();

        ImageView closeBtn = dialogContentView.findViewById(R.id.closeBtn);
        AlleTextView channelBtn = dialogContentView.findViewById(R.id.channelBtn);
        AlleTextView issueBtn = dialogContentView.findViewById(R.id.issueBtn);
        emptyText = dialogContentView.findViewById(R.id.tv_nodata);
        //顯示訂閱頻道
        dialogRecycler = dialogContentView.findViewById(R.id.recyclerView);
        dialogRecycler.setVisibility(View.GONE);
        // The empty message is given the screen height as minimum so it fills the dialog while no
        // rows are shown.
        emptyText.setMinHeight(AppGlobals.getInstance().getScreenHeight());

        dialogRecycler.setLayoutManager(new LinearLayoutManager(activity));
        dialogRecycler.setAdapter(channelAdapter);

        //顯示頻道
        channelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingChannelDialog = true;
                showingIssueDialog = false;
                channelBtn.setSelected(true);
                channelBtn.setTextColor(Color.parseColor("#6e71a8"));
                issueBtn.setSelected(false);
                issueBtn.setTextColor(Color.parseColor("#616161"));
                requestSubscribeChannelAndIssue();
            }
        });
        //顯示議題
        issueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingChannelDialog = false;
                showingIssueDialog = true;
                issueBtn.setSelected(true);
                issueBtn.setTextColor(Color.parseColor("#6e71a8"));
                channelBtn.setSelected(false);
                channelBtn.setTextColor(Color.parseColor("#616161"));
                requestSubscribeChannelAndIssue();
            }
        });
        //預設顯示訂閱頻道
        channelBtn.performClick();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeDialog.dismiss();
            }
        });

        // Closing the dialog clears both flags so late replies do not touch it, and reloads the
        // main list because subscriptions may have changed inside.
        subscribeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showingChannelDialog = false;
                showingIssueDialog = false;
                reloadCurrentList();
            }
        });

        subscribeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog takes 85 percent of each screen dimension, for example a 1080 by 2000 screen
        // gives 918 by 1700.
        subscribeDialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), (int) (AppGlobals.getInstance().getScreenHeight() * 0.85));
    }

    private void refreshChannelDialog() {
        //頻道dialog
        if (subscribeDialog != null && subscribeDialog.isShowing()) {
            AppLog.debug("AppChannelFragment", "subsribeChannelEvent");
            emptyText.setText("目前尚未訂閱任何頻道哦！");
            dialogList = new ArrayList();
            for (int i = 0; i < subscribeData.length(); i++) {
                try {
                    JSONObject object = subscribeData.getJSONObject(i);
                    String type = object.optString("type");
                    boolean status = object.optBoolean("subscribe");
                    // Keeps only entries of type "channel" whose subscribe flag is true; a
                    // malformed entry is skipped without stopping the loop.
                    if ("channel".equals(type) && status) {
                        dialogList.add(subscribeData.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            channelAdapter.refreshDialogList();
        }
    }

    private void refreshIssueDialog() {
        //議題dialog
        if (subscribeDialog != null && subscribeDialog.isShowing()) {
            AppLog.debug("AppChannelFragment", "subsribeIssueEvent");
            emptyText.setText("目前尚未訂閱任何議題哦！");
            dialogList = new ArrayList();
            for (int i = 0; i < subscribeData.length(); i++) {
                try {
                    JSONObject object = subscribeData.getJSONObject(i);
                    // Issue name and logo are copied into the channel_name and channel_logo keys
                    // because ChannelAdapter binds only those keys; this changes the objects in
                    // subscribeData itself.
                    object.put("channel_name", object.opt("issue_name"));
                    object.put("channel_logo", object.opt("issue_logo"));
                    String type = object.optString("type");
                    boolean status = object.optBoolean("subscribe");
                    if ("issue".equals(type) && status) {
                        dialogList.add(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            channelAdapter.refreshDialogList();
        }
    }

    private void requestAd() {
        try {
            JSONObject para = new JSONObject();
            // The reply comes back as "getAppChannelAD" and is passed to setupBanner.
            para.put("ad_type", "0");
            para.put("ad_module", "edu_annpush");

            new ApiRequest3(this).request(
                "getAppChannelAD"
                , AppGlobals.getInstance().getTargetUrlBase()
                , "web-app_program/service/oauth_data/advertisement/select"
                , para
                , AppGlobals.getInstance().getAccessToken()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSso(String linkToken, String adUuid) {
        try {
            JSONObject para = new JSONObject();
            // The ad's link token is sent as the method and its uuid as event_uuid; the reply is
            // handled by handleSsoResponse under "getSSOToken".
            para.put("method", linkToken);
            para.put("event_uuid", adUuid);
            new ApiRequest3(this).request(
                "getSSOToken"
                , AppGlobals.getInstance().getTargetUrlBase()
                , "web-app_program/service/oauth_data/qrcode_sso/insert"
                , para
                , AppGlobals.getInstance().getAccessToken()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateApproveCount(JSONArray data, JSONObject extra) {
        // Only extra is read; the count decides whether the review notice shows, and a missing key
        // counts as 0 and hides it.
        int totalCount = extra.optInt("approve_count");

        if (totalCount > 0) {
            reviewCountText.setVisibility(View.VISIBLE);
            String text = String.format("您有 %d則訊息待審核 >", totalCount);
            reviewCountText.setText(text);
        } else {
            reviewCountText.setVisibility(View.GONE);
        }
    }

    public void updateApplyCount(JSONObject data) {
        int reviewerCount = data.optInt("reviewer_apply_count");
        int editorCount = data.optInt("editor_apply_count");

        // The notice shows when either count is positive, with the editor count first and the
        // reviewer count second.
        if (reviewerCount > 0 || editorCount > 0) {
            applyCountText.setVisibility(View.VISIBLE);
            String text = String.format("您有 %d位頻道小編 / %d位訊息審核人員 待審核 >", editorCount, reviewerCount);
            applyCountText.setText(text);
        } else {
            applyCountText.setVisibility(View.GONE);
        }
    }

    public void showIssueList() {
        // Copies issueList into a new currentList so msgAdapter sees the new rows; the
        // subscribe-only layouts are hidden because they belong to the subscribe tab.
        currentList = new ArrayList();
        for (int i = 0; i < issueList.length(); i++) {
            JSONObject object = issueList.optJSONObject(i);
            currentList.add(object);
        }
        nodataLayout.setVisibility(View.GONE);
        regLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);

        msgAdapter.notifyDataSetChanged();
        channelRecycler.smoothScrollToPosition(0);
    }

    public void refreshCurrentList() {
        // Only the three known list types are shown; any other value leaves currentList as it was.
        switch (listType) {
            case "issue":
                showIssueList();
                break;
            case "subscribe":
                showSubscribeList();
                break;
            case "channel":
                showChannelList();
                break;
        }
    }

    public void showChannelList() {
        // Builds currentList from the last channel page, hides the subscribe-tab layouts and
        // scrolls back to the top.
        currentList = new ArrayList();
        for (int i = 0; i < channelList.length(); i++) {
            JSONObject object = channelList.optJSONObject(i);
            currentList.add(object);
        }
        nodataLayout.setVisibility(View.GONE);
        regLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);

        msgAdapter.notifyDataSetChanged();
        channelRecycler.smoothScrollToPosition(0);
    }

    public void showSubscribeList() {
        currentList = new ArrayList();
        for (int i = 0; i < subscribeList.length(); i++) {
            JSONObject object = subscribeList.optJSONObject(i);
            currentList.add(object);
        }
        nodataLayout.setVisibility(View.GONE);
        regLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);

        // Tourists see the register prompt instead of the counts and empty notice; signed-in users
        // see the counts, plus the empty notice when the page has no rows.
        if (userInfo.getRole().equals("tourist")) {
            regLayout.setVisibility(View.VISIBLE);
        } else {
            if (currentList.size() < 1) {
                nodataLayout.setVisibility(View.VISIBLE);
            }
            subscribeLayout.setVisibility(View.VISIBLE);
        }

        // The subscribe tab is drawn by listAdapter, unlike the channel and issue tabs which use
        // msgAdapter.
        listAdapter.notifyDataSetChanged();

        channelRecycler.smoothScrollToPosition(0);
    }

    /**
     * 取得待審閱清單
     */
    protected void requestApproveList() {
        try {
            JSONObject para = new JSONObject();
            //執行方法
            para.put("method", "approve_list");
            // Tourists send no request, so the review notice keeps its current state.
            if (!userInfo.getRole().equals("tourist")) {
                new ApiRequest3(this).request(
                    "post_getEduAnnpush" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                    , "web-annpush/service/oauth_data/edu_annpush/select" //api網址
                    , para //參數
                    , AppGlobals.getInstance().getAccessToken()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得待審核清單
     */
    protected void requestApplyList() {
        try {
            JSONObject para = new JSONObject();
            //執行方法
            para.put("method", "apply_list");
            // The apply counter is requested only when the stored "app-annpush" value is "4";
            // otherwise nothing is sent.
            if (PrefsHelper.getInstance(context).getString("app-annpush").equals("4")) {
                new ApiRequest3(this).request(
                    "getManager" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                    , "web-annpush/service/oauth_data/manager/select" //api網址
                    , para //參數
                    , AppGlobals.getInstance().getAccessToken()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得已訂閱頻道和議題清單(頻道訊息)
     */
    protected void requestSubscribeList() {
        // Shows the shared progress dialog only when it is not already up, so overlapping requests
        // do not restart it.
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            JSONObject para = new JSONObject();
            //執行方法
            //detail 已訂閱清單
            para.put("method", "detail");
            //分頁(直接讀取上次換頁的頁數)
            para.put("page_size", 10);
            // On the subscribe tab the live page is sent; from another tab the saved subscribePage
            // is sent, for example page 2 even while the channel tab is on page 3.
            int get_page = "subscribe".equals(listType) ? currentPage : subscribePage;
            para.put("get_page", get_page);

            // Tourists get no request, so the progress dialog shown above stays up until some
            // other reply or failure closes it.
            if (!userInfo.getRole().equals("tourist")) {
                new ApiRequest3(this).request(
                    "getSubscribe" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                    , "web-annpush/service/oauth_data/subscribe/select" //api網址
                    , para //參數
                    , AppGlobals.getInstance().getAccessToken()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full subscription set from the last getSubscribeChannelandIssue reply, filtered by
     * refreshChannelDialog and refreshIssueDialog.
     */
    JSONArray subscribeData = new JSONArray();

    /**
     * 取得已訂閱頻道和議題清單(訂閱管理)
     */
    protected void requestSubscribeChannelAndIssue() {
        try {
            JSONObject para = new JSONObject();
            //執行方法
            para.put("method", "");

            new ApiRequest3(this).request(
                "getSubscribeChannelandIssue" //執行的api名稱
                , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                , "web-annpush/service/oauth_data/subscribe/select" //api網址
                , para //參數
                , AppGlobals.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得未讀數量
     */
    protected void requestUnreadCount() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            JSONObject para = new JSONObject();
            //執行方法
            //detail 已訂閱清單
            para.put("method", "detail");
            // Asks for a single row of the first page because only the counts in extra are used by
            // the getUnreadCount reply.
            para.put("page_size", 1);
            para.put("get_page", 1);

            if (!userInfo.getRole().equals("tourist")) {
                new ApiRequest3(this).request(
                    "getUnreadCount" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                    , "web-annpush/service/oauth_data/subscribe/select" //api網址
                    , para //參數
                    , AppGlobals.getInstance().getAccessToken()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得全部頻道訊息
     */
    protected void requestChannelList() {
        // The progress dialog is skipped while the subscribe dialog is open so it is not stacked
        // over it.
        if (!progressDialog.isShowing() && (subscribeDialog == null || !subscribeDialog.isShowing())) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            JSONObject para = new JSONObject();
            para.put("time_order", "1");
            para.put("return_type", "webapi");
            para.put("page_size", 10);
            // Uses the live page on the channel tab and the saved channelPage otherwise.
            int get_page = "channel".equals(listType) ? currentPage : channelPage;
            para.put("get_page", get_page);

            // 需要Encode
            String base64EncodedPara = new String(Base64.encode(para.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

            String path = "web-annpush/rest/oauth_data/channel/mylist?params=";
            path += base64EncodedPara;

            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            // Tourists send an empty body without the access token; signed-in users also send the
            // body and token, and both carry the encoded parameters in the path.
            if (userInfo.getRole().equals("tourist")) {
                //訪客
                apiRequest3.request(
                    "getchannel" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase()
                    , path
                    , new JSONObject()
                    , 0
                );
            } else {
                apiRequest3.request(
                    "getchannel" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                    , path
                    , para
                    , AppGlobals.getInstance().getAccessToken()
                    , 0
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得全部議題訊息
     */
    protected void requestIssueList() {
        if (!progressDialog.isShowing() && (subscribeDialog == null || !subscribeDialog.isShowing())) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            // Same request shape as the channel list but with no page fields, so the whole issue
            // list comes back at once.
            JSONObject para = new JSONObject();
            para.put("time_order", "1");
            para.put("return_type", "webapi");

            //需要Encode
            String base64EncodedPara = new String(Base64.encode(para.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

            String path = "web-annpush/rest/oauth_data/issue/mylist?params=";
            path += base64EncodedPara;

            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            if (userInfo.getRole().equals("tourist")) {
                //訪客
                apiRequest3.request(
                    "getissue" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase()
                    , path
                    , new JSONObject()
                    , 0
                );
            } else {
                apiRequest3.request(
                    "getissue" //執行的api名稱
                    , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                    , path
                    , para
                    , AppGlobals.getInstance().getAccessToken()
                    , 0
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 訂閱頻道和議題
     */
    protected void insertSubscribe(String uuid, String position, String sub_type) {
        try {
            JSONObject para = new JSONObject();
            //0.頻道, 1.議題
            sub_type = ("channel".equals(sub_type)) ? "0" : "1";
            para.put("sub_type", sub_type);
            para.put("sub_uuid", uuid);
            para.put("clsno", "");

            // The position string is passed with the request; onSuccess2 parses it back from
            // returnCode to find the row to flip.
            new ApiRequest3(this).request(
                "insertSubscribe" //執行的api名稱
                , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                , "web-annpush/service/oauth_data/subscribe/insert" //api網址
                , para //參數
                , AppGlobals.getInstance().getAccessToken()
                , position
                , 1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消訂閱頻道和議題
     */
    protected void updateSubscribe(String uuid, String position) {
        try {
            JSONObject para = new JSONObject();
            // Unsubscribing needs only the subscription's own uuid, which callers take from the
            // row's subscribe_uuid, not the channel uuid.
            para.put("uuid", uuid);
            new ApiRequest3(this).request(
                "updateSubscribe" //執行的api名稱
                , AppGlobals.getInstance().getTargetUrlBase() //取得TargetUrlBase
                , "web-annpush/service/oauth_data/subscribe/update" //api網址
                , para //參數
                , AppGlobals.getInstance().getAccessToken()
                , position
                , 1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSsoResponse(JSONArray para, JSONObject extra) {
        String adJump = extra.optString("url");
        String adUiid = extra.optString("uuid");
        String error = extra.optString("error");
        // A returned url wins and gets "&app=true" appended; failing that, a returned uuid is
        // added to the saved banner link as "L&uuid=U&app=true"; otherwise the error text or a
        // generic failure message is shown.
        if (!StringUtil.isBlank(adJump)) {
            adJump = String.format("%s&app=true", adJump);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adJump)));
        } else if (!StringUtil.isBlank(adUiid)) {
            adJump = String.format("%s&uuid=%s&app=true", linkUrl, adUiid);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adJump)));
        } else if (!StringUtil.isBlank(error)) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(error)
                .setPositiveButton(R.string.confirm, null)
                .show();
        } else {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage("開啟失敗")
                .setPositiveButton(R.string.confirm, null)
                .show();
        }
    }

    protected void recordAdClick(String adUuid) {
        try {
            JSONObject para = new JSONObject();
            // Sends an ad-click record with the device id, model and OS version; onSuccess2 has no
            // case for "insert_record", so its reply only logs and closes the progress dialog.
            para.put("op_code", "advertisement_click");

            JSONObject op_data = new JSONObject();
            op_data.put("uuid", adUuid);
            para.put("op_data", op_data);
            para.put("device_id", AppGlobals.getInstance().getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", AppGlobals.getInstance().getDeviceModel());
            para.put("osver", AppGlobals.getInstance().getOsVersion());

            new ApiRequest3(AppChannelFragment.this).request(
                "insert_record"
                , AppGlobals.getInstance().getTargetUrlBase()
                , "web-edu-point/service/oauth_data/record/insert"
                , para
                , AppGlobals.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ChannelAdapter extends RecyclerView.Adapter {
        class ChannelViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView subscribeText;
            ConstraintLayout layout;
            ImageView headshotPic;
            ImageView subscribePic;
            LinearLayout subscribeBtn;

            ChannelViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                subscribeText = itemView.findViewById(R.id.subscribeText);
                layout = itemView.findViewById(R.id.layout);
                headshotPic = itemView.findViewById(R.id.headshotPic);
                subscribePic = itemView.findViewById(R.id.subscribePic);
                subscribeBtn = itemView.findViewById(R.id.subscribeBtn);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A negative adapter position means the row is being removed or
                            // rebound, so the tap is ignored.
                            if (getAdapterPosition() >= 0) {
                                //開啟下一個頁面前先關閉訂閱視窗
                                if (subscribeDialog != null && subscribeDialog.isShowing()) {
                                    // The subscribe dialog is closed first, which also runs its
                                    // dismiss listener and reloads the main list before the next
                                    // screen opens.
                                    subscribeDialog.dismiss();
                                }

                                JSONObject object = (JSONObject) dialogList.get(getAdapterPosition());
                                Intent detail_list = new Intent(activity, AppChannelListActivity.class);
                                JSONObject object2 = new JSONObject(object.toString());
                                object2.remove("quick_list");
                                detail_list.putExtra("data", object.toString());

                                // Code 732 makes onActivityResult reload the current list when
                                // that screen returns.
                                startActivityForResult(detail_list, 732);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        private final LayoutInflater inflater;
        private final Context context;

        public ChannelAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Toggles between the empty message and the recycler by dialogList size and then redraws,
         * so the filter methods must fill dialogList before calling it.
         */
        public void refreshDialogList() {
            if (dialogList.size() > 0) {
                emptyText.setVisibility(View.INVISIBLE);
                dialogRecycler.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                dialogRecycler.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ChannelAdapter.ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialog_ann_sub_item, parent, false);
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChannelViewHolder itemHolder = (ChannelViewHolder) holder;
            JSONObject object = (JSONObject) dialogList.get(position);

            boolean status = object.optBoolean("subscribe");
            String schName = object.optString("channel_name");
            String logoPath = object.optString("channel_logo");
            // A forced subscription shows a crown and has its tap handler removed, so it can never
            // be toggled off from here.
            boolean is_subscribe_force = object.optBoolean("subscribe_force");

            itemHolder.titleText.setText(schName);

            // An empty logo path loads the default icon directly; otherwise the path is joined to
            // the target url base with the default icon as placeholder.
            if (logoPath.isEmpty()) {
                Glide.with(AppChannelFragment.this).load(R.drawable.icon_channel_default).into(itemHolder.headshotPic);
            } else {
                RequestBuilder<Drawable> builder1 = Glide.with(AppChannelFragment.this)
                    .load(AppGlobals.getInstance().getTargetUrlBase().concat(logoPath))
                    .placeholder(R.drawable.icon_channel_default);
                builder1.into(itemHolder.headshotPic);
            }

            if (is_subscribe_force) {
                itemHolder.subscribeText.setText("已訂閱");
                itemHolder.subscribeText.setTextColor(Color.parseColor("#2d528d"));
                itemHolder.subscribePic.setImageResource(R.drawable.icon_crown_yellow);
                itemHolder.subscribeBtn.setOnClickListener(null);
            } else {
                if (status) {
                    itemHolder.subscribeText.setText("已訂閱");
                    itemHolder.subscribeText.setTextColor(Color.parseColor("#2d528d"));
                    itemHolder.subscribePic.setImageResource(R.drawable.icon_star_yellow);
                } else {
                    itemHolder.subscribeText.setText("未訂閱");
                    itemHolder.subscribeText.setTextColor(Color.parseColor("#9b9b9b"));
                    itemHolder.subscribePic.setImageResource(R.drawable.icon_star_outline);
                }

                itemHolder.subscribeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The flag is set before the request so the reply flips this row in
                            // dialogList rather than in currentList.
                            fromDialog = true;
                            JSONObject data = (JSONObject) dialogList.get(position);
                            String sub_type = data.optString("type");
                            AppLog.debug("AppChannelFragment", "data = " + data);
                            AppLog.debug("AppChannelFragment", "sub_type = " + sub_type);
                            // Rows with no type are left alone since the subscribe type could not
                            // be chosen for them.
                            if (!StringUtil.isBlank(sub_type)) {
                                if (data.optBoolean("subscribe")) {
                                    //如果已訂閱, 執行取消訂閱
                                    updateSubscribe(data.optString("subscribe_uuid"), String.valueOf(position));
                                } else {
                                    //如果未訂閱, 執行訂閱
                                    String sub_uuid = data.optString("uuid");
                                    insertSubscribe(sub_uuid, String.valueOf(position), sub_type);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return dialogList.size();
        }
    }

    public class ListAdapter extends RecyclerView.Adapter {
        class ListViewHolder extends RecyclerView.ViewHolder {
            AlleTextView schText;

            AlleTextView titleText;

            AlleTextView issueText;

            AlleTextView dateText;

            AlleTextView channelText;

            ImageView picView;

            ConstraintLayout layout;

            LinearLayout channelLayout;

            CardView channelCardView;

            ListViewHolder(View itemView) {
                super(itemView);
                this.channelText = itemView.findViewById(R.id.channelText);
                this.titleText = itemView.findViewById(R.id.titleText);
                this.dateText = itemView.findViewById(R.id.dateText);
                this.issueText = itemView.findViewById(R.id.issueText);
                this.picView = itemView.findViewById(R.id.picView);
                this.layout = itemView.findViewById(R.id.layout);
                this.channelLayout = itemView.findViewById(R.id.channelLayout);
                this.channelCardView = itemView.findViewById(R.id.channelCardView);
                this.schText = itemView.findViewById(R.id.schText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListAdapter.this.handleClick(getAdapterPosition());
                    }
                });
            }
        }

        private final LayoutInflater inflater;
        private final Context context;

        public ListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Passes the row as a JSON string under "data" with the launcher registered in onAttach; a
         * JSON error here is rethrown unchecked rather than logged.
         */
        private void handleClick(int position) {
            if (AppGlobals.getInstance().isRapidTap()) {
                return;
            }

            JSONObject object = (JSONObject) currentList.get(position);
            JSONObject args = new JSONObject();
            try {
                args.put("data", object.toString());
                ActionLauncher.open(resultLauncher, activity, args, false, 1111);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @NonNull
        @Override
        public ListAdapter.ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
            return new ListAdapter.ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject object = (JSONObject) currentList.get(position);

            String title = object.optString("title");
            String picPath = object.optString("cover");
            // The full cover address is built up front but only used when the cover path is not
            // empty.
            String picFullPath = AppGlobals.getInstance().getTargetUrlBase().concat(picPath);
            String sdate = object.optString("sdate");
            // sdate is replaced by DateTools.timeAgo's relative form before it is shown.
            sdate = DateTools.timeAgo(sdate, 3);
            String channelName = object.optString("channel_name");
            String issueName = object.optString("issue_name");

            ListViewHolder itemHolder = (ListViewHolder) holder;

            if (listType.equals("ann")) {
                itemHolder.channelLayout.setVisibility(View.GONE);
            }

            itemHolder.schText.setText(channelName);
            itemHolder.titleText.setText(title);
            itemHolder.dateText.setText(sdate);
            itemHolder.issueText.setText(issueName);

            // With no cover image the channel logo is shown instead, both joined to the target url
            // base.
            if (picPath.isEmpty()) {
                String channelLogo = object.optString("channel_logo");
                channelLogo = AppGlobals.getInstance().getTargetUrlBase().concat(channelLogo);

                RequestBuilder<Drawable> builder1 = Glide.with(context)
                    .load(channelLogo)
                    .placeholder(R.drawable.icon_channel_default);
                builder1.into(itemHolder.picView);
            } else {
                RequestBuilder<Drawable> builder1 = Glide.with(context)
                    .load(picFullPath)
                    .placeholder(R.drawable.icon_channel_default);
                builder1.into(itemHolder.picView);
            }

            // An empty readtime marks the message unread: a leading space is replaced by a tinted
            // circle sized to the title's line height and the title turns bold; read rows reset to
            // normal weight so recycled views do not keep the bold style.
            if (object.optString("readtime").isEmpty()) {
                int size = itemHolder.titleText.getLineHeight();
                Drawable drawable = ContextCompat.getDrawable(AppChannelFragment.this.getContext(), R.drawable.pub_circle);
                drawable.setTint(Color.parseColor("#fa8b9f"));
                drawable.setBounds(0, 0, size, size);
                ImageSpan imageSpan = new ImageSpan(drawable);
                SpannableString text = new SpannableString(" ".concat(title));
                text.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemHolder.titleText.setText(text);
                itemHolder.titleText.setTypeface(itemHolder.titleText.getTypeface(), Typeface.BOLD);
            } else {
                itemHolder.titleText.setTypeface(itemHolder.titleText.getTypeface(), Typeface.NORMAL);
                itemHolder.titleText.setText(title);
            }
        }

        @Override
        public int getItemCount() {
            return currentList.size();
        }
    }

    public class AdBannerAdapter extends BannerAdapter<JSONObject, AdBannerAdapter.AdBannerViewHolder> {
        class AdBannerViewHolder extends RecyclerView.ViewHolder {
            ImageView imagePic;

            TextView titleText;

            public AdBannerViewHolder(@NonNull View view) {
                super(view);
                this.titleText = view.findViewById(com.youth.banner.R.id.title);
                this.imagePic = view.findViewById(R.id.img_pic);

                // Image corners are rounded to 8 with a transparent background when each holder is
                // created.
                ViewStyler.with(view.getContext()).backgroundColor("#00000000").cornerRadius(8.0F).applyTo(imagePic);
            }
        }

        private final LayoutInflater inflater;

        public AdBannerAdapter(Context context) {
            super(new ArrayList<JSONObject>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public AdBannerAdapter.AdBannerViewHolder onCreateHolder(
            ViewGroup parent,
            int viewType
        ) {
            View view = inflater
                .inflate(R.layout.item_app_channel_ad_banner, parent, false);
            return new AdBannerViewHolder(view);
        }

        @Override
        public void onBindView(
            AdBannerAdapter.AdBannerViewHolder holder, JSONObject object,
            int position, int size
        ) {
            bindAdItem(holder, object, position, size);
        }

        public void bindAdItem(
            AdBannerViewHolder holder, JSONObject object,
            int position, int size
        ) {
            String filePath = object.optString("filepath");
            String domain = object.optString("domain");
            String picFullPath = AppGlobals.getInstance().getTargetUrlBase().concat(filePath);
            // A non-empty domain replaces the target url base as the image prefix.
            if (!domain.isEmpty()) {
                picFullPath = domain.concat(filePath);
            }
            String uuid = object.optString("uuid");
            String link = object.optString("link");
            String linkToken = object.optString("link_token");
            String title = object.optString("title");

            // A blank title hides the caption view instead of showing an empty bar.
            if (StringUtil.isBlank(title)) {
                holder.titleText.setVisibility(View.GONE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(title);
            }

            RequestBuilder<Drawable> builder1 = Glide.with(AppChannelFragment.this)
                .load(picFullPath)
                .placeholder(R.drawable.icon_picture);
            builder1.into(holder.imagePic);

            holder.imagePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is recorded before any navigation, whichever of the link kinds
                    // follows.
                    AppChannelFragment.this.recordAdClick(object.optString("uuid"));

                    // A link token takes priority: the link is saved in linkUrl for
                    // handleSsoResponse and the SSO request replaces direct opening.
                    if (!StringUtil.isBlank(linkToken)) {
                        linkUrl = link;
                        requestSso(linkToken, uuid);
                        return;
                    }
                    if (!link.isEmpty()) {
                        if (link.contains("inapp")) {
                            JSONObject jsonObject = new JSONObject();
                            String url = link.replace("inapp://", "");
                            try {
                                String module = url.split("/")[0];
                                String action = url.split("/")[1];
                                jsonObject.put("module", module);
                                jsonObject.put("action", action);
                                QualaTroUtil.handleNotification(getContext(), jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(linkIntent);
                        }
                    }
                }
            });
        }
    }

    private void setupBanner(JSONArray bannerData) {
        // No ads, or a fragment no longer attached to a context, hides the whole banner area.
        if (bannerData.length() < 1 || getContext() == null) {
            bannerBgView.setVisibility(View.GONE);
            return;
        }

        bannerBgView.setVisibility(View.VISIBLE);

        int loopTime = 5000;
        int pageMargin = 5;

        AdBannerAdapter adapter = new AdBannerAdapter(getContext());
        adapter2 = adapter;
        // The banner starts at position 0, loops every 5000 ms with a 5-unit page margin, and
        // observes this fragment's lifecycle.
        banner.setStartPosition(0)
            .setAdapter(adapter, true)
            .addBannerLifecycleObserver(this)
            .setIndicator(new CircleIndicator(getContext()))
            .setLoopTime(loopTime)
            .setBannerGalleryEffect(0, pageMargin)
            .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
            .setIndicatorSelectedColor(Color.WHITE);

        ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
        // The height is a fixed fraction of getScreenWidth() plus 30dp. For example 1000 * 0.32 =
        // 320, plus 90px at density 3, gives 410px.
        layoutParams.height = (int) (AppGlobals.getInstance().getScreenWidth() * 0.32 + DensityUtil.dpToPx(30.0F, context));

        try {
            List<JSONObject> adList = new ArrayList<>();
            for (int i = 0; i < bannerData.length(); i++) {
                JSONObject object = bannerData.getJSONObject(i);
                adList.add(object);
            }
            // Data is set last, after the adapter and height, and a malformed entry aborts the
            // whole list.
            banner.setDatas(adList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    AdBannerAdapter adapter2 = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_msg, container, false);

        bindViews(rootView);
        bindListeners();

        allBtn.setText(R.string.show_all_channel);

        regBtn.setText(R.string.regist_now);

        channelRecycler.setLayoutManager(new LinearLayoutManager(context));
        channelRecycler.setAdapter(listAdapter);

        // With feature (3, 13) enabled, the layout uses the second search button and hides the
        // all-channels button and the tab strip; otherwise the tab strip is built.
        if (FeatureFlags.isEnabled(3, 13)) {
            searchBtn2.setVisibility(View.VISIBLE);
            allBtn.setVisibility(View.GONE);
        } else {
            searchBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 在布局完成后获取searchBtn的高度
                    searchBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int searchBtnHeight = searchBtn.getMeasuredHeight();
                    int tabHeight = (AppGlobals.getInstance().getScreenWidth() - searchBtnHeight) / 3;
                    functionTag.setTopOffset(tabHeight);
                }
            });

            searchBtn2.setVisibility(View.GONE);

            showTabFragment(tabIndex);
        }

        // Data loading starts after the adapters and tabs are set up, because the replies refresh
        // views bound above.
        loadInitialData();

        ActionLauncher.init();

        return rootView;
    }

    public void loadInitialData() {
        if (FeatureFlags.isEnabled(3, 13)) {
            // The flagged layout has no tabs, so it requests the subscribe list directly and stays
            // on listType "subscribe".
            requestSubscribeList();
        } else {
            switchTab(tabIndex);
        }

        // Counters and the banner are requested alongside the list on every initial load.
        requestUnreadCount();

        requestApplyList();
        requestApproveList();

        requestAd();
    }

    public void switchTab(int index) {
        // The page of the tab being left is saved first, for example leaving subscribe on page 3
        // sets subscribePage to 3, so returning to that tab resumes there.
        switch (listType) {
            case "subscribe":
                subscribePage = currentPage;
                break;
            case "channel":
                channelPage = currentPage;
                break;
        }

        currentList = new ArrayList();

        tabIndex = index;

        // Paging stays hidden until a reply with page_control arrives for the new tab.
        pageLayout.setVisibility(View.GONE);

        switch (index) {
            case 0:
                listType = "subscribe";
                currentPage = subscribePage;
                channelRecycler.setAdapter(listAdapter);
                requestSubscribeList();
                break;
            case 1:
                listType = "channel";
                currentPage = channelPage;
                channelRecycler.setAdapter(msgAdapter);
                requestChannelList();
                break;
            case 2:
                // The issue tab leaves currentPage as it was, since issue requests send no page.
                listType = "issue";
                channelRecycler.setAdapter(msgAdapter);
                requestIssueList();
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug("AppChannelFragment", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        try {
            // Uses the reply's message, or a default string, then keeps only the text after the
            // first colon: "E01:timeout" becomes "timeout", and a message with no colon is kept
            // whole because indexOf gives -1.
            String message = "";
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = this.getString(R.string.unkoown_error);
            }
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reloadCurrentList() {
        // The progress dialog is closed first so the reload requests below can show it again.
        progressDialog.dismiss();
        //重刷
        AppLog.debug("AppChannelFragment", "list_type = " + listType);
        // Reloads only the active list, then the unread counts and the banner.
        switch (listType) {
            case "subscribe":
                requestSubscribeList();
                break;
            case "channel":
                requestChannelList();
                break;
            case "issue":
                requestIssueList();
                break;
        }
        requestUnreadCount();
        requestAd();
    }

    public class MsgAdapter extends RecyclerView.Adapter {

        class MsgViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            ImageView followBtn;
            AlleTextView titleText;
            AlleTextView contentText;
            AlleTextView dateText;
            AlleTextView countText;
            LinearLayout layout;
            LinearLayout contentLayout;

            MsgViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                contentText = itemView.findViewById(R.id.contentText);
                dateText = itemView.findViewById(R.id.dateText);
                countText = itemView.findViewById(R.id.countText);
                image = itemView.findViewById(R.id.image);
                layout = itemView.findViewById(R.id.layout);
                followBtn = itemView.findViewById(R.id.followBtn);
                contentLayout = itemView.findViewById(R.id.contentLayout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (getAdapterPosition() >= 0) {
                                JSONObject object = (JSONObject) currentList.get(getAdapterPosition());
                                Intent intent = null;
                                intent = new Intent(activity, AppChannelListActivity.class);

                                JSONObject object2 = new JSONObject(object.toString());
                                object2.remove("quick_list");
                                intent.putExtra("data", object.toString());

                                startActivityForResult(intent, 732);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        private final LayoutInflater inflater;
        private final Context context;

        public MsgAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public MsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_msg_item, parent, false);
            return new MsgViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject object = (JSONObject) currentList.get(position);

            MsgViewHolder itemHolder = (MsgViewHolder) holder;

            // Reads channel fields by default and switches to the issue name and logo on the issue
            // tab, since both tabs share this adapter.
            boolean status = object.optBoolean("subscribe");
            int unread_count = object.optInt("unread_count");
            String channelName = object.optString("channel_name");
            String logoPath = object.optString("channel_logo");
            boolean is_subscribe_force = object.optBoolean("subscribe_force");

            if (listType.equals("issue")) {
                channelName = object.optString("issue_name");
                logoPath = object.optString("issue_logo");
            }
            JSONArray quickList;
            if (object.has("quick_list")) {
                quickList = object.optJSONArray("quick_list");
            } else {
                quickList = new JSONArray();
            }

            //設置未讀樣式
            ViewStyler.with(context).backgroundColor("#ff0000").cornerRadius(10.0F).padding(1.0F, 1.0F, 3.0F, 3.0F).applyTo(itemHolder.countText);

            itemHolder.titleText.setText(channelName);
            // A count below 1 hides the badge but keeps its space, so row layout does not shift.
            if (unread_count < 1) {
                itemHolder.countText.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.countText.setVisibility(View.VISIBLE);
                itemHolder.countText.setText(String.valueOf(unread_count));
            }

            if (!logoPath.isEmpty()) {
                RequestBuilder<Drawable> builder = Glide.with(AppChannelFragment.this)
                    .load(AppGlobals.getInstance().getTargetUrlBase().concat(logoPath))
                    .placeholder(R.drawable.icon_channel_default);
                builder.into(itemHolder.image);
            } else {
                Glide.with(AppChannelFragment.this).load(R.drawable.icon_channel_default).into(itemHolder.image);
            }

            // Forced subscriptions show a crown with no tap handler; others show a filled or
            // hollow star by the subscribe flag.
            if (is_subscribe_force) {
                itemHolder.followBtn.setImageResource(R.drawable.icon_crown_yellow);
                itemHolder.followBtn.setOnClickListener(null);
            } else {
                if (status) {
                    itemHolder.followBtn.setImageResource(R.drawable.icon_star_yellow2);
                } else {
                    itemHolder.followBtn.setImageResource(R.drawable.icon_star_hollow_yellow);
                }
                itemHolder.followBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject data = (JSONObject) currentList.get(position);
                        String sub_type = data.optString("type");
                        AppLog.debug("AppChannelFragment", "data = " + data);
                        AppLog.debug("AppChannelFragment", "sub_type = " + sub_type);
                        if (!StringUtil.isBlank(sub_type)) {
                            // fromDialog is cleared only when a request will actually be sent, so
                            // the reply flips the row in currentList.
                            fromDialog = false;
                            if (data.optBoolean("subscribe")) {
                                //如果已訂閱, 執行取消訂閱
                                updateSubscribe(data.optString("subscribe_uuid"), String.valueOf(position));
                            } else {
                                //如果未訂閱, 執行訂閱
                                insertSubscribe(data.optString("uuid"), String.valueOf(position), sub_type);
                            }
                        }
                    }
                });
            }
            // Only the first quick_list entry is shown, as its formatted time and title; with no
            // entries a dash and a no-messages notice are shown.
            if (quickList.length() > 0) {
                JSONObject quickData = quickList.optJSONObject(0);
                if (quickData != null) {
                    //資訊時間
                    String date = quickData.optString("con_time");
                    date = DateTools.formatByStyle(date, false, "33");
                    itemHolder.dateText.setText(date);
                    //資訊內容
                    String msg = quickData.optString("title");
                    itemHolder.contentText.setText(msg);
                }
            } else {
                itemHolder.dateText.setText("--");
                itemHolder.contentText.setText("本頻道尚未發布任何訊息唷！");
            }
        }

        @Override
        public int getItemCount() {
            return currentList.size();
        }
    }


}
