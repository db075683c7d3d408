/*
 * Renders repair records as tappable text rows and opens a reply screen for the tapped one.
 * onCreateView and applyQuery both end in render, which rebuilds the rows from AttachmentHelper's
 * details and keeps only the entries the current QueryBuilder matches. Tapping a row builds a
 * MaintainFragment_reply from that record and swaps it into the activity's full-screen container.
 * The host must be MaintainActivity, because render casts the activity to it.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import helper.AttachmentHelper;
import query.QueryBuilder;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 報修列表：近半年的報修紀錄（地點、內容、狀態、日期），點選開啟回覆畫面。
 */
public class MaintainFragment_list extends Fragment {
    private LinearLayout listLayout;
    /**
     * Starts as a fresh QueryBuilder, so render can call matches before applyQuery is ever used.
     */
    private QueryBuilder query = new QueryBuilder();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_maintain_list, container, false);
        listLayout = root.findViewById(R.id.linear_maintain_list);
        render();
        return root;
    }

    /** 依查詢條件重畫列表 */
    public void applyQuery(QueryBuilder query) {
        this.query = query;
        render();
    }

    private void render() {
        // If applyQuery runs before the view exists, it only stores the query, and onCreateView
        // renders with it later.
        if (listLayout == null) return;
        MaintainActivity activity = (MaintainActivity) requireActivity();
        // Clearing first keeps repeated renders from stacking duplicate rows.
        listLayout.removeAllViews();
        JSONArray details = AttachmentHelper.getInstance(activity).getDetails();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < details.length(); i++) {
            final JSONObject record = details.optJSONObject(i);
            // Entries that are not JSON objects, and records the query rejects, get no row.
            if (record == null || !query.matches(record)) continue;
            TextView row = (TextView) inflater.inflate(R.layout.item_comm_top_filter, listLayout, false);
            // The row has two lines: the apply date and library name, then the content with the
            // status key in full-width brackets.
            row.setText(String.format("%s %s\n%s（%s）", record.optString("apply_date"), activity.getLibName(record.optString("lib_no")),
                    record.optString("content"), activity.getStatusCodeKey(record.optString("status"))));
            // The final local captures each row's own record, so each row opens its own record.
            // commitAllowingStateLoss lets the swap go through even after the activity's state has
            // been saved.
            row.setOnClickListener(v -> {
                activity.replyFragment = MaintainFragment_reply.newInstance(record);
                activity.currentMode = "reply";
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_full, activity.replyFragment).commitAllowingStateLoss();
            });
            listLayout.addView(row);
        }
    }
}
