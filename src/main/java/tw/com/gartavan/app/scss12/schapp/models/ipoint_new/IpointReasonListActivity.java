/*
 * Shows the reasons of one point type of the current activity in a filtered list, and lets the
 * user add or edit a reason in a dialog that writes straight back into that list. onCreate calls
 * initialize. initialize reads the intent extras and IpointCommon state in loadArguments, binds
 * and styles the views, installs the menu fragment, fills the type header and runs
 * updateReasonList, which filters reasonList by filterType into ReasonAdapter. The add button and
 * each row's edit button open buildReasonDialog, which changes a JSONObject in place, appends it
 * to reasonList when creating, and calls updateReasonList again on save. The reason dialog, the
 * person-select dialog and fillSpecialTags share the specialPersonlist and
 * dialog_special_single_width fields, and the reason dialog resets them before the other two use
 * them. The ApiCallback methods only close the progress dialog, and onFailure also shows an error
 * message.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.core2.AccountManager;

import base.BaseActivity;

import app.core.AppLog;
import app.core.AppGlobals;

import flow.FlowViewHolder;

import app.listener.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.DensityUtil;
import app.ui.ViewStyler;

import user.UserInfo;

/**
 * 事由清單activity
 */

public class IpointReasonListActivity extends IpointBaseActivity implements ApiCallback {
    private final String logTag = "IpointReasonListActivity";
    private AppGlobals appConfig;
    private UserInfo sessionHelper;
    private ProgressDialog progressDialog;
    private IpointMenuFragment menuFragment;

    private LayoutInflater inflater;
    private ViewStyler bg;
    /**
     * Dimension resources run through DensityUtil.pxToDp in initialize. They stay 0 until then and
     * are handed to ViewStyler as corner radii and padding.
     */
    float MARGIN_SIZE, MARGIN_HALF, MARGIN_DOUBLE, MARGIN_QUARTER, MARGIN_PLUS_HALF;

    private LinearLayout reason_type_title_Layout;//事由類別標題
    private AlleTextView tv_symbol, tv_type;//pt類別
    private AlleTextView tv_count;//總筆數
    private RecyclerView reasonListView;
    private ReasonAdapter reasonAdapter;
    private LinearLayout add_reason_btn;
    private LinearLayout nodata;
    private AlleTextView tv_nodata1, tv_nodata2;//建無資料的文字

    /**
     * Set from the function extra in loadArguments. isEditMode decides the drawer lock, menu
     * button and title in setupNavigationBar.
     */
    private boolean isEditMode = false, isCreateMode = false;
    private String typeId = ""; // 類型
    /**
     * True when typeId is "00". Reasons of that type carry auto_id and type_id instead of
     * interval_id and giver limits, and default to point_type_id "02".
     */
    private boolean isAllType = false; // type_id 為 00
    /**
     * Activity JSON from IpointCommon.getPointInfo(). It supplies giver_list and the uuid that the
     * save handler writes into each reason as activity_uuid.
     */
    private JSONObject activityInfo = new JSONObject();//目前活動的資料
    /**
     * Reasons of the current type, looked up in IpointCommon.getDetailMap() by typeId. The reason
     * dialog's save handler appends to it or stores an edited entry back into it, and
     * updateReasonList reads it on every refresh.
     */
    private List reasonList = new ArrayList();//用類別區分的事由清單
    /**
     * Point mode from the filter_type extra. It picks the clamp range in formatClampedPoint and
     * the filter applied in updateReasonList.
     */
    private IpointCommon.PointMode filterType = IpointCommon.PointMode.ALL;

    /**
     * JSONObjects from the activity's giver_list. They are the choices offered in the
     * person-select dialog, and an empty list stops that dialog from opening.
     */
    private List giverList = new ArrayList();//給點人員清單

    /**
     * Working list of the people allowed to use the reason being edited. buildReasonDialog
     * replaces it with a new list on every open, the person-select dialog and tag clicks change
     * it, and the save handler copies it into allow_user_list.
     */
    private List specialPersonlist = new ArrayList();
    /**
     * Tag width in pixels, computed once per reason dialog after the giver row is first laid out,
     * and 0 until then. fillSpecialTags receives it as a parameter of the same name.
     */
    private int dialog_special_single_width = 0;


    /**
     * Pulls everything the screen works on out of the launching intent and IpointCommon: the
     * activity JSON, the type id, the reasons of that type and the filter mode. A missing type_id
     * becomes "", and that empty key is then looked up in the detail map. giverList is cleared
     * before it is refilled, so repeated calls do not duplicate people. A missing giver_list gives
     * an empty array and therefore an empty giver list.
     */
    private void loadArguments(){
        Intent bundle = getIntent();
        String function = bundle.getStringExtra("function");
        activityInfo = IpointCommon.getPointInfo();
        //模式種類
        typeId = bundle.hasExtra("type_id") ? bundle.getStringExtra("type_id") : "";
        reasonList = IpointCommon.getDetailMap().get(typeId);
        isAllType = "00".equals(typeId);

        JSONArray giverArray = activityInfo.has("giver_list") ? activityInfo.optJSONArray("giver_list") : new JSONArray();
        giverList.clear();
        for (int i = 0; i < giverArray.length(); i++) {
            JSONObject user = giverArray.optJSONObject(i);
            giverList.add(user);
        }
        // A missing filter_type extra yields null. formatClampedPoint treats null like ALL,
        // because it matches neither PLUS nor MINUS.
        filterType = (IpointCommon.PointMode)bundle.getSerializableExtra("filter_type");

        // "create" sets isCreateMode and "setting" sets isEditMode. Any other function value
        // leaves both flags false.
        switch (function) {
            case "create":
                isCreateMode = true;
                break;
            case "setting":
                isEditMode = true;
                break;
        }
    }

    /**
     * The order matters. loadArguments must run before bindTypeHeader and updateReasonList, which
     * read typeId, reasonList and filterType. bindViews must run before the styling, button and
     * list steps that use the views it finds. bg must exist before styleAddButton uses it.
     */
    private void initialize() {
        appConfig = AppGlobals.getInstance();
        sessionHelper = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bg = ViewStyler.with(this);
        MARGIN_HALF = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        MARGIN_SIZE = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin), this);
        MARGIN_DOUBLE = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin_double), this);
        MARGIN_QUARTER = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin_quarter), this);
        MARGIN_PLUS_HALF = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin_plus_half), this);
        loadArguments();

        bindViews();
        styleAddButton();
        setupAddButton();
        setupMenuFragment();

        bindTypeHeader();
        updateReasonList();

    }

    /**
     * Draws the add button as an oval, passing the two colors to backgroundColors the same way the
     * other buttons in this class are styled.
     */
    private void styleAddButton() {
        bg.reset()
                .shape(GradientDrawable.OVAL)
                .backgroundColors("#05b2ab", "#05928b")
                .applyTo(add_reason_btn);
    }

    private void bindViews() {
        reason_type_title_Layout = findViewById(R.id.linear_reason_type_title);
        tv_symbol = findViewById(R.id.tv_symbol);//類別
        tv_type = findViewById(R.id.tv_type);//類別
        tv_count = findViewById(R.id.tv_count);//筆數

        add_reason_btn = findViewById(R.id.add_reason_btn);

        nodata = findViewById(R.id.nodata);
        tv_nodata1 = findViewById(R.id.tv_nodata1);
        tv_nodata2 = findViewById(R.id.tv_nodata2);

        reasonListView = findViewById(R.id.reasonListRecyclerView);
        // The adapter starts with an empty list. updateReasonList supplies the filtered items
        // later in initialize.
        reasonAdapter = new ReasonAdapter(this, new ArrayList<>());
        reasonListView.setLayoutManager(new LinearLayoutManager(this));
        reasonListView.setAdapter(reasonAdapter);
    }

    /**
     * Taps are ignored while the progress dialog is showing. Otherwise the add button opens the
     * reason dialog in create mode with a fresh JSONObject, which the save handler fills and
     * appends to reasonList.
     */
    private void setupAddButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressDialog.isShowing())
                    return;
                switch (view.getId()) {
                    case R.id.add_reason_btn:
                        //新增事由
                        buildReasonDialog("create", new JSONObject());
                        break;
                }
            }
        };
        add_reason_btn.setOnClickListener(onClickListener);
    }

    private void setupMenuFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A new IpointMenuFragment is created in both branches. It is added when the container
        // holds no fragment, and it replaces the existing one otherwise, for example one restored
        // after recreation. commitAllowingStateLoss lets the commit go through even after the
        // activity state has been saved.
        if (fragmentManager.findFragmentById(R.id.menulist) == null) {
            menuFragment = new IpointMenuFragment(this, appConfig);
            transaction.add(R.id.menulist, menuFragment);
            transaction.commitAllowingStateLoss();
        } else {
            menuFragment = new IpointMenuFragment(this, appConfig);
            transaction.replace(R.id.menulist, menuFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the visible rows from reasonList on every call. applyPointMode(filterType) runs
     * first, then each item that matchesPoint accepts is kept, in reasonList order. The count text
     * shows the filtered size, so 3 matching reasons out of 5 give 共3項. updateItems also switches
     * the empty-state view.
     */
    private void updateReasonList() {
        List filteredItems = new ArrayList();
        IpointCommon.applyPointMode(filterType);
        for (int i = 0; i < reasonList.size(); i++) {
            JSONObject reasonInfo = (JSONObject) reasonList.get(i);
            if (IpointCommon.matchesPoint(reasonInfo)) {
                filteredItems.add(reasonInfo);
            }
        }
        tv_count.setText(String.format("共%s項", filteredItems.size()));
        reasonAdapter.updateItems(filteredItems);
    }

    /**
     * Redraws every tag from scratch from specialPersonlist, labelled with helper_posname and then
     * helper_name. Clicking a tag removes that exact object from the list and redraws right away,
     * so the person dialog is not needed to remove someone. Each tag is forced to the given width
     * through both its minimum width and its layout params. The value is 0 if the giver row has
     * not been laid out yet.
     */
    private void fillSpecialTags(FlexboxLayout flexbox, int dialog_special_single_width) {
        flexbox.removeAllViews();
        for (int i = 0; i < specialPersonlist.size(); i++) {
            final JSONObject person = ((JSONObject) specialPersonlist.get(i));
            View pointTag = inflater.inflate(R.layout.item_ipoint_tag_new, flexbox, false);
            CardView card_item = pointTag.findViewById(R.id.card_item);
            AlleTextView tv_name = pointTag.findViewById(R.id.tv_name);
            ImageView img_x = pointTag.findViewById(R.id.img_x);
            tv_name.setText(String.format("%s %s", person.optString("helper_posname"), person.optString("helper_name")));
            card_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    specialPersonlist.remove(person);
                    fillSpecialTags(flexbox, dialog_special_single_width);
                }
            });
            card_item.setMinimumWidth(dialog_special_single_width);
            card_item.getLayoutParams().width = dialog_special_single_width;
            flexbox.addView(pointTag);
        }
    }

    /**
     * Clamps a point value to the range filterType allows and returns it as text. PLUS keeps
     * 0..9999, so 12000 gives "9999" and -5 gives "0". MINUS keeps -9999..0, so 3 gives "0" and
     * -12000 gives "-9999". Any other mode, null included, keeps -9999..9999, so -12000 gives
     * "-9999" and 42 stays "42".
     */
    private String formatClampedPoint(int number) {
        if (filterType == IpointCommon.PointMode.PLUS) {
            if (number > 9999) {
                number = 9999;
            } else {
                number = Math.max(number, 0);
            }
        } else if (filterType == IpointCommon.PointMode.MINUS) {
            if (number >= -9999) {
                number = Math.min(number, 0);
            } else {
                number = -9999;
            }
        } else {
            number = Math.min(9999, Math.max(number, -9999));
        }
        return String.valueOf(number);
    }

    /**
     * Shows a read-only explanation in the shared public-style dialog layout. The title picture
     * and cancel button are hidden and the confirm button is relabelled to close. The close,
     * cancel and confirm buttons all only dismiss the dialog.
     */
    private void buildExplainDialog(String title, String explain) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        LinearLayout dialog_layout = view.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = view.findViewById(R.id.title_layout);
        ImageView title_pic = view.findViewById(R.id.title_pic);
        AlleTextView tv_title = view.findViewById(R.id.tv_title);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout content_layout = view.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        title_pic.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        confirmBtn.setText("關閉");

        View item = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_explain, null);
        TextView tv_explain = item.findViewById(R.id.tv_explain);

        content_layout.addView(item);

        // Same card styling as the other dialogs in this class: a white rounded body, a teal
        // header rounded only at the top corners, and rounded grey and teal buttons.
        bg.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(10)
                .applyTo(dialog_layout);
        bg.reset()
                .backgroundColor("#05b2ab")
                .cornerRadii(10, 10, 0, 0)
                .padding(MARGIN_PLUS_HALF, MARGIN_PLUS_HALF, MARGIN_PLUS_HALF, MARGIN_PLUS_HALF)
                .applyTo(title_layout);
        bg.reset()
                .backgroundColors("#cecece", "#aeaeae")
                .cornerRadius(20)
                .padding(MARGIN_SIZE, MARGIN_SIZE, 0, 0)
                .applyTo(cancelBtn);
        bg.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(20)
                .padding(MARGIN_SIZE, MARGIN_SIZE, 0, 0)
                .applyTo(confirmBtn);

        tv_title.setText(title);
        tv_explain.setText(explain);
        //x
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //取消
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //確認
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Background and size are set after show(), once the dialog's window is in use. The width
        // is 85% of the AppGlobals screen width, so 1080 px gives 918 px, and the height wraps the
        // content.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Fills a spinner with the name field of each JSONObject in setItems, in list order, and
     * selects the first entry. The reason dialog turns position i into the two-digit id of i + 1,
     * and turns a stored id back into position id − 1.
     */
    private void setSpinnerItems(Spinner spinnerAuto, List setItems) {
        ArrayList list = new ArrayList();
        for (int index = 0; index < setItems.size(); index++) {
            list.add(((JSONObject) setItems.get(index)).optString("name"));
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>((Context) this, R.layout.spinner_item3, list);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item3);
        spinnerAuto.setAdapter(arrayAdapter);
        spinnerAuto.setSelection(0);
    }

    /**
     * Colors the symbol with IpointCommon.getColorForGrade(typeId) and shows the type_name of the
     * typeId entry in IpointCommon.getPointMap().
     */
    private void bindTypeHeader() {
        tv_symbol.setTextColor(Color.parseColor(IpointCommon.getColorForGrade(typeId)));
        JSONObject typeInfo = IpointCommon.getPointMap().get(typeId);
        String typeName = typeInfo.optString("type_name");
        tv_type.setText(typeName);
    }

    /**
     * Adds or subtracts one, then clamps through formatClampedPoint. Any action other than "minus"
     * adds. In PLUS mode, "0" with minus gives -1, which is clamped back to "0". In MINUS mode,
     * "-9999" with minus stays "-9999". The text must parse as an int; the buttons arrange this by
     * clearing focus first.
     */
    private String stepPointText(String text, String action) {
        int current = Integer.parseInt(text);
        if ("minus".equals(action)) {
            current -= 1;
        } else {
            current += 1;
        }
        return formatClampedPoint(current);
    }

    /**
     * Lets the user toggle people from giverList and, on confirm, writes the result into
     * specialPersonlist and redraws the tags in the passed flexbox. Close and cancel leave
     * specialPersonlist untouched, because all toggling happens in a local map.
     */
    private void buildPersonSelectDialog(FlexboxLayout flowlayoutIntervalTimeDialog) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        LinearLayout dialog_layout = view.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = view.findViewById(R.id.title_layout);
        ImageView title_pic = view.findViewById(R.id.title_pic);
        AlleTextView tv_title = view.findViewById(R.id.tv_title);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout content_layout = view.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        title_pic.setVisibility(View.GONE);
        tv_title.setText("選擇人員");
        cancelBtn.setText("取消");
        confirmBtn.setText("確定");

        View item = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_select_special_person, null);
        TagFlowLayout tagflow_giver = item.findViewById(R.id.tagflow_giver);

        content_layout.addView(item);

        bg.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(10)
                .applyTo(dialog_layout);
        bg.reset()
                .backgroundColor("#05b2ab")
                .cornerRadii(10, 10, 0, 0)
                .padding(MARGIN_PLUS_HALF, MARGIN_PLUS_HALF, MARGIN_PLUS_HALF, MARGIN_PLUS_HALF)
                .applyTo(title_layout);
        bg.reset()
                .backgroundColors("#cecece", "#aeaeae")
                .cornerRadius(20)
                .padding(MARGIN_SIZE, MARGIN_SIZE, 0, 0)
                .applyTo(cancelBtn);
        bg.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(20)
                .padding(MARGIN_SIZE, MARGIN_SIZE, 0, 0)
                .applyTo(confirmBtn);

        // Both maps are keyed by idno. map is a snapshot of who was selected when the dialog
        // opened. listSelect starts with the same people and is toggled by taps. Two people
        // sharing an idno collapse into one entry.
        HashMap map = new HashMap();
        HashMap listSelect = new HashMap();
        for (JSONObject person : (List<JSONObject>) specialPersonlist) {
            map.put(person.optString("idno"), person);
            listSelect.put(person.optString("idno"), person);
        }
        // Each giver is one tag, and whether it is selected shows only through the colors
        // createItemView picks from listSelect.
        tagflow_giver.setAdapter(new TagAdapter(giverList) {

            @Override
            public View getView(FlowViewHolder parent, int position, Object t) {
                return createItemView(parent, position, (JSONObject) t);
            }

            @Override
            public void onSelected(int position, View view) {
                // Toggles the tapped giver in listSelect by idno. notifyDataChanged then redraws
                // all tags so the new colors appear.
                super.onSelected(position, view);

                JSONObject user = ((JSONObject) giverList.get(position));
                String idno = user.optString("idno");
                if (listSelect.containsKey(idno))
                    listSelect.remove(idno);
                else
                    listSelect.put(idno, (JSONObject) giverList.get(position));
                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView tv = view.findViewById(com.youth.banner.R.id.text);
                img.setVisibility(View.GONE);
                tv.setText(String.format("%s %s", data.optString("helper_posname"), data.optString("helper_name")));
                // Selected givers get blue text on a light blue fill. The others get grey text on
                // white with a light grey border.
                if (listSelect.containsKey(data.optString("idno"))) {
                    tv.setTextColor(Color.parseColor("#49a4db"));
                    ViewStyler.with(IpointReasonListActivity.this).backgroundColor("#ecf6fc")
                            .cornerRadius(3)
                            .stroke(1, "#ecf6fc")
                            .pressedStroke(1, "#ecf6fc")
                            .padding(3, 3, 5, 5)
                            .applyTo(layout);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    ViewStyler.with(IpointReasonListActivity.this).backgroundColor("#ffffff")
                            .cornerRadius(3)
                            .stroke(1, "#EEEEEE")
                            .pressedStroke(1, "#EEEEEE")
                            .padding(3, 3, 5, 5)
                            .applyTo(layout);
                }
                return view;
            }
        });

        //x
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //取消
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //確認
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the new list in two passes. The first pass keeps people already in
                // specialPersonlist who are still selected, with their order and original objects.
                // The second pass adds people selected now but absent at open, copied into new
                // objects with helper_role "tea", idno, helper_posname and helper_name. A
                // JSONException skips the update, but the dialog still closes.
                List temp = new ArrayList();
                try {
                    // 更新舊User資料
                    for (JSONObject oldPerson : (List<JSONObject>) specialPersonlist) {
                        String old_idno = oldPerson.optString("idno");
                        if (listSelect.containsKey(old_idno))
                            temp.add(oldPerson);
                    }
                    // 添加新User資料
                    Set<String> keys = listSelect.keySet();
                    // The new people follow HashMap key order, which is unspecified. Keys found in
                    // the opening snapshot are skipped, because the first pass already kept those
                    // people.
                    for (String key : keys) {
                        if (!map.containsKey(key)) {
                            JSONObject newPerson = (JSONObject) listSelect.get(key);
                            JSONObject helper = new JSONObject();
                            helper.put("helper_role", "tea");
                            helper.put("idno", newPerson.optString("idno"));
                            helper.put("helper_posname", newPerson.optString("helper_posname"));
                            helper.put("helper_name", newPerson.optString("helper_name"));
                            temp.add(helper);
                        }
                    }

                    // fillSpecialTags reads the field, so the field is assigned before the redraw.
                    specialPersonlist = temp;
                    fillSpecialTags(flowlayoutIntervalTimeDialog, dialog_special_single_width);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Opens the create or edit form for one reason. item is either a row's object from the list or
     * a fresh object for create. Its fields seed the form, and the save handler writes the form
     * back into that same object. The chosen auto, interval and limit ids live in one-element
     * arrays so the anonymous listeners can reassign them. A function value other than "edit" or
     * "create" sets no title and skips both visibility branches.
     */
    private void buildReasonDialog(String function, JSONObject item) {
        boolean isEdit = "edit".equals(function);
        boolean isCreate = "create".equals(function);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        LinearLayout dialog_layout = view.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = view.findViewById(R.id.title_layout);
        ImageView title_pic = view.findViewById(R.id.title_pic);
        AlleTextView tv_title = view.findViewById(R.id.tv_title);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout content_layout = view.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        title_pic.setVisibility(View.GONE);
        cancelBtn.setText("取消");
        confirmBtn.setText("儲存");

        View item_ipoint_new_reason = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_new_reason, null);
        TextView tv_reason_type_name = item_ipoint_new_reason.findViewById(R.id.tv_reason_type_name);//類別
        EditText edit_reason = item_ipoint_new_reason.findViewById(R.id.edit_reason);
        LinearLayout layout_auto = item_ipoint_new_reason.findViewById(R.id.layout_auto);//自訂類容
        LinearLayout layout_spinner_auto = item_ipoint_new_reason.findViewById(R.id.layout_spinner_auto);
        Spinner spinner_auto = item_ipoint_new_reason.findViewById(R.id.spinner_auto);

        LinearLayout container_interval_time = item_ipoint_new_reason.findViewById(R.id.container_interval_time);//積點間隔時間大容器
        LinearLayout layout_interval_time = item_ipoint_new_reason.findViewById(R.id.layout_interval_time);//積點間隔時間容器
        AlleTextView tv_interval_time = item_ipoint_new_reason.findViewById(R.id.tv_interval_time);//積點間隔時間
        Spinner spinner_interval_time = item_ipoint_new_reason.findViewById(R.id.spinner_interval_time);//選擇積點間隔時間
        ConstraintLayout layout_giver = item_ipoint_new_reason.findViewById(R.id.layout_giver);//放置給點人員容器
        AlleTextView tv_giver_title = item_ipoint_new_reason.findViewById(R.id.tv_giver_title);//給點人員
        CheckBox check_normal = item_ipoint_new_reason.findViewById(R.id.check_normal);//一般(任何給點人員皆可)
        ImageView btn_normal_explain = item_ipoint_new_reason.findViewById(R.id.btn_normal_explain);//icon 給點人員設定說明
        CheckBox check_special = item_ipoint_new_reason.findViewById(R.id.check_special);//特別(特定給點人員才可使用)
        LinearLayout btn_select_special_person = item_ipoint_new_reason.findViewById(R.id.btn_select_special_person);//按鈕 選擇特定人員
        FlexboxLayout flexbox_special_person = item_ipoint_new_reason.findViewById(R.id.flexbox_special_person);//特定人員Flexbox
        AlleTextView btn_minus = item_ipoint_new_reason.findViewById(R.id.btn_minus);//按鈕 -
        EditText edit_point = item_ipoint_new_reason.findViewById(R.id.edit_point);//點數
        AlleTextView btn_plus = item_ipoint_new_reason.findViewById(R.id.btn_plus);//按鈕 +
        LinearLayout layout_limit_time = item_ipoint_new_reason.findViewById(R.id.layout_limit_time);//點數有效期限
        AlleTextView tv_limit_time = item_ipoint_new_reason.findViewById(R.id.tv_limit_time);//點數有效期限
        Spinner spinner_limit_time = item_ipoint_new_reason.findViewById(R.id.spinner_limit_time);//選擇點數有效期限
        CheckBox check_enable = item_ipoint_new_reason.findViewById(R.id.check_enable);//開啟事由
        LinearLayout linear_disable_layout = item_ipoint_new_reason.findViewById(R.id.linear_disable_layout);
        CheckBox check_disable = item_ipoint_new_reason.findViewById(R.id.check_disable);//停用事由
        ImageView btn_disable_explain = item_ipoint_new_reason.findViewById(R.id.btn_disable_explain);//icon 停用事由說明
        LinearLayout linear_delete_layout = item_ipoint_new_reason.findViewById(R.id.linear_delete_layout);
        CheckBox check_delete = item_ipoint_new_reason.findViewById(R.id.check_delete);//刪除事由
        ImageView btn_delete_explain = item_ipoint_new_reason.findViewById(R.id.btn_delete_explain);//icon 刪除事由說明

        content_layout.addView(item_ipoint_new_reason);

        bg.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(10)
                .applyTo(dialog_layout);
        bg.reset()
                .backgroundColor("#05b2ab")
                .cornerRadii(10, 10, 0, 0)
                .padding(MARGIN_PLUS_HALF, MARGIN_PLUS_HALF, MARGIN_PLUS_HALF, MARGIN_PLUS_HALF)
                .applyTo(title_layout);
        bg.reset()
                .backgroundColors("#cecece", "#aeaeae")
                .cornerRadius(20)
                .padding(MARGIN_SIZE, MARGIN_SIZE, 0, 0)
                .applyTo(cancelBtn);
        bg.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(20)
                .padding(MARGIN_SIZE, MARGIN_SIZE, 0, 0)
                .applyTo(confirmBtn);

        // The text fields get inner padding and the spinner frames do not. Both share the white
        // rounded frame with a light grey border.
        bg.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(MARGIN_HALF)
                .stroke(1, "#e0e0e0")
                .pressedStroke(1, "#e0e0e0")
                .padding(MARGIN_HALF, MARGIN_HALF, MARGIN_HALF, MARGIN_HALF)
                .applyTo(new View[]{edit_reason, edit_point});
        bg.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(MARGIN_HALF)
                .stroke(1, "#e0e0e0")
                .pressedStroke(1, "#e0e0e0")
                .applyTo(new View[]{layout_spinner_auto, layout_interval_time, layout_limit_time});

        bg.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(MARGIN_HALF)
                .padding(MARGIN_HALF, MARGIN_HALF, MARGIN_SIZE, MARGIN_SIZE)
                .applyTo(btn_select_special_person);

        bg.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(MARGIN_HALF)
                .applyTo(new View[]{btn_minus, btn_plus});

        // The special-person controls start hidden and are shown only for a limited item or after
        // the special box is clicked. The three spinners take their choices from
        // IpointCommon.activityList, subjectList and ruleList.
        btn_select_special_person.setVisibility(View.GONE);
        flexbox_special_person.setVisibility(View.GONE);
        setSpinnerItems(spinner_auto, IpointCommon.activityList);
        setSpinnerItems(spinner_interval_time, IpointCommon.subjectList);
        setSpinnerItems(spinner_limit_time, IpointCommon.ruleList);

        check_enable.setChecked(true);
        check_normal.setChecked(true);
        final String[] auto_id = {"01"};
        final String[] interval_id = {"01"};
        // Missing fields fall back to create defaults: the type of this screen, an empty reason,
        // not limited, point 0, limit id "01" and status "1". point_type_id defaults to "02" for
        // the "00" type and to "01" otherwise.
        String type_id = item.optString("type_id", typeId);
        JSONObject type = IpointCommon.getPointMap().get(type_id);

        String type_name = type.optString("type_name");
        String reason = item.optString("reason", "");
        boolean is_limit = item.optString("is_limit", "").equals("1");
        JSONArray allow_user_list = item.has("allow_user_list") ? item.optJSONArray("allow_user_list") : new JSONArray();
        int point = item.optInt("point", 0);
        final String[] point_limit_id = {item.optString("point_limit_id", "01")};
        String status = item.optString("status", "1");
        String point_type_id = item.optString("point_type_id", isAllType ? "02" : "01");

        auto_id[0] = item.optString("auto_id", "01");
        interval_id[0] = item.optString("interval_id", "01");

        tv_reason_type_name.setText(type_name);
        edit_reason.setText(reason);

        // specialPersonlist is replaced on every open, so people from a reason opened earlier do
        // not carry over. For a limited item it is refilled from allow_user_list, one JSONObject
        // per entry.
        specialPersonlist = new ArrayList();
        if (is_limit) {
            check_normal.setChecked(false);
            check_special.setChecked(true);
            btn_select_special_person.setVisibility(View.VISIBLE);
            flexbox_special_person.setVisibility(View.VISIBLE);
            for (int i = 0; i < allow_user_list.length(); i++) {
                JSONObject special_person = allow_user_list.optJSONObject(i);
                specialPersonlist.add(special_person);
            }
        } else {
            check_normal.setChecked(true);
            check_special.setChecked(false);
            btn_select_special_person.setVisibility(View.GONE);
            flexbox_special_person.setVisibility(View.GONE);
        }
        // The tag width needs real measurements, so it is computed on the first layout pass of the
        // giver row, and the flag stops later passes from recomputing it. Width = (row width −
        // title width − margin dimension) × 0.7, truncated; for example 800 − 200 − 32 = 568 px
        // gives 397 px. Existing special people are drawn only at that point, once the width is
        // known.
        final boolean[] flag = {false};
        layout_giver.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!flag[0]) {
                    flag[0] = true;

                    dialog_special_single_width = (int) ((layout_giver.getWidth() - tv_giver_title.getWidth() - getResources().getDimension(R.dimen.margin)) * 0.7);
                    AppLog.debug(logTag, "dialog_special_single_width = " + dialog_special_single_width);
                    if (specialPersonlist.size() > 0) {
                        fillSpecialTags(flexbox_special_person, dialog_special_single_width);
                    }
                }
            }
        });
        edit_point.setText(String.valueOf(point));
        // Status "1", "8" or "9" checks exactly one of the three boxes. Any other status leaves
        // all three unchecked, and saving then stores "1".
        check_enable.setChecked("1".equals(status));
        check_disable.setChecked("8".equals(status));
        check_delete.setChecked("9".equals(status));

        // For the "00" type the form shows the system-option spinner and hides the giver and
        // interval sections. When editing such a reason, the limit appears as fixed text from
        // IpointCommon.ruleMap and its spinner is disabled; when creating one, the limit spinner
        // stays editable. Editing other types shows the giver, interval and limit controls.
        // Creating another type takes neither branch, so those views keep their earlier
        // visibility. A stored id selects position id − 1, so "03" selects position 2.
        if (isEdit) {
            tv_title.setText("編輯事由");
            if (isAllType) {
                layout_auto.setVisibility(View.VISIBLE);
                layout_giver.setVisibility(View.GONE);
                container_interval_time.setVisibility(View.GONE);
                spinner_auto.setSelection(Integer.parseInt(auto_id[0]) - 1);
                spinner_limit_time.setEnabled(false);
                layout_limit_time.setVisibility(View.GONE);
                tv_limit_time.setVisibility(View.VISIBLE);
                tv_limit_time.setText(IpointCommon.ruleMap.get(point_limit_id[0]));

            } else {
                layout_auto.setVisibility(View.GONE);
                layout_giver.setVisibility(View.VISIBLE);
                spinner_interval_time.setEnabled(true);
                layout_interval_time.setVisibility(View.VISIBLE);
                tv_interval_time.setVisibility(View.GONE);
                spinner_interval_time.setSelection(Integer.parseInt(interval_id[0]) - 1);
                spinner_limit_time.setEnabled(true);
                layout_limit_time.setVisibility(View.VISIBLE);
                tv_limit_time.setVisibility(View.GONE);
                spinner_limit_time.setSelection(Integer.parseInt(point_limit_id[0]) - 1);
            }
        } else {
            if (isCreate) {
                tv_title.setText("新增事由");
                if (isAllType) {
                    layout_auto.setVisibility(View.VISIBLE);
                    layout_giver.setVisibility(View.GONE);
                    container_interval_time.setVisibility(View.GONE);
                    spinner_auto.setSelection(Integer.parseInt(auto_id[0]) - 1);
                    spinner_limit_time.setEnabled(true);
                    layout_limit_time.setVisibility(View.VISIBLE);
                    tv_limit_time.setVisibility(View.GONE);
                    spinner_limit_time.setSelection(Integer.parseInt(point_limit_id[0]) - 1);
                }
            }
        }

        //人員lyaout

        check_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_normal.setChecked(true);
                check_special.setChecked(false);
                btn_select_special_person.setVisibility(View.GONE);
                flexbox_special_person.setVisibility(View.GONE);
                specialPersonlist = new ArrayList(); // reset special list
                fillSpecialTags(flexbox_special_person, dialog_special_single_width);// update view
            }
        });

        btn_normal_explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buildExplainDialog("給點人員設定說明", "參照系統設定\n開放本活動的〔所有給點人員〕皆可以使用本事由。\n\n特別限定\n不開放本活動的所有給點人員使用，被設定為特別限定給點人員才可使用本事由。");
            }
        });

        // Shows the person controls but leaves specialPersonlist as it is. For non-"00" types, the
        // save handler rejects special mode while that list is empty.
        check_special.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_normal.setChecked(false);
                check_special.setChecked(true);
                btn_select_special_person.setVisibility(View.VISIBLE);
                flexbox_special_person.setVisibility(View.VISIBLE);
            }
        });

        btn_select_special_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no givers configured for the activity there is nothing to pick, so a toast
                // asks the user to set givers up first and the dialog does not open.
                if (giverList.size() == 0) {
                    Toast.makeText(IpointReasonListActivity.this, "請先至活動設定的權限頁，設定活動的給點人員！", Toast.LENGTH_SHORT).show();
                    return;
                }

                buildPersonSelectDialog(flexbox_special_person);
            }
        });

        // The enable, disable and delete boxes act as a radio group. Each click checks its own box
        // and clears the other two, so clicking an already checked box leaves it checked.
        check_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_enable.setChecked(true);
                check_disable.setChecked(false);
                check_delete.setChecked(false);
            }
        });

        check_disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_enable.setChecked(false);
                check_disable.setChecked(true);
                check_delete.setChecked(false);
            }
        });

        btn_disable_explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buildExplainDialog("停用事由說明", "停用事由後，未來仍可再啟用。");
            }
        });

        check_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_enable.setChecked(false);
                check_disable.setChecked(false);
                check_delete.setChecked(true);
            }
        });

        btn_delete_explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buildExplainDialog("刪除事由說明", "刪除事由後，未來不可再啟用。");
            }
        });

        // Turns the zero-based position into a two-digit id: position 0 gives "01", position 8
        // gives "09" and position 9 gives "10".
        spinner_auto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                try {
                    auto_id[0] = String.format((index + 1) / 10 >= 1 ? "%s" : "0%s", index + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same position-to-id rule as the system-option spinner, stored in interval_id[0].
        spinner_interval_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                try {
                    interval_id[0] = String.format((index + 1) / 10 >= 1 ? "%s" : "0%s", index + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same position-to-id rule, stored in point_limit_id[0].
        spinner_limit_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                try {
                    point_limit_id[0] = String.format((index + 1) / 10 >= 1 ? "%s" : "0%s", index + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first fires the focus listener when the field held focus. That
                // listener turns a blank or lone "-" into "0", so the Integer.parseInt in
                // stepPointText sees a number.
                edit_point.clearFocus();
                edit_point.setText(String.format("%s", stepPointText(edit_point.getText().toString(), "minus")));
            }
        });

        btn_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same focus-clearing step as the minus button, for the same reason, before adding
                // one.
                edit_point.clearFocus();
                edit_point.setText(String.format("%s", stepPointText(edit_point.getText().toString(), "plus")));
            }
        });

        edit_point.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clamps while the user types. A lone "-" and blank text are skipped, so a
                // negative number can be started or the field emptied. setText here fires the
                // watcher again, but by then the text already equals the clamped value, so it
                // stops. For example, typing "12345" in PLUS mode ends as "9999", and typing "5"
                // in MINUS mode becomes "0".
                if (!"-".equals(s.toString()) && !StringUtil.isBlank(s.toString())) {
                    String number = formatClampedPoint(Integer.parseInt(s.toString()));
                    if (!s.toString().equals(number)) {
                        edit_point.setText(number);
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edit_point.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AppLog.debug(logTag, "onEditorAction.actionId = " + actionId + ", KeyEvent = " + event);
                // Returning false leaves the event unconsumed so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clearing focus on Done fires the focus listener, which clamps the value or
                    // resets a blank or "-" field to "0".
                    edit_point.clearFocus();
                }
                return false;
            }
        });
        edit_point.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining and losing focus have the same effect. Numeric text is clamped again,
                // and blank text or a lone "-" is replaced by "0".
                if (!"-".equals(edit_point.getText().toString()) && !StringUtil.isBlank(edit_point.getText().toString())) {
                    if (hasFocus) {
                        AppLog.debug(logTag, "獲得焦點");
                        edit_point.setText(String.format("%s", formatClampedPoint(Integer.parseInt(edit_point.getText().toString()))));
                    } else {
                        AppLog.debug(logTag, "失去焦點");
                        edit_point.setText(String.format("%s", formatClampedPoint(Integer.parseInt(edit_point.getText().toString()))));
                    }
                } else {
                    edit_point.setText("0");
                }
            }
        });


        //x
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //取消
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //確認
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates in a fixed order and stops at the first failure with a toast, leaving
                // the dialog open. The order is: reason text, system option for the "00" type,
                // interval id, at least one special person for limited non-"00" reasons, a point
                // that is not blank, "0" or "-", and finally the limit id.
                try {
                    if (StringUtil.isBlank(edit_reason.getText().toString())) {
                        Toast.makeText(IpointReasonListActivity.this, "請輸入積點事由", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isAllType) {
                        if (StringUtil.isBlank(auto_id[0])) {
                            Toast.makeText(IpointReasonListActivity.this, "請選擇系統選項", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if (StringUtil.isBlank(interval_id[0])) {
                        Toast.makeText(IpointReasonListActivity.this, "請選擇積點間隔時間", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!isAllType && check_special.isChecked() && specialPersonlist.size() == 0) {
                        Toast.makeText(IpointReasonListActivity.this, "請選擇特別限定人員", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String pointString = edit_point.getText().toString();
                    if (StringUtil.isBlank(pointString) || "0".equals(pointString) || "-".equals(pointString)) {
                        Toast.makeText(IpointReasonListActivity.this, "請設定點數", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (StringUtil.isBlank(point_limit_id[0])) {
                        Toast.makeText(IpointReasonListActivity.this, "請選擇點數效期", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //準備資料
                    item.put("activity_uuid", activityInfo.optString("uuid"));
                    item.put("reason", edit_reason.getText().toString());
                    item.put("point_type_id", point_type_id);

                    // General mode removes is_limit and allow_user_list from the object. Special
                    // mode rebuilds allow_user_list from specialPersonlist, replacing any earlier
                    // array.
                    if (check_normal.isChecked()) {
                        item.remove("is_limit");
                        item.remove("allow_user_list");
                    }

                    if (check_special.isChecked()) {
                        item.put("is_limit", "1");
                        JSONArray allow_user_list = new JSONArray();
                        for (JSONObject person : (List<JSONObject>) specialPersonlist) {
                            allow_user_list.put(person);
                        }
                        item.put("allow_user_list", allow_user_list);
                    }

                    // The field text has already passed through the clamping watcher, so the
                    // stored number lies within the filterType range.
                    item.put("point", Integer.valueOf(pointString));
                    item.put("point_limit_id", point_limit_id[0]);

                    // Status codes are "8" for a disabled reason, "9" for a deleted one and "1"
                    // otherwise. The list rows read the same codes.
                    if (check_disable.isChecked()) {
                        item.put("status", "8");
                    } else if (check_delete.isChecked()) {
                        item.put("status", "9");
                    } else {
                        item.put("status", "1");
                    }

                    // The "00" type stores auto_id and type_id. Other types store interval_id
                    // instead.
                    if (isAllType) {
                        item.put("auto_id", auto_id[0]);
                        item.put("type_id", type_id);
                    }

                    if (!isAllType) {
                        item.put("interval_id", interval_id[0]);
                    }
                    AppLog.debug(logTag, "update_reason_object = " + item);

                    // A created item is appended to reasonList. For an edit, item is the object
                    // taken from the list and already changed above, so indexOf finds it and set
                    // stores it back in place. updateReasonList then filters again, so a reason
                    // that no longer matches filterType drops out of view.
                    if (isCreate) {
                        reasonList.add(item);
                    } else {
                        int index = reasonList.indexOf(item);
                        reasonList.set(index, item);
                    }
                    updateReasonList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Holds the views of one reason row, looked up once when the row is inflated.
     */
    class ReasonViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        AlleTextView disableTag;
        AlleTextView reasonText;
        ImageView editButton;
        AlleTextView intervalText;
        AlleTextView limitTag;
        LinearLayout pointInfo;
        ImageView pointIcon;
        AlleTextView pointTypeText;
        AlleTextView pointText;

        ReasonViewHolder(View itemView) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.layout);
            this.disableTag = itemView.findViewById(R.id.tv_disable_tag);
            this.reasonText = itemView.findViewById(R.id.tv_reason);
            this.editButton = itemView.findViewById(R.id.edit_btn);
            this.intervalText = itemView.findViewById(R.id.tv_interval_time);
            this.limitTag = itemView.findViewById(R.id.tv_limit_tag);
            this.pointInfo = itemView.findViewById(R.id.point_info);
            this.pointIcon = itemView.findViewById(R.id.point_icon);
            this.pointTypeText = itemView.findViewById(R.id.tv_point_type);
            this.pointText = itemView.findViewById(R.id.tv_point);

        }
    }

    /**
     * Shows the filtered reasons. updateItems replaces items as a whole; the adapter never changes
     * the list in place.
     */
    public class ReasonAdapter extends RecyclerView.Adapter {
        private List items;
        private final LayoutInflater inflater;

        public ReasonAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Also drives the activity's empty-state view: shown for an empty list, hidden otherwise.
         * notifyDataSetChanged then rebinds every row.
         */
        public void updateItems(List items) {
            this.items = items;
            if (items.size() == 0) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Colors, tags and visibility are set on every bind because rows are recycled. A row
            // last bound to a disabled reason must lose its grey styling when it is bound to an
            // active one.
            JSONObject reason_object = (JSONObject) items.get(position);
            ReasonViewHolder viewHolder = (ReasonViewHolder) holder;
            try {
                String type_id = reason_object.optString("type_id");
                String status = reason_object.optString("status");
                String reason = reason_object.optString("reason");
                String interval_id = reason_object.optString("interval_id");
                boolean is_limit = reason_object.optString("is_limit").equals("1");
                int point = reason_object.optInt("point");
                final String[] point_limit_id = {reason_object.optString("point_limit_id")};
                final String[] auto_id = {reason_object.optString("auto_id", "")};

                // Status "8" or "9" marks a disabled or deleted reason. The row shows a grey tag
                // reading 停用 or 刪除, grey text and icon tint, and a grey interval chip.
                if ("8".equals(status) || "9".equals(status)) {
                    viewHolder.disableTag.setVisibility(View.VISIBLE);
                    viewHolder.disableTag.setText("9".equals(status) ? "刪除" : "停用");
                    viewHolder.reasonText.setTextColor(Color.parseColor("#cecece"));
                    viewHolder.pointIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#cecece")));
                    viewHolder.pointTypeText.setTextColor(Color.parseColor("#cecece"));
                    viewHolder.pointText.setTextColor(Color.parseColor("#cecece"));
                    viewHolder.limitTag.setTextColor(Color.parseColor("#cecece"));
                    bg.reset()
                            .backgroundColor("#cecece")
                            .cornerRadius(20)
                            .padding(MARGIN_QUARTER, MARGIN_QUARTER, MARGIN_SIZE, MARGIN_SIZE)
                            .applyTo(viewHolder.disableTag);
                    bg.reset()
                            .backgroundColor("#cecece")
                            .cornerRadius(20)
                            .padding(MARGIN_QUARTER, MARGIN_QUARTER, MARGIN_SIZE, MARGIN_SIZE)
                            .applyTo(viewHolder.intervalText);
                } else {
                    viewHolder.disableTag.setVisibility(View.GONE);
                    viewHolder.reasonText.setTextColor(Color.parseColor("#000000"));
                    viewHolder.pointIcon.setImageTintList(null);
                    viewHolder.pointTypeText.setTextColor(Color.parseColor("#01b2ab"));
                    viewHolder.pointText.setTextColor(Color.parseColor("#01b2ab"));
                    viewHolder.limitTag.setTextColor(Color.parseColor("#ff6c00"));
                    bg.reset()
                            .backgroundColor("#cecece")
                            .cornerRadius(20)
                            .padding(MARGIN_QUARTER, MARGIN_QUARTER, MARGIN_SIZE, MARGIN_SIZE)
                            .applyTo(viewHolder.disableTag);
                    bg.reset()
                            .backgroundColor("#66caf0")
                            .cornerRadius(20)
                            .padding(MARGIN_QUARTER, MARGIN_QUARTER, MARGIN_SIZE, MARGIN_SIZE)
                            .applyTo(viewHolder.intervalText);
                }
                viewHolder.reasonText.setText(reason);

                // A non-blank auto_id marks a "00"-type reason. The chip shows interval_desc_auto
                // from the first activityList entry whose id matches. Otherwise the chip shows the
                // subjectMap text for interval_id, and it is hidden when interval_id is blank or
                // parses to 0.
                if (!StringUtil.isBlank(auto_id[0])) {
                    for (JSONObject activity : (List<JSONObject>) IpointCommon.activityList) {
                        String id = activity.optString("id");
                        String name = activity.optString("interval_desc_auto");
                        if (id.equals(auto_id[0])) {
                            viewHolder.intervalText.setVisibility(View.VISIBLE);
                            viewHolder.intervalText.setText(name);
                            break;
                        }
                    }
                } else {
                    if (StringUtil.isBlank(interval_id) || Integer.parseInt(interval_id) == 0) {
                        viewHolder.intervalText.setVisibility(View.GONE);
                    } else {
                        viewHolder.intervalText.setVisibility(View.VISIBLE);
                        viewHolder.intervalText.setText(IpointCommon.subjectMap.get(interval_id));
                    }
                }

                // Positive points get a "+" prefix. Negative values already carry "-" from
                // String.valueOf, and 0 shows bare. In active rows, positive points are teal and
                // zero or negative ones red; disabled rows keep the grey set above.
                viewHolder.pointText.setText(String.valueOf(point));
                viewHolder.pointTypeText.setText(point > 0 ? "+" : "");

                if (!"8".equals(status) && !"9".equals(status)) {
                    if (point > 0) {
                        viewHolder.pointTypeText.setTextColor(ColorStateList.valueOf(Color.parseColor("#05b2ab")));
                        viewHolder.pointText.setTextColor(ColorStateList.valueOf(Color.parseColor("#05b2ab")));
                    } else {
                        viewHolder.pointTypeText.setTextColor(ColorStateList.valueOf(Color.parseColor("#ff6667")));
                        viewHolder.pointText.setTextColor(ColorStateList.valueOf(Color.parseColor("#ff6667")));
                    }
                }
                viewHolder.limitTag.setVisibility(is_limit ? View.VISIBLE : View.GONE);

                // Edit passes this row's own JSONObject, so saving the dialog changes the list
                // entry directly. isRapidTap drops quick repeated taps.
                viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidTap())
                            return;
                        buildReasonDialog("edit", reason_object);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Every row uses the same layout, so viewType is not consulted.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_reason_list, parent, false);
            return new ReasonViewHolder(view);
        }
    }

    /**
     * Logs the call and closes the progress dialog if it is showing.
     */
    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject message, JSONArray para) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + message);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (ApiName) {
            case "":
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because bindViews looks up views in it.
        setContentView(R.layout.activity_ipoint_reason_list);

        initialize();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back go to the superclass. Back closes the end drawer if it is open and
        // finishes the activity otherwise, then returns false. drawerLayout comes from the base
        // class.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        //按下手機返回鍵
        try {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extra);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Shows extra's message, or the unkoown_error string when there is none, with everything
        // up to and including the first colon removed. "E01:No data" shows "No data", and text
        // without a colon stays whole because indexOf returns -1. Any exception raised here, such
        // as one from a null extra, is only printed.
        try {
            String message = (extra.has("message"))
                    ? extra.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void setupNavigationBar() {
        // Edit mode (function "setting") unlocks the drawer, shows the menu button and titles the
        // screen 活動設定. Any other mode locks the drawer closed, hides the menu button and uses
        // 建立活動. It reads isEditMode, so it gives the intended result only after loadArguments has
        // run.
        super.setupNavigationBar();
        String title;
        if (isEditMode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            menuButton.setVisibility(View.VISIBLE);
            title = "活動設定";
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            menuButton.setVisibility(View.GONE);
            title = "建立活動";
        }
        navigationBar.setTitle(title);
    }

}
