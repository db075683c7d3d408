/*
 * Shows the graduating students of one class and lets the user mark a chosen subset as having
 * left. onCreate calls initialize, which reads the class id and name from the intent, binds and
 * styles the views, then fetches the list through StdTransferApi into the students field. That
 * field is shared: the adapter renders it, showSetLeaveDialog hands it to SetLeaveDialog, and the
 * dialog's confirm callback flows through showLeaveConfirm to submitLeave. After a successful
 * save, the user must dismiss the success dialog before loadStudents runs again and replaces the
 * field.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import base.BaseActivity;

import app.core.AppGlobals;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

/**
 * 轉出管理功能 - 應屆畢業生詳細頁
 * @apiNote
 * 1. 顯示某班畢業應屆生清單
 * 2. 提供勾選畢業生設定離校狀態的功能
 * 3. 設定成功後重新載入清單
 */
public class GradDetailActivity extends BaseActivity {

    /**
     * Holds the simple class name by taking everything after the last dot, e.g.
     * "a.b.GradDetailActivity" gives "GradDetailActivity"; a dotless name makes lastIndexOf return
     * -1, so the whole name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals schoolSession;
    private UserInfo userInfo;
    private StdTransferApi transferApi;

    private String classId = "";
    private String className = "";
    /**
     * Starts as an empty array, so the guard in showSetLeaveDialog returns if the button is tapped
     * before the first load finishes; each successful load replaces it wholesale.
     */
    private JSONArray students = new JSONArray();

    private RecyclerView studentRecycler;
    private RecyclerAdapter studentAdapter;
    private AlleTextView emptyText;
    private AlleTextView setLeaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolSession = AppGlobals.getInstance();
        schoolSession.pushActivity(this);
        setContentView(R.layout.activity_grad_detail);
        initialize();
    }

    /**
     * 初始化
     */
    private void initialize() {
        userInfo = AccountManager.getInstance().getCurrentUser();
        transferApi = new StdTransferApi(schoolSession);

        classId = getIntent().getStringExtra("classid");
        className = getIntent().getStringExtra("classname");
        // Missing extras become empty strings, so the navigation title and the classno request
        // parameter never receive null.
        if (classId == null) {
            classId = "";
        }
        if (className == null) {
            className = "";
        }

        // Views must be bound first because the styling, listener and list steps all use those
        // fields; the adapter must also exist before loadStudents, whose callback calls
        // studentAdapter.setData.
        bindViews();
        styleSetLeaveButton();
        setListeners();
        setupNavigationBar();
        setupRecyclerView();
        loadStudents();
    }

    /**
     * 綁定頁面元件
     */
    private void bindViews() {
        studentRecycler = findViewById(R.id.recyclerView_grad_std);
        emptyText = findViewById(R.id.tv_grad_std_empty);
        setLeaveButton = findViewById(R.id.btn_set_leave);
    }

    /**
     * 設定按鈕樣式
     */
    private void styleSetLeaveButton() {
        ViewStyler.with(this)
            .backgroundColor("#007BA1")
            .cornerRadius(20)
            .applyTo(setLeaveButton);
    }

    /**
     * 註冊按鈕事件監聽器
     */
    private void setListeners() {
        setLeaveButton.setOnClickListener(this::onSetLeaveClick);
    }

    /**
     * 設定 NavigationBar
     */
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setTitle(className);
        navBar.setLeftView(NavigationBar.createButton(
            this,
            R.drawable.icon_chevron_left,
            null,
            null,
            -1,
            this::onBackClick
        ));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so a repeat call leaves one bar rather than two stacked ones.
        Fragment navBarInstance = fm.findFragmentById(R.id.modeltopLayout);
        if (navBarInstance == null) {
            transaction.add(R.id.modeltopLayout, navBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
        }
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved, accepting that this change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * RecyclerView 設定
     */
    private void setupRecyclerView() {
        // The adapter calls bindStudentItem for each row with that row's JSONObject and position.
        studentAdapter = new RecyclerAdapter(this, R.layout.item_grad_student, this::bindStudentItem);
        studentRecycler.setLayoutManager(new LinearLayoutManager(this));
        studentRecycler.setAdapter(studentAdapter);
    }

    /**
     * 將單一畢業應屆生資料綁定至 item layout
     * @param holder ItemHolder，對應 item_grad_student.xml
     * @param item 單一學生 JSONObject
     * @param index 項目索引
     */
    private void bindStudentItem(ItemHolder holder, JSONObject item, int index) {
        AlleTextView infoText = (AlleTextView) holder.getView(R.id.tv_grad_std_info);
        AlleTextView sexText = (AlleTextView) holder.getView(R.id.tv_grad_std_sex);

        infoText.setText(String.format("%s %s號 %s",
            item.optString("classname"),
            item.optString("no"),
            item.optString("name")
        ));

        // A non-empty sexStr from the server wins; otherwise sex "1" maps to 男, and any other
        // value, including a missing one, maps to 女.
        String sexText2 = item.optString("sexStr");
        if (sexText2.isEmpty()) {
            sexText2 = "1".equals(item.optString("sex")) ? "男" : "女";
        }
        sexText.setText(sexText2);
        // Only the text 男 gets blue; every other value, including any server-supplied sexStr other
        // than 男, is shown in pink.
        sexText.setTextColor(Color.parseColor("男".equals(sexText2) ? "#4c7fe0" : "#ff769b"));
    }

    /**
     * 載入畢業應屆生清單
     */
    private void loadStudents() {
        transferApi.getGradStudents(classId, new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject raw) {
                // The response array replaces the list outright; an empty array shows the empty
                // text and hides the button, and a non-empty one does the reverse.
                students = data;
                studentAdapter.setData(students);
                emptyText.setVisibility(students.length() == 0 ? View.VISIBLE : View.GONE);
                setLeaveButton.setVisibility(students.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                // On failure the previous students array and adapter contents are left as they
                // were, while the empty text is shown and the set-leave button is hidden.
                emptyText.setVisibility(View.VISIBLE);
                setLeaveButton.setVisibility(View.GONE);
                StyledDialogBuilder.with(GradDetailActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(message)
                    .setConfirmButton(getString(R.string.confirm), null)
                    .show();
            }
        });
    }

    /**
     * 點選設定狀態按鈕，開啟 SetLeave Dialog
     * 
     * @param view Set Leave Button
     */
    private void onSetLeaveClick(View view) {
        showSetLeaveDialog();
    }

    /**
     * 點選返回按鈕
     * 
     * @param view back icon
     */
    private void onBackClick(View view) {
        finish();
    }

    /**
     * 開啟 SetLeave Dialog
     */
    private void showSetLeaveDialog() {
        // Returns without opening a dialog when nothing has loaded yet or the class has no
        // students.
        if (students.length() == 0) {
            return;
        }
        // The dialog gets the current list and reports the checked subset back through
        // showLeaveConfirm.
        SetLeaveDialog dialog = new SetLeaveDialog(this, students, this::showLeaveConfirm);
        dialog.show();
    }

    /**
     * 顯示設定狀態確認 Dialog
     * 
     * @param selectedStudents 已勾選的學生清單
     */
    private void showLeaveConfirm(JSONArray selectedStudents) {
        // Confirming with nothing checked ends here silently, so no request is sent.
        if (selectedStudents.length() == 0) {
            return;
        }
        StyledDialogBuilder.with(this)
            .setMessageText(getString(R.string.stdmgt_set_leave_confirm))
            .setConfirmButton(getString(R.string.confirm), (v) -> {
                // The request is sent only after the user taps confirm; cancel just closes the
                // dialog.
                submitLeave(selectedStudents);
            })
            .setCancelButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * 送出設定狀態 API
     * 
     * @param selectedStudents 已勾選的學生清單
     */
    private void submitLeave(JSONArray selectedStudents) {
        JSONArray uuids = new JSONArray();
        // Collects each selected student's stdsemUuid in selection order; non-object entries are
        // skipped, and optString yields an empty string when the key is absent.
        for (int i = 0; i < selectedStudents.length(); i++) {
            JSONObject s = selectedStudents.optJSONObject(i);
            if (s != null) uuids.put(s.optString("stdsemUuid"));
        }

        transferApi.setLeave(uuids, new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject raw) {
                StyledDialogBuilder.with(GradDetailActivity.this)
                    .setMessageText(getString(R.string.stdmgt_set_leave_success))
                    .setConfirmButton(getString(R.string.confirm), (v) -> {
                        // The list reloads only when the success dialog is closed through its
                        // confirm button.
                        reloadAfterSave();
                    })
                    .show();
            }

            @Override
            public void onError(String message) {
                StyledDialogBuilder.with(GradDetailActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(message)
                    .setConfirmButton(getString(R.string.confirm), null)
                    .show();
            }

            /**
             * 設定狀態成功後重新載入清單
             */
            private void reloadAfterSave() {
                loadStudents();
            }
        });
    }
}
