/*
 * Shows a school's staff list, filtered by department and position, with search, add, edit, view
 * and leave-school actions. When the view is created it loads the departments and picks the first
 * one, then loads that department's positions and picks the first one, then loads that position's
 * teachers; each step starts the next from its success callback. Loaded teachers are kept whole in
 * teacherItems, and the adapter only receives lists built by filterTeachers from the search box
 * text. selectedPosId is shared by the pickers, the loaders and the dialog callbacks, which reload
 * the list only when a position is selected. Each network callback reaches views through
 * runOnUiThread and skips that UI work once the fragment has no activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import classedit.TeacherDetailDialog;
import app.classedit.TeacherEditDialog;

import app.core.AppGlobals;

import app.core2.AccountManager;

import app.hr.HumanResourceUtils;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HumanResourceTeacherFragment extends Fragment {

    /**
     * Set in onAttach and used for every toast, dialog and style call, so it is null until the
     * fragment is attached.
     */
    private Context context;
    private AppGlobals appGlobals;
    /**
     * Current account from AccountManager, sent with the department and position requests; it is
     * read again each time the view is created.
     */
    private UserInfo schoolConfig;

    // 選擇區
    private LinearLayout deptLayout;
    private LinearLayout posLayout;
    private AlleTextView deptText;
    private AlleTextView posText;
    private EditText searchInput;

    // 新增職員按鈕
    private LinearLayout addLayout;

    // Recycler
    private RecyclerView teacherList;
    private RecyclerAdapter teacherAdapter;

    // 資料
    private JSONArray deptArray = new JSONArray();
    /**
     * Positions of the chosen department. loadPositions replaces it, picking another department
     * empties it, and an empty array blocks the position picker.
     */
    private JSONArray posArray = new JSONArray();
    // 原始教師資料
    private List<JSONObject> teacherItems = new ArrayList<>();
    // 目前選中的職位 ID
    private String selectedPosId = "";

    public static HumanResourceTeacherFragment newInstance() {
        return new HumanResourceTeacherFragment();
    }

    // ====================================================================

    /** 設定選擇區、新增按鈕與搜尋框的監聽 */
    private void setListeners() {
        // Must run after bindViews, since each listener attaches to a view that bindViews looks
        // up.
        deptLayout.setOnClickListener(this::onDeptSelectClick);
        posLayout.setOnClickListener(this::onPosSelectClick);
        addLayout.setOnClickListener(this::onAddClick);

        // Every edit re-filters the cached teacherItems at once, with no network request; a blank
        // box restores the full list.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                filterTeachers(s.toString());
            }
        });
    }

    /** 以勾選圖示取代第一個字元，圖示尺寸為字體大小的 1.2 倍 */
    private void setVerifiedLabel(AlleTextView textView, String displayText) {
        // Callers pass text with a leading space, so the icon replaces that space and not the
        // first letter; the span range 0 to 1 needs text at least one character long.
        SpannableStringBuilder sb = new SpannableStringBuilder(displayText);
        Drawable d = ContextCompat.getDrawable(context, R.drawable.icon_check2);
        if (d != null) {
            // mutate gives this drawable its own state, so the tint below does not change other
            // places that load the same icon.
            d.mutate();
            // 著色
            d.setColorFilter(Color.parseColor("#007BA1"), PorterDuff.Mode.SRC_IN);

            // 用 textSize * 1.2 當作 icon 尺寸
            float iconSize = textView.getTextSize() * 1.2f;
            // For example, a 40 px text size gives a 48 by 48 px icon; the float is truncated to
            // int.
            d.setBounds(0, 0, (int) iconSize, (int) iconSize);

            // 只替換第一個字元
            sb.setSpan(new ImageSpan(d), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // If the icon cannot be loaded, the text is shown plainly with its leading space.
        textView.setText(sb);
    }

    /** 點擊新增按鈕 → 開啟新增對話框 */
    private void onAddClick(View v) {
        TeacherEditDialog dialog = new TeacherEditDialog(context, TeacherEditDialog.Mode.ADD, null,
            (mode, response) -> {
                Toast.makeText(context, "新增完成", Toast.LENGTH_SHORT).show();
                // Reloads only when a position is selected; with selectedPosId empty, the new
                // staff member appears only after a position is chosen.
                if (selectedPosId != null && !selectedPosId.isEmpty()) loadTeachers(selectedPosId);
            });
        dialog.show();
    }

    // ====================================================================

    private void setupAdapter() {
        // Rows are bound by bindTeacherItem; the adapter gets data only through setData calls in
        // filterTeachers and onDeptSelectClick.
        teacherAdapter = new RecyclerAdapter(
            context,
            R.layout.item_human_resource_teacher,
            (holder, item, position) -> bindTeacherItem(holder, item, position)
        );
        teacherList.setLayoutManager(new LinearLayoutManager(context));
        teacherList.setAdapter(teacherAdapter);
    }

    /**
     * 綁定教師資料到 View
     */
    private void bindTeacherItem(ItemHolder holder, JSONObject item, int position) {
        AlleTextView tvName = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView tvPos = (AlleTextView) holder.getView(R.id.tv_pos);
        AlleTextView tvPhone = (AlleTextView) holder.getView(R.id.tv_phone);
        AlleTextView tvEmail = (AlleTextView) holder.getView(R.id.tv_email);
        AlleTextView tvLoginTime = (AlleTextView) holder.getView(R.id.tv_login_time);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);
        AlleTextView tvAppStatus = (AlleTextView) holder.getView(R.id.tv_app_status);
        AlleTextView tvMailStatus = (AlleTextView) holder.getView(R.id.tv_mail_status);

        // Fields are read with optString, so a missing key shows as empty text instead of
        // throwing.
        tvName.setText(item.optString("teaname"));

        // 職位名稱
        JSONArray posArray = item.optJSONArray("schpositions");
        StringBuilder posNames = new StringBuilder();
        if (posArray != null) {
            // Joins position names with the ideographic comma and skips entries that are not
            // objects; for example, positions A, null and B give "A、B".
            for (int i = 0; i < posArray.length(); i++) {
                JSONObject posObj = posArray.optJSONObject(i);
                if (posObj != null) {
                    if (posNames.length() > 0) posNames.append("、");
                    posNames.append(posObj.optString("posName"));
                }
            }
        }
        tvPos.setText(posNames.toString());
        tvPhone.setText(item.optString("teamobile"));
        tvEmail.setText(item.optString("teamail"));

        // 最後登入時間
        String lastAppTime = item.optString("lastAppTime");
        // optString can give the literal text "null" for a JSON null, so both that and empty text
        // clear the label; the explicit empty set matters because rows are recycled.
        if (!lastAppTime.isEmpty() && !"null".equals(lastAppTime)) {
            tvLoginTime.setText(lastAppTime + "登入");
        } else {
            tvLoginTime.setText("");
        }

        // APP 驗證狀態
        boolean appVerify = item.optBoolean("appVerify", false);
        // Visibility, text and colors are set in both branches because row views are recycled and
        // would otherwise keep the previous teacher's look.
        tvAppStatus.setVisibility(View.VISIBLE);
        if (appVerify) {
            setVerifiedLabel(tvAppStatus, " APP");
            tvAppStatus.setTextColor(Color.parseColor("#007BA1"));
            ViewStyler.with(context)
                .backgroundColor("#ffffff")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#007BA1")
                .pressedStroke(1.0f, "#007BA1")
                .applyTo(tvAppStatus);
        } else {
            tvAppStatus.setText("APP");
            tvAppStatus.setTextColor(Color.parseColor("#afafaf"));
            ViewStyler.with(context)
                .backgroundColor("#ffffff")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#afafaf")
                .pressedStroke(1.0f, "#afafaf")
                .applyTo(tvAppStatus);
        }

        // Mail 驗證狀態
        boolean mailVerify = item.optBoolean("mailVerify", false);
        // The mail badge is hidden in every case; the styling below still runs, so its look
        // follows mailVerify.
        tvMailStatus.setVisibility(View.GONE);
        if (mailVerify) {
            setVerifiedLabel(tvMailStatus, " Mail");
            tvMailStatus.setTextColor(Color.parseColor("#007BA1"));
            ViewStyler.with(context)
                .backgroundColor("#ffffff")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#007BA1")
                .pressedStroke(1.0f, "#007BA1")
                .applyTo(tvMailStatus);
        } else {
            tvMailStatus.setText("Mail");
            tvMailStatus.setTextColor(Color.parseColor("#afafaf"));
            ViewStyler.with(context)
                .backgroundColor("#ffffff")
                .cornerRadius(3.0f)
                .stroke(1.0f, "#afafaf")
                .pressedStroke(1.0f, "#afafaf")
                .applyTo(tvMailStatus);
        }

        // 套用背景
        ViewStyler.with(context)
            .backgroundColor("#E8F1F7")
            .cornerRadius(20.0f)
            .padding(0.0f, 0.0f, 10.0f, 10.0f)
            .applyTo(holder.getView(R.id.layout_pos));

        // 設定點擊
        imgEdit.setOnClickListener(v -> onEditClick(item, v));
        imgDelete.setOnClickListener(v -> onRemoveClick(item, v));
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));
        holder.getView(R.id.layout_pos).setOnClickListener(v -> onPositionClick(item, v));
    }

    /** 點擊項目 → 查看詳細資料 */
    private void onItemClick(JSONObject item, View v) {
        // VIEW mode with a null callback, so nothing is reloaded when the dialog closes.
        TeacherEditDialog dialog = new TeacherEditDialog(context, TeacherEditDialog.Mode.VIEW, item, null);
        dialog.show();
    }

    /** 點擊編輯圖標 */
    private void onEditClick(JSONObject item, View v) {
        TeacherEditDialog dialog = new TeacherEditDialog(context, TeacherEditDialog.Mode.EDIT, item,
            (mode, response) -> {
                // Uses the item object captured at bind time, so the toast shows the name as it
                // was before the edit.
                Toast.makeText(context, "編輯完成: " + item.optString("teaname"), Toast.LENGTH_SHORT).show();
                if (selectedPosId != null && !selectedPosId.isEmpty()) loadTeachers(selectedPosId);
            });
        dialog.show();
    }

    /** 點擊職位區塊 → 查看人員詳情 */
    private void onPositionClick(JSONObject item, View v) {
        TeacherDetailDialog dialog = new TeacherDetailDialog(context, item);
        dialog.show();
    }

    /** 點擊刪除圖標 */
    private void onRemoveClick(JSONObject item, View v) {
        // The teacher is removed only after the confirm button; cancel just closes the dialog.
        StyledDialogBuilder.with(context)
            .setTitle(getString(R.string.notice))
            .setMessageText(String.format("確定將 \"%s\" 設定為離校?", item.optString("teaname")))
            .setConfirmButton("確定", btn -> removeTeacher(item, btn))
            .setCancelButton("取消", null)
            .show();
    }

    /** 執行移除 */
    private void removeTeacher(JSONObject item, View v) {
        // An item without a uuid sends empty text as the id.
        String uuid = item.optString("uuid");
        HumanResourceUtils.deleteTeaFromSchool(appGlobals, uuid, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray dataList, JSONObject response) {
                // Skips the toast and reload if the fragment lost its activity before the reply
                // arrived.
                if (HumanResourceTeacherFragment.this.getActivity() != null) {
                    HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                        // Prefers the server's message field and falls back to the default success
                        // text when the response or the field is missing.
                        String message = response != null ? response.optString("message", "人員離校成功") : "人員離校成功";
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        // 重新載入列表
                        if (selectedPosId != null && !selectedPosId.isEmpty()) {
                            loadTeachers(selectedPosId);
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                if (HumanResourceTeacherFragment.this.getActivity() != null) {
                    HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    // ====================================================================
    // 篩選邏輯
    // ====================================================================

    /**
     * 依關鍵字篩選教師
     * 搜尋範圍：教師姓名、所有職位名稱
     */
    private void filterTeachers(String keyword) {
        // A null or blank keyword shows everything; a fresh list is passed, so the adapter is not
        // handed the same list object that loadTeachers clears.
        if (keyword == null || keyword.trim().isEmpty()) {
            teacherAdapter.setData(new ArrayList<>(teacherItems));
            return;
        }

        // Matching is a case-insensitive substring test. For example, keyword " Ab " becomes "ab"
        // and matches a teacher named "Abel" or one holding a position "Lab staff".
        String lowerKeyword = keyword.toLowerCase().trim();
        List<JSONObject> filtered = new ArrayList<>();

        for (JSONObject teacher : teacherItems) {
            boolean match = false;

            // 1. 搜尋教師姓名
            String teaName = teacher.optString("teaname").toLowerCase();
            if (teaName.contains(lowerKeyword)) {
                match = true;
            }

            // 2. 搜尋所有職位名稱
            if (!match) {
                // Positions are searched only when the name did not match, and the loop stops at
                // the first matching position.
                JSONArray positions = teacher.optJSONArray("schpositions");
                if (positions != null) {
                    for (int i = 0; i < positions.length(); i++) {
                        JSONObject pos = positions.optJSONObject(i);
                        if (pos != null) {
                            String posName = pos.optString("posName").toLowerCase();
                            if (posName.contains(lowerKeyword)) {
                                match = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (match) {
                filtered.add(teacher);
            }
        }

        // Keeps the order of teacherItems; no matches shows an empty list.
        teacherAdapter.setData(filtered);
    }

    private void bindViews(View view) {
        deptLayout  = view.findViewById(R.id.layout_select_dept);
        deptText    = view.findViewById(R.id.tv_dept);
        posLayout   = view.findViewById(R.id.layout_select_pos);
        posText     = view.findViewById(R.id.tv_pos);
        searchInput = view.findViewById(R.id.et_search);
        addLayout   = view.findViewById(R.id.layout_add_teacher);
        teacherList = view.findViewById(R.id.recyclerView);

        // 套用卡片式樣
        HumanResourceUtils.applyCardStyle(context, deptLayout, posLayout, searchInput);
        // addLayout（+）套用漸層背景
        HumanResourceUtils.setGradientBackground(context, addLayout, 5);
        addLayout.setVisibility(View.VISIBLE);
    }

    private void onDeptSelectClick(View v) {
        // The department list stays empty until loadDepts succeeds, so an early tap only shows a
        // toast.
        if (deptArray.length() == 0) {
            Toast.makeText(context, "無處室資料", Toast.LENGTH_SHORT).show();
            return;
        }
        StyledDialogBuilder.with(context)
            .setTitle("選擇處室")
            .setJsonChoices(deptArray, "deptName", (dialog, which, selected) -> {
                String deptName = selected.optString("deptName");
                String selectedDeptId = selected.optString("deptId");
                deptText.setText(deptName);
                // Resets the position side before loading, so the old department's positions
                // cannot be picked and its teachers are not shown while the new ones load.
                posText.setText("選擇職務"); // 重設 POS
                posArray = new JSONArray();
                selectedPosId = "";
                // On success, loadPositions selects the first position and loads its teachers,
                // refilling the list cleared below.
                loadPositions(selectedDeptId);
                // 清空教師列表
                teacherItems.clear();
                teacherAdapter.setData(new ArrayList<>());
            })
            .showChoiceDialog();
    }

    private void onPosSelectClick(View v) {
        if (posArray.length() == 0) {
            Toast.makeText(context, "無職務資料，請先選擇處室", Toast.LENGTH_SHORT).show();
            return;
        }
        StyledDialogBuilder.with(context)
            .setTitle("選擇職務")
            .setJsonChoices(posArray, "posName", (dialog, which, selected) -> {
                String posName = selected.optString("posName");
                String posId = selected.optString("posId");
                posText.setText(posName);
                // Stored before loading, so the add, edit and remove callbacks reload this
                // position.
                selectedPosId = posId;

                // 查詢該職務的人員
                loadTeachers(posId);
            })
            .showChoiceDialog();
    }

    private void loadDepts() {
        HumanResourceUtils.getDeptList(appGlobals, schoolConfig, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray deptArr, JSONObject message) {
                // Stored before the activity check, so the picker data is updated even when the UI
                // step is skipped.
                deptArray = deptArr;
                if (HumanResourceTeacherFragment.this.getActivity() == null) return;
                HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                    // With no departments, nothing is selected and the position and teacher steps
                    // never start.
                    if (deptArray.length() > 0) {
                        JSONObject firstDept = deptArray.optJSONObject(0);
                        if (firstDept != null) {
                            deptText.setText(firstDept.optString("deptName"));
                            // 自動查詢該處室的職位
                            loadPositions(firstDept.optString("deptId"));
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                if (HumanResourceTeacherFragment.this.getActivity() == null) return;
                HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void loadPositions(String deptId) {
        HumanResourceUtils.getPositionList(appGlobals, schoolConfig, deptId, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray posArr, JSONObject message) {
                // Replaces the array that onDeptSelectClick emptied; an empty result keeps the
                // position picker blocked.
                posArray = posArr;
                if (HumanResourceTeacherFragment.this.getActivity() == null) return;
                HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                    if (posArray.length() > 0) {
                        JSONObject firstPos = posArray.optJSONObject(0);
                        if (firstPos != null) {
                            posText.setText(firstPos.optString("posName"));
                            // Picking the first position also sets selectedPosId, which turns on
                            // the reloads after add, edit and remove.
                            selectedPosId = firstPos.optString("posId");
                            // 自動查詢該職位的教師
                            loadTeachers(selectedPosId);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                if (HumanResourceTeacherFragment.this.getActivity() == null) return;
                HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 載入教師列表 (依職位)
     */
    private void loadTeachers(String posId) {
        HumanResourceUtils.getTeaPosModuleList(appGlobals, posId, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray teachers, JSONObject message) {
                // Rebuilds the cache from scratch, dropping entries that are not objects, before
                // filterTeachers reads it.
                teacherItems.clear();
                for (int i = 0; i < teachers.length(); i++) {
                    JSONObject teacher = teachers.optJSONObject(i);
                    if (teacher != null) {
                        teacherItems.add(teacher);
                    }
                }
                if (HumanResourceTeacherFragment.this.getActivity() == null) return;
                // Applies the current search text again, so a reload keeps the user's filter.
                HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> filterTeachers(searchInput.getText().toString()));
            }

            @Override
            public void onError(String errorMessage) {
                if (HumanResourceTeacherFragment.this.getActivity() == null) return;
                HumanResourceTeacherFragment.this.getActivity().runOnUiThread(() -> {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // Fragment Lifecycle
    // ====================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the fragment's lifetime; every toast and dialog uses this context.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_human_resource_teacher, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The globals and the current user are fetched before any request, since loadDepts and
        // loadPositions send them.
        appGlobals = AppGlobals.getInstance();
        schoolConfig = AccountManager.getInstance().getCurrentUser();

        // Order matters: views first, then listeners on those views, then the adapter that
        // filterTeachers writes to.
        bindViews(view);
        setListeners();
        setupAdapter();

        // 取得該校處室列表
        loadDepts();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reloads the departments, which resets the selection to the
        // first department and its first position once the replies arrive.
        if (!hidden) {
            loadDepts();
        }
    }
}
