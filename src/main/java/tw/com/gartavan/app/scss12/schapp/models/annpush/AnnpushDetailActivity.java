/*
 * Shows one announcement push in a scrollable detail screen and drives all the server calls made
 * from it. onCreate binds views and reads the intent. The record then comes from the intent or
 * from a getAnnpushDetail request, and showDetail fills the text, attachment rows and navigation
 * bar and sets which buttons show. Each request is sent through ApiRequest3 with this activity as
 * callback, and onSuccess2 or onFailure routes the reply by its api name. Showing the detail
 * starts a sign-status query, whose reply may grey out the sign button and post a read mark.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core2.AccountManager;
import app.core2.ContactRepository;
import app.api.ApiRequest3;
import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import headshot.ImagePreviewDialog;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.role2.RoleChecker;
import app.ui.ViewStyler;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 公告推播詳情：顯示公告內容、附件與連結，支援簽收、統計、重發通知、編輯、下架及審核。
 */
public class AnnpushDetailActivity extends BaseActivity implements ApiCallback, UploadResultListener, AbsentActionListener, DownloadCallback {

    /**
     * Simple class name used as the log tag, cut after the last dot, so
     * "a.b.AnnpushDetailActivity" becomes "AnnpushDetailActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Screen mode from the intent; the code branches on "recv", "send", "clubSend" and "approve",
     * and any other value gets the recipient layout.
     */
    private String type = "recv";
    /**
     * The announcement record being shown; its "id" is read by every follow-up request, and the
     * photo and url lists are rewritten in place by the delete handlers.
     */
    private JSONObject data;
    /**
     * Extra payload kept beside the record and handed to AppGlobals before the editor is opened.
     */
    private JSONObject extra;
    /**
     * Id from the intent; 0 means no id was passed, so no fetch is made.
     */
    private int annpushId = 0;

    private AppGlobals appGlobals;
    private UserInfo userInfo;
    private LayoutInflater inflater;

    /**
     * Shared busy dialog, shown before fetch, approve, delete and resend requests and dismissed in
     * onSuccess2 or onFailure.
     */
    private ProgressDialog progressDialog;

    private AlleTextView titleView, contentView, timeView, replyView;
    private LinearLayout readButton, sendButton, deleteButton;
    private LinearLayout approveButton, rejectButton;
    private LinearLayout controllerLayout;

    private LinearLayout statButton;
    private ScrollView scrollView;

    private LinearLayout fileLayout, picLayout, urlLayout;

    /**
     * Adapter over items that renders one recipient row per entry.
     */
    private DetailAdapter adapter;
    /**
     * Recipient rows as JSONObjects, replaced as a whole by onSendListFilterChanged; the adapter
     * reads this field on every call, so it sees the new list.
     */
    private ArrayList items = new ArrayList();

    /**
     * Record status kept from the last showDetail; the clubSend branches in showDetail and
     * setupNavBar switch on it.
     */
    private String status = "1";
    /**
     * Message library code of the record; "02" hides the resend button and the edit action and
     * turns the approval wording into the club form.
     */
    private String msgLib = "";

    @Override
    public void onResult(JSONObject jsonobject, String s) {
    }

    /**
     * Only logs; array replies are handled in onSuccess2 instead.
     */
    @Override
    public void onResultArray(JSONArray response, String apiName, JSONObject extra) {
        AppLog.debug(this.tag, "ApiName = " + apiName + " para = " + response);
    }

    /**
     * Called with the stored location of a finished download and opens it for the user.
     */
    @Override
    public void onDownloadResult(JSONObject extra, final String path) {
        // UI work (toast, opening another app) is posted to the main thread because this callback
        // may not arrive on it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AnnpushDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                // From Android Q on, the path is handled as a content Uri string; on older
                // versions it is turned into a File first, and a failed conversion is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(AnnpushDetailActivity.this, uri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(AnnpushDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the recipient list for a filter tab: 0 takes sendlist_total, 1 sendlist_unread, 2
     * sendlist_unsign; a missing key or any other position leaves the list empty.
     */
    @Override
    public void onSendListFilterChanged(int pos) {
        try {
            // A fresh list is made first, so a JSON error part way keeps only the rows copied
            // before it and skips the adapter refresh.
            items = new ArrayList();
            JSONArray temp = new JSONArray();
            switch (pos) {
                case 0:
                    temp = data.has("sendlist_total") ? data.getJSONArray("sendlist_total") : new JSONArray();
                    for (int i = 0; i < temp.length(); i++) {
                        items.add(temp.getJSONObject(i));
                    }
                    break;
                case 1:
                    temp = data.has("sendlist_unread") ? data.getJSONArray("sendlist_unread") : new JSONArray();
                    for (int i = 0; i < temp.length(); i++) {
                        items.add(temp.getJSONObject(i));
                    }
                    break;
                case 2:
                    temp = data.has("sendlist_unsign") ? data.getJSONArray("sendlist_unsign") : new JSONArray();
                    for (int i = 0; i < temp.length(); i++) {
                        items.add(temp.getJSONObject(i));
                    }
                    break;
                default:
                    break;
            }
            // Tells the adapter to redraw from the new items list.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray response) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response + " extra = " + extra);
        switch (apiName) {
            case "insertSign":
                // A sign reply triggers a status refresh when the server reports a positive value.
                onSignResult(response);
                break;
            case "insertRead":
                AppLog.debug(tag, "已讀");
                break;
            // "getStatus" is the name fetchSignList uses for its sign-list query.
            case "getStatus":
                onStatusResult(response);
                break;
            case "getAnnpushDetail":
                // The fetched record replaces data; an empty reply only shows a toast and keeps
                // the old data.
                this.extra = extra;
                if (response.length() > 0) {
                    this.data = response.getJSONObject(0);
                    showDetail();
                } else {
                    Toast.makeText(AnnpushDetailActivity.this, "找不到該公告資料", Toast.LENGTH_SHORT).show();
                }
                // Dismissed in both cases, since fetchDetail showed it before sending.
                progressDialog.dismiss();
                break;
            case "approve":
                progressDialog.dismiss();
                Toast.makeText(AnnpushDetailActivity.this, "審核成功", Toast.LENGTH_LONG).show();
                // After approving or rejecting, the screen closes because the record is no longer
                // pending here.
                closeActivity();
                break;
            case "resendNotify":
                progressDialog.dismiss();
                Toast.makeText(AnnpushDetailActivity.this, "發送成功", Toast.LENGTH_LONG).show();
                break;
            case "deleteAnnpush":
                progressDialog.dismiss();
                Toast.makeText(AnnpushDetailActivity.this, "下架成功", Toast.LENGTH_LONG).show();
                // A taken-down record closes the screen, while a resend keeps it open.
                closeActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject response) {
        AppLog.debug(this.tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response);
        try {
            String showMsg = response.has("message") ? response.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps only the text after the first colon: "E01:Bad request" becomes "Bad request";
            // with no colon indexOf gives -1, so the whole message stays.
            showMsg = showMsg.substring(showMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(showMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // Inside the try, so an exception while building the dialog leaves the busy dialog
            // open.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            this.closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);

        setContentView(R.layout.models_annpush_detail);

        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled; repeats from a held key fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            this.closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters: the adapter and busy dialog must exist before a fetch, the intent is read
     * before deciding what to show, and views are bound before they are styled or get listeners.
     */
    private void initialize() {
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();

        this.inflater = LayoutInflater.from(this);

        this.adapter = new DetailAdapter(AnnpushDetailActivity.this);

        this.progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        this.readIntentExtras();
        this.bindViews();
        this.styleButtons();
        this.bindListeners();

        // A record passed in the intent is shown at once without a network call; it needs both
        // data and extra, otherwise the id path is used.
        if (data != null && extra != null) {
            showDetail();
        } else if (annpushId != 0) {
            fetchDetail();
        }
    }

    private void bindViews() {
        this.titleView = this.findViewById(R.id.titleText);
        this.contentView = this.findViewById(R.id.contentText);
        this.timeView = this.findViewById(R.id.timeText);
        this.replyView = this.findViewById(R.id.revText);

        this.readButton = this.findViewById(R.id.readBtn);
        this.statButton = this.findViewById(R.id.statBtn);
        this.sendButton = this.findViewById(R.id.sendBtn);
        this.deleteButton = this.findViewById(R.id.delBtn);

        this.fileLayout = this.findViewById(R.id.fileLayout);
        this.picLayout = this.findViewById(R.id.picLayout);
        this.urlLayout = this.findViewById(R.id.urlLayout);

        this.controllerLayout = this.findViewById(R.id.controllerLayout);
        this.rejectButton = this.findViewById(R.id.rejectBtn);
        this.approveButton = this.findViewById(R.id.approveBtn);

        this.scrollView = this.findViewById(R.id.scrollView);
    }

    /**
     * Each button group gets a normal and a pressed colour, rounded corners and padding; read and
     * stat share one blue style, reject and approve a white one.
     */
    private void styleButtons() {
        ViewStyler.with(this).backgroundColors("#4278c3", "#4278A9").cornerRadius(5.0F).padding(10.0F, 10.0F, 5.0F, 5.0F).applyTo(new View[]{readButton, statButton});
        ViewStyler.with(this).backgroundColors("#ff9258", "#ff4b33").cornerRadius(5.0F).padding(10.0F, 10.0F, 10.0F, 10.0F).applyTo(sendButton);
        ViewStyler.with(this).backgroundColors("#FD6363", "#CA4F4F").cornerRadius(5.0F).padding(10.0F, 10.0F, 5.0F, 5.0F).applyTo(deleteButton);
        ViewStyler.with(this).backgroundColors("#ffffff", "#dddddd").cornerRadius(5.0F).padding(5.0F, 5.0F, 10.0F, 10.0F).applyTo(new View[]{rejectButton, approveButton});
    }

    /**
     * Missing "type" falls back to "recv"; missing "id" gives 0.
     */
    private void readIntentExtras() {
        this.type = this.getIntent().getStringExtra("type") == null ? "recv" : this.getIntent().getStringExtra("type");

        this.annpushId = this.getIntent().getIntExtra("id", 0);

        String dataStr = this.getIntent().getStringExtra("data");
        String extraStr = this.getIntent().getStringExtra("extra");
        // data is parsed before extra, so a bad extra string still leaves data set, and initialize
        // then fetches by id instead of showing.
        try {
            if (dataStr != null) {
                this.data = new JSONObject(dataStr);
            }
            if (extraStr != null) {
                this.extra = new JSONObject(extraStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindListeners() {
        //簽收
        this.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come too close together are dropped, so one sign tap sends one
                // request.
                if (appGlobals.isRapidTap()) {
                    return;
                }
                AnnpushDetailActivity.this.insertSign();
            }
        });

        //統計
        this.statButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the statistics screen with the whole record serialised as a string.
                Intent intent = new Intent(AnnpushDetailActivity.this, AnnpushStatMainActivity.class);
                intent.putExtra("data", data.toString());
                startActivity(intent);
            }
        });

        //發送
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive choice resends to everyone ("0") and the neutral choice to unread
                // recipients only ("1").
                new AlertDialog.Builder(AnnpushDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("是否再次發送推播通知？")
                        .setPositiveButton("全部發送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                resendNotify("0");
                            }
                        })
                        .setNeutralButton("僅發送未讀人員", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                resendNotify("1");
                            }
                        }).show();
            }
        });

        //下架
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking down needs a confirmation; cancel closes the dialog without a request.
                new AlertDialog.Builder(AnnpushDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("是否下架公告？")
                        .setPositiveButton("下架", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteAnnpush();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        //審核退回
        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject and approve share one confirmation flow and differ only in the result
                // code, "0" or "1".
                confirmApprove("0");
            }
        });

        //審核通過
        this.approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmApprove("1");
            }
        });
    }

    private void onBackClicked(View v) {
        closeActivity();
    }

    /**
     * Hands extra to AppGlobals and opens the editor with the record; request code 1 lets
     * onActivityResult close this screen when the edit succeeds.
     */
    private void onEditClicked(View v) {
        AppGlobals.getInstance().setUserInfo(extra);

        Intent intent = new Intent(this, AnnpushEditActivity.class);
        intent.putExtra("data", data.toString());
        // In club-send mode the editor is asked to start a new club announcement copied from this
        // one, not to change this record.
        if ("clubSend".equals(type)) {
            intent.putExtra("isNew", true);
            intent.putExtra("isClub", true);
            intent.putExtra("isCopy", true);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Fills the screen from data and sets the buttons and navigation bar for the current type and
     * status; it runs again after each fetch, so every layout it fills is cleared first.
     */
    private void showDetail() {
        if (this.data == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            closeActivity();
                        }
                    }).show();
        }

        // A recipient may only view a record whose status is "1" and whose date is no older than
        // thirty days before now; both dates are parsed as integers for the compare, so a record
        // with status "0" is refused whatever its date.
        if (this.type.equals("recv")) {
            String status = data.optString("status");
            String date = data.optString("date");
            String baseDate = DateTools.addDays(DateTools.currentTimestamp(8), -30);
            if (!(status.equals("1") && Integer.parseInt(date) >= Integer.parseInt(baseDate))) {
                // No dialog is built once the activity is finishing; either way the rest of the
                // screen is not filled.
                if (!this.isFinishing()) {
                    new AlertDialog.Builder(AnnpushDetailActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("該筆公告已逾30日或已下架，不再提供查詢")
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    AnnpushDetailActivity.this.closeActivity();
                                }
                            }).show();
                }
                return;
            }
        }

        try {

            // Keeps the status in the field for the clubSend branches; the local copy below holds
            // the same value.
            this.status = data.optString("status");
            msgLib = data.optString("msglib");
            String title = data.optString("title");
            String status = data.optString("status");
            String content = data.has("content") ? data.getString("content") : "";
            String apptime = data.has("apptime") ? data.getString("apptime") : "";
            String appname = data.has("appname") ? data.getString("appname") : "";
            String appid = data.has("appid") ? data.getString("appid") : "";
            String replyname = data.has("sendto_name") ? data.getString("sendto_name") : "";
            // Default footer is "<sender> <send time>"; for a taken-down record (status "0") it
            // becomes two lines, the send line and "<modifier> <mod time>" for the takedown.
            String time = String.format("%s %s", appname, DateTools.formatByStyle(apptime, false, "8"));
            ContactRepository.getInstance(this).findById(appid);
            if (status.equals("0")) {
                String modname = data.optString("modname");
                String modtime = data.optString("modtime");
                String moddate = DateTools.formatByStyle(modtime, false, "8");
                time = String.format("%s %s發送\n%s %s下架",
                        appname,
                        DateTools.formatByStyle(apptime, false, "8"),
                        modname,
                        moddate
                );
            }

            titleView.setText(title);

            // The title line is shown only when the user's school number passes
            // RoleChecker.hasCodePrefix.
            if (RoleChecker.hasCodePrefix(userInfo.getSchoolNo())) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            contentView.setText(content);
            timeView.setText(time);
            replyView.setText(replyname);

            // Each display also asks for this user's sign and read state; its reply may grey out
            // the sign button and post a read mark.
            fetchSignList();

            fileLayout.removeAllViews();
            picLayout.removeAllViews();
            urlLayout.removeAllViews();

            try {
                // Missing url, attfile, attachment or photo keys become empty arrays, so their
                // sections stay empty; a JSON error here is logged and the text above stays on
                // screen.
                JSONArray url = data.has("url") ? data.getJSONArray("url") : new JSONArray();
                JSONObject attfile = data.has("attfile") ? data.getJSONObject("attfile") : new JSONObject();
                JSONArray attachment = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
                JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
                showFiles(attachment, fileLayout, true);
                showPicList(photo, picLayout, true);
                showUrlList(url, urlLayout, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The navigation bar is rebuilt on each display so its title and edit action follow
            // the latest status and type.
            this.setupNavBar(status, appid);

            // Approval mode hides every action except the approve and reject controls.
            if ("approve".equals(type)) {
                readButton.setVisibility(View.GONE);
                statButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
            } else if (type.equals("send")) {
                readButton.setVisibility(View.GONE);
                statButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                controllerLayout.setVisibility(View.GONE);

                // Records from library "02" cannot be resent from this screen.
                if (msgLib.equals("02")) {
                    sendButton.setVisibility(View.GONE);
                }

                // Take-down is offered to role type four or to the user who posted the record.
                if (RoleChecker.isRoleTypeFour() || userInfo.getUserId().equals(appid)) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            } else if ("clubSend".equals(type)) {
                readButton.setVisibility(View.GONE);
                statButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.GONE);

                // Club-send mode shows statistics only for status "1"; statuses "2" and "3" keep
                // every action hidden.
                switch (this.status) {
                    case "1":
                        statButton.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        break;
                    case "3":
                        break;
                }
                deleteButton.setVisibility(View.GONE);
            } else {
                // Recipients see the sign button only when is_in_sendto is true; without that key
                // it is shown.
                if (data.has("is_in_sendto")) {
                    readButton.setVisibility(data.getBoolean("is_in_sendto") ? View.VISIBLE : View.GONE);
                } else {
                    readButton.setVisibility(View.VISIBLE);
                }

                statButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

            // A taken-down record can be neither taken down again nor resent, whichever branch ran
            // above.
            if (status.equals("0")) {
                deleteButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            }

            // The content is revealed only after all fields and buttons are set.
            scrollView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh navigation bar with a back button and, when editing is allowed, an edit
     * button on the right.
     */
    private void setupNavBar(String status, String appid) {

        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener onBackClick = (v) -> this.onBackClicked(v);
        View.OnClickListener onEditClick = (v) -> this.onEditClicked(v);

        float navigationTextSize = this.getResources().getDimension(R.dimen.text_size_title);
        float navigationIconSize = this.getResources().getDimension(R.dimen.pic_size);
        int white = Color.WHITE;

        ImageView backBtn = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, white, onBackClick);
        LinearLayout editBtn = NavigationBar.createIconTextButton(this, R.drawable.icon_pen_w, navigationIconSize, navigationIconSize, white, "編輯", navigationTextSize, white, onEditClick);

        navigationBar.setLeftView(backBtn);

        // Status "0" gets no edit action at all.
        if (status.equals("0")) {
            navigationBar.setTitle("公告推播");
        } else {
            if ("approve".equals(type)) {
                navigationBar.setTitle("公告推播審核");
            } else if ((RoleChecker.isRoleTypeFour() || RoleChecker.isRoleTypeThree() || userInfo.getUserId().equals(appid)) && type.equals("send")) {
                if (msgLib.equals("02")) {
                    navigationBar.setTitle("公告推播");
                } else {
                    navigationBar.setTitle("公告推播");
                    navigationBar.setRightView(editBtn);
                }
            } else if (type.equals("clubSend")) {
                // In club-send mode only status "3" offers editing.
                switch (this.status) {
                    case "1":
                        navigationBar.setTitle("公告推播");
                        break;
                    case "2":
                        navigationBar.setTitle("公告推播");
                        break;
                    case "3":
                        navigationBar.setTitle("公告推播");
                        navigationBar.setRightView(editBtn);
                        break;
                }
            } else {
                navigationBar.setTitle("公告推播");
            }
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The first call adds the bar and later calls replace it; state loss is allowed because
        // this can run from a network reply after the activity state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Renders photo thumbnails into the layout, clearing it first so repeated calls do not stack
     * rows.
     */
    private void showPicList(JSONArray array, LinearLayout layout, boolean readonly) {
        layout.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject pic = array.getJSONObject(i);
                String filename = pic.has("filename") ? pic.getString("filename") : "";
                String filepath = pic.has("filepath") ? pic.getString("filepath") : "";
                boolean isNew = pic.has("isNew") && pic.getBoolean("isNew");
                final String path = filepath;
                final int index = i;
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout layoutLayout = view.findViewById(R.id.layout);
                ImageView picView = view.findViewById(R.id.picView);
                ImageView deleteButton = view.findViewById(R.id.delBtn);

                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int m = (int) this.getResources().getDimension(R.dimen.margin_half);
                layoutParams.setMargins(0, 0, m, 0);
                view.setLayoutParams(layoutParams);

                // Thumbnails are square at one fifth of the screen width, e.g. 1080 px wide gives
                // 216 by 216.
                picView.getLayoutParams().height = (appGlobals.getScreenWidth()) / 5;
                picView.getLayoutParams().width = (appGlobals.getScreenWidth()) / 5;

                // Entries flagged isNew are loaded from their path as given; others are stored on
                // the server, so the target base URL is put in front.
                if (isNew) {
                    Glide.with(AnnpushDetailActivity.this).load(path).into(picView);
                    final String url = filepath;
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPreview(url);
                        }
                    });
                } else {
                    final String url = this.appGlobals.getTargetUrlBase().concat(path);
                    Glide.with(AnnpushDetailActivity.this).load(url).into(picView);
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ImagePreviewDialog(AnnpushDetailActivity.this, url).show();
                        }
                    });
                }

                // Removes this photo by its position from data's attfile and redraws the list,
                // which gives the remaining photos new positions.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject attfile = data.getJSONObject("attfile");
                            JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
                            JSONArray sub = new JSONArray();
                            for (int i = 0; i < photo.length(); i++) {
                                if (i != index) {
                                    sub.put(photo.get(i));
                                }
                            }
                            attfile.put("photo", sub);
                            data.put("attfile", attfile);
                            showPicList(sub, picLayout, true);

                            AppLog.debug(tag, "sub = " + AnnpushDetailActivity.this.data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // In read-only mode the delete icon is hidden, so the removal handler cannot be
                // reached.
                if (readonly) {
                    deleteButton.setVisibility(View.GONE);
                }
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders attachment rows with a file icon and name; tapping a row downloads the file by its
     * server URL under its stored name.
     */
    private void showFiles(JSONArray array, LinearLayout layout, boolean readonly) {
        layout.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject file = array.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";
                boolean isNew = file.has("isNew") && file.getBoolean("isNew");
                final String path = filepath;
                final String name = filename;
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layoutLayout = view.findViewById(R.id.layout);
                TextView nameText = view.findViewById(R.id.nameText);
                ImageView deleteButton = view.findViewById(R.id.delBtn);
                ImageView iconImage = view.findViewById(R.id.iconImage);

                ViewStyler.with(AnnpushDetailActivity.this).backgroundColor("#ffffff").cornerRadius(5.0F).stroke(1.0F, "#E0E0E0").padding(10.0F, 10.0F, 10.0F, 10.0F).applyTo(layoutLayout);
                iconImage.setImageResource(R.drawable.icon_file_blue2);

                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int m = (int) this.getResources().getDimension(R.dimen.margin_half);
                layoutParams.setMargins(0, m, 0, 0);
                view.setLayoutParams(layoutParams);

                nameText.setText(filename);
                layoutLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is passed to the downloader, and onDownloadResult handles
                        // the finished file.
                        String url = appGlobals.getTargetUrlBase().concat(path);
                        DownloadUtil.downloadToStorage(AnnpushDetailActivity.this, url, name);
                    }
                });

                if (readonly) {
                    deleteButton.setVisibility(View.GONE);
                }
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders link rows with a link icon; tapping opens the stored link in an app that can view
     * it.
     */
    private void showUrlList(JSONArray array, LinearLayout layout, boolean readonly) {
        layout.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject url = array.getJSONObject(i);
                String filename = url.has("filename") ? url.getString("filename") : "";
                String filepath = url.has("filepath") ? url.getString("filepath") : "";
                final String path = filepath;
                final int index = i;
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layoutLayout = view.findViewById(R.id.layout);
                TextView nameText = view.findViewById(R.id.nameText);
                ImageView deleteButton = view.findViewById(R.id.delBtn);
                ImageView iconImage = view.findViewById(R.id.iconImage);

                ViewStyler.with(AnnpushDetailActivity.this).backgroundColor("#ffffff").cornerRadius(5.0F).stroke(1.0F, "#E0E0E0").padding(10.0F, 10.0F, 10.0F, 10.0F).applyTo(layoutLayout);
                iconImage.setImageResource(R.drawable.icon_url);

                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int m = (int) this.getResources().getDimension(R.dimen.margin_half);
                layoutParams.setMargins(0, m, 0, 0);
                view.setLayoutParams(layoutParams);

                nameText.setText(filename);
                layoutLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored links may carry HTML-escaped ampersands, e.g. "p?a=1&amp;b=2"
                        // becomes "p?a=1&b=2" before opening.
                        String tempUrl = path.replaceAll("&amp;", "&");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
                        startActivity(intent);
                    }
                });

                // Removes this link by position from data's url array and redraws the list.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONArray url = data.getJSONArray("url");
                            JSONArray sub = new JSONArray();
                            for (int i = 0; i < url.length(); i++) {
                                if (i != index) {
                                    sub.put(url.get(i));
                                }
                            }
                            data.put("url", sub);
                            showUrlList(sub, urlLayout, true);

                            AppLog.debug(tag, "sub = " + AnnpushDetailActivity.this.data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (readonly) {
                    deleteButton.setVisibility(View.GONE);
                }
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showPreview(String url) {
        new ImagePreviewDialog(AnnpushDetailActivity.this, url).show();
    }

    /**
     * Loads the record by annpushId; the busy dialog shown here is dismissed by the
     * getAnnpushDetail branch of onSuccess2 or by onFailure.
     */
    protected void fetchDetail() {
        progressDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getAnnpushDetail");
            data.put("id", annpushId);
            new ApiRequest3(this).request("getAnnpushDetail", this.appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", data, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before sending the approval result with an empty memo; the wording
     * names a club push when msgLib is "02".
     */
    protected void confirmApprove(final String approveResult) {
        String title = "公告推播";
        if ("02".equals(msgLib)) {
            title = "社團推播";
        }
        // For example result "0" with library "02" asks to return the club push request, and "1"
        // asks to approve it.
        String msg = String.format("確定要%s此%s申請？", approveResult.equals("0") ? "退回" : "通過", title);
        new AlertDialog.Builder(AnnpushDetailActivity.this)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.show();

                        JSONObject data = new JSONObject();
                        try {
                            data.put("method", "approve");
                            data.put("approve_result", approveResult);
                            data.put("memo", "");
                            data.put("id", AnnpushDetailActivity.this.data.getInt("id"));

                            new ApiRequest3(AnnpushDetailActivity.this).request("approve", appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/update", data, appGlobals.getAccessToken());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Records the user's sign for this record; the user id must parse as an integer, or the
     * exception is caught and nothing is sent.
     */
    protected void insertSign() {
        JSONObject data = new JSONObject();
        try {
            data.put("msglib", "01");
            data.put("hmbook_id", this.data.getInt("id"));
            data.put("parid", Integer.parseInt(this.userInfo.getUserId()));
            data.put("parname", this.userInfo.getName());
            data.put("parsign", "1");
            data.put("role", this.userInfo.getRole());
            // Sign and read marks go to the same endpoint and differ only in the parsign or
            // parread flag.
            new ApiRequest3(this).request("insertSign", this.appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/insert", data, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records that the user has read this record; onSuccess2 only logs its reply.
     */
    protected void insertRead() {
        JSONObject data = new JSONObject();
        try {
            data.put("msglib", "01");
            data.put("hmbook_id", this.data.getInt("id"));
            data.put("parid", Integer.parseInt(this.userInfo.getUserId()));
            data.put("parname", this.userInfo.getName());
            data.put("parread", "1");
            data.put("role", this.userInfo.getRole());
            new ApiRequest3(this).request("insertRead", this.appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/insert", data, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for this user's sign and read state; the request is named "getStatus", so the reply
     * goes to onStatusResult.
     */
    protected void fetchSignList() {
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getAnnsignList");
            data.put("hmbook_id", this.data.getInt("id"));
            data.put("teaid", Integer.parseInt(this.userInfo.getUserId()));
            data.put("role", this.userInfo.getRole());
            new ApiRequest3(this).request("getStatus", this.appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/select", data, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the record down by id; success closes the screen.
     */
    protected void deleteAnnpush() {
        progressDialog.show();

        try {
            JSONObject data = new JSONObject();
            data.put("id", this.data.getInt("id"));

            new ApiRequest3(this).request("deleteAnnpush", this.appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/delete", data, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the push notification again; sendTag picks the audience chosen in the resend dialog.
     */
    protected void resendNotify(String sendTag) {
        progressDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("method", "resendNotify");
            data.put("id", this.data.getInt("id"));
            data.put("sendTag", sendTag); // 0: all, 1: 除了已讀

            new ApiRequest3(this).request("resendNotify", this.appGlobals.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/insert", data, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first row is read; a positive "value" means the sign was stored, so the status is
     * queried again, while 0, a missing value or an empty reply do nothing.
     */
    private void onSignResult(JSONArray response) throws JSONException {
        if (response.length() >= 1) {
            JSONObject data = response.getJSONObject(0);
            int value = data.has("value") ? data.getInt("value") : 0;
            if (value > 0) {
                this.fetchSignList();
            }
        }
    }

    /**
     * Uses the first row only: a non-empty hmrply means the user has signed, so the sign button
     * turns grey and stops taking taps, and an empty readtime means no read mark yet, so one is
     * posted.
     */
    private void onStatusResult(JSONArray response) throws JSONException {
        if (response.length() >= 1) {
            JSONObject data = response.getJSONObject(0);
            String readtime = data.has("readtime") ? data.getString("readtime") : "";
            String hmrply = data.has("hmrply") ? data.getString("hmrply") : "";
            if (!hmrply.equals("")) {
                ViewStyler.with(this).backgroundColor("#bcbcbc").cornerRadius(5.0F).padding(10.0F, 10.0F, 5.0F, 5.0F).applyTo(readButton);
                readButton.setClickable(false);
            }
            if (readtime.equals("")) {
                insertRead();
            }
        }
    }

    /**
     * Single exit point used by the back key, back button, dialogs and finished actions.
     */
    public void closeActivity() {
        finish();
    }

    /**
     * Recipient list adapter reading the outer items list; each row shows avatar, name, position,
     * read time and sign time.
     */
    public class DetailAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public DetailAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Holds a row's child views so recycled rows skip the lookups.
         */
        class ViewHolder {
            RoundedImageView imageView;
            AlleTextView nameView;
            AlleTextView positionView;
            AlleTextView readView;
            AlleTextView signView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = convertView;
            // A new row is inflated only when no recycled view is given; otherwise its holder
            // comes back from the view tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = this.inflater.inflate(R.layout.models_annpush_detail_list_item, parent, false);

                viewHolder.imageView = view.findViewById(R.id.image);
                viewHolder.nameView = view.findViewById(R.id.nameText);
                viewHolder.positionView = view.findViewById(R.id.positionText);
                viewHolder.readView = view.findViewById(R.id.readText);
                viewHolder.signView = view.findViewById(R.id.signText);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            try {
                JSONObject data = (JSONObject) items.get(position);
                String username = data.has("username") ? data.getString("username") : "";
                String remark = data.has("posname") ? data.getString("posname") : "";
                String readtime = data.has("readtime") ? data.getString("readtime") : "";
                String hmrply = data.has("hmrply") ? data.getString("hmrply") : "";
                String pic = data.has("pic") ? data.getString("pic") : "";

                // Both times are formatted up front, but a formatted time is only shown when its
                // raw value is non-empty.
                String signTime = DateTools.formatByStyle(hmrply, false, "6");
                String readTime = DateTools.formatByStyle(readtime, false, "6");

                viewHolder.nameView.setText(username);
                viewHolder.positionView.setText(remark);
                // A relative avatar path is loaded from the target base URL; no path shows the
                // default account icon.
                if (!pic.equals("")) {
                    Glide.with(AnnpushDetailActivity.this).load(appGlobals.getTargetUrlBase().concat(pic)).into(viewHolder.imageView);
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.icon_account_default);
                }

                // An empty hmrply shows a grey placeholder, otherwise the sign time in teal; the
                // read column below follows the same rule with readtime.
                if (hmrply.equals("")) {
                    viewHolder.signView.setText("未簽");
                    viewHolder.signView.setTextColor(Color.parseColor("#a7a7a7"));
                } else {
                    viewHolder.signView.setText(signTime);
                    viewHolder.signView.setTextColor(Color.parseColor("#13b5bc"));
                }

                if (readtime.equals("")) {
                    viewHolder.readView.setText("未讀");
                    viewHolder.readView.setTextColor(Color.parseColor("#a7a7a7"));
                } else {
                    viewHolder.readView.setText(readTime);
                    viewHolder.readView.setTextColor(Color.parseColor("#13b5bc"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }

}
