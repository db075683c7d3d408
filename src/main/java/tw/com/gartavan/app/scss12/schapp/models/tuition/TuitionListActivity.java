/*
 * Lists tuition payment records for the current user in a RecyclerView and opens a detail screen
 * for a tapped row. onCreate registers the activity with the shared globals, inflates the layout
 * and calls loadData, which installs the title bar, binds views, shows the school name and builds
 * the list. The items list is shared state: setupList fills it, the inner adapter reads its size
 * and entries, and openDetail passes the chosen entry as JSON text to TuitionDetailActivity. API
 * error results become an alert, and the back key finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.tuition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.listener.UploadResultListener;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

//--------------------------------------------------------------------------------------------------------
public class TuitionListActivity extends BaseActivity implements UploadResultListener, ApiCallback {
    /**
     * Simple class name, the text after the last dot of the full name, used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Raw list of JSONObject rows; both the adapter and openDetail cast each entry back to
     * JSONObject, so any other type stored here fails at that cast.
     */
    private List items;
    private AppGlobals session;
    private UserInfo user;
    private RecyclerView recyclerView;

    private AlleTextView schoolNameText;
    private AlleTextView noDataText;

    //--------------------------------------------------------------------------------------------------------
    private void bindViews() {
        noDataText = this.findViewById(R.id.noData);
        schoolNameText = findViewById(R.id.schnameText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    //--------------------------------------------------------------------------------------------------------
    private void setupList(JSONArray data) throws JSONException {
        items = new ArrayList();
        for (int i = 0; i < 10; i++) {
            JSONObject item = new JSONObject();
            items.add(item);
        }

        // addItemDecoration adds another divider each time it is called, so this setup is meant to
        // run once per RecyclerView.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter keeps no copy of the rows and reads items from the enclosing activity, so
        // items must be assigned before this point.
        TuitionAdapter adapter = new TuitionAdapter(this);
        recyclerView.setAdapter(adapter);

        // The empty-state label shows only when there are no rows; otherwise it is removed from
        // the layout.
        if (items.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

    }

    //--------------------------------------------------------------------------------------------------------
    private void showTitleBar(String title) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(fm.findFragmentById(R.id.modeltopLayout) ==  null) {
            Modeltop modeltop = Modeltop.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, modeltop);
            ft.commitAllowingStateLoss();
        } else {
            Modeltop modeltop = Modeltop.newInstance(title, 4);
            ft.replace(R.id.modeltopLayout, modeltop);
            ft.commitAllowingStateLoss();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private void loadData() {
        // Order matters: user must be loaded before showSchoolName, and views must be bound before
        // anything writes to them.
        user = AccountManager.getInstance(this).getCurrentUser();
        showTitleBar("線上學雜費繳費");
        bindViews();
        showSchoolName();
        // setupList declares JSONException, so it is caught here and a failure only prints a stack
        // trace.
        try {
            setupList(new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private void openDetail(int position) {
        // The row is sent as its JSON text under the "data" extra, because an Intent cannot carry
        // a JSONObject directly.
        JSONObject item = (JSONObject) items.get(position);
        Intent intent = new Intent(this, TuitionDetailActivity.class);
        intent.putExtra("data", item.toString());
        startActivity(intent);
    }

    private void showSchoolName() {
        schoolNameText.setText(user.getSchoolName());
    }

    //--------------------------------------------------------------------------------------------------------
    public class TuitionAdapter extends RecyclerView.Adapter<TuitionAdapter.ItemHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public TuitionAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // The row count follows items, so items must not be null once the adapter is attached.
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            getItemViewType(position);
            JSONObject item = (JSONObject) items.get(position);
            holder.titleText.setText("107學年度第二學期代收代辦費");

            // Each branch sets both the text and the colour, so a recycled holder never keeps the
            // other state's colour.
            if (position == 2) {
                holder.statusText.setText("尚未繳費");
                holder.statusText.setTextColor(Color.parseColor("#f15a25"));
            } else {
                holder.statusText.setTextColor(Color.parseColor("#474b90"));
                holder.statusText.setText("已繳費");
            }

        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = inflater.inflate(R.layout.models_tuition_list_item, parent, false);
            return new ItemHolder(view);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            AlleTextView titleText;
            AlleTextView statusText;


            ItemHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                titleText = view.findViewById(R.id.titleText);
                statusText = view.findViewById(R.id.statusText);


                // The listener is set once per holder and reads getAdapterPosition at click time,
                // so a reused holder opens the row it currently shows.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(getAdapterPosition());
                    }
                });


            }
        }
    }

    //--------------------------------------------------------------------------------------------------------
    /*************************************************************************/
    @Override
    public void onResult(JSONObject extra, String tag) {
        AppLog.debug(className,"ApiName = " + tag + " para = " + extra );

        try {
            // Falls back to the local unknown-error string when the result has no "message" key.
            String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon, so "E01: timeout" gives "
            // timeout"; with no colon the whole message stays.
            msg = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResultArray(JSONArray resultArray, String tag, JSONObject extra) {
        AppLog.debug(className,"ApiName = " + tag + " para = " + resultArray );

        switch (tag) {

        }

    }

    @Override
    public void onBack() {
        closePage();
    }

    @Override
    public void onAction() {

    }

    @Override
    public void closePage() {
        finish();

    }

    /*************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_tuition_list);
        loadData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back-key event, ignoring auto-repeats, and consumes it so the
        // default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

}
//--------------------------------------------------------------------------------------------------------
