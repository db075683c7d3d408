/*
 * Lists server announcements and opens one in a detail screen when it is tapped. onCreate sets the
 * layout and runs initData, which reads the session and current user, builds the navigation bar
 * and the recycler view, then asks AnnouncementApi for the list. A getServerAnnounce array
 * arriving in onResultArray toggles the no-data text and refills announces, which the inner
 * AnnounceAdapter reads directly. onResult shows a server message in a dialog. Tapping a row
 * passes that announcement as a JSON string to MaintainAnnounceDetailActivity.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.AnnouncementApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;

import app.listener.UploadResultListener;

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
 * Lists server announcements. AnnouncementApi delivers its results through the UploadResultListener
 * callbacks, which tell calls apart by API name.
 */
public class MaintainAnnounceActivity extends BaseActivity implements UploadResultListener {
    private AppGlobals session;
    private UserInfo appConfig;

    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    private AnnounceAdapter adapter;
    /**
     * Log tag built from the text after the last dot of the full class name; for a name ending in
     * setting.MaintainAnnounceActivity it yields MaintainAnnounceActivity.
     */
    final private String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Shared with AnnounceAdapter, which reads this field on every call, so assigning a new list
     * here is what the adapter sees next.
     */
    private List announces = new ArrayList();

    /**
     * Builds a fresh list from the array, swaps it into announces, then tells the adapter to
     * redraw every row. getJSONObject throws JSONException for a non-object entry; the throw skips
     * notifyDataSetChanged and propagates out of onResultArray.
     */
    private void updateAnnounces(JSONArray results) throws JSONException {
        announces = new ArrayList();

        for (int i = 0; i < results.length(); i++) {
            JSONObject data = results.getJSONObject(i);
            announces.add(data);
        }

        adapter.notifyDataSetChanged();
    }

    private void setupEmptyState() {
    }


    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener leftBtnListener = view -> onBackButtonClick(view);

        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null,
                -1, leftBtnListener));
        navigationBar.setTitle( getString(R.string.system_announce));
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        Fragment targetFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (targetFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Sends a list request carrying the OS type, app id, target domain, county and school numbers,
     * the app version name and a version id read from resources. AnnouncementApi is constructed
     * with this activity as its listener.
     */
    private void requestAnnounceList() {
        try {
            JSONObject parameters = new JSONObject();

            parameters.put("method", "list");
            parameters.put("ostype", "1");
            parameters.put("appid", AppGlobals.getInstance().getAppId());
            parameters.put("domain", session.getTargetUrlBase());
            // appConfig and session are set in initData before this method runs; both are read
            // here.
            parameters.put("country_id", appConfig.getCountyId());
            parameters.put("schno", appConfig.getSchoolNo());
            parameters.put("version_name", session.getVersionName());
            parameters.put("version_id", getString(R.string.maintain_version_id));

            AnnouncementApi apiClient3 = new AnnouncementApi(this);
            apiClient3.requestAnnouncements(session.getApiUrl(), parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: session and appConfig feed the request, the adapter must exist before
     * setupRecyclerView attaches it, and noDataText is looked up there before any result can
     * toggle it.
     */
    private void initData() {
        session = AppGlobals.getInstance();
        appConfig = AccountManager.getInstance(this).getCurrentUser();

        adapter = new AnnounceAdapter(this);

        setupNavigationBar();
        setupRecyclerView();
        setupEmptyState();
        requestAnnounceList();
    }

    private void goBack() {
        finish();
    }

    private void onBackButtonClick(View view) {
        goBack();
    }

    private void setupRecyclerView() {
        // Kept in a field because onResultArray shows or hides it.
        noDataText = findViewById(R.id.noDataText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the response's message field in a dialog with a confirm button. If para has no message
     * key, getString throws; the exception is printed and no dialog appears.
     */
    @Override
    public void onResult(JSONObject para, String apiname) {
        AppLog.debug(tag, "ApiName = " + apiname + " para = " + para);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice)
                    .setMessage(para.getString("message"))
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the getServerAnnounce name is acted on; results under any other API name are logged and
     * otherwise ignored.
     */
    @Override
    public void onResultArray(JSONArray para, String apiname, JSONObject source) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiname + " para = " + para);

        switch (apiname) {
            case "getServerAnnounce":
                // An empty array only shows the no-data text; announces and the rows already on
                // screen stay unchanged.
                if( para.length() < 1 ) {
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                    updateAnnounces(para);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_maintain_announce);
        // Runs after setContentView so the findViewById calls inside it find the inflated views.
        initData();
    }

    /**
     * An inner, non-static class, so it reads the outer announces field; the item count is that
     * list's size at the time of each call.
     */
    public class AnnounceAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public AnnounceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return announces.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates AnnounceViewHolder.
            // sdate goes through DateTools.formatByStyle before display.
            JSONObject data = (JSONObject) announces.get(position);
            AnnounceViewHolder viewHolder = (AnnounceViewHolder) holder;

            viewHolder.titleText.setText(data.optString("title"));
            viewHolder.contentText.setText(data.optString("content"));
            viewHolder.dateText.setText(DateTools.formatByStyle(data.optString("sdate"), false, "7"));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself; parent still
            // supplies the layout params.
            View itemView = inflater.inflate(R.layout.activity_maintain_announce_list_item,
                    parent, false);

            return new AnnounceViewHolder(itemView);
        }


        class AnnounceViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView dateText;
            AlleTextView titleText;
            AlleTextView contentText;

            AnnounceViewHolder(@NonNull View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                titleText = itemView.findViewById(R.id.titleText);
                contentText = itemView.findViewById(R.id.contentText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns NO_POSITION, which is -1, when the holder is
                        // not bound to a position, for example during a layout change; the tap is
                        // ignored in that case.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject data = (JSONObject) announces.get(getAdapterPosition());

                        Intent intent = new Intent(MaintainAnnounceActivity.this, MaintainAnnounceDetailActivity.class);
                        // The whole announcement is passed as a JSON string under the key data,
                        // which MaintainAnnounceDetailActivity parses back into an object.
                        intent.putExtra("data", data.toString());
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
