/*
 * Shows one module's permission level for a position, optionally tied to a teacher, as five
 * buttons, and saves a newly chosen level to the server. The constructor inflates the layout, then
 * sizes the window, binds the views and fills the title, styles them, wires clicks and highlights
 * the current level. That order matters because the later steps use the views bound by initView. A
 * tap maps its button to a level string "0" to "4". Only when that differs from moduleData's
 * progAuth does saveAuth post one record, and only after the server accepts is moduleData updated,
 * the highlight redrawn and the listener told.
 */
package app.classedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import api.client.ApiRequest;

import app.hr.HumanResourceUtils;

import app.ui.ViewStyler;

import app.core.AppGlobals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * ModuleAuthDialog - 個別模組權限編輯對話框
 *
 * 五段式權限設定：無權限(0) / 瀏覽(1) / 進階瀏覽(2) / 編修(3) / 管理(4)
 */
public class ModuleAuthDialog extends Dialog {

    /**
     * Called once for each successful save; the dialog itself stays open afterwards.
     */
    public interface ModuleAuthListener {
        void onSaved();
    }

    private Context context;
    private String progId;
    private String progName;
    /**
     * Record for this module and position, read for the title, the current level and the request
     * fields. After a save its progAuth is overwritten in place, so any caller holding the same
     * object sees the new value.
     */
    private JSONObject moduleData;
    private ModuleAuthListener listener;

    // Title
    private AlleTextView tvDisplayName;
    private AlleTextView tvProgName;

    // Close
    private AlleTextView btnClose;

    // 五按鈕
    private AlleTextView btnNone, btnRead, btnAdvRead, btnEdit, btnManage;

    public ModuleAuthDialog(Context context, String progId, String progName,
                            JSONObject moduleData, ModuleAuthListener listener) {
        super(context);
        this.context = context;
        this.progId = progId;
        this.progName = progName;
        this.moduleData = moduleData;
        this.listener = listener;

        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_teacher_module_auth, null);
        setContentView(view);

        setupWindow();
        initView(view);
        setupStyle();
        bindEvents();
        updateSelection();
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Only the width is changed, set to 90% of the screen width from AppGlobals; for
            // example, a 1080 px screen gives 972.
            lp.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.9);
            window.setAttributes(lp);
        }
    }

    private void initView(View v) {
        tvDisplayName = v.findViewById(R.id.tv_display_name);
        tvProgName = v.findViewById(R.id.tv_prog_name);

        btnClose = v.findViewById(R.id.btn_close);
        btnNone = v.findViewById(R.id.btn_none);
        btnRead = v.findViewById(R.id.btn_read);
        btnAdvRead = v.findViewById(R.id.btn_adv_read);
        btnEdit = v.findViewById(R.id.btn_edit);
        btnManage = v.findViewById(R.id.btn_manage);

        // Set texts
        String teaName = moduleData.optString("teaName");
        String posName = moduleData.optString("posName");
        String displayName;
        // A missing teaName gives an empty string, and a JSON null can come back as the text
        // "null"; both show the position name alone. Otherwise teaName A and posName B show as
        // "A(B)".
        if (!"null".equals(teaName) && !teaName.isEmpty()) {
            displayName = String.format("%s(%s)", teaName, posName);
        } else {
            displayName = posName;
        }
        tvDisplayName.setText(displayName);
        tvProgName.setText(progName);

    }

    private void setupStyle() {
        View bgView = findViewById(R.id.bgView);
        ViewStyler.with(context).cornerRadius(20.0F).backgroundColor("#FFFFFF").applyTo(bgView);
        ViewStyler.with(context).cornerRadius(8.0F).backgroundColor("#D9D9D9").applyTo(btnClose);
    }

    /**
     * Restyles one level button as selected (blue fill, white text) or unselected (light gray
     * fill, gray text). Both branches set the shape, so a button can switch either way.
     */
    private void highlightSelectedButton(AlleTextView selected, boolean isSelected) {
        if (isSelected) {
            ViewStyler.with(context).cornerRadius(5.0F).backgroundColor("#007BA1").applyTo(selected);
            selected.setTextColor(Color.WHITE);
        } else {
            ViewStyler.with(context).cornerRadius(5.0F).backgroundColor("#E8EAEB").applyTo(selected);
            selected.setTextColor(Color.parseColor("#727272"));
        }
    }

    private void bindEvents() {
        View.OnClickListener authClick = v -> {
            // Starts at "0", so a view matching none of the five buttons is treated as level 0.
            String authVal = "0";
            if (v == btnNone) authVal = "0";
            else if (v == btnRead) authVal = "1";
            else if (v == btnAdvRead) authVal = "2";
            else if (v == btnEdit) authVal = "3";
            else if (v == btnManage) authVal = "4";

            // Read without a default, so an absent progAuth gives "". Choosing "0" then still
            // sends a save, even though updateSelection shows "0" as selected.
            String currentAuth = moduleData.optString("progAuth");
            if (authVal.equals(currentAuth)) {
                return; // No change, skip
            }

            saveAuth(authVal);
        };

        btnNone.setOnClickListener(authClick);
        btnRead.setOnClickListener(authClick);
        btnAdvRead.setOnClickListener(authClick);
        btnEdit.setOnClickListener(authClick);
        btnManage.setOnClickListener(authClick);

        // Closing only dismisses; nothing is saved or reported to the listener.
        btnClose.setOnClickListener(v -> dismiss());
    }

    private void updateSelection() {
        // Exactly one button is highlighted when progAuth is "0" to "4", and an absent value
        // counts as "0". Any other value, for example "5", leaves all five unselected.
        String progAuth = moduleData.optString("progAuth", "0");
        highlightSelectedButton(btnNone, "0".equals(progAuth));
        highlightSelectedButton(btnRead, "1".equals(progAuth));
        highlightSelectedButton(btnAdvRead, "2".equals(progAuth));
        highlightSelectedButton(btnEdit, "3".equals(progAuth));
        highlightSelectedButton(btnManage, "4".equals(progAuth));
    }

    private void saveAuth(String authValue) {
        try {
            JSONObject postData = new JSONObject();
            JSONArray dataArray = new JSONArray();

            JSONObject moduleObj = new JSONObject();

            // An absent authType is sent as "2", which also adds the teacher identifiers below.
            String authType = moduleData.optString("authType", "2");

            // moduleAuthSetUuid: include if present
            if (moduleData.has("moduleAuthSetUuid")) {
                moduleObj.put("moduleAuthSetUuid", moduleData.optString("moduleAuthSetUuid"));
            }

            // Required fields
            moduleObj.put("schno", moduleData.optString("schno"));
            moduleObj.put("authType", authType);
            moduleObj.put("progId", progId);
            moduleObj.put("progDir", moduleData.optString("progDir"));
            moduleObj.put("progAuth", authValue);
            moduleObj.put("posId", moduleData.optString("posId"));
            moduleObj.put("positionUuid", moduleData.optString("positionUuid"));
            // authRole is always sent as "sch", whatever moduleData holds.
            moduleObj.put("authRole", "sch");

            // Conditional: authType=2 adds teaid/teabasUuid
            if ("2".equals(authType)) {
                moduleObj.put("teaid", moduleData.optString("teaid"));
                moduleObj.put("teabasUuid", moduleData.optString("teabasUuid"));
            }

            // The request carries a one-element data array, for example
            // {"data":[{...,"progAuth":"3"}]}.
            dataArray.put(moduleObj);
            postData.put("data", dataArray);

            HumanResourceUtils.saveAllModuleAuth(AppGlobals.getInstance(), postData, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                    try {
                        // Local state changes only after the server accepts, so a failed save
                        // leaves the previous highlight in place.
                        moduleData.put("progAuth", authValue);
                        updateSelection();

                        if (listener != null) {
                            listener.onSaved();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String err_msg) {
                    // On failure the message is shown while moduleData, the highlight and the
                    // listener are left untouched; the user can tap again.
                    Toast.makeText(context, "儲存失敗：" + err_msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            // If building the payload throws, no request is sent and only a stack trace is
            // printed.
            e.printStackTrace();
        }
    }

}
