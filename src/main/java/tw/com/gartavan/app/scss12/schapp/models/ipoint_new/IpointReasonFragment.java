/*
 * Lists the reason types with each type's reason count under an all-reasons row that sums them,
 * and opens the reason list screen for a tapped row. Counts are read from IpointCommon's reason
 * list map on every onResume, so changes made on another screen show on return. Tapping the "00"
 * row first stores a combined list under key "00" in the shared maps. Each tap then points
 * IpointCommon's point and detail maps at the reason maps before starting
 * IpointReasonListActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 建立/設定活動的「事由」頁：列出全部事由與各事由類別及其事由數，點選開啟
 * IpointReasonListActivity（function、type_id，全部為 "00"）。
 */
public class IpointReasonFragment extends Fragment {
    private RecyclerAdapter adapter;

    public static IpointReasonFragment newInstance() {
        return new IpointReasonFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_reason, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Rows are bound by bindRow, but the adapter gets its data only in onResume, not here.
        adapter = new RecyclerAdapter(requireContext(), R.layout.item_ipoint_reason_type, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume rather than once, so the counts follow reasons added or removed
        // while another screen was in front.
        if (adapter != null) adapter.setData(buildItems());
    }

    private List buildItems() {
        List items = new ArrayList<>();
        int total = 0;
        // A type with no entry in the reason map still gets a row with count 0 rather than being
        // skipped.
        for (Object type : IpointCommon.getValidTypes()) {
            JSONObject json = (JSONObject) type;
            List reasons = (List) IpointCommon.getReasonListMap().get(json.optString("type_id"));
            int count = reasons != null ? reasons.size() : 0;
            total += count;
            try {
                items.add(new JSONObject()
                        .put("type_id", json.optString("type_id"))
                        .put("type_name", json.optString("type_name"))
                        .put("count", count));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Inserted at index 0 after the loop because its count is the loop's total, e.g. types
        // with 3 and 2 reasons give the all row a count of 5.
        try {
            items.add(0, new JSONObject().put("type_id", "00").put("type_name", "全部事由").put("count", total));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.typeNameText)).setText(item.optString("type_name"));
        ((TextView) holder.getView(R.id.countText)).setText(String.valueOf(item.optInt("count")));
        holder.itemView.setOnClickListener(v -> openType(item));
    }

    private void openType(JSONObject item) {
        String typeId = item.optString("type_id");
        if ("00".equals(typeId)) {
            // 全部事由: every type's reasons in one list, each keeping its own type_id
            List all = new ArrayList<>();
            for (Object type : IpointCommon.getValidTypes()) {
                List reasons = (List) IpointCommon.getReasonListMap().get(((JSONObject) type).optString("type_id"));
                if (reasons != null) all.addAll(reasons);
            }
            // Replaces whatever an earlier tap stored under "00", so the list screen can look up
            // "00" in the maps like any other type id.
            IpointCommon.getReasonListMap().put(typeId, all);
            IpointCommon.getReasonTypeMap().put(typeId, item);
        }
        // Without fragment arguments the function extra falls back to "create".
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The list screen reads the types and their reasons from the point maps.
        IpointCommon.setPointMap(IpointCommon.getReasonTypeMap());
        IpointCommon.setDetailMap(IpointCommon.getReasonListMap());
        Intent intent = new Intent(requireContext(), IpointReasonListActivity.class);
        intent.putExtra("function", args.getString("function", "create"));
        intent.putExtra("type_id", typeId);
        intent.putExtra("filter_type", IpointCommon.PointMode.ALL);
        startActivity(intent);
    }
}
