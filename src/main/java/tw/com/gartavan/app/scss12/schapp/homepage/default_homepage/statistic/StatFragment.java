/*
 * Shows statistic groups as a horizontal strip and the figures of the picked group as a vertical
 * list, both drawn by RowAdapter from the groups and figures arrays. Requests go out through
 * ApiRequest2 with the host activity as the result listener, so replies arrive only when the host
 * passes them to handleBigdataGroup and handleBigdata. The first group reply selects its first
 * entry. selectItem then stores selectedKey, sets the title, redraws the strip and asks for that
 * group's figures under an API name carrying the key, which lets handleBigdata drop replies for a
 * group no longer selected.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest2;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.UploadResultListener;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The "statistic" tab. It asks for the statistic groups of the school ("getBigdataGroup") and,
 * when a group is picked, that group's figures ("getBigdata_" + key). The requests answer to the
 * host activity, which hands the replies back through handleBigdataGroup and handleBigdata; a tap
 * on a group goes through the host's AbsentActionListener.onItemSelected to selectItem.
 */
public class StatFragment extends Fragment {

    private Context context;
    private AppGlobals session;
    private UserInfo userInfo;
    /**
     * Set only when the host activity implements AbsentActionListener; otherwise a tap on a group
     * does nothing.
     */
    private AbsentActionListener listener;

    private RecyclerView groupRecyclerView;
    private RecyclerView recyclerView;
    private AlleTextView titleText;
    /**
     * Both arrays start empty so the adapters report zero rows before the first reply arrives.
     */
    private JSONArray groups = new JSONArray();
    private JSONArray figures = new JSONArray();
    /**
     * Empty means no group has been picked yet; handleBigdataGroup selects a group automatically
     * only while this is empty.
     */
    private String selectedKey = "";

    public static StatFragment newInstance() {
        return new StatFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof AbsentActionListener) {
            listener = (AbsentActionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = AppGlobals.getInstance();
        // Uses the context saved in onAttach, which runs before any view callback.
        userInfo = AccountManager.getInstance(context).getCurrentUser();
        titleText = view.findViewById(R.id.titleText);
        groupRecyclerView = view.findViewById(R.id.groupRecyclerView);
        recyclerView = view.findViewById(R.id.recyclerView);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        groupRecyclerView.setAdapter(new RowAdapter(true));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RowAdapter(false));
        // The first request is sent only after both lists and their adapters exist, so a reply can
        // redraw them.
        requestGroups();
    }

    /**
     * Adds path and schno to every payload and sends it with the session's base address and token.
     * The activity must implement UploadResultListener or the cast throws ClassCastException, and
     * requireActivity throws IllegalStateException when the fragment is not attached.
     */
    private void request(String apiName, String path, JSONObject postData) {
        try {
            postData.put("path", path);
            postData.put("schno", userInfo.getSchoolNo());
            new ApiRequest2((UploadResultListener) requireActivity()).request(apiName, session.getTargetUrlBase(), postData, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestGroups() {
        request("getBigdataGroup", "web-bigdata/service/oauth_data/bigdata_group/select", new JSONObject());
    }

    /**
     * Replaces the group list wholesale; the null check covers a reply that arrives before
     * onViewCreated has found the strip. With groups [{key:"a"},{key:"b"}] and nothing selected,
     * "a" is selected and its figures requested. A later group reply keeps the current selection.
     */
    public void handleBigdataGroup(JSONArray data) {
        groups = data;
        if (groupRecyclerView != null) groupRecyclerView.getAdapter().notifyDataSetChanged();
        if (data.length() > 0 && selectedKey.isEmpty()) {
            selectItem(data.optJSONObject(0).optString("key"));
        }
    }

    /**
     * Accepts the reply only when its API name matches the current selection. After picking "a"
     * and then "b", a late "getBigdata_a" reply is ignored, and the figures stay as they are until
     * "getBigdata_b" arrives.
     */
    public void handleBigdata(String apiName, JSONArray data) {
        if (!apiName.equals("getBigdata_" + selectedKey)) return;
        figures = data;
        if (recyclerView != null) recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Public so the host can call it with the tapped key. Every group whose key matches sets the
     * title, so with duplicate keys the last one wins. An unknown key leaves the title unchanged
     * but still updates selectedKey and sends the request.
     */
    public void selectItem(String itemKey) {
        selectedKey = itemKey;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && itemKey.equals(group.optString("key")) && titleText != null) {
                titleText.setText(group.optString("name"));
            }
        }
        // Redraws the strip so onBindViewHolder moves the selected state to the new key.
        if (groupRecyclerView != null) groupRecyclerView.getAdapter().notifyDataSetChanged();
        try {
            JSONObject postData = new JSONObject();
            postData.put("group", itemKey);
            request("getBigdata_" + itemKey, "web-bigdata/service/oauth_data/bigdata/select", postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows of the group strip (name) or of the figures list (name and value).
     */
    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder> {
        /**
         * Chooses both the row layout and which array, groups or figures, the rows read from.
         */
        private final boolean isGroup;

        RowAdapter(boolean isGroup) {
            this.isGroup = isGroup;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = isGroup ? R.layout.item_stat_group : R.layout.item_stat_value;
            return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject item = (isGroup ? groups : figures).optJSONObject(position);
            // A missing or non-object entry becomes an empty object, so optString yields empty
            // text instead of failing.
            if (item == null) item = new JSONObject();
            holder.nameText.setText(item.optString("name"));
            if (isGroup) {
                String key = item.optString("key");
                holder.itemView.setSelected(key.equals(selectedKey));
                // The key is captured on each bind, so a recycled row always reports the group it
                // currently shows.
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) listener.onItemSelected(key);
                });
            } else {
                // valueText is used only for figure rows; group rows never touch it.
                holder.valueText.setText(item.optString("value"));
            }
        }

        @Override
        public int getItemCount() {
            // Reads the array field at call time, so assigning a new array and notifying the
            // adapter is enough to change the row count.
            return (isGroup ? groups : figures).length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView valueText;

            ViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.nameText);
                valueText = v.findViewById(R.id.valueText);
            }
        }
    }
}
