/*
 * Runs one chat room screen. It reads the room JSON from the launching intent and decides whether
 * the user may post. For posting users, onResume fetches a WebSocket ticket, opens the socket,
 * then loads the member list and the message history over REST. Every message and date separator
 * is kept in chatDataMap, and chatItems is the rplytime-sorted list rebuilt from it and handed to
 * a three-type RecyclerAdapter. Live socket events come back through ChatWebSocketManager into
 * onSuccess, which dispatches on the UI thread to handleChatCommand. Typed text first goes out for
 * an AI check; sendPendingMessage then posts the text and queues attachments, which upload one at
 * a time.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ClmUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.makeramen.roundedimageview.RoundedImageView;

import app.listener.WebSocketManager;
import app.listener.ReconnectListener;
import app.listener.ApiCallback;

import app.api.UploadRequest;

import androidx.activity.result.contract.ActivityResultContracts;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import app.chat.ChatWebSocketManager;

import app.core.AppLog;
import app.core.AppGlobals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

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

import app.download.FileUtil;
import app.download.DownloadUtil;
import app.download.DownloadCallback;

import headshot.PermissionChecker;
import headshot.ImagePreviewDialog;

import app.core2.AccountManager;
import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.dialog.ChatConflictDialog;
import app.dialog.MenuSheetBuilder;
import api.client.ApiRequest;
import okio.ByteString;
import user.UserInfo;
import app.date.DateTools;

public class AppChatRoomActivity extends BaseActivity implements ApiCallback, DownloadCallback, ChatWebSocketManager.ChatSocketCallback, AppChatMessageBarFragment.OnMessageBarActionListener, AppChatAttachesBarFragment.AttachesCallback, AppChatAiWarningBarFragment.OnMessageBarActionListener {
    private final String TAG = "AppChatRoomActivity";
    private LinearLayout infoLayout;
    private LinearLayout memberLayout;
    private LinearLayout aiAnalyzeLayout;
    private ImageView closeImage;
    private RecyclerView recyclerView;
    private FrameLayout messageBarFrame;
    private FrameLayout attachesBarFrame;
    private FrameLayout aiWarningBarFrame;

    /**
     * These three fragments are created only when the room is not read only. In read-only mode
     * they stay null, and showMessageBar, showAttachesBar and showAiWarningBar return without
     * adding anything.
     */
    private AppChatMessageBarFragment messageBarFragment;
    private AppChatAttachesBarFragment attachesBarFragment;
    private AppChatAiWarningBarFragment aiWarningBarFragment;
    private AppGlobals appSettings;
    private UserInfo userSession;
    /**
     * Created on the first ticket and reused afterwards: each later ticket re-initializes this
     * same instance with the new URL. onStop disconnects it unless a picker or a share selection
     * is in progress.
     */
    private WebSocketManager webSocketManager;
    /**
     * Both listeners are kept as fields so that sendReadReceipt can hand the same callbacks to the
     * manager again when a fresh ticket re-initializes the connection.
     */
    private WebSocketListener webSocketListener;
    private ReconnectListener reconnectListener;
    /**
     * Builds outgoing command JSON and parses incoming socket text, reporting back through
     * onSuccess and onError. It stays null in read-only mode, where no socket is opened.
     */
    private ChatWebSocketManager chatMessageHandler;
    private RecyclerAdapter chatAdapter;
    private FileUtil photoPicker;
    private PermissionChecker attachmentHelper;
    /**
     * This dialog cannot be cancelled and is shown while a typed message waits for the AI check.
     * The "ai" branch of handleChatCommand dismisses it, and so does onFailure.
     */
    private ProgressDialog loadingDialog;

    private boolean wsConnected = false;
    private boolean wsReady = false;
    /**
     * True when the user may only view. It comes from canPostMessage and makes initData skip the
     * socket, the message bar and the attachment helpers. History then loads through
     * fetchManagerMessageList instead of fetchMessageList.
     */
    private boolean readOnly = false;
    /**
     * The subno passed in with the room data. canPostMessage compares it with the room's own subno
     * for the "sch" role.
     */
    private String selectedSubno = "";
    private JSONObject chatRoomData = new JSONObject();
    private String chatUuid = "";
    /**
     * The current member's record, taken from ChatUtils after the members load. Its last_read_uuid
     * decides whether applyMessageList needs to send a read marker. The "read" event rewrites it
     * when the server confirms this user's own read.
     */
    private JSONObject memberData = new JSONObject();
    /**
     * Stays true until the first history batch has been laid out by onMessagesLoaded. While it is
     * set, the scroll listener does not page, and every new ticket triggers loadChatMembers and so
     * a fresh history load.
     */
    private boolean firstLoad = true;
    /**
     * loadingMore blocks a second page request while one is in flight. hasMoreMessages turns false
     * on the first empty batch, and nothing sets it back to true, so top-scroll paging stops for
     * the rest of the screen's life.
     */
    private boolean loadingMore = false;
    private boolean hasMoreMessages = true;
    /**
     * Cursor for the next older page: the uuid and yyyy-MM of the oldest message in the last
     * batch. When a search hit is not loaded yet, onAttachResult points the cursor at that hit
     * instead.
     */
    private String oldestMessageUuid = "";
    private String oldestYearMonth = "";
    /**
     * Entries of uuid, hmdate and content for sensitive, unrecalled messages in time order.
     * collectSensitiveMessages fills it, and ChatConflictDialog lists it.
     */
    private JSONArray conflictList = new JSONArray();
    /**
     * Holds every list row. Message items are keyed by uuid, day separators by "slogan_" plus
     * yyyyMMdd, and the join row by "slogan_add_member". The items are mutable JSONObjects shared
     * with chatItems, selectedMap and other items' replyData, so a change made through one
     * reference is seen everywhere.
     */
    private Map chatDataMap = new HashMap<String, JSONObject>();
    /**
     * The adapter's rows. They are usually rebuilt from chatDataMap, sorted by rplytime text. Live
     * chat messages and join rows are appended at the end without re-sorting.
     */
    private List chatItems = new ArrayList();
    /**
     * The message being replied to, as handed over by the message bar. consumeParentUuid reads its
     * uuid once and resets it, so only the first message sent afterwards carries parent_rply_uuid.
     */
    private JSONObject pendingMessage = new JSONObject();
    /**
     * Text waiting for the AI check. Every incoming "chat" event clears it, and sendPendingMessage
     * overwrites it.
     */
    private String pendingText = "";
    /**
     * True while a picker, camera or file flow is open, so that onResume and onStop leave the
     * socket alone. It is cleared by an incoming chat event, by clearReply or by a socket failure.
     */
    private boolean attachPicking = false;
    /**
     * Attachments currently shown in the attaches bar, kept in step through onAttachmentChanged.
     * Only entries whose isNew is true are sent by sendPendingMessage.
     */
    private List photoList = new ArrayList();
    private List fileList = new ArrayList();
    /**
     * The file the camera writes to. It is checked and processed when the camera result reaches
     * onActivityResult.
     */
    private File cameraFile = null;
    private int pageIndex = 0;
    private int pageSize = 0;
    private String pickerMimeType = "";
    private JSONArray pendingAttachments = new JSONArray();
    /**
     * FIFO of attachment copies tagged with type2 "img" or "file". sendNextAttachment removes one
     * at a time into currentFile.
     */
    private List queuedFiles = new ArrayList();
    private JSONObject currentFile = new JSONObject();
    /**
     * An empty value means no upload is running, which lets sendPendingMessage start the queue.
     * Otherwise it is "image" or "file", and the same value is sent as message_type for the
     * uploaded attachment.
     */
    private String currentFileType = "";
    private String uploadToken = "";
    /**
     * State of one share run: URIs of downloaded files, collected texts, the number of selected
     * messages, and a counter in a one-element array. Text items advance the counter at once and
     * files advance it in onDownloadResult. The chooser opens when the counter reaches shareTotal.
     */
    List shareUris = new ArrayList();
    List shareTexts = new ArrayList();
    int shareTotal = 0;
    int[] shareIndex = {0};
    /**
     * True while the AI warning bar replaces the message bar. While it is set, the reply, recall,
     * copy and share actions from the long-press menu do nothing.
     */
    private boolean isBlocked = false;
    /**
     * Holds the AI's sensitivity value and its three suggested rewrites under approachable, short
     * and major. After the user picks one it also holds content_original, content_ai_refined and
     * is_ai_refined. sendTextMessage reads it and then replaces it with an empty object.
     */
    private JSONObject aiResult = new JSONObject();
    /**
     * A search hit to scroll to once the next history batch is applied. The top-scroll loader
     * clears it so paging does not jump back to an old hit.
     */
    private String selectedReplyUuid = "";
    /**
     * Keyword returned by the message search screen. The sender and receiver binders highlight
     * every match of it in message text.
     */
    private String searchKeyword = "";
    /**
     * True while the user is picking messages to share. It shows the row checkboxes, turns taps
     * into toggles and stops photo previews and file downloads.
     */
    private boolean selectMode = false;
    /**
     * Selected messages keyed by uuid. Its size is shown in the message bar, and its values are
     * what shareSelectedMessages shares.
     */
    private Map<String,JSONObject> selectedMap = new HashMap<>();
    /**
     * Must match the "itemType" values stored in items.
     */
    private final int itemTypeSlogan = 0;
    private final int itemTypeSender = 1;
    private final int itemTypeReceiver = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_room);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug(TAG,"onResume");
        if (readOnly == true || attachPicking == true) {
            return;
        }
        if (selectMode == true) {
            exitSelectMode();
            return;
        }
        requestWebSocketTicketNow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debug(TAG,"onStop");
        if (webSocketManager == null || selectMode == true || attachPicking == true) {
            return;
        }
        AppLog.debug(TAG,"webSocketManager.disconnect");
        webSocketManager.disconnect();
    }

    /**
     * Looks up the views and applies the conflict-flag styling: a cream or white info bar, and the
     * AI analysis button shown only when the flag is set. The info bar starts hidden and is
     * toggled from the room name in the navigation bar.
     */
    private void initViews() {
        infoLayout = findViewById(R.id.linear_info);
        memberLayout = findViewById(R.id.linear_member);
        aiAnalyzeLayout = findViewById(R.id.linear_ai_analyze);
        closeImage = findViewById(R.id.img_close);
        recyclerView = findViewById(R.id.recyclerView);

        messageBarFrame = findViewById(R.id.frame_message_bar);
        attachesBarFrame = findViewById(R.id.frame_attaches_bar);
        aiWarningBarFrame = findViewById(R.id.frame_ai_warning_bar);

        aiWarningBarFrame.setVisibility(View.GONE);

        String backgroundColorString = ChatUtils.hasConflictFlag() ? "#FFF8E4" : "#FFFFFF";
        infoLayout.setBackgroundColor(Color.parseColor(backgroundColorString));
        infoLayout.setVisibility(View.GONE);

        aiAnalyzeLayout.setVisibility(ChatUtils.hasConflictFlag() ? View.VISIBLE : View.GONE);

        ViewStyler.with(this)
                .backgroundColor("#E6953D")
                .cornerRadius(72F)
                .applyTo(aiAnalyzeLayout);
    }

    /**
     * The order matters. The room data must be read before canPostMessage inspects it, views must
     * exist before listeners, the adapter and the scroll listener attach to them, and the launcher
     * is registered while the activity is still being created.
     */
    private void initData() {
        appSettings = AppGlobals.getInstance();
        userSession = AccountManager.getInstance().getCurrentUser();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("AI分析訊息中");

        readChatRoomData();
        // canPostMessage returns true when the user may not post, so its result is stored directly
        // as readOnly.
        readOnly = canPostMessage();

        // ActivityResult launchers have to be registered before the activity reaches STARTED,
        // which is why this happens during onCreate.
        initAttachLauncher();
        initViews();
        initNavigationBar();
        bindClickListeners();
        initAdapter();
        initScrollListener();

        // Read-only rooms never get a ticket, so the member and history load is started here
        // instead of from onResume.
        if (readOnly == true) {
            loadChatMembers("");
        }
        else {
            // Only rooms that allow posting get the socket handler, the three bottom-bar fragments
            // and the photo and file helpers. The bars are placed in their frames right away.
            chatMessageHandler = new ChatWebSocketManager(this);
            messageBarFragment = AppChatMessageBarFragment.newInstance();
            attachesBarFragment = AppChatAttachesBarFragment.newInstance();
            aiWarningBarFragment = AppChatAiWarningBarFragment.newInstance();
            showMessageBar();
            showAttachesBar();
            showAiWarningBar();
            photoPicker = new FileUtil(this);
            attachmentHelper = new PermissionChecker(this);
        }
    }

    /**
     * Parses the "chatRoomData" extra and pulls out chatUuid and selected_subno. If the extra is
     * missing or cannot be parsed, the error is logged and the defaults stay: an empty object and
     * empty strings.
     */
    private void readChatRoomData() {
        try {
            String chatRoomDataString = getIntent().getStringExtra("chatRoomData");
            chatRoomData = new JSONObject(chatRoomDataString);
            chatUuid = chatRoomData.optString("chatUuid");
            selectedSubno = chatRoomData.optString("selected_subno");
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * Results from the launched activity are routed to onAttachResult. openMessageSearch is what
     * launches it.
     */
    private void initAttachLauncher() {
        attachLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onAttachResult
        );
    }

    /**
     * Handles the message search result. It stores the keyword for highlighting and then jumps to
     * the chosen message, loading history around the message first when it is not in chatDataMap
     * yet.
     */
    private void onAttachResult(ActivityResult result) {
        try {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    // getStringExtra can return null here. The binders check the keyword with
                    // TextUtils.isEmpty, which treats null as no keyword.
                    searchKeyword = data.getStringExtra("keyword");
                    infoLayout.setVisibility(View.GONE);
                    String selectedData = data.getStringExtra("selectedData");
                    JSONObject selectedJsonObject = new JSONObject(selectedData);
                    selectedReplyUuid = selectedJsonObject.optString("uuid");
                    JSONObject targetData = (JSONObject) chatDataMap.get(selectedReplyUuid);
                    if (targetData == null) {
                        // The selected message is not loaded yet: load the list around it
                        oldestMessageUuid = selectedReplyUuid;
                        oldestYearMonth = formatYearMonth(selectedJsonObject.optString("rplytime"));
                        // fetchManagerMessageList sends only the chat uuid, so in read-only mode
                        // the cursor set above is not part of the request. In both paths,
                        // applyMessageList scrolls to selectedReplyUuid once the batch is applied.
                        if (readOnly == true) {
                            fetchManagerMessageList();
                            return;
                        }
                        fetchMessageList(true);
                        return;
                    }
                    // Rebinding every row applies the new keyword highlighting before the list
                    // scrolls to the chosen message.
                    chatAdapter.notifyDataSetChanged();
                    scrollToMessage(selectedReplyUuid, false);
                }
            }
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * The info bar opens the member list, and the AI analysis button opens the analysis sheet.
     * Both pass the chat uuid.
     */
    private void bindClickListeners() {
        infoLayout.setOnClickListener(this::onMemberListClick);
        aiAnalyzeLayout.setOnClickListener(this::onAiAnalyzeSheetClick);
    }

    /**
     * Launcher used for the message search screen. Its result goes to onAttachResult.
     */
    private ActivityResultLauncher attachLauncher;

    private void onBackClick(View view) {
        finish();
    }

    private void onToggleInfo(View view) {
        toggleInfoLayout();
    }

    private void onConflictListClick(View view) {
        showConflictList();
    }

    private void onSearchClick(View view) {
        openMessageSearch();
    }

    /**
     * In select mode a tap toggles the row's isSelected flag and its checkbox. Otherwise the tap
     * jumps to the quoted parent message, which does nothing when the row has no parent or the
     * parent is not loaded.
     */
    private void onMessageClick(JSONObject data, CheckBox checkboxShare, String parentRplyUuid, View view) {
        try {
            if (selectMode == true) {
                boolean isChecked = !data.optBoolean("isSelected");
                data.put("isSelected", isChecked);
                // setChecked also fires the checkbox listener, which calls setSelectedShareData
                // with the same value. The map put or remove is repeated with the same result, so
                // the double call changes nothing.
                checkboxShare.setChecked(isChecked);
                setSelectedShareData(data, isChecked, false);
                return;
            }
            scrollToMessage(parentRplyUuid, false);
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * Sends the recall command only. The row turns into a "recalled" notice when the server echoes
     * the "recall" event back into handleChatCommand.
     */
    private void recallMessage(JSONObject data, View view) {
        String clickedUuid = data.optString("uuid");
        String rplyTime = data.optString("rplytime");
        sendRecallRequest(clickedUuid, rplyTime);
    }

    /**
     * Same behaviour as onMessageClick, but wired to the receiver bubbles.
     */
    private void onReceiverMessageClick(JSONObject data, CheckBox checkboxShare, String parentRplyUuid, View view) {
        try {
            if (selectMode == true) {
                boolean isChecked = !data.optBoolean("isSelected");
                data.put("isSelected", isChecked);
                checkboxShare.setChecked(isChecked);
                setSelectedShareData(data, isChecked, false);
                return;
            }
            scrollToMessage(parentRplyUuid, false);
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * Pages older history when the user drags down to the very top. It is skipped during the first
     * load, while a page is loading, and after an empty batch.
     */
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A negative dy means the content moved down, that is, the user scrolled toward
                // older messages. Scrolls the other way never trigger paging.
                if (dy >= 0 || firstLoad == true || loadingMore == true || hasMoreMessages == false) {
                    return;
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager == null || linearLayoutManager.findFirstVisibleItemPosition() != 0) {
                    return;
                }
                View firstVisibleView = linearLayoutManager.findViewByPosition(0);
                // Position 0 must be the first visible item with its top edge at or below the
                // list's top. That way paging starts only when the oldest row is fully visible.
                if (firstVisibleView == null || firstVisibleView.getTop() < 0) {
                    return;
                }
                // Scrolled to the top: load older messages
                selectedReplyUuid = "";
                loadingMore = true;
                if (readOnly == true) {
                    fetchManagerMessageList();
                    return;
                }
                fetchMessageList(false);
            }
        });
    }

    /**
     * The view type is the row's itemType field: 0 is a system or date row and 1 is the user's own
     * bubble. Any other value, including a missing one, falls through to the receiver layout and
     * binder.
     */
    private void initAdapter() {
        chatAdapter = new RecyclerAdapter(this, new RecyclerAdapter.ViewTypeProvider() {
            @Override
            public int getItemViewType(int position) {
                JSONObject data = (JSONObject) chatItems.get(position);
                return data.optInt("itemType");
            }
            @Override
            public int getLayoutId(int viewType) {
                if (viewType == itemTypeSlogan) {
                    return R.layout.item_app_chat_slogan;
                }
                if (viewType == itemTypeSender) {
                    return R.layout.item_app_chat_sender_message;
                }
                return R.layout.item_app_chat_receiver_message;
            }
        }, new RecyclerAdapter.ItemBinder() {
            @Override
            public void onBind(ItemHolder holder, JSONObject data, int position) {
                int itemType = data.optInt("itemType");
                if (itemType == itemTypeSlogan) {
                    bindSystemItem(holder, data, position);
                    return;
                }
                if (itemType == itemTypeSender) {
                    bindSenderItem(holder, data, position);
                    return;
                }
                bindReceiverItem(holder, data, position);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(chatAdapter);
    }

    /**
     * Shows or hides the member avatar bar. The room name in the navigation bar calls this.
     */
    private void toggleInfoLayout() {
        boolean isVisible = infoLayout.getVisibility() == View.VISIBLE;
        infoLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists the sensitive messages gathered in conflictList. Picking one scrolls to it if it is
     * loaded.
     */
    private void showConflictList() {
        new ChatConflictDialog(this, conflictList, new ChatConflictDialog.ConflictSelectListener() {
            @Override
            public void onSelected(JSONObject data) {
                String uuid = data.optString("uuid");
                scrollToMessage(uuid, false);
            }
        }).show();
    }

    /**
     * Sends the pending text as an "ai" command. The verdict comes back as an "ai" event that
     * handleChatCommand turns into either a direct send or the warning bar.
     */
    private void sendAiRequest() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("user_text", pendingText);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject command = chatMessageHandler.buildCommand("ai", payload);
        webSocketManager.sendText(command.toString());
    }

    /**
     * Tells the server the last message this user has read. The server's "read" echo later updates
     * read counts or this member's last_read_uuid.
     */
    private void sendReadMarker(String messageUuid) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("chat_uuid", chatUuid);
            payload.put("last_read_uuid", messageUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject command = chatMessageHandler.buildCommand("read", payload);
        webSocketManager.sendText(command.toString());
    }

    /**
     * Builds the navigation bar. The left side holds a back chevron and the room name, which
     * toggles the info bar. The right side holds search and, only with the conflict flag, a "衝突清單"
     * button that opens the conflict list.
     */
    private void initNavigationBar() {
        NavigationBar chatNavigationBar = NavigationBar.newInstance();

        chatNavigationBar.setTitle("");

        View.OnClickListener onBackClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onBackClick(v);
            }
        };
        View.OnClickListener onTitleClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onToggleInfo(v);
            }
        };
        View.OnClickListener onConflictClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onConflictListClick(v);
            }
        };
        View.OnClickListener onSearchClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onSearchClick(v);
            }
        };
        float infoTextSize = getResources().getDimension(R.dimen.pic_size);
        float infoIconSize = getResources().getDimension(R.dimen.text_size_title);
        float infoIconMargin = getResources().getDimension(R.dimen.margin_plus_half);

        TextView roomNameText = NavigationBar.createTextButton(
                this,
                chatRoomData.optString("chatName"),
                infoIconSize,
                Color.WHITE,
                onTitleClickListener
        );
        chatNavigationBar.setRightView(NavigationBar.createButton(
                this,
                R.drawable.icon_app_chat_search,
                infoTextSize,
                infoTextSize,
                Color.WHITE,
                onSearchClickListener
        ), infoIconMargin);

        TextView conflictText = NavigationBar.createTextButton(this, "衝突清單", infoIconSize, Color.WHITE, onConflictClickListener);

        if (ChatUtils.hasConflictFlag()) {
            chatNavigationBar.setRightView(conflictText);
        }

        chatNavigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                onBackClickListener
        ));
        chatNavigationBar.setLeftView(roomNameText);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // A fragment already in the frame is replaced rather than stacked, and
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (fragmentManager.findFragmentById(R.id.frame_navigation_bar) == null) {
            transaction.add(R.id.frame_navigation_bar, chatNavigationBar);
            transaction.commitAllowingStateLoss();
            return;
        }

        transaction.replace(R.id.frame_navigation_bar, chatNavigationBar);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Turns a yyyyMMdd... timestamp into the yyyy-MM form the server expects for year_month and
     * yearMonth. Input shorter than six characters, or null, yields "".
     */
    private String formatYearMonth(String isoDateTime) {
        if (isoDateTime == null || isoDateTime.length() < 6) {
            return "";
        }
        return isoDateTime.substring(0, 4) + "-" + isoDateTime.substring(4, 6);
    }

    /**
     * Returns the first argument that is neither null nor blank, or "" when there is none. The
     * socket handlers use it to prefer one source of a uuid and fall back to another.
     */
    private String firstNonBlankOf(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtil.isBlank(value) == false) {
                return value;
            }
        }
        return "";
    }

    /**
     * Maps the server's display type to a row type. "senderMessage" becomes a sender bubble,
     * "slogan" a system row, and anything else, including "", a receiver bubble.
     */
    private int toItemType(String displayType) {
        if ("senderMessage".equals(displayType)) {
            return itemTypeSender;
        }
        if ("slogan".equals(displayType)) {
            return itemTypeSlogan;
        }
        return itemTypeReceiver;
    }

    /**
     * Renames the server's "recalled" slogan type to "revoke", the key bindSystemItem renders.
     * Other values pass through unchanged.
     */
    private String toContentType(String sloganType) {
        if ("recalled".equals(sloganType)) {
            return "revoke";
        }
        if (sloganType == null) {
            return "";
        }
        return sloganType;
    }

    /**
     * Accepts the three shapes the server uses for a flag: boolean true, the number 1, or the
     * string "1". A null object or a missing key counts as false.
     */
    private boolean isFlagSet(JSONObject data, String key) {
        if (data == null) {
            return false;
        }
        return data.optBoolean(key, false) || data.optInt(key, 0) == 1 || "1".equals(data.optString(key));
    }

    /**
     * Reads a value that may arrive under a camelCase or a snake_case key, preferring the first
     * key when it is not blank.
     */
    private String firstNonBlank(JSONObject data, String key1, String key2) {
        String value = data.optString(key1);
        if (StringUtil.isBlank(value) == false) {
            return value;
        }
        return data.optString(key2);
    }

    /**
     * Copies attachment fields, under either key style, into the flat names the binders read.
     * filepath receives the download token, which the binders append to /web-root/open/file/d/. A
     * null attachment leaves the item without these keys, so it renders as text.
     */
    private void copyAttachmentFields(JSONObject attachment, JSONObject item) {
        if (attachment == null) {
            return;
        }
        try {
            item.put("filepath", firstNonBlank(attachment, "downloadToken", "download_token"));
            item.put("filename", firstNonBlank(attachment, "fileName", "file_name"));
            item.put("fileUploadTime", firstNonBlank(attachment, "fileUploadTime", "file_upload_time"));
            item.put("expired", firstNonBlank(attachment, "expired", "expired"));
        }
        catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * Rebuilds conflictList from every loaded message flagged sensitive, not recalled and having a
     * uuid. Date separators and join rows carry no is_sensitive field, so they never qualify.
     */
    private void collectSensitiveMessages() {
        try {
            List sensitiveMessageList = new ArrayList();

            for (Object rawData :chatDataMap.values()) {
                JSONObject data = (JSONObject) rawData;
                if (data == null) {
                    continue;
                }
                boolean isSensitive = "1".equals(data.optString("is_sensitive"));
                boolean isRecalled = "1".equals(data.optString("is_recalled"));
                String uuid = data.optString("uuid");
                if (isSensitive == false || isRecalled == true || StringUtil.isBlank(uuid)) {
                    continue;
                }
                sensitiveMessageList.add(data);
            }

            // rplytime values are equal-length digit strings, so ordering them as text gives time
            // order.
            Collections.sort(sensitiveMessageList, new Comparator() {
                public int compareTime(JSONObject left, JSONObject right) {
                    String leftTime = left.optString("rplytime");
                    String rightTime = right.optString("rplytime");
                    return leftTime.compareTo(rightTime);
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareTime((JSONObject) o1, (JSONObject) o2);
                }
            });

            JSONArray conflictArray = new JSONArray();
            for (Object rawData : sensitiveMessageList) {
                JSONObject data = (JSONObject) rawData;
                JSONObject conflictData = new JSONObject();
                conflictData.put("uuid", data.optString("uuid"));
                conflictData.put("hmdate", data.optString("hmdate"));
                conflictData.put("content", data.optString("content"));
                conflictArray.put(conflictData);
            }
            conflictList = conflictArray;
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * Asks the server to recall one message. year_month comes from the message's rplytime, since
     * the server locates the message by month as well as by uuid.
     */
    private void sendRecallRequest(String messageUuid, String rplyTime) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("chat_uuid", chatUuid);
            payload.put("year_month", formatYearMonth(rplyTime));
            payload.put("message_uuid", messageUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject command = chatMessageHandler.buildCommand("recall", payload);
        webSocketManager.sendText(command.toString());
    }

    /**
     * Applies one socket event to local state on the UI thread. ticketData is the event's
     * msg_content object, messageUuid and memberUuid are top-level fields, and responseJson is the
     * whole event.
     */
    private void handleChatCommand(String command, JSONObject ticketData, String messageUuid, String memberUuid, JSONObject responseJson) {
        switch (command) {
            case "recall" :
                // The top-level msg_uuid is preferred, with msg_content's message_uuid as the
                // fallback. Events for messages that are not loaded are ignored.
                String recalledUuid = firstNonBlankOf(messageUuid, ticketData.optString("message_uuid"));
                JSONObject targetData = (JSONObject) chatDataMap.get(recalledUuid);
                if (targetData == null) {
                    return;
                }
                try {
                    // A recalled message becomes a system (itemTypeSlogan) row, and
                    // "revoke" is the content type bindSystemItem renders. memberUuid is kept so
                    // the row can say who recalled it.
                    targetData.put("is_recalled", "1");
                    targetData.put("itemType", itemTypeSlogan);
                    targetData.put("contentType", "revoke");
                    chatDataMap.put(recalledUuid, targetData);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole list is rebuilt and re-sorted so the row redraws with its new slogan
                // type.
                chatItems = (List) chatDataMap.values().stream()
                        .sorted(Comparator.comparing((JSONObject json) -> json.optString("rplytime")))
                        .collect(Collectors.toList());
                chatAdapter.setData(chatItems);
                break;
            case "chat" :
                try {
                    // Any chat event clears the text that was waiting for the AI check, including
                    // events sent by other members.
                    pendingText = "";
                    String chatMessageUuid = firstNonBlankOf(ticketData.optString("message_uuid"), messageUuid);
                    String senderMemberUuid = firstNonBlankOf(ticketData.optString("member_uuid"), memberUuid);
                    String sendTime = ticketData.optString("send_time");
                    // The first eight characters of send_time give the yyyyMMdd day used both for
                    // the separator and for the item's hmdate.
                    String currentDate = sendTime.length() >= 8 ? sendTime.substring(0, 8) : sendTime;
                    String lastDate = "";
                    if (chatItems.isEmpty() == false) {
                        lastDate = ((JSONObject) chatItems.get(chatItems.size() - 1)).optString("hmdate");
                    }
                    // Insert a date separator when the day changes
                    if ((chatItems.isEmpty() || currentDate.equals(lastDate) == false) && StringUtil.isBlank(currentDate) == false) {
                        try {
                            JSONObject dateItem = new JSONObject();
                            dateItem.put("itemType", itemTypeSlogan);
                            dateItem.put("contentType", "dateTime");
                            dateItem.put("content", currentDate);
                            // Appending "000000" gives the separator the first timestamp of its
                            // day, so every re-sort places it above that day's messages.
                            dateItem.put("rplytime", currentDate + "000000");
                            chatDataMap.put("slogan_" + currentDate, dateItem);
                            chatItems.add(dateItem);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    JSONObject item = new JSONObject();
                    item.put("uuid", chatMessageUuid);
                    item.put("memberUuid", senderMemberUuid);
                    item.put("rplytime", sendTime);
                    item.put("hmdate", currentDate);
                    item.put("content", ticketData.optString("content"));
                    item.put("parent_rply_uuid", ticketData.optString("parent_rply_uuid"));
                    item.put("read_count", ticketData.optInt("read_count"));
                    // Flags are normalized to "1" or "0" so later checks can compare strings.
                    item.put("is_sensitive", isFlagSet(ticketData, "is_sensitive") ? "1" : "0");
                    item.put("is_recalled", isFlagSet(ticketData, "is_recalled") ? "1" : "0");
                    copyAttachmentFields(ticketData.optJSONObject("attachment"), item);
                    item.put("itemType", toItemType(ticketData.optString("display_type")));
                    item.put("contentType", toContentType(ticketData.optString("slogan_type")));
                    String parentRplyUuid = ticketData.optString("parent_rply_uuid");
                    if (StringUtil.isBlank(parentRplyUuid) == false) {
                        // The quoted message is linked only when it is already loaded. Otherwise
                        // the bubble shows the reply frame without its preview.
                        JSONObject parentData = (JSONObject) chatDataMap.get(parentRplyUuid);
                        if (parentData != null) {
                            item.put("replyData", parentData);
                        }
                    }
                    chatDataMap.put(chatMessageUuid, item);
                    chatItems.add(item);
                    // The socket's echo of a sent message ends the picking state, so later
                    // onResume and onStop calls manage the socket again.
                    attachPicking = false;
                    chatAdapter.setData(chatItems);
                    scrollToBottom();
                    // Only messages from other members get a read marker. The user's own messages
                    // would only count themselves.
                    if (ChatUtils.isCurrentMember(senderMemberUuid) == false) {
                        sendReadMarker(chatMessageUuid);
                    }
                }
                catch (Exception e) {
                    AppLog.error(TAG, e.toString());
                }
            break;
            case "read" :
                try {
                    String readerMemberUuid = firstNonBlankOf(ticketData.optString("member_uuid"), memberUuid);
                    String readMessageUuid = firstNonBlankOf(ticketData.optString("message_uuid"), messageUuid);
                    // The echo of this user's own read only advances last_read_uuid in memberData
                    // and stores it in ChatUtils. It never changes a read count.
                    if (ChatUtils.isCurrentMember(readerMemberUuid)) {
                        memberData.put("last_read_uuid", readMessageUuid);
                        ChatUtils.upsertMember(memberData);
                        AppLog.debug(TAG,"memberData = " + memberData);
                        return;
                    }
                    JSONObject readTargetData = (JSONObject) chatDataMap.get(readMessageUuid);
                    if (readTargetData == null) {
                        return;
                    }
                    // Another member read the message, so its count goes up by one. For example, a
                    // count of 2 becomes 3, the row with that uuid is replaced in chatItems, and
                    // only that row is rebound.
                    int readCount = readTargetData.optInt("read_count");
                    readTargetData.put("read_count", readCount + 1);
                    chatDataMap.put(readMessageUuid, readTargetData);
                    Integer targetIndex = null;
                    for (int index = 0; index < chatItems.size(); index++) {
                        JSONObject targetJson = (JSONObject) chatItems.get(index);
                        String targetUuid = targetJson.optString("uuid");
                        if (readMessageUuid.equals(targetUuid)) {
                            chatItems.set(index, readTargetData);
                            targetIndex = index;
                            break;
                        }
                    }
                    if (targetIndex == null) {
                        return;
                    }
                    int finalIndex = targetIndex;
                    runOnUiThread(() -> {
                        refreshItem(finalIndex);
                    });
                }
                catch (Exception e) {
                    AppLog.error(TAG, e.toString());
                }
                break;
            case "ai" :
                loadingDialog.dismiss();
                // The verdict is read from responseJson because it can arrive as an object or as
                // an array. In the array case the first element is used.
                JSONObject msgContent = responseJson.optJSONObject("msg_content");
                if (msgContent == null) {
                    JSONArray msgContentArray = responseJson.optJSONArray("msg_content");
                    if (msgContentArray != null) {
                        msgContent = msgContentArray.optJSONObject(0);
                    }
                }
                // A missing verdict, an error flag of 1, or is_conflict of 0 all send the text
                // unchanged, and the attachments with it.
                if (msgContent == null) {
                    sendPendingMessage(pendingText);
                    return;
                }
                if (msgContent.optInt("error") == 1) {
                    sendPendingMessage(pendingText);
                    return;
                }
                int isConflict = msgContent.optInt("is_conflict");
                if (isConflict == 0) {
                    sendPendingMessage(pendingText);
                    return;
                }
                try {
                    // Any non-zero is_conflict is stored as is_sensitive, and the three rewrite
                    // styles are kept for the warning bar. The text stays unsent until the user
                    // picks a rewrite, through onSendMessage, or keeps the original, through
                    // onRefuse.
                    aiResult.put("is_sensitive",String.valueOf(isConflict));
                    aiResult.put("approachable",msgContent.optString("style_approachable"));
                    aiResult.put("short",msgContent.optString("style_short"));
                    aiResult.put("major",msgContent.optString("style_major"));
                    messageBarFrame.setVisibility(View.GONE);
                    aiWarningBarFrame.setVisibility(View.VISIBLE);
                    isBlocked = true;
                    aiWarningBarFragment.showWarning(pendingText,aiResult);
                } catch (Exception e) {
                    AppLog.error(TAG,e.toString());
                }
                break;
            case "addMember" :
                // The member uuid comes from the top-level field, then msg_content's member_uuid,
                // then its uuid. Reloading the members both refreshes names and appends the join
                // notice.
                loadChatMembers(firstNonBlankOf(memberUuid, ticketData.optString("member_uuid"), ticketData.optString("uuid")));
                break;
        }
    }

    /**
     * Shows a socket error in the app's styled dialog.
     */
    private void showErrorDialog(String message) {
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.error))
                .setMessageText(message)
                .show();
    }

    /**
     * Sends pendingText as a text "chat" command. It includes the AI rewrite fields only when
     * onSendMessage has set is_ai_refined, and a reply parent when one is pending.
     */
    private void sendTextMessage() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("chat_uuid", chatUuid);
            payload.put("content", pendingText);
            payload.put("std_uuid", chatRoomData.optString("stdUuid"));
            payload.put("message_type", "text");
            String isAiRefined = aiResult.optString("is_ai_refined");
            if (StringUtil.isBlank(isAiRefined) == false) {
                payload.put("content_original", aiResult.optString("content_original"));
                payload.put("content_ai_refined", aiResult.optString("content_ai_refined"));
                payload.put("is_ai_refined", isAiRefined);
                payload.put("is_sensitive", aiResult.optString("is_sensitive"));
            }
            // Reading the parent here clears it, so any attachments in the same send go out
            // without a reply parent.
            String parentRplyUuid = consumeParentUuid();
            if (StringUtil.isBlank(parentRplyUuid) == false) {
                payload.put("parent_rply_uuid", parentRplyUuid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject command = chatMessageHandler.buildCommand("chat", payload);
        webSocketManager.sendText(command.toString());
        // Cleared after every text send so the next message starts with no AI data.
        aiResult = new JSONObject();
    }

    /**
     * Receives at most five items from the visual media picker. FileUtil turns the URIs into local
     * files, and each file is handed to the attaches bar marked isNew.
     */
    private void handlePickedPhotos(List<Uri> uris) {
        if (uris.isEmpty() == false) {
            String selectedCountMessage = "Number of items selected: " + uris.size();
            AppLog.debug("PhotoPicker", selectedCountMessage);
            photoPicker.setUris(uris.toArray(new Uri[0]));
            File[] files = photoPicker.getFiles();
            if (files == null) {
                return;
            }
            for (int index = 0; index < files.length; index++) {
                File file = files[index];
                JSONObject fileData = new JSONObject();
                try {
                    fileData.put("filename",file.getName());
                    fileData.put("filepath",file.getAbsolutePath());
                    fileData.put("isNew",true);
                    attachesBarFragment.addPicItem(fileData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        AppLog.debug("PhotoPicker","No media selected");
    }

    /**
     * Restores the normal bars, then sends the pending text and queues the new attachments. It is
     * the single path for direct sends, AI-approved sends, refused rewrites and chosen rewrites.
     */
    private void sendPendingMessage(String text) {
        messageBarFrame.setVisibility(View.VISIBLE);
        attachesBarFrame.setVisibility(View.VISIBLE);
        aiWarningBarFrame.setVisibility(View.GONE);
        isBlocked = false;
        pendingText = text;
        // New attachments are collected separately and appended to the queue, so files still
        // waiting from an earlier send stay queued.
        List newFiles = new ArrayList();
        try {
            for (Object photoObj : photoList) {
                JSONObject photo = (JSONObject) photoObj;
                if (photo.optBoolean("isNew")) {
                    JSONObject photoCopy = new JSONObject(photo.toString());
                    photoCopy.put("type2", "img");
                    newFiles.add(photoCopy);
                }
            }
            for (Object fileObj : fileList) {
                JSONObject file = (JSONObject) fileObj;
                if (file.optBoolean("isNew")) {
                    JSONObject fileCopy = new JSONObject(file.toString());
                    fileCopy.put("type2", "file");
                    newFiles.add(fileCopy);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // One missing or oversized file stops the whole send, text included. The input and the
        // selections stay as they are so the user can remove the file.
        if (hasOversizedOrMissingFile(newFiles) == true) {
            return;
        }
        // Nothing is sent when there is neither text nor a new attachment.
        if (newFiles.isEmpty() && StringUtil.isBlank(text) == true) {
            return;
        }
        if (StringUtil.isBlank(text) == false) {
            sendTextMessage();
        }
        // Idleness is checked before the new files are appended. If an upload is already running,
        // its chain picks the new files up from the queue; otherwise the queue is started here.
        boolean uploadIdle = StringUtil.isBlank(currentFileType);
        queuedFiles.addAll(newFiles);
        if (uploadIdle) {
            sendNextAttachment();
        }
        // The input box and the pending lists are cleared only after a send actually went out.
        messageBarFragment.resetInput();
        clearPendingFiles();
    }

    /**
     * Only non-image files are checked, and the first problem shows a dialog and returns true.
     * 10485760 is 10 × 1024 × 1024, so a file of exactly that size is already rejected.
     */
    private boolean hasOversizedOrMissingFile(List<JSONObject> files) {
        for (JSONObject file : files) {
            if ("img".equals(file.optString("type2"))) {
                continue;
            }
            File localFile = new File(file.optString("filepath"));
            if (!localFile.exists()) {
                (new AlertDialog.Builder(this))
                        .setTitle(R.string.notice)
                        .setMessage("「" + file.optString("filename") + "」檔案已逾期，請刪除後重新選擇。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                return true;
            }
            if (localFile.length() >= 10485760L) {
                (new AlertDialog.Builder(this))
                        .setTitle(R.string.notice)
                        .setMessage("「" + file.optString("filename") + "」超過檔案大小限制(10MB)。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads run one at a time: token, upload, then onSuccess2 or onFailure, then the next
     * file. A failure at any step moves on to the next file instead of stopping.
     */
    private void sendNextAttachment() {
        // An empty queue resets currentFileType to "", which marks the uploader idle for the next
        // sendPendingMessage.
        if (queuedFiles.isEmpty()) {
            currentFileType = "";
            return;
        }
        currentFile = (JSONObject) queuedFiles.remove(0);
        // A file counts as an image if it came from the photo list or its name has an image
        // suffix. Images are converted to JPEG in uploadAttachment, and the result is sent as
        // message_type "image".
        if (!"img".equals(currentFile.optString("type2")) && !isImageName(currentFile.optString("filename"))) {
            currentFileType = "file";
        }
        else {
            currentFileType = "image";
        }
        uploadToken = "";
        fetchAttachmentToken();
    }

    /**
     * Matches lowercase name endings without requiring a dot. For example, "Scan.JPG" becomes
     * "scan.jpg" and matches, while "report.pdf" does not. A blank name is never an image.
     */
    private boolean isImageName(String fileName) {
        if (StringUtil.isBlank(fileName)) {
            return false;
        }
        fileName = fileName.toLowerCase();
        return fileName.endsWith("png") || fileName.endsWith("jpeg") || fileName.endsWith("jpg")
                || fileName.endsWith("heic") || fileName.endsWith("heif") || fileName.endsWith("webp")
                || fileName.endsWith("bmp");
    }

    /**
     * Gets a one-file upload token. The token is looked up in the first result row under
     * upload_token or uploadToken, then in the extra data under the same two keys. With no token,
     * or on an error, the file is skipped and the queue moves on.
     */
    private void fetchAttachmentToken() {
        String url = ChatUtils.buildChatUrl("message/r/attachment-token");
        new ApiRequest(appSettings.getApiUrl(), url)
                .setAccessToken(appSettings.getAccessToken())
                .setPayload(new JSONObject())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray resultsArray, JSONObject extraData) {
                        AppLog.debug(TAG, String.format("%s: received", "getAttachmentToken"));
                        String token = "";
                        JSONObject tokenData = resultsArray.optJSONObject(0);
                        if (tokenData != null) {
                            token = tokenData.optString("upload_token");
                            if (StringUtil.isBlank(token)) {
                                token = tokenData.optString("uploadToken");
                            }
                        }
                        if (StringUtil.isBlank(token)) {
                            token = extraData.optString("upload_token");
                            if (StringUtil.isBlank(token)) {
                                token = extraData.optString("uploadToken");
                            }
                        }
                        if (StringUtil.isBlank(token)) {
                            sendNextAttachment();
                            return;
                        }
                        uploadToken = token;
                        uploadAttachment(token);
                    }
                    @Override
                    public void onError(String errorMessage) {
                        AppLog.debug(TAG, String.format("%s: result = %s", "getAttachmentToken", errorMessage));
                        sendNextAttachment();
                    }
                });
    }

    /**
     * Uploads currentFile with the token. Images are first compressed into "<stem>.jpeg", falling
     * back to the original path when compression returns a blank path. The result arrives in
     * onSuccess2 or onFailure under the action "uploadAttachment".
     */
    private void uploadAttachment(String token) {
        String filePath = currentFile.optString("filepath");
        String imageFileName = "image";
        if ("image".equals(currentFileType)) {
            imageFileName = currentFile.optString("filename");
            // The stem drops only the last extension: "scan.v2.png" becomes "scan.v2", and a name
            // like ".png" becomes "", which falls back to "image".
            if (imageFileName.contains(".")) {
                imageFileName = imageFileName.substring(0, imageFileName.lastIndexOf('.'));
            }
            if (StringUtil.isBlank(imageFileName)) {
                imageFileName = "image";
            }
            // Images are converted to JPEG before upload
            String convertedImagePath = PermissionChecker.compressImage(this, filePath, imageFileName + ".jpeg", 2);
            if (StringUtil.isBlank(convertedImagePath) == false) {
                filePath = convertedImagePath;
            }
        }
        JSONObject jsonPara = new JSONObject();
        // The upload URL embeds the token. onSuccess2 receives the uploaded file's id and uses
        // it as file_uuid.
        String uploadUrl = "/web-root/open/file/u/" + token;
        new UploadRequest(this)
                .upload("uploadAttachment", appSettings.getApiUrl(), uploadUrl, jsonPara, appSettings.getAccessToken(), filePath, token);
    }

    /**
     * Posts the chat message that points at an uploaded file. The content is empty, the AI flags
     * are "0", and type3 is "image" or "file".
     */
    private void sendAttachmentMessage(String type3, String uploadTokenOrUuid) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("chat_uuid", chatUuid);
            payload.put("content", "");
            payload.put("std_uuid", chatRoomData.optString("stdUuid"));
            payload.put("message_type", type3);
            payload.put("file_uuid", uploadTokenOrUuid);
            payload.put("is_ai_refined", "0");
            payload.put("is_sensitive", "0");
            // A reply parent is attached only if no earlier text or attachment in this send has
            // already consumed it.
            String parentRplyUuid = consumeParentUuid();
            if (StringUtil.isBlank(parentRplyUuid) == false) {
                payload.put("parent_rply_uuid", parentRplyUuid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject command = chatMessageHandler.buildCommand("chat", payload);
        webSocketManager.sendText(command.toString());
    }

    /**
     * Returns the uuid of the message being replied to, or "" when there is none, and resets
     * pendingMessage so the parent is used only once.
     */
    private String consumeParentUuid() {
        String parentRplyUuid = pendingMessage.optString("uuid");
        pendingMessage = new JSONObject();
        return parentRplyUuid;
    }

    /**
     * Asks the server for a socket ticket tied to this chat and device. On success it connects or
     * reconnects. On the first load it also starts the member and history load, which is the only
     * start point for those loads in rooms that allow posting.
     */
    private void requestWebSocketTicketNow() {
        String url = ChatUtils.buildChatUrl("ws-ticket/issue");
        JSONObject jsonPara = new JSONObject();
        try {
            jsonPara.put("chatUuid", chatUuid);
            jsonPara.put("deviceid", appSettings.getDeviceId());
        }
        catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        new ApiRequest(appSettings.getApiUrl(), url)
                .setAccessToken(appSettings.getAccessToken())
                .setParams(jsonPara)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray resultsArray, JSONObject extraData) {
                        AppLog.debug(TAG,String.format("%s: received", "getWebSocketTicket"));
                        if (resultsArray.length() == 0) {
                            return;
                        }
                        JSONObject rowData = resultsArray.optJSONObject(0);
                        String ticket = rowData.optString("ticket");
                        if (StringUtil.isBlank(ticket)) {
                            return;
                        }
                        String webSocketUrl = String.format(
                                "wss://%sb/school-chat/websocket/chat?ticket=%s",
                                appSettings.getApiUrl().replace("https://", ""),
                                ticket
                        );
                        // The first ticket creates the manager and its listeners. Later tickets
                        // re-initialize the existing manager with the new URL.
                        if (webSocketManager == null) {
                            createWebSocket(webSocketUrl);
                        }
                        else {
                            sendReadReceipt(webSocketUrl);
                        }

                        if (firstLoad == true) {
                            loadChatMembers("");
                        }
                    }
                    @Override
                    public void onError(String errorMessage) {
                        AppLog.debug(TAG,String.format("%s: result = %s", "getWebSocketTicket", errorMessage));
                        StyledDialogBuilder.with(AppChatRoomActivity.this).setTitle(AppChatRoomActivity.this.getString(R.string.error)).setMessageText(errorMessage).show();
                    }
                });
    }

    /**
     * Re-initializes the existing manager with the new ticket URL and the same listeners that
     * createWebSocket stored.
     */
    private void sendReadReceipt(String webSocketUrl) {
        webSocketManager.init(reconnectListener, webSocketUrl, "", webSocketListener, 100);
    }

    /**
     * Creates the socket callbacks and the manager. These callbacks run off the UI thread, so
     * dialogs and activity calls are posted with runOnUiThread, and incoming text is passed to
     * chatMessageHandler.
     */
    private void createWebSocket(String webSocketUrl) {
        webSocketListener = new WebSocketListener() {
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                AppLog.debug(TAG, "webSocket.onClosing, code = " + code + " reason = " + reason);
                // When ChatUtils' socket manager accepts the close code, the server's reason is
                // shown, and confirming the dialog closes the screen.
                boolean isPolicyError = ChatWebSocketManager.isAllowed(code);
                if (isPolicyError == true) {
                    runOnUiThread(() -> showWebSocketMessage(reason));
                    return;
                }
                // 1000 is the WebSocket normal-closure code. Any other close requests a new
                // ticket, which leads to sendReadReceipt re-initializing the connection.
                if (code != 1000) {
                    requestWebSocketTicketNow();
                }
            }
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                AppLog.debug(TAG,"webSocket.onOpen");
                wsConnected = true;
                wsReady = false;
            }
            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                super.onFailure(webSocket, throwable, response);
                AppLog.debug(TAG,"webSocket.onFailure:response = " + response);
                // A socket failure ends the picking state, so the next onResume requests a new
                // ticket again.
                if (attachPicking == true) {
                    attachPicking = false;
                }
            }
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                AppLog.debug(TAG,"webSocket.onMessage.text = " + text);
                // The handler parses the frame and calls back onSuccess or onError on this
                // activity.
                chatMessageHandler.handleMessage(text);
            }
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                AppLog.debug(TAG,"webSocket.onMessage.bytes = " + bytes);
            }
            private void showWebSocketMessage(String message) {
                StyledDialogBuilder.with(AppChatRoomActivity.this)
                        .setTitle(AppChatRoomActivity.this.getString(R.string.notice))
                        .setMessageText(message)
                        .setConfirmButton(AppChatRoomActivity.this.getString(R.string.confirm), view -> onWebSocketMessageConfirm(view))
                        .show();
            }
            private void onWebSocketMessageConfirm(View view) {
                AppChatRoomActivity.this.finish();
            }
        };

        // Called when the manager gives up reconnecting. The user is told the connection failed,
        // and confirming the dialog finishes the screen.
        reconnectListener = new ReconnectListener() {
            @Override
            public void onReconnectFailed() {
                AppLog.debug(TAG,"webSocket.onReconnectFail");
                runOnUiThread(() -> showReconnectFailMessage());
            }
            private void showReconnectFailMessage() {
                StyledDialogBuilder.with(AppChatRoomActivity.this)
                        .setTitle(AppChatRoomActivity.this.getString(R.string.notice))
                        .setMessageText("聊天室連線異常，請稍後再試")
                        .setConfirmButton(AppChatRoomActivity.this.getString(R.string.confirm), view -> onReconnectFailConfirm(view))
                        .show();
            }
            private void onReconnectFailConfirm(View view) {
                AppChatRoomActivity.this.finish();
            }
        };

        webSocketManager = new WebSocketManager();
        webSocketManager.init(reconnectListener, webSocketUrl, "", webSocketListener, 100);
    }

    /**
     * Posting waits until the adapter has laid out the new rows before scrolling to the last one.
     */
    private void scrollToBottom() {
        if (chatItems.isEmpty()) {
            return;
        }
        recyclerView.post(() -> scrollToLatest());
    }

    private void scrollToLatest() {
        recyclerView.scrollToPosition(chatItems.size() - 1);
    }

    /**
     * Rebinds one row from chatItems without resetting the whole list.
     */
    private void refreshItem(int index) {
        chatAdapter.updateItem(index, (JSONObject) chatItems.get(index));
    }

    /**
     * Finds the row with the given uuid by linear search and scrolls to it after layout. A blank
     * uuid, or one that is not loaded, does nothing.
     */
    public void scrollToMessage(String uuid, boolean isSmooth) {
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        Integer index = null;
        for (int i = 0; i < chatItems.size(); i++) {
            JSONObject original = (JSONObject) chatItems.get(i);
            String itemUuid = original.optString("uuid");
            if (uuid.equals(itemUuid)) {
                index = i;
                break;
            }
        }
        if (index == null) {
            return;
        }
        int finalIndex = index;
        recyclerView.post(() -> scrollToPosition(isSmooth, finalIndex));
    }

    private void scrollToPosition(boolean isSmooth, int index) {
        if (isSmooth) {
            recyclerView.smoothScrollToPosition(index);
            return;
        }
        recyclerView.scrollToPosition(index);
    }

    /**
     * In read-only mode the fragment is null, and the transaction that was begun is dropped
     * without being committed.
     */
    private void showMessageBar() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (messageBarFragment == null) {
            return;
        }
        transaction.replace(R.id.frame_message_bar, messageBarFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showAttachesBar() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (attachesBarFragment == null) {
            return;
        }
        transaction.replace(R.id.frame_attaches_bar, attachesBarFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showAiWarningBar() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (aiWarningBarFragment == null) {
            return;
        }
        transaction.replace(R.id.frame_ai_warning_bar, aiWarningBarFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The message bar's share buttons end select mode or share the current selection.
     */
    @Override
    public void onCancelShare(){
        exitSelectMode();
    }

    @Override
    public void onConfirmShare() {
        shareSelectedMessages();
    }

    /**
     * Offers the camera or the gallery. attachPicking is set first so the screen change does not
     * drop the socket. Camera results arrive in onActivityResult, and gallery results in
     * handlePickedPhotos.
     */
    @Override
    public void onAttachPicture() {
        attachPicking = true;
        (new AlertDialog.Builder(this))
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        dialog.dismiss();
                        switch (index) {
                            case 0 :
                                cameraFile = attachmentHelper.takePhoto();
                            break;
                            case 1 :
                                pickerMimeType = "image/*";
                                photoPicker.pickImage(photoLauncher);
                            break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }
    /**
     * Registered as a field initializer so it exists before the activity starts. The picker allows
     * at most five items.
     */
    ActivityResultLauncher photoLauncher = this.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), list -> handlePickedPhotos(list)
    );

    @Override
    public void onAttachFile() {
        attachPicking = true;
        pickerMimeType = "file/*";
        photoPicker.pickFile("application/*", true);
    }
    @Override
    public void sendMessage(String message, JSONObject rplyData) {
        AppLog.debug(TAG,"onSendMessage = " + message);
        pendingMessage = rplyData;
        if (StringUtil.isBlank(message) == true) {
            sendPendingMessage(message);
            return;
        }
        // Text is checked by the AI first; the reply comes back as the "ai" command
        pendingText = message;
        // The dialog cannot be cancelled. It closes when the "ai" result arrives or when
        // onFailure runs.
        loadingDialog.show();
        sendAiRequest();
    }

    /**
     * Success callback from ChatWebSocketManager. msg_content is passed on only in its object
     * form, as an empty object otherwise, together with the top-level member_uuid and msg_uuid.
     * The whole event then goes to handleChatCommand on the UI thread.
     */
    @Override
    public void onSuccess(String command, JSONObject responseJson) {
        AppLog.debug(TAG,"command = " + command + ", resultJson = " + responseJson);
        JSONObject rawContent = responseJson.optJSONObject("msg_content");
        JSONObject msgContent = rawContent == null ? new JSONObject() : rawContent;
        String memberUuid = responseJson.optString("member_uuid");
        String messageUuid = responseJson.optString("msg_uuid");
        runOnUiThread(() -> handleChatCommand(command, msgContent, messageUuid, memberUuid, responseJson));
    }

    @Override
    public void onRefuse() {
        AppLog.debug(TAG,"hideAiWarningBar.content = " + pendingText);
        sendPendingMessage(pendingText);
    }

    @Override
    public void onSendMessage(String content, String originalContent, String selectedStyle) {
        AppLog.debug(TAG,"message = " + content + ", originalMessage = " + originalContent + ", selectedStyle = " + selectedStyle);
        try {
            aiResult.put("content_original", originalContent);
            String suggestedContent = aiResult.optString(selectedStyle);
            aiResult.put("content_ai_refined", suggestedContent);
            aiResult.put("is_ai_refined", "1");
            sendPendingMessage(content);
        }
        catch (Exception e) {
            AppLog.error(TAG,e.toString());
        }
    }

    @Override
    public void clearReply() {
        attachPicking = false;
        messageBarFragment.updateShareState(false);
        attachesBarFragment.clearItems();
        clearPendingFiles();
    }

    /**
     * Empties the local attachment lists. The attaches bar is cleared separately by its own call.
     */
    private void clearPendingFiles() {
        photoList.clear();
        fileList.clear();
        pendingAttachments = new JSONArray();
    }

    /**
     * Keeps photoList and fileList in step with the attaches bar. Removal uses List.remove, and
     * JSONObject has no value-based equals, so "delete" must pass the same instance that "add"
     * stored.
     */
    @Override
    public void onAttachmentChanged(String action, String type, JSONObject data) {
        AppLog.debug(TAG,String.format("action = %s, type = %s, file = %s", action, type, data));
        switch (action) {
            case "add" :
                switch (type) {
                    case "photo" :
                        photoList.add(data);
                    break;
                    case "file" :
                        fileList.add(data);
                    break;
                }
            break;
            case "delete" :
                switch (type) {
                    case "photo" :
                        photoList.remove(data);
                    break;
                    case "file" :
                        fileList.remove(data);
                    break;
                }
            break;
        }
        AppLog.debug(TAG,String.format("imgsList: Count = %s, Data = %s", photoList.size(), photoList));
        AppLog.debug(TAG,String.format("filesList: Count = %s, Data = %s", fileList.size(), fileList));
    }

    /**
     * Loads a history page for a user who may post. The result always replaces nothing: it is
     * merged into chatDataMap by applyMessageList.
     */
    private void fetchMessageList(boolean isSelectedMessage) {
        String url = ChatUtils.buildChatUrl("message/r/list");
        JSONObject jsonPara = new JSONObject();
        try {
            jsonPara.put("chatUuid",chatUuid);
            boolean isFirstLoad = StringUtil.isBlank(oldestMessageUuid);
            // The first load sends only chatUuid. Paging sends the cursor with includeCurrent
            // false. A search jump sends the hit with includeCurrent true, so the hit itself is
            // part of the batch.
            if (isSelectedMessage == true || isFirstLoad == false) {
                jsonPara.put("messageUuid",oldestMessageUuid);
                jsonPara.put("yearMonth",oldestYearMonth);
                jsonPara.put("includeCurrent",isSelectedMessage);
            }
        } catch (JSONException e) {
            AppLog.error(TAG,e.toString());
        }
        new ApiRequest(AppGlobals.getInstance().getApiUrl(),url).setAccessToken(appSettings.getAccessToken()).setPayload(jsonPara).setPagingAndFields(0,9999).executeSyit("GET", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray result,JSONObject extra) {
                AppLog.debug(TAG,String.format("%s: extra = %s, results = %s", "getChatRoomMessageList", extra, result));
                applyMessageList(result);
            }
            @Override
            public void onError(String errmsg) {
                AppLog.debug(TAG,String.format("%s: result = %s", "getChatRoomMessageList", errmsg));
                StyledDialogBuilder.with(AppChatRoomActivity.this).setTitle(AppChatRoomActivity.this.getString(R.string.error)).setMessageText(errmsg).show();
            }
        });
    }

    /**
     * History load for read-only rooms, which sends only the chat uuid, so every call asks for the
     * same page.
     */
    private void fetchManagerMessageList() {
        String url = ChatUtils.buildChatUrl("message/r/list");
        JSONObject jsonPara = new JSONObject();
        try {
            jsonPara.put("chatUuid",chatUuid);
        } catch (JSONException e) {
            AppLog.error(TAG,e.toString());
        }
        new ApiRequest(AppGlobals.getInstance().getApiUrl(),url).setAccessToken(appSettings.getAccessToken()).setPayload(jsonPara).setPagingAndFields(0,9999).executeSyit("GET", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray result,JSONObject extra) {
                AppLog.debug(TAG,String.format("%s: extra = %s, results = %s", "getChatRoomMessageListForManager", extra, result));
                applyMessageList(result);
            }
            @Override
            public void onError(String errmsg) {
                AppLog.debug(TAG,String.format("%s: result = %s", "getChatRoomMessageListForManager", errmsg));
                StyledDialogBuilder.with(AppChatRoomActivity.this).setTitle(AppChatRoomActivity.this.getString(R.string.error)).setMessageText(errmsg).show();
            }
        });
    }

    /**
     * Merges one history batch into chatDataMap, adds day separators, links replies, re-sorts and
     * redisplays the list. It also moves the paging cursor and may send a read marker or scroll to
     * a search hit.
     */
    private void applyMessageList(JSONArray result) {
        try {
            // An empty batch means there is no older history. Paging is turned off and the loading
            // flag is released.
            if (result.length() == 0) {
                loadingMore = false;
                hasMoreMessages = false;
                return;
            }
            String readUuid = "";
            String lastRplyTime = null;
            String firstRplyTime = null;
            for (int i = 0; i < result.length(); i++) {
                JSONObject messageData = result.optJSONObject(i);
                if (messageData == null) {
                    continue;
                }
                String messageUuid = messageData.optString("messageUuid");
                String sendTime = messageData.optString("sendTime");
                String hmdate = sendTime.length() >= 8 ? sendTime.substring(0, 8) : sendTime;
                JSONObject item = new JSONObject();
                item.put("uuid", messageUuid);
                item.put("memberUuid", messageData.optString("memberUuid"));
                item.put("senderName", messageData.optString("senderName"));
                item.put("rplytime", sendTime);
                item.put("hmdate", hmdate);
                item.put("content", messageData.optString("content"));
                item.put("parent_rply_uuid", messageData.optString("parentRplyUuid"));
                item.put("read_count", messageData.optInt("readCount"));
                item.put("is_sensitive", isFlagSet(messageData, "isSensitive") ? "1" : "0");
                item.put("is_recalled", isFlagSet(messageData, "isRecalled") ? "1" : "0");
                copyAttachmentFields(messageData.optJSONObject("attachment"), item);

                int itemType = toItemType(messageData.optString("displayType"));
                item.put("itemType", itemType);
                item.put("contentType", toContentType(messageData.optString("sloganType")));

                String sloganUuid = String.format("slogan_%s", hmdate);
                // A separator is created only once per day, because later batches containing the
                // same day find its key already in the map.
                if (StringUtil.isBlank(hmdate) == false && chatDataMap.containsKey(sloganUuid) == false) {
                    JSONObject sloganItem = new JSONObject();
                    sloganItem.put("itemType", itemTypeSlogan);
                    sloganItem.put("contentType", "dateTime");
                    sloganItem.put("content", hmdate);
                    sloganItem.put("rplytime", hmdate + "000000");
                    chatDataMap.put(sloganUuid, sloganItem);
                }

                chatDataMap.put(messageUuid, item);

                // Newest received message is used as the read marker
                if (itemType == itemTypeReceiver) {
                    if (lastRplyTime == null || sendTime.compareTo(lastRplyTime) > 0) {
                        lastRplyTime = sendTime;
                        readUuid = messageUuid;
                    }
                }
                // Tracks the oldest message in this batch as the next cursor. The server's
                // yearMonth is preferred over one derived from sendTime.
                if (firstRplyTime == null || sendTime.compareTo(firstRplyTime) < 0) {
                    oldestMessageUuid = messageUuid;
                    oldestYearMonth = firstNonBlankOf(messageData.optString("yearMonth"), formatYearMonth(sendTime));
                    firstRplyTime = sendTime;
                }
            }

            // Replies are linked in a second pass, because a parent may appear later in the batch.
            // Parents from earlier batches are found too, since the map accumulates.
            for (int i = 0; i < result.length(); i++) {
                JSONObject messageData = result.optJSONObject(i);
                if (messageData == null) {
                    continue;
                }
                String messageUuid = messageData.optString("messageUuid");
                String parentRplyUuid = messageData.optString("parentRplyUuid");
                if (StringUtil.isBlank(parentRplyUuid)) {
                    continue;
                }
                JSONObject messageItem = (JSONObject) chatDataMap.get(messageUuid);
                JSONObject parentItem = (JSONObject) chatDataMap.get(parentRplyUuid);
                if (messageItem != null && parentItem != null) {
                    messageItem.put("replyData", parentItem);
                }
            }

            AppLog.debug(TAG,"chatDataMapByUUID = " + chatDataMap);

            // The list is rebuilt from the whole map, so older pages land above the current rows
            // in time order.
            chatItems = new ArrayList(chatDataMap.values());
            Collections.sort(chatItems, new Comparator() {
                public int compareTime(JSONObject left, JSONObject right) {
                    String leftTime = left.optString("rplytime");
                    String rightTime = right.optString("rplytime");
                    return leftTime.compareTo(rightTime);
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareTime((JSONObject) o1, (JSONObject) o2);
                }
            });

            if (ChatUtils.hasConflictFlag()) {
                collectSensitiveMessages();
            }

            // The scroll range is measured before the new data goes in, so onMessagesLoaded can
            // work out how much content was added above.
            int originalHeight = recyclerView.computeVerticalScrollRange();
            chatAdapter.setData(chatItems);

            // The half-second delay gives the list time to lay out the new rows before their
            // height is measured.
            recyclerView.postDelayed(() -> onMessagesLoaded(originalHeight), 500);

            // A read marker is sent only by users who may post, and only when the newest received
            // message differs from the one already recorded as read.
            if (readOnly == false && StringUtil.isBlank(readUuid) == false && readUuid.equals(memberData.optString("last_read_uuid")) == false) {
                sendReadMarker(readUuid);
            }

            if (StringUtil.isBlank(selectedReplyUuid) == false) {
                scrollToMessage(selectedReplyUuid, false);
            }
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * The first batch scrolls to the newest message and ends firstLoad. Later batches keep the
     * view steady: if the content was 3000 px high before and 4800 px after, scrollBy(0, 1800)
     * keeps the previous top row in place. Releasing loadingMore re-enables paging.
     */
    private void onMessagesLoaded(int originalHeight) {
        if (firstLoad == true) {
            firstLoad = false;
            scrollToBottom();
        }
        else {
            // Keep the visible position after older messages were prepended
            int scrollValue = recyclerView.computeVerticalScrollRange() - originalHeight;
            recyclerView.scrollBy(0, scrollValue);
        }
        loadingMore = false;
    }

    /**
     * Records a selection change and refreshes the count in the message bar. The adapter is reset
     * only when isReload is true, which happens on entering select mode so every row shows its
     * checkbox. Toggles from a row leave the adapter alone because the checkbox already shows the
     * state.
     */
    private void setSelectedShareData(JSONObject data, boolean isChecked, boolean isReload) {
        AppLog.debug(TAG,"setSelectedShareData: data = " + data + " isSelected = " + isChecked + " isReload = " + isReload);
        String uuid = data.optString("uuid");
        chatDataMap.put(uuid, data);
        chatItems = (List) chatDataMap.values().stream()
                .sorted(Comparator.comparing((JSONObject json) -> json.optString("rplytime")))
                .collect(Collectors.toList());
        if (isChecked == true) {
            selectedMap.put(uuid, data);
        }
        else {
            selectedMap.remove(uuid);
        }
        int selectedCount = selectedMap.size();
        messageBarFragment.setShareCount(selectedCount);
        if (isReload == true) {
            chatAdapter.setData(chatItems);
        }
    }

    /**
     * Renders day separators, join notices and recall notices as grey pills. An unknown
     * contentType leaves the pill empty.
     */
    private void bindSystemItem(ItemHolder holder, JSONObject data, int position) {
        ConstraintLayout bgLayout = (ConstraintLayout) holder.getView(R.id.constraint_bg);
        TextView contentText = (AlleTextView) holder.getView(R.id.tv_content);

        ViewStyler.with(this)
                .padding(4, 4, 12, 12)
                .backgroundColor("#A7A7A7")
                .cornerRadius(20F)
                .applyTo(contentText);

        String contentType = data.optString("contentType");
        String systemText = "";
        switch (contentType) {
        case "dateTime" :
            String dateTime = data.optString("content");
            // A separator shows the full date for a day before today, and the "today" label otherwise.
            systemText = DateTools.daysBetween(dateTime, DateTools.currentTimestamp(8)) > 0 ? DateTools.formatDate(dateTime, "yyyy/MM/dd(E)") : "今日";
            break;
        // The joiner's name comes from content, then senderName, then the ChatUtils display name
        // for memberUuid.
        case "addMember" :
            String userName = data.optString("content");
            if (StringUtil.isBlank(userName)) {
                userName = data.optString("senderName");
            }
            if (StringUtil.isBlank(userName)) {
                userName = ChatUtils.getDisplayName(data.optString("memberUuid"));
            }
            systemText = String.format("%s已加入聊天", userName);
            break;
        // The item keeps the sender's memberUuid, so the notice says "您已收回訊息" for this user and
        // "<name>已收回訊息" for anyone else.
        case "revoke" :
            String memberUuid = data.optString("memberUuid");
            if (ChatUtils.isCurrentMember(memberUuid)) {
                systemText = "您已收回訊息";
            }
            else {
                String memberName = ChatUtils.getDisplayName(memberUuid);
                systemText = String.format("%s已收回訊息", memberName);
            }
            break;
        }

        contentText.setText(systemText);
    }

    /**
     * Binds the user's own bubble. The content can be a photo, a file row, an expired-attachment
     * notice or highlighted text, with an optional quoted parent above it, and the bind writes the
     * chosen contentType back into the item for sharing.
     */
    private void bindSenderItem(ItemHolder holder, JSONObject data, int position) {
        LinearLayout bgLayout = (LinearLayout) holder.getView(R.id.linear_bg);
        CheckBox checkboxShare = (CheckBox) holder.getView(R.id.checkbox_share);
        LinearLayout msgBox = (LinearLayout) holder.getView(R.id.linear_message);
        TextView nameText = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView messageText = (AlleTextView) holder.getView(R.id.tv_content);
        AlleTextView readCountText = (AlleTextView) holder.getView(R.id.tv_read_count);
        TextView timeText = (AlleTextView) holder.getView(R.id.tv_date_time);

        LinearLayout replyLayout = (LinearLayout) holder.getView(R.id.linear_reply);
        TextView replyNameText = (AlleTextView) holder.getView(R.id.tv_reply_name);
        AlleTextView replyText = (AlleTextView) holder.getView(R.id.tv_reply_content);
        ImageView replyImageView = (ImageView) holder.getView(R.id.img_reply);

        LinearLayout fileLayout = (LinearLayout) holder.getView(R.id.linear_file);
        TextView fileNameText = (AlleTextView) holder.getView(R.id.tv_file_name);
        ImageView photoImageView = (ImageView) holder.getView(R.id.img_photo);

        String chatBubbleColor = "#87ECC6";
        ViewStyler.with(this)
                .cornerRadius(10F)
                .cornerRadii(10, 10, 10, 0)
                .backgroundColor(chatBubbleColor)
                .paddingAll(8F)
                .applyTo(msgBox);

        String rplyTime = data.optString("rplytime");
        checkboxShare.setVisibility((selectMode == true) ? View.VISIBLE : View.GONE);
        // The holder may be recycled from another message, so its old checkbox listener is removed
        // before setChecked; otherwise the old listener would change the previous item's
        // selection.
        checkboxShare.setOnCheckedChangeListener(null);
        checkboxShare.setChecked(data.optBoolean("isSelected"));

        String content = data.optString("content");
        String formattedTime = DateTools.formatDate(rplyTime, "HH:mm");
        String fileName = data.optString("filename");
        String filePath = data.optString("filepath");
        String fileUrl = AppGlobals.getInstance().getApiUrl().concat("/web-root/open/file/d/").concat(filePath);

        SpannableString spannableString = new SpannableString(content);
        String highlightColor = "#ADFCAD";
        int highlightColorInt = Color.parseColor(highlightColor);
        // Every match is highlighted, and the search resumes after the end of each match, so
        // matches never overlap. For example, "ab" in "abcab" gets spans at 0 to 2 and 3 to 5,
        // while "aa" in "aaa" gets a single span at 0 to 2.
        if (TextUtils.isEmpty(searchKeyword) == false) {
            int startIndex = content.indexOf(searchKeyword);
            while (startIndex >= 0) {
                int endIndex = startIndex + searchKeyword.length();
                BackgroundColorSpan span = new BackgroundColorSpan(highlightColorInt);
                int startIndexFinal = startIndex;
                int endIndexFinal = endIndex;
                spannableString.setSpan(span, startIndexFinal, endIndexFinal, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startIndex = content.indexOf(searchKeyword, endIndexFinal);
            }
        }

        // The long-press menu offers reply, recall (own recent messages only), copy (only when
        // there is text) and share. Each action returns early while the AI warning is showing or
        // in read-only mode.
        View.OnLongClickListener onOptionsListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MenuSheetBuilder menuSheet = MenuSheetBuilder.create(AppChatRoomActivity.this);

                menuSheet.addItem("引用", R.drawable.icon_app_chat_reply, () -> {
                    replyToMessage(data);
                });

                // Only recently sent messages can be recalled
                if (DateTools.secondsSince(rplyTime) < 600) {
                    // secondsSince below 600 means the message was sent less than ten minutes
                    // before the menu was opened.
                    menuSheet.addItem("收回", R.drawable.icon_app_chat_revoke, () -> {
                        confirmRecall(data);
                    });
                }

                if (StringUtil.isBlank(content) == false) {
                    menuSheet.addItem("複製", R.drawable.icon_app_chat_copy, () -> {
                        shareSelectedText(data);
                    });
                }

                menuSheet.addItem("分享", R.drawable.icon_app_chat_share, () -> {
                    startShareSelection(data);
                });

                menuSheet.show();
                return true;
            }
        };

        String senderName = ChatUtils.getDisplayName(data.optString("memberUuid"));
        nameText.setText(senderName);

        String parentRplyUuid = data.optString("parent_rply_uuid");
        // A blank parent, or the literal text "null", means the message is not a reply.
        boolean isReply = StringUtil.isBlank(parentRplyUuid) == false && "null".equalsIgnoreCase(parentRplyUuid) == false;

        replyLayout.setVisibility(isReply ? View.VISIBLE : View.GONE);

        int replyMaxWidth = (int) (appSettings.getScreenWidth() * 0.6);
        // The preview shows the parent's sender and then its text, a thumbnail with "照片" for png,
        // jpeg or jpg names, or "附件:" plus the file name for any other attachment.
        if (data.has("replyData")) {
            JSONObject replyData = data.optJSONObject("replyData");
            replyNameText.setText(ChatUtils.getDisplayName(replyData.optString("memberUuid")));
            String replyFileName = replyData.optString("filename");
            String replyFilePath = replyData.optString("filepath");
            String replyUrl = AppGlobals.getInstance().getApiUrl().concat("/web-root/open/file/d/").concat(replyFilePath);
            if (StringUtil.isBlank(replyFileName)) {
                replyText.setText(replyData.optString("content"));
                replyImageView.setVisibility(View.GONE);
            }
            else if (replyFileName.toLowerCase().endsWith("png") || replyFileName.toLowerCase().endsWith("jpeg") || replyFileName.toLowerCase().endsWith("jpg")) {
                replyText.setText("照片");
                replyImageView.setVisibility(View.VISIBLE);
                String replyFileUploadTime = replyData.optString("fileUploadTime");
                // When getSignatureKey returns a key built from the URL, name and upload time, it
                // is used as Glide's cache signature, so the image is fetched again when that key
                // changes. A blank key leaves Glide's default caching.
                String cacheVersion = PermissionChecker.getSignatureKey(replyUrl, replyFileName, replyFileUploadTime);
                if (StringUtil.isBlank(cacheVersion)) {
                    Glide.with(this)
                            .load(replyUrl)
                            .error(R.drawable.icon_camera_w)
                            .into(replyImageView);
                }
                else {
                    Glide.with(this)
                            .load(replyUrl)
                            .signature(new ObjectKey(cacheVersion))
                            .error(R.drawable.icon_camera_w)
                            .into(replyImageView);
                }
            }
            else {
                replyImageView.setVisibility(View.GONE);
                replyText.setText("附件:" + replyFileName);
            }
            replyText.setMaxWidth(replyMaxWidth);
            replyText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        String contentType = "file";
        // A non-empty filename means an attachment: png, jpeg or jpg names show an inline photo,
        // and any other name shows a file row that downloads on tap.
        if (fileName.isEmpty() == false) {
            messageText.setVisibility(View.GONE);
            fileLayout.setVisibility(View.GONE);
            photoImageView.setVisibility(View.GONE);
            if (fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("jpeg") || fileName.toLowerCase().endsWith("jpg")) {
                photoImageView.setVisibility(View.VISIBLE);
                photoImageView.setLayoutParams(new LinearLayout.LayoutParams(replyMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                String cacheVersion = PermissionChecker.getSignatureKey(fileUrl, fileName, data.optString("fileUploadTime"));
                if (StringUtil.isBlank(cacheVersion)) {
                    Glide.with(this)
                            .load(fileUrl)
                            .error(R.drawable.icon_camera_w)
                            .into(photoImageView);
                }
                else {
                    Glide.with(this)
                            .load(fileUrl)
                            .signature(new ObjectKey(cacheVersion))
                            .error(R.drawable.icon_camera_w)
                            .into(photoImageView);
                }
                photoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In select mode taps only toggle the selection, so the preview is not
                        // opened.
                        if (selectMode == true) {
                            return;
                        }
                        ImagePreviewDialog previewDialog = new ImagePreviewDialog(AppChatRoomActivity.this, fileUrl);
                        previewDialog.show();
                    }
                });
                photoImageView.setOnLongClickListener(onOptionsListener);
                contentType = "image";
            }
            else {
                fileLayout.setVisibility(View.VISIBLE);

                fileNameText.setText(fileName);
                fileLayout.setLayoutParams(new LinearLayout.LayoutParams(replyMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectMode == true) {
                            return;
                        }
                        DownloadUtil.downloadToStorage(AppChatRoomActivity.this, fileUrl, fileName);
                    }
                });
                fileLayout.setOnLongClickListener(onOptionsListener);
            }
        }
        else if ("1".equals(data.optString("expired"))) {
            fileLayout.setVisibility(View.GONE);
            photoImageView.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText("附件已過期");
            messageText.setMaxWidth(replyMaxWidth);
            messageText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            fileLayout.setVisibility(View.GONE);
            photoImageView.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(spannableString);
            messageText.setMaxWidth(replyMaxWidth);
            messageText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentType = "text";
        }

        timeText.setText(formattedTime);

        // A read count of 0 hides the label, and any other count shows "已讀" followed by the
        // number.
        int readCount = data.optInt("read_count");
        readCountText.setVisibility((readCount == 0) ? View.GONE : View.VISIBLE);
        String readCountMessage = String.format("已讀%s", readCount);
        readCountText.setText(readCountMessage);

        try {
            // shareSelectedMessages decides between text, image and file by this field, so a
            // message is shared correctly only after it has been bound at least once.
            data.put("contentType", contentType);
        }
        catch (Exception e) {
            AppLog.error(TAG,e.toString());
        }

        String parentRplyUuidFinal = parentRplyUuid;
        msgBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessageClick(data, checkboxShare, parentRplyUuidFinal, v);
            }
        });
        msgBox.setOnLongClickListener(onOptionsListener);
        // The listener is attached after setChecked, so binding itself never changes the
        // selection.
        checkboxShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSelectedShareData(data, isChecked, false);
            }
        });
    }

    /**
     * Binds another member's bubble. It works like bindSenderItem but has no recall action and no
     * read count, uses an oval avatar, and tints sensitive messages when the conflict flag is set.
     */
    private void bindReceiverItem(ItemHolder holder, JSONObject data, int position) {
        LinearLayout bgLayout = (LinearLayout) holder.getView(R.id.linear_bg);
        CheckBox checkboxShare = (CheckBox) holder.getView(R.id.checkbox_share);
        LinearLayout msgBox = (LinearLayout) holder.getView(R.id.linear_message);
        TextView nameText = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView messageText = (AlleTextView) holder.getView(R.id.tv_content);
        TextView timeText = (AlleTextView) holder.getView(R.id.tv_date_time);

        LinearLayout replyLayout = (LinearLayout) holder.getView(R.id.linear_reply);
        TextView replyNameText = (AlleTextView) holder.getView(R.id.tv_reply_name);
        AlleTextView replyText = (AlleTextView) holder.getView(R.id.tv_reply_content);
        ImageView replyImageView = (ImageView) holder.getView(R.id.img_reply);

        LinearLayout fileLayout = (LinearLayout) holder.getView(R.id.linear_file);
        TextView fileNameText = (AlleTextView) holder.getView(R.id.tv_file_name);
        ImageView photoImageView = (ImageView) holder.getView(R.id.img_photo);

        RoundedImageView img_pic = (RoundedImageView) holder.getView(R.id.img_pic);
        img_pic.setOval(true);

        String chatBubbleColor = "#FFFFFF";
        String chatBubbleBorderColor = "#E4E4E4";
        // With the conflict flag set, a message marked is_sensitive "1" gets a pink fill and
        // border instead of white and grey.
        if (ChatUtils.hasConflictFlag()) {
            // Sensitive messages are highlighted
            boolean isSensitive = "1".equals(data.optString("is_sensitive"));
            if (isSensitive) {
                chatBubbleColor = "#FFDDDD";
                chatBubbleBorderColor = "#E49C96";
            }
        }
        ViewStyler.with(this)
                .cornerRadius(10F)
                .cornerRadii(0, 10, 10, 10)
                .stroke(1F, chatBubbleBorderColor)
                .backgroundColor(chatBubbleColor)
                .paddingAll(8F)
                .applyTo(msgBox);

        String rplyTime = data.optString("rplytime");
        checkboxShare.setVisibility((selectMode == true) ? View.VISIBLE : View.GONE);
        checkboxShare.setOnCheckedChangeListener(null);
        checkboxShare.setChecked(data.optBoolean("isSelected"));

        String content = data.optString("content");
        String formattedTime = DateTools.formatDate(rplyTime, "HH:mm");
        String fileName = data.optString("filename");
        String filePath = data.optString("filepath");
        String fileUrl = AppGlobals.getInstance().getApiUrl().concat("/web-root/open/file/d/").concat(filePath);

        SpannableString spannableString = new SpannableString(content);
        String highlightColor = "#ADFCAD";
        int highlightColorInt = Color.parseColor(highlightColor);
        if (TextUtils.isEmpty(searchKeyword) == false) {
            int startIndex = content.indexOf(searchKeyword);
            while (startIndex >= 0) {
                int endIndex = startIndex + searchKeyword.length();
                BackgroundColorSpan span = new BackgroundColorSpan(highlightColorInt);
                int startIndexFinal = startIndex;
                int endIndexFinal = endIndex;
                spannableString.setSpan(span, startIndexFinal, endIndexFinal, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startIndex = content.indexOf(searchKeyword, endIndexFinal);
            }
        }

        // Other members' messages cannot be recalled, so this menu has only reply, copy and share.
        View.OnLongClickListener onOptionsListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MenuSheetBuilder menuSheet = MenuSheetBuilder.create(AppChatRoomActivity.this);
                menuSheet.addItem("引用", R.drawable.icon_app_chat_reply, () -> {
                    replyToMessage(data);
                });
                if (StringUtil.isBlank(content) == false) {
                    menuSheet.addItem("複製", R.drawable.icon_app_chat_copy, () -> {
                        shareSelectedText(data);
                    });
                }
                menuSheet.addItem("分享", R.drawable.icon_app_chat_share, () -> {
                    startShareSelection(data);
                });
                menuSheet.show();
                return true;
            }
        };

        String senderName = ChatUtils.getDisplayName(data.optString("memberUuid"));
        nameText.setText(senderName);

        String parentRplyUuid = data.optString("parent_rply_uuid");
        boolean isReply = StringUtil.isBlank(parentRplyUuid) == false && "null".equalsIgnoreCase(parentRplyUuid) == false;

        replyLayout.setVisibility(isReply ? View.VISIBLE : View.GONE);

        int replyMaxWidth = (int) (appSettings.getScreenWidth() * 0.6);
        if (data.has("replyData")) {
            JSONObject replyData = data.optJSONObject("replyData");
            replyNameText.setText(ChatUtils.getDisplayName(replyData.optString("memberUuid")));
            String replyFileName = replyData.optString("filename");
            String replyFilePath = replyData.optString("filepath");
            String replyUrl = AppGlobals.getInstance().getApiUrl().concat("/web-root/open/file/d/").concat(replyFilePath);
            if (StringUtil.isBlank(replyFileName)) {
                replyText.setText(replyData.optString("content"));
                replyImageView.setVisibility(View.GONE);
            }
            else if (replyFileName.toLowerCase().endsWith("png") || replyFileName.toLowerCase().endsWith("jpeg") || replyFileName.toLowerCase().endsWith("jpg")) {
                replyText.setText("照片");
                replyImageView.setVisibility(View.VISIBLE);
                String replyFileUploadTime = replyData.optString("fileUploadTime");
                String cacheVersion = PermissionChecker.getSignatureKey(replyUrl, replyFileName, replyFileUploadTime);
                if (StringUtil.isBlank(cacheVersion)) {
                    Glide.with(this)
                            .load(replyUrl)
                            .error(R.drawable.icon_camera_w)
                            .into(replyImageView);
                }
                else {
                    Glide.with(this)
                            .load(replyUrl)
                            .signature(new ObjectKey(cacheVersion))
                            .error(R.drawable.icon_camera_w)
                            .into(replyImageView);
                }
            }
            else {
                replyImageView.setVisibility(View.GONE);
                replyText.setText("附件:" + replyFileName);
            }
            replyText.setMaxWidth(replyMaxWidth);
            replyText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        String contentType = "file";
        if (fileName.isEmpty() == false) {
            messageText.setVisibility(View.GONE);
            fileLayout.setVisibility(View.GONE);
            photoImageView.setVisibility(View.GONE);

            boolean isFileName = fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("jpeg") || fileName.toLowerCase().endsWith("jpg");
            // Only png, jpeg and jpg names are shown inline here; any other attachment is shown as
            // a file row.
            if (isFileName) {
                String photoUrl = fileUrl;
                photoImageView.setVisibility(View.VISIBLE);
                fileLayout.setVisibility(View.GONE);
                photoImageView.setLayoutParams(new LinearLayout.LayoutParams(replyMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                String fileUploadTime = data.optString("fileUploadTime");
                String cacheVersion = PermissionChecker.getSignatureKey(photoUrl, fileName, fileUploadTime);
                if (StringUtil.isBlank(cacheVersion)) {
                    Glide.with(this)
                            .load(photoUrl)
                            .error(R.drawable.icon_camera_w)
                            .into(photoImageView);
                }
                else {
                    Glide.with(this)
                            .load(photoUrl)
                            .signature(new ObjectKey(cacheVersion))
                            .error(R.drawable.icon_camera_w)
                            .into(photoImageView);
                }
                photoImageView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if (selectMode == true) {
                          return;
                      }
                      ImagePreviewDialog previewDialog = new ImagePreviewDialog(AppChatRoomActivity.this, photoUrl);
                      previewDialog.show();
                  }
                });
                photoImageView.setOnLongClickListener(onOptionsListener);
                contentType = "image";
            }
            else {
                fileLayout.setVisibility(View.VISIBLE);

                fileNameText.setText(fileName);
                fileLayout.setLayoutParams(new LinearLayout.LayoutParams(replyMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectMode == true) {
                            return;
                        }
                        DownloadUtil.downloadToStorage(AppChatRoomActivity.this, fileUrl, fileName);
                    }
                });
                fileLayout.setOnLongClickListener(onOptionsListener);
            }
        }
        else if ("1".equals(data.optString("expired"))) {
            fileLayout.setVisibility(View.GONE);
            photoImageView.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText("附件已過期");
            messageText.setMaxWidth(replyMaxWidth);
            messageText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            fileLayout.setVisibility(View.GONE);
            photoImageView.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(spannableString);
            messageText.setMaxWidth(replyMaxWidth);
            messageText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentType = "text";
        }

        timeText.setText(formattedTime);

        try {
            data.put("contentType",contentType);
        }
        catch (Exception e) {
            AppLog.error(TAG,e.toString());
        }

        String parentRplyUuidFinal = parentRplyUuid;
        msgBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReceiverMessageClick(data, checkboxShare, parentRplyUuidFinal, view);
            }
        });
        msgBox.setOnLongClickListener(onOptionsListener);
        checkboxShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSelectedShareData(data, isChecked, false);
            }
        });
    }

    /**
     * Shows the message as the quoted target in the message bar. sendMessage later receives it as
     * rplyData.
     */
    private void replyToMessage(JSONObject data) {
        AppLog.debug(TAG,"回覆訊息：" + data);
        if (isBlocked == true || readOnly == true) {
            return;
        }
        messageBarFragment.showReply(data);
    }

    /**
     * Asks the user to confirm before sending the recall command.
     */
    private void confirmRecall(JSONObject data) {
        AppLog.debug(TAG,"收回訊息：" + data);
        if (isBlocked == true || readOnly == true) {
            return;
        }
        StyledDialogBuilder.with(this).setTitle(getString(R.string.notice)).setMessageText("收回後，此訊息將從對話中消失。\n確定收回嗎？").setConfirmButton("確定", (view) -> recallMessage(data, view)).setCancelButton("取消", null).show();
    }

    /**
     * Copies the message text to the clipboard as plain text.
     */
    private void shareSelectedText(JSONObject data) {
        AppLog.debug(TAG,"複製訊息：" + data);
        if (isBlocked == true || readOnly == true) {
            return;
        }
        String content = data.optString("content");
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("label", content));
    }

    /**
     * Enters select mode with the long-pressed message already chosen, and reloads the list so
     * every row shows its checkbox.
     */
    private void startShareSelection(JSONObject data) {
        AppLog.debug(TAG,"分享訊息：" + data);
        if (isBlocked == true || readOnly == true) {
            return;
        }
        selectMode = true;
        messageBarFragment.setShareMode(true);
        try {
            data.put("isSelected", true);
            setSelectedShareData(data, true, true);
        }
        catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    /**
     * Leaves select mode: every item's isSelected is set to false, chatItems is refilled in
     * rplytime order from the map, and the selection map is cleared before the list is
     * redisplayed.
     */
    private void exitSelectMode() {
        messageBarFragment.setShareMode(false);
        selectMode = false;
        chatItems.clear();
        List chatData = new ArrayList(chatDataMap.values());
        chatData.sort(Comparator.comparing((d) -> ((JSONObject) d).optString("rplytime")));
        List selectedData = new ArrayList(selectedMap.values());
        selectedData.sort(Comparator.comparing((d) -> ((JSONObject) d).optString("rplytime")));
        for (Object x : chatData) {
            JSONObject original = (JSONObject) x;
            if (original == null) {
                continue;
            }
            try {
                original.put("isSelected",false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            chatItems.add(original);
        }
        selectedMap.clear();
        chatAdapter.setData(chatItems);
    }

    /**
     * Shares the selection in time order. Text is collected directly, images and files are
     * downloaded first, and the system chooser opens once every item has been counted.
     */
    private void shareSelectedMessages() {
        if (selectedMap.isEmpty()) {
            return;
        }
        List selectedData = new ArrayList(selectedMap.values());
        selectedData.sort(Comparator.comparing((d) -> ((JSONObject) d).optString("rplytime")));
        shareUris = new ArrayList();
        shareTexts = new ArrayList();
        shareTotal = selectedData.size();
        // The counter lives in an array so that the download callback can advance the same value
        // later.
        shareIndex = new int[]{0};
        for (Object x : selectedData) {
            JSONObject original = (JSONObject) x;
            String contentType = original.optString("contentType");
            switch (contentType) {
                case "text" :
                    String content = original.optString("content");
                    if (TextUtils.isEmpty(content) == false) {
                        shareTexts.add(content);
                    }
                    ++shareIndex[0];
                    shareNext(shareUris, shareTexts, shareIndex[0], shareTotal);
                    break;
                // Each download reports back through onDownloadResult, which adds the file's URI
                // and advances the counter. For three selected items (text, image, text), the loop
                // stops at 2 of 3, and the download's result makes it 3 and opens the chooser.
                case "image" : case "file" :
                    // Files are downloaded first; sharing continues in onDownloadResult
                    DownloadUtil.downloadToStorage(this, appSettings.getApiUrl().concat("/web-root/open/file/d/").concat(original.optString("filepath")), original.optString("filename"));
                    break;
                default :
                    ++shareIndex[0];
                    shareNext(shareUris, shareTexts, shareIndex[0], shareTotal);
                    break;
            }
        }
    }

    /**
     * Does nothing until currentIndex reaches totalCount. Then it builds one share intent:
     * SEND_MULTIPLE with every URI as a stream when there are files, otherwise SEND as plain text.
     * The texts are joined with newlines into the text extra either way.
     */
    private void shareNext(List<Uri> shareUris, List<String> shareTexts, int currentIndex, int totalCount) {
        if (currentIndex < totalCount) {
            return;
        }
        Intent shareIntent;
        if (shareUris.isEmpty() == false) {
            shareIntent = new Intent("android.intent.action.SEND_MULTIPLE");
            shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", new ArrayList<Uri>(shareUris));
            shareIntent.setType("*/*");
            // The read grant lets the receiving app read the shared URIs.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
        }
        if (shareTexts.isEmpty() == false) {
            shareIntent.putExtra("android.intent.extra.TEXT", TextUtils.join("\n", shareTexts));
        }
        startActivity(Intent.createChooser(shareIntent, "分享"));
        messageBarFragment.resetInput();
    }

    /**
     * Error callback from ChatWebSocketManager. The message is shown in a dialog on the UI thread.
     */
    @Override
    public void onError(String command, String errorMessage) {
        AppLog.debug(TAG,"command = " + command + "errorMessage = " + errorMessage);
        runOnUiThread(() -> showErrorDialog(errorMessage));
    }
    /**
     * Loads the room's members into ChatUtils and draws one default avatar per member in the info
     * bar. On the first load it starts the history load. When a memberUuid is given, it appends a
     * join notice for that member.
     */
    private void loadChatMembers(String memberUuid) {
        String url = ChatUtils.buildChatUrl("member/r/by-room");
        JSONObject jsonPara = new JSONObject();
        try {
            jsonPara.put("chatUuid", chatUuid);
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        new ApiRequest(AppGlobals.getInstance().getApiUrl(),url).setAccessToken(appSettings.getAccessToken()).setPayload(jsonPara).setPagingAndFields(0,9999).executeSyit("GET", new ApiRequest.ResultCallback(){
            @Override
            public void onSuccess(JSONArray result, JSONObject extra){
                AppLog.debug(TAG,String.format("%s: extra = %s, results = %s", "getChatRoomMember", extra, result));
                // An empty member list stops here, before the first history load is started.
                if (result.length() == 0) {
                    return;
                }
                // The member data is stored in ChatUtils first, because the display-name lookups
                // and getMemberByUuid calls below depend on it.
                ChatUtils.loadMembers(result, chatRoomData);
                memberLayout.removeAllViews();

                // Sizes are converted from dp to pixels: at density 2.0 each avatar is 48 px
                // square with 4 px on each side.
                int avatarSize = (int) (getResources().getDisplayMetrics().density * 24.0F);
                int avatarMargin = (int) (getResources().getDisplayMetrics().density * 2.0F);
                for (int i = 0; i < result.length(); i++) {
                    RoundedImageView avatarImage = new RoundedImageView(AppChatRoomActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                    layoutParams.setMargins(avatarMargin, 0, avatarMargin, 0);
                    avatarImage.setLayoutParams(layoutParams);
                    avatarImage.setOval(true);
                    avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatarImage.setImageResource(R.drawable.icon_account_default);
                    memberLayout.addView(avatarImage);
                }

                memberData = ChatUtils.getMemberByUuid(ChatUtils.getCurrentMemberUuid());
                AppLog.debug(TAG,"memberData = " + memberData);
                if (firstLoad) {
                    if (readOnly == true) {
                        fetchManagerMessageList();
                    }
                    else {
                        fetchMessageList(false);
                    }
                }
                if (StringUtil.isBlank(memberUuid)) {
                    return;
                }
                JSONObject member = ChatUtils.getMemberByUuid(memberUuid);
                // A member missing from the loaded list has no uuid, so no join notice is added.
                if (member.isNull("uuid")) {
                    return;
                }
                String joinTime = member.optString("join_time");
                if (StringUtil.isBlank(joinTime)) {
                    // Without a join_time, the notice is stamped with the current 14-character
                    // timestamp.
                    joinTime = DateTools.currentTimestamp(14);
                }
                try {
                    JSONObject item = new JSONObject();
                    item.put("itemType", itemTypeSlogan);
                    item.put("contentType", "addMember");
                    item.put("content", member.optString("displayName"));
                    item.put("rplytime", joinTime);
                    item.put("memberUuid", memberUuid);
                    // All join notices share one map key, so a later join replaces the earlier one
                    // in chatDataMap, although both rows stay in chatItems until the list is
                    // rebuilt.
                    chatDataMap.put("slogan_add_member", item);
                    chatItems.add(item);
                    chatAdapter.setData(chatItems);
                }
                catch (Exception e) {
                    AppLog.error(TAG,e.toString());
                }
            }
            @Override
            public void onError(String errmsg){
                AppLog.debug(TAG,String.format("%s: result = %s", "getChatRoomMember", errmsg));
                StyledDialogBuilder.with(AppChatRoomActivity.this).setTitle(AppChatRoomActivity.this.getString(R.string.error)).setMessageText(errmsg).show();
            }
        });
    }
    /**
     * Returns true when the room must be read only. An explicit canPost wins, inverted. Otherwise
     * role "par" may post, and role "sch" is read only with the conflict flag set or when
     * selected_subno differs from the room's subno. Every other role is read only.
     */
    private boolean canPostMessage() {
        if (chatRoomData.has("canPost")) {
            return !chatRoomData.optBoolean("canPost", true);
        }
        String userType = userSession.getRole();
        if ("par".equals(userType)) {
            return false;
        }
        if ("sch".equals(userType)) {
            if (ChatUtils.hasConflictFlag()) {
                return true;
            }
            String subno = chatRoomData.optString("subno");
            return !selectedSubno.equals(subno);
        }
        return true;
    }
    /**
     * Opens the member list screen, passing the chat uuid under "chatUuid".
     */
    private void onMemberListClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AppChatMemberListActivity.class);
        intent.putExtra("chatUuid", chatUuid);
        this.startActivity(intent);
    }
    /**
     * Opens the AI analysis screen, passing the chat uuid under "chat_id".
     */
    private void onAiAnalyzeSheetClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AppChatAiAnalyzeSheetActivity.class);
        intent.putExtra("chat_id", chatUuid);
        this.startActivity(intent);
    }

    /**
     * Opens message search through attachLauncher, so the chosen message comes back to
     * onAttachResult.
     */
    private void openMessageSearch() {
        Intent intent = new Intent(this, AppChatMessageSearchActivity.class);
        intent.putExtra("chat_id", chatUuid);
        attachLauncher.launch(intent);
    }
    @Override
    public void onFailure(String action, String errorMessage, JSONObject jsonPara) {
        if ("uploadAttachment".equals(action)) {
            runOnUiThread(() -> sendNextAttachment());
            return;
        }
        // Actions whose prefix before the first "_" is "file" or "photo", or which start with
        // "msg", show their error through runOnUiThread. Any other action shows it directly.
        String[] actionArray = action.split("_");
        String action1 = actionArray[0];
        if (!action1.equals("file") && !action1.equals("photo") && !action.startsWith("msg")) {
            String str = jsonPara.has("message") ? jsonPara.optString("message") : getString(R.string.unkoown_error);
            // Only the text after the first colon is shown: "E1:Bad file" becomes "Bad file". With
            // no colon, indexOf returns -1 and substring(0) keeps the whole message.
            String resultMessage = str.substring(str.indexOf(":") + 1);

            (new AlertDialog.Builder(this))
                    .setTitle(R.string.error)
                    .setMessage(resultMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = getString(R.string.error);
                        String str = jsonPara.has("message") ? jsonPara.getString("message") : getString(R.string.unkoown_error);
                        String resultMessage = str.substring(str.indexOf(":") + 1);
                        // An error mentioning "白名單" is replaced by a notice listing the file
                        // extensions that may be uploaded.
                        if (resultMessage.contains("白名單")) {
                            title = getString(R.string.notice);
                            resultMessage = "只提供副檔名為pdf, xls, xlsx, xlsm, doc, docx, jpg, jpeg, png, bmp, zip, tif, tiff, json, 3gp, mp4的檔案上傳";
                        }
                        (new AlertDialog.Builder(AppChatRoomActivity.this))
                                .setTitle(title)
                                .setMessage(resultMessage)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        if (loadingDialog.isShowing() == true) {
            loadingDialog.dismiss();
        }
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            // Picker results are first handed to FileUtil to turn into local files. pickerMimeType
            // then decides whether each file goes to the photo row or the file row of the attaches
            // bar.
            if (requestCode == 9973) {
                photoPicker.handleActivityResult(requestCode, resultCode, data);
                File[] files = photoPicker.getFiles();
                if (files == null) {
                    return;
                }
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (pickerMimeType.equals("image/*")) {
                        JSONObject photo = new JSONObject();
                        photo.put("filename", file.getName());
                        photo.put("filepath", file.getAbsolutePath());
                        photo.put("isNew", true);
                        attachesBarFragment.addPicItem(photo);
                    }
                    else {
                        JSONObject attachment = new JSONObject();
                        attachment.put("filename", file.getName());
                        attachment.put("filepath", file.getAbsolutePath());
                        attachment.put("isNew", true);
                        attachesBarFragment.addFileItem(attachment);
                    }
                }
                return;
            }
            // A missing cameraFile adds nothing.
            if (requestCode != 9981 || resultCode != RESULT_OK || cameraFile == null) {
                return;
            }
            // The camera file is processed before it is added as a new photo attachment.
            attachmentHelper.processPhoto(cameraFile);
            JSONObject photo = new JSONObject();
            photo.put("filename", cameraFile.getName());
            photo.put("filepath", cameraFile.getAbsolutePath());
            photo.put("isNew", true);
            attachesBarFragment.addPicItem(photo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String action, String imgName, JSONObject jsonPara, JSONArray results) {
        AppLog.debug(TAG,String.format("%s: returnCode = %s, extra = %s, para = %s", action, imgName, jsonPara, results));
        if ("uploadAttachment".equals(action)) {
            String message = results.length() > 0 && results.optJSONObject(0) != null ? results.optJSONObject(0).optString("message") : "";
            if (StringUtil.isBlank(imgName) == false && "success".equals(message)) {
                sendAttachmentMessage(currentFileType, imgName);
                sendNextAttachment();
                return;
            }
            sendNextAttachment();
        }
    }

    @Override
    public void onDownloadResult(JSONObject msgContentJson, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppChatRoomActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(TAG,"path = " + path);

                Uri uri = null;
                // From Android Q on, the path is already a URI string. Earlier versions get a
                // File, whose absolute path is parsed into a URI for sharing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = Uri.parse(path);
                    if (selectMode == false) {
                        FileUtil.openUri(AppChatRoomActivity.this, uri);
                        return;
                    }
                }
                else {
                    try {
                        File file = FileUtil.toFile(path);
                        if (selectMode == false) {
                            FileUtil.openFile(AppChatRoomActivity.this, file);
                            return;
                        }
                        uri = Uri.parse(file.getAbsolutePath());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (selectMode == false) {
                    return;
                }
                shareUris.add(uri);
                ++shareIndex[0];
                shareNext(shareUris, shareTexts, shareIndex[0], shareTotal);
            }
        });
    }
}
