/*
 * Offers two labelled choices and passes the matching code to the listener. LABELS and CODES are
 * parallel arrays, so the tapped index selects the same position in both and their order must stay
 * in step.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 使用說明：選擇要看愛心餐（"loveMeal"）或鮮乳卡（"milkCard"）的說明，代碼交給 listener。
 */
public class ModuleChooserDialog {
    private static final String[] LABELS = {"愛心餐", "鮮乳卡"};
    private static final String[] CODES = {"loveMeal", "milkCard"};

    public interface OnSelectListener {
        void onSelected(String moduleCode);
    }

    private final Context context;
    private final OnSelectListener listener;

    public ModuleChooserDialog(Context context, OnSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("使用說明")
                .setItems(LABELS, (dialog, which) -> {
                    // The chooser is dismissed before the listener runs.
                    dialog.dismiss();
                    listener.onSelected(CODES[which]);
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
