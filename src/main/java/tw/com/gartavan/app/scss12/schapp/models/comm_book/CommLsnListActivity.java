/*
 * Lists lessons grouped under lsn_date headers and lets on-duty "sch" users switch between all
 * lessons and only their own. Every onResume calls requestLessons. onResultArray stores the getLsn
 * array, renders it, and reads is_on_duty from extra, which also sets the top bar's right icon. A
 * click on that icon reaches onConfirmClick, which flips showAll and renders again from the stored
 * lessons without a new request. renderList builds the same header-plus-item array as the homework
 * list, feeds LsnAdapter, and scrolls once to the intent's id or to today's header; the class also
 * handles a deleteLsn response and opens files reported through onDownloadResult.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import api.LeaveDayAdapter;

import base.BaseActivity;

import callback.ChatMessageHandler;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.download.DownloadCallback;
import app.download.FileUtil;

import java.io.File;
import java.io.IOException;

import app.listener.UploadResultListener;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import dialog.CameraEditDialog;

public class CommLsnListActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler, DownloadCallback {
    /**
     * Simple class name used as the log tag, taken from after the last dot of the full class name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private AppGlobals session;                     // 系統共用參數 Singleton
    private UserInfo dataManager;

    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private LsnAdapter adapter;
    private CardView addCard;
    private TopBarFragment topBar;
    /**
     * Lesson id from the launching intent; 0 means the first scroll goes to today's header
     * instead.
     */
    private int targetId = 0;
    /**
     * True until the first render with a non-empty lessons array, then false so returns through
     * onResume keep the scroll position.
     */
    private boolean scrollPending = true;
    /**
     * Set from the last getLsn response's extra and false until one arrives. It gates both the
     * toggle in onConfirmClick and the own-lessons filter in renderList.
     */
    private boolean onDuty = false;
    /**
     * True shows every lesson. False keeps only lessons where the current user appears in one of
     * the four teacher idno fields, and that filter is only applied while onDuty is true.
     */
    private boolean showAll = true;


    /**
     * Last array from getLsn. onConfirmClick re-renders from it, so toggling needs no new request.
     */
    private JSONArray lessons = new JSONArray();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_lsn_list);

        AppGlobals.getInstance().pushActivity(this);

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs after onCreate and on every return to this screen, so coming back from
        // adding a lesson reloads the list.
        requestLessons();

    }

    @Override
    public void onConfirmClick() {
        // Only "sch" users who are on duty can toggle; for anyone else the click does nothing. The
        // icon shows the active mode: switch1 for all lessons, switch2 for the user's own.
        if(CameraEditDialog.getUserType(this).equals("sch")) {
            if(onDuty) {
                showAll = !showAll;
                if(showAll) {
                    topBar.setRightIcon(R.drawable.icon_lsn_switch1);
                }else {
                    topBar.setRightIcon(R.drawable.icon_lsn_switch2);
                }
                renderList();
            }
        }
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void onFilterChanged(String funcType, int percent) {

    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);

        progressDialog.dismiss();
        switch (apiName) {
            case "getLsn":
                // renderList runs before onDuty is read from this response's extra. This pass
                // therefore filters with the onDuty value left by the previous response, which is
                // false on the first one.
                lessons = para;
                renderList();
                onDuty = extra.optBoolean("is_on_duty");
                if(onDuty) {
                    topBar.setRightIcon(R.drawable.icon_lsn_switch1);
                }
                break;
            case "deleteLsn":
                // Success means the first element has a value above 0. In that case a toast is
                // shown, the page closes, and the inner break leaves the switch so the alert is
                // skipped. A missing element or a value of 0 or less falls through to the failure
                // alert.
                JSONObject object = para.optJSONObject(0);
                if(object != null) {
                    if (object.optInt("value") > 0) {
                        Toast.makeText(this, "刪除課程成功", Toast.LENGTH_SHORT).show();
                        closePage();
                        break;
                    }
                }
                showAlert(getString(R.string.error),"刪除課程失敗");
                break;
        }
    }

    /**
     * Non-cancelable alert with one button. Its listener is null, so pressing the button only
     * closes the dialog.
     */
    private void showAlert(String title , String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void initialize() {
        session = AppGlobals.getInstance();                     // 取出系統共用參數 Singleton
        dataManager = AccountManager.getInstance(this).getCurrentUser();   // 初始化 DataManager

        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        readIntentId();
        findViews();
        setupAddButton();
        setupTopBar();

        if(CameraEditDialog.getUserType(this).equals("sch")) {
            addCard.setVisibility(View.VISIBLE);
        }else {
            addCard.setVisibility(View.GONE);
        }

        adapter = new LsnAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupAddButton() {
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CommLsnListActivity.this, CommLsnAddActivity.class));
            }
        });
    }

    private void setupTopBar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment currentFragment = fm.findFragmentById(R.id.modeltopLayout);

            topBar = new TopBarFragment(this);
            // Adds the fragment or replaces the one already in the container, as in the homework
            // list. This top bar gets a title but no filter items.
            if (currentFragment == null) {
                transaction.add(R.id.modeltopLayout, topBar);
                transaction.commitAllowingStateLoss();
            } else {
                transaction.replace(R.id.modeltopLayout, topBar);
                transaction.commitAllowingStateLoss();
            }
            topBar.setLeftIcon(R.drawable.icon_chevron_left)
                    .setTitle("課程總覽");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void renderList() {
        JSONArray displayArray = new JSONArray();

        // The current account's idno, compared below against the four teacher fields when only the
        // user's own lessons are shown.
        final String curUserIdno = CameraEditDialog.getIdno(CameraEditDialog.getCurrentAccount(this));

        int scrollTo = 0;
        // An empty result clears the adapter's items and leaves scrollPending as it was.
        if(lessons.length() > 0) {
            String lastDate = "";
            for(int i = 0; i < lessons.length(); i++) {
                try {
                    JSONObject item = lessons.optJSONObject(i);
                    int id = item.optInt("id");
                    String date = item.optString("lsn_date");
                    String clsno = item.optString("clsno");
                    String tea1Idno = item.optString("tea1_idno");
                    String tea2Idno = item.optString("tea2_idno");
                    String tatea1Idno = item.optString("tatea1_idno");
                    String tatea2Idno = item.optString("tatea2_idno");

                    // In own-lessons mode a lesson is skipped unless the user is tea1, tea2,
                    // tatea1 or tatea2. Skipping happens before the header step, so a date with
                    // none of the user's lessons gets no header at all.
                    if(onDuty && showAll == false) {
                        if(tea1Idno.equals(curUserIdno)
                                || tea2Idno.equals(curUserIdno)
                                || tatea1Idno.equals(curUserIdno)
                                || tatea2Idno.equals(curUserIdno)) {
                        }else {
                            continue;
                        }
                    }

                    // Example: L1(d1, id 3), L2(d2, id 4), L3(d2, id 8) become [header d1, L1,
                    // header d2, L2, L3]. With targetId 8, scrollTo is 4; with targetId 0 and d2
                    // equal to today, scrollTo is 3.
                    if(!date.equals(lastDate)) {
                        JSONObject headerObj = new JSONObject();
                        headerObj.put("header", true);
                        headerObj.put("lsn_date", date);
                        displayArray.put(headerObj);
                        lastDate = date;

                        if(targetId == 0) {
                            final String currentDate = DateTools.currentTimestamp(8);
                            if(date.equals(currentDate)) {
                                scrollTo = (displayArray.length()-1);
                            }
                        }
                    }

                    displayArray.put(item);

                    // With a nonzero targetId, only an item match moves scrollTo, and a later
                    // match overrides an earlier one.
                    if(targetId == id) {
                        scrollTo = (displayArray.length()-1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            adapter.setItems(displayArray);  // 執行 Adapter 重整
            // Scrolls whenever lessons is non-empty and then clears scrollPending, so the first
            // non-empty response uses up the one-time scroll.
            if(scrollPending) {
                // 滾動至指定位置
                recyclerView.scrollToPosition(scrollTo);
                scrollPending = !scrollPending;
            }
        }else {
            adapter.setItems(displayArray);
        }
    }

    // 宣告各項 View
    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        addCard = (CardView) findViewById(R.id.card_add);
    }

    private void readIntentId() {
        targetId = getIntent().getIntExtra("id", 0);
    }


    private void requestLessons() {
        // Sends only the method name; there is no user-type or student parameter, unlike the
        // homework request.
        JSONObject para = new JSONObject();

        try {
            para.put("method", "getLsn");

        } catch (Exception e) {
            e.printStackTrace();
        }

        LeaveDayAdapter httpGet = new LeaveDayAdapter(this);
        httpGet.getLsn("getLsn", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onDownloadResult(JSONObject response, String text) {
        // 下載完成後執行
        final String path = text;
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so the Toast and the file opening happen on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommLsnListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                // From Android 10 (Q) on, the text is parsed as a Uri. On earlier versions it is a
                // file path converted by FileUtil.toFile, and its IOException is only printed.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(CommLsnListActivity.this, uri);
                }else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(CommLsnListActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Mirrors HwkAdapter: a flat list of header and lesson objects, one layout and one holder for
     * every position.
     */
    public class LsnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private JSONArray items = new JSONArray();
        private final LayoutInflater inflater;

        public LsnAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps a reference to the passed array rather than copying it here, and redraws every
         * row.
         */
        public void setItems(JSONArray listItems) {
            items = listItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_header, parent, false);
            return new LsnAdapter.LsnHeaderHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LsnAdapter.LsnHeaderHolder lsnHeaderHolder = (LsnAdapter.LsnHeaderHolder) holder;
            try {
                JSONObject item = items.optJSONObject(position);
                String date = item.optString("lsn_date");

                // Recycled holders keep the last row's inflated view, so it is removed before the
                // new content is bound.
                lsnHeaderHolder.contentLayout.removeAllViews();

                if(item.optBoolean("header")) {
                    lsnHeaderHolder.headerText.setVisibility(View.VISIBLE);
                    // A header whose date equals the same currentTimestamp(8) string that
                    // renderList uses for scrolling gets a fixed label instead of the formatted
                    // date.
                    String currentDate = DateTools.currentTimestamp(8);
                    if(date.equals(currentDate)) {
                        lsnHeaderHolder.headerText.setText("今日課程");
                    }else {
                        lsnHeaderHolder.headerText.setText(DateTools.formatDate(date, "MM月dd日 星期E"));
                    }
                }else {
                    lsnHeaderHolder.headerText.setVisibility(View.GONE);
                    View view = inflater.inflate(R.layout.item_lsn, lsnHeaderHolder.contentLayout, false);
                    // Whatever view bindLsnView returns is the one added to the holder's content
                    // layout.
                    view = CameraEditDialog.bindLsnView(CommLsnListActivity.this, view, item, 2);
                    lsnHeaderHolder.contentLayout.addView(view);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        class LsnHeaderHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, contentLayout;
            AlleTextView headerText;


            LsnHeaderHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.linear_content);
                headerText = (AlleTextView) itemView.findViewById(R.id.tv_header);
            }
        }

    }
}
