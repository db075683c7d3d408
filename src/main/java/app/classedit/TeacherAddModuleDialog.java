/*
 * Collects a department, a position, a teacher and an access level, then posts one new
 * module-permission record for the given progId. The pickers cascade: choosing a department clears
 * the position and teacher and starts loadPositions, and choosing a position clears the teacher
 * and starts loadTeachers. Each list starts empty and is replaced when its request succeeds, so a
 * picker opens only after its data has arrived. The selected ids, the selected teacher row and
 * authLevel are shared between the click handlers and saveModule, which reads them to build the
 * payload. On success the listener is told and the dialog closes; on failure a toast appears and
 * the dialog stays open for another try.
 */
package app.classedit;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import app.hr.HumanResourceUtils;

import app.ui.StyledDialogBuilder;

import app.ui.ViewStyler;

import app.apipath.ApiPaths;

import app.core2.AccountManager;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class TeacherAddModuleDialog extends Dialog {

    /**
     * Callback fired after a successful save; the only call site in this dialog passes null as the
     * argument.
     */
    public interface SaveListener {
        void onSaved(JSONObject perm);
    }

    private Context context;
    /**
     * Module identifier copied unchanged into the saved record.
     */
    private String progId;
    private SaveListener saveListener;
    /**
     * Supplies the base URL and access token for requests; schoolInfo supplies the school number
     * written into the record.
     */
    private AppGlobals session;
    private UserInfo schoolInfo;

    /* ================= View ================= */
    private LinearLayout layoutBg, layoutDept, layoutPos, layoutTeacher;
    private AlleTextView tvDept, tvPos, tvTeacher;
    private AlleTextView btnCancel, btnAction;
    private AlleTextView btnAuth0, btnAuth1, btnAuth2, btnAuth3, btnAuth4;

    /* ================= Data ================= */
    private JSONArray deptList = new JSONArray();
    private JSONArray posList = new JSONArray();
    private JSONArray teacherList = new JSONArray();

    /**
     * Empty string means nothing is chosen; onSaveClicked blocks saving while selectedTeaid is
     * empty.
     */
    private String selectedDeptId = "";
    private String selectedPosId = "";
    private String selectedTeaid = "";
    /**
     * Full row of the chosen teacher, whose positionUuid and teabasUuid go into the payload; reset
     * to null whenever the department or position changes.
     */
    private JSONObject selectedTeacher;

    private int authLevel = -1; // -1 = 未選

    /* ================= Init ================= */

    public TeacherAddModuleDialog(
            Context context,
            String progId,
            SaveListener listener
    ) {
        // Call order matters: bindViews must run before refreshButtons, bindClicks and applyStyles
        // because they dereference the bound view fields, and loadDepts runs last.
        super(context);
        this.context = context;
        this.progId = progId;
        this.saveListener = listener;

        this.session = AppGlobals.getInstance();
        this.schoolInfo = AccountManager.getInstance().getCurrentUser();

        // The field is declared at the end of the class, which Java allows; it is created here so
        // it exists before any save.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("處理中...");
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_teacher_add_module, null);
        setContentView(v);


        setupWindow();
        bindViews(v);
        refreshButtons();
        bindClicks();
        applyStyles();
        loadDepts();
    }

    /* =========================
     * Window
     * ========================= */
    private void setupWindow() {
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams p = w.getAttributes();
            // Width is 95% of the screen width held in AppGlobals, truncated to int (a 1080 px
            // screen gives 1026); height is left to the layout.
            p.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.95);
            w.setAttributes(p);
        }
    }

    private void bindViews(View v) {
        layoutBg = v.findViewById(R.id.bgView);

        layoutDept = v.findViewById(R.id.layout_dept);
        tvDept = v.findViewById(R.id.tv_dept);

        layoutPos = v.findViewById(R.id.layout_pos);
        tvPos = v.findViewById(R.id.tv_pos);

        layoutTeacher = v.findViewById(R.id.layout_teacher);
        tvTeacher = v.findViewById(R.id.tv_teacher);

        btnAuth0 = v.findViewById(R.id.btn_auth_0);
        btnAuth1 = v.findViewById(R.id.btn_auth_1);
        btnAuth2 = v.findViewById(R.id.btn_auth_2);
        btnAuth3 = v.findViewById(R.id.btn_auth_3);
        btnAuth4 = v.findViewById(R.id.btn_auth_4);

        btnCancel = v.findViewById(R.id.btn_cancel);
        btnAction = v.findViewById(R.id.btn_action);

        HumanResourceUtils.applyCardStyle(context, layoutDept, layoutPos, layoutTeacher);
    }
    /* =========================
     * Bind Click
     * ========================= */
    private void bindClicks() {
        btnCancel.setOnClickListener(this::onCancelClicked);

        layoutDept.setOnClickListener(this::onDeptClicked);
        layoutPos.setOnClickListener(this::onPosClicked);
        layoutTeacher.setOnClickListener(this::onTeacherClicked);

        // One shared listener; onAuthClicked tells the five buttons apart by object identity.
        View.OnClickListener authClick = this::onAuthClicked;
        btnAuth0.setOnClickListener(authClick);
        btnAuth1.setOnClickListener(authClick);
        btnAuth2.setOnClickListener(authClick);
        btnAuth3.setOnClickListener(authClick);
        btnAuth4.setOnClickListener(authClick);

        btnAction.setOnClickListener(this::onSaveClicked);
    }

    /* =========================
     * Auth UI
     * ========================= */
    private void refreshButtons() {
        // At construction authLevel is -1, so all five buttons are drawn unselected.
        updateAuthButtons();
    }
    /**
     * Button N is selected only when authLevel equals N, so at most one is highlighted and none
     * while the level is -1.
     */
    private void updateAuthButtons() {
        styleAuthButton(btnAuth0, authLevel == 0);
        styleAuthButton(btnAuth1, authLevel == 1);
        styleAuthButton(btnAuth2, authLevel == 2);
        styleAuthButton(btnAuth3, authLevel == 3);
        styleAuthButton(btnAuth4, authLevel == 4);
    }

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

    /* =========================
     * Style
     * ========================= */
    private void applyStyles() {
        ViewStyler.with(context)
                .cornerRadius(20)
                .backgroundColor("#FFFFFF")
                .applyTo(layoutBg);

        HumanResourceUtils.setGrayBackground(context, btnCancel, 8);
        HumanResourceUtils.setGradientBackground(context, btnAction, 8);

    }
    /* =========================
     * API
     * ========================= */
    private void loadDepts() {

        // Only stores the result; onError leaves deptList empty, so onDeptClicked then does
        // nothing.
        HumanResourceUtils.getDeptList(
                session,
                schoolInfo,
                new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray list, JSONObject full) {
                        deptList = list;
                    }

                    @Override
                    public void onError(String msg) {
                    }
                }
        );
    }
    /**
     * Stores the positions for deptId; on error posList stays empty and the position picker shows
     * its hint toast.
     */
    private void loadPositions(String deptId) {

        HumanResourceUtils.getPositionList(
                session,
                schoolInfo,
                deptId,
                new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray list, JSONObject full) {

                        posList = list;
                    }

                    @Override
                    public void onError(String msg) {
                    }
                }
        );
    }
    /**
     * Requests the teachers for posId, sending posId in the JSON payload of a request run with
     * method "GET".
     */
    private void loadTeachers(String posId) {
        String base = session.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/r/get_tea_pos_module_list");
        String token = session.getAccessToken();
        try {
            JSONObject body = new JSONObject();
            body.put("posId", posId);
            new ApiRequest(base, apiPath)
                    .setPayload(body)
                    .setAccessToken(token)
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray list, JSONObject full) {
                            teacherList = list;
                            // Called with the same "teaname" key the teacher picker uses to label
                            // its items.
                            HumanResourceUtils.putTextFromField(teacherList, "teaname");

                        }
                        @Override
                        public void onError(String msg) {
                        }
                    });

        } catch (Exception e) {
            // Failures while building the request are only logged under the class tag; teacherList
            // stays empty.
            AppLog.error("TeacherAddModuleDialog", e.toString());
        }
    }
    /**
     * Builds a one-element "data" array; authType "2" with teaid and teabasUuid is the same record
     * shape that TeacherModulePermissionDialog.buildPermissionJson produces for type "2".
     */
    private void saveModule() {

        try {

            JSONObject body = new JSONObject();
            JSONArray arr = new JSONArray();

            JSONObject one = new JSONObject();

            one.put("moduleAuthSetUuid", null); // 新增用 null
            one.put("schno", schoolInfo.getSchoolNo());
            one.put("authType", "2");
            one.put("progId", progId);
            one.put("progDir", "");
            // The level is sent as a string, e.g. authLevel 3 becomes "3".
            one.put("progAuth", String.valueOf(authLevel));

            one.put("posId", selectedPosId);
            // selectedTeacher is non-null here because selectedTeaid can only become non-empty in
            // onTeacherSelected, which sets both fields together.
            one.put("positionUuid", selectedTeacher.optString("positionUuid"));
            one.put("authRole", "sch");

            one.put("teaid", selectedTeaid);
            one.put("teabasUuid", selectedTeacher.optString("teabasUuid"));

            arr.put(one);
            body.put("data", arr);

            // Shown before the request and dismissed in both callbacks.
            progressDialog.show();

            HumanResourceUtils.saveAllModuleAuth(
                    session,
                    body,
                    new ApiRequest.ResultCallback() {

                        @Override
                        public void onSuccess(JSONArray list, JSONObject full) {
                            progressDialog.dismiss();
                            // The listener is optional and is notified before the dialog closes.
                            if (saveListener != null) saveListener.onSaved(null);
                            dismiss();
                        }

                        @Override
                        public void onError(String msg) {
                            progressDialog.dismiss();
                            // The dialog stays open with its selections intact, so the user can
                            // press save again.
                            Toast.makeText(context,
                                    "權限儲存失敗：" + msg,
                                    Toast.LENGTH_SHORT).show();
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
    private void onCancelClicked(View v) {
        dismiss();
    }
    /**
     * Checks run in order: with neither a person nor a level chosen, only the person toast is
     * shown.
     */
    private void onSaveClicked(View v) {

        if (selectedTeaid.isEmpty()) {
            Toast.makeText(context, "請選擇人員", Toast.LENGTH_SHORT).show();
            return;
        }

        if (authLevel == -1) {
            Toast.makeText(context, "請選擇權限", Toast.LENGTH_SHORT).show();
            return;
        }

        saveModule();
    }
    private void onDeptClicked(View v) {

        // Silently ignored while departments are still loading or after their request failed.
        if (deptList.length() == 0) return;

        StyledDialogBuilder.with(context)
                .setTitle("選擇處室")
                .setJsonChoices(deptList, "deptName",
                        this::onDeptSelected)
                .showChoiceDialog();
    }
    /**
     * Clears every downstream choice so a position or teacher from the previous department cannot
     * be saved with the new one.
     */
    private void onDeptSelected(DialogInterface dialog, int which, JSONObject item) {

        selectedDeptId = item.optString("deptId");
        tvDept.setText(item.optString("deptName"));

        selectedPosId = "";
        tvPos.setText("選擇職務");

        // Emptied at once so the position picker stays blocked until this department's positions
        // arrive.
        posList = new JSONArray();

        selectedTeaid = "";
        tvTeacher.setText("選擇人員");

        teacherList = new JSONArray();

        selectedTeacher = null;

        loadPositions(selectedDeptId);
    }
    private void onPosClicked(View v) {

        // The same toast appears while positions are loading or when the department has none.
        if (posList.length() == 0) {
            Toast.makeText(context, "請先選擇處室", Toast.LENGTH_SHORT).show();
            return;
        }

        StyledDialogBuilder.with(context)
                .setTitle("選擇職務")
                .setJsonChoices(posList, "posName",
                        this::onPosSelected)
                .showChoiceDialog();
    }
    /**
     * Clears the teacher choice and list before loading the teachers for the new position.
     */
    private void onPosSelected(DialogInterface dialog, int which, JSONObject item) {

        selectedPosId = item.optString("posId");
        tvPos.setText(item.optString("posName"));

        selectedTeaid = "";
        tvTeacher.setText("選擇人員");

        teacherList = new JSONArray();

        selectedTeacher = null;

        loadTeachers(selectedPosId);
    }
    private void onTeacherClicked(View v) {

        // Also shown while the teacher request is pending or after it failed.
        if (teacherList.length() == 0) {
            Toast.makeText(context, "請先選擇職務", Toast.LENGTH_SHORT).show();
            return;
        }

        StyledDialogBuilder.with(context)
                .setTitle("選擇人員")
                .setJsonChoices(teacherList, "teaname",
                        this::onTeacherSelected)
                .showChoiceDialog();
    }
    private void onTeacherSelected(DialogInterface dialog, int which, JSONObject item) {

        // Keeps the whole row because saveModule needs its uuid fields as well as the id.
        selectedTeacher = item;

        selectedTeaid = item.optString("teaid");

        tvTeacher.setText(item.optString("teaname"));
    }
    private void onAuthClicked(View v) {

        // Any other view leaves authLevel unchanged; pressing the already selected button keeps it
        // selected, with no toggle back to -1.
        if (v == btnAuth0) authLevel = 0;
        else if (v == btnAuth1) authLevel = 1;
        else if (v == btnAuth2) authLevel = 2;
        else if (v == btnAuth3) authLevel = 3;
        else if (v == btnAuth4) authLevel = 4;

        updateAuthButtons();
    }
    private ProgressDialog progressDialog;
}
