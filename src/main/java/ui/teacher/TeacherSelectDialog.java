/*
 * Shows a nearly full-screen picker that lists contacts grouped under department title rows in a
 * two-column grid, where titles span both columns. Every row is a JSONObject in one shared list.
 * Clicks write an isCheck flag into those objects and then refresh the adapter, and binding reads
 * the flags back to draw check state and per-department counts. Confirm gathers the checked
 * teacher rows, passes them to the callback and closes the dialog, while cancel only closes it.
 * setCheckedTeachers can preset checks before show, which refreshes the list once the dialog is
 * visible.
 */
package ui.teacher;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import user.ContactInfo;

import app.ui.ViewStyler;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.ChildAdapter;
import app.core2.DeptPositionStore;
import app.core2.ContactRepository;

public class TeacherSelectDialog extends Dialog {
    public interface SelectCallback {
        /**
         * Receives the checked teacher row objects themselves, each with isCheck set, not copies;
         * the list is empty when nothing is checked.
         */
        void onSelected(List<JSONObject> selectedTeachers);
    }

    private ConstraintLayout layout;
    private AlleTextView cancelButton;
    private AlleTextView confirmButton;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    private final Context context;
    private final SelectCallback callback;
    /**
     * Raw list of JSONObject rows, each department's title row followed by its teachers. The
     * adapter, bindItem and every click handler share it, and its isCheck flags are the only
     * record of selection.
     */
    private final List teachers;

    public TeacherSelectDialog(Context context, SelectCallback callback) {
        super(context, R.style.MyFullScreenDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_lsnmgt_empty_search_tea, null);
        setContentView(view);

        // Sizes the window to full width and 98% of screen height, shifted down by 2%; on a screen
        // 2000 pixels high that gives height 1960 and y 40.
        Window window = getWindow();
        if (window != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            int heightPixels = displayMetrics.heightPixels;
            int widthPixels = displayMetrics.widthPixels;

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = widthPixels;
            lp.height = (int) ((double)heightPixels * 0.98);
            lp.y = (int) ((double)heightPixels * 0.02);
            window.setAttributes(lp);
        }

        // context must be set before initViews, which passes it to the grid manager and the
        // adapter. initViews must run before setData because it is what creates the adapter.
        this.context = context;
        this.callback = callback;
        initViews(view);
        this.teachers = buildTeacherList();
        this.adapter.setData(teachers);
    }

    /**
     * Sorts contacts by the department id found through DeptPositionStore so that each
     * department's contacts sit together, then emits a title row the first time a department id
     * appears. Contacts in departments B, A, B give the rows A title, A teacher, B title, B
     * teacher, B teacher. The sort reorders the list returned by getContacts in place.
     */
    private List buildTeacherList() {
        List list = new ArrayList();
        Set set = new HashSet();
        List<ContactInfo> contacts = ContactRepository.getInstance().getContacts();
        contacts.sort(Comparator.comparing(contact -> {
            String tchNo = contact.getTeaId();
            String deptGuid = DeptPositionStore.getInstance().findByDeptId(contact.getDeptId()).getDeptId();
            return deptGuid;
        }));

        for (ContactInfo contact : contacts) {
            String tchNo = contact.getTeaId();
            String posName = DeptPositionStore.getInstance().findByDeptId(contact.getDeptId()).getPosName();
            String deptGuid = DeptPositionStore.getInstance().findByDeptId(contact.getDeptId()).getDeptId();
            String deptName = ChildAdapter.getInstance().getDeptName(deptGuid);
            if (set.add(deptGuid)) {
                JSONObject deptJson = new JSONObject();
                try {
                    deptJson.put("isTitle", true);
                    deptJson.put("deptId", deptGuid);
                    deptJson.put("deptName", deptName);
                } catch (Exception ignored) {}
                list.add(deptJson);
            }
            // Teacher rows carry deptId so that department clicks and title counts can match them
            // to their title.
            JSONObject teacherJson = new JSONObject();
            try {
                teacherJson.put("teaid", contact.getTeaId());
                teacherJson.put("teaName", contact.getName());
                teacherJson.put("posName", posName);
                teacherJson.put("deptId", deptGuid);
            } catch (Exception ignored) {}
            list.add(teacherJson);
        }
        return list;
    }

    private void initViews(View view) {
        this.layout = view.findViewById(R.id.layout);
        this.cancelButton = view.findViewById(R.id.tv_cancel);
        this.confirmButton = view.findViewById(R.id.tv_confirm);
        this.recyclerView = view.findViewById(R.id.recycler_view);

        ViewStyler.with(getContext()).backgroundColor("#FFFFFF").cornerRadii(10,10,0,0).applyTo(this.layout);
        this.cancelButton.setOnClickListener(v -> this.onCancelClick(v));
        this.confirmButton.setOnClickListener(v -> this.onConfirmClick(v));

        GridLayoutManager glm = new GridLayoutManager(context, 2);
        // The lookup reads adapter items even though the adapter is assigned only below; this
        // works because spans are queried during layout, after initViews has set the adapter.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                JSONObject item = (JSONObject) TeacherSelectDialog.this.adapter.getItems().get(i);
                // Titles take both columns and teachers one, so teachers appear two per line.
                return item.optBoolean("isTitle", false) ? 2 : 1;
            }
        });

        this.adapter = new RecyclerAdapter(context, R.layout.item_lsnmgt_empty_search_chkbox, (holder, data, position) -> this.bindItem(holder, data, position));
        this.recyclerView.setLayoutManager(glm);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * 點擊確認按鈕，一次性回調被選取的老師
     */
    private void onConfirmClick(View v) {
        // Title rows also gain isCheck when their department is clicked, so they are filtered out
        // here.
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject t : (List<JSONObject>) this.teachers) {
            if (t.optBoolean("isCheck") && !t.optBoolean("isTitle")) {
                selected.add(t);
            }
        }
        this.callback.onSelected(selected);
        dismiss();
    }

    /**
     * 主動通知Adapter，刷新View
     */
    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 點選標題，將標題下的老師全部勾選或取消勾選
     */
    private void onDeptChecked(String deptId, CheckBox checkbox, View v) {
        // Matches every row with this deptId, including the title row, so the title's own flag is
        // stored and its checkbox shows the same state when rebound.
        for (JSONObject t : (List<JSONObject>) this.teachers) {
            String id = t.optString("deptId");
            if (deptId.equals(id)) {
                try {
                    t.put("isCheck", checkbox.isChecked());
                } catch (Exception ignored) {}
            }
        }
        // The refresh is posted so it runs after the click handler returns rather than from inside
        // it.
        this.recyclerView.post(() -> this.notifyAdapter());
    }

    private void notifyAdapterChanged() {
        this.adapter.notifyDataSetChanged();
    }

    private void onTeacherChecked(JSONObject teacher, CheckBox checkbox, View v) {
        try {
            // Only this teacher's flag changes and the title's flag stays as it was, though the
            // title's count is recomputed on refresh.
            teacher.put("isCheck", checkbox.isChecked());
        } catch (Exception ignored) {}
        this.recyclerView.post(() -> this.notifyAdapterChanged());
    }

    /**
     * Binds one row: the checkbox mirrors isCheck, titles show the department name with a count of
     * its checked teachers, and teachers show position and name.
     */
    private void bindItem(ItemHolder holder, JSONObject data, int position) {
        CheckBox chkbox = (CheckBox) holder.getView(R.id.checkbox);
        boolean isTitle = data.optBoolean("isTitle");
        boolean isCheck = data.optBoolean("isCheck");
        String deptId = data.optString("deptId");
        String deptName = data.optString("deptName");
        String teaName = data.optString("teaName");
        String posName = data.optString("posName");
        // setChecked here fires no handler because rows respond only to click listeners, and each
        // bind replaces the listener on the recycled view.
        chkbox.setChecked(isCheck);
        if (isTitle) {
            // Scans the whole list on each title bind; two checked teachers in a department named
            // Math give the label Math (2).
            int checkedCount = 0;
            for (JSONObject t : (List<JSONObject>) this.teachers) {
                if (deptId.equals(t.optString("deptId"))
                        && t.optBoolean("isCheck")
                        && !t.optBoolean("isTitle")) {
                    checkedCount++;
                }
            }
            chkbox.setText(String.format("%s (%s)", deptName, checkedCount));
            chkbox.setTextColor(Color.parseColor("#222222"));
            chkbox.setTypeface(null, Typeface.BOLD);
            chkbox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#3497D5")));
            ViewStyler.with(getContext()).padding(8,8,0,0).applyTo(chkbox);
            chkbox.setOnClickListener(v -> this.onDeptChecked(deptId, chkbox, v));
        } else {
            chkbox.setText(String.format("%s %s", posName, teaName));
            // Checked teachers show white text on a blue background and unchecked ones dark text
            // on grey; isChecked reflects the isCheck value set above.
            chkbox.setTextColor(Color.parseColor(isCheck ? "#FFFFFF" : "#222222"));
            chkbox.setTypeface(null, Typeface.NORMAL);
            chkbox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#E3E3E3")));
            ViewStyler.with(getContext())
                    .backgroundColor(chkbox.isChecked() ? "#3497D5" : "#F1F1F1")
                    .cornerRadius((float) 4)
                    .padding(8,8,0,0).applyTo(chkbox);
            chkbox.setOnClickListener(v -> this.onTeacherChecked(data, chkbox, v));
        }

    }

    /**
     * 設置預選老師
     */
    public TeacherSelectDialog setCheckedTeachers(List list) {
        // Matches by optString("teaid"), which gives "" when the key is absent. Teachers not in the
        // list are unchecked, and titles match only if "" is among the ids.
        Set ids = new HashSet();
        for (JSONObject obj : (List<JSONObject>) list) {
            ids.add(obj.optString("teaid"));
        }
        for (JSONObject t : (List<JSONObject>) this.teachers) {
            boolean isCheck = ids.contains(t.optString("teaid"));
            try {
                t.put("isCheck", isCheck);
            } catch (Exception ignored) {}
        }
        // The same list is passed back to the adapter so the new flags are shown.
        this.adapter.setData(this.teachers);
        return this;
    }

    @Override
    public void show() {
        // Refreshing after show redraws any checks preset through setCheckedTeachers before the
        // dialog appeared.
        super.show();
        this.adapter.notifyDataSetChanged();
    }
}
