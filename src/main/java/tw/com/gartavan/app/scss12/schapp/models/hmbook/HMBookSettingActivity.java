/*
 * Lets a user edit home-book settings: which classes are switched off, which year levels have the
 * medicine and temperature features, a set of on/off options, and a list of custom medicine times.
 * On creation it sends two requests, a group list and a settings list, and onSuccess2 fills the
 * shared lists listItems, yearItems, tempYearItems and customTimes and sets the switches. Each
 * response rebinds the lists, so the final view holds both results whichever arrives first. The
 * adapters read and toggle "selected" flags directly in those shared lists, and saving turns the
 * lists into comma-separated strings, posts them with the switch states, then reloads the
 * settings.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import app.api.ApiRequest3;
import base.BaseActivity;
import app.common.ClmUtils;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.ui.ViewStyler;
import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The activity is its own ApiCallback: each request passes this, and its response comes back to
 * onSuccess2 or onFailure keyed by the action string given to ApiRequest3.
 */
public class HMBookSettingActivity extends BaseActivity implements ApiCallback, UploadResultListener {
    /**
     * Takes the simple class name for log lines, e.g. "a.b.HMBookSettingActivity" becomes
     * "HMBookSettingActivity"; with no dot, lastIndexOf gives -1, so the start index is 0 and the
     * whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    /**
     * Last group list received; it starts empty so a settings response that arrives first binds
     * empty lists instead of failing, and the later group response then binds the real data.
     */
    JSONArray homeBookArray = new JSONArray();
    /**
     * Computed once per instance and sent as the "date" field of the group-list request.
     */
    private final String requestId = DateTools.currentTimestamp(8);
    /**
     * Set in onCreate before init runs; it supplies the server base URL and access token to every
     * request method, so none of them may run before onCreate.
     */
    private AppGlobals session;
    /**
     * Flat list shown by ClassListAdapter: each year header (item_type 1) is followed directly by
     * its class rows (item_type 0), in the order the server sent them.
     */
    private ArrayList listItems = new ArrayList();
    /**
     * Year rows for the medicine section, each {yearname, year, selected}; the checkbox handlers
     * flip selected in place and collectSelections reads it back.
     */
    private ArrayList yearItems = new ArrayList();
    /**
     * Custom medicine times as {"time": text} objects; replaced on each settings load, appended to
     * by the dialog and shortened by the delete buttons.
     */
    private ArrayList customTimes = new ArrayList();
    /**
     * Year rows for the temperature section, built alongside yearItems from the same years but
     * with their own selected flags.
     */
    private ArrayList tempYearItems = new ArrayList();
    /**
     * Comma-separated class ids that are switched off; bindHomeBook uses it to preset class
     * checkboxes and collectSelections rebuilds it before saving.
     */
    String disabledClasses = "";
    /**
     * Comma-separated year values with medicine enabled; in restricted mode collectSelections
     * merges the previously loaded value into the new one.
     */
    String medicineGrades = "";
    /**
     * Same format and handling as medicineGrades, for the temperature feature.
     */
    String tempGrades = "";
    /**
     * These flags hold the values from the last settings response; each is copied into its switch,
     * and customTimeEnabled also decides whether the custom time section is shown.
     */
    private boolean teacherPublicEnabled;
    private boolean teacherSignEnabled;
    private boolean teacherMessageEnabled;
    private boolean autoTimeEnabled;
    private boolean customTimeEnabled;
    private boolean tempTeaEnabled;
    private boolean tempParEnabled;
    /**
     * Current account, fetched in init; it feeds the restricted-mode check and its user id is sent
     * with the auto-time setting.
     */
    private UserInfo userInfo;
    /**
     * Their checked state is sent as "1" or "0" on save, and only outside restricted mode.
     */
    private Switch publicSwitch;
    private Switch signSwitch;
    private Switch messageSwitch;

    /**
     * Bound in findViews to switch6 to switch9; tapping customTimeSwitch also shows or hides the
     * custom time section right away, without saving.
     */
    private Switch tempTeaSwitch;
    private Switch tempParSwitch;
    private Switch autoTimeSwitch;
    private Switch customTimeSwitch;
    /**
     * Rows shown or hidden by the temperature permission, by restricted mode and by which keys the
     * settings response contains.
     */
    private RelativeLayout groupSpanLayout;
    private RelativeLayout medicineSpanLayout;
    private RelativeLayout tempTeaLayout;
    private RelativeLayout tempParLayout;
    private RelativeLayout parMsgLayout;
    private RelativeLayout autoNotiLayout;
    private RelativeLayout medicineTimeLayout;
    private RelativeLayout customTimeSpanLayout;
    private RelativeLayout tempSpanLayout;
    private RelativeLayout teacherPublicLayout;
    private RelativeLayout teacherSignLayout;
    /**
     * Chevrons that point right while their section is collapsed and down while it is expanded.
     */
    private ImageView groupIcon;
    private ImageView medicineIcon;
    private ImageView customTimeIcon;
    private ImageView tempIcon;
    /**
     * Each list gets a vertical LinearLayoutManager in findViews; three of them get new adapters
     * on every bindHomeBook, while the custom time list keeps one adapter for the activity's life.
     */
    private RecyclerView groupRecycler;
    private RecyclerView medicineRecycler;
    private RecyclerView customTimeRecycler;
    private RecyclerView tempRecycler;
    /**
     * Opens the dialog that adds a custom medicine time.
     */
    AlleTextView addBtn;

    /**
     * Order matters: restrictedMode must be set before findViews, which hides rows based on it,
     * and customTimeAdapter must exist before findViews attaches it. The two fetches come last
     * because their responses write into the views found here.
     */
    private void init() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // Restricted when ClmUtils.isKindergartenAdmin() is true and the user lacks full access;
        // such a user sees and saves only the year "0" options.
        restrictedMode = ClmUtils.isKindergartenAdmin() && !userInfo.hasFullAccess();
        customTimeAdapter = new CustomTimeAdapter(this);
        setupNavigationBar();
        findViews();
        setClickListeners();
        fetchGroupList();
        fetchText();
    }

    /**
     * Builds the top bar with a back chevron that calls goBack and a save button that calls
     * collectSelections, then installs it in modeltopLayout.
     */
    private void setupNavigationBar() {
        NavigationBar fragment = NavigationBar.newInstance();

        View.OnClickListener onBackClick = v -> onNavBackClicked(v);
        View.OnClickListener onActionClick = v -> onSaveClicked(v);

        float picSize = getResources().getDimension(R.dimen.pic_size);
        float textSize = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        Integer white = Color.WHITE;

        ImageView backIcon = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                white,
                onBackClick
        );

        LinearLayout saveAction = NavigationBar.createIconTextButton(
                this,
                R.drawable.icon_content_save,
                picSize,
                picSize,
                Color.WHITE,
                "儲存",
                textSize,
                Color.WHITE,
                onActionClick
        );

        fragment.setLeftView(backIcon);
        fragment.setRightView(saveAction, margin);
        fragment.setTitle("設定");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        // Replacing a fragment already in the container keeps a single bar instead of stacking a
        // second one when this runs again.
        Fragment old = fm.findFragmentById(R.id.modeltopLayout);

        if (old == null) {
            tx.add(R.id.modeltopLayout, fragment);
        } else {
            tx.replace(R.id.modeltopLayout, fragment);
        }

        // commitAllowingStateLoss lets the commit go through even after the activity state was
        // saved; that transaction is then not kept in the saved state.
        tx.commitAllowingStateLoss();
    }


    /**
     * Looks up every view and attaches layout managers. It hides the temperature rows when the
     * permission map lacks "clm2_temperature", and in restricted mode hides the class list, the
     * switch rows and the custom time section.
     */
    private void findViews() {
        publicSwitch = (Switch) findViewById(R.id.switch1);
        teacherPublicLayout = (RelativeLayout) findViewById(R.id.teacher_public_layout);
        teacherSignLayout = (RelativeLayout) findViewById(R.id.teacher_sign_layout);
        groupSpanLayout = (RelativeLayout) findViewById(R.id.hmbookSpanLayout);
        groupIcon = (ImageView) findViewById(R.id.hmbookSpanIcon);
        groupRecycler = (RecyclerView) findViewById(R.id.listRecycle);
        LinearLayoutManager mDataLayoutMgr = new LinearLayoutManager(HMBookSettingActivity.this, LinearLayoutManager.VERTICAL, false);
        groupRecycler.setLayoutManager(mDataLayoutMgr);

        medicineSpanLayout = (RelativeLayout) findViewById(R.id.medicineSpanLayout);
        medicineIcon = (ImageView) findViewById(R.id.medicineSpanIcon);
        medicineRecycler = (RecyclerView) findViewById(R.id.medicineRecyclerView);
        LinearLayoutManager medRlm = new LinearLayoutManager(HMBookSettingActivity.this, LinearLayoutManager.VERTICAL, false);
        medicineRecycler.setLayoutManager(medRlm);

        medicineTimeLayout = (RelativeLayout) findViewById(R.id.medicineTimeLayout);
        customTimeSpanLayout = (RelativeLayout) findViewById(R.id.medicineTimeSpanLayout);
        customTimeIcon = (ImageView) findViewById(R.id.medicineTimeSpanIcon);
        customTimeRecycler = (RecyclerView) findViewById(R.id.medicineTimeRecyclerView);
        LinearLayoutManager medtagRlm = new LinearLayoutManager(HMBookSettingActivity.this, LinearLayoutManager.VERTICAL, false);
        customTimeRecycler.setLayoutManager(medtagRlm);
        // Only this list gets its adapter here; the other three get theirs in bindHomeBook once
        // data arrives.
        customTimeRecycler.setAdapter(customTimeAdapter);

        tempTeaLayout = (RelativeLayout) findViewById(R.id.temp_tea_layout);
        tempParLayout = (RelativeLayout) findViewById(R.id.temp_par_layout);
        tempSpanLayout = (RelativeLayout) findViewById(R.id.tempSpanLayout);
        tempIcon = (ImageView) findViewById(R.id.tempSpanIcon);
        tempRecycler = (RecyclerView) findViewById(R.id.tempRecyclerView);
        LinearLayoutManager tempRlm = new LinearLayoutManager(HMBookSettingActivity.this, LinearLayoutManager.VERTICAL, false);
        tempRecycler.setLayoutManager(tempRlm);

        parMsgLayout = (RelativeLayout) findViewById(R.id.parmsgLayout);
        autoNotiLayout = (RelativeLayout) findViewById(R.id.auto_noti_layout);
        signSwitch = (Switch) findViewById(R.id.switch4);
        messageSwitch = (Switch) findViewById(R.id.switch5);

        tempTeaSwitch = (Switch) findViewById(R.id.switch6);
        tempParSwitch = (Switch) findViewById(R.id.switch7);
        autoTimeSwitch = (Switch) findViewById(R.id.switch8);
        customTimeSwitch = (Switch) findViewById(R.id.switch9);

        // The settings handler only touches tempSpanLayout and tempRecycler when this permission
        // is present, so without it these rows stay hidden for good.
        if (!AppGlobals.getInstance().getPermissionMap().containsKey("clm2_temperature")) {
            tempParLayout.setVisibility(View.GONE);
            tempTeaLayout.setVisibility(View.GONE);
            tempSpanLayout.setVisibility(View.GONE);
            tempRecycler.setVisibility(View.GONE);
        }

        addBtn = (AlleTextView) findViewById(R.id.medicineAddBtn);


        // The medicine and temperature year sections are left visible; in this mode they list only
        // year "0" and are the only settings that get saved.
        if (restrictedMode) {
            teacherPublicLayout.setVisibility(View.GONE);
            groupSpanLayout.setVisibility(View.GONE);
            groupRecycler.setVisibility(View.GONE);
            teacherSignLayout.setVisibility(View.GONE);
            parMsgLayout.setVisibility(View.GONE);
            tempTeaLayout.setVisibility(View.GONE);
            tempParLayout.setVisibility(View.GONE);
            autoNotiLayout.setVisibility(View.GONE);
            medicineTimeLayout.setVisibility(View.GONE);
            customTimeSpanLayout.setVisibility(View.GONE);
            customTimeRecycler.setVisibility(View.GONE);
        }
    }

    private void setClickListeners() {
        groupSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group header decides by the list's current visibility rather than by
                // groupExpanded, then writes the flag so bindHomeBook restores the same state
                // after a reload.
                if (groupRecycler.getVisibility() == View.VISIBLE) {
                    groupExpanded = false;
                    groupRecycler.setVisibility(View.GONE);
                    groupIcon.setImageResource(R.drawable.icon_chevron_right);
                } else {
                    groupExpanded = true;
                    groupRecycler.setVisibility(View.VISIBLE);
                    groupIcon.setImageResource(R.drawable.icon_chevron_down);
                }
            }
        });

        medicineSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The medicine and temperature headers flip their flags; bindHomeBook and the
                // settings handler reapply those flags after each reload.
                if (medicineExpanded) {
                    medicineExpanded = false;
                    medicineRecycler.setVisibility(View.GONE);
                    medicineIcon.setImageResource(R.drawable.icon_chevron_right);
                } else {
                    medicineExpanded = true;
                    medicineRecycler.setVisibility(View.VISIBLE);
                    medicineIcon.setImageResource(R.drawable.icon_chevron_down);
                }
            }
        });

        tempSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempExpanded) {
                    tempExpanded = false;
                    tempRecycler.setVisibility(View.GONE);
                    tempIcon.setImageResource(R.drawable.icon_chevron_right);
                } else {
                    tempExpanded = true;
                    tempRecycler.setVisibility(View.VISIBLE);
                    tempIcon.setImageResource(R.drawable.icon_chevron_down);
                }
            }
        });

        customTimeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch on shows the section header and reopens the list only if it
                // was expanded before, since customTimeExpanded is kept while the switch is off.
                if (customTimeSwitch.isChecked()) {
                    if (customTimeExpanded) {
                        customTimeRecycler.setVisibility(View.VISIBLE);
                    } else {
                        customTimeRecycler.setVisibility(View.GONE);
                    }
                    customTimeSpanLayout.setVisibility(View.VISIBLE);
                } else {
                    customTimeRecycler.setVisibility(View.GONE);
                    customTimeSpanLayout.setVisibility(View.GONE);
                }
            }
        });

        customTimeSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding here only changes visibility; the entries themselves come from
                // customTimes through customTimeAdapter.
                if (customTimeExpanded) {
                    customTimeExpanded = false;
                    customTimeRecycler.setVisibility(View.GONE);
                    customTimeIcon.setImageResource(R.drawable.icon_chevron_right);
                } else {
                    customTimeExpanded = true;
                    customTimeRecycler.setVisibility(View.VISIBLE);
                    customTimeIcon.setImageResource(R.drawable.icon_chevron_down);
                }
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
    }

    /**
     * Confirm appends the typed text as a new {"time": text} entry and refreshes the list; cancel
     * just closes. Any text, including an empty string, is added as typed, and nothing reaches the
     * server until save.
     */
    private void showTimeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_hmbook_setting_time, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(HMBookSettingActivity.this);
        ab.setView(v);

        EditText memoEdit = (EditText) v.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = (ConstraintLayout) v.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = (ConstraintLayout) v.findViewById(R.id.confirmBtn);

        ViewStyler.with(this)
                .backgroundColor("#ffffff")
                .cornerRadius(4)
                .stroke(1, "#d8d8d8")
                .padding(8, 8, 8, 8)
                .applyTo(memoEdit);

        ViewStyler.with(this)
                .backgroundColors("#e2e6ed", "#b4b8bd")
                .cornerRadius(4)
                .applyTo(cancelBtn);

        ViewStyler.with(this)
                .backgroundColors("#0c51bf", "#094098")
                .cornerRadius(4)
                .applyTo(confirmBtn);

        AlertDialog dialog = ab.create();
        // Clears the default dialog window background so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRapidTap drops a tap that follows another too quickly, so a double tap adds
                // one entry rather than two.
                if (AppGlobals.getInstance().isRapidTap()) {
                    // ignore repeated taps
                } else {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("time", memoEdit.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    customTimes.add(obj);
                    customTimeAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void onNavBackClicked(View view){
        goBack();
    }
    /**
     * Save only starts collection; collectSelections ends by calling saveText, which sends the
     * request.
     */
    private void onSaveClicked(View view){
        collectSelections();
    }

    /**
     * Exact token match in a comma-separated list: "101,102" contains "102" but not "10". An empty
     * list returns false without splitting.
     */
    private boolean listContains(String list, String value) {
        if (list.isEmpty()) return false;
        for (String s : list.split(",")) {
            if (s.equals(value)) return true;
        }
        return false;
    }

    /**
     * Appends each non-empty, non-"0" value of src to target. Example: src "0,2,3" with target "0"
     * gives "0,2,3"; with target "" it gives "2,3". So year 0 takes the newly chosen state while
     * other years keep their earlier one.
     */
    private String mergeGrades(String src, String target) {
        String result = target;
        String[] grades = src.split(",");

        for (String g : grades) {
            // Skipping "0" lets the new target alone decide year 0, and skipping empty tokens
            // handles an empty src, which splits into one empty string.
            if (g.isEmpty() || g.equals("0")) continue;

            // 合併成 result,g
            if (!result.isEmpty()) {
                result = result.concat(",").concat(g);
            } else {
                result = g;
            }
        }

        return result;
    }

    // limited view: only the year-level options are shown and saved
    private boolean restrictedMode = false;

    /**
     * Rebuilds all three lists from the group array and the current disabledClasses,
     * medicineGrades and tempGrades, then sets new adapters and reapplies each section's expanded
     * state. Each call starts from new lists, so rows are not repeated across reloads.
     */
    private void bindHomeBook(JSONArray array) throws JSONException {

        listItems = new ArrayList();
        yearItems = new ArrayList();
        tempYearItems = new ArrayList();
        JSONObject body;
        JSONObject item;
        for (int i = 0; i < array.length(); i++) {
            body = array.getJSONObject(i);
            // A header starts as all selected; the class loop below clears "all" if any of its
            // classes is switched off.
            body.put("all", true);
            body.put("item_type", 1);
            listItems.add(body);

            int index = listItems.size() - 1;
            JSONArray list = body.optJSONArray("cls");
            if (list != null) {
                for (int j = 0; j < list.length(); j++) {
                    item = list.getJSONObject(j);
                    String classid = item.optString("classid");
                    // Example: disabledClasses "101,203" leaves class 101 unchecked and clears its
                    // header's "all", while class 102 stays checked.
                    item.put("selected", !listContains(disabledClasses, classid));

                    if (listContains(disabledClasses, classid)) {
                        body.put("all", false);
                    }

                    item.put("item_type", 0);
                    listItems.add(item);
                }
                // Puts the header back in its own slot after its classes were added; it is the
                // same object, so the "all" change is already there.
                listItems.set(index, body);
            }

            // Outside restricted mode every year gets medicine and temperature rows; in restricted
            // mode only a year whose value prints as "0", and String.valueOf makes a numeric 0 and
            // a string "0" match alike.
            if (!restrictedMode || "0".equals(String.valueOf(body.opt("year")))) {

                item = new JSONObject();
                item.put("yearname", body.opt("yearname"));
                item.put("year", body.opt("year"));
                // The checkbox state comes from the loaded grade list, e.g. medicineGrades "1,2"
                // checks years 1 and 2.
                item.put("selected", listContains(medicineGrades, String.valueOf(body.opt("year"))));
                yearItems.add(item);

                item = new JSONObject();
                item.put("yearname", body.opt("yearname"));
                item.put("year", body.opt("year"));
                item.put("selected", listContains(tempGrades, String.valueOf(body.opt("year"))));
                tempYearItems.add(item);
            }
        }

        // New adapters replace the old ones, so any list can have been rebuilt; visibility is then
        // reapplied from the expanded flags.
        ClassListAdapter adapter = new ClassListAdapter(this);
        groupRecycler.setAdapter(adapter);

        if (groupExpanded) {
            groupRecycler.setVisibility(View.VISIBLE);
        } else {
            groupRecycler.setVisibility(View.GONE);
        }

        MedicineYearAdapter adapter2 = new MedicineYearAdapter(this);
        medicineRecycler.setAdapter(adapter2);

        if (medicineExpanded) {
            medicineRecycler.setVisibility(View.VISIBLE);
        } else {
            medicineRecycler.setVisibility(View.GONE);
        }

        TempYearAdapter adapter3 = new TempYearAdapter(this);
        tempRecycler.setAdapter(adapter3);

        if (tempExpanded) {
            tempRecycler.setVisibility(View.VISIBLE);
        } else {
            tempRecycler.setVisibility(View.GONE);
        }

    }

    /**
     * All sections start collapsed (tempExpanded takes the field default false); the flags outlive
     * reloads because bindHomeBook and the settings handler read them.
     */
    boolean medicineExpanded = false;
    boolean groupExpanded = false;
    boolean customTimeExpanded = false;
    boolean tempExpanded;

    /**
     * Created in init before findViews attaches it; since it is reused across reloads, it must be
     * notified whenever customTimes changes.
     */
    CustomTimeAdapter customTimeAdapter;

    /**
     * Shows customTimes one row per entry; each row's delete button removes its entry and
     * refreshes the whole list.
     */
    public class CustomTimeAdapter extends RecyclerView.Adapter<CustomTimeAdapter.TimeViewHolder> {
        private final LayoutInflater inflater;

        public CustomTimeAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public TimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hmbook_setting_time_item, parent, false);
            return new TimeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull TimeViewHolder holder, int position) {
            JSONObject model = (JSONObject) customTimes.get(position);

            TimeViewHolder child = holder;
            String name = model.optString("time");

            child.nameText.setText(name);
            child.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the position captured at bind time; the full refresh rebinds
                    // every row, so each delete button gets its current position again.
                    customTimes.remove(position);
                    customTimeAdapter.notifyDataSetChanged();
                }
            });



        }

        @Override
        public int getItemCount() {
            return customTimes.size();
        }

        class TimeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            AlleTextView nameText;
            AlleTextView deleteBtn;

            TimeViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                deleteBtn = (AlleTextView) itemView.findViewById(R.id.delBtn);
            }
        }

    }

    /**
     * Medicine year checkboxes backed by yearItems; the check state and its "開啟"/"關閉" label come
     * only from the "selected" flag, which the click handlers toggle in place.
     */
    public class MedicineYearAdapter extends RecyclerView.Adapter<MedicineYearAdapter.YearItemViewHolder> {
        private final LayoutInflater inflater;

        public MedicineYearAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public YearItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hmbook_setting_year_item, parent, false);
            return new YearItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull YearItemViewHolder holder, int position) {
            JSONObject model = (JSONObject) yearItems.get(position);

            YearItemViewHolder child = holder;
            String name = model.optString("yearname");
            boolean checked = model.optBoolean("selected");

            child.nameText.setText(name);
            child.selectCheck.setChecked(checked);
            // The label is set on every bind so a recycled row never keeps the text of its
            // previous item.
            String text = checked ? "開啟" : "關閉";
            child.selectCheck.setText(text);
        }

        @Override
        public int getItemCount() {
            return yearItems.size();
        }

        class YearItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            AlleTextView nameText;
            CheckBox selectCheck;

            YearItemViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                selectCheck = (CheckBox) itemView.findViewById(R.id.selectCheck);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tap forwards to the checkbox handler, which toggles the flag and
                        // refreshes; this second refresh redraws the rows again.
                        selectCheck.performClick();
                        notifyDataSetChanged();
                    }
                });

                selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative when the holder is no longer bound to an
                        // item, for example during a pending update; the tap is then ignored.
                        if (getAdapterPosition() < 0) return;

                        JSONObject body = (JSONObject) yearItems.get(getAdapterPosition());
                        try {
                            // Toggles the stored flag rather than reading the CheckBox, so the
                            // model stays the source the refresh redraws from.
                            body.put("selected", !body.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Works like MedicineYearAdapter and reuses its row layout, but reads and toggles
     * tempYearItems instead.
     */
    public class TempYearAdapter extends RecyclerView.Adapter<TempYearAdapter.TempYearViewHolder> {
        private final LayoutInflater inflater;

        public TempYearAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public TempYearViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hmbook_setting_year_item, parent, false);
            return new TempYearViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull TempYearViewHolder holder, int position) {
            JSONObject model = (JSONObject) tempYearItems.get(position);

            TempYearViewHolder child = holder;
            String name = model.optString("yearname");
            boolean checked = model.optBoolean("selected");

            child.nameText.setText(name);
            child.selectCheck.setChecked(checked);
            String text = checked ? "開啟" : "關閉";
            child.selectCheck.setText(text);
        }

        @Override
        public int getItemCount() {
            return tempYearItems.size();
        }

        class TempYearViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            AlleTextView nameText;
            CheckBox selectCheck;

            TempYearViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                selectCheck = (CheckBox) itemView.findViewById(R.id.selectCheck);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCheck.performClick();
                        notifyDataSetChanged();
                    }
                });

                selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps while the holder has no adapter position.
                        if (getAdapterPosition() < 0) return;

                        JSONObject body = (JSONObject) tempYearItems.get(getAdapterPosition());
                        try {
                            // Flips the stored flag; the refresh then redraws the checkbox and
                            // label from it.
                            body.put("selected", !body.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Renders listItems with two row types: year headers with a bulk toggle button and class rows
     * with a checkbox.
     */
    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public ClassListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            // viewType 1 inflates a header row; any other value inflates a class row, matching
            // getItemViewType's fallback to 0.
            if (viewType == 1) {
                itemView = inflater.inflate(R.layout.models_hmbook_setting_group_item, parent, false);
                GroupViewHolder vh = new GroupViewHolder(itemView);
                return vh;
            } else {
                itemView = inflater.inflate(R.layout.models_hmbook_setting_list_item, parent, false);
                ClassItemViewHolder vh = new ClassItemViewHolder(itemView);
                return vh;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // 根據 viewType，顯示不同的 ViewHolder

            int viewType = getItemViewType(position);
            JSONObject model = (JSONObject) listItems.get(position);

            if (viewType == 1) {
                GroupViewHolder child = (GroupViewHolder) holder;

                ViewStyler.with(HMBookSettingActivity.this)
                        .backgroundColors("#F3F3F3", "#BDBDBD")
                        .cornerRadius(5)
                        .padding(5, 5, 5, 5)
                        .applyTo(child.allBtn);

                // The button label starts as "全消" and switches to "全選" if any class row whose
                // classid starts with this year is unchecked; e.g. year "1" covers classes "101"
                // and "102". The whole list is scanned on every header bind.
                String year = model.optString("year");
                child.allBtn.setText("全消");
                for (int i = 0; i < listItems.size(); i++) {
                    JSONObject body = (JSONObject) listItems.get(i);
                    String classid = body.optString("classid");
                    if (body.optInt("item_type") == 0) {
                        if (classid.startsWith(year)) {
                            try {
                                // getBoolean throws when "selected" is missing; the exception is
                                // logged and the label is left unchanged.
                                if (!body.getBoolean("selected")) {
                                    child.allBtn.setText("全選");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                String name = model.optString("yearname");
                child.titleText.setText(name);
            } else if (viewType == 0) {
                ClassItemViewHolder child = (ClassItemViewHolder) holder;
                String name = model.optString("classname");
                boolean checked = model.optBoolean("selected");

                child.nameText.setText(name);
                child.selectCheck.setChecked(checked);
                String text = checked ? "開啟" : "關閉";
                child.selectCheck.setText(text);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The row type comes from item_type; rows without it, or where getInt fails, count as
            // class rows (0).
            try {
                JSONObject body = (JSONObject) listItems.get(position);
                if (body.has("item_type")) {
                    return body.getInt("item_type");
                } else {
                    return 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return listItems.size();
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView allBtn;

            GroupViewHolder(View itemView) {
                super(itemView);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                allBtn = (AlleTextView) itemView.findViewById(R.id.allBtn);

                // If every class under this year is checked, all of them are unchecked; otherwise
                // all are checked. Example: with 101 checked and 102 unchecked, both become
                // checked and the label then reads "全消".
                allBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) return;

                        JSONObject model = (JSONObject) listItems.get(getAdapterPosition());
                        String year = model.optString("year");
                        boolean isAllSelected = true;


                        for (int i = 0; i < listItems.size(); i++) {
                            JSONObject body = (JSONObject) listItems.get(i);
                            String classid = body.optString("classid");
                            if (body.optInt("item_type") == 0) {
                                if (classid.startsWith(year)) {
                                    try {
                                        if (!body.getBoolean("selected")) isAllSelected = false;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        try {
                            // "all" records the state just applied to this year's classes.
                            model.put("all", !isAllSelected);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; i < listItems.size(); i++) {
                            JSONObject body = (JSONObject) listItems.get(i);
                            String classid = body.optString("classid");
                            if (body.optInt("item_type") == 0) {
                                if (classid.startsWith(year)) {
                                    try {
                                        body.put("selected", !isAllSelected);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // A full refresh recomputes this header's label from the new class flags.
                        notifyDataSetChanged();
                    }
                });
            }
        }

        class ClassItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            AlleTextView nameText;
            CheckBox selectCheck;

            ClassItemViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                selectCheck = (CheckBox) itemView.findViewById(R.id.selectCheck);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tap forwards to the checkbox handler; unlike the year adapters, no
                        // second refresh follows here.
                        selectCheck.performClick();
                    }
                });

                selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) return;

                        JSONObject body = (JSONObject) listItems.get(getAdapterPosition());
                        try {
                            body.put("selected", !body.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A full refresh rather than one item, so the header above recomputes its
                        // bulk-toggle label.
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Registers with AppGlobals through pushActivity and sets the layout before init, since init
     * looks up views from that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_hm_book_setting);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes the screen without saving; repeats from a held key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Rebuilds the three setting strings from the lists and then saves. Unchecked class rows go
     * into disabledClasses, checked year rows into the grade strings. Example: classes 101 and 203
     * unchecked build ",101,203", which is trimmed to "101,203"; with none unchecked the value
     * stays "".
     */
    public void collectSelections() {
        disabledClasses = "";
        JSONObject body;
        for (int i = 0; i < listItems.size(); i++) {
            body = (JSONObject) listItems.get(i);
            if (body.optInt("item_type") == 0) {
                if (!body.optBoolean("selected")) {
                    String clsid = body.optString("classid");
                    disabledClasses = disabledClasses.concat(",").concat(clsid);
                }
            }
        }
        AppLog.debug(logTag, "clss = " + disabledClasses);
        if (disabledClasses.startsWith(",")) {
            disabledClasses = disabledClasses.substring(1);
        }
        AppLog.debug(logTag, "clss = " + disabledClasses);
        // Keeps the loaded value so restricted mode can merge it back below.
        String prevMedicine = medicineGrades;
        medicineGrades = "";
        for (int i = 0; i < yearItems.size(); i++) {
            body = (JSONObject) yearItems.get(i);
            if (body.optBoolean("selected")) {
                String year = body.optString("year");
                medicineGrades = medicineGrades.concat(",").concat(year);
            }
        }
        if (medicineGrades.startsWith(",")) {
            medicineGrades = medicineGrades.substring(1);
        }
        String prevTemp = tempGrades;
        tempGrades = "";
        for (int i = 0; i < tempYearItems.size(); i++) {
            body = (JSONObject) tempYearItems.get(i);
            if (body.optBoolean("selected")) {
                String year = body.optString("year");
                tempGrades = tempGrades.concat(",").concat(year);
            }
        }
        if (tempGrades.startsWith(",")) {
            tempGrades = tempGrades.substring(1);
        }

        // In restricted mode the year lists hold only year "0", so the previous grades are merged
        // in to keep the other years' settings.
        if (restrictedMode) {
            medicineGrades = mergeGrades(prevMedicine, medicineGrades);
            tempGrades = mergeGrades(prevTemp, tempGrades);
        }

        // saveText reads the fields set above, so it must run after them.
        saveText();
    }

    /**
     * Asks for the group list; the "getHomeBook" action tag routes the result to onSuccess2, and
     * errors while building the request are only logged.
     */
    protected void fetchGroupList() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getGroupList");
            json.put("date", requestId);
            new ApiRequest3(this).request("getHomeBook", session.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for all settings with an empty body under the "getText" tag; it also runs after each
     * successful save to reload the screen.
     */
    protected void fetchText() {
        JSONObject json = new JSONObject();
        try {
            new ApiRequest3(this).request("getText", session.getTargetUrlBase(), "web-clm2/service/oauth_data/text/select", json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the settings as a "texts" array of {text_title, text_content} entries. The two grade
     * entries are always sent; the switches, disabled classes and custom times only outside
     * restricted mode.
     */
    protected void saveText() {
        JSONObject json = new JSONObject();
        JSONArray texts = new JSONArray();
        JSONObject text;
        try {

            text = new JSONObject();
            text.put("text_content", medicineGrades);
            text.put("text_title", "medicine_enable_grade");
            texts.put(text);

            text = new JSONObject();
            text.put("text_content", tempGrades);
            text.put("text_title", "temp_enable_grade");
            texts.put(text);

            if (!restrictedMode) {

                text = new JSONObject();
                boolean checked = publicSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "clm2_teacher_public");
                texts.put(text);

                text = new JSONObject();
                text.put("text_content", disabledClasses);
                text.put("text_title", "clm2_disable_bascls");
                texts.put(text);

                text = new JSONObject();
                checked = signSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "clm2_teacher_sign");
                texts.put(text);

                text = new JSONObject();
                checked = messageSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "clm2_teacher_message");
                texts.put(text);

                text = new JSONObject();
                checked = tempTeaSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "clm2_temp_tea_enable");
                texts.put(text);

                text = new JSONObject();
                checked = tempParSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "clm2_temp_par_enable");
                texts.put(text);

                text = new JSONObject();
                checked = autoTimeSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "clm2_teacher_auto_time");
                // Only this entry also carries the current user's id, in text_content_1.
                text.put("text_content_1", userInfo.getUserId());
                texts.put(text);

                text = new JSONObject();
                checked = customTimeSwitch.isChecked();
                text.put("text_content", checked ? "1" : "0");
                text.put("text_title", "medicine_custom_time_enable");
                texts.put(text);

                // With the switch off, no times entry is sent. Otherwise the times are joined in
                // list order, e.g. "08:00" and "12:30" give "08:00,12:30", and an empty list sends
                // "".
                if (customTimeSwitch.isChecked()) {
                    String timeString = "";
                    for (int i = 0; i < customTimes.size(); i++) {
                        JSONObject model = (JSONObject) customTimes.get(i);
                        String time = model.optString("time");
                        if (timeString.isEmpty()) {
                            timeString = time;
                        } else {
                            timeString = String.format("%s,%s", timeString, time);
                        }
                    }

                    text = new JSONObject();
                    text.put("text_content", timeString);
                    text.put("text_title", "medicine_custom_times");
                    texts.put(text);
                }
            }

            json.put("texts", texts);
            new ApiRequest3(this).request("insertText", session.getTargetUrlBase(), "web-clm2/service/oauth_data/text/insert", json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen without saving.
     */
    public void goBack() {
        finish();
    }

    @Override
    public void onSuccess2(String action, String returnCode, JSONObject para, JSONArray appendix) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + action + " returnCode = " + returnCode + " para = " + appendix + " extra = " + para);
        switch (action) {


            case "getHomeBook":
                homeBookArray = appendix;
                bindHomeBook(appendix);
                break;

            case "getText":
                // The settings pass through HMBookListActivity.filterByRole before any value is
                // read from them.
                para = HMBookListActivity.filterByRole(this, para);
                teacherPublicEnabled = para.optBoolean("clm2_teacher_public");
                // These strings must be set before bindHomeBook below so the checkboxes start from
                // the loaded values.
                disabledClasses = para.optString("clm2_disable_bascls");
                medicineGrades = para.optString("medicine_enable_grade");
                tempGrades = para.optString("temp_enable_grade");

                publicSwitch.setChecked(teacherPublicEnabled);
                bindHomeBook(homeBookArray);

                // The medicine year section is shown only when the response has this key, even if
                // its value is empty.
                if (para.has("medicine_enable_grade")){
                    medicineSpanLayout.setVisibility(View.VISIBLE);
                    if (medicineExpanded) {
                        medicineRecycler.setVisibility(View.VISIBLE);
                    } else {
                        medicineRecycler.setVisibility(View.GONE);
                    }
                } else {
                    medicineSpanLayout.setVisibility(View.GONE);
                    medicineRecycler.setVisibility(View.GONE);
                }

                // Without the temperature permission these rows keep the hidden state set in
                // findViews.
                if (AppGlobals.getInstance().getPermissionMap().containsKey("clm2_temperature")) {
                    if (para.has("temp_enable_grade")){
                        tempSpanLayout.setVisibility(View.VISIBLE);
                        if (tempExpanded) {
                            tempRecycler.setVisibility(View.VISIBLE);
                        } else {
                            tempRecycler.setVisibility(View.GONE);
                        }
                    } else {
                        tempSpanLayout.setVisibility(View.GONE);
                        tempRecycler.setVisibility(View.GONE);
                    }
                }

                // The auto-time row needs both non-restricted mode and the key in the response.
                if (!restrictedMode && para.has("clm2_teacher_auto_time")) {
                    autoNotiLayout.setVisibility(View.VISIBLE);
                } else {
                    autoNotiLayout.setVisibility(View.GONE);
                }

                teacherSignEnabled = para.optBoolean("clm2_teacher_sign");
                signSwitch.setChecked(teacherSignEnabled);

                teacherMessageEnabled = para.optBoolean("clm2_teacher_message");
                messageSwitch.setChecked(teacherMessageEnabled);

                tempTeaEnabled = para.optBoolean("clm2_temp_tea_enable");
                tempTeaSwitch.setChecked(tempTeaEnabled);

                tempParEnabled = para.optBoolean("clm2_temp_par_enable");
                tempParSwitch.setChecked(tempParEnabled);

                autoTimeEnabled = para.optBoolean("clm2_teacher_auto_time");
                autoTimeSwitch.setChecked(autoTimeEnabled);

                customTimeEnabled = para.optBoolean("medicine_custom_time_enable");
                customTimeSwitch.setChecked(customTimeEnabled);

                String timeStrings = para.optString("medicine_custom_times");
                // Example: "08:00,12:30" gives two entries; an empty or missing value splits into
                // one empty token, which is skipped.
                String[] times = timeStrings.split(",");
                customTimes = new ArrayList();
                for (int i = 0; i < times.length; i++) {
                    String t = times[i];
                    // an empty setting splits into one empty entry
                    if (t.isEmpty()) continue;
                    JSONObject obj = new JSONObject();
                    obj.put("time", t);
                    customTimes.add(obj);
                }
                // customTimes was replaced with a new list, and the adapter reads the field on
                // each call, so the refresh picks up the new entries.
                customTimeAdapter.notifyDataSetChanged();

                // The section follows the loaded switch value, not the current switch, and stays
                // hidden in restricted mode.
                if (!restrictedMode && customTimeEnabled) {
                    customTimeSpanLayout.setVisibility(View.VISIBLE);
                    if (customTimeExpanded) {
                        customTimeRecycler.setVisibility(View.VISIBLE);
                    } else {
                        customTimeRecycler.setVisibility(View.GONE);
                    }
                } else {
                    customTimeSpanLayout.setVisibility(View.GONE);
                    customTimeRecycler.setVisibility(View.GONE);
                }

                break;

            case "insertText":
                // Reloads the settings so the screen shows what the server stored, then confirms
                // the save.
                fetchText();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onResult(JSONObject para, String action) {

    }

    @Override
    public void onResultArray(JSONArray appendix, String action, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + action + " para = " + appendix + " extra = " + para);
    }

    @Override
    public void onFailure(String action, String returnCode, JSONObject appendix) {
        AppLog.debug(logTag, "ApiName = " + action + " returnCode = " + returnCode + " para = " + appendix);
        try {
            String msg;
            if (appendix.has("message")) {
                msg = appendix.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            String statusCode = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(statusCode)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            if ("getText".equals(action)) {
                // nothing more to do when loading the settings fails
            }
        } catch (Exception e) {
            // Any exception here, such as a null appendix, is logged instead of being thrown.
            e.printStackTrace();
        }

    }

}
