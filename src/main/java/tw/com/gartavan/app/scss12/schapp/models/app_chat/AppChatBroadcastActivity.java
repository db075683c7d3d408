/*
 * Screen for sending one message to many chat rooms at once: it loads the rooms the user may
 * broadcast to, tracks which are ticked, and sends text and/or new attachments to every ticked
 * room. A send starts in sendMessage; non-blank text first goes through an AI conflict check,
 * which either calls startSend directly or shows the warning bar, whose callbacks then call
 * startSend. startSend queues new attachments and broadcasts the text first. Each successful
 * broadcast then pulls the next queued attachment (token request, upload, broadcast of the
 * returned file uuid) until the queue is empty and a result dialog summarises the failures
 * collected along the way. The chain depends on fields shared across these callbacks:
 * pendingUploads, currentUpload, uploadType, failedChats and aiStyles.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core2.AccountManager;

import adapter.RecyclerAdapter;

import api.client.ApiRequest;

import base.BaseActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import app.core.AppGlobals;
import app.core.AppLog;

import app.download.FileUtil;

import headshot.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatAiWarningBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatAttachesBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatMessageBarFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;

import app.api.UploadRequest;

import user.UserInfo;

/**
 * 撰寫群發訊息頁。
 *
 * <p>這頁負責選取聊天室、發送文字或附件，必要時先跑 AI 衝突檢查。</p>
 */
public class AppChatBroadcastActivity extends BaseActivity
        implements ApiCallback,
        AppChatMessageBarFragment.OnMessageBarActionListener,
        AppChatAttachesBarFragment.AttachesCallback,
        AppChatAiWarningBarFragment.OnMessageBarActionListener {
    private final String TAG = "AppChatBroadcastActivity";

    private UserInfo settings;
    /**
     * Supplies the base URL and access token for every API request on this screen.
     */
    private AppGlobals userSession;

    private AppChatMessageBarFragment messageBarFragment;
    private AppChatAttachesBarFragment attachesBarFragment;
    private AppChatAiWarningBarFragment aiWarningBarFragment;

    /**
     * Stays visible across a whole send chain and is dismissed only at its end or on an error; its
     * message switches between the generic loading text and the AI-analysis text.
     */
    private ProgressDialog loadingDialog;

    /**
     * The message bar and the AI warning bar swap places: while a warning is shown the message bar
     * is hidden, and startSend restores it.
     */
    private FrameLayout messageBarContainer, attachesBarContainer, aiWarningBarContainer;
    private ImageView backButton;
    private AlleTextView broadcastCountText;
    private CheckBox selectAllCheckBox;
    private RecyclerView recyclerView;
    private RecyclerAdapter chatListAdapter;

    /**
     * photoPicker picks files and images and turns picked URIs into local files; filePicker takes
     * camera photos, and its static compressImage is used for image uploads.
     */
    private FileUtil photoPicker;
    private PermissionChecker filePicker;

    /**
     * Despite its name, this holds every loaded room keyed by chat uuid; selection is the
     * "isSelected" flag inside each JSONObject. The objects are the same instances held in
     * chatList, so a flag set through either collection shows in both.
     */
    private Map selectedChatMap = new HashMap();
    /**
     * Rooms sorted by name; this is the list handed to the adapter.
     */
    private List chatList = new ArrayList();
    /**
     * messageText carries the text being sent between sendMessage, the AI check and the
     * warning-bar callbacks.
     */
    private String classNo = "", subjectNo = "", messageText = "";
    /**
     * Mirrors the select-all checkbox so programmatic setChecked calls can be told apart from user
     * taps.
     */
    private boolean allSelected = false;

    /**
     * Fed by onAttachmentChanged; only entries whose "isNew" is true are queued for upload.
     */
    private List photoList = new ArrayList(); // JSONObjects
    private List fileList = new ArrayList(); // JSONObjects
    private File cameraFile = null;
    private String mimeType = "";

    /**
     * Copies of new attachments tagged with "type2" ("img" or "file"), consumed from the front by
     * uploadNextPending.
     */
    private List pendingUploads = new ArrayList();
    private JSONObject currentUpload = new JSONObject();
    /**
     * uploadType is "image" or "file" while an attachment is in flight and doubles as the
     * broadcast messageType; it is "" during the text broadcast.
     */
    private String uploadType = "", uploadToken = "";
    /**
     * Chat uuid to error text, accumulated over every broadcast of one send and cleared when the
     * next send starts; a later failure for the same room overwrites the earlier entry.
     */
    private Map failedChats = new HashMap();

    /**
     * Holds the AI result (is_sensitive and the style texts) and, once a style is chosen, the
     * original and refined content; it is reset after a fully successful send and before each
     * new AI check.
     */
    private JSONObject aiStyles = new JSONObject();

    // ==== 生命週期 ====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_broadcast);
        // All setup is done in initialize so onCreate only inflates the layout.
        initialize();
    }

    /**
     * 初始化當前畫面需要的資料、元件與事件。
     */
    private void initialize() {
        // The order matters: fragments are placed before views are bound, the adapter exists
        // before the list request is made, and the list request comes last so its callback always
        // finds chatListAdapter set.
        userSession = AppGlobals.getInstance();
        settings = AccountManager.getInstance().getCurrentUser();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        messageBarFragment = AppChatMessageBarFragment.newInstance();
        attachesBarFragment = AppChatAttachesBarFragment.newInstance();
        aiWarningBarFragment = AppChatAiWarningBarFragment.newInstance();
        aiWarningBarFragment.setBarBackground("#E1E1E1");
        aiWarningBarFragment.setTextColor("#222222");
        // Each show* call replaces whatever fragment is in its container, so re-running initialize
        // does not stack duplicate bars.
        showMessageBar();
        showAttachesBar();
        showAiWarningBar();

        photoPicker = new FileUtil(this);
        filePicker = new PermissionChecker(this);

        // getStringExtra returns null when the extra is missing, which replaces the "" defaults.
        classNo = getIntent().getStringExtra("clsno");
        subjectNo = getIntent().getStringExtra("subno");

        bindViews();
        setupNavigationBar();
        setupListeners();
        setupRecyclerView();

        // Dismissed by either callback of loadChatRoomList.
        loadingDialog.show();
        loadChatRoomList();
    }

    /**
     * 綁定頁面內各 view 到成員變數，統一集中管理。
     */
    private void bindViews() {
        messageBarContainer = (FrameLayout) findViewById(R.id.frame_message_bar);
        attachesBarContainer = (FrameLayout) findViewById(R.id.frame_attaches_bar);
        aiWarningBarContainer = (FrameLayout) findViewById(R.id.frame_ai_warning_bar);
        backButton = (ImageView) findViewById(R.id.img_back);
        broadcastCountText = (AlleTextView) findViewById(R.id.tv_broadcast_count);
        selectAllCheckBox = (CheckBox) findViewById(R.id.checkbox_all_select);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        broadcastCountText.setText(String.format("選擇群發目標(%s)", "0"));
        messageBarContainer.setVisibility(View.VISIBLE);
        attachesBarContainer.setVisibility(View.VISIBLE);
        // The AI warning bar stays hidden until a conflict check reports a risk.
        aiWarningBarContainer.setVisibility(View.GONE);
    }

    /**
     * 註冊 UI 事件，集中管理互動入口。
     */
    private void setupListeners() {
        backButton.setOnClickListener(this::onBackButtonClicked);

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateSelectionCount calls setChecked on this box, which fires this listener.
                // Because allSelected is updated first, that call returns here. Example: the user
                // unticks one of three rooms, allSelected becomes false, setChecked(false) arrives
                // with isChecked == allSelected, and the other two rooms keep their ticks instead
                // of all being cleared.
                if (isChecked == allSelected) return;
                setAllChatsSelected(isChecked);
            }
        });
    }

    /**
     * 返回鍵：關閉此頁。
     */
    private void onBackButtonClicked(View v) {
        finish();
    }

    // ==== Navigation Bar ====

    /**
     * 設定此頁的導覽列與返回行為。
     */
    private void setupNavigationBar() {
        // Builds a bar with a back chevron and the app name as title.
        NavigationBar nb = NavigationBar.newInstance();
        View.OnClickListener onBackClicked = this::onNavigationBackClicked;

        float defaultPicSize = getResources().getDimension(R.dimen.pic_size);
        float defaultTextSize = getResources().getDimension(R.dimen.text_size_title);
        float defaultTextMg = getResources().getDimension(R.dimen.margin_plus_half);

        nb.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, onBackClicked));
        nb.setTitle(ChatUtils.APP_NAME);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise;
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of the change not being restored.
        if (fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            ft.add(R.id.frame_navigation_bar, nb);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.frame_navigation_bar, nb);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 導覽列的返回：關閉此頁。
     */
    private void onNavigationBackClicked(View v) {
        finish();
    }

    // ==== Fragments Setup ====

    /**
     * 設定聊天室清單的 RecyclerView 與每一列的內容綁定。
     */
    private void setupRecyclerView() {
        // Binds one room per row; only the name is shown, and the other fields are reset each time
        // because rows are recycled and may still hold an earlier room's values.
        chatListAdapter = new RecyclerAdapter(this, R.layout.item_app_chat_broadcast_list, (h, chatRoom, position)->{
            CheckBox checkbox = (CheckBox) h.getView(R.id.checkbox);
            RoundedImageView img_pic = (RoundedImageView) h.getView(R.id.img_pic);
            AlleTextView tv_std_class = (AlleTextView) h.getView(R.id.tv_std_class);
            AlleTextView tv_std_seat = (AlleTextView) h.getView(R.id.tv_std_seat);
            AlleTextView tv_std_name = (AlleTextView) h.getView(R.id.tv_std_name);
            AlleTextView tv_tea_name = (AlleTextView) h.getView(R.id.tv_tea_name);

            img_pic.setImageResource(R.drawable.icon_account_default);
            tv_std_class.setText("");
            tv_std_seat.setText("");
            tv_std_name.setText(getChatName(chatRoom));
            tv_tea_name.setText("");

            // The listener is removed before setChecked so that rebinding a recycled row does not
            // fire the previous room's listener and change that room's selection.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(chatRoom.optBoolean("isSelected"));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // chatRoom is the same object stored in selectedChatMap, so the flag written
                    // here is what hasSelectedChat and buildSelectedUuids read.
                    setChatSelected(chatRoom, isChecked);
                }
            });
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(chatListAdapter);
    }

    /**
     * 把 AI 警示列 fragment 放進對應的容器。
     */
    private void showAiWarningBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // With no fragment the transaction is dropped uncommitted and the container stays as it
        // was.
        if (aiWarningBarFragment == null) return;
        ft.replace(R.id.frame_ai_warning_bar, aiWarningBarFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * 把附件列 fragment 放進對應的容器。
     */
    private void showAttachesBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (attachesBarFragment == null) return;
        ft.replace(R.id.frame_attaches_bar, attachesBarFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * 把訊息列 fragment 放進對應的容器。
     */
    private void showMessageBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (messageBarFragment == null) return;
        ft.replace(R.id.frame_message_bar, messageBarFragment);
        ft.commitAllowingStateLoss();
    }

    // ==== Data Loading ====

    /**
     * 載入可群發的聊天室清單，並依名稱排序。
     */
    private void loadChatRoomList() {
        // The response array is the room list; the extra object is only logged.
        String url = ChatUtils.buildChatUrl("room/r/broadcast-list");
        new ApiRequest(userSession.getTargetUrlBase(), url).setAccessToken(userSession.getAccessToken()).setPayload(new JSONObject())
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arrayResult, JSONObject JObjResult) {
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", "getChatRoomList", JObjResult, arrayResult));

                        loadingDialog.dismiss();
                        // The map is rebuilt from scratch: rooms with a blank uuid are dropped,
                        // and if two entries share a uuid the later one replaces the earlier, so
                        // each uuid appears once in the list.
                        selectedChatMap.clear();
                        for (int i = 0; i < arrayResult.length(); i++) {
                            JSONObject obj = arrayResult.optJSONObject(i);
                            if (obj != null) {
                                String uuid = getChatUuid(obj);
                                if (!StringUtil.isBlank(uuid)) selectedChatMap.put(uuid, obj);
                            }
                        }
                        // HashMap values come out in no fixed order, so the sort below gives the
                        // list its only stable order.
                        chatList = new ArrayList(selectedChatMap.values());
                        // String.compareTo compares UTF-16 code units, so the order is
                        // case-sensitive: "B" sorts before "a", and rooms with no name sort first.
                        Collections.sort(chatList, (JSONObject o1, JSONObject o2) -> {
                            return getChatName(o1).compareTo(getChatName(o2));
                        });

                        AppLog.debug(TAG, "dataList = " + chatList);
                        chatListAdapter.setData(chatList);

                        // Any "isSelected" flag already present in the server objects is reflected
                        // in the count and the select-all box.
                        updateSelectionCount();
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug(TAG, String.format("%s: result = %s", "getChatRoomList", error));
                        loadingDialog.dismiss();
                        StyledDialogBuilder.with(AppChatBroadcastActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(error)
                                .show();
                    }
                });
    }

    /**
     * 把文字或已上傳的附件群發給已選取的聊天室。
     */
    private void broadcastMessage(String content, String messageType, String fileUuid) {
        // Used both for the text message and once per uploaded attachment; only the text payload
        // carries the AI fields.
        String url = ChatUtils.buildChatUrl("message/w/broadcast");
        JSONObject payload = new JSONObject();
        try {
            payload.put("chatUuids", buildSelectedUuids());
            payload.put("messageType", messageType);
            if ("text".equals(messageType)) {
                payload.put("content", content);
                // The defaults describe an unchecked message. Example: with no AI risk, aiStyles
                // is empty, so contentOriginal equals content, contentAiRefined is "", and
                // isAiRefined and isSensitive are both "0".
                payload.put("contentOriginal", aiStyles.optString("content_original", content));
                payload.put("contentAiRefined", aiStyles.optString("content_ai_refined"));
                payload.put("isAiRefined", aiStyles.optString("is_ai_refined", "0"));
                payload.put("isSensitive", aiStyles.optString("is_sensitive", "0"));
            } else {
                // messageType here is uploadType ("image" or "file"), and fileUuid is the
                // returnCode from the upload callback.
                payload.put("fileUuid", fileUuid);
            }
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        new ApiRequest(userSession.getTargetUrlBase(), url).setAccessToken(userSession.getAccessToken()).setParams(payload)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arrayResult, JSONObject JObjResult) {
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", "broadcastMessage", JObjResult, arrayResult));
                        // Each successful broadcast moves the chain on: either the queue is
                        // finished and the summary shows, or the next attachment is uploaded. An
                        // error ends the chain here, so queued attachments stay unsent and no
                        // summary appears.
                        collectFailedChats(arrayResult, JObjResult);
                        if (pendingUploads.isEmpty()) {
                            if (loadingDialog.isShowing()) loadingDialog.dismiss();
                            showSendResults();
                        } else {
                            uploadNextPending();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug(TAG, String.format("%s: result = %s", "broadcastMessage", error));
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                        StyledDialogBuilder.with(AppChatBroadcastActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(error)
                                .show();
                    }
                });
    }

    /**
     * 請 AI 檢查訊息是否有疑慮；有疑慮時顯示 AI 警示列與建議的改寫，否則直接發送。
     */
    private void checkConflictByAi() {
        // Reads the text from messageText rather than a parameter, so sendMessage must set the
        // field before calling this.
        String url = ChatUtils.buildChatUrl("message/w/conflict-check");
        JSONObject payload = new JSONObject();
        try {
            payload.put("userText", messageText);
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        new ApiRequest(userSession.getTargetUrlBase(), url).setAccessToken(userSession.getAccessToken()).setParams(payload)
                .setPagingAndFields(0, 9999)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arrayResult, JSONObject JObjResult) {
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", "conflictByAi", JObjResult, arrayResult));
                        loadingDialog.dismiss();
                        // The risk data may arrive either as the first array element or in the
                        // extra object.
                        JSONObject riskObj = arrayResult.optJSONObject(0);
                        // 第一筆結果沒有衝突欄位、而 extra 有時，改用 extra
                        if ((riskObj == null || (!riskObj.has("isConflict") && !riskObj.has("is_conflict")))
                                && (JObjResult.has("isConflict") || JObjResult.has("is_conflict"))) {
                            riskObj = JObjResult;
                        }
                        // Each case that gives no usable verdict (no object, an "error" field, or
                        // no conflict) sends the text unchanged, so a failing check never blocks
                        // sending.
                        if (riskObj == null) {
                            startSend(messageText);
                            return;
                        }
                        if (!StringUtil.isBlank(riskObj.optString("error"))) {
                            startSend(messageText);
                            return;
                        }
                        // "isConflict" wins over "is_conflict"; optInt gives 0 for a missing or
                        // non-numeric value, which counts as no conflict.
                        int isSensitive = riskObj.has("isConflict") ?
                                riskObj.optInt("isConflict") : riskObj.optInt("is_conflict");
                        if (isSensitive == 0) {
                            startSend(messageText);
                            return;
                        }
                        try {
                            // Stored as a string so broadcastMessage can later send it as
                            // isSensitive, e.g. "1".
                            aiStyles.put("is_sensitive", String.valueOf(isSensitive));
                            aiStyles.put("approachable", optStringOr(riskObj, "styleApproachable", "style_approachable"));
                            aiStyles.put("short", optStringOr(riskObj, "styleShort", "style_short"));
                            aiStyles.put("major", optStringOr(riskObj, "styleMajor", "style_major"));
                            // Sending now waits for the user to pick a style or refuse in the
                            // warning bar.
                            messageBarContainer.setVisibility(View.GONE);
                            aiWarningBarContainer.setVisibility(View.VISIBLE);
                            aiWarningBarFragment.showWarning(messageText, aiStyles);
                        } catch (Exception e) {
                            AppLog.error(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug(TAG, String.format("%s: result = %s", "conflictByAi", error));
                        loadingDialog.dismiss();
                        // A failed check also falls through to sending the original text.
                        startSend(messageText);
                    }
                });
    }

    /**
     * 取得附件上傳用的 token，取得後上傳目前這筆附件；取不到就換下一筆。
     */
    private void requestUploadToken() {
        String url = ChatUtils.buildChatUrl("message/r/attachment-token");
        new ApiRequest(userSession.getTargetUrlBase(), url).setAccessToken(userSession.getAccessToken()).setPayload(new JSONObject())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arrayResult, JSONObject JObjResult) {
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", "getAttachmentToken", JObjResult, arrayResult));
                        // Looks in four places in order: first element upload_token, then
                        // uploadToken, then the same two keys on the extra object.
                        JSONObject item = arrayResult.optJSONObject(0);
                        String token = item != null ? item.optString("upload_token") : "";
                        if (StringUtil.isBlank(token)) token = item != null ? item.optString("uploadToken") : "";
                        if (StringUtil.isBlank(token)) token = JObjResult.optString("upload_token");
                        if (StringUtil.isBlank(token)) token = JObjResult.optString("uploadToken");
                        if (StringUtil.isBlank(token)) {
                            // Without a token the current attachment is skipped and nothing is
                            // recorded in failedChats, so it is missing from the summary.
                            uploadNextPending();
                            return;
                        }
                        uploadToken = token;
                        uploadFile(token);
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug(TAG, String.format("%s: result = %s", "getAttachmentToken", error));
                        uploadNextPending();
                    }
                });
    }

    /**
     * 上傳目前這筆附件；圖片會先轉成 jpeg，轉換失敗則上傳原檔。
     */
    private void uploadFile(String uploadToken) {
        // For a plain file the full local path is used as the name passed to the upload.
        String filepath = currentUpload.optString("filepath");
        String filename = filepath;
        if ("image".equals(uploadType)) {
            filename = currentUpload.optString("filename");
            // Cuts the extension at the last dot before adding ".jpeg". Example: "IMG_1.png"
            // becomes "IMG_1.jpeg"; "a.b.png" keeps "a.b"; ".png" leaves a blank name, so
            // "image.jpeg" is used.
            if (filename.contains(".")) filename = filename.substring(0, filename.lastIndexOf('.'));
            filename = PermissionChecker.compressImage(this, filepath,
                    (!StringUtil.isBlank(filename) ? filename : "image") + ".jpeg", 2);
            // A blank result from compressImage means conversion failed, and the original file is
            // uploaded instead.
            if (StringUtil.isBlank(filename)) filename = filepath;
        }
        JSONObject all = new JSONObject();
        // The result comes back asynchronously through onSuccess2 or onFailure with the action
        // "uploadAttachment".
        String fullUrl = "/web-root/open/file/u/" + uploadToken;
        UploadRequest ur = new UploadRequest(this);
        ur.upload("uploadAttachment", userSession.getTargetUrlBase(),
                fullUrl, all, userSession.getAccessToken(), filename, uploadToken);
    }

    // ==== Upload Flow ====

    /**
     * 取出下一筆待上傳的附件並設定 uploadType；全部處理完就顯示發送結果。
     */
    private void uploadNextPending() {
        // Reached both when the queue is drained and when there was nothing to upload after the
        // text.
        if (pendingUploads.isEmpty()) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            showSendResults();
            return;
        }
        // First in, first out: photos were queued before files in startSend, so they go first.
        currentUpload = (JSONObject) pendingUploads.remove(0);
        // Sets the messageType used when broadcasting this attachment.
        uploadType = "img".equals(currentUpload.optString("type2")) ? "image" : "file";
        requestUploadToken();
    }

    /**
     * 開始發送：收集新的附件，文字有內容就先群發文字，否則直接上傳附件。
     */
    private void startSend(String content) {
        // Restores the normal bars whether the send came from the message bar or the AI warning
        // bar.
        messageBarContainer.setVisibility(View.VISIBLE);
        attachesBarContainer.setVisibility(View.VISIBLE);
        aiWarningBarContainer.setVisibility(View.GONE);
        messageText = content;
        // Each send builds a fresh queue. Items are copied through a toString round trip, so
        // adding "type2" does not touch the objects held by the attachments bar.
        pendingUploads = new ArrayList();
        try {
            for (JSONObject img : (List<JSONObject>) photoList) {
                if (img.optBoolean("isNew")) {
                    JSONObject item = new JSONObject(img.toString());
                    item.put("type2", "img");
                    pendingUploads.add(item);
                }
            }
            for (JSONObject file : (List<JSONObject>) fileList) {
                if (file.optBoolean("isNew")) {
                    JSONObject item = new JSONObject(file.toString());
                    item.put("type2", "file");
                    pendingUploads.add(item);
                }
            }
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        // With blank text and no new attachments nothing happens and no dialog appears.
        if (!pendingUploads.isEmpty() || !StringUtil.isBlank(messageText)) {
            // A failed check stops the send before failedChats is cleared or the loading dialog
            // appears.
            if (validateAttachments(pendingUploads)) return;
            failedChats.clear();
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
            // Text is broadcast first; its success callback then starts the attachment queue.
            if (!StringUtil.isBlank(messageText)) {
                uploadType = "";
                broadcastMessage(messageText, "text", "");
                return;
            }
            uploadNextPending();
        }
    }

    /**
     * 檢查非圖片的附件是否還存在、有沒有超過大小限制；有問題就提示並回傳 true。
     */
    private boolean validateAttachments(List files) {
        // Images are skipped; every other file must still exist and be under the limit, and
        // checking stops at the first problem.
        for (JSONObject file : (List<JSONObject>) files) {
            if ("img".equals(file.optString("type2"))) continue;
            File localFile = new File(file.optString("filepath"));
            if (!localFile.exists()) {
                StyledDialogBuilder.with(this).setTitle(getString(R.string.notice))
                        .setMessageText("「" + file.optString("filename") + "」檔案已逾期，請刪除後重新選擇。").show();
                return true;
            }
            // 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly that size is already
            // rejected.
            if (localFile.length() >= 10 * 1024 * 1024) {
                StyledDialogBuilder.with(this).setTitle(getString(R.string.notice))
                        .setMessageText("「" + file.optString("filename") + "」超過檔案大小限制(10MB)。").show();
                return true;
            }
        }
        return false;
    }

    // ==== Broadcast Helpers ====

    /**
     * 從群發結果中記下發送失敗的聊天室與錯誤訊息。
     */
    private void collectFailedChats(JSONArray arrayResult, JSONObject JObjResult) {
        // Per-room results are read from the first array element when it has "items", otherwise
        // from the extra object.
        JSONObject first = arrayResult.optJSONObject(0);
        JSONObject source = first != null && first.has("items") ? first : JObjResult;
        JSONArray items = source.optJSONArray("items");
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // optBoolean gives false for a missing field, so an item without "success" counts as
            // failed.
            if (item == null || item.optBoolean("success")) continue;
            String chatUuid = item.optString("chat_uuid");
            if (StringUtil.isBlank(chatUuid)) chatUuid = item.optString("chatUuid");
            failedChats.put(chatUuid, item.optString("error"));
        }
    }

    /**
     * 更新已選取數量的文字與全選勾選框。
     */
    private void updateSelectionCount() {
        // Counts ticked rooms among all loaded rooms.
        int count = 0;
        for (JSONObject chatInfo : (Collection<JSONObject>) selectedChatMap.values()) {
            if (chatInfo.optBoolean("isSelected")) count++;
        }

        broadcastCountText.setText("選擇群發目標(" + count + ")");

        // The box is ticked only when there is at least one room and every room is ticked; an
        // empty list leaves it unticked.
        allSelected = !selectedChatMap.isEmpty();
        for (JSONObject chatInfo : (Collection<JSONObject>) selectedChatMap.values()) {
            if (!chatInfo.optBoolean("isSelected")) {
                allSelected = false;
                break;
            }
        }
        // Fires the select-all listener, which returns early because allSelected already matches.
        selectAllCheckBox.setChecked(allSelected);
    }

    /**
     * 是否至少選了一個聊天室。
     */
    private boolean hasSelectedChat() {
        // Reads the "isSelected" flags, so rooms loaded without that field count as unselected.
        for (Map.Entry<String, JSONObject> entry : (Set<Map.Entry<String, JSONObject>>) selectedChatMap.entrySet()) {
            if (entry.getValue().optBoolean("isSelected", false)) return true;
        }
        return false;
    }

    /**
     * 清空照片與檔案清單。
     */
    private void clearAttachments() {
        photoList.clear();
        fileList.clear();
    }

    /**
     * 發送完成後清空訊息、AI 結果、上傳狀態與附件。
     */
    private void resetState() {
        // failedChats is left alone here; the next send clears it in startSend.
        messageText = "";
        aiStyles = new JSONObject();
        pendingUploads = new ArrayList();
        currentUpload = new JSONObject();
        uploadType = "";
        uploadToken = "";
        messageBarFragment.updateShareState(false);
        attachesBarFragment.clearItems();
        clearAttachments();
    }

    /**
     * 顯示發送結果；全部成功就重設畫面，否則列出失敗的聊天室。
     */
    private void showSendResults() {
        // Only a fully successful send clears the selection, text and attachments; on partial
        // failure they are kept and only the list of failed rooms is shown.
        if (failedChats.isEmpty()) {
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.notice))
                    .setMessageText("訊息已發送")
                    .show();
            setAllChatsSelected(false);
            resetState();
            return;
        }
        StringBuilder msg = new StringBuilder();
        msg.append("部分聊天室發送失敗:");
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) failedChats.entrySet()) {
            // Rooms are named from the loaded list, falling back to the raw uuid.
            String chatName = getChatNameOrKey(entry.getKey());
            String error = StringUtil.isBlank(entry.getValue()) ? "發送失敗" : entry.getValue();
            msg.append("\n・").append(chatName).append(":").append(error);
        }
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.notice))
                .setMessageText(msg.toString())
                .show();
    }

    /**
     * 取得聊天室名稱；找不到名稱時回傳 chatUuid。
     */
    private String getChatNameOrKey(String chatUuid) {
        JSONObject chat = (JSONObject) selectedChatMap.get(chatUuid);
        String chatName = chat == null ? "" : getChatName(chat);
        // A uuid not in the map, or a room with a blank name, yields the uuid itself.
        return StringUtil.isBlank(chatName) ? chatUuid : chatName;
    }

    /**
     * 組出呼叫所需的 chatUuid 字串，確保 API 參數完整。
     */
    private String buildSelectedUuids() {
        // Example: rooms "a" and "c" ticked gives "a,c"; nothing ticked gives ""; the order
        // follows HashMap iteration.
        StringBuilder uuids = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, JSONObject> entry : (Set<Map.Entry<String, JSONObject>>) selectedChatMap.entrySet()) {
            if (entry.getValue().optBoolean("isSelected", false)) {
                if (!first) uuids.append(",");
                uuids.append(entry.getKey());
                first = false;
            }
        }

        return uuids.toString();
    }

    /**
     * 設定單一聊天室的選取狀態並更新數量。
     */
    private void setChatSelected(JSONObject chatRoom, boolean selected) {
        // Writes the flag into the shared object and re-puts it under its uuid, then refreshes the
        // count and the select-all box.
        try {
            String chatUuid = getChatUuid(chatRoom);
            chatRoom.put("isSelected", selected);
            selectedChatMap.put(chatUuid, chatRoom);
            updateSelectionCount();
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * 全選或全不選所有聊天室，並重新整理清單。
     */
    private void setAllChatsSelected(boolean selected) {
        // Rebuilds the map from chatList so that it matches the displayed rooms exactly, setting
        // every room's flag to the same value.
        try {
            selectedChatMap.clear();

            for (int i = 0; i < chatList.size(); i++) {
                JSONObject chatRoom = (JSONObject) chatList.get(i);

                chatRoom.put("isSelected", selected);
                String chatUuid = getChatUuid(chatRoom);
                selectedChatMap.put(chatUuid, chatRoom);
            }

            // Resetting the adapter data redraws the visible rows so their checkboxes show the new
            // flags.
            chatListAdapter.setData(chatList);

            updateSelectionCount();
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * 取得聊天室名稱，支援 chat_name 與 chatName 兩種欄位。
     */
    private String getChatName(JSONObject jobj) {
        // "chat_name" wins; "chatName" is used only when the first is blank.
        String chatName = jobj.optString("chat_name");
        return StringUtil.isBlank(chatName) ? jobj.optString("chatName") : chatName;
    }

    /**
     * 取得聊天室 uuid，支援 chat_uuid 與 chatUuid 兩種欄位。
     */
    private String getChatUuid(JSONObject jobj) {
        // Same precedence as getChatName: "chat_uuid" first, then "chatUuid".
        String chatUuid = jobj.optString("chat_uuid");
        return StringUtil.isBlank(chatUuid) ? jobj.optString("chatUuid") : chatUuid;
    }

    // 先取 primaryKey，空白時改取 fallbackKey
    private String optStringOr(JSONObject obj, String primaryKey, String fallbackKey) {
        // Used for the AI style texts, which may arrive in camelCase or snake_case.
        String value = obj.optString(primaryKey);
        return !StringUtil.isBlank(value) ? value : obj.optString(fallbackKey);
    }

    // ==== Interface Implementations ====

    /**
     * 依新增或刪除更新照片、檔案清單。
     */
    @Override
    public void onAttachmentChanged(String action, String fileType, JSONObject fileObj) {
        AppLog.debug(TAG, String.format("action = %s, type = %s, file = %s", action, fileType, fileObj));
        // Unknown actions or file types are ignored; delete uses List.remove(Object), which
        // removes the first element equal to fileObj.
        switch (action) {
            case "add":
                switch (fileType) {
                    case "photo":
                        photoList.add(fileObj);
                        break;
                    case "file":
                        fileList.add(fileObj);
                        break;
                }
                break;
            case "delete":
                switch (fileType) {
                    case "photo":
                        photoList.remove(fileObj);
                        break;
                    case "file":
                        fileList.remove(fileObj);
                        break;
                }
                break;
        }
        AppLog.debug(TAG, String.format("imgsList: Count = %s, Data = %s", photoList.size(), photoList));
        AppLog.debug(TAG, String.format("filesList: Count = %s, Data = %s", fileList.size(), fileList));
    }

    /**
     * 開啟檔案選擇器挑選要附加的檔案。
     */
    @Override
    public void onAttachFile() {
        mimeType = "file/*";
        photoPicker.pickFile("application/*", true);
    }

    /**
     * 讓使用者選擇用相機拍照或從圖片庫挑照片。
     */
    @Override
    public void onAttachPicture() {
        // Picking an item dismisses the dialog at once: index 0 takes a camera photo, index 1
        // opens the image picker.
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                // Keeps the File returned by takePhoto.
                                cameraFile = filePicker.takePhoto();
                                break;
                            case 1:
                                mimeType = "image/*";
                                photoPicker.pickImage(photoPickerLauncher);
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * 送出前檢查是否選了聊天室；有文字時先請 AI 檢查，沒有文字就直接發送附件。
     */
    @Override
    public void sendMessage(String message, JSONObject chatInfo) {
        AppLog.debug(TAG, "onSendMessage = " + message);
        // The rooms must be chosen before anything is checked or sent.
        if (!hasSelectedChat()) {
            StyledDialogBuilder.with(this).setTitle(getString(R.string.notice)).setMessageText("未選取聊天室").show();
            return;
        }
        // Blank text skips the AI check and sends only attachments; with none, startSend does
        // nothing.
        if (StringUtil.isBlank(message)) {
            startSend(message);
            return;
        }
        messageText = message;
        // Cleared before each check so style data from an earlier check does not leak into this
        // send's payload.
        aiStyles = new JSONObject();
        loadingDialog.setMessage("AI分析訊息中");
        loadingDialog.show();
        checkConflictByAi();
    }

    /**
     * 附件上傳成功就以回傳的檔案 uuid 群發，否則換下一筆。
     */
    @Override
    public void onSuccess2(String action, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(TAG, String.format("%s: returnCode = %s, extra = %s, para = %s", action, returnCode, extra, para));
        // Only upload results are handled; returnCode is treated as the uploaded file's uuid.
        if ("uploadAttachment".equals(action)) {
            String uploadMessage = para.length() > 0 && para.optJSONObject(0) != null
                    ? para.optJSONObject(0).optString("message") : "";
            // Success needs a non-blank returnCode and the first para object's "message" equal to
            // "success". Example: returnCode "abc" with para [{"message":"success"}] broadcasts
            // "abc" as uploadType; any other result skips to the next attachment without recording
            // a failure.
            if (StringUtil.isBlank(returnCode) || !"success".equals(uploadMessage)) {
                uploadNextPending();
                return;
            }
            broadcastMessage("", uploadType, returnCode);
        }
    }

    /**
     * 附件上傳失敗就繼續下一筆；其他失敗則顯示錯誤訊息。
     */
    @Override
    public void onFailure(String action, String returnCode, JSONObject extra) {
        if ("uploadAttachment".equals(action)) {
            // Failed uploads move on to the next item on the UI thread, since this callback may
            // run on another thread.
            runOnUiThread(this::uploadNextPending);
            return;
        }
        // The part before the first "_" decides whether the error dialog is posted to the UI
        // thread.
        String[] actions = action.split("_");
        if (actions[0].equals("file") || actions[0].equals("photo") || action.startsWith("msg")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = getString(R.string.error);
                        String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
                        // Keeps the text after the first colon. Example: "E01:bad type" becomes
                        // "bad type"; with no colon, indexOf gives -1 and the whole text stays.
                        msg = msg.substring(msg.indexOf(":") + 1);
                        // A whitelist rejection is replaced with the list of allowed extensions
                        // and shown as a notice instead of an error.
                        if (msg.contains("白名單")) {
                            title = getString(R.string.notice);
                            msg = "只提供副檔名為pdf, xls, xlsx, xlsm, doc, docx, jpg, jpeg, png, bmp, zip, tif, tiff, json, 3gp, mp4的檔案上傳";
                        }
                        new AlertDialog.Builder(AppChatBroadcastActivity.this)
                                .setTitle(title)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // This branch builds its dialog on the calling thread, unlike the branch above.
            String msg = extra.has("message") ? extra.optString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        // Runs on every path except the upload one, which returns earlier.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /**
     * 以 AI 警示列選定的內容發送，並記下原文與選用的改寫。
     */
    @Override
    public void onSendMessage(String message, String originalMessage, String selectedStyle) {
        // message is the text chosen in the warning bar; selectedStyle is used as a key into
        // aiStyles, so a style key not stored there gives an empty refined text.
        AppLog.error(TAG, "sendMessage = " + message + ", originalMessage = " + originalMessage + ", selectedStyle = " + selectedStyle);
        if (!hasSelectedChat()) {
            StyledDialogBuilder.with(this).setTitle(getString(R.string.notice)).setMessageText("未選取聊天室").show();
            return;
        }
        try {
            // These join the is_sensitive value already stored by the AI check, so the text
            // payload reports the original, the chosen rewrite and the refined flag "1".
            aiStyles.put("content_original", originalMessage);
            aiStyles.put("content_ai_refined", aiStyles.optString(selectedStyle));
            aiStyles.put("is_ai_refined", "1");
            startSend(message);
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * 不採用 AI 建議，直接送出原訊息。
     */
    @Override
    public void onRefuse() {
        // Sends the original text; aiStyles still holds is_sensitive, so the payload is marked
        // sensitive while is_ai_refined falls back to "0".
        startSend(messageText);
    }

    /**
     * Both share callbacks are empty, so confirming or cancelling a share changes nothing here.
     */
    @Override
    public void onCancelShare() {
    }

    @Override
    public void onConfirmShare() {
    }

    /**
     * 清除訊息列的分享狀態與所有附件。
     */
    @Override
    public void clearReply() {
        // Same cleanup resetState does for the bars and attachment lists, leaving the text, AI and
        // upload state as they are.
        messageBarFragment.updateShareState(false);
        attachesBarFragment.clearItems();
        clearAttachments();
    }

    // ==== Activity Result Launchers ====
    // 處理選取後的照片清單：有選到就逐一轉成附件資料，否則記錄沒有媒體
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), uris -> {
        // Registered as a field initializer so it exists before the activity starts; the picker
        // allows at most five items. Each picked file becomes {filename, filepath, isNew: true}
        // and is handed to the attachments bar; entries that fail to build are skipped.
        if (!uris.isEmpty()) {
            File file;
            AppLog.debug("PhotoPicker", "Number of items selected: " + uris.size());
            photoPicker.setUris(uris.toArray(new Uri[0]));
            File[] files = photoPicker.getFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    file = files[i];
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("filename", file.getName());
                        obj.put("filepath", file.getAbsolutePath());
                        obj.put("isNew", true);
                        attachesBarFragment.addPicItem(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    });

}
