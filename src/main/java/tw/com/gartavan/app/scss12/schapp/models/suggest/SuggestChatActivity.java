/*
 * Shows one suggestion thread as a chat and lets the user reply with text, a photo or a file. The
 * suggestion's JSON comes in the "data" intent extra, and initialize sends the first requests.
 * Every server reply comes back by API name through onResultArray, or through onResult when it
 * fails. The replies become rows in messageList, which MessageAdapter draws according to each
 * row's "type" key. maxId and minId bound the loaded ids and drive a five-second poll for newer
 * messages and paging for older ones, while the idle and polling flags decide when a load may
 * start. A QA screen and a template dialog reuse loaded messages and settings to prefill text.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core2.AccountManager;
import app.core2.StudentRepository;

import app.api.ApiClient2;
import api.FileUploadApi;

import base.BaseActivity;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

import flow.FlowViewHolder;

import headshot.AvatarLoader;
import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import app.identity.UserRoleUtil;

import app.listener.UploadResultListener;

import androidx.activity.result.contract.ActivityResultContracts;

import user.StudentInfo;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Server replies arrive by API name in onResult and onResultArray. onDialogItemClick receives
 * picks from the QA template list ("QA") and from the more-actions menu ("dialog"), and
 * onDownloadResult receives finished downloads.
 */
public class SuggestChatActivity extends BaseActivity implements UploadResultListener, ApiCallback, SuggestActionListener, DownloadCallback {
    /**
     * Keeps only the simple class name for log tags; for example "a.b.SuggestChatActivity" becomes
     * "SuggestChatActivity", since lastIndexOf(".") + 1 starts just after the last dot.
     */
    private final String classTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * The suggestion parsed from the intent. Its id, schno, status, notito_principal, not_read and
     * close_* fields are read here, and the message rows and menu items depend on them.
     */
    private JSONObject suggestData;
    private int suggestListId;
    private AppGlobals session;
    private UserInfo user;
    private LayoutInflater inflater;
    /**
     * Maps a display name to its person record from a "personlist". Records with role "std" are
     * keyed by "name" and all others by "teaname", so MessageAdapter can find avatars by stdname
     * or send_name. Later records with the same key overwrite earlier ones.
     */
    private final HashMap personMap = new HashMap();
    private MessageAdapter messageAdapter;
    private RecyclerView listRecycle;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Every chat row as a JSONObject, distinguished by "type": 0 date header, 1 own side, 2 other
     * side, 3 closed notice, 4 unread marker. handleOldMessages replaces the whole list, so the
     * adapters read this field each time rather than keeping a reference.
     */
    private ArrayList messageList = new ArrayList();
    private RelativeLayout listLayout, qaListLayout, msgLayout;
    private RecyclerView qaRecycle;
    private QaAdapter qaAdapter;
    private AlleTextView nextBtn;
    /**
     * Text messages offered for building a QA. The entries are the same JSONObjects held in
     * messageList, so their q_check and a_check flags are written onto those message objects.
     */
    private ArrayList qaList = new ArrayList();
    private LinearLayout actionLayout;
    private ImageView spanBtn, fileBtn, picBtn, templateBtn, sendBtn;
    private EditText msgEdit;
    private FileUtil mediaPicker;
    private PermissionChecker fileUploader;
    HashMap watheronestreplying = new HashMap();
    AlertDialog templateDialog;
    TagFlowLayout templateFlowLayout;
    /**
     * Suggestion types from getSuggestType, shown as chips in the template dialog. The "selected"
     * key on each entry drives the chip styling.
     */
    private final ArrayList templateList = new ArrayList<>();
    private SuggestQaAdapter templateAdapter;
    /**
     * Filled by handleQaList from the getQA reply. filterTemplates keeps the entries whose
     * suggest_type_id equals suggestTypeId.
     */
    private final ArrayList suggestTypeList = new ArrayList<>();
    private final ArrayList filteredTypeList = new ArrayList<>();
    /**
     * Id of the chip currently chosen in the template dialog. handleSuggestTypes sets it to the
     * first type, and a chip click changes it.
     */
    private int suggestTypeId = 0;
    /**
     * Bounds of the message ids loaded so far. minId starts at Integer.MAX_VALUE so that the first
     * id lowers it; loading ids 5, 7 and 6 gives maxId 7 and minId 5. requestNewMsgs sends maxId
     * and requestOldMsgs sends minId.
     */
    private int maxId = 0, minId = Integer.MAX_VALUE;
    private List actionItems;
    private AlertDialog moreDialog;
    /**
     * Set from the "no_more" field of an older-page reply. While it is "1", scrolling to the top
     * asks for no further pages.
     */
    private String noMore = "0";
    /**
     * True while a newer or older load is outstanding, and also before the first load finishes.
     * loadNewer and the scroll listener skip starting a load while it is set, and the reply
     * handlers and onResult clear it.
     */
    private boolean idle = true;
    /**
     * Photo file returned by fileUploader.takePhoto. It is kept until onActivityResult with
     * request code 9981, which processes and uploads it.
     */
    private File cameraFile = null;
    /**
     * Set by picBtn or fileBtn before picking. The uploadData reply uses it to send the uploaded
     * path as content_type "1" when it starts with "image", and as "2" otherwise.
     */
    private String pickMimeType = "";
    /**
     * notiStatus records which notito_principal value the last changeNotiStatus carried, and the
     * reply handler picks its reaction from it. parlibNo starts at "1" and is replaced by the
     * getParlibno reply; parents send it with each message.
     */
    private String notiStatus = "", parlibNo = "1";
    /**
     * Built in a field initializer, which runs on the thread creating the activity, so the polling
     * runnable runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    // polls for new messages
    Runnable pollRunnable = new Runnable() {
        public void run() {
            // Goes through loadNewer, so a tick that fires while a load is outstanding sends
            // nothing.
            loadNewer();
        }
    };
    /**
     * true from the first load of an open suggestion until it is closed, while the screen polls.
     */
    private boolean polling = false;
    /**
     * Tracks whether the list can scroll further down. handleNewMessages scrolls to the last row
     * only when it is true, and sendMsg sets it so that one's own message is brought into view.
     */
    private boolean atBottom = false;

    //相簿
    ActivityResultLauncher pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPhotoPicked(uri));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        // The layout must be set before initialize, because findViews and the dialogs look up
        // views in it.
        setContentView(R.layout.models_suggest_chat);
        initialize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
        if (resultCode == RESULT_OK) {
            try {
                // Request code 9973 is answered by mediaPicker. Only the first of the files it
                // returns is uploaded, and a null array uploads nothing.
                if (requestCode == 9973) {
                    mediaPicker.handleActivityResult(requestCode, resultCode, data);
                    File[] cFiles = mediaPicker.getFiles();
                    if (null != cFiles) {
                        uploadFile(cFiles[0].getAbsolutePath());
                    }
                } else if (requestCode == 9981) {
                    if (cameraFile != null) {
                        fileUploader.processPhoto(cameraFile);
                        uploadFile(cameraFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDialogItemClick(int position, String type) {
        AppLog.debug(classTag, "index = " + position);
        AppLog.debug(classTag, "type = " + type);
        switch (type) {
            case "QA":
                JSONObject qa = (JSONObject) filteredTypeList.get(position);
                AppLog.debug(classTag, "qa = " + qa);
                String answer = qa.optString("answer");
                // The chosen QA's answer replaces whatever was typed in the input box. It is not
                // sent until the user presses send.
                msgEdit.setText(answer);
                templateDialog.dismiss();
                break;
            case "dialog":
                JSONObject action = (JSONObject) actionItems.get(position);
                AppLog.debug(classTag, "action = " + action);
                String actionType = action.optString("type");
                handleAction(actionType);
                moreDialog.dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is routed to onBack. Auto-repeat events fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBack() {
        // When the QA screen is open, back returns to the chat list instead of closing the
        // activity.
        if(qaListLayout.getVisibility() == View.VISIBLE){
            qaListLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        }else {
            finish();
        }
    }

    @Override
    public void onMoreClick() {
        // moreDialog and its action list are built once in initMoreDialog. Items that depend on
        // status or role don't change while the screen is open.
        moreDialog.show();
    }

    @Override
    public void onExtraClick() {

    }

    @Override
    public void onDownloadResult(JSONObject jsonObject, String path) {
        // Posts to the UI thread because a Toast and opening a file need it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SuggestChatActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(classTag, "path = " + path);
                // On Android Q and above, path is parsed as a URI string. On older versions it is
                // converted to a File, and a conversion failure is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri fileUri = Uri.parse(path);
                    FileUtil.openUri(SuggestChatActivity.this, fileUri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(SuggestChatActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Draws messageList by row type. Types 0, 3 and 4 use DateViewHolder; types 1 and 2 use
     * MessageViewHolder with the own-side or other-side layout.
     */
    class MessageAdapter extends RecyclerView.Adapter {
        private final Context context;
        private String shortDate = "";
        private String longDate = "";
        private final LayoutInflater inflater;

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            shortDate = DateTools.currentTimestamp(8);
            longDate = DateTools.currentTimestamp(14);
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            RecyclerView.ViewHolder holder;
            if (position == 0) {
                View v = inflater.inflate(R.layout.models_suggest_chat_date_item, parent, false);
                holder = new DateViewHolder(v);
            } else if (position == 1) {
                View v = inflater.inflate(R.layout.models_suggest_chat_mine_item, parent, false);
                holder = new MessageViewHolder(v);
            } else if (position == 2) {
                View v = inflater.inflate(R.layout.models_suggest_chat_there_item, parent, false);
                holder = new MessageViewHolder(v);
            } else if (position == 4) {
                View v = inflater.inflate(R.layout.models_suggest_chat_read_item, parent, false);
                holder = new DateViewHolder(v);
            } else {
                View v = inflater.inflate(R.layout.models_suggest_chat_end_item, parent, false);
                holder = new DateViewHolder(v);
            }
            return holder;
        }

        @Override
        public int getItemViewType(final int position) {
            JSONObject message = (JSONObject) messageList.get(position);
            return message.optInt("type");
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int type = getItemViewType(position);
            JSONObject message = (JSONObject) messageList.get(position);
            if (type == 0) {
                DateViewHolder dateViewHolder = (DateViewHolder) holder;
                String date = message.optString("date");
                dateViewHolder.dateText.setText(date);
            } else if (type == 1) {
                final MessageViewHolder mineViewHolder = (MessageViewHolder) holder;
                String sendIdno = message.optString("send_idno");
                String contentType = message.optString("content_type");
                // Staff accounts see every staff message on the own side, so the sender's position
                // and name are shown unless the sender is the current user. Parents see only their
                // own messages there, without a name.
                if (user.getRole().equals("sch")) {
                    if (user.getIdno().equals(sendIdno)) {
                        mineViewHolder.nameText.setVisibility(View.GONE);
                    } else {
                        mineViewHolder.nameText.setVisibility(View.VISIBLE);
                        // Joins position and name with one space, for example position "Teacher"
                        // and name "Lin" give "Teacher Lin".
                        String name = String.format("%s %s", message.optString("send_pos_name"), message.optString("send_name"));
                        mineViewHolder.nameText.setText(name);
                    }
                } else {
                    mineViewHolder.nameText.setVisibility(View.GONE);
                }
                String content = message.optString("content");
                String date = message.optString("date");
                date = DateTools.formatByStyle(date, false, "4");
                // content_type "1" is an image at getTargetUrlBase() + content, "2" is a file
                // shown by its name, and anything else is plain text. Each branch sets all three
                // views' visibility because recycled holders keep the previous row's state.
                if (contentType.equals("1")) {
                    mineViewHolder.contentText.setVisibility(View.GONE);
                    mineViewHolder.pic.setVisibility(View.VISIBLE);
                    mineViewHolder.fileLayout.setVisibility(View.GONE);
                    String fullUrl = session.getTargetUrlBase().concat(content);
                    ((RequestBuilder) Glide.with(SuggestChatActivity.this).load(fullUrl).error(R.drawable.icon_camera_white)).into(mineViewHolder.pic);
                } else if (contentType.equals("2")) {
                    mineViewHolder.contentText.setVisibility(View.GONE);
                    mineViewHolder.pic.setVisibility(View.GONE);
                    mineViewHolder.fileLayout.setVisibility(View.VISIBLE);
                    // Shows only the part after the last slash, so "/a/b/report.pdf" gives
                    // "report.pdf". Content without a slash is shown whole, since lastIndexOf
                    // returns -1 and substring starts at 0.
                    int slash = content.lastIndexOf("/");
                    String name = content.substring(slash + 1);
                    mineViewHolder.fileText.setText(name);

                } else {
                    mineViewHolder.contentText.setText(content);
                    mineViewHolder.contentText.setVisibility(View.VISIBLE);
                    mineViewHolder.pic.setVisibility(View.GONE);
                    mineViewHolder.fileLayout.setVisibility(View.GONE);
                }
                mineViewHolder.timeText.setText(date);
            } else if (type == 2) {
                MessageViewHolder otherViewHolder = (MessageViewHolder) holder;
                String pos = "";
                // For staff, the other side is a parent. The title combines the student name with
                // the relation from parlibno, where "1" and "2" use the session's relation code
                // and any other value uses "家長".
                if (user.getRole().equals("sch")) {
                    String name = message.optString("stdname");
                    String parlibNo = message.optString("parlibno");
                    switch (parlibNo) {
                        case "1":
                            pos = session.getRelationCode("1");
                            break;
                        case "2":
                            pos = session.getRelationCode("2");
                            break;
                        default:
                            pos = "家長";
                            break;
                    }
                    // The first placeholder is always empty, so the title begins with a space, for
                    // example " Amy的家長".
                    String title = String.format("%s %s的%s", "", name, pos);
                    // Looks up the student by stdname among the records parseSuggestMessages keyed
                    // by "name", then loads the student photo using the suggestion's schno and the
                    // record's id.
                    JSONObject person = ((JSONObject) personMap.get(name));
                    int stdId = person.optInt("id");
                    String schNo = suggestData.optString("schno");
                    AvatarLoader.loadStdPhoto(otherViewHolder.picView, schNo, stdId);
                    otherViewHolder.nameText.setText(title);
                } else {
                    String name = String.format("%s %s", message.optString("send_pos_name"), message.optString("send_name"));
                    // For parents, the other side is staff. The avatar URL is the session base
                    // plus the "teapic" path of the person whose teaname equals send_name.
                    final JSONObject person = ((JSONObject) personMap.get(message.optString("send_name")));
                    String filePath = person.optString("teapic");
                    String fullUrl = session.getTargetUrlBase().concat(filePath);
                    otherViewHolder.nameText.setText(name);
                    ((RequestBuilder) Glide.with(SuggestChatActivity.this).load(fullUrl).error(R.drawable.icon_account_default)).into(otherViewHolder.picView);
                }
                String content = message.optString("content");
                String date = message.optString("date");
                String contentType = message.optString("content_type");
                date = DateTools.formatByStyle(date, false, "4");
                // Same content_type rules as the own-side branch, but this layout wraps text and
                // file in contentLayout and the image in picLayout.
                if (contentType.equals("1")) {
                    otherViewHolder.picLayout.setVisibility(View.VISIBLE);
                    otherViewHolder.contentLayout.setVisibility(View.GONE);
                    otherViewHolder.fileLayout.setVisibility(View.GONE);

                    String fullUrl = session.getTargetUrlBase().concat(content);
                    ((RequestBuilder) Glide.with(SuggestChatActivity.this).load(fullUrl).error(R.drawable.icon_camera_white)).into(otherViewHolder.pic);
                } else if (contentType.equals("2")) {
                    otherViewHolder.contentLayout.setVisibility(View.VISIBLE);
                    otherViewHolder.contentText.setVisibility(View.GONE);
                    otherViewHolder.picLayout.setVisibility(View.GONE);
                    otherViewHolder.fileLayout.setVisibility(View.VISIBLE);
                    int slash = content.lastIndexOf("/");
                    String name = content.substring(slash + 1);
                    otherViewHolder.fileText.setText(name);
                } else {
                    otherViewHolder.contentText.setText(content);
                    otherViewHolder.picLayout.setVisibility(View.GONE);
                    otherViewHolder.fileLayout.setVisibility(View.GONE);
                    otherViewHolder.contentLayout.setVisibility(View.VISIBLE);
                    otherViewHolder.contentText.setVisibility(View.VISIBLE);
                }
                otherViewHolder.timeText.setText(date);
                // Both time views get the same formatted time, since the layout has two of them.
                otherViewHolder.timeText2.setText(date);

                // A new listener is set on every bind, so it always reads the current suggestData.
                // Only staff open the student info screen, and isRapidTap drops repeated taps.
                otherViewHolder.picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user.getRole().equals("sch")) {
                            if (!session.isRapidTap()) {
                                Intent intent = new Intent(context, SuggestStdInfoActivity.class);
                                intent.putExtra("data", suggestData.toString());
                                startActivity(intent);
                            }
                        }
                    }
                });
            } else if (type == 4) {
                // unread marker has nothing to bind
            } else {
                // Falls through to the closed notice for type 3. It formats close_date with style
                // "81" into "已於 <date> 由<position><name>結案".
                DateViewHolder dateViewHolder = (DateViewHolder) holder;
                String endDate = message.optString("close_date");
                endDate = DateTools.formatByStyle(endDate, false, "81");
                String name = message.optString("close_name");
                String pos = message.optString("close_pos_name");
                String text = String.format("已於 %s 由%s%s結案", endDate, pos, name);
                dateViewHolder.dateText.setText(text);
            }
        }

        /**
         * Holds the views of both message layouts. Fields missing from a layout would be null, so
         * each bind branch touches only the views its layout uses.
         */
        class MessageViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, timeText, contentText,timeText2 ,fileText;
            RoundedImageView picView;
            ImageView pic;
            LinearLayout picLayout,contentLayout,fileLayout;
            MessageViewHolder(View itemView) {
                super(itemView);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
                picView = (RoundedImageView) itemView.findViewById(R.id.picView);
                contentText = (AlleTextView) itemView.findViewById(R.id.contentText);
                pic = (ImageView) itemView.findViewById(R.id.pic);
                picLayout = (LinearLayout) itemView.findViewById(R.id.picLayout);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.contentLayout);
                timeText2 = (AlleTextView) itemView.findViewById(R.id.timeText2);
                fileLayout = (LinearLayout) itemView.findViewById(R.id.fileLayout);
                fileText = (AlleTextView) itemView.findViewById(R.id.fileText);

                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition() is negative while the row is being removed or
                        // re-laid-out, and the guard avoids indexing messageList with it.
                        if (getAdapterPosition() >= 0) {
                            JSONObject data = (JSONObject) messageList.get(getAdapterPosition());
                            String contentType = data.optString("content_type");
                            if (contentType.equals("1")) {
                                String content = data.optString("content");
                                ImagePreviewDialog dlg = new ImagePreviewDialog(SuggestChatActivity.this, session.getTargetUrlBase().concat(content));
                                dlg.show();
                            }
                        }
                    }
                });
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            JSONObject data = (JSONObject) messageList.get(getAdapterPosition());
                            String contentType = data.optString("content_type");
                            if (contentType.equals("2")) {
                                // Builds the file URL from the session base and content, and names
                                // the download after the last URL segment.
                                String fileUrl = AppGlobals.getInstance().getTargetUrlBase().concat(data.optString("content"));
                                int slash = fileUrl.lastIndexOf("/");
                                String fileName = fileUrl.substring(slash + 1);
                                DownloadUtil.downloadToStorage(SuggestChatActivity.this, fileUrl, fileName);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Used for date headers, the unread marker and the closed notice. Only dateText is looked
         * up, and the unread marker binds nothing.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;

            DateViewHolder(View itemView) {
                super(itemView);
                dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
            }
        }
    }

    /**
     * Lists qaList for choosing which messages form the question and which form the answer. A row
     * can be marked as both.
     */
    class QaAdapter extends RecyclerView.Adapter {
        private final Context context;
        private String shortDate = "";
        private String longDate = "";
        private final LayoutInflater inflater;

        public QaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            shortDate = DateTools.currentTimestamp(8);
            longDate = DateTools.currentTimestamp(14);
        }

        @Override
        public int getItemCount() {
            return qaList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            RecyclerView.ViewHolder holder;
            View v = inflater.inflate(R.layout.models_suggest_chat_qa_item, parent, false);
            holder = new QaViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            getItemViewType(position);
            JSONObject qa = (JSONObject) qaList.get(position);
            final QaViewHolder qaViewHolder = (QaViewHolder) holder;
            // q_check and a_check were set by handleAction("qa") and are toggled by the holder's
            // buttons. A missing flag reads as false.
            boolean qCheck = qa.optBoolean("q_check");
            boolean aCheck = qa.optBoolean("a_check");
            String content = qa.optString("content");

            int qaType = qa.optInt("type");
            // Type 2 (the other side) gets the white background, and own messages get the blue
            // one.
            if (qaType == 2) {
                qaViewHolder.contentText.setBackgroundResource(R.drawable.pub_bg_white8);
            } else {
                qaViewHolder.contentText.setBackgroundResource(R.drawable.pub_bg_blue7);
            }
            qaViewHolder.contentText.setText(content);

            qaViewHolder.qBtn.setSelected(qCheck);
            qaViewHolder.aBtn.setSelected(aCheck);

            // A checked button gets white text and an unchecked one gets the dark purple, matching
            // setSelected above.
            if (qCheck) {
                qaViewHolder.qBtn.setTextColor(Color.WHITE);
            } else {
                qaViewHolder.qBtn.setTextColor(Color.parseColor("#341b4d"));
            }
            if (aCheck) {
                qaViewHolder.aBtn.setTextColor(Color.WHITE);
            } else {
                qaViewHolder.aBtn.setTextColor(Color.parseColor("#341b4d"));
            }
        }

        class QaViewHolder extends RecyclerView.ViewHolder {
            AlleTextView qBtn, aBtn, contentText;

            QaViewHolder(View itemView) {
                super(itemView);
                qBtn = (AlleTextView) itemView.findViewById(R.id.qBtn);
                aBtn = (AlleTextView) itemView.findViewById(R.id.aBtn);
                contentText = (AlleTextView) itemView.findViewById(R.id.contentText);
                qBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // Flips the flag on the shared message object and redraws only this row.
                        // openQaEditor later reads the flags back from qaList.
                        JSONObject qa = (JSONObject) qaList.get(getAdapterPosition());
                        boolean qCheck = !qa.optBoolean("q_check");
                        try {
                            qa.put("q_check", qCheck);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                aBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject qa = (JSONObject) qaList.get(getAdapterPosition());
                        boolean aCheck = !qa.optBoolean("a_check");
                        try {
                            qa.put("a_check", aCheck);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    public void onResult(JSONObject result, String apiName) {
        // A failed poll or older page clears the in-flight guard as its answer would, and a failed
        // poll or send reschedules the next poll.
        if (apiName.equals("getSuggestNew") || apiName.equals("getSuggestOld")) {
            idle = false;
        }
        if ((apiName.equals("getSuggestNew") || apiName.equals("insertSuggest")) && polling && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            handler.postDelayed(this.pollRunnable, 5000);
        }
        try {
            String message = "";
            // The error text comes from the reply's "message", or the unknown-error string when it
            // has none. The dialog is shown for every failed API, including a silent poll.
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found". Text
            // without a colon stays whole, because indexOf returns -1.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extras) throws JSONException {
        AppLog.debug(classTag, "ApiName = " + apiName + " para = " + jsonArray);
        AppLog.debug(classTag, "ApiName = " + apiName + " extra = " + extras);
        switch (apiName) {
            case "readSuggest":
                // Only marks the activity result as OK; the screen itself is unchanged.
                setResult(RESULT_OK);
                break;
            case "getSuggestType":
                handleSuggestTypes(jsonArray, extras);
                break;
            case "getQA":
                handleQaList(jsonArray, extras);
                break;
            case "getSuggest":
                parseSuggestMessages(jsonArray, extras);
                break;
            case "getSuggestNew":
                handleNewMessages(jsonArray, extras);
                break;
            case "getSuggestOld":
                handleOldMessages(jsonArray, extras);
                break;
            case "insertSuggest":
                // After a successful send, newer messages are fetched at once, and the next poll
                // is scheduled when that reply arrives.
                requestNewMsgs();
                break;
            case "uploadData": {
                try {
                    // Digs to file_list[0].filefullpath in the upload reply. Any missing level
                    // skips sending, and a JSON error is printed and dropped.
                    if (jsonArray.length() > 0) {
                        JSONObject obj = jsonArray.getJSONObject(0);
                        if (!obj.isNull("file_list")) {
                            JSONArray fileList = obj.getJSONArray("file_list");
                            if (fileList.length() > 0) {
                                JSONObject file = fileList.getJSONObject(0);
                                if (!file.isNull("filefullpath")) {
                                    String path = file.getString("filefullpath");
                                    // The stored path is cut to begin at its first "/central".
                                    // Without one, substring(-1) throws and the catch below skips
                                    // the message.
                                    int idx = path.indexOf("/central");
                                    path = path.substring(idx);
                                    JSONObject data = new JSONObject();
                                    data.put("method", "insertMsg");
                                    data.put("suggest_list_id", suggestListId);
                                    // Built like the text message in sendBtn, but the content is
                                    // the uploaded path and the type comes from pickMimeType.
                                    data.put("send_id", Integer.parseInt(user.getUserId()));
                                    data.put("send_idno", user.getIdno());
                                    data.put("send_name", user.getName());
                                    data.put("send_role", user.getRole());
                                    if (user.getRole().equals("sch")) {
                                        data.put("send_pos_id", user.getPosId());
                                        data.put("send_pos_name", user.getPosName());
                                    } else if (user.getRole().equals("par")) {
                                        data.put("parlibno", parlibNo);
                                        StudentInfo rt = StudentRepository.getInstance(this).getStudent(user.getStudentId());
                                        if (rt != null) {
                                            data.put("stdname", rt.getName());
                                        }
                                    }
                                    data.put("content", path);
                                    String contentType = "1";
                                    if (!pickMimeType.startsWith("image")) {
                                        contentType = "2";
                                    }
                                    data.put("content_type", contentType);
                                    sendMsg(data);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "closeSuggest": {
                // Adds a closed-notice row filled from suggestData. It then hides the input bar
                // and lets the list reach the bottom, and stops polling so no further newer loads
                // are scheduled.
                JSONObject data = new JSONObject();
                data.put("type", 3);
                data.put("close_date", suggestData.optString("close_date"));
                data.put("close_pos_name", suggestData.optString("close_pos_name"));
                data.put("close_name", suggestData.optString("close_name"));
                messageList.add(data);
                msgLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
                params.removeRule(RelativeLayout.ABOVE);
                params.addRule(RelativeLayout.ALIGN_BOTTOM);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                messageAdapter.notifyDataSetChanged();
                // Scrolls to the closed notice just added as the last row.
                listRecycle.scrollToPosition(messageList.size() - 1);
                new AlertDialog.Builder(SuggestChatActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("已結案")
                        .setPositiveButton(R.string.confirm, null).show();
                break;
            }
            case "changeNotiStatus":
                // notiStatus "1" means this screen asked to notify the principal, so a
                // confirmation is shown. "0" comes from clearing the flag in loadIntentData, which
                // only sets the result.
                if (notiStatus.equals("1")) {
                    new AlertDialog.Builder(SuggestChatActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("已通知園長")
                            .setPositiveButton(R.string.confirm, null).show();
                } else {
                    setResult(RESULT_OK);
                }
                break;
            case "getParlibno":
                if (jsonArray.length() > 0) {
                    // Only the first row is read. An empty reply leaves parlibNo at its previous
                    // value.
                    JSONObject data = jsonArray.getJSONObject(0);
                    parlibNo = data.optString("parlibno");
                }
                break;
        }
    }

    private void handleAction(String type) {
        // The whole action is ignored when isRapidTap reports a repeated tap.
        if (!session.isRapidTap()) {
            switch (type) {
                case "notice":
                    try {
                        JSONObject para = new JSONObject();
                        para.put("method", "changeNotiStatus");
                        para.put("id", suggestListId);
                        para.put("notito_principal", "1");
                        // Set before sending so the changeNotiStatus reply shows the "已通知園長"
                        // dialog.
                        notiStatus = "1";
                        postRequest(para);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "qa":
                    // A new list is built each time, so earlier selections are discarded. Only
                    // text rows (content_type "0") from either side qualify; date headers, markers
                    // and media are skipped.
                    qaList = new ArrayList();
                    for (int i = 0; i < messageList.size(); i++) {
                        JSONObject msg = (JSONObject) messageList.get(i);
                        String contentType = msg.optString("content_type");
                        int type1 = msg.optInt("type");
                        if (contentType.equals("0") && (type1 == 1 || type1 == 2)) {
                            try {
                                msg.put("q_check", false);
                                msg.put("a_check", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            qaList.add(msg);
                        }
                    }
                    // With at least two candidates, the first is preselected as the question and
                    // the second as the answer. With one or none, nothing is preselected.
                    if (qaList.size() > 1) {
                        try {
                            JSONObject q = (JSONObject) qaList.get(0);
                            q.put("q_check", true);
                            JSONObject a = (JSONObject) qaList.get(1);
                            a.put("a_check", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.debug(classTag, "checkQAList = " + qaList);
                    qaAdapter.notifyDataSetChanged();
                    // Switches to the QA screen; onBack or finishing the QA returns to the chat.
                    qaListLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                    break;
                case "close":
                    try {
                        JSONObject para = new JSONObject();
                        // Closing sends the current user's id, idno, name and position.
                        // Integer.parseInt throws on a non-numeric user id, and the catch then
                        // sends nothing.
                        para.put("method", "closeSuggest");
                        para.put("id", suggestListId);
                        para.put("close_id", Integer.parseInt(user.getUserId()));
                        para.put("close_idno", user.getIdno());
                        para.put("close_name", user.getName());
                        para.put("close_pos_id", user.getPosId());
                        para.put("close_pos_name", user.getPosName());
                        postRequest(para);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void initialize() {
        // The user is loaded first because loadIntentData reads its idno. The adapters are created
        // before findViews attaches them, and views exist before setupTemplates and any reply
        // handler touch them.
        user = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        messageAdapter = new MessageAdapter(this);
        qaAdapter = new tw.com.gartavan.app.scss12.schapp.models.suggest.SuggestChatActivity.QaAdapter(this);
        mediaPicker = new FileUtil(this);
        fileUploader = new PermissionChecker(this);
        showModelTop("意見受理", 191);
        loadIntentData();
        findViews();
        setListeners();
        setupTemplates();
        // The first message load, newer polling and older paging all depend on its reply, which
        // sets maxId and minId and clears idle.
        requestMsg();
        requestSuggestTypes();
        requestQa();
        // Only parents need parlibno, which their sent messages carry.
        if (user.getRole().equals("par")) {
            requestParlibNo();
        }
    }

    protected void postRequest(JSONObject params) {
        // The request's "method" doubles as the API name, so the reply returns to onResultArray
        // under that same name, such as "closeSuggest".
        ApiClient2 apiClient2 = new ApiClient2(this);
        String apiName = params.optString("method");
        apiClient2.update(apiName, session.getTargetUrlBase(), params, session.getAccessToken());
    }
    protected void requestSuggestTypes() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getSuggestType");
            ApiClient2 apiClient2 = new ApiClient2(this);
            apiClient2.requestSetting("getSuggestType", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestMsg() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getMsg");
            params.put("suggest_list_id", suggestListId);
            ApiClient2 apiClient2 = new ApiClient2(this);
            // Fetches the initial messages; the reply is handled under "getSuggest" by
            // parseSuggestMessages.
            apiClient2.getSuggest(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestNewMsgs() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getMsg");
            params.put("suggest_list_id", suggestListId);
            params.put("type", "1");
            // type "1" with maxId asks for newer messages. The reply is handled as
            // "getSuggestNew".
            params.put("id", maxId);     //最大值
            ApiClient2 apiClient2 = new ApiClient2(this);
            apiClient2.request("getSuggestNew", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestOldMsgs() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getMsg");
            params.put("suggest_list_id", suggestListId);
            params.put("type", "0");
            // type "0" with minId asks for the page before the oldest loaded message. The reply is
            // handled as "getSuggestOld".
            params.put("id", minId);
            ApiClient2 apiClient2 = new ApiClient2(this);
            apiClient2.request("getSuggestOld", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestQa() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getQA");
            ApiClient2 apiClient2 = new ApiClient2(this);
            // The getQA reply fills suggestTypeList, the source of the template answers.
            apiClient2.requestSetting("getQA", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestParlibNo() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getParlibno");
            params.put("idno", user.getIdno());
            // Integer.parseInt throws on a non-numeric student id, and the catch then sends
            // nothing, so parlibNo keeps its default.
            params.put("stdid", Integer.parseInt(user.getStudentId()));
            ApiClient2 apiClient2 = new ApiClient2(this);
            apiClient2.request("getParlibno", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void sendMsg(JSONObject params) {
        ApiClient2 apiClient2 = new ApiClient2(this);
        // Any pending poll is dropped while the send is in flight, and atBottom is set so the list
        // follows to the new message. The insertSuggest reply, or onResult on failure, brings
        // polling back.
        apiClient2.insertMessage(session.getTargetUrlBase(), params, session.getAccessToken());
        atBottom = true;
        handler.removeCallbacks(pollRunnable);
    }

    protected void uploadFile(String filePath) {
        // Without a network only a toast is shown and nothing is sent. On success the upload reply
        // arrives as "uploadData", which then sends the message.
        if (session.isNetworkAvailable(this)) {
            JSONObject content = new JSONObject();
            try {
                // Upload options are sent as strings, with the file placed in the "suggest" folder
                // under the "public" scope.
                content.put("db", "false");
                content.put("file", "true");
                content.put("overwrite", "false");
                content.put("folder_name", "suggest");//字串，上傳檔案的目錄名稱
                content.put("scope", "public");//字串，檔案屬性，public為公開，private為私密
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FileUploadApi upload = new FileUploadApi(this);
            upload.upload(session.getTargetUrlBase(), content, session.getAccessToken(), filePath);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadIntentData() {
        // A JSON error in the extra is printed and leaves suggestData unset, and the two follow-up
        // requests below are skipped.
        String data = getIntent().getStringExtra("data");
        try {
            suggestData = new JSONObject(data);
            suggestListId = suggestData.optInt("id");

            // Unread messages are marked as read for this user and school. The reply sets
            // RESULT_OK.
            if (suggestData.optInt("not_read") > 0) {
                try {
                    JSONObject para = new JSONObject();
                    para.put("method", "readSuggest");
                    para.put("suggest_list_id", suggestListId);
                    para.put("schno", suggestData.optString("schno"));
                    para.put("idno", user.getIdno());
                    postRequest(para);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When a principal opens a suggestion flagged for the principal, the flag is reset to
            // "0".
            if (suggestData.optString("notito_principal").equals("1") && UserRoleUtil.isPrincipalAccount()) {
                try {
                    JSONObject para = new JSONObject();
                    para.put("method", "changeNotiStatus");
                    para.put("id", suggestListId);
                    para.put("notito_principal", "0");
                    notiStatus = "0";
                    postRequest(para);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupTemplates() {

        // For the special user flagged by SuggestListActivity, the input bar is hidden and the
        // list is no longer placed above it, which makes the screen read-only.
        if (SuggestListActivity.isSpecialUser) {

            msgLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_BOTTOM);
        }

        // Both dialogs are built once here. initMoreDialog reads suggestData, so loadIntentData
        // must run first.
        initTemplateDialog();
        initMoreDialog();


    }

    private void initTemplateDialog() {
        View dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_suggest_chat_template, null);
        templateDialog = new AlertDialog.Builder(this).create();
        templateDialog.setView(dlgView);

        templateFlowLayout = (TagFlowLayout) dlgView.findViewById(R.id.flowLayout);
        // The chip adapter reads templateList directly, so handleSuggestTypes can refill the list
        // and call refresh.
        TagAdapter adapter = new TagAdapter(templateList) {
            @Override
            public View getView(FlowViewHolder holder, int position, Object t) {
                return createItemView(holder, position, (JSONObject) t);
            }

            @Override
            public void onSelected(final int position, View view) {
                super.onSelected(position, view);
                final JSONObject template = (JSONObject) templateList.get(position);
                try {
                    // Every chip is cleared before the chosen one is set, so only one is selected
                    // at a time.
                    for (int i = 0; i < templateList.size(); i++) {
                        JSONObject temp = (JSONObject) templateList.get(i);
                        temp.put("selected", false);
                    }
                    // Because the loop has just set every item to false, this expression always
                    // yields true and the chosen chip ends up selected.
                    template.put("selected", !(template.has("selected") && template.getBoolean("selected")));
                    notifyDataChanged();
                    // The chosen type drives filterTemplates, which replaces the answers listed
                    // below the chips.
                    suggestTypeId = template.optInt("id");
                    filterTemplates();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public View createItemView(FlowViewHolder holder, int position, final JSONObject data) {
                final View v = inflater.inflate(R.layout.dialog_suggest_chat_template_item, holder, false);
                final AlleTextView titleText = (AlleTextView) v.findViewById(R.id.titleText);
                final JSONObject data2 = (JSONObject) templateList.get(position);
                String name = data2.optString("name");
                // A selected chip gets dark text and TYPE_CLASS_TEXT; an unselected one gets grey
                // text and TYPE_NULL.
                boolean isSelected = data2.optBoolean("selected");

                titleText.setText(name);
                if (isSelected) {
                    titleText.setTextColor(Color.parseColor("#341b4d"));
                    titleText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    titleText.setTextColor(Color.parseColor("#747474"));
                    titleText.setInputType(InputType.TYPE_NULL);
                }
                return v;
            }
        };

        templateFlowLayout.setAdapter(adapter);

        // This local listRecycle belongs to the dialog view and hides the field of the same name
        // inside this method.
        RecyclerView listRecycle = dlgView.findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // In template mode the adapter lists filteredTypeList. A tap ends in onDialogItemClick
        // with type "QA".
        templateAdapter = new SuggestQaAdapter(SuggestChatActivity.this);
        templateAdapter.setTemplateMode(true);
        listRecycle.setAdapter(templateAdapter);

        // listener that intercepts no touch events
        listRecycle.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

    }

    /**
     * The order of actionItems is the order shown. onDialogItemClick("dialog") indexes this list by
     * position. "Close" appears only while status is "1".
     */
    private void initMoreDialog() {
        actionItems = new ArrayList();
        if (suggestData.optString("status").equals("1")) {
            // Each menu item is an anonymous JSONObject subclass filled by an instance
            // initializer. A put failure is printed and leaves that key unset.
            actionItems.add(new JSONObject() {
                {
                    try {
                        this.put("icon", R.drawable.icon_cal_check);
                        this.put("title", "結案");
                        this.put("type", "close");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (AccountManager.getInstance(this).isTeacher()) {
            actionItems.add(new JSONObject() {
                {
                    try {
                        this.put("icon", R.drawable.icon_msg_black);
                        this.put("title", "通知園長");
                        this.put("type", "notice");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (UserRoleUtil.isPrincipalAccount()) {
            actionItems.add(new JSONObject() {
                {
                    try {
                        this.put("icon", R.drawable.icon_qa_bg_black);
                        this.put("title", "新增QA");
                        this.put("type", "qa");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The menu reuses the album "more" dialog layout. A tap reaches onDialogItemClick with
        // type "dialog" and the item's position.
        View dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_album_more, null);
        moreDialog = new AlertDialog.Builder(this).create();
        moreDialog.setView(dlgView);

        RecyclerView listRecycle = dlgView.findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        RecyclerView.Adapter adapter = new MoreMenuAdapter(this, actionItems);
        listRecycle.setAdapter(adapter);
    }

    /**
     * filteredTypeList is cleared and refilled in place. onDialogItemClick("QA") indexes it by the
     * position shown by templateAdapter, so both must come from the same filter pass.
     */
    private void filterTemplates() {
        filteredTypeList.clear();
        for (int i = 0; i < suggestTypeList.size(); i++) {
            JSONObject msg = (JSONObject) suggestTypeList.get(i);
            // Entries without suggest_type_id read as 0, so they match only while suggestTypeId is
            // 0.
            int typeId = msg.optInt("suggest_type_id");
            if (typeId == suggestTypeId) {
                filteredTypeList.add(msg);
            }
        }
        templateAdapter.setItems(filteredTypeList);
    }

    private void findViews() {
        listLayout = (RelativeLayout) findViewById(R.id.listLayout);
        listRecycle = (RecyclerView) findViewById(R.id.listRecycle);
        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listRecycle.setLayoutManager(linearLayoutManager);
        // The adapter must be attached before the first reply, because parseSuggestMessages calls
        // notifyDataSetChanged on it.
        listRecycle.setAdapter(messageAdapter);

        qaListLayout = (RelativeLayout) findViewById(R.id.qalistLayout);
        nextBtn = (AlleTextView) findViewById(R.id.nextBtn);
        qaRecycle = (RecyclerView) findViewById(R.id.qaRecycle);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        qaRecycle.setLayoutManager(layoutManager2);
        qaRecycle.setAdapter(qaAdapter);

        msgLayout = (RelativeLayout) findViewById(R.id.msgLayout);
        actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
        spanBtn = (ImageView) findViewById(R.id.spanBtn);
        fileBtn = (ImageView) findViewById(R.id.fileBtn);
        picBtn = (ImageView) findViewById(R.id.picBtn);
        templateBtn = (ImageView) findViewById(R.id.templateBtn);
        sendBtn = (ImageView) findViewById(R.id.sendBtn);
        msgEdit = (EditText) findViewById(R.id.msgEdit);
    }

    private void setListeners() {
        listRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // atBottom becomes true when the list can't scroll further down.
                atBottom = !recyclerView.canScrollVertically(1);
                if (!idle && dy < 0) {
                    // Older messages are requested on an upward scroll with the first row visible,
                    // when no load is outstanding and the server hasn't reported no_more "1". idle
                    // is set first so further scroll events don't repeat the request.
                    if (!noMore.equals("1") && linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                        idle = true;
                        requestOldMsgs();
                    }
                }
            }
        });
        listRecycle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Hides the keyboard on any touch of the list. Returning false lets the list still
                // scroll.
                return false;
            }
        });

        spanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionLayout();
            }
        });
        msgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMsgInput();
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing. Any text, including only spaces, is sent as
                // content_type "0" and the box is cleared.
                if (msgEdit.length() >= 1) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("method", "insertMsg");
                        data.put("suggest_list_id", suggestListId);
                        data.put("send_id", Integer.parseInt(user.getUserId()));
                        data.put("send_idno", user.getIdno());
                        data.put("send_name", user.getName());
                        data.put("send_role", user.getRole());
                        if (user.getRole().equals("sch")) {
                            data.put("send_pos_id", user.getPosId());
                            data.put("send_pos_name", user.getPosName());
                        } else if (user.getRole().equals("par")) {
                            data.put("parlibno", parlibNo);
                            StudentInfo rt = StudentRepository.getInstance(SuggestChatActivity.this).getStudent(user.getStudentId());
                            if (rt != null) {
                                data.put("stdname", rt.getName());
                            }
                        }
                        data.put("content", msgEdit.getText().toString());
                        data.put("content_type", "0");
                        sendMsg(data);
                        // The box is cleared right after queuing the request, before the server
                        // answers.
                        msgEdit.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the source is chosen, so both the camera and the gallery path later
                // send content_type "1".
                pickMimeType = "image/*";
                new AlertDialog.Builder(SuggestChatActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        // The photo file is stored so onActivityResult with code
                                        // 9981 can upload it once the camera returns RESULT_OK.
                                        cameraFile = fileUploader.takePhoto();
                                        break;
                                    case 1:
                                        mediaPicker.pickImage(pickMediaLauncher);
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMimeType = "application/*";
                mediaPicker.pickFile(pickMimeType);
            }
        });
        templateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-filters before showing, so the dialog reflects any getQA or getSuggestType
                // reply that arrived since it was last opened.
                filterTemplates();
                templateDialog.show();
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            //新增QA的時候
            @Override
            public void onClick(View v) {
                openQaEditor();
            }
        });
    }

    private void onPhotoPicked(Uri uri) {
        // The photo picker delivers null when nothing is chosen, and only a log line is written.
        // Otherwise only the first resolved file is uploaded.
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            mediaPicker.setUris(uri);
            File[] files_list = mediaPicker.getFiles();
            if (files_list == null) {
                return;
            } else {
                uploadFile(files_list[0].getAbsolutePath());
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    private void loadNewer() {
        // Skips the tick while a load is outstanding. No new tick is scheduled here; the
        // outstanding reply reschedules it.
        if (idle) {
            return;
        }
        requestNewMsgs();
        idle = true;
    }

    private void parseSuggestMessages(JSONArray array, JSONObject info) throws JSONException {
        // Person records from every reply are merged into personMap, so the avatars of people who
        // join later can also be found.
        JSONArray personlist = info.optJSONArray("personlist");
        if (personlist != null) {
            for (int j = 0; j < personlist.length(); j++) {
                JSONObject person = personlist.getJSONObject(j);
                if (person.optString("role").equals("std")) {
                    personMap.put(person.optString("name"), person);
                } else {
                    personMap.put(person.optString("teaname"), person);
                }
            }
        }
        // currentDate holds the first eight characters of the last message's date, to detect day
        // changes. insertObjIdx is the row to scroll to, and msgCount counts rows added so far.
        String currentDate = "";
        int insertObjIdx = 0;
        int msgCount = 0;
        boolean watherreaded = false;
        for (int j = 0; j < array.length(); j++) {
            JSONObject msg = array.getJSONObject(j);
            int id = msg.optInt("id");
            if (maxId < id) {
                maxId = id;
            }
            if (minId > id) {
                minId = id;
            }
            String date = msg.optString("date");
            String send_idno = msg.optString("send_idno");
            String send_role = msg.optString("send_role");
            String readlist = msg.optString("read");
            // The first message not sent by this user whose read list lacks this user's idno gets
            // an unread marker before it. Later unread messages get none, since watherreaded stays
            // true.
            if (!readlist.contains(user.getIdno()) && !watherreaded && !send_idno.equals(user.getIdno())) {
                watherreaded = true;
                insertObjIdx = msgCount;
                JSONObject obj = new JSONObject();
                obj.put("type", 4);

                messageList.add(obj);
                msgCount++;
            }
            // A date header is added whenever the first eight characters of a message date differ
            // from the previous one. Because the unread check runs first, the marker comes before
            // that day's header.
            if (!currentDate.equals(date.substring(0, 8))) {
                currentDate = date.substring(0, 8);
                JSONObject wData = new JSONObject();
                wData.put("type", 0);
                wData.put("datevalue", currentDate);
                // The header uses style "33" when currentDate starts with
                // DateTools.currentTimestamp(4), and style "72" otherwise. Both have the weekday
                // appended.
                String fDate = String.format("%s %s", DateTools.formatByStyle(currentDate, false, "33"), DateTools.formatDate(currentDate, "(E)"));
                if (!currentDate.startsWith(DateTools.currentTimestamp(4))) {
                    fDate = String.format("%s %s", DateTools.formatByStyle(currentDate, false, "72"), DateTools.formatDate(currentDate, "(E)"));
                }
                wData.put("date", fDate);
                // Today's and yesterday's headers read "今日" and "昨日" instead of a formatted date.
                if (currentDate.equals(DateTools.currentTimestamp(8))) {
                    wData.put("date", "今日");
                } else if (currentDate.equals(DateTools.addDays(DateTools.currentTimestamp(8), -1))) {
                    wData.put("date", "昨日");
                }
                messageList.add(wData);
                msgCount++;
            }
            // For staff, every staff message is on the own side. For parents, only messages with
            // their own idno are.
            if (user.getRole().equals("sch")) {
                if (send_role.equals("sch")) {
                    msg.put("type", 1);
                } else {
                    msg.put("type", 2);
                }
            } else {
                if (send_idno.equals(user.getIdno())) {
                    msg.put("type", 1);
                } else {
                    msg.put("type", 2);
                }
            }
            messageList.add(msg);
            msgCount++;
        }
        // Status "0" ends the list with a closed notice and hides the input. Any other status
        // starts polling five seconds after the first load.
        if (suggestData.optString("status").equals("0")) {
            JSONObject data = new JSONObject();
            data.put("type", 3);
            data.put("close_date", suggestData.optString("close_date"));
            data.put("close_pos_name", suggestData.optString("close_pos_name"));
            data.put("close_name", suggestData.optString("close_name"));
            messageList.add(data);
            msgLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            polling = true;
            handler.postDelayed(this.pollRunnable, 5000);
        }
        // With no unread marker, the list scrolls to the last row. For example, a marker added
        // after a header and two messages sits at index 3, and the list scrolls there.
        if (!watherreaded) {
            insertObjIdx = messageList.size() - 1;
        }
        AppLog.debug(classTag, "list = " + messageList);
        messageAdapter.notifyDataSetChanged();
        listRecycle.scrollToPosition(insertObjIdx);
        // Clears the flag that has been true since creation, so polling and older paging may
        // start.
        idle = false;
    }

    private void handleNewMessages(JSONArray array, JSONObject info) throws JSONException {
        JSONArray personlist = info.optJSONArray("personlist");
        if (personlist != null) {
            for (int j = 0; j < personlist.length(); j++) {
                JSONObject person = personlist.getJSONObject(j);
                if (person.optString("role").equals("std")) {
                    personMap.put(person.optString("name"), person);
                } else {
                    personMap.put(person.optString("teaname"), person);
                }
            }
        }
        // Newer messages are appended without date headers or unread markers, and only maxId
        // moves.
        for (int j = 0; j < array.length(); j++) {
            JSONObject msg = array.getJSONObject(j);
            int id = msg.optInt("id");
            if (maxId < id) {
                maxId = id;
            }
            String send_idno = msg.optString("send_idno");
            String send_role = msg.optString("send_role");
            if (user.getRole().equals("sch")) {
                if (send_role.equals("sch")) {
                    msg.put("type", 1);
                } else {
                    msg.put("type", 2);
                }
            } else {
                if (send_idno.equals(user.getIdno())) {
                    msg.put("type", 1);
                } else {
                    msg.put("type", 2);
                }
            }

            messageList.add(msg);


        }
        // The list follows to the end only when the user was already at the bottom or has just
        // sent a message.
        messageAdapter.notifyDataSetChanged();
        AppLog.debug(classTag, "atBottom = " + atBottom);
        if (atBottom) {
            listRecycle.scrollToPosition(messageList.size() - 1);
        }
        idle = false;
        // Reschedules the next poll 5 seconds after each batch, while the screen is shown and the
        // suggestion open. A failed poll reschedules it in onResult, and onResume after a pause.
        if (polling && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            handler.postDelayed(this.pollRunnable, 5000);
        }
    }

    /**
     * Prepends an older page and keeps the user's place. The new rows and their headers go into
     * tmpList, which becomes messageList.
     */
    private void handleOldMessages(JSONArray array, JSONObject info) throws JSONException {
        JSONArray personlist = info.optJSONArray("personlist");
        if (personlist != null) {
            for (int j = 0; j < personlist.length(); j++) {
                JSONObject person = personlist.getJSONObject(j);
                if (person.optString("role").equals("std")) {
                    personMap.put(person.optString("name"), person);
                } else {
                    personMap.put(person.optString("teaname"), person);
                }
            }
        }
        // A reply without "no_more" gives "", which allows further paging.
        noMore = info.optString("no_more");

        ArrayList tmpList = new ArrayList();
        String currentDate = "";
        for (int j = 0; j < array.length(); j++) {
            JSONObject msg = array.getJSONObject(j);
            int id = msg.optInt("id");
            if (minId > id) {
                minId = id;
            }
            String date = msg.optString("date");
            String send_idno = msg.optString("send_idno");
            String send_role = msg.optString("send_role");
            msg.optString("read");

            // Headers for the older page are built the same way as in parseSuggestMessages, and no
            // unread markers are added.
            if (!currentDate.equals(date.substring(0, 8))) {
                currentDate = date.substring(0, 8);
                JSONObject wData = new JSONObject();
                wData.put("type", 0);
                wData.put("datevalue", currentDate);
                String fDate = String.format("%s %s", DateTools.formatByStyle(currentDate, false, "33"), DateTools.formatDate(currentDate, "(E)"));
                if (!currentDate.startsWith(DateTools.currentTimestamp(4))) {
                    fDate = String.format("%s %s", DateTools.formatByStyle(currentDate, false, "72"), DateTools.formatDate(currentDate, "(E)"));
                }
                wData.put("date", fDate);
                if (currentDate.equals(DateTools.currentTimestamp(8))) {
                    wData.put("date", "今日");
                } else if (currentDate.equals(DateTools.addDays(DateTools.currentTimestamp(8), -1))) {
                    wData.put("date", "昨日");
                }
                tmpList.add(wData);
            }

            if (user.getRole().equals("sch")) {
                if (send_role.equals("sch")) {
                    msg.put("type", 1);
                } else {
                    msg.put("type", 2);
                }
            } else {
                if (send_idno.equals(user.getIdno())) {
                    msg.put("type", 1);
                } else {
                    msg.put("type", 2);
                }
            }

            tmpList.add(msg);
        }
        int tmpcount = tmpList.size();
        AppLog.debug(classTag, "tmpcount = " + tmpcount);
        AppLog.debug(classTag, "tmpdate = " + currentDate);

        // After the loop, currentDate is the day of the page's last message. If the current list
        // already has a header for that day, the current list's first row is dropped so that two
        // headers for the same day don't appear.
        boolean needRemoveFirstObj = false;
        for (int j = 0; j < messageList.size(); j++) {
            JSONObject obj = (JSONObject) messageList.get(j);

            int type = obj.getInt("type");

            if (type == 0) {
                String date = obj.optString("datevalue");
                AppLog.debug(classTag, "date = " + date);
                if (currentDate.equals(date)) {
                    needRemoveFirstObj = true;
                    break;
                }


            }
        }
        AppLog.debug(classTag, "needRemoveFirstObj = " + needRemoveFirstObj);
        if (needRemoveFirstObj) {
            messageList.remove(0);
        }
        // The older page goes first and the existing rows follow, so tmpcount is the index where
        // the previous first row now sits.
        tmpList.addAll(messageList);
        messageList = tmpList;

        AppLog.debug(classTag, "list = " + messageList);
        messageAdapter.notifyDataSetChanged();
        // Scrolls that row to 20 pixels from the top. For example, a page of three messages over
        // two days adds five rows, and the view lands on index 5.
        linearLayoutManager.scrollToPositionWithOffset(tmpcount, 20);
        idle = false;
    }

    /**
     * Shows the action buttons and re-anchors the input box to the right of them. The old rule is
     * removed before the new one is added.
     */
    private void showActionLayout() {
        spanBtn.setVisibility(View.INVISIBLE);
        actionLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msgEdit.getLayoutParams();
        params.removeRule(RelativeLayout.RIGHT_OF);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.actionLayout);
        msgEdit.setLayoutParams(params);
    }

    /**
     * Restores the compact bar: the expand button is shown again and the input box is anchored to
     * its right.
     */
    private void showMsgInput() {
        spanBtn.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msgEdit.getLayoutParams();
        params.removeRule(RelativeLayout.RIGHT_OF);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.spanBtn);
        msgEdit.setLayoutParams(params);
    }

    private void handleQaList(JSONArray array, JSONObject info) throws JSONException {//意見受理QA

        // The list is cleared and refilled from the reply, then filtered again so the template
        // dialog stays current.
        suggestTypeList.clear();
        for (int j = 0; j < array.length(); j++) {
            JSONObject msg = array.getJSONObject(j);
            suggestTypeList.add(msg);
        }
        filterTemplates();
    }

    private void showModelTop(String title, int id) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragTranns = fm.beginTransaction();
        Fragment frag = fm.findFragmentById(R.id.modeltopLayout);
        Modeltop modeltop = Modeltop.newInstance(title, id);
        // The header fragment is added into an empty container or replaces an existing one.
        // commitAllowingStateLoss avoids the exception a plain commit throws after state has been
        // saved.
        if (frag == null) {
            fragTranns.add(R.id.modeltopLayout, modeltop);
            fragTranns.commitAllowingStateLoss();
        } else {
            fragTranns.replace(R.id.modeltopLayout, modeltop);
            fragTranns.commitAllowingStateLoss();
        }
    }

    private void handleSuggestTypes(JSONArray array, JSONObject info) throws JSONException {
        templateList.clear();
        for (int j = 0; j < array.length(); j++) {
            JSONObject msg = array.getJSONObject(j);
            // The first type becomes the default filter for the template dialog.
            if (j == 0) {
                msg.put("seletced", true);
                suggestTypeId = msg.optInt("id");
            }
            templateList.add(msg);
        }
        // Rebuilds the chips from the refilled templateList.
        templateFlowLayout.refresh();
    }

    //QA Editor
    private void openQaEditor() {
        // Joins the checked question and answer texts in list order, each followed by a newline.
        // Checked "Hi" and "When?" give "Hi\nWhen?\n", and a row checked for both appears in both
        // strings.
        String qStr = "", aStr = "";
        for (int i = 0; i < qaList.size(); i++) {
            JSONObject msg = (JSONObject) qaList.get(i);
            if (msg.optBoolean("q_check")) {
                qStr = qStr.concat(msg.optString("content")).concat("\n");

            }
            if (msg.optBoolean("a_check")) {
                aStr = aStr.concat(msg.optString("content")).concat("\n");
            }
        }
        AppLog.debug(classTag, "qstr = " + qStr);
        AppLog.debug(classTag, "astr = " + aStr);
        Intent intent = new Intent(this, SuggestQAEditActivity.class);
        intent.putExtra("isNew", true);
        intent.putExtra("qstr", qStr);
        intent.putExtra("astr", aStr);
        // Opens the QA editor as a new entry with request code 101, passing both strings.
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling when the screen is paused. onResume starts it again.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the polling that onPause stopped, if the screen was polling.
        if (polling) {
            handler.postDelayed(pollRunnable, 5000);
        }
    }

}
