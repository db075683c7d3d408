/*
 * Shows transfer records of the type the subclass returns, with a school-year and semester picker
 * and a search box. On view creation it takes the user's year and semester, then loadYearInfo
 * fetches the term list, selects the matching or first entry and loads the records. Picking a term
 * or pressing search or done on the keyboard reloads. loadRecords queries the transfer records, or
 * the new-enrollee list for type "1" when the user may view new enrollees. Each row can offer a
 * cancel button that, after confirmation, calls updateStdmod. year and semester are state shared
 * by applyYearInfo, which writes them, and loadRecords, which reads them.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core.AppGlobals;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 轉入 / 轉出紀錄 共用基底
 */
public abstract class TransferRecordBaseFragment extends Fragment {

    /**
     * These are set in onViewCreated; every load reads userInfo and repository.
     */
    private AppGlobals sessionManager;
    private UserInfo userInfo;
    private StdTransferApi repository;

    private AlleTextView yearView;
    private AlleTextView emptyView;
    private EditText searchEdit;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    /**
     * Holds the year and semester choice list from getSeyearList; it
     * stays empty until that call succeeds.
     */
    private JSONArray semesterOptions = new JSONArray();
    /**
     * year and semester start empty, take the user's values in onViewCreated and are overwritten
     * by applyYearInfo. loadRecords sends whatever they hold when it is called.
     */
    private String year = "";
    private String semester = "";

    /** 子類回傳紀錄類型：轉入="1"、轉出="2" */
    protected abstract String getRecordType();

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_std_transfer_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionManager = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance().getCurrentUser();
        repository = new StdTransferApi(sessionManager);

        year = userInfo.getSchoolYear();
        semester = userInfo.getSemester();

        yearView = view.findViewById(R.id.tv_seyear);
        emptyView = view.findViewById(R.id.tv_record_empty);
        searchEdit = view.findViewById(R.id.et_search);
        recyclerView = view.findViewById(R.id.recyclerView_record);

        // 樣式
        ViewStyler.with(requireContext())
                .backgroundColor("#FFFFFF").cornerRadius(3)
                .stroke(1, "#BEBEBE").applyTo(yearView);
        ViewStyler.with(requireContext())
                .backgroundColor("#FFFFFF").cornerRadius(3)
                .stroke(1, "#DDDDDD").applyTo(searchEdit);

        emptyView.setText(getString("1".equals(getRecordType())
                ? R.string.stdmgt_empty_in : R.string.stdmgt_empty_out));

        adapter = new RecyclerAdapter(requireContext(), R.layout.item_transfer_record,
                (h, obj, pos) -> bindRecordItem(h, obj, pos));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // 學年選擇 click
        yearView.setOnClickListener(v -> showYearPicker());

        // 查詢（軟鍵盤 search或 IME_ACTION_DONE）
        searchEdit.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                loadRecords();
                // Returning true consumes the search or done action; other actions return false so
                // the editor handles them as usual.
                return true;
            }
            return false;
        });

        // 初始化：載學年清單 → 套用 default year/semester → 查紀錄
        loadYearInfo();
    }

    // ── 列表項目 ──────────────────────────────────────────────────────────

    private void bindRecordItem(ItemHolder h, JSONObject obj, int pos) {
        TextView tvName  = (AlleTextView) h.getView(R.id.tv_rec_name);
        AlleTextView tvSex   = (AlleTextView) h.getView(R.id.tv_rec_sex);
        TextView tvIdStd = (AlleTextView) h.getView(R.id.tv_rec_idno_stdno);
        TextView tvDate  = (AlleTextView) h.getView(R.id.tv_rec_date);
        TextView tvOsch  = (AlleTextView) h.getView(R.id.tv_rec_oschname);
        TextView tvOp    = (AlleTextView) h.getView(R.id.tv_rec_op);
        AlleTextView btnCancel = (AlleTextView) h.getView(R.id.btn_rec_cancel);

        tvName.setText(obj.optString("name"));

        String sex = obj.optString("sex");
        // Sex is normalized: "男" and "女" are kept, "1" becomes 男, and any other value, empty
        // included, becomes 女. The text is #4c7fe0 for 男 and #ff769b otherwise.
        if (!"男".equals(sex) && !"女".equals(sex)) {
            sex = "1".equals(sex) ? "男" : "女";
        }
        tvSex.setText(sex);
        tvSex.setTextColor(Color.parseColor("男".equals(sex) ? "#4c7fe0" : "#ff769b"));

        tvIdStd.setText(String.format("%s %s", obj.optString("idno"), obj.optString("stdno")));

        // moddate: "YYYYMMDD" → 民國年（-1911）+ MMDD
        String moddate = obj.optString("moddate");
        // For example "20240915" gives 2024 - 1911 = 113 and shows "1130915". Values not eight
        // characters long, or with a non-numeric year, are shown unchanged.
        if (moddate.length() == 8) {
            try {
                int y = Integer.parseInt(moddate.substring(0, 4)) - 1911;
                moddate = y + moddate.substring(4);  // YYY + MMDD
            } catch (Exception ignore) {}
        }
        tvDate.setText(moddate);

        // isNull is true for both a missing key and JSON null, and either shows as an empty
        // string.
        tvOsch.setText(obj.isNull("oschname") ? "" : obj.optString("oschname"));

        String opTime = obj.isNull("opTime") ? "" : obj.optString("opTime");
        // trim drops the trailing space when there is no opTime; for example opUsername "admin"
        // alone shows "admin".
        tvOp.setText(String.format("%s %s", obj.optString("opUsername"), opTime).trim());

        // 取消按鈕
        boolean isInRecord = "1".equals(getRecordType());
        btnCancel.setText(getString(isInRecord ? R.string.stdmgt_cancel_in : R.string.stdmgt_cancel_out));
        ViewStyler.with(requireContext())
                .backgroundColor("#757575").cornerRadius(4).applyTo(btnCancel);

        String stdmodUuid = obj.isNull("stdmodUuid") ? "" : obj.optString("stdmodUuid");
        // The button is hidden when stdmodUuid is missing, null or empty, so only records with an
        // id can be cancelled.
        btnCancel.setVisibility(stdmodUuid.isEmpty() ? View.GONE : View.VISIBLE);
        btnCancel.setOnClickListener(v -> onCancelClick(stdmodUuid, isInRecord, v));
    }

    private void onCancelClick(String stdmodUuid, boolean isInRecord, View v) {
        // The cancel request is sent only from the confirm button; the cancel button just closes
        // the dialog.
        String tipRes = getString(isInRecord
                ? R.string.stdmgt_cancel_in_confirm : R.string.stdmgt_cancel_out_confirm);
        StyledDialogBuilder.with(requireContext())
                .setMessageText(tipRes)
                .setConfirmButton(getString(R.string.confirm), vv -> cancelRecord(stdmodUuid))
                .setCancelButton(getString(R.string.cancel), null)
                .show();
    }

    private void cancelRecord(String stdmodUuid) {
        // On success the list reloads only after the user confirms the success dialog. On error
        // the server message is shown and the list is left as it was.
        repository.updateStdmod(stdmodUuid, new StdTransferApi.ApiCallback() {
            @Override public void onSuccess(JSONArray data, JSONObject raw) {
                // A fragment already gone does nothing.
                if (!isAdded()) return;
                StyledDialogBuilder.with(requireContext())
                        .setMessageText(getString(R.string.stdmgt_cancel_success))
                        .setConfirmButton(getString(R.string.confirm), vv -> loadRecords())
                        .show();
            }
            @Override public void onError(String err) {
                if (!isAdded()) return;
                StyledDialogBuilder.with(requireContext())
                        .setTitle(getString(R.string.error))
                        .setMessageText(err)
                        .setConfirmButton(getString(R.string.confirm), null)
                        .show();
            }
        });
    }

    // ── 學年 ──────────────────────────────────────────────────────────────

    private void loadYearInfo() {
        repository.getSeyearList(new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject raw) {
                // Keeping the list enables showYearPicker.
                semesterOptions = data;
                // 用目前 year+semester 找預設
                String targetKey = year + semester;
                JSONObject def = null;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.optJSONObject(i);
                    if (o != null && targetKey.equals(o.optString("k"))) { def = o; break; }
                }
                if (def == null && data.length() > 0) def = data.optJSONObject(0);
                applyYearInfo(def);
                loadRecords();
            }
            @Override
            public void onError(String err) {
                // 學年清單失敗：直接用目前 year 顯示標題即可
                yearView.setText(year + "學年");
                // semesterOptions stays empty after this failure, so the picker does nothing.
                // Records still load with the user's own year and semester.
                loadRecords();
            }
        });
    }

    private void applyYearInfo(@Nullable JSONObject yearObj) {
        // Null comes from an empty term list; the label then falls back to the current year.
        if (yearObj == null) {
            yearView.setText(year + "學年");
            return;
        }
        String k = yearObj.optString("k");  // "1131" → year=113, semester=1
        // A key shorter than four characters keeps the previous year and semester, but the label
        // still changes to the entry's "v".
        if (k.length() >= 4) {
            year = k.substring(0, 3);
            semester = k.substring(3, 4);
        }
        yearView.setText(yearObj.optString("v"));
    }

    // ── 選擇與查詢 ────────────────────────────────────────────────────────

    private void showYearPicker() {
        // The picker does nothing until the term list has loaded at least one entry.
        if (semesterOptions.length() == 0) return;
        StyledDialogBuilder.with(requireContext())
                .setJsonChoices(semesterOptions, "v", (dlg, which, entry) -> onYearPicked(dlg, which, entry))
                .showChoiceDialog();
    }

    private void onYearPicked(DialogInterface dlg, int which, JSONObject entry) {
        // Applying the picked entry updates year and semester before the reload, so the query uses
        // the new term.
        applyYearInfo(entry);
        loadRecords();
    }

    private void loadRecords() {
        // The search text is read at call time and is empty when the editor has no text.
        String search = searchEdit.getText() != null ? searchEdit.getText().toString() : "";
        StdTransferApi.ApiCallback cb = new StdTransferApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject raw) {
                adapter.setData(data);
                emptyView.setVisibility(data.length() == 0 ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onError(String err) {
                // A failed query clears the rows, so records from the previous term or search are
                // not left on screen.
                adapter.setData(new JSONArray());
                emptyView.setVisibility(View.VISIBLE);
            }
        };

        // 轉入紀錄且使用者可檢視新生 → 改查新生名單（只帶學年）
        if ("1".equals(getRecordType()) && userInfo.canViewNewEnrollees()) {
            // The new-enrollee request sends only the year; semester, record type and search text
            // are not used.
            repository.getNewEnrolleeList(year, cb);
            return;
        }
        // Otherwise the records are filtered by the chosen year, semester, this record type and
        // the search text.
        repository.getRecords(year, semester, getRecordType(), search, cb);
    }
}
