/*
 * Lists the roles the account can switch to and starts the switch. requestRoles queries the
 * program-auth service with method getByCa. onSuccess2 takes the roles from the first result
 * object and filters them with RoleSelector.filterRolesForApp. It then adds the user's idno, name
 * and a loginChk flag to each role and fills roleList. The adapter marks the rows whose loginChk
 * is true, and a tap passes the row's position to onRoleChosen, which subclasses may override.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.ApiCallback;
import app.login.RoleSelector;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Role switch (切換身分): lists the roles of the account that this app can use ("getByCa",
 * filtered by RoleSelector.filterRolesForApp), marks the current one, and switches to the tapped
 * role through RoleSelector.startChangeRole.
 */
public class RoleManagerActivity extends BaseActivity implements ApiCallback {

    protected AppGlobals session;
    protected UserInfo userInfo;
    /**
     * Filled only by onSuccess2. Each entry is a filtered role carrying the added idno, name and
     * loginChk.
     */
    protected final List<JSONObject> roleList = new ArrayList<>();
    private RecyclerView recyclerView;
    private AlleTextView noDataText;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("切換身分");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void requestRoles() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getByCa");
            // Sent with the access token. The reply arrives under the name getRoleList.
            new ApiRequest3(this).request("getRoleList", session.getTargetUrlBase(), "web-app_program/service/oauth_data/app_program_auth/select", para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the tapped row.
     */
    protected void onRoleChosen(int position) {
        // The role passed on already carries the idno, name and loginChk added in onSuccess2.
        RoleSelector.startChangeRole(this, roleList.get(position));
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        // Other api names and empty replies are ignored, leaving the list and the no-data text as
        // they were.
        if (!"getRoleList".equals(apiName) || result.length() < 1) return;
        JSONObject data = result.getJSONObject(0);
        // A reply without "roles" gives the filter an empty array instead of making getJSONArray
        // throw.
        JSONArray roles = RoleSelector.filterRolesForApp(this, data.has("roles") ? data.getJSONArray("roles") : new JSONArray());
        roleList.clear();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            role.put("idno", userInfo.getIdno());
            role.put("name", userInfo.getName());
            // loginChk is true where ca_index equals the user's current index. For example, a
            // current index of "2" marks the role with ca_index "2" as current.
            role.put("loginChk", userInfo.getCaIndex().equals(role.optString("ca_index")));
            roleList.add(role);
        }
        noDataText.setVisibility(roleList.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        // Only the no-data text changes; any roles already listed stay.
        noDataText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_role_manager);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.noDataText);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RoleAdapter(this));
        // The request is sent after the adapter is attached, because onSuccess2 redraws through
        // it.
        requestRoles();
    }

    private class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.ViewHolder> {
        private final Context context;

        RoleAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_role_manager, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject role = roleList.get(position);
            holder.schoolText.setText(role.optString("schname"));
            holder.posNameText.setText(role.optString("posname"));
            holder.currentText.setVisibility(role.optBoolean("loginChk") ? View.VISIBLE : View.GONE);
            // The position is read at click time, so the tap uses the row's current place in
            // roleList.
            holder.itemView.setOnClickListener(v -> onRoleChosen(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return roleList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView schoolText;
            AlleTextView posNameText;
            AlleTextView currentText;

            ViewHolder(View v) {
                super(v);
                schoolText = v.findViewById(R.id.schoolText);
                posNameText = v.findViewById(R.id.posNameText);
                currentText = v.findViewById(R.id.currentText);
            }
        }
    }
}
