/*
 * Shows a modal dialog that lists bank or branch entries from a list of JSONObjects, with a search
 * box that filters the list as the user types. show inflates the layout, styles the header and
 * search box, and fills a RecyclerView whose rows call the listener and then close the dialog when
 * tapped. It then opens the dialog. The full input list stays the source for every filter pass,
 * while the adapter only receives a copy or a filtered subset of it.
 */
package app.refund;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.ui.ViewStyler;

import adapter.RecyclerAdapter;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public abstract class AccountListDialog {

    public interface AccountSelectListener {
        void onSelect(JSONObject item);
    }

    /**
     * Elements of branches must be JSONObjects, because the filter casts them and each row reads
     * them with optString. showNoData only changes the no-data label's text. The label's
     * visibility depends on whether the list, or the current filter result, is empty.
     */
    public static void show(Context context, List branches, boolean showNoData, AccountSelectListener listener) {

        View inflateView = LayoutInflater.from(context).inflate(R.layout.dialog_account_list, null);
        // The dialog is built before the adapter so that the row click lambda can capture it and
        // dismiss it after notifying the listener.
        AlertDialog alert = new AlertDialog.Builder(context)
                .setView(inflateView)
                .create();

        LinearLayout toplayout = inflateView.findViewById(R.id.toplayout);
        EditText editText = inflateView.findViewById(R.id.search_box);
        RecyclerView recyclerView = inflateView.findViewById(R.id.list);
        AlleTextView tvNodata = inflateView.findViewById(R.id.tv_nodata);

        if (showNoData) {
            tvNodata.setText("查無分行資料");
        }

        ViewStyler.with(context)
                .backgroundColor("#E0E0E0")
                .cornerRadii(10,10,0,0)
                .applyTo(toplayout);
        ViewStyler.with(context)
                .backgroundColor("#ffffff")
                .cornerRadius(60)
                .applyTo(editText);

        // A row shows the bank number and name only when both branch fields are blank, and the
        // branch number and name otherwise. For example, branch_no 0012 with branch_name Main
        // shows 0012Main.
        RecyclerAdapter adapter = new RecyclerAdapter(context, R.layout.models_account_server_sch_item, (vh, item, pos) -> {
            AlleTextView text = vh.getView(R.id.text);
            LinearLayout layout = vh.getView(R.id.layout);
            ViewStyler.with(context)
                    .backgroundColor("#f5f5f5")
                    .cornerRadius(4)
                    .padding(4, 4, 4, 4)
                    .applyTo(layout);
            String branchName = item.optString("branch_name");
            String branchNo = item.optString("branch_no");
            String bankName = item.optString("bank_name");
            String bankNo = item.optString("bank_no");

            if (StringUtil.isBlank(branchName) && StringUtil.isBlank(branchNo)) {
                text.setText(bankNo + bankName);
            } else {
                text.setText(branchNo + branchName);
            }

            layout.setOnClickListener(v -> {
                listener.onSelect(item);
                alert.dismiss();
            });
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The adapter gets a copy, so the original branches list stays whole for the filter below.
        adapter.setData(new ArrayList<>(branches));

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the result from the full branches list, so deleting
                // characters brings earlier matches back. An empty key matches every item, because
                // any string contains the empty string. Matching is a plain case-sensitive
                // substring test.
                String key = String.valueOf(s);
                List sort = new ArrayList();
                for (JSONObject item : (List<JSONObject>) branches) {
                    boolean isSameA = false;

                    String branchNo = item.optString("branch_no");
                    String branchName = item.optString("branch_name");
                    // As the row label does, the filter matches the bank text only when both
                    // branch fields are blank, and the branch text otherwise.
                    if (StringUtil.isBlank(branchName) && StringUtil.isBlank(branchNo)) {
                        String bankNo = item.optString("bank_no");
                        String bankName = item.optString("bank_name");
                        isSameA = (bankNo + bankName).contains(key);

                    } else {
                        isSameA = (branchNo + branchName).contains(key);

                    }
                    if(isSameA) {
                        sort.add(item);
                    }
                }
                if (sort.isEmpty()) {
                    tvNodata.setVisibility(View.VISIBLE);
                } else {
                    tvNodata.setVisibility(View.GONE);
                }
                adapter.setData(sort);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // An empty input shows the no-data label at once, because the filter only runs after the
        // first text change.
        if (branches.isEmpty()) {
            tvNodata.setVisibility(View.VISIBLE);
        }

        alert.show();
    }
}
