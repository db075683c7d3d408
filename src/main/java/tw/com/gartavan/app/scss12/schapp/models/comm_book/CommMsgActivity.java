/*
 * Shows message records in a RecyclerView, fetched through LeaveDayAdapter.getMsg, with the
 * response arriving asynchronously in onResultArray, which fills MessageAdapter. Reloads go
 * through onFilterChanged, which the top bar can call. For user type "par" the page also reloads
 * on every onResume with the default filter, and shows an add card that opens CommMsgAddActivity.
 * An int extra "id" picks the message to scroll to on the first non-empty load. The progress
 * dialog is shown before each request and dismissed in the result callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import api.LeaveDayAdapter;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import dialog.CameraEditDialog;

import callback.ChatMessageHandler;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CommMsgActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler {
    /**
     * View holder for item_header rows; binding puts one message view into contentLayout and keeps
     * headerText hidden.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        LinearLayout headerLayout;
        LinearLayout contentLayout;
        AlleTextView headerText;

        HeaderHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout);
            contentLayout = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_content);
            headerText = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_header);
        }
    }

    /**
     * Has a single view type, so every position inflates item_header and binds one message object
     * into it. items starts as an empty JSONArray, so getItemCount is 0 before the first setItems.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private JSONArray items = new JSONArray();

        public MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the given array reference and redraws every row through notifyDataSetChanged.
         */
        public void setItems(JSONArray newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_header, parent, false);
            return new HeaderHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            try {
                final JSONObject item = this.items.optJSONObject(position);
                // Holders are recycled, so without clearing, a reused row would stack the previous
                // message view above the new one.
                headerHolder.contentLayout.removeAllViews();
                headerHolder.headerText.setVisibility(View.GONE);
                View view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_comm_msg2, headerHolder.contentLayout, false);
                // CameraEditDialog.bindMsgView fills the inflated item_comm_msg2 view from this
                // item, and the view it returns becomes the row content.
                headerHolder.contentLayout.addView(CameraEditDialog.bindMsgView(CommMsgActivity.this, view, item));

            } catch (Exception e) {
                // A failure is only printed, and the row keeps whatever was added before it.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return this.items.length();
        }
    }

    /**
     * Simple class name after the last dot, for example "a.b.CommMsgActivity" becomes
     * "CommMsgActivity"; used as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Message id to scroll to, read from the "id" extra and 0 when the extra is absent.
     */
    private int selectedId = 0;
    private AppGlobals appGlobals;
    private UserInfo accountInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    /**
     * Last filter index passed to onFilterChanged, reused to reload the same list after a
     * successful reply.
     */
    private int filterType = 0;
    private CardView addCard;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Ensures the scroll to selectedId happens on the first non-empty load only, so later reloads
     * keep the user's position.
     */
    private boolean firstLoad = true;

    private void setupAddButton() {
            addCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(CommMsgActivity.this, CommMsgAddActivity.class));
                }
            });
    }

    /**
     * Adds a new TopBarFragment to modeltopLayout, or replaces the one already there, then
     * configures that instance. A "par" user gets a title built from the user name and no filter;
     * other users get a fixed title and the two filter entries with index 0 selected.
     */
    private void setupTopBar() {
        try {
            FragmentManager TopfragmentManager = getSupportFragmentManager();
            FragmentTransaction topFragmentTransaction = TopfragmentManager.beginTransaction();
            Fragment topContainer = TopfragmentManager.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout);
            TopBarFragment topBarFragment = new TopBarFragment(CommMsgActivity.this);

            if (topContainer == null) {
                topFragmentTransaction.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, topBarFragment);
                topFragmentTransaction.commit();
            } else {
               topFragmentTransaction.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, topBarFragment);
                topFragmentTransaction.commit();
            }
            if (CameraEditDialog.getUserType(CommMsgActivity.this).equals("par")){
                topBarFragment.setLeftIcon(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left).setTitle(CameraEditDialog.getUserName(CommMsgActivity.this).concat("家長"));
            }else {
                topBarFragment.setLeftIcon(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left).setTitle("家長留言")
                        .setFilterItems(buildFilterList(),0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, null)
                .show();
    }

    /**
     * edate is always the current timestamp and only sdate varies per filter. A null type removes
     * the "type" key under org.json put semantics, so the default filter sends no type. The result
     * returns to onResultArray under "getMsg".
     */
    private void requestMessages(String type, String startDate) {
        progressDialog.setMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getMsg");
            para.put("sdate", startDate);
            para.put("edate", DateTools.currentTimestamp(8));
            para.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }


        new LeaveDayAdapter(this).getMsg("getMsg", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
    }

    /**
     * Must run before the first getMsg result arrives, since showMessages compares against
     * selectedId.
     */
    private void readIntentId() {
        this.selectedId = getIntent().getIntExtra("id", 0);
    }

    /**
     * The index values 0 and 1 match the cases handled in onFilterChanged.
     */
    private List buildFilterList() {
        List<JSONObject> filters = new ArrayList<>();
        try {
            JSONObject item = new JSONObject();
            item.put("name", "待回覆");
            item.put("index", 0);
            filters.add(item);

            item = new JSONObject();
            item.put("name", "已回覆");
            item.put("index", 1);
            filters.add(item);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return filters;
    }

    /**
     * Order matters: findViews must assign addCard and recyclerView before setupAddButton and the
     * visibility and adapter steps use them.
     */
    private void initData() {
        appGlobals = AppGlobals.getInstance();
        accountInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        readIntentId();
        findViews();
        setupAddButton();
        setupTopBar();
        if (CameraEditDialog.getUserType(CommMsgActivity.this).equals("par")) {
            addCard.setVisibility(View.VISIBLE);
        } else {
            addCard.setVisibility(View.GONE);
        }
        adapter = new MessageAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks the last index whose "id" equals selectedId, or 0 when none match. For example, ids
     * [5, 9, 12] with selectedId 9 give position 1.
     */
    private void showMessages(JSONArray items) {
        int position = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject message = items.optJSONObject(i);
            if (message.optInt("id") == this.selectedId) {
                position = i;

            }
        }
        // Replaces the adapter data before scrolling so the target position exists in the list.
        this.adapter.setItems(items);
        if (firstLoad) {
            this.recyclerView.scrollToPosition(position);
            firstLoad = false;
        }
    }

    private void findViews() {

        addCard = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.card_add);
        recyclerView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
    }

    // 0: awaiting reply, 1: replied in the last week, anything else: all messages of the last week
    @Override
    public void onFilterChanged(String filterName, int filterIndex) {
        this.filterType = filterIndex;
        // Seven days before now; computed for every filter but not used by case 0.
        String startDate = DateTools.addDays(DateTools.currentTimestamp(8), -7);
        switch (filterIndex) {

            case 0:
                // The unreplied list sends a fixed sdate instead of the seven-day window.
                requestMessages("unreply", "00000000");
                break;

            case 1:
                requestMessages("replied", startDate);
                break;

            default:
                requestMessages(null, startDate);
                break;
        }
    }

    /**
     * Ends the page.
     */
    @Override
    public void closePage() {
        finish();
    }

    /**
     * Only dismisses the progress dialog; single-object results carry no data this page uses.
     */
    @Override
    public void onResult(JSONObject result, String apiName) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirmClick() {
    }

    /**
     * Dispatches on the API name, dismissing the progress dialog first for every response.
     */
    @Override
    public void onResultArray(JSONArray para, String method, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + method + ", para = " + para + ", extra = " + extra);
        progressDialog.dismiss();

        switch (method) {

            case "updateReplyMsg":
                JSONObject object1 = para.optJSONObject(0);
                // A reply counts as saved only when the first result object has "value" above 0; a
                // missing object or value fails.
                if (object1 != null && object1.optInt("value") > 0) {
                    Toast.makeText(this, "回覆成功", Toast.LENGTH_SHORT).show();
                    // Reloads with the stored filterType so the list reflects the new reply state.
                    onFilterChanged("", filterType);
                } else {
                    showAlert(this.getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.error), "回覆失敗");
                }
                break;


            case "getMsg":

                // A non-empty result goes through showMessages for the one-time scroll.
                if (para.length() > 0) {

                    showMessages(para);
                }

                // Also runs for an empty result, which clears the list and leaves firstLoad true
                // for the next non-empty load.
                adapter.setItems(para);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_comm_msg);
        // Registers the activity with AppGlobals before initData builds the page.
        AppGlobals.getInstance().pushActivity(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index -1 takes the default case, all messages from the last seven days. Running it on
        // every resume refreshes the list when returning from CommMsgAddActivity, and it sets
        // filterType to -1.
        if (CameraEditDialog.getUserType(CommMsgActivity.this).equals("par")) {
            onFilterChanged("", -1);
        }

    }
}
