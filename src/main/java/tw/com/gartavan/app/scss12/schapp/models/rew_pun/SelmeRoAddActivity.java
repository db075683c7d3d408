/*
 * Collects award or punishment entries for a batch of students and submits them in one request. On
 * each resume it refreshes the reason and basis lists into ApiCache. While no student is picked,
 * it also loads the student list and opens the picker, whose result becomes one JSON record per
 * student, held in selectedList (the adapter's rows) and in selectedMap keyed by stdId. Each bound
 * row writes its type, counts, reason and basis back into its record through listeners and
 * TextWatchers, and the binding flag silences them while saved values are restored. Confirm checks
 * every row, posts the records from selectedMap with the chosen date, and closes the screen on a
 * success reply.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.date.DateTools;
import app.date.FastDatePicker;

import app.selmero.BasisDialog;
import app.selmero.ReasonDialog;
import app.selmero.SelmeRoSelectStudentDialog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.StudentInfo;
import user.UserInfo;

import base.BaseActivity;

import cache.ApiCache;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Every log call uses tag, which is not declared here and so comes from BaseActivity or one of its
 * ancestors.
 */
public class SelmeRoAddActivity extends BaseActivity {

    private AppGlobals appGlobals;
    private UserInfo userInfo;
    /**
     * Created lazily by showLoading and shared by every request. onConfirmClick shows it directly,
     * relying on the loads started in onResume to have created it first.
     */
    private ProgressDialog progressDialog;

    private LinearLayout linearDate;
    private LinearLayout linearAction;
    private AlleTextView tvNotice;
    private AlleTextView tvDate;
    private AlleTextView tvSelectStudent;
    private AlleTextView tvCancel;
    private AlleTextView tvConfirm;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    /**
     * The rows handed to the adapter. loadSelectedStudents builds them in numeric stdId order, and
     * removeStudent rebuilds them in selectedMap's iteration order.
     */
    private List selectedList = new ArrayList<>();
    /**
     * Maps stdId to that student's record. loadSelectedStudents puts the same JSONObject here and
     * in selectedList, and the TextWatchers and buildTableArray both work through this map.
     */
    private Map selectedMap = new HashMap<>();
    private JSONArray reasonList = new JSONArray();
    private JSONArray reasonCache = new JSONArray();
    private JSONArray basisList = new JSONArray();
    private JSONArray basisCache = new JSONArray();
    /**
     * True only while bindItem restores text or radio state. The TextWatchers and the radio
     * listener check it, so restoring a row neither rewrites its counts nor clears them.
     */
    private boolean binding = false;

    /**
     * Starts as DateTools.currentTimestamp(8) and holds the yyyyMMdd form after a pick. It is sent
     * as mDay on submit.
     */
    private String selectedDate = "";

    /**
     * selectedDate must be set before bindViews, which formats it into tvDate. bindViews must also
     * run before styling, listeners and the recycler, because those steps dereference the bound
     * views.
     */
    private void initData() {
        this.appGlobals = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance().getCurrentUser();
        this.selectedDate = DateTools.currentTimestamp(8);
        this.setupToolbar();
        this.bindViews();
        this.styleViews();
        this.setClickListeners();
        this.setupRecycler();
    }

    private void bindViews() {
        this.linearDate = findViewById(R.id.linear_date);
        this.linearAction = findViewById(R.id.linear_action);
        this.tvNotice = findViewById(R.id.tv_notice);
        this.tvDate = findViewById(R.id.tv_date);
        this.tvSelectStudent = findViewById(R.id.tv_select_student);
        this.tvCancel = findViewById(R.id.tv_cancel);
        this.tvConfirm = findViewById(R.id.tv_confirm);
        this.recyclerView = findViewById(R.id.recyclerview_list);

        this.tvDate.setText(DateTools.formatDate(this.selectedDate, "yyyy-MM-dd"));
    }

    private void styleViews() {
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(4f)
                .stroke(1f, "#D8DEE2")
                .pressedStroke(1f, "#D8DEE2")
                .padding(2f, 2f, 4f, 4f)
                .applyTo(linearDate);

        ViewStyler.with(this)
                .backgroundColors("#55C194", "#35A174")
                .cornerRadius(4f)
                .padding(4f, 4f, 8f, 8f)
                .applyTo(tvSelectStudent);

        ViewStyler.with(this)
                .backgroundColors("#AFAFAF", "#8F8F8F")
                .cornerRadius(5)
                .paddingAll(10)
                .applyTo(tvCancel);

        ViewStyler.with(this)
                .backgroundColors("#007CA3", "#005C83")
                .cornerRadius(5)
                .paddingAll(10)
                .applyTo(tvConfirm);
    }

    private void setClickListeners() {
        // Each handler below first checks isRapidTap, so a quick second tap is dropped instead of
        // opening a second dialog or repeating an action.
        this.linearDate.setOnClickListener(this::onDateClick);
        this.tvSelectStudent.setOnClickListener(this::onSelectStudentClick);
        this.tvCancel.setOnClickListener(this::onCancelClick);
        this.tvConfirm.setOnClickListener(this::onConfirmClick);
    }

    private void setupRecycler() {
        // The adapter calls bindItem for every visible row, passing that row's record and
        // position.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.adapter = new RecyclerAdapter(this,
                R.layout.item_rew_pun_select_student_record_list,
                this::bindItem);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Does nothing when no dialog has been created yet or it is already hidden, so every request
     * path can call it unconditionally.
     */
    private void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        ImageView leftView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1,
                this::onBackClick);
        navigationBar.setTitle("新增簽辦單");
        navigationBar.setLeftView(leftView);

        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The bar is added on the first call and replaced on later ones, so the container holds
        // one bar. commitAllowingStateLoss lets the transaction commit even after the state has
        // been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commitAllowingStateLoss();
    }

    private void onBackClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Fills a recycled row from its record, then rewires every listener to that same record.
     * Restoring values happens under the binding flag before the new watchers are attached, so the
     * row's own restore never writes back into the data.
     */
    private void bindItem(ItemHolder holder, JSONObject object, int position) {
        AppLog.debug(tag, "position = " + position);
        AppLog.debug(tag, "object = " + object);

        ConstraintLayout main = (ConstraintLayout) holder.getView(R.id.layout);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);
        AlleTextView tvTitleSerialNo = (AlleTextView) holder.getView(R.id.tv_title_serial_no);
        TextView tvSerialNo = (AlleTextView) holder.getView(R.id.tv_serial_no);
        AlleTextView tvTitleClass = (AlleTextView) holder.getView(R.id.tv_title_class);
        TextView tvClass = (AlleTextView) holder.getView(R.id.tv_class);
        AlleTextView tvTitleSeatNo = (AlleTextView) holder.getView(R.id.tv_title_seat_no);
        TextView tvSeatNo = (AlleTextView) holder.getView(R.id.tv_seat_no);
        AlleTextView tvTitleName = (AlleTextView) holder.getView(R.id.tv_title_name);
        TextView tvName = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView tvTitleType = (AlleTextView) holder.getView(R.id.tv_title_type);
        RadioGroup radiogroupType = (RadioGroup) holder.getView(R.id.radiogroup_type);
        RadioButton radioAward = (RadioButton) holder.getView(R.id.radio_award);
        RadioButton radioPunish = (RadioButton) holder.getView(R.id.radio_punish);
        LinearLayout linearAwardSection = (LinearLayout) holder.getView(R.id.linear_award_section);
        LinearLayout linearPunishSection = (LinearLayout) holder.getView(R.id.linear_punish_section);
        EditText editBigMerit = (EditText) holder.getView(R.id.edit_count_big_merit);
        EditText editSmallMerit = (EditText) holder.getView(R.id.edit_count_small_merit);
        EditText editCommend = (EditText) holder.getView(R.id.edit_count_commend);
        EditText editBigDemerit = (EditText) holder.getView(R.id.edit_count_big_demerit);
        EditText editSmallDemerit = (EditText) holder.getView(R.id.edit_count_small_demerit);
        EditText editWarning = (EditText) holder.getView(R.id.edit_count_warning);
        AlleTextView tvTitleReason = (AlleTextView) holder.getView(R.id.tv_title_reason);
        LinearLayout linearReason = (LinearLayout) holder.getView(R.id.linear_reason);
        AlleTextView tvReason = (AlleTextView) holder.getView(R.id.tv_reason);
        AlleTextView tvTitleBasis = (AlleTextView) holder.getView(R.id.tv_title_basis);
        LinearLayout linearBasis = (LinearLayout) holder.getView(R.id.linear_basis);
        AlleTextView tvBasis = (AlleTextView) holder.getView(R.id.tv_basis);

        ViewStyler.with(this)
                .shape(ViewStyler.OVAL)
                .backgroundColors("#FFE2E2", "#DFC2C2")
                .paddingAll(4)
                .applyTo(imgDelete);

        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(4f)
                .stroke(1f, "#DCDCDC")
                .pressedStroke(1f, "#DCDCDC")
                .padding(5f, 5f, 8f, 8f)
                .applyTo(new View[]{editBigMerit, editBigDemerit, editSmallMerit, editSmallDemerit, editCommend, editWarning});

        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(4f)
                .stroke(1f, "#DCDCDC")
                .pressedStroke(1f, "#DCDCDC")
                .padding(4f, 4f, 8f, 8f)
                .applyTo(new View[]{linearReason, linearBasis});

        // Captured for the delete button, which removes the row by stdId instead of by position.
        String stdId = object.optString("stdId");
        // The serial number comes from the position, so the remaining rows are renumbered after a
        // delete rebuilds the list.
        tvSerialNo.setText(String.valueOf(position + 1));
        tvClass.setText(object.optString("classname"));
        tvSeatNo.setText(object.optString("no"));
        tvName.setText(object.optString("name"));

        // A record without mLib is treated as award ("1"). The same three count keys serve both
        // types, and mLib decides which set of fields shows them: lMark 2 with mLib "2" appears in
        // the big-demerit field.
        String reasonLibType = object.optString("mLib", "1");
        int lMarkCount = object.optInt("lMark");
        int mMarkCount = object.optInt("mMark");
        int sMarkCount = object.optInt("sMark");

        // Raise the flag while restoring counts so no TextWatcher already on these views writes
        // the restored text back into the record. addTextChangedListener adds to the existing
        // watchers rather than replacing them, so a reused holder still carries the watchers from
        // its previous bind until they are replaced below.
        this.binding = true;
        if ("1".equals(reasonLibType)) {
            // 1=獎勵
            editBigMerit.setText(formatCount(lMarkCount));
            editSmallMerit.setText(formatCount(mMarkCount));
            editCommend.setText(formatCount(sMarkCount));
        } else {
            // 2=懲罰
            editBigDemerit.setText(formatCount(lMarkCount));
            editSmallDemerit.setText(formatCount(mMarkCount));
            editWarning.setText(formatCount(sMarkCount));
        }
        this.binding = false;

        // When the user switches type, all six fields are cleared before mLib changes. The old
        // type's watchers therefore still match and write 0 into lMark, mMark and sMark. For
        // example, award with lMark 2 switched to punish first stores lMark 0, then sets mLib to
        // "2".
        radiogroupType.setOnCheckedChangeListener((group, checkedId) -> {
            if (!binding) {
                editBigMerit.setText("");
                editSmallMerit.setText("");
                editCommend.setText("");
                editBigDemerit.setText("");
                editSmallDemerit.setText("");
                editWarning.setText("");
            }

            String newLibType;
            // Only the chosen type's section stays visible, and its code ("1" award, "2" punish)
            // is stored as the record's mLib.
            if (checkedId == R.id.radio_award) {
                linearAwardSection.setVisibility(View.VISIBLE);
                linearPunishSection.setVisibility(View.GONE);
                newLibType = "1";
            } else {
                linearAwardSection.setVisibility(View.GONE);
                linearPunishSection.setVisibility(View.VISIBLE);
                newLibType = "2";
            }

            try {
                object.put("mLib", newLibType);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        // If the listener fires for this check, binding stops it from clearing the counts just
        // restored, but it still sets the section visibility and mLib.
        this.binding = true;
        radiogroupType.check("1".equals(reasonLibType) ? R.id.radio_award : R.id.radio_punish);
        this.binding = false;

        // Watchers are swapped in only after the restore above, and each is tied to this row's
        // record and the mLib it must match.
        replaceMarkWatcher(editBigMerit, createMarkWatcher(object, "1", "lMark")); // 獎勵大功
        replaceMarkWatcher(editSmallMerit, createMarkWatcher(object, "1", "mMark")); // 獎勵小功
        replaceMarkWatcher(editCommend, createMarkWatcher(object, "1", "sMark")); // 獎勵嘉獎
        replaceMarkWatcher(editBigDemerit, createMarkWatcher(object, "2", "lMark")); // 懲罰大過
        replaceMarkWatcher(editSmallDemerit, createMarkWatcher(object, "2", "mMark")); // 懲罰小過
        replaceMarkWatcher(editWarning, createMarkWatcher(object, "2", "sMark")); // 懲罰警告

        // Each click handler receives this row's record or stdId, so it acts on the student shown
        // now, not on one from an earlier bind.
        imgDelete.setOnClickListener(v -> onDeleteClick(stdId, v));
        linearReason.setOnClickListener(v -> onReasonClick(object, tvReason, v));
        linearBasis.setOnClickListener(v -> onBasisClick(tvBasis, object, v));
    }

    /**
     * Zero shows as an empty field rather than "0". For example, 0 gives "" and 3 gives "3".
     */
    private String formatCount(int count) {
        return count == 0 ? "" : String.valueOf(count);
    }

    /**
     * Each EditText keeps its current watcher in its own tag, stored under the
     * R.id.edit_count_big_merit key. Removing the previous one leaves a single watcher per field;
     * without this, a recycled field would keep writing into the record it showed before.
     */
    private void replaceMarkWatcher(EditText edit, TextWatcher watcher) {
        Object old = edit.getTag(R.id.edit_count_big_merit);
        if (old instanceof TextWatcher) {
            edit.removeTextChangedListener((TextWatcher) old);
        }
        edit.setTag(R.id.edit_count_big_merit, watcher);
        edit.addTextChangedListener(watcher);
    }

    /**
     * Writes a field's number into the record found in selectedMap, but only for the type the
     * record currently has. This keeps the hidden section's fields from touching the counts.
     */
    private TextWatcher createMarkWatcher(JSONObject object, String expectedMLib, String key) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (binding || !expectedMLib.equals(object.optString("mLib"))) {
                    return;
                }

                String stdId = object.optString("stdId");
                try {
                    // Blank or spaces-only text stores 0, and text like " 3" stores 3. Text that
                    // does not parse, such as "abc" or "99999999999" (too large for an int),
                    // throws NumberFormatException; it is logged and the old value stays.
                    String value = s.toString().trim();
                    // If stdId is no longer in selectedMap, currentItem is null and the resulting
                    // exception is logged by the same catch.
                    JSONObject currentItem = (JSONObject) selectedMap.get(stdId);
                    if (value.isEmpty()) {
                        currentItem.put(key, 0);
                    } else {
                        currentItem.put(key, Integer.parseInt(value));
                    }
                    selectedMap.put(stdId, currentItem);
                } catch (Exception e) {
                    AppLog.error(tag, e.toString());
                }
            }
            public void afterTextChanged(Editable s) { }
        };
    }

    private void onDeleteClick(String stdId, View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        // Deletes without asking for confirmation.
        removeStudent(stdId);
    }

    private void onReasonClick(JSONObject object, AlleTextView tvReason, View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        // A new dialog is built on each click. Its choice is stored under "reason" and shown in
        // the row's field.
        ReasonDialog reasonDialog = new ReasonDialog(this);
        reasonDialog.setOnSelectedListener(reason -> {
            AppLog.debug(tag, "reason = " + reason);
            try {
                object.put("reason", reason);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            tvReason.setText(reason);
        });
        reasonDialog.show();
    }

    private void onBasisClick(AlleTextView tvBasis, JSONObject object, View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        // A new dialog is built on each click. Its choice is stored under "depend", the key
        // allValid checks for the basis.
        BasisDialog basisDialog = new BasisDialog(this);
        basisDialog.setOnSelectedListener(basis -> {
            AppLog.debug(tag, "basis = " + basis);
            tvBasis.setText(basis);
            try {
                object.put("depend", basis);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        basisDialog.show();
    }

    /**
     * Reuses the one dialog instance. The message changes only when the dialog is hidden, so a
     * second call while it is showing keeps the first message.
     */
    private void showLoading(String message) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }

        if (!this.progressDialog.isShowing()) {
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(message);
            this.progressDialog.show();
        }
    }

    /**
     * Failure alerts pass a null confirmAction, and only a successful submit passes an action that
     * closes the screen.
     */
    private void showAlert(String message, View.OnClickListener confirmAction) {
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.notice))
                .setMessageText(message)
                .setConfirmButton(getString(R.string.confirm), confirmAction)
                .show();
    }

    private void onDateClick(View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        // The picker gets a fresh current timestamp and the current selection, and hands the
        // chosen date to onDateSelected.
        FastDatePicker datePicker = new FastDatePicker(
                this,
                DateTools.currentTimestamp(8),
                this.selectedDate,
                this::onDateSelected);
        datePicker.show();
    }

    private void onDateSelected(String s) {
        // The stored value uses yyyyMMdd for submission, while the display uses yyyy-MM-dd.
        this.selectedDate = DateTools.formatDate(s, "yyyyMMdd");
        this.tvDate.setText(DateTools.formatDate(s, "yyyy-MM-dd"));
    }

    private void onSelectStudentClick(View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        openStudentSelector();
    }

    /**
     * Fetches the basis entries with a GET and stores them in ApiCache. The two fields are only
     * reset to empty arrays here.
     */
    private void loadBasisList () {
        try {
            this.basisList = new JSONArray();
            this.basisCache = new JSONArray();

            showLoading(getString(R.string.loading));
            JSONObject params = new JSONObject();
            String apiPath = ApiCache.buildPath("b/selmero/{router}/{auth}/selmero006_02/r/table1");
            new ApiRequest(this.appGlobals.getTargetUrlBase(), apiPath)
                    .setPayload(params)
                    .setAccessToken(this.appGlobals.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        public void onSuccess(JSONArray results, JSONObject extra) {
                            AppLog.debug("API_SUCCESS", "getBasisList = " + results.toString());
                            try {
                                // An empty reply leaves whatever ApiCache already held. Both
                                // outcomes dismiss the shared dialog, so if these loads overlap,
                                // the first to finish hides it while the others continue.
                                if (results.length() > 0) {
                                    ApiCache.saveBasisList(results);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        public void onError(String result) {
                            AppLog.debug("API_FAIL", "getBasisList = " + result);
                            dismissProgress();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The school's students for the picker (grade, class and student maps in ApiCache); the picker opens once they
     * are in.
     */
    private void loadStudentList() {
        // The dialog is dismissed in finally before the picker opens. The picker opens even if
        // saving threw, but not on a request error, which is only logged.
        try {
            showLoading(getString(R.string.loading));
            String apiPath = ApiCache.buildPath("b/selmero/{router}/{auth}/selmero005_03/r/table1");
            new ApiRequest(this.appGlobals.getTargetUrlBase(), apiPath)
                    .setPayload(new JSONObject())
                    .setAccessToken(this.appGlobals.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        public void onSuccess(JSONArray results, JSONObject extra) {
                            try {
                                ApiCache.saveStudentList(results);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                            openStudentSelector();
                        }

                        public void onError(String result) {
                            AppLog.debug(tag, String.format("%s: result = %s", "getStudentList", result));
                            dismissProgress();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadBasisList, for the reason entries, with an added null check on the reply.
     */
    private void loadReasonList() {
        try {
            this.reasonList = new JSONArray();
            this.reasonCache = new JSONArray();

            showLoading(getString(R.string.loading));
            JSONObject payload = new JSONObject();
            String apiPath = ApiCache.buildPath("b/selmero/{router}/{auth}/selmero006_01/r/table1");
            new ApiRequest(this.appGlobals.getTargetUrlBase(), apiPath)
                    .setPayload(payload)
                    .setAccessToken(this.appGlobals.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        public void onSuccess(JSONArray results, JSONObject extra) {
                            AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getReasonList", extra, results));
                            try {
                                // Only a non-empty reply replaces the cached reasons, so a null or
                                // empty reply leaves the earlier list in place.
                                if (results != null && results.length() > 0) {
                                    ApiCache.saveReasonList(results);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        public void onError(String result) {
                            AppLog.debug(tag, String.format("%s: result = %s", "getReasonList", result));
                            dismissProgress();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCancelClick(View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        // Closes without submitting anything.
        finish();
    }

    /**
     * Every failed check returns silently. An empty selection, or any row without a count, reason
     * or basis, leaves the screen as it is with no message.
     */
    private void onConfirmClick(View v) {
        if (appGlobals.isRapidTap()) {
            return;
        }

        if (this.selectedMap.size() == 0) {
            return;
        }

        if (!allValid()) {
            return;
        }

        // Shows the dialog created during onResume, and it still carries the last message set by
        // showLoading.
        this.progressDialog.show();
        submitRecords(buildTableArray());
    }

    /**
     * Copies the records out of selectedMap. Their order is the map's iteration order, not the
     * on-screen order.
     */
    private JSONArray buildTableArray() {
        JSONArray array = new JSONArray();
        try {
            for (Object foo : this.selectedMap.values()) {
                JSONObject object = (JSONObject) foo;
                array.put(object);
            }
        } catch (Exception e) {
            AppLog.error(tag, e.toString());
            return array;
        }
        return array;
    }

    /**
     * Walks the adapter's rows and fails on the first incomplete one. For example, lMark 0, mMark
     * 1, sMark 0 passes the count check, but depend "" or "  " still fails, because jsoup's
     * isBlank treats whitespace-only text as blank.
     */
    private boolean allValid() {
        List<JSONObject> adapterItems = this.adapter.getItems();
        for (JSONObject item : adapterItems) {
            int lMark = item.optInt("lMark");
            int mMark = item.optInt("mMark");
            int sMark = item.optInt("sMark");
            // Missing keys read as 0 through optInt, so a row whose counts were never typed fails
            // here.
            if (lMark == 0 && mMark == 0 && sMark == 0) {
                // 無任何功過數
                return false;
            }

            String reason = item.optString("reason");
            if (StringUtil.isBlank(reason)) {
                return false;
            }

            String depend = item.optString("depend");
            if (StringUtil.isBlank(depend)) {
                return false;
            }
        }

        return true;
    }

    private void submitRecords(JSONArray table) {
        // selectPeo carries the number of records, mDay the chosen date, and table the records
        // themselves.
        String apiPath = ApiCache.buildPath("b/selmero/{router}/{auth}/selmero005_03/u/form2_body2_submit");
        JSONObject payload = new JSONObject();
        try {
            payload.put("selectPeo", table.length());
            payload.put("mDay", this.selectedDate);
            payload.put("table", table);
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), apiPath)
                .setAccessToken(this.appGlobals.getAccessToken())
                .setParams(payload)
                .setPagingAndFields(0, 9999, "")
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    // Only a first element whose "result" is "success" counts as success. An empty
                    // reply or any other value shows the failure alert and keeps the screen open,
                    // so the user can retry.
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "sendApproval", extra, results));
                        progressDialog.dismiss();

                        if (results.length() == 0) {
                            showAlert("提交失敗", null);
                        } else {
                            JSONObject firstResult = results.optJSONObject(0);
                            String result = firstResult.optString("result");
                            if ("success".equals(result)) {
                                showAlert("提交成功", this::finishPage);
                            } else {
                                showAlert("提交失敗", null);
                            }
                        }
                    }

                    // The error text appears only if the progress dialog is still showing.
                    // Otherwise the error is just logged.
                    public void onError(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "sendApproval", result));
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            StyledDialogBuilder.with(SelmeRoAddActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(result)
                                    .show();
                        }
                    }

                    // Declared on the callback itself, so this::finishPage above refers to it. It
                    // closes the activity once the success alert is confirmed.
                    private void finishPage(View v) {
                        finish();
                    }
                });
    }

    /**
     * Rebuilds the rows from the remaining map entries. If the last student is removed, the next
     * onResume reopens the student picker.
     */
    private void removeStudent(String removeStdId) {
        this.selectedMap.remove(removeStdId);
        this.selectedList.clear();
        for (Object foo : this.selectedMap.values()) {
            JSONObject object = (JSONObject) foo;
            this.selectedList.add(object);
        }
        this.adapter.setData(this.selectedList);
    }

    /**
     * The picker returns its choice to loadSelectedStudents.
     */
    private void openStudentSelector() {
        SelmeRoSelectStudentDialog dialog = new SelmeRoSelectStudentDialog(this,
                this::loadSelectedStudents
        );
        dialog.show();
    }

    /**
     * Replaces the whole selection rather than merging it, so counts, reasons and bases entered
     * for earlier picks are discarded. An exception stops the loop, but finally still hands the
     * adapter whatever records were built before it.
     */
    private void loadSelectedStudents(List selectedItems, Set collectIds) {
        AppLog.debug(tag, "selectedStdidList = " + collectIds);
        try {
            this.selectedMap.clear();
            this.selectedList.clear();
            // Ids are sorted as numbers, not text: {"12","3","105"} becomes "3","12","105", where
            // a text sort would give "105","12","3". Round-tripping through int also drops leading
            // zeros, so "007" becomes "7".
            String[] selectedStdids = ((Set<String>) collectIds).stream()
                    .map(Integer::parseInt)
                    .sorted()
                    .map(String::valueOf)
                    .toArray(String[]::new);
            for (String stdId : selectedStdids) {
                StudentInfo studentInfo = StudentRepository.getInstance().getStudent(stdId);
                String classCode = studentInfo.getClassCode();
                // The grade and class code are joined into the key used to look up the class name.
                String classLabel = studentInfo.getGrade().concat(classCode);
                String classname = TeacherClassStore.getInstance().getClassName(classLabel);
                JSONObject object = new JSONObject();
                object.put("stdId", stdId);
                object.put("stdUuid", studentInfo.getUuid());
                object.put("name", studentInfo.getName());
                object.put("no", studentInfo.getSeatNo());
                object.put("classname", classname);
                object.put("reason", ""); // 事由
                object.put("depend", ""); // 依據
                object.put("mLib", "1"); // 功過
                object.put("lMark", 0); // 大功 / 大過
                object.put("mMark", 0); // 小功 / 小過
                object.put("sMark", 0); // 嘉獎 / 警告
                this.selectedList.add(object);
                this.selectedMap.put(stdId, object);
            }
        } catch (Exception e) {
            AppLog.error(tag, e.toString());
        } finally {
            this.adapter.setData(this.selectedList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, whose bindViews looks the views up in it.
        setContentView(R.layout.activity_rew_pun_add);
        this.initData();
    }

    /**
     * The reason and basis lists are reloaded on every resume. The student selector opens (once the students are
     * loaded) whenever no student is selected, including when the screen is first shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each load shows the shared progress dialog while it runs.
        this.loadReasonList();
        this.loadBasisList();
        if (this.selectedList.size() == 0) {
            loadStudentList();
        }
    }
}
