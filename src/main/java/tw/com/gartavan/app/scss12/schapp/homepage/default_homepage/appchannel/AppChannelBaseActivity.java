/*
 * Gives the bureau push screens one lifecycle: onCreate sets the layout, parses the "data" extra
 * into data, adds the top bar, wires the list to RowAdapter and calls requestList. Every request
 * goes through ApiRequest3 with the session's base URL and access token. Replies come back to
 * onSuccess2, where the name "list" replaces rows and refreshes the list, and every other name
 * goes to onOtherReply. The adapter reads rows on each bind, so a subclass only fills one
 * RowHolder per row.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.AlertDialog;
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
import app.listener.ApiCallback;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Shared frame of the education-bureau push screens opened from AppChannelFragment: a top bar, a
 * list loaded from the web-annpush API ("list" reply) and one row layout (title, content, date,
 * action button). Subclasses give the title, the request and the row actions.
 */
public abstract class AppChannelBaseActivity extends BaseActivity implements ApiCallback {

    protected AppGlobals session;
    /**
     * Stays an empty object when the extra is missing or not valid JSON, so optString reads in
     * subclasses then give empty strings.
     */
    protected JSONObject data = new JSONObject();
    /**
     * Replaced as a whole by each "list" reply; the adapter counts and binds straight from it.
     */
    protected JSONArray rows = new JSONArray();
    protected RecyclerView recyclerView;
    protected AlleTextView noDataText;

    protected abstract String getTitleText();

    protected abstract void requestList();

    protected abstract void bindRow(JSONObject row, RowHolder holder);

    /**
     * An overriding layout must still hold recyclerView, noDataText and modeltopLayout.
     */
    protected int getLayoutId() {
        return R.layout.activity_app_channel_list;
    }

    protected void request(String apiName, String path, JSONObject para) {
        // Needs session, which onCreate sets before it first calls requestList; this activity is
        // the callback for the reply.
        new ApiRequest3(this).request(apiName, session.getTargetUrlBase(), path, para, session.getAccessToken());
    }

    /**
     * Replies other than "list" go here.
     */
    protected void onOtherReply(String apiName, JSONArray result) throws JSONException {
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle(getTitleText());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        if ("list".equals(apiName)) {
            // The result array becomes rows as it is; 0 rows show noDataText, and 3 rows hide it
            // and show 3 items.
            rows = result;
            noDataText.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            onOtherReply(apiName, result);
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        // Falls back to the unkoown_error string, then drops everything up to and including the
        // first colon: "E01:No data" shows "No data", and a message with no colon shows whole,
        // since indexOf gives -1 and substring starts at 0.
        String message = result.optString("message", getString(R.string.unkoown_error));
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1)).setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first so setupNavigationBar and the view lookups below find their
        // views.
        setContentView(getLayoutId());
        session = AppGlobals.getInstance();
        String extra = getIntent().getStringExtra("data");
        if (extra != null) {
            try {
                // A malformed extra is logged and data keeps its empty object.
                data = new JSONObject(extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.noDataText);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RowAdapter(this));
        // Runs last, once session, data and the views are set, since subclasses read all three in
        // their requests and bindings.
        requestList();
    }

    protected static class RowHolder extends RecyclerView.ViewHolder {
        public AlleTextView titleText;
        public AlleTextView contentText;
        public AlleTextView dateText;
        public AlleTextView actionBtn;

        RowHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.titleText);
            contentText = v.findViewById(R.id.contentText);
            dateText = v.findViewById(R.id.dateText);
            actionBtn = v.findViewById(R.id.actionBtn);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        private final Context context;

        RowAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_app_channel, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // A missing or non-object entry binds as an empty object, so bindRow never receives
            // null.
            JSONObject row = rows.optJSONObject(position);
            bindRow(row == null ? new JSONObject() : row, holder);
        }

        @Override
        public int getItemCount() {
            return rows.length();
        }
    }
}
