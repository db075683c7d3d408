/*
 * Shows the staff-permission screen as two tabs: a department list and a module list whose rows
 * carry a head-count badge. The boolean deptMode is the shared state: it picks which endpoint
 * reloadList calls, how bindItem fills each row, which screen a row tap opens, and how the two tab
 * buttons are styled. Server results pass through handleAuthData into submitAuthList, which posts
 * a list of JSON objects to the adapter on the UI thread. Separately, every resume fetches the
 * permission change log and shows a tappable banner with its entry count that opens the log
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.hr.HumanResourceUtils;
import app.ui.ViewStyler;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceDeptAuthActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceLogActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceModuleAuthActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HumanResourceAuthFragment extends Fragment {

    /**
     * Set in onAttach, which Android runs before onCreateView and onViewCreated, so these are
     * ready when views are styled and requests are made.
     */
    private Context context;
    private AppGlobals session;
    private UserInfo user;

    private LinearLayout layoutNotification;
    private AlleTextView tvNotification;
    private AlleTextView btnByDept;
    private AlleTextView btnByModule;
    private RecyclerView recyclerView;

    private RecyclerAdapter adapter;
    /**
     * Starts true, so the first load, the first tab highlight and the first row binding are all
     * for departments.
     */
    private boolean deptMode = true;

    public static HumanResourceAuthFragment newInstance() {
        return new HumanResourceAuthFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_human_resource_auth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        bindClickListeners();
        setupRecyclerView();
        // Order matters: reloadList calls adapter.setData at once, so setupRecyclerView must have
        // created the adapter first.
        reloadList();
    }

    /** The banner is counted from the log each time the tab shows again (after changes made on the screens it opens). */
    @Override
    public void onResume() {
        super.onResume();
        loadAuthCount();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.session = AppGlobals.getInstance();
        this.user = AccountManager.getInstance().getCurrentUser();
    }

    private void bindViews(View view) {
        layoutNotification = (LinearLayout) view.findViewById(R.id.layout_notification);
        tvNotification = (AlleTextView) view.findViewById(R.id.tv_notification);
        btnByDept = (AlleTextView) view.findViewById(R.id.btn_by_dept);
        btnByModule = (AlleTextView) view.findViewById(R.id.btn_by_module);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Styles both tabs for the starting mode before any tap; relies on context already set by
        // onAttach.
        updateTabStyles();
    }

    private void bindClickListeners() {
        btnByDept.setOnClickListener(this::selectDeptMode);
        btnByModule.setOnClickListener(this::selectModuleMode);
        layoutNotification.setOnClickListener(this::openLogActivity);
    }

    private void setupRecyclerView() {
        // bindItem reads deptMode each time a row is bound, so the same adapter and row layout
        // serve both tabs.
        adapter = new RecyclerAdapter(context, R.layout.item_human_resource_auth, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    private void bindItem(ItemHolder holder, JSONObject item, int position) {
        AlleTextView tvName = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView tvBadge = (AlleTextView) holder.getView(R.id.tv_badge);

        // Department rows hide the badge explicitly because a recycled row view may still show it
        // from module mode.
        if (deptMode) {
            tvName.setText(item.optString("deptName"));
            tvBadge.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> openDeptAuth(item, v));
            return;
        }

        tvName.setText(item.optString("progName"));

        // Sums four counters, each defaulting to 0 when absent; e.g. auth1=2, auth2=0, auth3=1 and
        // no auth4 give 3, shown as "3人".
        int total = item.optInt("auth1", 0)
                + item.optInt("auth2", 0)
                + item.optInt("auth3", 0)
                + item.optInt("auth4", 0);

        tvBadge.setVisibility(View.VISIBLE);
        tvBadge.setText(total + "人");

        ViewStyler.with(context)
                .cornerRadius(10)
                .stroke(1, "#007BA1")
                .pressedStroke(1, "#007BA1")
                .padding(0, 0, 10, 10)
                .applyTo(tvBadge);

        holder.itemView.setOnClickListener(v -> openModuleAuth(item, v));
    }

    /* =========================
     * Tab handling
     * ========================= */

    private void selectDeptMode(View view) {
        // Tapping the tab that is already active returns here, so no restyle or refetch happens.
        if (deptMode) {
            return;
        }

        deptMode = true;
        updateTabStyles();
        reloadList();
    }

    private void selectModuleMode(View view) {
        if (!deptMode) {
            return;
        }

        deptMode = false;
        updateTabStyles();
        reloadList();
    }

    /**
     * The active tab is filled blue with white text, the other white with a grey border and grey
     * text; in each call the pressedStroke colour works out the same as the stroke colour.
     */
    private void updateTabStyles() {
        ViewStyler.with(context)
                .cornerRadius(15)
                .backgroundColor(deptMode ? "#007BA1" : "#FFFFFF")
                .stroke(1, deptMode ? "#007BA1" : "#E8EAEB")
                .pressedStroke(1, deptMode ? "#007BA1" : "#E8EAEB")
                .applyTo(btnByDept);

        btnByDept.setTextColor(Color.parseColor(deptMode ? "#FFFFFF" : "#888888"));

        ViewStyler.with(context)
                .cornerRadius(15)
                .backgroundColor(!deptMode ? "#007BA1" : "#FFFFFF")
                .stroke(1, !deptMode ? "#007BA1" : "#E8EAEB")
                .pressedStroke(1, deptMode ? "#E8EAEB" : "#007BA1")
                .applyTo(btnByModule);

        btnByModule.setTextColor(Color.parseColor(deptMode ? "#888888" : "#FFFFFF"));
    }

    private void reloadList() {
        // Clears the rows before the request so rows fetched for the other tab are not re-bound
        // with the new mode's keys while waiting; if the request fails the list stays empty.
        adapter.setData(new ArrayList<>());

        if (deptMode) {
            fetchDeptAuth();
            return;
        }

        fetchModuleAuth();
    }

    /* =========================
     * Data
     * ========================= */

    private void fetchDeptAuth() {
        HumanResourceUtils.getDeptList(session, user, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray json, JSONObject msg) {
                // Both fetches feed the same handler, so rows hold whatever fields the chosen
                // endpoint returns.
                handleAuthData(json);
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    private void fetchModuleAuth() {
        HumanResourceUtils.getModuleProgram(session, user.getSchoolNo(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray json, JSONObject msg) {
                handleAuthData(json);
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    private void loadAuthCount() {
        // The banner count is simply the number of entries the log request returns.
        HumanResourceUtils.getModuleAuthChangeLog(session, user.getSchoolNo(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray json, JSONObject msg) {
                // The response can arrive after the fragment is detached; without an activity
                // there is nothing to update.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    tvNotification.setText(String.format(
                            "30日內職務權限異動資料 %s筆，請點選確認",
                            json.length()
                    ));

                    // With zero entries the banner is hidden; e.g. 3 entries show it with the
                    // count 3.
                    layoutNotification.setVisibility(json.length() > 0 ? View.VISIBLE : View.GONE);
                });
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    private void handleAuthData(JSONArray json) {
        submitAuthList(json);
    }

    /**
     * Keeps only entries that are JSON objects and skips the rest; a null array yields an empty
     * list, which still replaces the shown rows.
     */
    private void submitAuthList(JSONArray json) {
        List<JSONObject> list = new ArrayList<>();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.optJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        if (getActivity() == null) {
            return;
        }

        // The list is built before posting, so only the finished list crosses to the UI thread.
        getActivity().runOnUiThread(() -> adapter.setData(list));
    }

    /* =========================
     * Navigation
     * ========================= */

    private void openLogActivity(View view) {
        startActivity(new Intent(context, HumanResourceLogActivity.class));
    }

    private void openDeptAuth(JSONObject item, View view) {
        // Row fields are read with optString, so a missing id or name is passed on as an empty
        // string.
        Intent intent = new Intent(context, HumanResourceDeptAuthActivity.class);
        intent.putExtra("deptId", item.optString("deptId"));
        intent.putExtra("deptName", item.optString("deptName"));
        startActivity(intent);
    }

    private void openModuleAuth(JSONObject item, View view) {
        Intent intent = new Intent(context, HumanResourceModuleAuthActivity.class);
        intent.putExtra("progId", item.optString("progId"));
        intent.putExtra("progName", item.optString("progName"));
        startActivity(intent);
    }
}
