/*
 * Shows, for one program passed in as the progId and progName extras, which staff hold each of
 * four permission levels, and lets the user add people or edit a member's level.
 * HumanResourceUtils.getPosPeoModuleAuth returns a flat array of records, each with a progAuth
 * code. parseAuthData splits that array into four { title, members } section objects for codes 1
 * to 4 and counts every record whose code is non-empty and not 0. The sections feed a
 * RecyclerAdapter whose rows render members as chips in a FlexboxLayout. Both dialogs end by
 * calling loadAuthData, so every change rebuilds the whole list from the server.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import api.client.ApiRequest;

import app.classedit.ModuleAuthDialog;
import app.classedit.TeacherAddModuleDialog;

import app.core.AppGlobals;

import app.core2.AccountManager;

import app.hr.HumanResourceUtils;

import app.ui.ViewStyler;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import user.UserInfo;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HumanResourceModuleAuthActivity extends BaseActivity {
    private AppGlobals appGlobals;
    private UserInfo user;
    private AlleTextView tvModuleName;
    private AlleTextView tvTotalCount;
    private LinearLayout btnAddPerson;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    /**
     * Read from the intent in onCreate before initData. progId keys the server query and both
     * dialogs; progName is shown in the header and the bar title.
     */
    private String progId;
    private String progName;

    /**
     * 依 progAuth 篩選成員，組成 { title, members } section 物件
     */
    private JSONObject buildSection(String title, String targetProgAuth, JSONArray allProgAuth) throws JSONException {
        JSONObject section = new JSONObject();
        section.put("title", title);

        JSONArray filtered = new JSONArray();
        // Keeps matching records in their original order. Each call matches a single code, so a
        // record lands in at most one section. For example, codes 1, 3, 1 give two members for "1"
        // and one for "3".
        for (int i = 0; i < allProgAuth.length(); i++) {
            JSONObject item = allProgAuth.optJSONObject(i);
            // targetProgAuth is the receiver. A record without progAuth yields "" from optString
            // and matches no section.
            if (targetProgAuth.equals(item.optString("progAuth"))) {
                filtered.put(item);
            }
        }
        section.put("members", filtered);
        return section;
    }


    private void initData() {
        appGlobals = AppGlobals.getInstance();
        user = AccountManager.getInstance().getCurrentUser();

        // bindViews must run first because the next three steps use the views it finds. The
        // adapter must exist before loadAuthData can deliver sections to showSections.
        bindViews();
        setupNavigationBar();
        setupAddButton();
        setupRecyclerView();
        loadAuthData();
    }

    private void bindViews() {
        tvModuleName = findViewById(R.id.tv_module_name);
        tvTotalCount = findViewById(R.id.tv_total_count);
        btnAddPerson = findViewById(R.id.btn_add_person);
        recyclerView = findViewById(R.id.recyclerView);

        tvModuleName.setText(progName);

        HumanResourceUtils.setGradientBackground(this, btnAddPerson, 5);

        //tv_total_count 圓角 10、#007BA1 外框線 1
        ViewStyler.with(this)
                .cornerRadius(10f)
                .stroke(1f, "#007BA1")
                .applyTo(tvTotalCount);
    }

    private void loadAuthData() {
        // Results arrive in the callback. The error path posts its toast through runOnUiThread
        // rather than assuming the callback runs on the main thread.
        HumanResourceUtils.getPosPeoModuleAuth(
                appGlobals,
                user.getSchoolNo(),
                progId,
                new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray dataArray, JSONObject fullJson) {
                        parseAuthData(dataArray);
                    }

                    @Override
                    public void onError(String message) {
                        runOnUiThread(() -> Toast.makeText(HumanResourceModuleAuthActivity.this, message, Toast.LENGTH_SHORT).show());
                    }
                }
        );
    }

    private void parseAuthData(JSONArray allProgAuth) {
        List<JSONObject> sections = new ArrayList<>();
        // Counted apart from the sections: any non-empty code other than 0 counts, so a code
        // outside 1 to 4 raises the total without appearing in any section. For example, codes 1,
        // 3, 0 and empty give a total of 2 and sections of size 1, 0, 1, 0.
        int visible = 0;
        try {
            sections.add(buildSection("瀏覽權", "1", allProgAuth));
            sections.add(buildSection("進階瀏覽權", "2", allProgAuth));
            sections.add(buildSection("編輯權", "3", allProgAuth));
            sections.add(buildSection("管理權", "4", allProgAuth));

            for (int i = 0; i < allProgAuth.length(); i++) {
                JSONObject item = allProgAuth.optJSONObject(i);
                String auth = item.optString("progAuth");
                if (!"0".equals(auth) && !auth.isEmpty()) {
                    visible++;
                }
            }

            // Copied into an effectively final local so the lambda can capture it.
            int total = visible;
            // The count label and adapter are updated only on the UI thread.
            runOnUiThread(() -> showSections(total, sections));

        } catch (Exception e) {
            // On any failure while building, the trace is printed and the screen keeps its
            // previous contents.
            e.printStackTrace();
        }
    }

    private void showSections(int visible, List<JSONObject> sections) {
        tvTotalCount.setText(visible + "人");
        // Replaces the adapter data with the four sections. Empty sections still get a row, which
        // shows the empty hint.
        adapter.setData(sections);
    }

    private void setupAddButton() {
        btnAddPerson.setOnClickListener(this::onAddPersonClick);
    }

    private void onAddPersonClick(View view) {
        // The dialog's result data is ignored. Success only posts a toast and a full reload to the
        // UI thread.
        TeacherAddModuleDialog dialog = new TeacherAddModuleDialog(this, progId, data -> {
            runOnUiThread(this::onSaveSuccess);
        });
        dialog.show();
    }

    private void onSaveSuccess() {
        Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
        loadAuthData();
    }

    private void setupNavigationBar() {
        NavigationBar navigation = NavigationBar.newInstance();
        View.OnClickListener backClick = this::onBackClick;
        navigation.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backClick));
        navigation.setTitle("人員權限管理-" + progName);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace works whether or not the top container already holds a bar.
        transaction.replace(R.id.modeltopLayout, navigation);
        transaction.commitAllowingStateLoss();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void setupRecyclerView() {
        // Every row uses the section layout and is filled by bindSection with one section object.
        adapter = new RecyclerAdapter(this, R.layout.item_human_resource_module_auth_section, this::bindSection);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindSection(ItemHolder holder, JSONObject data, int position) {
        AlleTextView tvTitle = (AlleTextView) holder.getView(R.id.tv_section_title);
        AlleTextView tvCount = (AlleTextView) holder.getView(R.id.tv_section_count);
        FlexboxLayout flexbox = (FlexboxLayout) holder.getView(R.id.flexboxLayout);
        AlleTextView tvEmpty = (AlleTextView) holder.getView(R.id.tv_empty);

        // 1. 設定標題文字
        String title = data.optString("title");
        tvTitle.setText(title);

        // 2. 取得 members 陣列及人數
        JSONArray members = data.optJSONArray("members");
        // A missing members array counts as zero and takes the empty-hint branch below.
        int cnt = members != null ? members.length() : 0;
        tvCount.setText(cnt + "人");

        // 3. 設定人數標籤樣式：藍色描邊淺色底圓角
        ViewStyler.with(this)
                .backgroundColor("#F4FCFF")
                .cornerRadius(10f)
                .stroke(1f, "#007BA1")
                .applyTo(tvCount);

        // 4. 有成員時動態加入成員 Chip，否則顯示空白提示
        if (cnt > 0) {
            tvEmpty.setVisibility(View.GONE);
            flexbox.setVisibility(View.VISIBLE);
            // Reached only when cnt > 0, so members is non-null here.
            addMemberChips(flexbox, members);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            flexbox.setVisibility(View.GONE);
        }
    }

    /**
     * 動態生成成員 Chip
     */
    private void addMemberChips(FlexboxLayout flexbox, JSONArray members) {
        // RecyclerView reuses row holders, so chips left from another section are cleared before
        // this section's chips are added.
        flexbox.removeAllViews();

        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            // Non-object entries are skipped, so fewer chips can appear than the count shown in
            // the header.
            if (member == null) continue;

            AlleTextView chip = new AlleTextView(this);

            //teaName為null要顯示posName
            String teaName = member.optString("teaName");
            String posName = member.optString("posName");

            // 顯示 "姓名(職稱)" 格式 and teaName 為 null 顯示 posName
            String chipText;
            // optString yields the text "null" for a JSON null. That value and an empty name both
            // fall back to the job title alone; otherwise the chip reads name(title), so A and B
            // give "A(B)".
            if (!"null".equals(teaName) && !teaName.isEmpty()) {
                chipText = String.format("%s(%s)", teaName, posName);
            } else {
                chipText = posName;
            }

            chip.setText(chipText);
            ViewStyler.with(this)
                    .backgroundColor("#EFF6FE")
                    .cornerRadius(20f)
                    .applyTo(chip);
            chip.setTextColor(Color.parseColor("#30445E"));
            // Padding and margins are in pixels, while the text size of 12 is in sp. The right and
            // bottom margins space the chips as they wrap.
            chip.setPadding(10, 5, 10, 5);
            chip.setTextSize(12f);

            // 設定 Margins
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 10, 10);
            chip.setLayoutParams(params);

            // 點擊打開 ModuleAuthDialog 編輯權限
            chip.setOnClickListener(v -> onEditMemberClick(member, v));

            // Each chip's click listener captures its own member object, so the dialog opens for
            // the tapped record.
            flexbox.addView(chip);
        }
    }

    /**
     * 點擊成員 Chip，打開 ModuleAuthDialog 編輯權限
     */
    private void onEditMemberClick(JSONObject member, View view) {
        // this::loadAuthData is the dialog's completion callback, so a saved edit reloads every
        // section.
        new ModuleAuthDialog(
                this,
                progId,
                progName,
                member,
                this::loadAuthData
        ).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_resource_module_auth);
        // Extras are read before initData because bindViews and setupNavigationBar show progName
        // and loadAuthData queries by progId.
        progId = getIntent().getStringExtra("progId");
        progName = getIntent().getStringExtra("progName");
        initData();
    }
}
