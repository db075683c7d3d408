/*
 * Manages pickup places: it lists them from the school server, adds a place through a dialog and
 * switches each place on or off with a checkbox. Requests go through SchoolApi with the current
 * user's target URL and token. Replies come back to onResultArray, keyed by the api names
 * "getPlace", "newPlace" and "setPlace", or to onResult, which always reports an error. Every add
 * or status change ends with loadPlaces, so the list is rebuilt from the server's data instead of
 * being edited in place. showPlaces gives each place a tag colour, and PlaceAdapter renders the
 * JSON objects and sends checkbox changes back through updatePlaceStatus.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SchoolApi;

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

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class PickupSettingPlace extends BaseActivity implements UploadResultListener {
    /**
     * Short class name for log lines, taken as the text after the last dot of the fully qualified
     * name: "a.b.PickupSettingPlace" becomes "PickupSettingPlace".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") +1);
    private AppGlobals sessionManager;
    private RecyclerView recyclerView;
    private UserInfo userAccount;
    private PlaceAdapter adapter;
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;
    /**
     * Palette that showPlaces cycles through for enabled places. Its length sets the wrap-around
     * point.
     */
    private final String [] colorCodes = {"#428AC7","#2BC193","#F4B60E","#AE7DE8","#ED77A9","#FC9835"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_pickup_setting_place);
        init();
    }

    private void init() {
        sessionManager = AppGlobals.getInstance();
        userAccount = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        findViews();
        setupNavigationBar();
        initEmptyState();
        loadPlaces();

        // The adapter starts with an empty list. showPlaces later swaps in the server's places
        // through setItems.
        adapter = new PlaceAdapter(this, new ArrayList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    private void initEmptyState() {

    }

    private void setupNavigationBar() {
        Resources res = getResources();
        final float margin = res.getDimension(R.dimen.margin_plus_half);

        NavigationBar nb = NavigationBar.newInstance();
        int iconResId = R.drawable.icon_chevron_left;
        ImageView leftImgBtn = NavigationBar.createButton(this, iconResId, null, null, Color.WHITE, this::onBackClick);
        iconResId = R.drawable.icon_plus;
        ImageView rightImgBtn1 = NavigationBar.createButton(this, iconResId, null, null, Color.WHITE, this::onAddClick);
        rightImgBtn1.setId(R.id.pickupAddPlaceBtn);
        String title = "設定接送地點";
        nb.setTitle(title);
        nb.setLeftView(leftImgBtn);
        nb.setRightView(rightImgBtn1, margin);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is added when the container is empty and replaced otherwise, so repeated setup
        // leaves only one bar.
        if(fm.findFragmentById(R.id.modeltopLayout) == null)
            ft.add(R.id.modeltopLayout, nb);
        else ft.replace(R.id.modeltopLayout, nb);
        ft.commitAllowingStateLoss();
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onAddClick(View view) {
        showAddDialog();
    }

    public void showAddDialog() {
        buildAddDialog();
    }

    private void buildAddDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_setting_place, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        final EditText subnameEdit = view.findViewById(R.id.subnameEdit);
        final EditText nameEdit = view.findViewById(R.id.nameEdit);
        AlleTextView cancelText = view.findViewById(R.id.cancelText);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is in progress, so a second add cannot be sent
                // before the first reply arrives.
                if(progressDialog.isShowing())return;
                int id = v.getId();
                if (id == R.id.cancelText) {
                    dialog.dismiss();
                } else if (id == R.id.confirmText) {
                    String subnameValue = subnameEdit.getText().toString();
                    String nameValue = nameEdit.getText().toString();
                    // Both fields must be non-empty. If either is blank nothing is sent, yet the
                    // dialog still closes below, so the input is discarded without a message.
                    if(!subnameValue.equals("") && !nameValue.equals(""))
                        addPlace(nameValue, subnameValue);
                    dialog.dismiss();
                }
            }
        };
        cancelText.setOnClickListener(cl);
        confirmText.setOnClickListener(cl);
        dialog.show();
    }

    public void goBack() {
        finish();
    }

    @Override
    public void onResult(JSONObject result, String apiName) {
        try{
            // Any reply here ends the pending request, so the dialog is closed first. The reply is
            // always shown as an error alert, using the unknown-error string when there is no
            // message.
            progressDialog.dismiss();
            String msg;
            if (result.has("message"))
                msg = result.getString("message");
            else msg = getString(R.string.unkoown_error);
            // Everything up to and including the first colon is dropped: "E01:Bad token" becomes
            // "Bad token". Text without a colon stays whole, because indexOf gives -1 and the
            // substring then starts at 0.
            msg = msg.substring(msg.indexOf(":") +1);
            showAlert(getString(R.string.error), msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " +apiName + " para = "+ result +" extra = "+extra);
        switch (apiName){
            case "getPlace":
                progressDialog.dismiss();
                // An empty result shows the no-data text. The list is still rebuilt, so old rows
                // disappear.
                if (result.length() == 0)noDataText.setVisibility(View.VISIBLE);
                else noDataText.setVisibility(View.GONE);
                showPlaces(result);
                break;
            case "newPlace":
                progressDialog.dismiss();
                // The first element's value decides the outcome. Above zero means success.
                // Otherwise a server message in extra is shown as an alert, and the generic
                // failure toast appears only when there is no such message.
                JSONObject obj = result.optJSONObject(0);
                int rsl = obj.optInt("value");
                if (rsl > 0)
                    Toast.makeText(this,"新增成功",Toast.LENGTH_SHORT).show();
                else if(extra.has("msg")){
                    String err = extra.optString("msg");
                    showAlert("提示",err);
                }else Toast.makeText(this,"新增失敗",Toast.LENGTH_SHORT).show();

                // The list is reloaded in every outcome so it matches the server.
                loadPlaces();
                break;
            case "setPlace":
                // No progress dialog is dismissed here because updatePlaceStatus does not show
                // one. The success and failure rules are the same as for newPlace.
                JSONObject re = result.optJSONObject(0);
                int id = re.optInt("value");
                if (id > 0)
                    Toast.makeText(this,"修改成功",Toast.LENGTH_SHORT).show();
                else if(extra.has("msg")){
                    String err = extra.optString("msg");
                    showAlert("提示",err);
                }
                 else Toast.makeText(this,"修改失敗",Toast.LENGTH_SHORT).show();

                loadPlaces();
                break;
            default:break;
        }
    }

    /**
     * Shows the progress dialog and requests all places. The reply arrives in onResultArray as
     * "getPlace", which dismisses the dialog and fills the list.
     */
    protected void loadPlaces() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getPlace");
            new SchoolApi(this).query("getPlace",
                    userAccount.getTargetUrl(), param, userAccount.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new place's name and subname. The progress dialog stays up until the "newPlace"
     * reply arrives.
     */
    protected void addPlace(String name, String subname) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "newPlace");
            param.put("name", name);
            param.put("subname", subname);
            new SchoolApi(this).create("newPlace", userAccount.getTargetUrl(), param, userAccount.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a status change for one place id, "1" for on and "2" for off, without the progress
     * dialog. The "setPlace" reply then reloads the list.
     */
    protected void updatePlaceStatus(int id, String status) {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "setPlace");
            param.put("id", id);
            param.put("status", status);
            new SchoolApi(this).update("setPlace", userAccount.getTargetUrl(), param, userAccount.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable alert with a single confirm button that only closes it.
     */
    private void showAlert(String title, String message)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // Enabled places get the next tag colour in order, disabled ones are grey.
    private void showPlaces(JSONArray places) {
        // j counts only enabled places. Statuses "1", "2", "1" give the first colour, then grey,
        // then the second colour. The seventh enabled place wraps back to the first colour, since
        // 6 % 6 is 0. A missing status counts as disabled. The colour is written into each JSON
        // object for the adapter to read.
        List list = new ArrayList();
        int j = 0;

        for (int i = 0; i < places.length(); i++) {
            JSONObject obj = places.optJSONObject(i);
            String status = obj.has("status") ? obj.optString("status") : "";
            try {
                if (status.equals("1")) {
                    obj.put("colorCode", this.colorCodes[j % this.colorCodes.length]);
                    j++;
                } else {
                    obj.put("colorCode", "#b5b5b5");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.add(obj);
        }

        adapter.setItems(list);
    }

    /**
     * Holds the place JSON objects and binds each one to a row with a coloured tag, a name and an
     * on/off checkbox.
     */
    public class PlaceAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public PlaceAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the whole list and redraws every row, with no diffing.
         */
        public void setItems(List items) {
            this.items = items;
            AppLog.debug(tag, "list = " +items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_pickup_setting_place_item, parent, false);
            return new PlaceAdapter.ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject obj = (JSONObject) items.get(position);
            ItemViewHolder vh = (ItemViewHolder) holder;

            String subname, name, status, colorCode;
            // Missing fields fall back to defaults: id 0, empty text, and grey for the colour.
            final int id = obj.optInt("id");
            name = obj.has("name") ?
                    obj.optString("name") : "";
            subname = obj.has("subname") ?
                    obj.optString("subname") : "";
            status = obj.has("status") ?
                    obj.optString("status") : "";
            colorCode = obj.has("colorCode") ?
                    obj.optString("colorCode") : "#b5b5b5";

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(3);
            // The 2-pixel border and the text both take the place colour. parseColor throws on a
            // malformed colour string.
            gd.setStroke(2, Color.parseColor(colorCode));
            vh.tagText.setBackground(gd);
            vh.tagText.setTextColor(Color.parseColor(colorCode));

            // A single-character subname is padded with two spaces on each side to widen its tag.
            if (subname.length() == 1)
                vh.tagText.setText(String.format("  %s  ", subname));
            else
                vh.tagText.setText(subname);
            vh.nameText.setText(name);

            // Only status "1" counts as on. Any other value, including an empty one, shows the off
            // state.
            if (status.equals("1")) {
                vh.checkBox.setChecked(true);
                vh.checkBox.setText("開啟");
                vh.checkBox.setTextColor(Color.parseColor("#42c7a3"));
            } else {
                vh.checkBox.setChecked(false);
                vh.checkBox.setText("關閉");
                vh.checkBox.setTextColor(Color.parseColor("#989898"));
            }

            // A new listener is set on every bind, so a recycled row sends the id of the place it
            // now shows. The checkbox has already toggled when onClick runs, so isChecked gives
            // the new state.
            vh.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vh.checkBox.isChecked())
                        updatePlaceStatus(id,"1");
                    else
                        updatePlaceStatus(id,"2");
                }
            });
        }

        /**
         * Keeps the three child views of a row so that binding does not look them up again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tagText;
            AlleTextView nameText;
            CheckBox checkBox;

            ItemViewHolder(View v) {
                super(v);
                tagText = (AlleTextView) v.findViewById(R.id.tagText);
                nameText = (AlleTextView) v.findViewById(R.id.nameText);
                checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            }
        }
    }
}
