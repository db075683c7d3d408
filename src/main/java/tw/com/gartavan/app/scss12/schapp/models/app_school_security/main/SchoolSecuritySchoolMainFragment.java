/*
 * Lets a school account pick one or more classes from a two-column grid and open the pickup status
 * screen for them. Once the view is created it requests the class list; each returned object
 * carries "classid", "classname" and an optional "isSelect" flag. These same objects stay in the
 * adapter and are changed in place as the user taps. Tapping a class or the select-all button
 * rewrites the flags and rebinds the whole list, which also updates the count on the enter button.
 * On each resume the fragment copies the pickup times and week from AccessConfig, which the
 * hosting activity fills before showing it.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import user.UserInfo;
import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.settings.AccessConfig;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecuritySchoolPickUpStatusActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SchoolSecuritySchoolMainFragment extends Fragment implements ApiCallback {
    /**
     * The simple class name after the last dot, used as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    private Context context;
    private UserInfo user;
    private AppGlobals session;

    private ProgressDialog loadingDialog;

    private ViewStyler drawableFactory;

    private ConstraintLayout schoolTitleLayout;
    private AlleTextView schoolNameText, titleText, selectAllBtn, gotoCheckPickUpStatusBtn;
    private RecyclerView classListRecyclerView;
    private RecyclerAdapter adapter;

    /**
     * A sticky flag: while it is true, every rebind marks all classes selected. It goes back to
     * false only when a selected class is tapped.
     */
    private boolean selectAll = false;

    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;

    /**
     * Filled from AccessConfig in loadSettings on each resume.
     */
    String settingText, token;
    int settingInt1, settingInt2, settingInt3, settingInt4;

    public static SchoolSecuritySchoolMainFragment newInstance() {
        return new SchoolSecuritySchoolMainFragment();
    }
    /**
     * Integer.parseInt needs each of the four time values to be a plain decimal integer string;
     * otherwise it throws NumberFormatException, which nothing here catches.
     */
    private void loadSettings(){
        settingInt1 = Integer.parseInt(AccessConfig.getInStartTime());
        settingInt2 = Integer.parseInt(AccessConfig.getInEndTime());
        settingInt3 = Integer.parseInt(AccessConfig.getOutStartTime());
        settingInt4 = Integer.parseInt(AccessConfig.getOutEndTime());
        settingText = AccessConfig.getWeek();
        token = DateTools.currentTimestamp(8);
    }
    /**
     * Rebinds from the adapter's own items, so flags already written onto those objects are kept.
     */
    private void refreshList(){
        bindClassList(adapter.getItems());
    }
    /**
     * Counts the selected classes and sets the enter label before handing the list to the adapter.
     * With five classes, two flagged and selectAll false, the label shows 2; with selectAll true,
     * all five are flagged and it shows 5.
     */
    private void bindClassList(List<JSONObject> list){
        try {
            int countSelect = 0;
            // With selectAll set, every class is marked selected before counting
            for (JSONObject item:list){
                if (selectAll){
                    item.put("isSelect", true);
                    countSelect++;
                }else{
                    if (item.optBoolean("isSelect")){
                        countSelect++;
                    }
                }
            }
            gotoCheckPickUpStatusBtn.setText(String.format("已選%s班 進入", countSelect));
            adapter.setData(list);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void styleGotoCheckButton(){
        drawableFactory.reset()
                .backgroundColors("#FF9193", "#DF7173")
                .cornerRadius((float) 50)
                .paddingAll(marginPlusHalf)
                .applyTo(gotoCheckPickUpStatusBtn);
    }
    /**
     * Binds one grid cell, where pos is the adapter position. With two columns, even positions sit
     * on the left and odd ones on the right.
     */
    private void bindClassItem(ItemHolder holder, JSONObject item, int pos){
        try {
            LinearLayout classOptionLayout = (LinearLayout) holder.getView(R.id.classOptionLayout);
            ImageView selectTag = (ImageView) holder.getView(R.id.selectTag);
            AlleTextView classNameText = (AlleTextView) holder.getView(R.id.classNameText);

            boolean isSelect = item.optBoolean("isSelect");
            String classid = item.optString("classid");
            String classname = item.optString("classname");

            classNameText.setText(classname);
            // The cast requires the class option layout to be the item's root view, since only the
            // root gets RecyclerView.LayoutParams.
            RecyclerView.LayoutParams classOptionLayoutParams =  (RecyclerView.LayoutParams) classOptionLayout.getLayoutParams();
            // The margins mirror each other: the outer edge gets a quarter margin and the side
            // facing the other column gets a half. That makes the gap between columns two half
            // margins.
            if (pos%2 == 0){
                classOptionLayoutParams.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_quarter);
                classOptionLayoutParams.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_half);
            }
            else{
                classOptionLayoutParams.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_half);
                classOptionLayoutParams.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_quarter);
            }
            classOptionLayout.setLayoutParams(classOptionLayoutParams);
            // Selected cells get a pink fill with a border and the selected tag icon; unselected
            // cells get a white fill and the unselected icon.
            if (isSelect){
                drawableFactory.reset()
                        .backgroundColors("#FFDCDC", "#DFBCBC")
                        .cornerRadius(8)
                        .stroke(1,"#FF9FA1")
                        .pressedStroke(1, "#FF9FA1")
                        .paddingAll(marginDouble)
                        .applyTo(classOptionLayout);
                Glide.with(context)
                        .load(R.drawable.icon_school_security_selected_tag)
                        .into(selectTag);
            }
            else{
                drawableFactory.reset()
                        .backgroundColors("#FFFFFF", "#E8E8E8")
                        .cornerRadius(8)
                        .paddingAll(marginDouble)
                        .applyTo(classOptionLayout);
                Glide.with(context)
                        .load(R.drawable.icon_school_security_unselect_tag)
                        .into(selectTag);
            }

            classOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // isSelect is the value captured when this cell was bound, and refreshList
                        // rebinds every cell afterwards, so the next tap sees a fresh value.
                        // Deselecting also clears selectAll; otherwise the next rebind would mark
                        // every class selected again.
                        if (isSelect){
                            selectAll = false;
                            item.put("isSelect", false);
                        }else{
                            item.put("isSelect", true);
                        }
                        refreshList();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void bindViews(View view){
        schoolTitleLayout = (ConstraintLayout) view.findViewById(R.id.schoolTitleLayout);
        schoolNameText = (AlleTextView) view.findViewById(R.id.schoolNameText);
        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        selectAllBtn = (AlleTextView) view.findViewById(R.id.selectAllBtn);
        classListRecyclerView = (RecyclerView) view.findViewById(R.id.classListRecyclerView);
        gotoCheckPickUpStatusBtn = (AlleTextView) view.findViewById(R.id.gotoCheckPickUpStatusBtn);
    }
    private void setListeners(){
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the flag before rebinding so that bindClassList writes the flag onto every
                // item, where it stays.
                selectAll = true;
                refreshList();
            }
        });
        gotoCheckPickUpStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Joins the selected classes in list order: picking class 101 "A" and class
                    // 103 "C" gives classids "101,103" and classnames "A/C".
                    String classids = "";
                    String classnames = "";
                    for (int i = 0;i<adapter.getItems().size();i++){
                        JSONObject item = (JSONObject) adapter.getItems().get(i);
                        boolean isSelect = item.optBoolean("isSelect");
                        String classid = item.optString("classid");
                        String classname = item.optString("classname");
                        if (isSelect){
                            classids += String.format(classids.isBlank()?"%s":",%s", classid);
                            classnames += String.format(classnames.isBlank()?"%s":"/%s", classname);
                        }
                    }
                    // With nothing selected, a notice is shown and no screen is opened.
                    if (StringUtil.isBlank(classids)){
                        StyledDialogBuilder.with(context)
                                .setCancelable(false)
                                .setMessageText("請選擇班級。")
                                .show();
                        return;
                    }
                    Intent intent = new Intent(context, SchoolSecuritySchoolPickUpStatusActivity.class);
                    intent.putExtra("classids", classids);
                    intent.putExtra("classnames", classnames);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    private void setupAdapter(){
        schoolNameText.setText(user.getSchoolName());
        adapter = new RecyclerAdapter(context, R.layout.models_school_security_school_class_list_item, (this::bindClassItem));
        // Two spans, which matches the even/odd margin split in bindClassItem.
        classListRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        classListRecyclerView.setAdapter(adapter);
    }
    private void loadClassData(){
        try {
            // The dialog shown here is the one that onSuccess2 and onFailure dismiss; it is
            // created only in this method.
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            JSONObject para = new JSONObject();
            ApiRequest3 req = new ApiRequest3(this);
            // Sends empty parameters with the session token. The reply arrives under the name
            // "getClassData".
            req.request("getClassData", session.getTargetUrlBase(), "web-pickup/res/pickup_v2/get_class", para, session.getAccessToken(),1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String reqtoken, JSONObject extra, JSONArray paraArray) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + reqtoken + " para = " + paraArray + " extra = " + extra);
        if (loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        switch (apiName){
            case "getClassData":
                // An empty reply leaves the grid empty and the enter label unset.
                if (paraArray.length() > 0){
                    List<JSONObject> list = new ArrayList<>();
                    for (int i = 0;i<paraArray.length();i++){
                        list.add(paraArray.getJSONObject(i));
                    }
                    bindClassList(list);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the onResume call the hosting activity makes by hand
        // when it shows this fragment again.
        loadSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // context was set in onAttach, which runs before onViewCreated.
        user = AccountManager.getInstance(context).getCurrentUser();

        drawableFactory = ViewStyler.with(context);
        marginQuarter = drawableFactory.getDimen(R.dimen.margin_quarter);
        marginHalf = drawableFactory.getDimen(R.dimen.margin_half);
        margin = drawableFactory.getDimen(R.dimen.margin);
        marginPlusHalf = drawableFactory.getDimen(R.dimen.margin_plus_half);
        marginDouble = drawableFactory.getDimen(R.dimen.margin_double);

        bindViews(view);
        setListeners();
        styleGotoCheckButton();
        setupAdapter();
        // The class request goes out once per view creation, so showing the fragment again does
        // not reload the list.
        loadClassData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        session = AppGlobals.getInstance();
        // This host context is used later for dialogs, Glide and resources.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_school_security_school_main, container, false);
    }

    @Override
    public void onFailure(String apiName, String reqToken, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + reqToken + " para = " + extra);
        try {
            if (loadingDialog.isShowing()){loadingDialog.dismiss();}
            String msg = getString(R.string.unkoown_error);
            if (extra.has("message")){msg = extra.getString("message");}
            // Keeps only the text after the first colon, or the whole message if there is no
            // colon.
            String error = msg.substring(msg.indexOf(":")+1);
            StyledDialogBuilder.with(context)
                    .setTitle(getString(R.string.error))
                    .setMessageText(error)
                    .show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
