/*
 * Collects a new position for one department: the user picks a representative entry from the
 * department's position list and types a title, and the pair is saved to the server. The
 * constructor inflates the layout, then runs window sizing, view binding, text filling, listener
 * wiring and styling. View binding must come before the later steps, because they use those
 * fields. positionData starts null and is set only by a choice from the list. Saving is refused
 * until it is set and the trimmed title is non-empty. A successful save notifies the listener and
 * then dismisses; failures show a toast and keep the dialog open.
 */
package app.classedit;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core2.AccountManager;

import api.client.ApiRequest;

import app.hr.HumanResourceUtils;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.core.AppGlobals;
import app.core.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class PositionAddDialog extends Dialog {

    /**
     * Called once after the server accepts the new position, just before the dialog closes.
     */
    public interface PositionAddListener {
        void onAdded();
    }

    private Context context;
    private String deptId;
    private String deptName;
    private PositionAddListener listener;

    private AppGlobals appGlobals;
    /**
     * Signed-in user, taken once at construction; it supplies the school number and is passed to
     * the list request.
     */
    private UserInfo session;
    /**
     * Entry chosen from the representative-name list. It is null until a choice is made, and most
     * request fields are copied from it.
     */
    private JSONObject positionData;

    // Views
    private LinearLayout bgLayout, deptLayout, aliasLayout;
    private AlleTextView tvDialogTitle, tvDept, tvAlias, btnCancel, btnAction;
    private EditText posNameInput;

    public PositionAddDialog(Context context, String deptId, String deptName, PositionAddListener listener) {
        super(context);
        this.context = context;
        this.deptId = deptId;
        this.deptName = deptName;
        this.listener = listener;
        appGlobals = AppGlobals.getInstance();
        session = AccountManager.getInstance().getCurrentUser();

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_position_add, null);
        setContentView(view);

        setupWindow();
        initView(view);
        fillTexts();
        setupListeners();
        setupBackground();
    }

    private void initView(View view) {
        bgLayout = view.findViewById(R.id.bgView);
        tvDialogTitle = view.findViewById(R.id.tv_dialog_title);
        deptLayout = view.findViewById(R.id.layout_dept);
        tvDept = view.findViewById(R.id.tv_dept);
        aliasLayout = view.findViewById(R.id.layout_alias);
        tvAlias = view.findViewById(R.id.tv_alias);
        posNameInput = view.findViewById(R.id.et_pos_name);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnAction = view.findViewById(R.id.btn_action);

        HumanResourceUtils.applyCardStyle(context, aliasLayout, posNameInput);
    }

    private void setupListeners() {
        btnCancel.setOnClickListener(this::onCancelClicked);

        aliasLayout.setOnClickListener(this::onAliasClicked);

        btnAction.setOnClickListener(this::onSaveClicked);
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Only the width is changed, to 90% of the screen width from AppGlobals.
            lp.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.9);
            window.setAttributes(lp);
        }
    }

    private void setupBackground() {
        ViewStyler.with(context).cornerRadius(20.0F).backgroundColor("#FFFFFF").applyTo(bgLayout);

        // 取消按鈕：灰色背景
        HumanResourceUtils.setGrayBackground(context, btnCancel, 8);
        // 新增按鈕：漸層背景
        HumanResourceUtils.setGradientBackground(context, btnAction, 8);
    }

    private void fillTexts() {
        tvDialogTitle.setText("新增職別");
        btnAction.setText("新增");
        // Title and action text are fixed; only the department label comes from the caller.
        tvDept.setText(deptName);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onAliasClicked(View view) {
        // Each tap fetches the list again for this department before showing the choices; nothing
        // is cached.
        HumanResourceUtils.getPositionList(appGlobals, session, deptId, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                StyledDialogBuilder.with(context)
                        .setTitle("選擇代表名稱")
                        .setJsonTextChoices(jsonArray, (dialog, which, choice) -> {
                            // Replaces any earlier choice. The label shows posstr, or posName when
                            // posstr is empty or missing; for example, posstr "" and posName
                            // "Teacher" shows "Teacher".
                            positionData = choice;
                            String posstr = choice.optString("posstr");
                            String displayText = posstr.isEmpty() ? choice.optString("posName") : posstr;
                            tvAlias.setText(displayText);
                        })
                        .showChoiceDialog();
            }

            @Override
            public void onError(String err_msg) {
                // On failure any earlier choice stays in effect and can still be saved.
                android.widget.Toast.makeText(context, "取得代表名稱失敗: " + err_msg, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onSaveClicked(View view) {
        // Checks run in order, so with no choice made the missing-title message never appears,
        // even if the input is empty.
        if (positionData == null) {
            android.widget.Toast.makeText(context, "請選擇代表名稱", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimming makes a title of only spaces count as empty.
        String posName = posNameInput.getText().toString().trim();
        if (posName.isEmpty()) {
            android.widget.Toast.makeText(context, "請輸入職稱", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        submitPosition(posName);
    }

    private void submitPosition(String posName) {
        try {
            JSONObject postArg = new JSONObject();
            postArg.put("schno", session.getSchoolNo());
            // deptId comes from the chosen entry when it has one; otherwise the dialog's own
            // deptId is used.
            postArg.put("deptId", positionData.optString("deptId", deptId));
            postArg.put("mdeptUuid", positionData.optString("mdeptUuid"));
            postArg.put("posId", positionData.optString("posId"));
            // The chosen entry's posstr key is sent under the name posStr.
            postArg.put("posStr", positionData.optString("posstr"));
            postArg.put("posPhone", positionData.optString("posPhone"));
            postArg.put("deptManager", positionData.optString("deptManager"));
            postArg.put("updUserName", positionData.optString("updUserName"));
            postArg.put("posName", posName);
            // New positions are always sent with status "1".
            postArg.put("status", "1");

            HumanResourceUtils.savePosition(appGlobals, postArg, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                    // The listener is notified before dismiss, while the dialog is still showing.
                    if (listener != null) listener.onAdded();
                    dismiss();
                }

                @Override
                public void onError(String err_msg) {
                    android.widget.Toast.makeText(context, "新增失敗: " + err_msg, android.widget.Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            // Any exception while building the payload or starting the request is only logged, and
            // no message reaches the user.
            AppLog.error("PositionAddDialog", e.toString());
        }
    }
}
