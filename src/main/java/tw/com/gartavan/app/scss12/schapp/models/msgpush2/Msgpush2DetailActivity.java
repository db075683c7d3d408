/*
 * Shows one announcement, identified by the "uuid" intent extra, and lets the current user act on
 * it. initData asks the view model to initialize for that uuid and observes its LiveData; each
 * non-null announcement rebinds the header, meta info, link and attachment lists, and bottom
 * action buttons. Button visibility comes from the role and person UUID in MsgpushContextHolder,
 * checked through MsgpushPermissions. Action clicks open a confirmation dialog whose confirm
 * button calls the matching view model method. Message LiveData values appear in dialogs, and
 * three of them are cleared afterwards so a redelivered value is not shown twice.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2TagFlowView;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AttachmentEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2LinkEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadUtil;

import app.binding.Msgpush2DetailBinding;

import app.msgpush22.ReviewStatus;
import app.msgpush22.MsgpushFileUtils;
import app.msgpush22.AudienceScope;
import app.msgpush22.ContentFormat;
import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;
import app.msgpush22.MsgpushRole;

import app.reject.RejectReasonDialog;
import app.msgpush2.viewmodel.Msgpush2DetailViewModel;
import base.BaseActivity;

/**
 * 公告詳情頁 Activity。
 * <p>
 * 負責顯示單一公告的完整內容，包含標題、Tag 列、內容、封面圖、
 * 聯絡資訊、關聯連結與附件下載。底部操作列依權限顯示（下架/再次發送/
 * 編輯、否決/核准、簽收）。
 */
public class Msgpush2DetailActivity extends BaseActivity implements app.download.DownloadCallback {

    /**
     * Inflated in onCreate before initData, and every style, bind and listener method reads its
     * views, so none of them may run earlier.
     */
    private Msgpush2DetailBinding binding;
    /**
     * Scoped to this activity through ViewModelProvider, so the same instance and its LiveData
     * values survive recreation; it stays null if initData ends early for a missing uuid.
     */
    private Msgpush2DetailViewModel viewModel;
    /**
     * Supplies the target URL base from which the cover image URL, the HTML base URL and
     * attachment download URLs are built.
     */
    private AppGlobals serverConfig;
    /**
     * Non-cancelable progress dialog driven by the loading LiveData; null when initData finished
     * before creating it, which onDestroy checks.
     */
    private ProgressDialog loadingDialog;

    /** 公告 UUID，從 Intent Extra 傳入 */
    private String announcementUuid;
    /** 統計按鈕，由 setupNavigationBar() 初始化後供權限控制使用 */
    private TextView statButton;

    /**
     * Set on the first HTML bind so setupWebView applies settings and the WebViewClient once per
     * activity instance, even when a later announcement value is rebound.
     */
    private boolean htmlLoaded;

    /**
     * Android Activity 生命週期入口，完成初始化。
     *
     * @param savedInstanceState 上次儲存的狀態（本頁不使用）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because initData styles buttons and attaches
        // listeners through the binding.
        this.binding = Msgpush2DetailBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());
        initData();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early-finish path for a missing uuid; dismissing a showing
        // dialog here keeps it from outliving the activity window.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 初始化資料、Navigation Bar、ViewModel 監聽與 UI 樣式。
     * 若缺少必要 Intent Extra（UUID）則直接結束頁面。
     */
    private void initData() {
        this.serverConfig = AppGlobals.getInstance();
        // The uuid is also reused by the statistics and edit pages, which receive it as their own
        // "uuid" extra.
        this.announcementUuid = getIntent().getStringExtra("uuid");

        // A null or empty uuid ends the page before the dialog, view model, observers and
        // navigation bar are created, so none of the later callbacks run.
        if (this.announcementUuid == null || this.announcementUuid.isEmpty()) {
            AppLog.warn("Msgpush2DetailActivity", "missing required extra: uuid");
            finish();
            return;
        }

        // Not cancelable, so the user cannot dismiss it by back press while a request is in
        // progress; only the loading LiveData hides it.
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setMessage(getString(R.string.loading));
        this.viewModel = new ViewModelProvider(this).get(Msgpush2DetailViewModel.class);

        // Buttons are styled and wired before observers are registered, and initialize runs only
        // after observers exist, so the first announcement or message value finds a ready UI.
        styleActionButtons();
        bindClickListeners();
        observeViewModel();
        this.viewModel.initialize(this.announcementUuid);

        // statButton is created here, after observation is set up, which is why bindActions
        // null-checks it before changing its visibility.
        setupNavigationBar();
    }

    /**
     * 建立頁面 Navigation Bar，包含：
     * <ul>
     *   <li>返回按鈕（左側）</li>
     *   <li>公告詳情標題</li>
     *   <li>統計按鈕（右側，初始隱藏，由 bindActions() 依權限控制顯示）</li>
     * </ul>
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        // The left chevron button only finishes the activity, with no result set.
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null, Color.WHITE, this::onBackClicked));

        navigationBar.setTitle("公告詳情");

        // 統計按鈕，預設隱藏，由 bindActions() 依權限控制顯示
        this.statButton = NavigationBar.createTextButton(this, "統計",
                getResources().getDimension(R.dimen.text_size_title), Color.WHITE, this::onStatClicked);
        // Hidden until an announcement is bound and canManage allows it.
        this.statButton.setVisibility(View.GONE);
        navigationBar.setRightView(this.statButton);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // When a fragment already occupies the container, for example after recreation, it is
        // replaced instead of stacking a second bar; commitAllowingStateLoss avoids an exception
        // if state was already saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 註冊 ViewModel LiveData 觀察者。
     * 監聽六條 LiveData：loading、announcement、toastMessage、actionMessage、signMessage、reasonError。
     * 每項資料異動皆透過對應的 handler 更新 UI。
     */
    private void observeViewModel() {
        // Boolean.TRUE.equals turns a null LiveData value into false, so the dialog is hidden
        // instead of failing on unboxing.
        this.viewModel.getLoading().observe(this, isLoading -> updateLoading(Boolean.TRUE.equals(isLoading)));

        this.viewModel.getAnnouncement().observe(this, this::onAnnouncementChanged);
        // Unlike the other three message streams, this one is not cleared after display, so
        // whether the page finishes depends on whether an announcement exists at that moment.
        this.viewModel.getToastMessage().observe(this, this::showErrorAndMaybeFinish);
        this.viewModel.getActionMessage().observe(this, this::showErrorDialog);
        this.viewModel.getSignMessage().observe(this, this::showDeleteConfirm);
        this.viewModel.getReasonError().observe(this, this::showMessageAndNotify);
    }

    /**
     * 公告資料異動時更新頁面。
     * 當接收到有效的公告實體時呼叫 bindAnnouncement() 重新綁定整個頁面內容。
     *
     * @param announcement 最新的公告實體，可能為 null
     */
    private void onAnnouncementChanged(Msgpush2AnnouncementEntity announcement) {
        // A null value is ignored, so the page keeps whatever content was bound before.
        if (announcement != null) {
            bindAnnouncement(announcement);
        }
    }

    /**
     * Loading 狀態異動時切換進度對話框的顯示與隱藏。
     *
     * @param isLoading 是否正在載入中
     */
    private void updateLoading(boolean isLoading) {
        // show is called on every true value; a false value only dismisses when the dialog is
        // actually showing.
        if (isLoading) {
            this.loadingDialog.show();
        } else if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * 顯示錯誤訊息對話框，使用者確認後視情況決定是否結束頁面。
     * 若目前尚未載入到公告實體，確認後將關閉詳情頁。
     *
     * @param message 要顯示的錯誤訊息文字；為 null 時不做任何處理
     */
    private void showErrorAndMaybeFinish(String message) {
        if (message == null) {
            return;
        }

        // Captured when the dialog opens: with no announcement loaded the page has nothing to
        // show, so confirming closes it, while an error after a successful load just leaves the
        // page open.
        boolean shouldFinish = this.viewModel.getAnnouncement().getValue() == null;
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText(message)
                .setConfirmButton("確定", v -> onErrorDismissed(shouldFinish, v))
                .show();
    }

    /**
     * 錯誤訊息對話框確認後回呼。
     * 依 shouldFinish 決定是否呼叫 finish() 結束頁面。
     *
     * @param shouldFinish 是否在對話框確認後關閉頁面
     * @param v            觸發事件的 View，通常為確定按鈕
     */
    private void onErrorDismissed(boolean shouldFinish, View v) {
        // When shouldFinish is false the dialog's own dismissal is the only effect.
        if (shouldFinish) {
            finish();
        }
    }

    /**
     * 顯示操作訊息對話框。
     * 顯示後清除 actionMessage，保持狀態一致性。
     *
     * @param message 要顯示的錯誤訊息文字；為 null 時不做任何處理
     */
    private void showErrorDialog(String message) {
        if (message == null) {
            return;
        }

        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText(message)
                .setConfirmButton("確定", null)
                .show();
        // Cleared right after showing, so a redelivered value on re-observation, such as after
        // recreation, does not open the dialog again.
        this.viewModel.clearActionMessage();
    }

    /**
     * 顯示需要關閉頁面的訊息對話框。
     * 不可取消，確認後設定結果並結束頁面。
     *
     * @param message 要顯示的訊息文字；為 null 時不做任何處理
     */
    private void showDeleteConfirm(String message) {
        if (message == null) {
            return;
        }

        // Not cancelable, so the only exit is the confirm button, which sets RESULT_OK and
        // finishes the page.
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessageText(message)
                .setConfirmButton("確定", this::onFinishClicked)
                .show();
        // Cleared for the same reason as actionMessage, so the closing dialog is not shown twice.
        this.viewModel.clearSignMessage();
    }

    /**
     * 否決原因對話框確認後的回呼處理。
     * 接收使用者輸入的否決原因，交由 ViewModel 執行否決操作。
     *
     * @param reason 使用者輸入的否決原因文字
     */
    private void applySelection(String reason) {
        // The reason text from RejectReasonDialog is passed to the view model unchanged.
        this.viewModel.returnAnnouncement(reason);
    }

    /**
     * 否決原因輸入錯誤時顯示提示對話框。
     * 顯示後清除 reasonError，保持狀態一致性。
     *
     * @param message 要顯示的錯誤訊息文字；為 null 時不做任何處理
     */
    private void showMessageAndNotify(String message) {
        if (message == null) {
            return;
        }

        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText(message)
                .setConfirmButton("確定", null)
                .show();
        // Cleared after display so the same reason error is not shown again when LiveData
        // redelivers it.
        this.viewModel.clearReasonError();
    }

    /**
     * 根據目前登入角色與公告狀態，動態顯示或隱藏底部操作列與各按鈕。
     * 統計按鈕的可見度也一併在此更新，確保所有權限控制集中於同一處。
     * @param announcement 要評估權限的公告實體
     */
    private void bindActions(Msgpush2AnnouncementEntity announcement) {
        // Role and person UUID are read from the shared context holder on every bind, so
        // permission changes there apply on the next announcement value.
        MsgpushRole role = MsgpushContextHolder.getInstance().getRole();
        String currentUserUuid = MsgpushContextHolder.getInstance().getPersonUuid();
        boolean canApprove = MsgpushPermissions.canApproveAnnouncement(role, announcement);
        // Approval excludes management: when canApprove is true, takedown, resend and edit are
        // forced false, so the bar shows either Reject/Approve or the management buttons, with
        // Sign decided separately.
        boolean canTakedown = !canApprove && MsgpushPermissions.canAdministerAny(role, announcement);
        boolean canResend = !canApprove && MsgpushPermissions.canPushAnnouncement(role, announcement);
        boolean canEdit = !canApprove && MsgpushPermissions.canEditAnnouncement(role, announcement);
        // sign_status 非 null 即代表需要簽收，由 isRestrictedSchool() 控制學校
        boolean canSign = MsgpushPermissions.isRestrictedSchool() && announcement.getSignStatus() != null;

        this.binding.btnReject.setVisibility(canApprove ? View.VISIBLE : View.GONE);
        this.binding.btnApprove.setVisibility(canApprove ? View.VISIBLE : View.GONE);
        this.binding.btnTakedown.setVisibility(canTakedown ? View.VISIBLE : View.GONE);
        this.binding.btnResend.setVisibility(canResend ? View.VISIBLE : View.GONE);
        this.binding.btnEdit.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        this.binding.btnSign.setVisibility(canSign ? View.VISIBLE : View.GONE);

        if (canSign) {
            // Only the string "1" counts as signed. A status of "1" gives a disabled grey "已簽收"
            // button, while any other non-null value such as "0" gives an enabled teal "簽收"
            // button.
            boolean signed = "1".equals(announcement.getSignStatus());
            this.binding.btnSign.setText(signed ? "已簽收" : "簽收");
            this.binding.btnSign.setEnabled(!signed);
            float corner = ViewStyler.with(this).getDimen(R.dimen.margin);
            // The background is reapplied on every bind because a previous bind may have turned
            // the button grey.
            ViewStyler.with(this).backgroundColor(signed ? "#C4C4C4" : "#13B5BC").cornerRadius(corner).applyTo(this.binding.btnSign);
        }

        // The whole bar is hidden when no button is visible, so an empty strip does not take
        // space.
        boolean showActionBar = canApprove || canTakedown || canResend || canEdit || canSign;
        this.binding.layoutActionBar.setVisibility(showActionBar ? View.VISIBLE : View.GONE);

        // 統計按鈕依 canManage() 權限判斷顯示
        if (this.statButton != null) {
            this.statButton.setVisibility(
                    MsgpushPermissions.canManage(role, announcement, currentUserUuid) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 根據公告實體資料填入連結列表與附件列表。
     * 無連結時隱藏 layoutLinks；無附件時隱藏 layoutAttachments，
     * 避免空白區塊佔用版面空間。
     * @param announcement 含有 links 與 attachments 資料的公告實體
     */
    private void bindLinksAndAttachments(Msgpush2AnnouncementEntity announcement) {
        // Clearing first keeps repeated binds of the same or a newer entity from duplicating rows.
        this.binding.layoutLinks.removeAllViews();
        List<Msgpush2LinkEntity> links = announcement.getLinks();
        if (links == null || links.isEmpty()) {
            this.binding.layoutLinks.setVisibility(View.GONE);
        } else {
            this.binding.layoutLinks.setVisibility(View.VISIBLE);
            for (Msgpush2LinkEntity link : links) {
                this.binding.layoutLinks.addView(createLinkView(link));
            }
        }

        // Same reset as the link list; each attachment gets one freshly inflated row.
        this.binding.layoutAttachments.removeAllViews();
        List<Msgpush2AttachmentEntity> attachments = announcement.getAttachments();
        if (attachments == null || attachments.isEmpty()) {
            this.binding.layoutAttachments.setVisibility(View.GONE);
        } else {
            this.binding.layoutAttachments.setVisibility(View.VISIBLE);
            for (Msgpush2AttachmentEntity attachment : attachments) {
                this.binding.layoutAttachments.addView(createAttachmentView(attachment));
            }
        }
    }

    /**
     * 根據公告實體填入詳情卡片的標題、Tag 列、內文與封面。
     * 若無法取得封面網址則將圖片隱藏。
     * @param announcement 含有完整公告資料的實體
     */
    private void bindHeader(Msgpush2AnnouncementEntity announcement) {
        // A pinned announcement gets a pin emoji prefix before the title text.
        String title = announcement.isPinned() ? "📌 " : "";
        // titleOrContent falls back to the body when the title is null or empty, so the title line
        // is never left blank while content exists.
        this.binding.tvTitle.setText(title + titleOrContent(announcement));
        this.binding.tagFlowView.setTags(buildTags(announcement));

        // Null content becomes an empty string, so neither the WebView path nor the TextView path
        // receives null.
        String content = announcement.getContent() == null ? "" : announcement.getContent();
        // Both branches set the visibility of the text view and the WebView, because a rebind may
        // switch between HTML and plain formats.
        if (announcement.getContentFormat() == ContentFormat.HTML) {
            bindHtmlContent(content);
        } else {
            this.binding.webContent.setVisibility(View.GONE);
            this.binding.tvContent.setVisibility(View.VISIBLE);
            this.binding.tvContent.setText(content);
        }

        // A null URL from buildFileUrl hides the image; otherwise Glide loads it asynchronously
        // into imgCover.
        String coverUrl = MsgpushFileUtils.buildFileUrl(
                this.serverConfig.getTargetUrlBase(), announcement.getCoverImage());
        if (coverUrl != null) {
            this.binding.imgCover.setVisibility(View.VISIBLE);
            Glide.with(this).load(coverUrl).into(this.binding.imgCover);
        } else {
            this.binding.imgCover.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化 WebView 的設定與回呼。
     * 透過旗標確保設定只執行一次（避免重複配置）。
     *
     * 配置項目包括：
     * <ul>
     *   <li>預設文字編碼為 UTF-8</li>
     *   <li>允許混合內容（HTTPS 頁面載入 HTTP 資源）</li>
     *   <li>透明背景，隱藏不必要的捲軸</li>
     * </ul>
     */
    private void setupWebView() {
        // Later HTML binds skip configuration and only reload content.
        if (this.htmlLoaded) {
            return;
        }
        this.htmlLoaded = true;

        android.webkit.WebSettings settings = this.binding.webContent.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.binding.webContent.setBackgroundColor(Color.TRANSPARENT);
        this.binding.webContent.setVerticalScrollBarEnabled(false);
        this.binding.webContent.setHorizontalScrollBarEnabled(false);
        this.binding.webContent.setNestedScrollingEnabled(false);
        // 所有連結在外部瀏覽器開啟，不讓 WebView 自行處理 navigation
        this.binding.webContent.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view,
                                                    android.webkit.WebResourceRequest request) {
                // Every navigation from the HTML, including link taps, goes through openLink,
                // which ignores empty URLs and logs when no app can open them; returning true
                // stops the WebView loading the page itself.
                Msgpush2DetailActivity.this.openLink(request.getUrl().toString());
                return true;
            }
        });
    }

    /**
     * 將 HTML 內文載入 WebView。
     * 延遲初始化 WebView（setupWebView），隱藏純文字 View、顯示 WebView，
     * 然後以公告檔案的基礎 URL 作為 baseUrl，使內嵌媒體與資源能正確解析。
     *
     * @param rawHtml 公告的 HTML 原始內容
     */
    private void bindHtmlContent(String rawHtml) {
        this.binding.tvContent.setVisibility(View.GONE);
        this.binding.webContent.setVisibility(View.VISIBLE);
        // Called before loadDataWithBaseURL so the WebViewClient is in place before the first
        // content load.
        setupWebView();
        // Relative image and resource paths in the HTML resolve against this base URL.
        String baseUrl = MsgpushFileUtils.getFileBaseUrl(this.serverConfig.getTargetUrlBase());
        AppLog.info("Msgpush2DetailActivity",
                "render html content, length=" + rawHtml.length() + ", baseUrl=" + baseUrl);
        // The fragment is wrapped in a full document with viewport and style rules before loading,
        // with both the MIME type and the encoding stated explicitly.
        this.binding.webContent.loadDataWithBaseURL(baseUrl, wrapHtml(rawHtml), "text/html", "utf-8", null);
    }

    /**
     * 綁定聯絡與時間資訊區。
     * 包含：發布者、聯絡電話（有則顯示可點擊 Intent）、公告起訖期間、推播對象。
     * 若有否決原因則以橙色警示區塊顯示。
     * @param announcement 含有完整公告資料的實體
     */
    private void bindMeta(Msgpush2AnnouncementEntity announcement) {
        // A null sender time becomes empty. For example, unit "A" with no name and no time renders
        // as "發布：A · ".
        String sender = announcement.getSenderTime() != null ? announcement.getSenderTime() : "";
        this.binding.tvInfoSender.setText("發布：" + senderText(announcement) + " · " + sender);

        String contactPhone = announcement.getContactPhone();
        if (contactPhone != null && !contactPhone.isEmpty()) {
            this.binding.tvInfoPhone.setVisibility(View.VISIBLE);
            this.binding.tvInfoPhone.setText("聯絡電話：" + contactPhone);
            // The phone string is captured in the lambda, so each bind installs a listener for its
            // own number.
            this.binding.tvInfoPhone.setOnClickListener(v -> onPhoneClicked(contactPhone, v));
        } else {
            this.binding.tvInfoPhone.setVisibility(View.GONE);
        }

        // A null or empty end shows the no-deadline text and a null start shows nothing, so the
        // line becomes "公告期間： ～ 無截止時間" when both are missing.
        String end = (announcement.getEndDate() == null || announcement.getEndDate().isEmpty()) ? "無截止時間" : announcement.getEndDate();
        String start = announcement.getStartDate() != null ? announcement.getStartDate() : "";
        this.binding.tvInfoTime.setText("公告期間：" + start + " ～ " + end);

        List<String> audiences = announcement.getPushAudienceKeys();
        // Audiences are listed only for the push-target-only scope with at least one key, joined
        // with "、"; every other scope hides the line.
        if (announcement.getVisibilityScope() == AudienceScope.PUSH_TARGET_ONLY
                && audiences != null && !audiences.isEmpty()) {
            this.binding.tvInfoAudience.setVisibility(View.VISIBLE);
            this.binding.tvInfoAudience.setText("推播對象：" + TextUtils.join("、", audiences));
        } else {
            this.binding.tvInfoAudience.setVisibility(View.GONE);
        }

        // The reject block appears only for a non-empty reason and is restyled with its background
        // on each bind.
        String rejectReason = announcement.getRejectReason();
        if (rejectReason != null && !rejectReason.isEmpty()) {
            this.binding.layoutRejectReason.setVisibility(View.VISIBLE);
            this.binding.tvRejectReason.setText("退回原因：" + rejectReason);
            ViewStyler.with(this).backgroundColor("#FFF4E0").applyTo(this.binding.layoutRejectReason);
        } else {
            this.binding.layoutRejectReason.setVisibility(View.GONE);
        }
    }

    /**
     * 將底部操作列按鈕加上樣式（背景色、圓角、圖示文字）。
     * 按鈕背景色依功能區分：下架深灰、再次發送紫、編輯藍、否決白邊框、核准藍綠、簽收藍綠。
     */
    private void styleActionButtons() {
        // The corner radius is read once and shared by all six buttons.
        float corner = ViewStyler.with(this).getDimen(R.dimen.margin);
        ViewStyler.with(this).backgroundColor("#333333").cornerRadius(corner).applyTo(this.binding.btnTakedown);
        ViewStyler.with(this).backgroundColor("#8E2DE2").cornerRadius(corner).applyTo(this.binding.btnResend);
        ViewStyler.with(this).backgroundColor("#1E7FD4").cornerRadius(corner).applyTo(this.binding.btnEdit);
        ViewStyler.with(this).backgroundColor("#13B5BC").cornerRadius(corner).applyTo(this.binding.btnApprove);
        ViewStyler.with(this).backgroundColor("#FFFFFF").stroke(1f, "#DADADA").cornerRadius(corner).applyTo(this.binding.btnReject);
        ViewStyler.with(this).backgroundColor("#13B5BC").cornerRadius(corner).applyTo(this.binding.btnSign);

        this.binding.btnTakedown.setTextColor(Color.WHITE);
        this.binding.btnResend.setTextColor(Color.WHITE);
        this.binding.btnEdit.setTextColor(Color.WHITE);
        this.binding.btnApprove.setTextColor(Color.WHITE);
        this.binding.btnReject.setTextColor(Color.parseColor("#6B6B6B"));
        this.binding.btnSign.setTextColor(Color.WHITE);

        // Only takedown, resend and edit get icon labels here; the Sign label is set per
        // announcement in bindActions.
        setIconText(this.binding.btnTakedown, R.drawable.msgpush2_detail_icon_takedown, "下架");
        setIconText(this.binding.btnResend, R.drawable.msgpush2_detail_icon_resend, "再次發送");
        setIconText(this.binding.btnEdit, R.drawable.msgpush2_detail_icon_edit, "編輯");
    }

    /**
     * 為底部操作列的每個按鈕注冊點擊事件監聽器。
     * 分別將點擊事件委派給各個按鈕的專屬處理方法。
     */
    private void bindClickListeners() {
        // Each click is routed to a handler that shows a dialog or opens a page, so no view model
        // action runs straight from a button tap.
        this.binding.btnTakedown.setOnClickListener(this::onTakedownClicked);
        this.binding.btnResend.setOnClickListener(this::onResendClicked);
        this.binding.btnEdit.setOnClickListener(this::onEditClicked);
        this.binding.btnReject.setOnClickListener(this::onSelectionClicked);
        this.binding.btnApprove.setOnClickListener(this::onApproveClicked);
        this.binding.btnSign.setOnClickListener(this::onSignClicked);
    }

    // ===== UI 輔助方法 =====

    /**
     * 開啟系統撥號畫面，帶入指定的電話號碼。
     * 若裝置無法處理 Intent 則記錄錯誤。
     *
     * @param phone 要撥打的電話號碼字串
     */
    private void dialPhone(String phone) {
        // The try block turns a failed dial intent, such as when no dialer app exists, into a log
        // entry instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (Exception e) {
            AppLog.error("Msgpush2DetailActivity", "dial intent failed", e);
        }
    }

    /** 將圖示垂直置中於行高內繪製的 ImageSpan。 */
    private static class CenteredImageSpan extends ImageSpan {
        CenteredImageSpan(Drawable drawable) {
            super(drawable);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            // save and restore confine the translation to this icon, so text drawn after the span
            // is not shifted.
            canvas.save();
            // The icon is centered in the line box. For example, top 0, bottom 40 and drawable
            // height 20 give an offset of 10.
            int transY = top + (bottom - top - drawable.getBounds().height()) / 2;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Puts an icon before a button label by prefixing two spaces and replacing the first with a
     * CenteredImageSpan, leaving the second as a gap; if the drawable cannot be loaded, plain text
     * is used.
     */
    private void setIconText(AlleTextView btn, int iconRes, String text) {
        Drawable icon = getDrawable(iconRes);
        if (icon == null) {
            btn.setText(text);
            return;
        }

        // 14 dp converted to pixels, so a density of 3.0 gives 42 px; the bounds must be set or
        // the span would have no size.
        int size = (int) (14 * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);

        SpannableString span = new SpannableString("  " + text);
        // The span covers only index 0, the first space, so the label text itself is untouched.
        span.setSpan(new CenteredImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn.setText(span);
    }

    // ===== 點擊事件處理 =====

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * 「統計」按鈕點擊，啟動統計頁面。
     * 傳入公告 UUID，有發送者 UUID 時一併傳入。
     *
     * @param v 觸發事件的 View
     */
    private void onStatClicked(View v) {
        // The statistics page always gets the announcement uuid and, when the loaded entity has
        // one, the sender uuid.
        Intent intent = new Intent(this, Msgpush2StatActivity.class);
        intent.putExtra("uuid", this.announcementUuid);
        Msgpush2AnnouncementEntity announcement = this.viewModel.getAnnouncement().getValue();
        // Before any announcement has loaded, the sender extra is simply omitted.
        if (announcement != null && announcement.getSenderUuid() != null) {
            intent.putExtra("sender_uuid", announcement.getSenderUuid());
        }
        startActivity(intent);
    }

    private void onEditClicked(View v) { openEditPage(); }

    /**
     * 「下架」按鈕點擊
     * 點擊後顯示下架確認對話框（不可逆）。
     *
     * @param v 觸發事件的 View
     */
    private void onTakedownClicked(View v) { showTakedownConfirm(); }

    /**
     * 「再次發送」按鈕點擊，顯示發送確認對話框。
     *
     * @param v 觸發事件的 View
     */
    private void onResendClicked(View v) { showResendConfirm(); }

    private void onSelectionClicked(View v) { showSelectionDialog(); }
    private void onApproveClicked(View v) { showApproveConfirm(); }
    private void onSignClicked(View v) { showSignConfirm(); }
    private void onPhoneClicked(String phone, View v) { dialPhone(phone); }
    /**
     * RESULT_OK is set before finish so the launching screen receives it.
     */
    private void onFinishClicked(View v) { setResult(RESULT_OK); finish(); }

    /**
     * These run only from dialog confirm buttons; the view model performs the action on the
     * announcement it holds.
     */
    private void onApproveConfirmed(View v) { this.viewModel.approveAnnouncement(); }
    private void onResendConfirmed(View v) { this.viewModel.resendAnnouncement(); }
    private void onSignConfirmed(View v) { this.viewModel.signAnnouncement(); }
    private void onTakedownConfirmed(View v) { this.viewModel.takeDownAnnouncement(); }

    /**
     * The click view is unused; the attachment captured when the row was built decides what is
     * downloaded.
     */
    private void onAttachmentClicked(Msgpush2AttachmentEntity attachment, View v) {
        downloadAttachment(attachment);
    }

    private void onLinkClicked(Msgpush2LinkEntity link, View v) {
        openLink(link.getUrl());
    }

    /**
     * 將公告實體綁定到詳情頁各區塊。
     * 依序呼叫 bindHeader、bindMeta、bindLinksAndAttachments、bindActions。
     *
     * @param announcement 從 ViewModel 取得的公告實體
     */
    private void bindAnnouncement(Msgpush2AnnouncementEntity announcement) {
        // Each section method resets the visibility and contents of its own views, so calling this
        // again with a newer entity fully refreshes the page.
        bindHeader(announcement);
        bindMeta(announcement);
        bindLinksAndAttachments(announcement);
        bindActions(announcement);
    }

    /**
     * 建立公告的 Tag 列表：等級、審核狀態、分類、可見範圍與聯絡簿同步。
     * @param announcement 公告實體
     * @return Tag 列表
     */
    private List<Msgpush2TagFlowView.Tag> buildTags(Msgpush2AnnouncementEntity announcement) {
        List<Msgpush2TagFlowView.Tag> tags = new ArrayList<>();

        // Level tag（一般不顯示，重要/緊急才顯示）
        MsgpushContextHolder ctx = MsgpushContextHolder.getInstance();
        // The level is shown only when it resolves to a non-empty name other than "一般"; "緊急" gets
        // the urgent style, and any other name such as "重要" gets the important style.
        String levelName = ctx.findExtraCategoryName(announcement.getLevel());
        if (levelName != null && !levelName.isEmpty() && !"一般".equals(levelName)) {
            Msgpush2TagFlowView.TagStyle levelStyle = "緊急".equals(levelName)
                    ? Msgpush2TagFlowView.TagStyle.LEVEL_URGENT
                    : Msgpush2TagFlowView.TagStyle.LEVEL_IMPORTANT;
            tags.add(new Msgpush2TagFlowView.Tag(levelName, levelStyle));
        }
        ReviewStatus approve = announcement.getApprovalStatus();
        boolean scheduled    = isScheduled(announcement.getStartDate());

        // At most one status tag is added: pending, rejected, or scheduled, where scheduled
        // applies only to approved or no-review announcements whose start is still in the future.
        if (approve == ReviewStatus.PENDING) {
            tags.add(new Msgpush2TagFlowView.Tag("審核中", Msgpush2TagFlowView.TagStyle.STATUS_REVIEW));
        } else if (approve == ReviewStatus.REJECTED) {
            tags.add(new Msgpush2TagFlowView.Tag("已退回", Msgpush2TagFlowView.TagStyle.STATUS_REJECT));
        } else if ((approve == ReviewStatus.APPROVED || approve == ReviewStatus.NO_REVIEW_NEEDED) && scheduled) {
            tags.add(new Msgpush2TagFlowView.Tag("預約", Msgpush2TagFlowView.TagStyle.STATUS_SCHEDULED));
        }
        // 一般分類 Tag
        if (announcement.getCategories() != null) {
            // Category ids whose name lookup returns null are skipped instead of showing a blank
            // tag.
            for (String catId : announcement.getCategories()) {
                String name = ctx.getCategoryName(catId);
                if (name != null) {
                    tags.add(new Msgpush2TagFlowView.Tag(name, Msgpush2TagFlowView.TagStyle.CATEGORY));
                }
            }
        }

        AudienceScope visibility = announcement.getVisibilityScope();
        // Only the two listed scopes get a visibility tag; any other scope adds none.
        if (visibility == AudienceScope.EXTERNAL_PUBLIC) {
            tags.add(new Msgpush2TagFlowView.Tag("外部公告", Msgpush2TagFlowView.TagStyle.VISIBILITY));
        } else if (visibility == AudienceScope.PUSH_TARGET_ONLY) {
            tags.add(new Msgpush2TagFlowView.Tag("限推播對象", Msgpush2TagFlowView.TagStyle.VISIBILITY));
        }

        if (announcement.isSyncToContactBook()) {
            tags.add(new Msgpush2TagFlowView.Tag("聯絡簿", Msgpush2TagFlowView.TagStyle.CONTACT_BOOK));
        }

        return tags;
    }


    /**
     * 將 HTML 片段嵌入帶有基礎樣式的 HTML 模板。
     */
    private String wrapHtml(String rawHtml) {
        String linkColor = "#137BBC";
        // Locale.ROOT keeps formatting independent of the device locale. The "%%" yields a literal
        // "%" in "max-width:100%", and rawHtml is passed as a %s argument, so percent signs inside
        // it are not parsed as format codes.
        return String.format(Locale.ROOT,
                "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                        + "<style>html,body{margin:0;padding:0;background:transparent;}"
                        + "body{color:#262626;font-size:15px;line-height:1.3;word-wrap:break-word;}"
                        + "img{max-width:100%%;height:auto;}figure{margin:0 0 14px 0;}figcaption{font-size:13px;color:#6B6B6B;}"
                        + "p{margin:0 0 8px 0;}ul,ol{margin:0 0 8px 0;padding-left:20px;}"
                        + "a{color:%s;}</style></head><body>%s</body></html>",
                linkColor, rawHtml);
    }

    /** 顯示核准公告的確認對話框，確認後執行核准操作。 */
    private void showApproveConfirm() {
        // Cancel closes the dialog without any action; only confirm triggers approval.
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("確定審核通過此則公告？")
                .setConfirmButton("確定", this::onApproveConfirmed)
                .setCancelButton("取消", null)
                .show();
    }

    /** 顯示再次發送公告的確認對話框，確認後執行發送操作。 */
    private void showResendConfirm() {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("確定要再次發送此公告？")
                .setConfirmButton("確定", this::onResendConfirmed)
                .setCancelButton("取消", null)
                .show();
    }

    /** 顯示簽收公告的確認對話框，確認後執行簽收操作。 */
    private void showSignConfirm() {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("確定要簽收此公告？")
                .setConfirmButton("確定", this::onSignConfirmed)
                .setCancelButton("取消", null)
                .show();
    }

    /** 顯示下架公告的確認對話框，確認後執行下架操作。 */
    private void showTakedownConfirm() {
        // The message warns that takedown deletes the announcement permanently; the deletion
        // happens only after confirm.
        StyledDialogBuilder.with(this)
                .setTitle("確定下架")
                .setMessageText("下架將直接刪除此公告，刪除後無法復原，確定要下架嗎？")
                .setConfirmButton("確定", this::onTakedownConfirmed)
                .setCancelButton("取消", null)
                .show();
    }

    /** 顯示否決原因輸入對話框，確認後由 applySelection 呼叫 returnAnnouncement(reason)。 */
    private void showSelectionDialog() {
        // The dialog hands the entered reason to applySelection.
        new RejectReasonDialog(this, this::applySelection).show();
    }

    /**
     * 將單一附件實體渲染為可點擊的附件列表項目。
     * 顯示檔名並隱藏刪除圖示，點擊後觸發下載流程。
     *
     * @param attachment 要渲染的附件實體
     * @return 配置好事件監聽器後的附件 View
     */
    private View createAttachmentView(Msgpush2AttachmentEntity attachment) {
        // Inflated with the container as parent but not attached, so layout params are resolved
        // while bindLinksAndAttachments adds the row itself.
        View item = LayoutInflater.from(this)
                .inflate(R.layout.view_msgpush2_attach_item, this.binding.layoutAttachments, false);
        AlleTextView name = (AlleTextView) item.findViewById(R.id.tv_attach_name);
        ImageView delete = (ImageView) item.findViewById(R.id.img_attach_delete);
        // The delete icon is hidden because this page only views attachments.
        delete.setVisibility(View.GONE);
        name.setText(attachment.getName());
        item.setOnClickListener(v -> onAttachmentClicked(attachment, v));
        return item;
    }

    /** 檢視者點擊附件 item → 取得下載網址並下載，無法取得時提示檔案已失效 */
    private void downloadAttachment(Msgpush2AttachmentEntity attachment) {
        String fileName = attachment.getName();
        // A null URL built from the download token is reported as an expired file instead of
        // starting a download.
        String downloadUrl = MsgpushFileUtils.buildFileUrl(
                this.serverConfig.getTargetUrlBase(), attachment.getDownloadToken());
        if (downloadUrl == null) {
            StyledDialogBuilder.with(this)
                    .setTitle("提示")
                    .setMessageText("檔案已失效，無法下載")
                    .setConfirmButton("確定", null)
                    .show();
            return;
        }

        // The activity is passed to DownloadUtil and also implements DownloadCallback, which
        // declares onDownloadResult below.
        DownloadUtil.downloadToStorage(this, downloadUrl, fileName);
    }

    /** The attachment is saved (a Uri string): the user is told and it opens. */
    @Override
    public void onDownloadResult(org.json.JSONObject params, String filepath) {
        // runOnUiThread keeps the toast and the open call on the main thread, whichever thread
        // delivers the callback.
        runOnUiThread(() -> {
            android.widget.Toast.makeText(this, "下載完成", android.widget.Toast.LENGTH_LONG).show();
            // The returned path string is parsed as a Uri and opened with FileUtil.
            app.download.FileUtil.openUri(this, Uri.parse(filepath));
        });
    }

    /**
     * 將單一連結實體渲染為可點擊的連結列表項目。
     * 連結以描述（若有）加 URL，或僅 URL 的方式顯示，點擊後開啟瀏覽器。
     *
     * @param link 要渲染的連結實體
     * @return 配置好事件監聽器後的連結 View
     */
    private View createLinkView(Msgpush2LinkEntity link) {
        View item = LayoutInflater.from(this)
                .inflate(R.layout.view_msgpush2_link_item, this.binding.layoutLinks, false);
        // The description view shows either the description or, when there is none, the URL
        // itself.
        AlleTextView name = (AlleTextView) item.findViewById(R.id.tv_link_description);
        AlleTextView url = (AlleTextView) item.findViewById(R.id.tv_link_url);
        ImageView delete = (ImageView) item.findViewById(R.id.img_link_delete);
        delete.setVisibility(View.GONE);

        String description = link.getDescription();
        // With a description, the row shows it above the URL; without one, the URL moves into the
        // description view and the second line is hidden.
        if (description != null && !description.isEmpty()) {
            name.setText(description);
            url.setVisibility(View.VISIBLE);
            url.setText(link.getUrl());
        } else {
            name.setText(link.getUrl());
            url.setVisibility(View.GONE);
        }

        // The captured link's URL is opened through openLink, which ignores empty values.
        item.setOnClickListener(v -> onLinkClicked(link, v));
        return item;
    }

    /**
     * 組合發布者顯示文字，用於資訊區的「發布」欄。
     * 若有發送單位與發送者，以「單位 姓名」格式組合；若都沒有則顯示「未提供發送人」。
     *
     * @param announcement 含有 senderUnit 與 senderName 資料的公告實體
     * @return 組合完成的發布者顯示字串
     */
    private String senderText(Msgpush2AnnouncementEntity announcement) {
        // 組合發送單位與發送人姓名，無資料時顯示預設佔位文字
        List<String> parts = new ArrayList<>();
        // Unit and name are each added only when non-empty. For example, unit "X" and name "Y"
        // give "X Y", a name alone gives just the name, and neither gives the placeholder.
        if (announcement.getSenderUnit() != null && !announcement.getSenderUnit().isEmpty()) {
            parts.add(announcement.getSenderUnit());
        }
        if (announcement.getSenderName() != null && !announcement.getSenderName().isEmpty()) {
            parts.add(announcement.getSenderName());
        }
        return parts.isEmpty() ? "未提供發送人" : TextUtils.join(" ", parts);
    }

    /**
     * 取得公告的標題或內容（用於標題欄）。
     * 優先使用標題，若標題為空則使用內容。
     *
     * @param announcement 公告實體
     * @return 標題或內容字串
     */
    private String titleOrContent(Msgpush2AnnouncementEntity announcement) {
        // An empty title is treated like null, so the content is returned instead.
        String title = announcement.getTitle();
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return announcement.getContent() == null ? "" : announcement.getContent();
    }

    /**
     * 判斷公告是否為預約（排程）模式，即起始時間晚於目前時間。
     * @param startDate 公告的起始日期時間字串
     * @return 若起始時間晚於現在回 true，否則回 false
     */
    private boolean isScheduled(String startDate) {
        if (startDate == null || startDate.isEmpty()) {
            return false;
        }
        // 去除非數字字元，取前12碼與目前時間比較
        String normalized = startDate.replaceAll("[^0-9]", "");
        // A date-only start of 8 digits, or any shorter value, is never treated as scheduled.
        if (normalized.length() < 12) {
            return false;
        }
        return DateTools.compareDates(normalized.substring(0, 12), DateTools.currentTimestamp(12)) > 0;
    }

    /**
     * 使用系統瀏覽器開啟指定的 URL 連結。
     * 連結為空時不處理；裝置無法處理 ACTION_VIEW Intent 時記錄錯誤。
     *
     * @param url 要開啟的網址字串
     */
    private void openLink(String url) {
        // Null or empty URLs are ignored, both for link rows and for WebView navigations.
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            // ACTION_VIEW lets the system choose the app; a failure, for example no handler for
            // the scheme, is logged instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            AppLog.error("Msgpush2DetailActivity", "openLink failed", e);
        }
    }

    /**
     * 導航到公告編輯頁面，將目前公告的 UUID 傳入 Extra。
     */
    private void openEditPage() {
        // The edit page receives the same uuid and loads the announcement itself; no result is
        // expected back.
        Intent intent = new Intent(this, Msgpush2AddActivity.class);
        intent.putExtra("uuid", this.announcementUuid);
        startActivity(intent);
    }
}
