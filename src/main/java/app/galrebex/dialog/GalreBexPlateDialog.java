/*
 * Shows a dialog for adding or editing a permanently allowed vehicle plate, passing the trimmed
 * plate number and name to a PlateConfirmListener. The constructor decides the mode, stores the
 * prefill values, sizes the window, then calls initViews. initViews styles the views, limits plate
 * input to upper-case letters and digits, sets the title by mode, fills the fields in edit mode
 * and wires the buttons. Confirm is refused silently while the plate number is empty; the name may
 * be empty.
 */
package app.galrebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 永久通行車輛對話框
 * 支援新增模式與編輯模式，以 isEditMode 旗標切換標題與資料回填。
 * 只要 plateNo 為空就不允許送出
 * 車牌號碼輸入自動轉大寫，只允許英文字母與數字（自動過濾其他字元）。
 */
public class GalreBexPlateDialog extends Dialog {
    private final Context context;
    private final AppGlobals settings;
    private final PlateConfirmListener listener;
    /**
     * Fixed at construction; it chooses the title text and whether the fields are prefilled.
     */
    private final boolean isEditMode;

    // 編輯模式：回填用的車牌號碼與車牌名稱
    private final String plateNo;
    private final String plateName;

    /**
     * @param originalPlateNo   原始車牌號碼，非空時為編輯模式
     * @param plateNo           車牌號碼（編輯時回填）
     * @param plateName         車牌名稱（編輯時回填）
     */
    public GalreBexPlateDialog(Context context, String originalPlateNo, String plateNo, String plateName, PlateConfirmListener listener) {
        super(context);

        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.listener = listener;
        // Edit mode depends only on originalPlateNo: null or "" means add mode, and "ABC123" means
        // edit mode. That value is not stored or used anywhere else.
        this.isEditMode = originalPlateNo != null && !originalPlateNo.isEmpty();
        this.plateNo = plateNo;
        this.plateName = plateName;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_galrebex_plate, null);
        setContentView(view);
        setCancelable(true);

        android.view.Window window = getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            // 90% of the reported screen width, rounded (1080 px gives 972). Height wraps the
            // content.
            params.width = Math.round(settings.getScreenWidth() * 0.9f);
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        initViews(view);
    }

    /**
     * 初始化 PlateDialog 的所有 UI 元件。
     * 只要 plateNo 為空就不允許送出。
     */
    private void initViews(View view) {
        // layout 根容器
        LinearLayout layoutDialog = view.findViewById(R.id.layout_dialog);
        ConstraintLayout layoutTitle = view.findViewById(R.id.layout_title);
        // 標題文字（新增/編輯模式動態切換）
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView imgClose = view.findViewById(R.id.img_close);
        // 車牌號碼欄位：限英數、自動大寫
        EditText etPlateNo = view.findViewById(R.id.et_plate_no);
        // 車牌名稱欄位
        EditText etPlateName = view.findViewById(R.id.et_plate_name);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvCancel = view.findViewById(R.id.tv_cancel);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvConfirm = view.findViewById(R.id.tv_confirm);

        ViewStyler styler = ViewStyler.with(context);
        float borderRadius = styler.getDimen(R.dimen.margin);
        styler.backgroundColor("#FFFFFF").cornerRadius(borderRadius).applyTo(layoutDialog);
        ViewStyler.with(context).backgroundColor("#007BA1").cornerRadii(borderRadius, borderRadius, 0, 0).applyTo(layoutTitle);
        ViewStyler.with(context).cornerRadius(borderRadius).paddingAll(8).stroke(1, "#DCDCDC").applyTo(new View[]{etPlateNo, etPlateName});
        ViewStyler.with(context).backgroundColor("#888888").cornerRadius(borderRadius).padding(8, 8, 4, 4).applyTo(tvCancel);
        ViewStyler.with(context).backgroundColor("#007BA1").cornerRadius(borderRadius).padding(8, 8, 4, 4).applyTo(tvConfirm);
        tvCancel.setTextColor(Color.WHITE);
        tvConfirm.setTextColor(Color.WHITE);

        // 車牌號碼 inputType：純文字，全部大寫
        etPlateNo.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // 車牌號碼自動大寫 + 只允許 A-Z / 0-9（a-z 轉大寫，其他字元濾掉）
        etPlateNo.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rebuilds the inserted text one character at a time. Only the range from start to
                // end of source is checked; text already in the field is left as it is.
                StringBuilder sb = new StringBuilder(end - start);
                boolean changed = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                        sb.append(c);
                    } else if (c >= 'a' && c <= 'z') {
                        // Subtracting 32 turns an ASCII lower-case letter into its upper-case
                        // form: 'a' (97) becomes 'A' (65).
                        sb.append((char) (c - 32));
                        changed = true;
                    } else {
                        // Any other character, including spaces, hyphens and non-ASCII letters, is
                        // dropped. For example, typing "ab-1" gives "AB1".
                        changed = true;
                    }
                }
                // Returning null tells Android to accept the input unchanged. The rebuilt string
                // is returned only when a character was converted or dropped, which avoids
                // replacing text that was already valid.
                return changed ? sb.toString() : null;
            }
        }});

        // 依模式設定標題與預填資料
        tvTitle.setText(isEditMode ? "編輯永久通行車輛" : "新增永久通行車輛");
        // Prefill happens only in edit mode, and only for non-null values. Prefilled text also
        // passes through the filter above, so a stored "abc" shows as "ABC".
        if (isEditMode) {
            if (plateNo != null) etPlateNo.setText(plateNo);
            if (plateName != null) etPlateName.setText(plateName);
        }

        imgClose.setOnClickListener(this::onCloseClick);
        tvCancel.setOnClickListener(this::onCancelClick);
        tvConfirm.setOnClickListener(v -> onConfirmClick(etPlateNo, etPlateName, v));
    }

    private void onCloseClick(View view) { dismiss(); }

    private void onCancelClick(View view) { dismiss(); }

    /**
     * 確認按鈕點擊事件
     * 驗證：車牌號碼不能為空
     *
     * @param etPlateNo   車牌號碼輸入框
     * @param etPlateName 車牌名稱輸入框
     * @param view        觸發視圖
     */
    private void onConfirmClick(EditText etPlateNo, EditText etPlateName, View view) {
        // Both values are trimmed; the name is passed on even if it is empty.
        String plateNo = etPlateNo.getText().toString().trim();
        String plateName = etPlateName.getText().toString().trim();
        // An empty plate number keeps the dialog open with no listener call.
        if (plateNo.isEmpty()) {
            return;
        }
        // The listener receives the trimmed values before the dialog dismisses.
        listener.onConfirm(plateNo, plateName);
        dismiss();
    }

    /**
     * 確認回呼介面
     */
    public interface PlateConfirmListener {
        /**
         * @param plateNo   車牌號碼
         * @param plateName 車牌名稱
         */
        void onConfirm(String plateNo, String plateName);
    }
}
