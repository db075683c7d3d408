/*
 * Shows library overdue counts as a two-level drill-down, the whole school grouped by year and
 * then one year's classes, and lets the user tick rows and push an overdue notice for the ticked
 * years or classes. init binds the views and asks for the school-wide list, and replies arrive in
 * onResultArray by api name. The total is written there and the list is rebuilt. pendingMode
 * records which level was requested and is copied to viewMode only when the list reply is shown,
 * so row layout, checkbox storage and row taps switch together with the data. targets and
 * targetTexts are parallel per-row arrays shared by the row checkboxes and the send button, and
 * are reset with every new list.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest2;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class National_libOverdueActivity extends BaseActivity implements UploadResultListener{

    /**
     * Keeps the text after the last dot of the class name, e.g. "a.b.National_libOverdueActivity"
     * gives "National_libOverdueActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals session;
    private UserInfo userData;

    private AlleTextView classText;
    private AlleTextView bookCountText;
    private AlleTextView sendText;
    private RecyclerView recyclerView;

    /**
     * Set in showOverdueList and handleBack. It decides the row layout, which field a checkbox stores,
     * what a row tap does, and the "type" sent with a notification.
     */
    private int viewMode; //0: years of the whole school, 1: classes of one year
    private int pendingMode; //mode of the list last requested, applied when its reply arrives
    /**
     * One slot per row of the shown list: an empty string means unticked, otherwise the row's year
     * (mode 0) or clsno (mode 1). Null until the first list reply.
     */
    private String[] targets;

    /**
     * Display names matching targets index by index, used only in the confirmation message.
     */
    private String[] targetTexts;

    /**
     * Order matters: views must be bound before loadOverdue writes classText and before
     * setupSendButton attaches to sendText.
     */
    private void init(){

        session = AppGlobals.getInstance();
        userData = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(logTag, "userdata = " + userData);

        setupNavigationBar();
        bindViews();
        // Two empty strings request the whole school and set pendingMode to 0.
        loadOverdue("","");
        setupSendButton();
    }

    private void onNavigationClick(View v) {
        handleBack();
    }

    private void setupSendButton(){
        try {
            sendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String target = "";
                    String target_text = "";
                    // Before the first list reply there are no slots, so the tap does nothing.
                    if(targets == null)
                        return;
                    // Joins the non-empty slots with commas, e.g. targets ["", "3", "5"] with
                    // texts ["", "Y3", "Y5"] gives "3,5" and "Y3,Y5". With nothing ticked both
                    // stay empty and the dialog is still shown.
                    for(int i=0; i < targets.length ; i++){
                        if(! targets[i].equals("") ){
                            if(!target.equals("")){
                                target = target.concat( "," + targets[i] );
                                target_text = target_text.concat( "," + targetTexts[i] );
                            } else {
                                target = target.concat( targets[i] );
                                target_text = target_text.concat( targetTexts[i] );
                            }
                        }
                    }
                    AppLog.debug( logTag, String.format("target = %s, target_text = %s", target, target_text) );

                    AlertDialog.Builder builder = new AlertDialog.Builder(National_libOverdueActivity.this);
                    builder.setMessage(String.format("確定推播「圖書逾期通知」給%s的班導師？", target_text));
                    // Copied into an effectively final local so the anonymous listener can capture
                    // it.
                    String finalTarget = target;
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // sendNotification reads viewMode at confirm time to choose the
                            // notification type.
                            sendNotification(finalTarget);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void bindViews(){
        classText = findViewById(R.id.overdue_class);
        bookCountText = findViewById(R.id.overdue_bookcount);
        sendText = findViewById(R.id.overdue_send);
        recyclerView = findViewById(R.id.overdue_recyclerView);
    }

    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(
                this, R.drawable.icon_chevron_left, null, null,
                -1,
                v -> onNavigationClick(v)
        ));
        bar.setTitle(String.format("%s-逾期通知", getString(R.string.national_lib_title_main)));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is added the first time and replaces whatever fragment the container already
        // holds on later calls.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commitAllowingStateLoss();
        }
        else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Empty arguments are left out of the request. Both empty means whole school (mode 0); a year
     * alone means that year's classes (mode 1). A non-empty clsno leaves the mode as it was.
     */
    protected void loadOverdue(String year, String clsno){
        JSONObject data = new JSONObject();

        try {
            if(!year.equals(""))
                data.put("year", year);

            if(!clsno.equals(""))
                data.put("clsno", clsno);

            // Only the school-wide caption is set here; the year caption is set by the row tap
            // that requests that year.
            if(year.equals("") && clsno.equals("")){ //All overdue
                pendingMode = 0;
                classText.setText("全校借閱情形");
            }
            else if(!year.equals("") && clsno.equals("")){ //Year overdue
                pendingMode = 1;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is asynchronous: the list and viewMode stay as they are until the reply is
        // handled in onResultArray.
        ApiRequest2 apiReq = new ApiRequest2(this);
        apiReq.getOverdue( session.getTargetUrlBase(),
                        data,
                        session.getAccessToken()
                        );
    }

    protected void sendNotification(String target){
        JSONObject data = new JSONObject();

        try {
            // In mode 0 the ticked values are years, in mode 1 class numbers, so the type tells
            // the server how to read target.
            if(viewMode == 0)
                data.put("type", "year");
            else
                data.put("type", "class");

            data.put("target", target);
            data.put("method", "notification");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest2 apiReq = new ApiRequest2(this);
        apiReq.sendNotification( session.getTargetUrlBase(),
                data,
                session.getAccessToken()
                );
    }


    @Override
    public void onResult(JSONObject para, String apiName) {

    }

    /**
     * Dispatches on apiName; other names fall through the switch and are ignored.
     */
    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug( logTag, "ApiName = " + apiName + " para = " + para + " extra = " + extra );

        switch (apiName) {

            case "getOverdue":
                // Falls back to "0" when the reply's extra has no total_overdue.
                String overdue_total = "0";
                if(extra.has("total_overdue"))
                    overdue_total = extra.getString("total_overdue");

                bookCountText.setText(String.format("共%s本逾期", overdue_total));

                showOverdueList(para);
                break;

            case "notification":
                if( para.getJSONObject(0).has("value") ) {
                    para.getJSONObject(0).getString("value");
                }
                // The success toast is shown for every notification reply that reaches this case.
                Toast.makeText(this, "發送成功", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void showOverdueList(JSONArray data){

        if(data == null)
            return;

        // The requested mode takes effect only now, together with the rows it describes.
        viewMode = pendingMode;
        List items = new ArrayList<JSONObject>();
        // Fresh arrays sized to the reply drop any earlier ticks, and each row position indexes
        // its own slot.
        targets = new String[data.length()];
        targetTexts = new String[data.length()];
        for(int i=0; i < data.length() ; i++){
            try {
                items.add(data.getJSONObject(i));
                targets[i] = "";
                targetTexts[i] = "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } // for
        AppLog.debug( logTag, "data = " + items );

        OverdueAdapter adapter = new OverdueAdapter(this, items);
        // A one-column grid, so rows stack as a plain list.
        recyclerView.setLayoutManager( new GridLayoutManager(this, 1));
        recyclerView.setAdapter( adapter);
    }

    /**
     * Builds one row per JSON item and reads the activity's viewMode and targets on each bind, so
     * it follows the current mode.
     */
    public class OverdueAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        private final List items;
        public OverdueAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            view = inflater.inflate(R.layout.activity_national_lib_overdue_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {

            ItemViewHolder holder = (ItemViewHolder) viewholder;

            try {
                // Keys missing from the item leave the matching value as an empty string.
                JSONObject item = (JSONObject) items.get(position);

                String count = "";
                String year = "";
                String yearName = "";
                String clsno = "";
                String clsname = "";

                if(item.has("count"))
                    count = item.getString("count");

                if(item.has("year"))
                    year = item.getString("year");

                if(item.has("yearname"))
                    yearName = item.getString("yearname");

                if(item.has("clsno"))
                    clsno = item.getString("clsno");

                if(item.has("clsname"))
                    clsname = item.getString("clsname");

                // Mode 0 rows show the image and the year name; mode 1 rows show the detail text
                // and the class name.
                if(viewMode == 0) {
                    holder.itemImage.setVisibility(View.VISIBLE);
                    holder.detailText.setVisibility(View.GONE);
                    holder.classNameText.setText( yearName );
                }
                else if(viewMode == 1){
                    holder.itemImage.setVisibility(View.GONE);
                    holder.detailText.setVisibility(View.VISIBLE);
                    holder.classNameText.setText( clsname );
                }

                holder.countText.setText( String.format("逾期%s本", count) );

                // Final copies so the listeners below can capture this row's values.
                String finalYear = year;
                String finalYearName = yearName;
                String finalClsno = clsno;
                String finalClsname = clsname;
                // Restores the tick from targets, because a recycled holder still carries the
                // previous row's state.
                holder.checkBox.setChecked(!targets[position].equals(""));
                // A click listener is used rather than a checked-change listener, so the
                // setChecked call above does not write into targets.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured at bind time; the value stored depends on the mode,
                        // a year in mode 0 or a class number otherwise.
                        if (holder.checkBox.isChecked()) {
                            if(viewMode == 0) {
                                targets[position] = finalYear;
                                targetTexts[position] = finalYearName;
                            }
                            else {
                                targets[position] = finalClsno;
                                targetTexts[position] = finalClsname;
                            }
                        }
                        else {
                            targets[position] = "";
                            targetTexts[position] = "";
                        }
                    }
                });
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In mode 0 a tap requests that year's classes and sets the caption at
                        // once, before the reply arrives.
                        if(viewMode == 0) {
                            loadOverdue(finalYear, "");
                            classText.setText( String.format("%s借閱情形", finalYearName) );
                        }
                        else if (viewMode == 1){
                            // In mode 1 a tap opens the class screen with the class number and
                            // name as extras.
                            Intent intent = new Intent(National_libOverdueActivity.this, National_libOverdueClassActivity.class);
                            intent.putExtra("clsno", finalClsno);
                            intent.putExtra("clsname", finalClsname);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        class ItemViewHolder extends RecyclerView.ViewHolder {    //the row

            ConstraintLayout itemLayout;
            CheckBox checkBox;
            ImageView itemImage;
            AlleTextView classNameText;
            AlleTextView countText;
            AlleTextView detailText;

            ItemViewHolder(final View view) {
                super(view);
                itemLayout = view.findViewById(R.id.item_layout);
                checkBox = view.findViewById(R.id.item_checkbox);
                itemImage = view.findViewById(R.id.item_img);
                classNameText = view.findViewById(R.id.item_classText);
                countText = view.findViewById(R.id.item_countText);
                detailText = view.findViewById(R.id.item_detail);
            }
        }
    } // Adapter


    /**
     * From the class level, viewMode goes back to 0 at once and the school list is requested
     * again; from the school level the screen closes.
     */
    public void handleBack() {
        if(viewMode == 1){
            viewMode = 0;
            loadOverdue("","");
        }else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local shadows the field; the field is set in init.
        AppGlobals session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.activity_national_lib_overdue);
        // init must follow setContentView because it looks up views in that layout.
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press is handled, so holding back does not step back
        // repeatedly; repeats go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
