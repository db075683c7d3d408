/*
 * Lists a department's positions, each with its assigned staff, and lets the user add a position,
 * copy last semester's positions, and open a permission editor for a position or a person.
 * onCreate reads deptId and deptName from the intent. initData then builds the views, navigation
 * bar, buttons and RecyclerAdapter before loadPositions fetches the rows. loadPositions groups
 * flat rows into position objects that hold a teachers array, and bindPositionItem renders each
 * position plus one inflated row per teacher. The list reloads after an add succeeds and, through
 * reloadPositions, after the copy callback succeeds.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.classedit.PositionAddDialog;
import app.classedit.TeacherModulePermissionDialog;

import app.core.AppGlobals;

import app.core2.AccountManager;

import app.hr.HumanResourceUtils;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * 人員/部門 階層UI
 */
public class HumanResourceDeptAuthActivity extends BaseActivity {

    private AppGlobals session;
    private UserInfo userSession;

    /**
     * Both come from intent extras; deptId scopes the fetch and the add dialog, and deptName fills
     * the header text and the navigation title.
     */
    private String deptId;
    private String deptName;

    private AlleTextView deptNameView;
    private LinearLayout addButton;
    private LinearLayout copyButton;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_resource_dept_auth);

        deptId = getIntent().getStringExtra("deptId");
        deptName = getIntent().getStringExtra("deptName");

        initData();
    }

    /**
     * 初始化資料
     */
    private void initData() {
        session = AppGlobals.getInstance();
        userSession = AccountManager.getInstance().getCurrentUser();

        // The order matters. initViews fills the fields that bindButtons and setupAdapter use, and
        // setupAdapter must run before loadPositions because its callback calls adapter.setData.
        initViews();

        setupNavBar();
        bindButtons();
        setupAdapter();
        loadPositions();
    }

    /**
     * 初始化視圖
     */
    private void initViews() {

        deptNameView = findViewById(R.id.tv_dept_name);
        addButton = findViewById(R.id.btn_add_position);
        copyButton = findViewById(R.id.btn_copy_prev);
        recyclerView = findViewById(R.id.recyclerView);

        deptNameView.setText(deptName);

        styleAddButton();
        ViewStyler.with(this)
                .cornerRadius(5f)
                .backgroundColors("#0AC4A0", "#088574")
                .applyTo(copyButton);

    }


    /**
     * 設置導航欄
     */
    private void setupNavBar() {

        NavigationBar b = NavigationBar.newInstance();
        b.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick
        ));
        b.setTitle("人員權限管理-" + deptName);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.modeltopLayout, b);
        // commitAllowingStateLoss does not throw if the activity state has already been saved; the
        // transaction can then be lost.
        t.commitAllowingStateLoss();
    }


    /**
     * 設置按鈕點擊事件
     */
    private void bindButtons() {

        addButton.setOnClickListener(this::onAddPositionClick);

        copyButton.setOnClickListener(this::onCopyPrevClick);
    }

    /**
     * 新增職務點擊
     */
    private void onAddPositionClick(View v) {
        // 開啟新增職務Dialog
        PositionAddDialog dialog = new PositionAddDialog(
                this,
                deptId,
                deptName,
                this::onAddSuccess);

        // On success the dialog calls onAddSuccess, which refetches the list and shows a toast.
        dialog.show();

    }


    /**
     * 複製上學期點擊
     */
    private void onCopyPrevClick(View v) {
        confirmCopyPrev();
    }

    /**
     * 確認是否要複製上學期的職務資料
     */
    private void confirmCopyPrev() {

        // copyPrevPositions runs only from the confirm button; the cancel button passes no
        // listener.
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("是否要複製上學期的職務資料到本學期？")
                .setConfirmButton("確定", this::copyPrevPositions)
                .setCancelButton("取消", null)
                .show();
    }

    /**
     * 複製上學期的職務資料到本學期
     */
    private void copyPrevPositions(View v) {
        // The request is given only the session, with no department id. DeptAuthCopyCallback shows
        // the copied count and then calls reloadPositions on this activity.
        HumanResourceUtils.copyLastSemTeachers(session, new DeptAuthCopyCallback(this));
    }

    /**
     * 供複製回調重新讀取資料
     */
    void reloadPositions() {
        // This is package-private so that DeptAuthCopyCallback, in the same package, can trigger a
        // refetch without reaching the private loadPositions.
        loadPositions();
    }

    /**
     * 讀取資料
     */
    private void loadPositions() {

        // The school number of the current account and this activity's deptId select the rows;
        // each call replaces the whole adapter data.
        HumanResourceUtils.getPosPeoAuthStat(session, userSession.getSchoolNo(), deptId, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray result, JSONObject rawResponse) {

                // Rows arrive flat and are grouped here. For example, rows {authType 1, posId A},
                // {authType 2, posId A} and {authType 2, posId B} give one item, A, with one
                // teacher; the B row has no matching position and is dropped.
                List<Object> items = new ArrayList<>();
                try {
                    for (int i = 0; i < result.length(); i++) {

                        JSONObject r = result.optJSONObject(i);
                        if (r == null) continue;

                        // A type 1 row becomes a position item and gets a new empty teachers
                        // array, replacing any teachers value it already had.
                        if ("1".equals(r.optString("authType"))) {
                            r.put("teachers", new JSONArray());
                            items.add(r);
                        } else if ("2".equals(r.optString("authType"))) {
                            String posId = r.optString("posId");
                            for (Object item : items) {
                                JSONObject po = (JSONObject) item;
                                if (posId.equals(po.optString("posId"))) {
                                    JSONArray teachers = po.optJSONArray("teachers");
                                    // teachers cannot be null here, because every item in the list
                                    // received an array at the type 1 step.
                                    teachers.put(r);
                                    break;
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    // An exception in the middle of the loop stops the grouping, but the items
                    // built so far are still shown.
                    ex.printStackTrace();
                }

                runOnUiThread(() -> updateAdapter(items));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showToast(error));
            }

            private void updateAdapter(List<Object> items) {
                adapter.setData(items);
            }

            private void showToast(String msg) {
                Toast.makeText(HumanResourceDeptAuthActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * 返回
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * 新增成功回調
     */
    private void onAddSuccess() {
        // 重新載入資料
        loadPositions();

        // 顯示成功訊息
        Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 設定新增職務按鈕背景
     */
    private void styleAddButton() {

        HumanResourceUtils.setGradientBackground(this, addButton, 5);

    }

    /**
     * 設定RecyclerAdapter
     */
    private void setupAdapter() {
        // The binder lambda forwards each list item to bindPositionItem, which receives it as a
        // JSONObject.
        adapter = new RecyclerAdapter(
                this,
                R.layout.item_human_resource_dept_pos,
                (holder, item, i) -> {
                    bindPositionItem(holder, item, i);
                }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 綁定職務項目
     */
    private void bindPositionItem(ItemHolder holder, JSONObject p, int position) {

        LinearLayout itemLayout = (LinearLayout) holder.itemView;
        AlleTextView tvPosName = holder.getView(R.id.tv_pos_name);
        AlleTextView tvModuleCount = holder.getView(R.id.tv_module_count);
        ImageView imgEdit = holder.getView(R.id.img_edit);
        LinearLayout layoutUsers = holder.getView(R.id.layout_users);

        // 設定背景
        ViewStyler.with(this)
                .backgroundColor("#EFF6FE")
                .cornerRadius(10f)
                .applyTo(itemLayout);

        // 設定職務名稱
        tvPosName.setText(p.optString("posName"));

        // 計算可操作模組數量
        int moduleCount = 0;
        // Missing auth keys count as 0. For example, auth1..auth4 = 1, 2, 0, 3 gives 6, which is
        // shown as "可操作06個模組", while values of 100 or more show all their digits.
        moduleCount = p.optInt("auth1", 0) + p.optInt("auth2", 0) + p.optInt("auth3", 0) + p.optInt("auth4", 0);
        tvModuleCount.setText(String.format(Locale.getDefault(), "可操作%02d個模組", moduleCount));
        ViewStyler.with(this)
                .cornerRadius(3f)
                .stroke(1f, "#007BA1")
                .padding(0f, 0f, 5f, 5f)
                .applyTo(tvModuleCount);

        // 清空並重新添加人員
        layoutUsers.removeAllViews();
        JSONArray teachers = p.optJSONArray("teachers");
        // A position with no teachers array shows no staff rows.
        if (teachers != null) {
            for (int i = 0; i < teachers.length(); i++) {
                JSONObject teacher = teachers.optJSONObject(i);
                if (teacher == null) continue;

                addUserView(layoutUsers, teacher);
            }
        }

        // 設定編輯按鈕點擊事件
        imgEdit.setOnClickListener(v -> onEditClick(p, v));

    }

    /**
     * 編輯點擊事件
     */
    private void onEditClick(JSONObject position, View v) {
        openEditDialog(position);
    }

    /**
     * 開啟編輯Dialog
     */
    private void openEditDialog(JSONObject position) {
        try {
            // 確保schno不為空
            if (!position.has("schno")) {
                position.put("schno", userSession.getSchoolNo());
            }

            // 確保name不為空
            if (!position.has("name")) {
                // When name is absent, the position name is used as the dialog's name.
                position.put("name", position.optString("posName"));
            }

            // 開啟編輯Dialog
            TeacherModulePermissionDialog dialog = new TeacherModulePermissionDialog(this, position);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 動態添加人員視圖
     */
    private void addUserView(LinearLayout parent, JSONObject u) {

        // The view is inflated with attachToRoot set to false, so the parent supplies its layout
        // params, and it is added once at the end.
        View v = LayoutInflater.from(this)
                .inflate(R.layout.item_human_resource_dept_pos_user, parent, false);

        AlleTextView tvUserInfo = v.findViewById(R.id.tv_user_info);
        AlleTextView tvModuleCount = v.findViewById(R.id.tv_user_module_count);
        ImageView imgEdit = v.findViewById(R.id.img_user_edit);

        // 設定人員資訊（教師姓名 + 職務名稱）
        tvUserInfo.setText(String.format(Locale.getDefault(), "%s(%s)",
                u.optString("name"),
                u.optString("posName")));

        // 計算可操作模組數量
        int moduleCount = 0;
        // This is the same four-key sum as for positions, computed from this person's own auth
        // values.
        moduleCount = u.optInt("auth1", 0) + u.optInt("auth2", 0) + u.optInt("auth3", 0) + u.optInt("auth4", 0);
        tvModuleCount.setText(String.format(Locale.getDefault(), "可操作%02d個模組", moduleCount));
        ViewStyler.with(this)
                .cornerRadius(3f)
                .stroke(1f, "#007BA1")
                .padding(0f, 0f, 5f, 5f)
                .applyTo(tvModuleCount);

        // 設定編輯按鈕點擊事件
        imgEdit.setOnClickListener(vv -> onUserEdit(u, vv));

        parent.addView(v);
    }

    /**
     * 人員編輯點擊事件
     */
    private void onUserEdit(JSONObject u, View v) {

        openEditDialog(u);
    }
}
