/*
 * Lets a teacher view and edit homework-book entries for one class and subject, one entry per
 * date, with text, file attachments and photos. The lesson JSON from the launching intent fills
 * the header, and ApiRequest3 calls load the entry list and a copy-source list; `onSuccess2`
 * routes each reply by its request code. `showLessonsForDate` picks the entry for `nowDate` into
 * the shared `currentSub`, which every attachment add, delete, upload and save then reads or
 * changes in place. Saving first uploads attachments flagged `isNew` and counts completions in
 * `finishedUploads`; when the count reaches `totalUploads`, `saveHomeBook` posts the entry. Each
 * `onResume` reloads a feature flag that decides whether the chat tab and the reply button appear.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.ApiRequest3;
import app.api.UploadRequest;

import base.BaseActivity;

import api.client.ApiRequest;

import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import app.ui.EventTracker;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.ClassInfo;
import user.Schedule;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatRoomListFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

import app.core2.AccountManager;
import app.core2.ScheduleDao;
import app.core2.TeacherClassStore;

/**
 * Serves as the callback target for ApiRequest3 and UploadRequest, so list loads, saves, feature
 * flags and uploads all come back through `onSuccess2` or `onFailure`, told apart by request code.
 * Upload codes have the form "file_N" or "photo_N".
 */
public class HMBookLessonListActivity extends BaseActivity implements ApiCallback, UploadResultListener, ApiErrorListener, DownloadCallback {

    private AppGlobals session;
    private LinearLayout homeBookLayout;
    private FrameLayout chatLayout;
    private SchTabLayout tabLayout;
    private int tabIndex = 0;
    private AppChatRoomListFragment chatFragment;
    /**
     * Set from the "clm2_app_chat_enable" field of the getText reply. When true, the tab bar shows
     * and the navigation bar leaves out its reply button; when false, the tab bar is hidden and
     * the reply button is shown.
     */
    private boolean chatEnabled = false;
    private LayoutInflater inflater;
    /**
     * Parsed from the intent's "data" extra and read for clsno, subno, subname and the header
     * fields. It stays null when parsing fails.
     */
    private JSONObject lessonJson;
    private ListView listView;
    private LessonListAdapter listAdapter;
    private UserInfo dataManager;
    /**
     * Matches a run of digits followed by a dot, such as "3." in "3. read", anywhere in the text.
     * The numbering button uses the last match to choose the next number.
     */
    private final Pattern numberPattern = Pattern.compile("[0-9]+[\\.]");
    /**
     * Short class name used as the log tag: everything after the last dot of the fully qualified
     * name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    /**
     * Parses the eight-digit year-month-day strings used for `nowDate` and entry dates, so
     * `calendar` can follow the selected date.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Kept in step with `nowDate` by `changeDate`, so the date picker opens on the date being
     * edited.
     */
    private final Calendar calendar = Calendar.getInstance();
    private DatePickerDialog datePicker;
    /**
     * JSONObjects from the getHomeBook reply, each holding a "date" and a "sublist". It is
     * replaced as a whole in `onLessonsLoaded`, and both the list adapter and `showLessonsForDate`
     * read it.
     */
    private ArrayList lessonList = new ArrayList();
    /**
     * JSONObjects from the getCopyHomeBook reply. `showCopyPicker` adds a "checked" flag to each
     * one, and the copy dialog's checkboxes update that flag.
     */
    private ArrayList copyList = new ArrayList();
    /**
     * Labels of the quick-insert buttons. `buildActionButtons` compares the clicked text with the
     * last label to switch from plain appending to numbering, so changing that label changes the
     * behavior.
     */
    private final String[] actionLabels = {"習作", "評量", "小考", "攜帶", "編號"};
    /**
     * The date being edited, as an eight-digit string. It starts at today and changes only through
     * `changeDate` and the next-time switch, and it is sent with saves and with the reply screen.
     */
    private String nowDate = DateTools.currentTimestamp(8);
    /**
     * Holds `nowDate` while the next-time switch is on, so switching it off can go back to that
     * date.
     */
    private String lastDate = "";
    /**
     * Server id of the entry being edited. It is 0 for a new entry and is sent in the update
     * request only when `isNewLesson` is false.
     */
    private int recordId = 0;
    /**
     * Number the numbering button inserts when the text holds no "N." pattern.
     * `showLessonsForDate` resets it to 1.
     */
    private int nextNumber = 1;
    /**
     * Photo file returned by `cameraHelper.takePhoto()`, read back in `onActivityResult` for
     * request code 9981.
     */
    private File cameraFile = null;
    /**
     * Number of uploads started by `uploadPending` while the network was reachable; `saveHomeBook`
     * waits until `finishedUploads` reaches it.
     */
    private int totalUploads = 0;
    /**
     * Counts finished uploads, whether they succeeded in `onUploadDone` or failed in `onFailure`.
     * `uploadPending` resets it to 0 together with `totalUploads`.
     */
    private int finishedUploads = 0;
    /**
     * Chooses between the insert parameter set and the update parameter set in `saveHomeBook`. It
     * is true unless `showLessonsForDate` found an entry for `nowDate` that has content or
     * attachments.
     */
    private boolean isNewLesson;
    private String filePath = "";
    /**
     * Blocks a second save while one is running. It is cleared only by the updateHomeBook success
     * or failure callback.
     */
    private boolean isSaving;
    private Switch nextTimeSwitch;
    /**
     * The entry being edited: the first sublist object of the lesson whose date matches `nowDate`,
     * or a new empty object. Its "attfile" object holds the "attachment" and "photo" arrays that
     * the add, delete, upload and save code all change in place.
     */
    private JSONObject currentSub;
    private AlleTextView teacherText;
    private FileUtil filePicker;
    private LinearLayout dateBtn;
    private LinearLayout sendBtn;
    private LinearLayout copyBtn;
    private LinearLayout takePicBtn;
    private LinearLayout fileBtn;
    private PermissionChecker cameraHelper;
    private AlleTextView dateText;
    private AlleTextView lessonNameText;
    private AlleTextView classText;
    private EditText contentEdit;
    private AlleTextView charCountText;
    private LinearLayout actionLayout;
    private LinearLayout fileLayout;
    private LinearLayout picLayout;

    /**
     * Registers the activity with the app-wide session before building the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_hm_book_lesson_list);
        initViews();
    }

    /**
     * Order matters. The adapter must exist before `findViews` attaches it, `inflateHeader` needs
     * `listView`, and `bindHeader` calls `changeDate`, which writes to header views and
     * `contentEdit`. `buildActionButtons` needs `actionLayout`. The progress dialog stays up until
     * the getHomeBook reply reaches `onLessonsLoaded`, or a failure reaches `onFailure`.
     */
    private void initViews() {
        dataManager = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);

        // Created before `findViews`, because `findViews` passes it to `listView.setAdapter`.
        listAdapter = new LessonListAdapter(this);
        filePicker = new FileUtil(this);
        cameraHelper = new PermissionChecker(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        readIntentData();
        findViews();
        inflateHeader();
        styleViews();
        setListeners();
        bindHeader();
        buildActionButtons();
        loadHomeBook();
        loadCopyHomeBook();
    }

    /**
     * When the extra cannot be parsed, `lessonJson` stays null and a dialog offers to close the
     * screen through `goBack`. `initViews` keeps running after the dialog is shown.
     */
    private void readIntentData() {
        String rawData = getIntent().getStringExtra("data");
        try {
            lessonJson = new JSONObject(rawData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (lessonJson == null) {
            new AlertDialog.Builder(this).setTitle("課表資料有誤").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBack();
                }
            }).show();
        }
    }

    /**
     * The chat container starts hidden; only selecting tab 1 in `onTabSelected` shows it.
     */
    private void findViews() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        classText = (AlleTextView) findViewById(R.id.clsText);
        lessonNameText = (AlleTextView) findViewById(R.id.lsnNameText);
        teacherText = (AlleTextView) findViewById(R.id.teaText);
        tabLayout = (SchTabLayout) findViewById(R.id.layout_tab);
        homeBookLayout = (LinearLayout) findViewById(R.id.linear_home_book);
        chatLayout = (FrameLayout) findViewById(R.id.fragment_app_chat_room);
        // Starts hidden so that only the homework-book layout is visible before any tab is chosen.
        chatLayout.setVisibility(View.GONE);
    }

    /**
     * The editing controls sit in a list header, so they scroll with the entry list. This must run
     * after `findViews`, because it adds the header to `listView`, and before any code that uses
     * these fields.
     */
    private void inflateHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.models_hm_book_lesson_list_header_item, null);
        dateBtn = (LinearLayout) headerView.findViewById(R.id.datebtn);
        sendBtn = (LinearLayout) headerView.findViewById(R.id.sendbtn);
        copyBtn = (LinearLayout) headerView.findViewById(R.id.copybtn);
        takePicBtn = (LinearLayout) headerView.findViewById(R.id.takePicbtn);
        fileBtn = (LinearLayout) headerView.findViewById(R.id.filebtn);
        actionLayout = (LinearLayout) headerView.findViewById(R.id.actionLayout);
        fileLayout = (LinearLayout) headerView.findViewById(R.id.fileLayout);
        picLayout = (LinearLayout) headerView.findViewById(R.id.picLayout);
        dateText = (AlleTextView) headerView.findViewById(R.id.dateText);
        nextTimeSwitch = (Switch) headerView.findViewById(R.id.nextTimeSwitch);
        contentEdit = (EditText) headerView.findViewById(R.id.contentEdit);
        charCountText = (AlleTextView) headerView.findViewById(R.id.emsText);
        listView.addHeaderView(headerView);
    }

    /**
     * Styles the date and send buttons, the edit box, and the copy, photo and file buttons.
     */
    private void styleViews() {
        // gradient buttons
        ViewStyler.with(this).backgroundColors("#3c4386", "#3C4370").cornerRadius(4f).cornerRadii(8f, 8f, 5f, 5f)
                .applyTo(new View[]{dateBtn, sendBtn});
        // white edit box
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(4f)
                .cornerRadii(8f, 8f, 8f, 8f).applyTo(contentEdit);
        // blue gradient buttons
        ViewStyler.with(this).backgroundColors("#13b5bc", "#139BBC").cornerRadius(4f).cornerRadii(4f, 4f, 8f, 8f)
                .applyTo(new View[]{copyBtn, takePicBtn, fileBtn});
    }

    /**
     * Wires the header controls. The date picker and the next-time switch both route through
     * `changeDate`; the send button starts `uploadPending`; the file and photo buttons add
     * attachments to `currentSub`.
     */
    private void setListeners() {
        dateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the year, month and day held in `calendar`, which `changeDate` keeps in
                // step with `nowDate`.
                datePicker = new DatePickerDialog(HMBookLessonListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        String yearStr = String.valueOf(year);
                        // The picker's month is zero-based, so 1 is added. Month index 2 becomes
                        // "3", and the padding below turns it into "03".
                        String monthStr = String.valueOf(monthOfYear + 1);
                        String dayStr = String.valueOf(dayOfMonth);
                        // Month indexes 0 to 8 are months 1 to 9, which need a leading zero; day 7
                        // likewise becomes "07", so the result keeps the eight-digit form that
                        // `DATE_FORMAT` parses.
                        if (monthOfYear < 9) {
                            monthStr = "0" + monthStr;
                        }
                        if (dayOfMonth < 10) {
                            dayStr = "0" + dayStr;
                        }
                        changeDate(yearStr + monthStr + dayStr);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPending();
            }
        });
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCopyPicker();
            }
        });
        // Switching on stores the current date and jumps to the day before the first schedule
        // found for this subject and class. If that day formats as Sunday, it goes three days back
        // instead, so a schedule on a Monday moves to the Friday before. Switching off goes back
        // to the stored date.
        nextTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lastDate = nowDate;
                    try {
                        List<Schedule> scheduleList = ScheduleDao.getInstance(HMBookLessonListActivity.this).findBySubjectAndClass(lessonJson.getString("subno"), lessonJson.getString("clsno"));
                        // If no schedule is found, the date stays as it was, although `lastDate`
                        // has already been set.
                        if (scheduleList.size() > 0) {
                            String date = scheduleList.get(0).getDate();
                            String tmpDate = DateTools.addDays(date, -1);
                            if (DateTools.formatDate(tmpDate, "(E)").equals("(日)")) {
                                tmpDate = DateTools.addDays(date, -3);
                            }
                            // `date` is checked only after `addDays` has already run on it; the
                            // date changes only when `date` is not empty.
                            if (!date.isEmpty()) {
                                nowDate = tmpDate;
                                changeDate(nowDate);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    nowDate = lastDate;
                    changeDate(nowDate);
                }
            }
        });
        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked file does not come back here; `onActivityResult` receives it under
                // `FileUtil.REQUEST_PICK_FILE`.
                filePath = "";
                filePicker.pickFile("application/*");
            }
        });
        // Offers camera or gallery. The camera path stores the target file in `cameraFile`, which
        // `onActivityResult` handles under request code 9981. The gallery path goes through
        // `photoLauncher` to `onPhotoPicked`.
        takePicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出對話框讓使用者選擇
                new AlertDialog.Builder(HMBookLessonListActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // 關閉 Dialog
                                switch (which) {
                                    case 0: // 相機
                                        cameraFile = cameraHelper.takePhoto();
                                        break;
                                    case 1: // 圖片庫
                                        filePicker.pickImage(photoLauncher);
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 600; 42 characters shows "42/600". The counter
                // only displays the length and does not limit input.
                String count1 = String.format("%d/600", s.length());
                charCountText.setText(count1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Runs on every getText reply, and `onResume` requests getText each time, so the bar is
     * rebuilt on each resume. The first call adds the fragment; later calls replace the one
     * already in `modeltopLayout`. The right-hand reply button is added only when chat is
     * disabled.
     */
    private void setupNavigation() {
        NavigationBar navbar = NavigationBar.newInstance();
        View.OnClickListener leftClick = v -> onBackClick(v);
        View.OnClickListener rightClick = v -> openReplies(v);
        float width = getResources().getDimension(R.dimen.pic_size);
        float height = getResources().getDimension(R.dimen.pic_size);
        int labelColor = Color.WHITE;
        navbar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, labelColor, leftClick));
        if (!chatEnabled) {
            navbar.setRightView(NavigationBar.createButton(this, R.drawable.icon_comment_blue_sqaure, width, height, labelColor, rightClick));
        }
        navbar.setTitle("電子聯絡簿");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navbar);
            ft.commit();
            return;
        } else {
            ft.replace(R.id.modeltopLayout, navbar);
            ft.commit();
            return;
        }
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Opens the reply list for the date being edited and this lesson's class, subject number and
     * subject name.
     */
    private void openReplies(View view) {
        Intent intent = new Intent();
        intent.putExtra("nowDate", nowDate);
        intent.putExtra("classid", lessonJson.optString("clsno"));
        intent.putExtra("subno", lessonJson.optString("subno"));
        intent.putExtra("subname", lessonJson.optString("subname"));
        intent.setClass(this, HMBookReplyListActivity.class);
        startActivity(intent);
    }


    /**
     * Called only when chat is enabled. It sets up the two tabs, their colors and the badge text
     * size, sends selections to `onTabSelected`, and selects tab 0.
     */
    public void setupTabs() {
        tabLayout.setTabs(new String[]{"電子聯絡簿", "親師留言簿"});
        tabLayout.setSelectedTextColor(Color.parseColor("#888888"));
        tabLayout.setSelectedBgColor(Color.parseColor("#F6F8F9"));
        tabLayout.setUnselectedTextColor(Color.parseColor("#888888"));
        tabLayout.setUnselectedBgColor(Color.parseColor("#E8EAEB"));
        tabLayout.setIndicatorColor(Color.parseColor("#6C71A6"));
        tabLayout.setIndicatorHeight(4);
        tabLayout.setTextSize(16f);
        tabLayout.setBoldSelected(false);
        tabLayout.setBadgeTextSize(11f);
        tabLayout.setOnTabSelectedListener(index -> onTabSelected(index));
        tabLayout.selectTab(0);
    }

    /**
     * Tab 0 shows the homework-book layout and tab 1 shows the chat container and loads the
     * fragment. Any other index is only stored in `tabIndex`.
     */
    private void onTabSelected(int index) {
        tabIndex = index;
        switch (index) {
            case 0:
                homeBookLayout.setVisibility(View.VISIBLE);
                chatLayout.setVisibility(View.GONE);
                break;
            case 1:
                homeBookLayout.setVisibility(View.GONE);
                chatLayout.setVisibility(View.VISIBLE);
                showChatFragment();
                break;
        }
    }

    /**
     * Asks the chat service for this class and subject's rooms and adds up their "unread_count"
     * values. The total goes on the badge of tab 1 only when it is above zero, so an empty result
     * or a zero total leaves the badge untouched. Errors appear in a dialog.
     */
    private void loadChatUnread() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "getChatList");
            jsonObject.put("clsno", lessonJson.optString("clsno"));
            jsonObject.put("subno", lessonJson.optString("subno"));
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook_chat/select")
                .setAccessToken(session.getAccessToken())
                .setParams(jsonObject)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getChatRoomList", extra, results));
                        if (results.length() == 0) {
                            return;
                        }
                        int totalCount = 0;
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject data = results.optJSONObject(i);
                            totalCount += data.optInt("unread_count");
                        }
                        if (totalCount == 0) {
                            return;
                        }
                        tabLayout.setBadge(1, totalCount);

                    }

                    @Override
                    public void onError(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "getChatRoomList", result));
                        StyledDialogBuilder.with(HMBookLessonListActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(result)
                                .show();
                    }
                });

    }

    /**
     * Does nothing until `chatFragment` exists, which happens only in the getText branch when chat
     * is enabled. The class and subject keys are set on the fragment before it is put into the
     * chat container.
     */
    private void showChatFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AppChatRoomListFragment fragment = chatFragment;
        if (fragment == null) {
            return;
        }
        try {
            JSONObject selectedKeyJson = new JSONObject();
            selectedKeyJson.put("clsno", lessonJson.optString("clsno"));
            selectedKeyJson.put("subno", lessonJson.optString("subno"));
            fragment.setSelectedKeys(selectedKeyJson);
        } catch (Exception e) {
            AppLog.error(tag, e.toString());
        }
        transaction.replace(R.id.fragment_app_chat_room, fragment);
        transaction.commit();
    }

    /**
     * Adds one button per label. Ordinary labels append their text to the edit box. The numbering
     * label scans the text for every "N." match, takes the number after the last one, and starts a
     * new numbered line. With "1. a\n2. b" it finds 1 and then 2, sets `nextNumber` to 3, appends
     * "\n3. " and leaves `nextNumber` at 4.
     */
    private void buildActionButtons() {
        for (int i = 0; i < actionLabels.length; i++) {
            View itemView = inflater.inflate(R.layout.models_hm_book_lesson_list_action_item, null);
            AlleTextView button = (AlleTextView) itemView.findViewById(R.id.hotkey);
            ViewStyler.with(this).backgroundColors("#9191fc", "#474c90").cornerRadius(4f)
                    .cornerRadii(4f, 4f, 8f, 8f).applyTo(button);
            button.setText(actionLabels[i]);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String originText = contentEdit.getText().toString();
                    String targetText;
                    if (!button.getText().toString().equals("編號")) {
                        targetText = originText.concat(button.getText().toString());
                    } else {
                        try {
                            Matcher matcher = numberPattern.matcher(originText);
                            // Each match overwrites `nextNumber`, so only the last "N." in the
                            // text counts, wherever it appears.
                            while (matcher.find()) {
                                String matchedText = matcher.group();
                                int num = Integer.parseInt(matchedText.replaceAll("\\.", ""));
                                nextNumber = num + 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty box gets "N. " with no leading newline, so the list starts on
                        // the first line.
                        if (originText.equals("")) {
                            targetText = String.format("%d. ", nextNumber);
                        } else {
                            targetText = originText.concat(String.format("\n%d. ", nextNumber));
                        }
                        // Only matters when the next scan finds no "N." match; otherwise the scan
                        // sets the number again.
                        ++nextNumber;
                    }
                    contentEdit.setText(targetText);
                    // Puts the cursor at the end of the new text; `setText` alone does not move it
                    // there.
                    contentEdit.setSelection(targetText.length());
                }
            });
            actionLayout.addView(itemView);
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * `registerForActivityResult` requires. Picked media goes to `onPhotoPicked`.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPhotoPicked(uri));


    /**
     * A null URI means nothing was picked. Otherwise each existing file from `filePicker` is added
     * to `currentSub`'s "attfile.photo" array with "isNew" set to true, so `uploadPending` will
     * upload it, and the photo row is redrawn from that array.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            filePicker.setUris(uri);
            File[] files = filePicker.getFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.exists()) {
                        // Creates "attfile" and "photo" when they are missing; the puts below
                        // attach any new objects to `currentSub`.
                        JSONObject attFile = currentSub.has("attfile") ? currentSub.optJSONObject("attfile") : new JSONObject();
                        JSONArray fileArray = attFile.has("photo") ? attFile.optJSONArray("photo") : new JSONArray();
                        JSONObject param2 = new JSONObject();
                        try {
                            param2.put("filename", file.getName());
                            param2.put("filepath", file.getAbsolutePath());
                            param2.put("isNew", true);
                            fileArray.put(param2);
                            attFile.put("photo", fileArray);
                            currentSub.put("attfile", attFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showPics(fileArray, picLayout, false);
                    }
                }
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * Sets the date from "lsn_date", or today when it is missing or empty, and fills the three
     * header labels. When "chklib" is "20", the main label shows the class name with the time
     * range, and the second label shows the room. Otherwise the main label shows the subject name
     * with the time range, and the second label shows the class name. Both forms read like
     * "name(start-end)".
     */
    private void bindHeader() {
        try {
            String date = lessonJson.has("lsn_date") ? lessonJson.getString("lsn_date") : "";
            changeDate(date.length() < 1 ? DateTools.currentTimestamp(8) : date);
            try {
                String clsName = lessonJson.has("clsname") ? lessonJson.getString("clsname") : "";
                String subname = lessonJson.has("subname") ? lessonJson.getString("subname") : "";
                String roomName = lessonJson.has("room_desc") ? lessonJson.getString("room_desc") : "";
                String teaName = lessonJson.has("teaStr") ? lessonJson.getString("teaStr") : "";
                String start = lessonJson.has("stime") ? lessonJson.getString("stime") : "";
                String end = lessonJson.has("etime") ? lessonJson.getString("etime") : "";
                String chklib = lessonJson.has("chklib") ? lessonJson.getString("chklib") : "";
                boolean rest = chklib.equals("20");
                String subName1;
                if (rest) {
                    subName1 = String.format("%s(%s-%s)", clsName, DateTools.formatTime(start), DateTools.formatTime(end));
                    classText.setText(subName1);
                    teacherText.setText(teaName);
                    lessonNameText.setText(roomName);
                    return;
                }
                subName1 = String.format("%s(%s-%s)", subname, DateTools.formatTime(start), DateTools.formatTime(end));
                classText.setText(subName1);
                teacherText.setText(teaName);
                lessonNameText.setText(clsName);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * The single place where the date changes. It updates `nowDate`, the date label, and
     * `calendar`; a `ParseException` leaves `calendar` as it was. It then reloads the editor from
     * `lessonList` and scrolls to position 0, which is the header with the editor.
     */
    private void changeDate(String date) {
        nowDate = date;
        String targetString1 = String.format("%s %s", DateTools.formatByStyle(date, false, "31"), DateTools.formatDate(nowDate, "星期E"));
        dateText.setText(targetString1);
        try {
            calendar.setTime(DATE_FORMAT.parse(nowDate));
            AppLog.debug(tag, "now = " + calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        showLessonsForDate();
        listView.setSelection(0);
    }

    /**
     * Clears the editor and the attachment rows, then searches `lessonList` for the lesson whose
     * "date" equals `nowDate`. The first sublist item of a match becomes `currentSub`. If several
     * lessons match, the last one wins. With no match, `currentSub` stays a new empty object and
     * the save becomes an insert.
     */
    private void showLessonsForDate() {
        isNewLesson = true;
        recordId = 0;
        contentEdit.setText("");
        nextNumber = 1;
        // 清空附件與圖片
        try {
            fileLayout.removeAllViews();
            picLayout.removeAllViews();

            currentSub = new JSONObject();

            // 遍歷課表內容
            for (int i = 0; i < lessonList.size(); i++) {
                JSONObject item = (JSONObject) this.lessonList.get(i);

                // 比對日期
                String entryDate = item.has("date") ? item.getString("date") : "";
                if (entryDate.equals(nowDate)) {
                    JSONArray subList = item.has("sublist") ? item.getJSONArray("sublist") : new JSONArray();

                    if (subList.length() > 0) {
                        // 直接取第一個 subList 的內容
                        currentSub = subList.getJSONObject(0);
                        String content = currentSub.has("content") ? currentSub.getString("content") : "";
                        JSONObject attFile = currentSub.has("attfile") ? currentSub.getJSONObject("attfile") : new JSONObject();
                        JSONArray attArray = attFile.has("attachment") ? attFile.getJSONArray("attachment") : new JSONArray();
                        JSONArray photoArray = attFile.has("photo") ? attFile.getJSONArray("photo") : new JSONArray();
                        // 更新 UI
                        if (content.length() > 0 || attArray.length() > 0 || photoArray.length() > 0) {
                            contentEdit.setText(content);
                            isNewLesson = false;
                            recordId = currentSub.getInt("id");
                        }

                        // 顯示附件與圖片
                        showFiles(attArray, fileLayout, false);
                        showPics(photoArray, picLayout, false);
                    }
                }
            }
            // 日期比對结束后，currentSub 會被保留，可以直接使用
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Redraws `parent` with one thumbnail per photo. An entry with "isNew" loads from its local
     * path and opens `showPreviewDialog`. Any other entry loads from the server base URL followed
     * by "filepath" and opens an `ImagePreviewDialog` on that URL. Delete buttons always change
     * `currentSub` and redraw `picLayout`; the read-only list rows hide them.
     */
    private void showPics(JSONArray array, LinearLayout parent, boolean readOnly) {

        parent.removeAllViews();
        JSONArray jsonArray = array;

        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject attFile = jsonArray.getJSONObject(i);
                String fileName = "";
                if (attFile.has("filename")) {
                    fileName = attFile.getString("filename");
                }

                String filePath = "";
                if (attFile.has("filepath")) {
                    filePath = attFile.getString("filepath");
                }
                boolean isNew = attFile.has("isNew") && attFile.getBoolean("isNew");
                // 連接佈局item
                View photoItemView = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout contentLayout = (RelativeLayout) photoItemView.findViewById(R.id.layout);
                ImageView photoView = (ImageView) photoItemView.findViewById(R.id.picView);
                ImageView delBtn = (ImageView) photoItemView.findViewById(R.id.delBtn);

                // 設定margin
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
                photoItemView.setLayoutParams(params);

                // The thumbnail is square, one fifth of the screen width; a 1080-pixel-wide screen
                // gives 216-pixel sides.
                photoView.getLayoutParams().height = session.getScreenWidth() / 5;
                photoView.getLayoutParams().width = session.getScreenWidth() / 5;

                if (isNew) {
                    //檔案
                    Glide.with(this).load(filePath).into(photoView);
                    final String pickedPath = filePath;
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPreviewDialog(pickedPath);
                        }
                    });

                } else {
                    //網路
                    final String fullPath = session.getTargetUrlBase().concat(filePath);
                    Glide.with(this).load(fullPath).into(photoView);

                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ImagePreviewDialog(HMBookLessonListActivity.this, fullPath).show();
                        }
                    });
                }

                // The index is captured per item. Deleting rebuilds the array and redraws every
                // row, so the remaining items get new indexes that match the new array.
                final int position = i;
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Reads `currentSub`, not the array passed to `showPics`. When no
                            // "attfile" exists, `getJSONObject` throws and the catch skips the
                            // delete.
                            JSONObject currentLesson = currentSub.getJSONObject("attfile");
                            //對應檔案陣種
                            JSONArray fileArr = currentLesson.has("photo") ? currentLesson.getJSONArray("photo") : new JSONArray();
                            JSONArray newArray = new JSONArray();
                            for (int j = 0; j < fileArr.length(); j++) {
                                if (j != position) {
                                    newArray.put(fileArr.get(j));
                                }
                            }
                            currentLesson.put("photo", newArray);
                            currentSub.put("attfile", currentLesson);
                            showPics(newArray, picLayout, false);
                            AppLog.debug(tag, "sub = " + currentSub);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (readOnly) {
                    delBtn.setVisibility(View.GONE);
                }
                parent.addView(photoItemView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws `parent` with one row per attachment, showing its file name. Tapping a server-side
     * file downloads the server base URL plus "filepath"; tapping a file still marked "isNew" does
     * nothing. Deleting removes that index from `currentSub`'s "attachment" array and redraws
     * `fileLayout`.
     */
    private void showFiles(JSONArray array, LinearLayout parent, boolean readOnly) {
        parent.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject attFile = array.getJSONObject(i);
                String fileName = attFile.has("filename") ? attFile.getString("filename") : "";
                String filePath = attFile.has("filepath") ? attFile.getString("filepath") : "";
                boolean isNew = attFile.has("isNew") && attFile.getBoolean("isNew");

                // 連接佈局item
                View fileItemView = inflater.inflate(R.layout.models_hm_book_file_item, null);
                LinearLayout contentLayout = (LinearLayout) fileItemView.findViewById(R.id.layout);
                AlleTextView fileNameText = (AlleTextView) fileItemView.findViewById(R.id.nameText);
                ImageView delBtn = (ImageView) fileItemView.findViewById(R.id.delBtn);

                ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(5f)
                        .stroke(1f, "#E0E0E0").cornerRadii(10f, 10f, 10f, 10f).applyTo(contentLayout);

                // 設定margin
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                fileItemView.setLayoutParams(params);

                fileNameText.setText(fileName);

                final boolean isNewFile = isNew;
                final String finalFilePath = filePath;
                final String finalFileName = fileName;
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new file exists only on the device until it is uploaded, so only
                        // server files are downloaded.
                        if (!isNewFile) {
                            final String fullPath = session.getTargetUrlBase().concat(finalFilePath);
                            //檔案下載
                            DownloadUtil.downloadToStorage(HMBookLessonListActivity.this, fullPath, finalFileName);
                        }
                    }
                });

                final int position = i;
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject currentLesson = currentSub.getJSONObject("attfile");
                            //對應檔案陣種
                            JSONArray fileArr = currentLesson.has("attachment") ? currentLesson.getJSONArray("attachment") : new JSONArray();
                            JSONArray newArray = new JSONArray();
                            for (int j = 0; j < fileArr.length(); j++) {
                                if (j != position) {
                                    newArray.put(fileArr.get(j));
                                }
                            }
                            currentLesson.put("attachment", newArray);
                            currentSub.put("attfile", currentLesson);
                            showFiles(newArray, fileLayout, false);
                            AppLog.debug(tag, "sub = " + currentSub);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (readOnly) {
                    delBtn.setVisibility(View.GONE);
                }
                parent.addView(fileItemView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 顯示複製清單
     */
    private void showCopyPicker() {
        // Clearing the flags first means each opening starts with nothing selected, since the
        // flags live on the `copyList` objects themselves.
        for (int i = 0; i < copyList.size(); i++) {
            JSONObject data = (JSONObject) copyList.get(i);
            try {
                data.put("checked", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        View datePicker = LayoutInflater.from(this).inflate(R.layout.dialog_recyclerview, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(datePicker);
        AlleTextView cancelBtn = (AlleTextView) datePicker.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView) datePicker.findViewById(R.id.confirmBtn);
        RecyclerView copyListRecycle = (RecyclerView) datePicker.findViewById(R.id.listRecycle);
        copyListRecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        CopyListAdapter copyListAdapter = new CopyListAdapter(this);
        copyListRecycle.setAdapter(copyListAdapter);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(tag, "copyList = " + copyList);
                for (int i = 0; i < copyList.size(); i++) {
                    JSONObject status = (JSONObject) copyList.get(i);
                    try {
                        boolean checked = status.has("checked") && status.getBoolean("checked");
                        if (checked) {
                            AppLog.debug(tag, "data = " + status);
                            JSONArray arr = status.has("sublist") ? status.getJSONArray("sublist") : new JSONArray();
                            String targetText = contentEdit.getText().toString();
                            for (int k = 0; k < arr.length(); k++) {
                                JSONObject moreData = arr.getJSONObject(k);
                                String more = moreData.has("content") ? moreData.getString("content") : "";
                                // While the box is empty, the next content replaces it, even when
                                // that content is empty too, so no leading newline appears.
                                if (targetText.equals("")) {
                                    targetText = more;
                                } else if (!more.equals("")) {
                                    targetText = targetText.concat("\n").concat(more);
                                }
                            }
                            //更新聯絡簿內容
                            contentEdit.setText(targetText);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                alertDialog.dismiss();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Ignores rapid taps and taps during a save. It starts uploads for each attachment and photo
     * marked "isNew", tagging each with its kind and array index, such as "file_0" or "photo_2",
     * so `onUploadDone` can find the entry again. `totalUploads` counts only uploads started while
     * the network was reachable. With no uploads it saves at once; otherwise the last upload
     * callback calls `saveHomeBook`.
     */
    private void uploadPending() {
        if (session.isRapidTap() || isSaving) {
            return;
        }
        //顯示讀取畫面
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        isSaving = true;
        totalUploads = 0;
        finishedUploads = 0;
        JSONArray attArray = new JSONArray();
        JSONArray photoArray = new JSONArray();
        try {
            // `optJSONObject` returns null when the entry has no attachments, so both loops are
            // skipped and the save runs directly.
            JSONObject currentLesson = currentSub.optJSONObject("attfile");
            if (currentLesson != null) {
                //對應檔案陣種
                attArray = currentLesson.has("attachment") ? currentLesson.getJSONArray("attachment") : new JSONArray();
                photoArray = currentLesson.has("photo") ? currentLesson.getJSONArray("photo") : new JSONArray();
                for (int i = 0; i < attArray.length(); i++) {
                    JSONObject fileArr = attArray.getJSONObject(i);

                    //只處理新增的檔案
                    if (fileArr.has("isNew") && fileArr.getBoolean("isNew")) {
                        String path = fileArr.has("filepath") ? fileArr.getString("filepath") : "";
                        uploadFile(path, "file_" + i);
                        // `uploadFile` checks the network itself and only shows a toast when it is
                        // down, so an upload that was never started is not counted.
                        if (session.isNetworkAvailable(this)) {
                            totalUploads++;
                        }
                    }
                }
                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject photoArr = photoArray.getJSONObject(i);
                    //只傳送新增的資料
                    if (photoArr.has("isNew") && photoArr.getBoolean("isNew")) {
                        String path = photoArr.has("filepath") ? photoArr.getString("filepath") : "";
                        uploadFile(path, "photo_" + i);
                        if (session.isNetworkAvailable(this)) {
                            totalUploads++;
                        }
                    }
                }
            }
            // With uploads pending, the save waits for `onUploadDone` or `onFailure` to bring
            // `finishedUploads` up to `totalUploads`.
            if (totalUploads != 0) {

                return;
            }

            saveHomeBook();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Requests the entry list for this class and subject. The reply comes back as "getHomeBook"
     * and goes through `onSuccess2` to `onLessonsLoaded`.
     */
    protected void loadHomeBook() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getHomeworkList");
            para.put("clsno", lessonJson.get("clsno"));
            para.put("subno", lessonJson.get("subno"));
            ApiRequest3 api = new ApiRequest3(this);
            api.request("getHomeBook", session.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", para,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one local file under `code`, which comes back as the request code in `onSuccess2` or
     * `onFailure`. With no network it shows a toast and starts nothing.
     */
    protected void uploadFile(String filePath, String code) {
        if (session.isNetworkAvailable(this)) {
            JSONObject para = new JSONObject();
            try {
                para.put("file", filePath);
                para.put("folder_name", "clm2");
                para.put("db", "false");
                para.put("file", "true");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new UploadRequest(this).upload(
                    code,
                    session.getTargetUrlBase(),
                    "oauth_upload/service/web-appparser/appparser/save",
                    para,
                    session.getAccessToken(),
                    filePath);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests entries to copy from, using the first two characters of the class number followed
     * by "X"; a class number "0301" becomes "03X". A class number shorter than two characters
     * throws, and the catch stops the request. The reply arrives as "getCopyHomeBook" and fills
     * `copyList`.
     */
    protected void loadCopyHomeBook() {
        JSONObject para = new JSONObject();
        try {

            String newClsNo = lessonJson.getString("clsno").substring(0, 2).concat("X");
            para.put("method", "getHomeworkList");
            para.put("clsno", newClsNo);
            para.put("subno", lessonJson.get("subno"));
            ApiRequest3 api = new ApiRequest3(this);
            api.request("getCopyHomeBook", session.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", para,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new entry sends the date, class, subject and fixed type codes along with the content. An
     * existing entry sends only the class, `recordId` and content. Both send `currentSub`'s
     * "attfile", whose paths `onUploadDone` has already replaced with server paths. When there is
     * no "attfile", `opt` returns null and org.json's `put` leaves the key out.
     */
    protected void saveHomeBook() {
        JSONObject para = new JSONObject();
        try {
            if (isNewLesson) {
                para.put("date", nowDate);
                para.put("msglib", "00");
                para.put("sendto", lessonJson.get("clsno"));
                para.put("libno", "01");
                para.put("subno", lessonJson.get("subno"));
                para.put("subname", lessonJson.get("subname"));
                para.put("content", contentEdit.getText().toString());
                para.put("url", "");
                para.put("attfile", currentSub.opt("attfile"));
            } else {
                para.put("sendto", lessonJson.get("clsno"));
                para.put("id", recordId);
                para.put("content", contentEdit.getText().toString());
                para.put("attfile", currentSub.opt("attfile"));
            }
            ApiRequest3 api = new ApiRequest3(this);
            api.request("updateHomeBook", session.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/update", para,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 9981 adds `cameraFile` as a new photo after `processPhoto`, but only when the
     * result is `RESULT_OK`. A file-pick result needs non-null data, and `filePicker` receives the
     * result code so it can judge the outcome. Each existing file becomes a new entry in
     * "attachment" with "isNew", and the file row is redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == 9981 && resultCode == RESULT_OK) {
                if (cameraFile != null) {
                    //添加到相簿
                    cameraHelper.processPhoto(cameraFile);
                    //建立或重複使用
                    JSONObject attFile = currentSub.has("attfile") ? currentSub.getJSONObject("attfile") : new JSONObject();
                    JSONArray fileArray = attFile.has("photo") ? attFile.getJSONArray("photo") : new JSONArray();
                    JSONObject param2 = new JSONObject();
                    param2.put("filename", cameraFile.getName());
                    param2.put("filepath", cameraFile.getAbsolutePath());
                    param2.put("isNew", true);
                    fileArray.put(param2);
                    attFile.put("photo", fileArray);
                    currentSub.put("attfile", attFile);
                    showPics(fileArray, picLayout, false);
                }
            }
            if (requestCode == FileUtil.REQUEST_PICK_FILE && data != null) {
                filePicker.handleActivityResult(requestCode, resultCode, data);
                File[] files = filePicker.getFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.exists()) {
                            //建立或重複使用
                            JSONObject attFile = currentSub.has("attfile") ? currentSub.getJSONObject("attfile") : new JSONObject();
                            JSONArray fileArray = attFile.has("attachment") ? attFile.getJSONArray("attachment") : new JSONArray();
                            JSONObject param2 = new JSONObject();

                            param2.put("filename", file.getName());
                            param2.put("filepath", file.getAbsolutePath());
                            param2.put("isNew", true);
                            fileArray.put(param2);
                            attFile.put("attachment", fileArray);
                            currentSub.put("attfile", attFile);
                            showFiles(fileArray, fileLayout, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs the reply only; replies this screen acts on arrive through `onSuccess2`.
     */
    @Override
    public void onResult(JSONObject extra, String code) {
        AppLog.debug(tag, "ApiName = " + code + " para = " + extra);
    }

    /**
     * Logs the reply only.
     */
    @Override
    public void onResultArray(JSONArray results, String code, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + code + " para = " + results);
    }

    @Override
    public void onSuccess2(String code, String result, JSONObject extra, JSONArray results) throws JSONException {
        AppLog.debug(tag, "ApiName = " + code + " returnCode = " + result + " para = " + results + " extra = " + extra);
        // Dispatches on the request code given to ApiRequest3. Any code not listed is taken as an
        // upload result.
        switch (code) {
            case "getHomeBook":
                onLessonsLoaded(results);
                break;
            case "getCopyHomeBook":
                setCopyList(results);
                break;

            // After a save, both lists reload; the getHomeBook reply runs `showLessonsForDate`,
            // which reloads the editor and turns the saved entry into an update target.
            case "updateHomeBook":
                reportLessonUpdate();
                Toast.makeText(this, "儲存完成", Toast.LENGTH_LONG).show();
                //重新刷新畫面
                loadHomeBook();
                loadCopyHomeBook();
                hideKeyboard(contentEdit);
                contentEdit.clearFocus();
                // A successful save clears isSaving; a failed save clears it in onFailure.
                isSaving = false;
                break;
            // Arrives after every `onResume`. It shows or hides the tabs, creates a new chat
            // fragment and loads unread counts when chat is enabled, and rebuilds the navigation
            // bar in both cases.
            case "getText": {
                chatEnabled = extra.optBoolean("clm2_app_chat_enable");
                tabLayout.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
                if (chatEnabled) {
                    loadChatUnread();
                    chatFragment = AppChatRoomListFragment.newInstance();
                    setupTabs();
                }
                setupNavigation();
            }
            break;
            case "insert_record":
                break;
            // Upload codes are never listed, so they land here, and `onUploadDone` expects a code
            // of the form "kind_index".
            default:
                onUploadDone(results, code);
                break;
        }
    }

    /**
     * A failed upload still counts as finished, so the save goes ahead once all uploads have
     * reported; the failed entry keeps "isNew" and its local path. Messages are shortened to the
     * text after the first colon: "E01:bad type" becomes "bad type", and text without a colon
     * stays whole. The progress dialog is dismissed in both branches.
     */
    @Override
    public void onFailure(String code, String result, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + code + " returnCode = " + result + " para = " + extra);
        try {
            // Splitting the code on "_" turns "photo_2" into "photo" and "2"; only the prefix is
            // read here.
            String[] codes = code.split("_");
            if (codes[0].equals("file") || codes[0].equals("photo")) {
                //完成上傳
                finishedUploads++;
                //全部上傳完成後再存聯絡簿
                if (finishedUploads >= totalUploads) {
                    saveHomeBook();
                }
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String title = getString(R.string.error);
                            String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
                            msg = msg.substring(msg.indexOf(":") + 1);
                            // A message containing that marker is replaced by a notice listing the
                            // allowed file extensions.
                            if (msg.contains("白名單")) {
                                title = getString(R.string.notice);
                                msg = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
                            }
                            new AlertDialog.Builder(HMBookLessonListActivity.this).setTitle(title).setMessage(msg).
                                    setPositiveButton(R.string.confirm, null).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };
                // Shown through `runOnUiThread`, because the dialog must be built on the UI
                // thread.
                runOnUiThread(runnable);
            } else {
                // Only a failed save clears `isSaving`; other failures leave it as it is.
                if (code.equals("updateHomeBook")) {
                    isSaving = false;
                }
                String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
                msg = msg.substring(msg.indexOf(":") + 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
            }

            progressDialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The index after "_" points into `currentSub`'s "attachment" or "photo" array. The first
     * "file_list" item's "filesavepath" replaces the local path and "isNew" is removed, so the
     * save sends the server path and later rendering loads it from the server. `finishedUploads`
     * goes up even when the reply has no file list.
     */
    private void onUploadDone(JSONArray array, String code) throws JSONException {
        String[] codes = code.split("_");
        String position = codes[1];
        if (codes[0].equals("file")) {
            finishedUploads++;
            JSONObject folderData = array.length() > 0 ? array.getJSONObject(0) : null;
            JSONArray fileList = (folderData != null && !folderData.isNull("file_list")) ? folderData.getJSONArray("file_list") : null;
            String savePath = "";
            String fileName = "";
            if (fileList != null && fileList.length() > 0) {
                JSONObject fileData = fileList.getJSONObject(0);
                savePath = fileData.has("filesavepath") ? fileData.getString("filesavepath") : "";
                fileName = fileData.has("filename") ? fileData.getString("filename") : "";
                JSONObject attFile = currentSub.getJSONObject("attfile");
                JSONArray fileArr = attFile.has("attachment") ? attFile.getJSONArray("attachment") : new JSONArray();
                // Depends on the array still holding the same order it had when `uploadPending`
                // tagged the upload.
                JSONObject attFileData = fileArr.getJSONObject(Integer.parseInt(position));
                //用來移除檔案是否為新的檔案
                attFileData.remove("isNew");
                //更新
                attFileData.put("filepath", savePath);
            }
        } else if (codes[0].equals("photo")) {
            finishedUploads++;
            JSONObject folderData = array.length() > 0 ? array.getJSONObject(0) : null;
            JSONArray fileList = (folderData != null && !folderData.isNull("file_list")) ? folderData.getJSONArray("file_list") : null;
            String savePath = "";
            String fileName = "";
            if (fileList != null && fileList.length() > 0) {
                JSONObject fileData = fileList.getJSONObject(0);
                savePath = fileData.has("filesavepath") ? fileData.getString("filesavepath") : "";
                fileName = fileData.has("filename") ? fileData.getString("filename") : "";
                JSONObject attFile = currentSub.getJSONObject("attfile");
                JSONArray photoArr = attFile.has("photo") ? attFile.getJSONArray("photo") : new JSONArray();
                JSONObject photoData = photoArr.getJSONObject(Integer.parseInt(position));
                //用來移除圖片是否為新的圖片
                photoData.remove("isNew");
                //更新
                photoData.put("filepath", savePath);
            }
        }
        //檢查資料
        AppLog.debug(tag, "sub = " + currentSub);

        //上傳圖片或檔案完成後保存聯絡簿
        if (finishedUploads >= totalUploads) {
            saveHomeBook();
        }
    }


    /**
     * Records a usage event for the saved date, class and subject. It is called only from a
     * successful updateHomeBook reply.
     */
    protected void reportLessonUpdate() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("clm2_type", "update_subhmbook");
        o.put("date", nowDate);
        o.put("clsno", lessonJson.get("clsno"));
        o.put("subno", lessonJson.get("subno"));
        EventTracker.getInstance().track("clm2_teause", o);
    }

    /**
     * Runs on the UI thread. From Android 10 (API 29) on, `path` is parsed as a content URI; on
     * older versions it is turned into a `File` and opened as one.
     */
    @Override
    public void onDownloadResult(JSONObject success, final String path) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HMBookLessonListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ 使用 Uri
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(HMBookLessonListActivity.this, uri);
                } else {
                    // 舊版仍使用 File
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(HMBookLessonListActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public void onApiError(String message) {

    }

    /**
     * Replaces the whole list. `showCopyPicker` builds a new adapter each time it opens, so no
     * adapter needs to be told.
     */
    private void setCopyList(JSONArray results) throws JSONException {
        copyList = new ArrayList();
        for (int i = 0; i < results.length(); i++) {
            JSONObject data = results.getJSONObject(i);
            copyList.add(data);
        }
    }

    /**
     * Dismisses the dialog shown by `initViews` or `uploadPending`, replaces `lessonList`, reloads
     * the editor for `nowDate`, and then refreshes the list rows.
     */
    private void onLessonsLoaded(JSONArray results) throws JSONException {
        progressDialog.dismiss();
        lessonList = new ArrayList();
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);
            lessonList.add(item);
        }
        showLessonsForDate();
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Hides the soft keyboard attached to `view`'s window; a null view does nothing.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void goBack() {
        finish();
    }

    /**
     * Only the first back press event closes the screen through `goBack`; repeated events and
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each resume requests the feature flags again, so the tabs and the navigation bar are rebuilt
     * from the latest getText reply.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadFeatureFlags();
    }

    /**
     * Requests the feature flags for this class. The reply arrives as "getText" in `onSuccess2`.
     */
    private void loadFeatureFlags() {
        JSONObject param = new JSONObject();
        try {
            param.put("clsno", lessonJson.get("clsno"));
            ApiRequest3 api = new ApiRequest3(this);
            api.request("getText", session.getTargetUrlBase(), "web-clm2/service/oauth_data/text/select", param,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPreviewDialog(String imagePath) {
        new ImagePreviewDialog(this, imagePath).show();
    }

    /* ==============================================
     * 內建class
     * ============================================
     */
    public class LessonListAdapter extends BaseAdapter {

        /**
         * The entry list shown under the header; it reads `lessonList` from the outer activity.
         */
        private final LayoutInflater inflater;

        class LessonViewHolder {
            AlleTextView titleText;
            AlleTextView contentText;
            LinearLayout editBtn;
            LinearLayout fileLayout;
            LinearLayout picLayout;
        }

        public LessonListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Counts only the lessons; the `ListView` adds the header row on its own.
         */
        @Override
        public int getCount() {
            return lessonList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Shows each lesson's date, with its weekday, and the first sublist item's content and
         * attachments, in read-only mode. Its edit button loads that date into the header editor
         * through `changeDate`.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonViewHolder holder;
            if (convertView == null) {
                holder = new LessonViewHolder();
                convertView = inflater.inflate(R.layout.models_hm_book_lesson_list_item, parent, false);
                holder.titleText = (AlleTextView) convertView.findViewById(R.id.titleText);
                holder.contentText = (AlleTextView) convertView.findViewById(R.id.contentText);
                holder.editBtn = (LinearLayout) convertView.findViewById(R.id.editBtn);
                holder.fileLayout = (LinearLayout) convertView.findViewById(R.id.fileLayout);
                holder.picLayout = (LinearLayout) convertView.findViewById(R.id.picLayout);
                convertView.setTag(holder);
            } else {
                holder = (LessonViewHolder) convertView.getTag();
            }

            try {
                JSONObject item = (JSONObject) lessonList.get(position);
                String date = item.has("date") ? item.getString("date") : "";
                String title = String.format("%s %s", DateTools.formatByStyle(date, false, "31"), DateTools.formatDate(date, "星期E"));
                JSONArray subArr = item.has("sublist") ? item.getJSONArray("sublist") : new JSONArray();
                JSONArray photoArr = new JSONArray();
                JSONArray fileArr = new JSONArray();
                String content = "";
                if (subArr.length() > 0) {
                    // 直接取第一個 sublist
                    JSONObject sub = subArr.getJSONObject(0);
                    content = sub.has("content") ? sub.getString("content") : "";
                    JSONObject attFile = sub.has("attfile") ? sub.getJSONObject("attfile") : new JSONObject();
                    fileArr = attFile.has("attachment") ? attFile.getJSONArray("attachment") : new JSONArray();
                    photoArr = attFile.has("photo") ? attFile.getJSONArray("photo") : new JSONArray();
                }

                // With `readOnly` set to true the delete buttons are hidden, since those buttons
                // always change `currentSub` and not this row's data.
                showFiles(fileArr, holder.fileLayout, true);
                showPics(photoArr, holder.picLayout, true);

                holder.titleText.setText(title);
                holder.contentText.setText(content);
                final String dateValue = date;
                holder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeDate(dateValue);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Lists `copyList` in the copy dialog. Each row's checkbox writes a "checked" flag back into
     * its JSONObject, which the dialog's confirm button then reads.
     */
    class CopyListAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;


        public CopyListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_hm_book_lesson_copy_item, parent, false);
            return new CopyViewHolder(view);
        }

        /**
         * The title joins the date, the weekday and the class name looked up by "clsno", which is
         * blank when the class is unknown. The content joins every sublist item's non-empty text
         * with newlines. The checkbox starts from the stored "checked" flag.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject data = (JSONObject) copyList.get(position);
            CopyViewHolder contactHolder = (CopyViewHolder) holder;
            try {
                boolean isChecked = data.has("checked") && data.getBoolean("checked");
                String date = data.has("date") ? data.getString("date") : "";
                String clsno = data.has("clsno") ? data.getString("clsno") : "";
                ClassInfo classInfo = TeacherClassStore.getInstance(context).findByClassId(clsno);
                String name = classInfo != null ? classInfo.getClassName() : "";
                String title = String.format("%s %s %s", DateTools.formatByStyle(date, false, "31"), DateTools.formatDate(date, "星期E"), name);
                JSONArray subArr = data.has("sublist") ? data.getJSONArray("sublist") : new JSONArray();
                String content = "";
                for (int i = 0; i < subArr.length(); i++) {
                    JSONObject sub = subArr.getJSONObject(i);
                    String more = sub.has("content") ? sub.getString("content") : "";
                    if (content.equals("")) {
                        content = more;
                    } else if (!more.equals("")) {
                        content = content.concat("\n").concat(more);
                    }
                }

                contactHolder.titleText.setText(title);
                contactHolder.contentText.setText(content);
                contactHolder.checkBox.setChecked(isChecked);
                contactHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Stores the state on the data object, not the view, so recycled rows
                            // and the confirm handler see the selection.
                            data.put("checked", isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return copyList.size();
        }

        /**
         * Holds the title, content and checkbox views of one copy row.
         */
        class CopyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView contentText;
            CheckBox checkBox;

            CopyViewHolder(View itemView) {
                super(itemView);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                contentText = (AlleTextView) itemView.findViewById(R.id.contentText);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }
        }
    }
}
