/*
 * Edits a copy of the list filter. newInstance keeps the current Msgpush2ListParam in a field, and
 * onCreateView fills the spinners from MsgpushContextHolder's categories and extra categories,
 * then fills the date fields and the pending box from that param. The apply button builds a fresh
 * param: only tab and keyword are copied over unchanged, and every other field comes from the
 * controls. The result reaches the caller only through the listener set with setOnApplyListener,
 * and the dialog dismisses itself whether or not a listener is set.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.PublishStatus;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ListParam;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 公告列表的篩選：分類、等級、日期區間（yyyyMMdd）與只看待審核；套用時回傳新的 Msgpush2ListParam（保留分頁籤與關鍵字）。
 */
public class Msgpush2FilterDialog extends DialogFragment {
    public interface OnApplyListener {
        void onApply(Msgpush2ListParam param);
    }

    private Msgpush2ListParam current = new Msgpush2ListParam();
    private OnApplyListener onApplyListener;

    public static Msgpush2FilterDialog newInstance(Msgpush2ListParam param) {
        Msgpush2FilterDialog dialog = new Msgpush2FilterDialog();
        // A null param keeps the fresh default created with the field.
        if (param != null) dialog.current = param;
        return dialog;
    }

    public void setOnApplyListener(OnApplyListener listener) {
        this.onApplyListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_msgpush2_filter, container, false);
        // Only Msgpush2CategoryEntity items are kept, so spinner positions line up with these
        // lists.
        final List<Msgpush2CategoryEntity> categories = entities(MsgpushContextHolder.getInstance().getCategories());
        final List<Msgpush2CategoryEntity> levels = entities(MsgpushContextHolder.getInstance().getExtraCategories());
        final Spinner categorySpinner = root.findViewById(R.id.spinner_filter_category);
        final Spinner levelSpinner = root.findViewById(R.id.spinner_filter_level);
        final EditText dateFromEdit = root.findViewById(R.id.et_filter_date_from);
        final EditText dateToEdit = root.findViewById(R.id.et_filter_date_to);
        final CheckBox pendingCheck = root.findViewById(R.id.cb_filter_pending);
        bindOptions(categorySpinner, categories, current.getCategory(), "全部分類");
        bindOptions(levelSpinner, levels, current.getLevel(), "全部等級");
        dateFromEdit.setText(current.getDateFrom());
        dateToEdit.setText(current.getDateTo());
        // The box is checked only when the current approval status is PENDING.
        pendingCheck.setChecked(current.getApprovalStatus() == PublishStatus.PENDING);

        // Clear only resets the controls; nothing reaches the listener until apply is pressed.
        root.findViewById(R.id.tv_filter_clear).setOnClickListener(v -> {
            categorySpinner.setSelection(0);
            levelSpinner.setSelection(0);
            dateFromEdit.setText("");
            dateToEdit.setText("");
            pendingCheck.setChecked(false);
        });
        root.findViewById(R.id.tv_filter_apply).setOnClickListener(v -> {
            // The checkbox maps to PENDING or NONE, so any other approval status in the current
            // param becomes NONE.
            Msgpush2ListParam param = new Msgpush2ListParam(current.getTab(),
                    pendingCheck.isChecked() ? PublishStatus.PENDING : PublishStatus.NONE);
            param.setKeyword(current.getKeyword());
            param.setCategory(selectedUuid(categorySpinner, categories));
            param.setLevel(selectedUuid(levelSpinner, levels));
            // The date text is trimmed, and a blank field gives an empty string.
            param.setDateFrom(dateFromEdit.getText().toString().trim());
            param.setDateTo(dateToEdit.getText().toString().trim());
            if (onApplyListener != null) onApplyListener.onApply(param);
            dismiss();
        });
        return root;
    }

    private static List<Msgpush2CategoryEntity> entities(List list) {
        List<Msgpush2CategoryEntity> result = new ArrayList<>();
        // The list must be non-null; items of any other type are dropped.
        for (Object item : list) {
            if (item instanceof Msgpush2CategoryEntity) result.add((Msgpush2CategoryEntity) item);
        }
        return result;
    }

    /**
     * Spinner index 0 is the "all" label and index i + 1 is option i.
     */
    private void bindOptions(Spinner spinner, List<Msgpush2CategoryEntity> options, String selectedUuid, String all) {
        List<String> names = new ArrayList<>();
        names.add(all);
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            names.add(options.get(i).getName());
            // Example: a selected uuid equal to option 1's gives position 2. No match, or a null
            // uuid, keeps position 0, and if uuids repeat, the last match is selected.
            if (options.get(i).getUuid() != null && options.get(i).getUuid().equals(selectedUuid)) selected = i + 1;
        }
        spinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selected);
    }

    private static String selectedUuid(Spinner spinner, List<Msgpush2CategoryEntity> options) {
        int position = spinner.getSelectedItemPosition();
        // Position 0 (all) or -1 (nothing selected) yields an empty string; position 2 yields
        // option 1's uuid.
        return position <= 0 ? "" : options.get(position - 1).getUuid();
    }
}
