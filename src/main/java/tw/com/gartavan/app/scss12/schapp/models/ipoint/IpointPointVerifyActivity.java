/*
 * Shows the pending point requests of one activity and lets the user approve or refuse each one,
 * or approve all at once. The screen starts from JSON passed in the intent extras "data" (the
 * activity record) and "verifyList" (the pending items), which fill a RecyclerView through
 * PointVerifyAdapter. Each approve or refuse sends an updateVerify request through IpointApi, and
 * array responses are handled in onResultArray by API name. A successful update triggers
 * getVerifyList, which replaces verifyList and the adapter's items, so approveAll always works
 * from the latest fetched list.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.IpointApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointPointVerifyActivity extends BaseActivity implements UploadResultListener {

    /**
     * Keeps only the text after the last dot of the runtime class name, so
     * "a.b.IpointPointVerifyActivity" becomes "IpointPointVerifyActivity"; used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals config;
    private UserInfo authParams;

    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private PointVerifyAdapter adapter;

    /**
     * Activity record from the intent; its "uuid" selects which pending list getVerifyList
     * fetches.
     */
    private JSONObject data;
    /**
     * Current pending items, replaced on every getVerifyList response and read by approveAll to
     * collect uuids.
     */
    private JSONArray verifyList;


    /**
     * Blank or missing extras become an empty object or array, so later loops run zero times. On
     * malformed JSON the exception is only printed and the field keeps the value it had before.
     */
    private void parseIntentData() {
        Intent intent = getIntent();
        String data1 = intent.getStringExtra("data");
        String verifyList1 = intent.getStringExtra("verifyList");
        try {
            if (StringUtil.isBlank(data1)) {
                data = new JSONObject();
            } else {
                data = new JSONObject(data1);
            }
            if (StringUtil.isBlank(verifyList1)) {
                verifyList = new JSONArray();
            } else {
                verifyList = new JSONArray(verifyList1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: intent data must be parsed before the item list is built, and bindViews must
     * run before the RecyclerView receives its layout manager and adapter.
     */
    private void setupContent() {
        config = AppGlobals.getInstance();
        authParams = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        parseIntentData();
        bindViews();
        initOptions();
        setupNavigationBar();
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < verifyList.length(); i++) {
            // optJSONObject yields null for entries that are not objects, and those nulls are
            // still added.
            items.add(verifyList.optJSONObject(i));
        }
        adapter = new PointVerifyAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    //region View Init
    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initOptions() {
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        // Lambdas route the bar's buttons to the private click handlers of this activity.
        View.OnClickListener onBackClickListener = v -> IpointPointVerifyActivity.this.onBackClicked(v);
        View.OnClickListener onApproveAllClickListener = v -> IpointPointVerifyActivity.this.onApproveAllClicked(v);
        float nbTitleTextSize = getResources().getDimension(R.dimen.text_size_title);
        float nbButtonMargin = getResources().getDimension(R.dimen.margin_plus_half);
        final int ICON_COLORS = Color.WHITE;
        ImageView backImgView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, ICON_COLORS, onBackClickListener);
        // The right-hand text button starts approve-all for every item in verifyList.
        TextView approveTxtView = NavigationBar.createTextButton(this, "全部通過", nbTitleTextSize, ICON_COLORS, onApproveAllClickListener);
        navigationBar.setLeftView(backImgView);
        navigationBar.setRightView(approveTxtView, nbButtonMargin);
        navigationBar.setTitle("IPoint-點數管理");
        // show the navigation bar
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Adds the bar if the container is still empty, otherwise replaces the existing fragment
        // so repeated setup does not stack bars.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    //endregion

    //region Request API
    private void requestVerifyList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getVerifyList");
            // optString returns an empty string when the activity record has no "uuid".
            params.put("activity_uuid", data.optString("uuid"));
            new IpointApi(this).selectPointmgt("getVerifyList", config.getTargetUrlBase(), params, authParams.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * status "1" approves and "2" refuses, as used by the adapter and approveAll. A single item is
     * sent as uuid and a bulk request as the comma-joined uuids; blank values are left out of the
     * request entirely.
     */
    private void requestUpdateVerify(String status, String uuid, String uuids) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("method", "updateVerify");
            params.put("status", status);
            if (!StringUtil.isBlank(uuid)) {
                params.put("uuid", uuid);
            }
            if (!StringUtil.isBlank(uuids)) {
                params.put("uuids", uuids);
            }
            new IpointApi(this).updatePointmgt("updateVerify", config.getTargetUrlBase(), params, authParams.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region Callback
    @Override
    public void onResult(JSONObject para, String ApiName) {
        // Every object response is shown as an error dialog.
        progressDialog.dismiss();
        try {
            String msg;
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E1:Not found" becomes "Not found". Without
            // a colon, indexOf gives -1, the start is 0, and the whole message stays.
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
    public void onResultArray(JSONArray para, String ApiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (ApiName) {
            case "getVerifyList":
                // An empty list means nothing is left to verify and the screen closes. Execution
                // still falls through and updates the adapter.
                if (para.length() == 0) {
                    finish();
                }
                verifyList = para;
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < verifyList.length(); i++) {
                    items.add(verifyList.optJSONObject(i));
                }
                adapter.setItems(items);
                break;
            case "updateVerify":
                // Success is judged by the "value" of the first array element being above zero.
                // The list is then refetched so handled items disappear.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                    requestVerifyList();
                } else {
                    // Shows the server's "msg" from extra, or the fallback text when absent.
                    Toast.makeText(this, extra.optString("msg", "審核失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    //endregion

    //region Adapter
    public class PointVerifyAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        /**
         * Holds JSONObject elements, each cast back in onBindViewHolder.
         */
        private List items;

        public PointVerifyAdapter(Context context, List items) {
            super();
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_ipoint_point_verify, parent, false);
            return new PointVerifyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = (JSONObject) items.get(position);
            PointVerifyHolder h = (PointVerifyHolder) holder;
            try {
                // The result is discarded.
                item.optInt("id");
                String uuid = item.optString("uuid");
                String hold_name = item.optString("hold_name");
                String hold_idno = item.optString("hold_idno");
                String hold_posname = item.optString("hold_posname");
                String hold_schno = item.optString("hold_schno");
                int point = item.optInt("point");

                String imgUri = String.format("%s/central/%s/photoes/people/%s.jpg", config.getTargetUrlBase(), hold_schno, hold_idno);
                Glide.with(IpointPointVerifyActivity.this)
                        .load(imgUri)
                        .error(R.drawable.icon_account_default)
                        .into(h.picView);
                h.nameView.setText(String.format("%s %s", hold_posname, hold_name));
                // Shows the requested point count; a missing "point" shows 0.
                h.contentView.setText(String.format("該人員申請點數%s點", point));
                // Listeners are set again on every bind because holders are recycled. Each
                // listener captures the uuid of the row currently bound, so a click acts on the
                // visible item.
                h.refuseCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestUpdateVerify("2", uuid, null);
                    }
                });
                h.passCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestUpdateVerify("1", uuid, null);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once per holder so binding does not search the layout each
         * time.
         */
        class PointVerifyHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            RoundedImageView picView;
            AlleTextView nameView;
            AlleTextView contentView;
            CardView refuseCard;
            CardView passCard;

            PointVerifyHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                picView = (RoundedImageView) itemView.findViewById(R.id.img_pic);
                nameView = (AlleTextView) itemView.findViewById(R.id.tv_name);
                contentView = (AlleTextView) itemView.findViewById(R.id.tv_content);
                refuseCard = (CardView) itemView.findViewById(R.id.cardview_refuse);
                passCard = (CardView) itemView.findViewById(R.id.cardview_pass);
            }
        }

    }
    //endregion

    //region OnClickListener
    public void finishPage() {
        finish();
    }

    private void onBackClicked(View v) {
        finishPage();
    }

    private void onApproveAllClicked(View v) {
        approveAll();
    }

    /**
     * Approves every item currently in verifyList with a single request.
     */
    public void approveAll() {
        // join all uuids into a comma separated list
        String uuids = "";
        for (int i = 0; i < verifyList.length(); i++) {
            // Each uuid gets a leading comma, so uuids "a" and "b" build ",a,b".
            uuids = uuids.concat(String.format(",%s", verifyList.optJSONObject(i).optString("uuid")));
        }
        // Drops the first comma, giving "a,b". An empty list passes an empty string, so the
        // request is sent with a status but no uuids.
        requestUpdateVerify("1", null, !StringUtil.isBlank(uuids) ? uuids.substring(1) : uuids);
    }
    //endregion

    //region Override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupContent, because bindViews looks up the RecyclerView
        // in it.
        setContentView(R.layout.activity_ipoint_point_verify);
        AppGlobals.getInstance().pushActivity(this);
        setupContent();
    }


    //endregion

}
