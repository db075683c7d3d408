/*
 * Edits contact data for two parents and two emergency contacts as a JSONObject with short keys
 * such as fname, mgsm and s2name. The constructor builds a title-less, transparent window that
 * cannot be cancelled by the user and is 92% of the screen width, then finds the views, styles
 * them and wires the clicks, in that order. fillForm copies a record into the fields and keeps it
 * as formData. collectFormData reads the fields back into a new object, taking uuid, stdid and
 * fallback relation codes from that kept record. Confirm hands the collected data to the listener
 * without closing, while cancel notifies the listener and closes.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 編輯聯絡人資料（父母 + 緊急聯絡人）對話框。
 * <p>
 * 使用方式：
 * <pre>
 * FamilyEditDialog dialog = new FamilyEditDialog(context, new FamilyEditDialog.FamilyEditListener() {
 *     public void onFormSubmitted(JSONObject formData) { }
 * });
 * dialog.fillForm(contactJson);
 * dialog.show();
 * </pre>
 */
public class FamilyEditDialog extends Dialog {

    // -------------------------------------------------------------------------
    // 選項常數
    // -------------------------------------------------------------------------

    private static final String[] parentRelationOptions = {"生父", "養父", "繼父", "生母", "養母", "繼母"};
    /**
     * Job labels go into fwork and mwork as the displayed text itself, with no code conversion. A
     * loaded value outside this list still shows and is sent back unchanged.
     */
    private static final String[] jobOptions = {"商", "工", "農", "公", "教", "軍警", "服務業", "自由業", "家管", "其他"};

    // -------------------------------------------------------------------------
    // Callback 介面（onCancel 為 default）
    // -------------------------------------------------------------------------

    public interface FamilyEditListener {
        /**
         * 表單提交，formData 由 collectFormData() 取得。
         */
        void onFormSubmitted(JSONObject formData);

        /** 使用者按下取消（預設不做任何事）。 */
        default void onCancel() {
        }
    }

    // -------------------------------------------------------------------------
    // 成員變數
    // -------------------------------------------------------------------------

    private final Context context;
    private final FamilyEditListener listener;

    /** 儲存目前正在編輯的表單資料。 */
    private JSONObject formData = new JSONObject();

    // 父母
    private EditText p1NameEdit, p1CompanyEdit, p1PhoneEdit;
    /**
     * The p1 views map to the f* keys and the p2 views to the m* keys, as fillForm and
     * collectFormData show.
     */
    private AlleTextView p1RelationView, p1JobView, p1AppView, p1SuspendView;

    private EditText p2NameEdit, p2CompanyEdit, p2PhoneEdit;
    private AlleTextView p2RelationView, p2JobView, p2AppView, p2SuspendView;

    // 緊急聯絡人
    private EditText g1NameEdit, g1PhoneEdit;
    private AlleTextView g1AppView;

    private EditText g2NameEdit, g2PhoneEdit;
    private AlleTextView g2AppView;

    // 底部按鈕
    private AlleTextView cancelButton, confirmButton;

    // =========================================================================
    // 關係/職業代碼 ↔ 顯示文字對應
    // =========================================================================

    /** 父母一(frelation)關係顯示文字 → 代碼：生父/養父/繼父 為 1/2/3，生母/養母/繼母 為 4/5/6。 */
    private static String relationLabelToCode(String label) {
        // A null or unknown label gives "", which collectFormData treats as "keep the stored
        // code". For example, " 養母 " trims to 養母 and gives "5".
        switch (label == null ? "" : label.trim()) {
            case "生父": return "1";
            case "養父": return "2";
            case "繼父": return "3";
            case "生母": return "4";
            case "養母": return "5";
            case "繼母": return "6";
            default: return "";
        }
    }

    /** 父母一(frelation)關係代碼 → 顯示文字。 */
    private static String relationCodeToLabel(String code) {
        switch (code == null ? "" : code.trim()) {
            case "1": return "生父";
            case "2": return "養父";
            case "3": return "繼父";
            case "4": return "生母";
            case "5": return "養母";
            case "6": return "繼母";
            default: return "";
        }
    }

    /** 父母二(mrelation)關係顯示文字 → 代碼：生母/養母/繼母 為 1/2/3，生父/養父/繼父 為 4/5/6。 */
    private static String secondRelationLabelToCode(String label) {
        // Uses the same six labels as the first slot but numbers mothers first, so the code
        // depends on the slot. Here 生父 gives "4", while relationLabelToCode gives "1".
        switch (label == null ? "" : label.trim()) {
            case "生父": return "4";
            case "養父": return "5";
            case "繼父": return "6";
            case "生母": return "1";
            case "養母": return "2";
            case "繼母": return "3";
            default: return "";
        }
    }

    /** 父母二(mrelation)關係代碼 → 顯示文字。 */
    private static String secondRelationCodeToLabel(String code) {
        // Inverse of secondRelationLabelToCode. An empty or unknown code, such as "7", shows an
        // empty label.
        switch (code == null ? "" : code.trim()) {
            case "1": return "生母";
            case "2": return "養母";
            case "3": return "繼母";
            case "4": return "生父";
            case "5": return "養父";
            case "6": return "繼父";
            default: return "";
        }
    }

    // -------------------------------------------------------------------------
    // 事件處理
    // -------------------------------------------------------------------------

    private void pickP1Relation(View v) {
        // Both parent slots offer all six labels, so either slot may hold a father or mother
        // label. Each slot's own mapping turns the label into that slot's code.
        showOptionPicker("選擇關係", parentRelationOptions, p1RelationView);
    }

    private void pickP2Relation(View v) {
        showOptionPicker("選擇關係", parentRelationOptions, p2RelationView);
    }

    private void pickP1Job(View v) {
        showOptionPicker("選擇職業", jobOptions, p1JobView);
    }

    private void pickP2Job(View v) {
        showOptionPicker("選擇職業", jobOptions, p2JobView);
    }

    /**
     * The listener is optional, and the default onCancel does nothing.
     */
    private void onCancelClicked(View v) {
        if (listener != null) listener.onCancel();
        dismiss();
    }

    /**
     * Only reports the data; the dialog stays open unless the listener or caller calls dismiss.
     */
    private void onConfirmClicked(View v) {
        if (listener != null) listener.onFormSubmitted(collectFormData());
    }

    // -------------------------------------------------------------------------
    // 樣式
    // -------------------------------------------------------------------------

    private void styleViews() {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(8)
                .applyTo(findViewById(R.id.layout_root));

        for (View v : new View[]{p1NameEdit, p1CompanyEdit, p1PhoneEdit,
                p2NameEdit, p2CompanyEdit, p2PhoneEdit,
                g1NameEdit, g1PhoneEdit, g2NameEdit, g2PhoneEdit}) {
            ViewStyler.with(context)
                    .backgroundColor("#FFFFFF").cornerRadius(3)
                    .stroke(1, "#DDDDDD")
                    .applyTo(v);
        }

        for (View v : new View[]{p1RelationView, p1JobView, p2RelationView, p2JobView}) {
            ViewStyler.with(context)
                    .backgroundColor("#FFFFFF").cornerRadius(3)
                    .stroke(1, "#BEBEBE")
                    .applyTo(v);
        }

        ViewStyler.with(context)
                .backgroundColors("#AFAFAF", "#9F9F9F")
                .cornerRadius(50)
                .applyTo(cancelButton);

        ViewStyler.with(context)
                .backgroundColors("#007BA1", "#209BC1")
                .cornerRadius(50)
                .applyTo(confirmButton);
    }

    // -------------------------------------------------------------------------
    // View 初始化
    // -------------------------------------------------------------------------

    private void initViews() {
        // 父母一
        p1NameEdit = findViewById(R.id.et_p1_name);
        p1CompanyEdit = findViewById(R.id.et_p1_company);
        p1PhoneEdit = findViewById(R.id.et_p1_phone);
        p1RelationView = findViewById(R.id.tv_p1_relation);
        p1JobView = findViewById(R.id.tv_p1_job);
        p1AppView = findViewById(R.id.tv_p1_app);
        p1SuspendView = findViewById(R.id.tv_p1_suspend);

        // 父母二
        p2NameEdit = findViewById(R.id.et_p2_name);
        p2CompanyEdit = findViewById(R.id.et_p2_company);
        p2PhoneEdit = findViewById(R.id.et_p2_phone);
        p2RelationView = findViewById(R.id.tv_p2_relation);
        p2JobView = findViewById(R.id.tv_p2_job);
        p2AppView = findViewById(R.id.tv_p2_app);
        p2SuspendView = findViewById(R.id.tv_p2_suspend);

        // 緊急聯絡人一
        g1NameEdit = findViewById(R.id.et_g1_name);
        g1PhoneEdit = findViewById(R.id.et_g1_phone);
        g1AppView = findViewById(R.id.tv_g1_app);

        // 緊急聯絡人二
        g2NameEdit = findViewById(R.id.et_g2_name);
        g2PhoneEdit = findViewById(R.id.et_g2_phone);
        g2AppView = findViewById(R.id.tv_g2_app);

        // 按鈕
        cancelButton = findViewById(R.id.tv_cancel);
        confirmButton = findViewById(R.id.tv_confirm);
    }

    private void setClickListeners() {
        p1RelationView.setOnClickListener(this::pickP1Relation);
        p2RelationView.setOnClickListener(this::pickP2Relation);
        p1JobView.setOnClickListener(this::pickP1Job);
        p2JobView.setOnClickListener(this::pickP2Job);

        cancelButton.setOnClickListener(this::onCancelClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    // -------------------------------------------------------------------------
    // 選項選單
    // -------------------------------------------------------------------------

    /**
     * 顯示選項對話框，選取後將 target TextView 的文字設為選取值。
     *
     * @param title   對話框標題
     * @param options 選項字串陣列
     * @param target  選取後要更新的 TextView
     */
    private void showOptionPicker(String title, String[] options, AlleTextView target) {
        // Each option is wrapped as {"name": option} because the choice dialog takes a JSONArray
        // plus the key to display. The same "name" key is read back in the selection callback.
        JSONArray choices = new JSONArray();
        for (String opt : options) {
            try {
                choices.put(new JSONObject().put("name", opt));
            } catch (Exception ignored) {
            }
        }
        StyledDialogBuilder.with(context)
                .setTitle(title)
                .setJsonChoices(choices, "name", (dlg, which, json) -> {
                    // The picker only changes the view's text. Nothing reaches formData;
                    // collectFormData later reads the views directly.
                    target.setText(json.optString("name"));
                })
                .showChoiceDialog();
    }

    // -------------------------------------------------------------------------
    // 資料讀寫
    // -------------------------------------------------------------------------

    private static String textOf(EditText et) {
        // The value is trimmed, so a field holding only spaces is sent as "".
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    /**
     * 收集目前對話框中所有欄位的值，回傳 JSONObject。
     */
    public JSONObject collectFormData() {
        JSONObject data = new JSONObject();
        // Any JSON exception is logged, and the partly filled object is still returned, so the
        // result is never null.
        try {
            // 原樣保留非編輯欄位
            data.put("uuid", formData.optString("uuid"));
            // uuid and stdid have no input fields; they come from the record last passed to
            // fillForm.
            data.put("stdid", formData.optString("stdid"));

            // 父母一
            data.put("fname", textOf(p1NameEdit));
            data.put("fltd", textOf(p1CompanyEdit));
            // Job views are not EditText, so they skip textOf but are trimmed the same way.
            data.put("fwork", p1JobView.getText().toString().trim());
            data.put("fgsm", textOf(p1PhoneEdit));
            String fRelationCode = relationLabelToCode(p1RelationView.getText().toString());
            // Falls back to the stored code when the label maps to nothing. For example, an empty
            // relation view keeps a loaded frelation of "3" instead of sending "".
            data.put("frelation", fRelationCode.isEmpty() ? formData.optString("frelation") : fRelationCode);

            // 父母二
            data.put("mname", textOf(p2NameEdit));
            data.put("mltd", textOf(p2CompanyEdit));
            data.put("mwork", p2JobView.getText().toString().trim());
            data.put("mgsm", textOf(p2PhoneEdit));
            String mRelationCode = secondRelationLabelToCode(p2RelationView.getText().toString());
            // Applies the same fallback with the second-slot mapping, so picking 生父 here sends
            // mrelation "4".
            data.put("mrelation", mRelationCode.isEmpty() ? formData.optString("mrelation") : mRelationCode);

            // 緊急聯絡人
            data.put("sname", textOf(g1NameEdit));
            data.put("sgsm", textOf(g1PhoneEdit));
            data.put("s2name", textOf(g2NameEdit));
            data.put("s2gsm", textOf(g2PhoneEdit));
        } catch (Exception e) {
            AppLog.error("FamilyEditDialog", "getFormData", e);
        }
        return data;
    }

    /**
     * 以 contactInfo JSONObject 填入對話框所有欄位。
     * <p>
     * 若 {@code contactInfo} 為 null，則以空資料重置（{@code fillForm(null)} 可清空表單）。
     */
    public void fillForm(JSONObject contactInfo) {
        if (contactInfo == null) contactInfo = new JSONObject();
        // The given object itself is kept, not a copy, so collectFormData later reads uuid, stdid
        // and the relation fallbacks from it.
        formData = contactInfo;

        // 父母一
        p1NameEdit.setText(formData.optString("fname"));
        p1CompanyEdit.setText(formData.optString("fltd"));
        p1JobView.setText(formData.optString("fwork"));
        p1PhoneEdit.setText(formData.optString("fgsm"));
        p1RelationView.setText(relationCodeToLabel(formData.optString("frelation")));
        // The app marker shows only when fapp is exactly "1", and the suspend marker only when
        // fproperty is exactly "2". Missing keys hide both markers.
        p1AppView.setVisibility("1".equals(formData.optString("fapp")) ? View.VISIBLE : View.GONE);
        p1SuspendView.setVisibility("2".equals(formData.optString("fproperty")) ? View.VISIBLE : View.GONE);

        // 父母二
        p2NameEdit.setText(formData.optString("mname"));
        p2CompanyEdit.setText(formData.optString("mltd"));
        p2JobView.setText(formData.optString("mwork"));
        p2PhoneEdit.setText(formData.optString("mgsm"));
        // A stored mrelation "1" displays as 生母 here, whereas a frelation "1" displays as 生父.
        p2RelationView.setText(secondRelationCodeToLabel(formData.optString("mrelation")));
        p2AppView.setVisibility("1".equals(formData.optString("mapp")) ? View.VISIBLE : View.GONE);
        p2SuspendView.setVisibility("2".equals(formData.optString("mproperty")) ? View.VISIBLE : View.GONE);

        // 緊急聯絡人一
        g1NameEdit.setText(formData.optString("sname"));
        g1PhoneEdit.setText(formData.optString("sgsm"));
        g1AppView.setVisibility("1".equals(formData.optString("sapp")) ? View.VISIBLE : View.GONE);

        // 緊急聯絡人二
        g2NameEdit.setText(formData.optString("s2name"));
        g2PhoneEdit.setText(formData.optString("s2gsm"));
        g2AppView.setVisibility("1".equals(formData.optString("s2app")) ? View.VISIBLE : View.GONE);
    }

    public FamilyEditDialog(Context context, FamilyEditListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_std_edit_family);
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            // The transparent window background lets the rounded white layout_root background set
            // in styleViews show its corners.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.92);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // initViews must run first because styleViews and setClickListeners use the fields it
        // fills. fillForm also writes to those views, so it can only be called after construction.
        initViews();
        styleViews();
        setClickListeners();
    }

}
