/*
 * Builds the class life circle home screen. On creation it binds views, wires header clicks, adds
 * the top bar and asks the server for the user's feature list (pty) through LeaveDayAdapter. Every
 * server reply comes back to onResultArray keyed by its API name, which either stores shared state
 * in CameraEditDialog's static fields or fills one section's container. The getPty reply records
 * the list, works out whether the user is on duty, then re-runs onResume, which hides every
 * section and re-shows only those whose pty code is listed, firing that section's load request.
 * Signing runs in a loop: tapping the parent prompt posts newSign, whose reply reloads getSignPar
 * to refresh the label.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.LeaveDayAdapter;
import app.callback.ResultListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.UploadResultListener;

import app.core2.AccountManager;

import base.BaseActivity;

import app.date.DateTools;

import dialog.CameraEditDialog;

import callback.ChatMessageHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.side_bar.SideBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import app.download.DownloadCallback;
import app.download.FileUtil;

/**
 * 功能作用：班級生活圈 (主頁面)
 *
 */
public class CommMainActivity extends BaseActivity
        implements UploadResultListener, ChatMessageHandler, ResultListener, DownloadCallback {

    /**
     * Shown only by loadPty but dismissed on every array and object result, so it is also
     * dismissed when a later section load returns.
     */
    private ProgressDialog progressDialog;
    /**
     * Inflates the item rows that the show* methods add to each section container.
     */
    private LayoutInflater inflater;
    private DrawerLayout drawerLayout;
    /**
     * Each section has a header, which onResume hides or shows by pty code and a tap opens the
     * full list, and a container, which holds at most three items or is hidden when the reply is
     * empty.
     */
    private LinearLayout lsnHeader, lsnContainer;
    private LinearLayout hwkHeader, hwkContainer;
    private LinearLayout annHeader, annContainer;
    private LinearLayout msgHeader, msgContainer;
    private LinearLayout signHeader, signContainer;
    /**
     * Section titles come from the pty_name values; the sign texts show the school-side counts or
     * the parent-side signing status.
     */
    private AlleTextView lsnNameText, hwkNameText, annNameText, msgNameText, signNameText,
            signMoreText, signStdText, signSignedText, signUnsignedText, signStatusText;
    /**
     * Simple class name used as the log tag, e.g.
     * "tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMainActivity" becomes
     * "CommMainActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Source of the server base URL and the access token used by every LeaveDayAdapter call.
     */
    private AppGlobals session;
    /**
     * Current account; its role picks the homework request, and for a parent its student id is
     * read as an index for the today-homework request.
     */
    private UserInfo userInfo;
    /**
     * Static, so it is shared by every instance of this activity; it is reset to false on each
     * getPty reply and set true when any class in that reply is flagged is_on_duty. Only a 'sch'
     * user who is on duty sees the sign section.
     */
    public static boolean onDuty = false;
    /**
     * Name of the on-duty class, or its clsno when the name is blank, passed to CommSignActivity
     * as duty_clsname; it stays empty until a getPty reply sets it.
     */
    private String dutyClassName = "";
    /**
     * Replaced with a new fragment on each onResume; the getPty reply calls refreshMenu on it, so
     * an earlier onResume must already have assigned it.
     */
    private SideBarFragment sideBar;

    @Override
    public void openSideBar() {
        // Opens the drawer from the start edge, which is the left side in left-to-right layouts.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onDcnSelected(String dcn, int width) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Any string result closes all open drawers, including the side bar opened by openSideBar.
     */
    @Override
    public void onResult(String result) {
        drawerLayout.closeDrawers();
    }

    /**
     * Starts the chain that decides which sections exist; the reply arrives in onResultArray as
     * getPty. The progress dialog shown here is closed by whichever array or object result arrives
     * first.
     */
    private void loadPty() {
        // 設定對話方塊要顯示的訊息
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getPty");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new LeaveDayAdapter(this).getPty("getPty", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    private String getClassName(){
        return className;
    }

    /**
     * Object results are not parsed here; they only close the progress dialog, and any failure
     * from the dismiss is just printed.
     */
    @Override
    public void onResult(JSONObject result, String ApiName) {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes every array reply by ApiName; an unknown name only logs and closes the progress
     * dialog. Each section case shows and fills its container when the result has rows, or hides
     * the container when the result is empty.
     */
    @Override
    public void onResultArray(JSONArray result, String ApiName, JSONObject extra) {
        //結果狀態的處理。
        AppLog.debug(className, "ApiName = " + ApiName + ", para = " + result + ", extra = " + extra);
        progressDialog.dismiss();
        JSONArray typeList;
        switch (ApiName) {
            case "getPty":
                // Stored before onResume runs, because onResume walks CameraEditDialog.ptyList to
                // decide which headers to show.
                CameraEditDialog.setPtyList(result);
                sideBar.refreshMenu();
                // Cleared first so that a reply with no on-duty class leaves the user off duty,
                // even if an earlier reply set the flag.
                onDuty = false;
                // check if user is on duty //
                for (int i = 0; i < result.length(); i++) {
                    JSONObject pty = result.optJSONObject(i);
                    JSONArray classList;
                    // A pty without class_list is treated as having no classes; optJSONArray still
                    // gives null for a value that is not an array, and the next check skips that
                    // case.
                    if (pty.has("class_list")) {
                        classList = pty.optJSONArray("class_list");
                    } else {
                        classList = new JSONArray();
                    }
                    if (classList == null) continue;
                    for (int j = 0; j < classList.length(); j++) {
                        JSONObject classInfo = classList.optJSONObject(j);
                        // The break below leaves only this class loop, so later pty entries are
                        // still scanned and the last on-duty class found wins. Example: pty A has
                        // on-duty class 3A and pty B has on-duty class 5B, so dutyClassName ends
                        // as 5B.
                        if (classInfo.optBoolean("is_on_duty")) {
                            dutyClassName = classInfo.optString("clsname");
                            String dutyClsNo = classInfo.optString("clsno");
                            onDuty = true;

                            // A blank class name is replaced by the class number, so the sign list
                            // still gets a label.
                            if (StringUtil.isBlank(dutyClassName)) dutyClassName = dutyClsNo;
                            break;
                        }
                    }
                }
                // Calls the lifecycle method directly to rebuild the sections from the new pty
                // list and the fresh onDuty value; this also re-runs setupSideBar and
                // super.onResume.
                onResume();
                break;
            case "getLsn":
                // get initial lesson types // (also when the class has no lesson yet: the new lesson form offers them)
                CameraEditDialog.typeMap = new HashMap<>();
                CameraEditDialog.typeList = new ArrayList<>();
                if (extra != null && extra.has("lsn_type_list")) {
                    typeList = extra.optJSONArray("lsn_type_list");
                } else {
                    typeList = new JSONArray();
                }
                // requireNonNull throws if lsn_type_list is present but not an array. Example:
                // types [{no:'1', name:'A'}] give typeMap {'1':'A'} and a typeList holding that
                // one object.
                for (int i = 0; i < Objects.requireNonNull(typeList).length(); i++) {
                    JSONObject type = typeList.optJSONObject(i);
                    CameraEditDialog.typeMap.put(type.optString("no"), type.optString("name"));
                    CameraEditDialog.typeList.add(type);
                }
                // The container is shown whenever the reply has rows, even when none of them fall
                // on today and showLessons adds nothing.
                if (result.length() > 0) {
                    lsnContainer.setVisibility(View.VISIBLE);
                    showLessons(result);
                } else {
                    lsnContainer.setVisibility(View.GONE);
                }
                break;
            // Both homework requests share one rendering; onResume picks which one is sent based
            // on the user's role.
            case "getTodayHomework":
            case "getClsHomework":
                if (result.length() > 0) {
                    hwkContainer.setVisibility(View.VISIBLE);
                    showHomework(result);
                } else {
                    hwkContainer.setVisibility(View.GONE);
                }
                break;
            case "getAnnList":
                if (result.length() > 0) {
                    annContainer.setVisibility(View.VISIBLE);
                    showAnnouncements(result);
                } else {
                    annContainer.setVisibility(View.GONE);
                }
                break;
            case "getMsg":
                if (result.length() > 0) {
                    msgContainer.setVisibility(View.VISIBLE);
                    showMessages(result);
                } else {
                    msgContainer.setVisibility(View.GONE);
                }
                break;
            // After a parent signs, the status is reloaded so the label switches from the prompt
            // to the signed line.
            case "newSign":
                loadSignPar();
                break;
            // The school-side counts come from extra, not from result; the three numbers fill the
            // student, signed and unsigned texts.
            case "getSignSch":
                signStdText.setText(String.valueOf(extra.optInt("std_num")));
                signSignedText.setText(String.valueOf(extra.optInt("sign_num")));
                signUnsignedText.setText(String.valueOf(extra.optInt("unsign_num")));
                break;
            // The label text and style double as the signing state: the click listener posts a new
            // sign only while the text equals the 家長簽名 prompt.
            case "getSignPar":
                if (result.length() > 0) {
                    JSONObject signPar = result.optJSONObject(0);
                    String rawDate = signPar.optString("sign_date");
                    String rawTime = signPar.optString("sign_time");
                    signStatusText.setTextColor(Color.parseColor("#7a98f9"));
                    signStatusText.setBackgroundResource(R.drawable.pub_blue_stroke5);
                    // The date and time strings are joined and reformatted, giving the parent
                    // name, 已簽名, then the month/day and hour:minute of the signing.
                    signStatusText.setText(String.format("%s 已簽名 %s", signPar.optString("par_name"),
                            DateTools.formatDate(rawDate.concat(rawTime), "MM/dd HH:mm")));
                } else {
                    // No rows means the student has no signature for the requested date, so the
                    // tappable prompt is restored.
                    signStatusText.setTextColor(Color.WHITE);
                    signStatusText.setBackgroundResource(R.drawable.pub_blue_stroke4);
                    signStatusText.setText("家長簽名");
                }
                break;
        }
    }

    @Override
    public void onDownloadResult(JSONObject data, final String path) {
        // The toast and the file open are posted with runOnUiThread, so they run on the main
        // thread whatever thread delivers the callback.
        runOnUiThread(() -> {

            Toast.makeText(CommMainActivity.this, "下載完成", Toast.LENGTH_LONG).show();
            AppLog.debug(getClassName(), "path = " + path);
            // On Android 10 and later the path is parsed as a Uri string and opened through it;
            // below that it is turned into a File, and an IOException there is only printed, so
            // nothing is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 如果系統版本 >= Android 10
                Uri fileUri = Uri.parse(path);
                FileUtil.openUri(CommMainActivity.this, fileUri);
            } else {
                try {
                    File file = FileUtil.toFile(path);
                    FileUtil.openFile(CommMainActivity.this, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addHeaderClickListener() {
        // One listener serves all five headers plus the sign status text, dispatching on the
        // clicked view's id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            // Resource ids are used as switch cases, which lint flags because ids in library
            // modules are not constants; the annotation silences that check.
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.linear_header_lsn:
                        intent.setClass(CommMainActivity.this, CommLsnListActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.linear_header_hwk:
                        intent.setClass(CommMainActivity.this, CommHwkListActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.linear_header_ann:
                        intent.setClass(CommMainActivity.this, CommAnnActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.linear_header_msg:
                        intent.setClass(CommMainActivity.this, CommMsgActivity.class);
                        startActivity(intent);
                        break;
                    // Only a parent whose status still shows the unsigned prompt can post a sign;
                    // once signed, or for other user types, the tap does nothing.
                    case R.id.tv_sign:
                        if(signStatusText.getText().toString().equals("家長簽名")) {
                            if (CameraEditDialog.getUserType(CommMainActivity.this).equals("par")) {
                                postNewSign();
                            }
                        }
                        break;
                    case R.id.linear_header_sign:
                        // Only school users open the sign list, which carries the on-duty class
                        // name; for other user types the header tap does nothing.
                        if (CameraEditDialog.getUserType(CommMainActivity.this).equals("sch")) {
                            intent.setClass(CommMainActivity.this, CommSignActivity.class);
                            intent.putExtra("duty_clsname", dutyClassName);
                            startActivity(intent);
                        }
                        break;
                }
            }
        };
        lsnHeader.setOnClickListener(clickListener);
        hwkHeader.setOnClickListener(clickListener);
        annHeader.setOnClickListener(clickListener);
        msgHeader.setOnClickListener(clickListener);
        signHeader.setOnClickListener(clickListener);
        signStatusText.setOnClickListener(clickListener);
    }

    /**
     * Order matters: views must be bound before the click listeners are attached, and the session
     * and progress dialog must exist before loadPty uses them.
     */
    private void initialize() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bindViews();
        addHeaderClickListener();
        setupTopBar();
        // The getPty reply later calls onResume again to build the sections.
        loadPty();
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        lsnHeader = findViewById(R.id.linear_header_lsn);
        lsnNameText = findViewById(R.id.tv_name_lsn);
        lsnContainer = findViewById(R.id.linear_lsn);
        hwkHeader = findViewById(R.id.linear_header_hwk);
        hwkNameText = findViewById(R.id.tv_name_hwk);
        hwkContainer = findViewById(R.id.linear_hwk);
        annHeader = findViewById(R.id.linear_header_ann);
        annNameText = findViewById(R.id.tv_name_ann);
        annContainer = findViewById(R.id.linear_ann);
        msgHeader = findViewById(R.id.linear_header_msg);
        msgNameText = findViewById(R.id.tv_name_msg);
        msgContainer = findViewById(R.id.linear_msg);
        signHeader = findViewById(R.id.linear_header_sign);
        signNameText = findViewById(R.id.tv_name_sign);
        signContainer = findViewById(R.id.linear_sign);
        signMoreText = findViewById(R.id.tv_sign_more);
        signStdText = findViewById(R.id.tv_sign_std);
        signSignedText = findViewById(R.id.tv_sign_sign);
        signUnsignedText = findViewById(R.id.tv_sign_unsign);
        signStatusText = findViewById(R.id.tv_sign);
    }

    /**
     * Creates a fresh SideBarFragment on every call, adding it when the sideLayout container is
     * empty and replacing the old one otherwise. commitAllowingStateLoss does not throw if the
     * activity state was already saved, but such a change can be lost on restore.
     */
    private void setupSideBar() {/*設定SideBar*/
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fTransaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.sideLayout);
        sideBar = new SideBarFragment(this);
        if (fragment == null) {
            // 新增 sideBar至ID為sideLayout的容器內
            fTransaction.add(R.id.sideLayout, sideBar);
            fTransaction.commitAllowingStateLoss();
        } else {
            // 以新的sideBar置換ID為sideLayout的舊控制項
            fTransaction.replace(R.id.sideLayout, sideBar);
            fTransaction.commitAllowingStateLoss();
        }
    }

    private void setupTopBar() {
        // Same add-or-replace pattern as the side bar, for the modeltopLayout container; any
        // exception while setting it up is only printed.
        try {/*設定TopBar*/
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction fTransaction = manager.beginTransaction();
            Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
            TopBarFragment topBar = new TopBarFragment(this);

            if (fragment == null) {
                // 指定topBar至ID為modeltopLayout的容器內
                fTransaction.add(R.id.modeltopLayout, topBar);
                fTransaction.commitAllowingStateLoss();
            } else {
                // 以新的topBar置換ID為modeltopLayout的舊控制項
                fTransaction.replace(R.id.modeltopLayout, topBar);
                fTransaction.commitAllowingStateLoss();
            }
            // Icon and title are set on the new fragment object after its commit has been queued.
            topBar.setIcon(R.drawable.icon_record_w2).setTitle("班級生活圈");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends today's timestamp and the selected student's id; the index from getStdIndex is parsed
     * as an int, and if that fails the error is printed and the request still goes out without
     * std_idno.
     */
    private void postNewSign() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("sign_date", DateTools.currentTimestamp(8));
            postData.put("std_idno", CameraEditDialog.getStdIdno(this, Integer.parseInt(CameraEditDialog.getStdIndex(this))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).newSign("newSign", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Asks for the school-side summary for today; the reply is read from extra in the getSignSch
     * case.
     */
    private void loadSignSch() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "list");
            postData.put("sign_date", DateTools.currentTimestamp(8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getSign("getSignSch", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Asks for today's signature of the selected student, handled as getSignPar; it is also called
     * after a newSign reply.
     */
    private void loadSignPar() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "list");
            postData.put("sign_date", DateTools.currentTimestamp(8));
            postData.put("std_idno", CameraEditDialog.getStdIdno(this, Integer.parseInt(CameraEditDialog.getStdIndex(this))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getSign("getSignPar", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * The reply holds the lesson rows in result and the lesson types in extra.
     */
    private void loadLessons() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getLsn");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getLsn("getLsn", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Requests class-wide homework; onResume uses it for the 'sch' role.
     */
    private void loadHomework() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getClsHomework");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getHomework("getClsHomework", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * For parents the student id from userInfo is parsed as an index into the student list; a
     * non-numeric id throws inside the try, so the request goes out without std_idno.
     */
    private void loadTodayHomework() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getTodayHomework");
            if (CameraEditDialog.getUserType(this).equals("par")) {
                postData.put("std_idno", CameraEditDialog.getStdIdno(this, Integer.parseInt(userInfo.getStudentId())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getHomework("getTodayHomework", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Asks for today's announcements of the given class number.
     */
    private void loadAnnouncements(String clsno) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getAnnList");
            postData.put("type", "today");
            postData.put("clsno", clsno);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getAnnList("getAnnList", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Asks for messages of type unreply, with the end date set to today's timestamp.
     */
    private void loadMessages() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getMsg");
            postData.put("sdate", "00000000");
            postData.put("edate", DateTools.currentTimestamp(8));
            postData.put("type", "unreply");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).getMsg("getMsg", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Clears old rows, then adds at most three lessons whose lsn_date equals today's
     * DateTools.currentTimestamp(8) value; the loop still walks the whole list, but the count
     * stops further rows. Example: if four lessons are dated today, only the first three of them
     * are added.
     */
    private void showLessons(JSONArray lessonList) {
        lsnContainer.removeAllViews();
        // Full margin at the sides and half at top and bottom; for example, a margin of 16 px
        // gives 16, 8, 16, 8.
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(margin, margin / 2, margin, margin / 2);

        int count = 0;
        for (int i = 0; i < lessonList.length(); i++) {
            JSONObject lesson = lessonList.optJSONObject(i);
            if (lesson.optString("lsn_date").equals(DateTools.currentTimestamp(8)) && count < 3) {
                View itemView = inflater.inflate(R.layout.item_lsn, null);
                itemView.setLayoutParams(layoutParam);

                lsnContainer.addView(CameraEditDialog.bindLsnView(this, itemView, lesson, 1));
                count += 1;
            }
        }
    }

    /**
     * Shows the first three homework rows in order, with no date filter.
     */
    private void showHomework(JSONArray homeworkList) {
        hwkContainer.removeAllViews();
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(margin, margin / 2, margin, margin / 2);

        for (int i = 0; i < homeworkList.length(); i++) {
            if (i == 3) break;
            JSONObject homeworkData = homeworkList.optJSONObject(i);
            View itemView = inflater.inflate(R.layout.item_hwk, null);
            itemView.setLayoutParams(layoutParam);

            hwkContainer.addView(CameraEditDialog.bindHwkView(this, itemView, homeworkData));
        }
    }

    /**
     * Lays announcements side by side with wrap-content width, capped at the first three.
     */
    private void showAnnouncements(JSONArray annList) {
        annContainer.removeAllViews();
        annContainer.setOrientation(LinearLayout.HORIZONTAL);
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(margin, margin / 2, margin, margin / 2);

        for (int i = 0; i < annList.length(); i++) {
            if (i == 3) break;
            JSONObject annData = annList.optJSONObject(i);
            View itemView = inflater.inflate(R.layout.item_comm_ann, null);
            itemView.setLayoutParams(layoutParam);

            annContainer.addView(CameraEditDialog.bindAnnView(this, itemView, annData));
        }
    }

    /**
     * Stacks the first three messages vertically.
     */
    private void showMessages(JSONArray messageList) {
        msgContainer.removeAllViews();
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(margin, margin / 2, margin, margin / 2);

        for (int i = 0; i < messageList.length(); i++) {
            if (i == 3) break;
            JSONObject messageData = messageList.optJSONObject(i);
            View itemView = inflater.inflate(R.layout.item_comm_msg, null);
            itemView.setLayoutParams(layoutParam);

            msgContainer.addView(CameraEditDialog.bindMsgView(this, itemView, messageData));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered on AppGlobals' activity stack before initialize starts the
        // first load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_main);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSideBar();

        // The lesson, homework, announcement and message containers are not hidden here; their
        // replies decide their visibility.
        lsnHeader.setVisibility(View.GONE);
        hwkHeader.setVisibility(View.GONE);
        annHeader.setVisibility(View.GONE);
        msgHeader.setVisibility(View.GONE);

        signHeader.setVisibility(View.GONE);
        signMoreText.setVisibility(View.GONE);
        signContainer.setVisibility(View.GONE);
        signStatusText.setVisibility(View.GONE);

        for (JSONObject pty : CameraEditDialog.ptyList) {
            String id = pty.optString("pty_no");
            String name = pty.optString("pty_name");
            // Both 01 and 011 map to lessons; any other code is ignored.
            switch (id) {
                case "01":
                case "011":
                    lsnHeader.setVisibility(View.VISIBLE);
                    lsnNameText.setText(name);
                    loadLessons();
                    break;
                case "02":
                    hwkHeader.setVisibility(View.VISIBLE);
                    hwkNameText.setText(name);
                    // The homework choice reads the role from userInfo, while the sign case reads
                    // the user type from CameraEditDialog.getUserType.
                    if (userInfo.getRole().equals("sch")) {
                        loadHomework();
                    } else {
                        loadTodayHomework();
                    }
                    break;
                case "03":
                    annHeader.setVisibility(View.VISIBLE);
                    annNameText.setText(name);
                    loadAnnouncements(CameraEditDialog.getClsno(this));
                    break;
                case "04":
                    msgHeader.setVisibility(View.VISIBLE);
                    msgNameText.setText(name);
                    loadMessages();
                    break;
                case "05":
                    signNameText.setText(name);
                    // Parents see the status prompt, and school users see the counts only when on
                    // duty; other user types get no sign section.
                    switch (CameraEditDialog.getUserType(this)) {
                        case "par":
                            signHeader.setVisibility(View.VISIBLE);
                            signStatusText.setVisibility(View.VISIBLE);
                            loadSignPar();
                            break;
                        case "sch":
                            if (onDuty) {
                                signHeader.setVisibility(View.VISIBLE);
                                signContainer.setVisibility(View.VISIBLE);
                                signMoreText.setVisibility(View.VISIBLE);
                                loadSignSch();
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
