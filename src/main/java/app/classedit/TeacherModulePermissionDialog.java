/*
 * Shows the module permissions of the subject described by permissionJson, lets each module's
 * level be changed, and can set every module to level 0. On construction reloadAll fetches the
 * per-level counts and the module rows into the adapter; each row's five buttons stand for levels
 * 0 to 4. A level click changes the row JSON in place, restyles its buttons and saves that single
 * row; success refreshes only the counts, and failure reloads the rows from the server.
 * Disable-all asks for confirmation, then sends every row not already at "0" in one request and
 * reloads both lists on success. buildPermissionJson turns a row into a save record for both
 * paths.
 */
package app.classedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;

import app.hr.HumanResourceUtils;

import app.ui.StyledDialogBuilder;

import app.ui.ViewStyler;

import adapter.ItemHolder;

import adapter.RecyclerAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class TeacherModulePermissionDialog extends Dialog {

    private Context context;
    /**
     * Supplies the title and is passed as-is to both load requests.
     */
    private JSONObject permissionJson;

    private AlleTextView titleView;
    private AlleTextView moduleCountBadge;
    private LinearLayout btnDisableAll;

    private AlleTextView statManageView;
    private AlleTextView statEditView;
    private AlleTextView statAdvReadView;
    private AlleTextView statReadView;

    private RecyclerView recyclerView;
    /**
     * Holds the module rows; disableAllModules reads them back through getItems.
     */
    private RecyclerAdapter moduleAdapter;

    private AlleTextView btnClose;

    public TeacherModulePermissionDialog(Context context, JSONObject permissionJson) {
        // bindViews must precede setupRecycler because reloadAll's callbacks write into the stat
        // and badge views.
        super(context);
        this.context = context;
        this.permissionJson = permissionJson;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_teacher_module_permission, null);
        setContentView(view);

        setupWindow();
        bindViews(view);
        setupRecycler();
        bindClicks();
        applyStyles();
    }

    /* =========================
     * Window
     * ========================= */
    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            // The window is sized from AppGlobals values rather than from the layout; height
            // is set here too, unlike in TeacherAddModuleDialog.
            params.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.95);
            params.height = (int) (AppGlobals.getInstance().getScreenHeight() * 0.9);
            window.setAttributes(params);
        }
    }

    /* =========================
     * Bind
     * ========================= */
    private void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_title);
        moduleCountBadge = view.findViewById(R.id.tv_module_count_badge);
        btnDisableAll = view.findViewById(R.id.btn_disable_all);

        statManageView = view.findViewById(R.id.tv_stat_manage);
        statEditView = view.findViewById(R.id.tv_stat_edit);
        statAdvReadView = view.findViewById(R.id.tv_stat_adv_read);
        statReadView = view.findViewById(R.id.tv_stat_read);

        recyclerView = view.findViewById(R.id.recyclerView);
        btnClose = view.findViewById(R.id.btn_close);

        // optString yields an empty title when "name" is absent.
        titleView.setText(permissionJson.optString("name"));
    }

    private void setupRecycler() {

        // The adapter calls bindModuleItem for each row; reloadAll starts only once the recycler
        // has its adapter.
        moduleAdapter = new RecyclerAdapter(
                context,
                R.layout.item_teacher_module_permission,
                this::bindModuleItem
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(moduleAdapter);

        reloadAll();
    }
    private void bindClicks() {
        btnClose.setOnClickListener(this::onCloseClicked);
        btnDisableAll.setOnClickListener(this::onDisableAllClicked);
    }

    /* =========================
     * Bind Item
     * ========================= */
    private void bindModuleItem(ItemHolder it, JSONObject m, int position) {

        TextView name = (AlleTextView) it.getView(R.id.tv_module_name);

        AlleTextView btnNone = (AlleTextView) it.getView(R.id.btn_none);
        AlleTextView btnRead = (AlleTextView) it.getView(R.id.btn_read);
        AlleTextView btnAdvRead = (AlleTextView) it.getView(R.id.btn_adv_read);
        AlleTextView btnEdit = (AlleTextView) it.getView(R.id.btn_edit);
        AlleTextView btnManage = (AlleTextView) it.getView(R.id.btn_manage);

        name.setText(m.optString("progName"));
        updateAuthButtons(m, btnNone, btnRead, btnAdvRead, btnEdit, btnManage);

        // One lambda captures this row's JSON and its five buttons, so onAuthClicked knows which
        // row to change.
        View.OnClickListener click =
                v -> onAuthClicked(
                        m, btnNone, btnRead, btnAdvRead, btnEdit, btnManage, v
                );

        btnNone.setOnClickListener(click);
        btnRead.setOnClickListener(click);
        btnAdvRead.setOnClickListener(click);
        btnEdit.setOnClickListener(click);
        btnManage.setOnClickListener(click);
    }
    /**
     * The varargs order is the level order: the button at index i is selected when progAuth equals
     * i.
     */
    private void updateAuthButtons(
            JSONObject m,
            View... btns
    ) {
        // optInt also parses a string such as "3" (selecting the fourth button); a missing value
        // gives 0, and values outside 0 to 4 leave every button unselected.
        int auth = m.optInt("progAuth", 0);
        for (int i = 0; i < btns.length; i++) {
            styleAuthButton((AlleTextView) btns[i], auth == i);
        }
    }
    /* =========================
     * API
     * ========================= */
    private void reloadAll() {
        // Two independent requests whose callbacks may finish in either order.
        loadModuleCounts();
        loadModules();
    }

    /**
     * Maps each entry's "k" of "1" to "4" to a stat view, showing its "v" label and "c" count;
     * only those keys add to the total, e.g. k=4 c=2, k=1 c=5 and k=9 c=7 give a total of 7.
     */
    private void loadModuleCounts() {

        HumanResourceUtils.getPosModuleTab(
                AppGlobals.getInstance(),
                permissionJson,
                new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray list, JSONObject full) {

                        // A null list leaves all stat views and the badge unchanged.
                        if (list == null) return;

                        int total = 0;

                        for (int i = 0; i < list.length(); i++) {

                            JSONObject item = list.optJSONObject(i);
                            // Entries that are not JSON objects are skipped and not counted.
                            if (item == null) continue;

                            String key = item.optString("k");
                            int count = item.optInt("c", 0);
                            String label = item.optString("v");

                            switch (key) {

                                case "4":
                                    statManageView.setText(
                                            String.format("%s%s個", label, count)
                                    );
                                    break;

                                case "3":
                                    statEditView.setText(
                                            String.format("%s%s個", label, count)
                                    );
                                    break;

                                case "2":
                                    statAdvReadView.setText(
                                            String.format("%s%s個", label, count)
                                    );
                                    break;

                                case "1":
                                    statReadView.setText(
                                            String.format("%s%s個", label, count)
                                    );
                                    break;

                                default:
                                    // unknown keys are not counted
                                    continue;
                            }

                            total += count;
                        }

                        // Written once after the loop, so the badge shows the sum of the four
                        // known levels only.
                        moduleCountBadge.setText("可操作 " + total + " 個模組");
                    }

                    @Override
                    public void onError(String msg) {
                    }
                }
        );
    }
    private void loadModules() {

        HumanResourceUtils.getModuleAuth(
                AppGlobals.getInstance(),
                permissionJson,
                new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray list, JSONObject full) {
                        // On error the current rows stay as they are.
                        moduleAdapter.setData(list);
                    }

                    @Override
                    public void onError(String msg) {
                    }
                }
        );
    }
    /**
     * Sends one record built from m, whose progAuth onAuthClicked has already set to the new
     * level.
     */
    private void savePermission(JSONObject m) {

        try {
            JSONObject body = new JSONObject();
            JSONArray arr = new JSONArray();

            JSONObject obj = buildPermissionJson(
                    m,
                    m.optString("progAuth", "0") // 單一模組 → 使用該模組目前等級
            );

            arr.put(obj);
            body.put("data", arr);

            HumanResourceUtils.saveAllModuleAuth(
                    AppGlobals.getInstance(),
                    body,
                    new ApiRequest.ResultCallback() {

                        @Override
                        public void onSuccess(JSONArray list, JSONObject full) {
                            // Only the counts are refreshed; the row already shows the new level
                            // locally.
                            loadModuleCounts();
                        }

                        @Override
                        public void onError(String msg) {
                            Toast.makeText(context,
                                    "權限儲存失敗：" + msg,
                                    Toast.LENGTH_SHORT).show();

                            // rollback：重新 reload
                            loadModules();
                        }
                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a row into a save record at the given level; authRole is always "sch", and teaid and
     * teabasUuid are added only for authType "2".
     */
    private JSONObject buildPermissionJson(
            JSONObject authRole,
            String level
    ) throws JSONException {

        JSONObject obj = new JSONObject();

        String authType = authRole.optString("authType");

        // The uuid is sent only when the row has that key, otherwise the record goes without it.
        if (authRole.has("moduleAuthSetUuid"))
            obj.put("moduleAuthSetUuid", authRole.optString("moduleAuthSetUuid"));

        obj.put("schno", authRole.optString("schno"));
        obj.put("authType", authType);
        obj.put("progId", authRole.optString("progId"));
        obj.put("progDir", authRole.optString("progDir"));
        obj.put("progAuth", level);

        obj.put("posId", authRole.optString("posId"));
        obj.put("positionUuid", authRole.optString("positionUuid"));
        obj.put("authRole", "sch");

        if ("2".equals(authType)) {
            obj.put("teaid", authRole.optString("teaid"));
            obj.put("teabasUuid", authRole.optString("teabasUuid"));
        }

        return obj;
    }

    /* =========================
     * Disable All
     * ========================= */
    private void showDisableConfirm() {

        StyledDialogBuilder.with(context)
                .setTitle("提示")
                .setMessageText("是否確定要將此人員所有權限更新為「停用」？")
                .setConfirmButton("確定", this::onDisableAllConfirmed)
                .setCancelButton("取消", null)
                .show();
    }

    /**
     * Sends in one request every row whose level is not "0", e.g. rows at 0, 3 and 1 give two
     * records; a null or empty list returns quietly.
     */
    private void disableAllModules() {

        try {
            List<JSONObject> cur = moduleAdapter.getItems();
            if (cur == null || cur.isEmpty()) return;

            JSONArray arr = new JSONArray();

            for (JSONObject m : cur) {
                // A row without progAuth counts as "0" and is skipped.
                if (!"0".equals(m.optString("progAuth", "0"))) {
                    arr.put(buildPermissionJson(m, "0"));
                }
            }

            // Nothing to change, so no request is made.
            if (arr.length() == 0) {
                Toast.makeText(context, "目前權限皆已停用", Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject body = new JSONObject();
            body.put("data", arr);

            HumanResourceUtils.saveAllModuleAuth(
                    AppGlobals.getInstance(),
                    body,
                    new ApiRequest.ResultCallback() {

                        @Override
                        public void onSuccess(JSONArray list, JSONObject full) {

                            Toast.makeText(context, "全部停用成功", Toast.LENGTH_SHORT).show();

                            // Both lists reload because several rows changed on the server while
                            // the local rows were left untouched.
                            reloadAll();
                        }

                        @Override
                        public void onError(String msg) {

                            // No reload is needed here since disable-all never changed the local
                            // rows.
                            Toast.makeText(context, "全部停用失敗：" + msg, Toast.LENGTH_SHORT).show();
                        }
                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* =========================
     * Click
     * ========================= */
    private void onDisableAllClicked(View v) {
        showDisableConfirm();
    }
    private void onCloseClicked(View v) {
        dismiss();
    }
    private void onDisableAllConfirmed(View v) {
        disableAllModules();
    }
    /**
     * Levels are compared as strings "0" to "4"; a view matching none of the buttons leaves
     * newAuth at "0".
     */
    private void onAuthClicked(
            JSONObject m,
            AlleTextView btnNone,
            AlleTextView btnRead,
            AlleTextView btnAdvRead,
            AlleTextView btnEdit,
            AlleTextView btnManage,
            View clicked
    ) {
        try {
            String oldAuth = m.optString("progAuth", "0");
            String newAuth = "0";

            if (clicked == btnNone) newAuth = "0";
            else if (clicked == btnRead) newAuth = "1";
            else if (clicked == btnAdvRead) newAuth = "2";
            else if (clicked == btnEdit) newAuth = "3";
            else if (clicked == btnManage) newAuth = "4";

            // Clicking the current level sends nothing.
            if (newAuth.equals(oldAuth)) return;

            // The row is changed before saving so the buttons show the new level at once, without
            // waiting for the request.
            m.put("progAuth", newAuth);

            updateAuthButtons(m, btnNone, btnRead, btnAdvRead, btnEdit, btnManage);
            savePermission(m);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* =========================
     * Style
     * ========================= */
    private void styleAuthButton(AlleTextView btn, boolean selected) {

        if (selected) {
            ViewStyler.with(context)
                    .cornerRadius(5)
                    .backgroundColor("#007BA1")
                    .applyTo(btn);

            btn.setTextColor(Color.WHITE);

        } else {
            ViewStyler.with(context)
                    .cornerRadius(5)
                    .backgroundColor("#E8EAEB")
                    .applyTo(btn);

            btn.setTextColor(Color.parseColor("#727272"));
        }
    }

    private void applyStyles() {

        // Looked up through the dialog, which works because setContentView ran in the constructor.
        View bg = findViewById(R.id.bgView);

        ViewStyler.with(context)
                .cornerRadius(20)
                .backgroundColor("#FFFFFF")
                .applyTo(bg);

        ViewStyler.with(context)
                .cornerRadius(8)
                .backgroundColor("#AFAFAF")
                .applyTo(btnClose);

        ViewStyler.with(context)
                .cornerRadius(5)
                .stroke(1, "#007BA1")
                .applyTo(moduleCountBadge);

        // One stroke style applied to all four stat views together.
        ViewStyler.with(context)
                .cornerRadius(5)
                .stroke(1, "#0AC4A0")
                .applyTo(new View[]{
                        statManageView,
                        statEditView,
                        statAdvReadView,
                        statReadView
                });
    }
}
