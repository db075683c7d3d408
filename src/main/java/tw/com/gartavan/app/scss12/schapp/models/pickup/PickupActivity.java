/*
 * Runs a staff screen for school pickup. On start it fetches the pickup places, then the pickup
 * list, and rebuilds a filtered list whenever the data, tab, place, class or show mode changes.
 * Array replies from SchoolApi come back through onResultArray, which dispatches by API name; the
 * request methods only send, and the handler updates shared fields such as pickupData, placeById
 * and placeByIndex. A row click stores the chosen person's id, colour, status and time in fields,
 * then asks for the student's pickup people, and the reply opens a dialog built from those fields.
 * While the screen is in front, a timer reloads the list every ten seconds.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SchoolApi;
import base.BaseActivity;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import headshot.AvatarLoader;
import app.listener.UploadResultListener;
import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment2;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Pickup screen for school staff.
 *
 * The first tab lists students whose parents are on the way or have arrived, filtered by pickup place.
 * The second tab lists students at school, filtered by class.
 *
 * Staff can mark a student as on leave, staying or gone out, send a notification,
 * and view the pickup people of a student.
 */
public class PickupActivity extends BaseActivity implements UploadResultListener, AbsentRefreshListener {

    /**
     * Simple class name used as the log tag, e.g.
     * "tw.com.gartavan.app.scss12.schapp.models.pickup.PickupActivity" becomes "PickupActivity".
     */
    private final String className = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    /**
     * Shared app state that supplies the base URL and the access token for every SchoolApi request
     * sent from this screen.
     */
    private AppGlobals session;
    /**
     * The logged-in staff member. Its school year, semester, teacher id, name, role and school
     * number go into requests and into photo loading.
     */
    private UserInfo user;
    /**
     * Each request method except loadPickupList shows this, and the result handlers dismiss it.
     * While it shows, the class and show-mode buttons ignore taps.
     */
    private ProgressDialog loadingDialog;
    /**
     * Holds the two tabs. Its current index decides which filter onTabSelected applies and how
     * PickupListAdapter styles each row.
     */
    private TabFragment2 tabFragment;
    private RecyclerView recyclerView;
    private PickupListAdapter listAdapter;
    private NavigationBar navBar;
    private ImageView showIcon;
    private AlleTextView classLabel;
    private AlleTextView showLabel;
    private AlleTextView emptyText;

    /**
     * Bar with the class picker and the show-mode toggle. onTabSelected shows it on tab 1 and
     * hides it on tab 0.
     */
    private LinearLayout subTabLayout;
    private LinearLayout classLayout;
    private LinearLayout showLayout;

    /**
     * Latest getPickup result, replaced whole on each reply. onTabSelected filters it into a new
     * list and never changes it.
     */
    private JSONArray pickupData = new JSONArray();
    /**
     * Maps a place's position in the getPlace result, as decimal text such as "0", to its place
     * object. The final "all places" position has no entry, and code uses that gap to mean no
     * place filter.
     */
    private final HashMap placeByIndex = new HashMap();
    /**
     * Maps a place id, as decimal text, to the same place object held by placeByIndex. That object
     * also carries the colorCode added in onResultArray, and rows and the dialog look places up
     * here by pickup_place_id.
     */
    private final HashMap placeById = new HashMap();

    /**
     * Index into placeNames. It equals placeNames.length - 1 when "all places" is chosen, which is
     * also its value after each getPlace reply.
     */
    private int selectedPlaceIndex;
    /**
     * Labels for the place picker: one per place in getPlace order, plus a final "全部位置".
     */
    private String[] placeNames = new String[0];
    /**
     * Labels for the class picker, filled in initialize from the teacher's classes with "全部班級"
     * last.
     */
    private String[] classNames = new String[0];
    /**
     * Must equal the last entry of classNames. onTabSelected treats this exact text as "no class
     * filter".
     */
    private String selectedClass = "全部班級";
    /**
     * The four selected* fields are set by a row click and read by showPickupPeopleDialog once the
     * getStdPeople reply arrives. An empty selectedPeopleId hides the dialog's departure section.
     */
    private String selectedPeopleId;
    private String selectedColor;
    private String selectedTime;
    private String selectedStatus;
    /**
     * When true, tab 1 hides students whose status is neither empty nor "0" unless their out_type
     * is "1". The show button flips it.
     */
    private boolean showMode = true;
    /**
     * Created in onResume and cancelled in onPause, so the periodic reload runs only while the
     * screen is in front.
     */
    private Timer refreshTimer;

    /**
     * Given out by place position modulo six. The seventh place (index 6) wraps to the first
     * colour because 6 % 6 is 0, and index 7 gets "#2BC193".
     */
    private final String[] placeColors = new String[]{
            "#428AC7",
            "#2BC193",
            "#F4B60E",
            "#AE7DE8",
            "#ED77A9",
            "#FC9835"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a parent's 幼兒接送 is the child's own pickup screen, as HomepageActivity opens it for a parent
        if ("par".equals(AccountManager.getInstance(this).getCurrentUser().getRole())) {
            this.startActivity(new Intent(this, PickupStdInfo.class));
            this.finish();
            // Returning here skips pushActivity and setContentView, so no part of the staff screen
            // is built for a parent.
            return;
        }
        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(R.layout.activity_pickup);
        this.initialize();
    }

    /**
     * Builds the screen in a set order. Views must be bound before listeners are attached, and the
     * navigation bar must exist before any tab selection calls navBar.setTitle. loadPlaces starts
     * the chain getPlace, then getPickup, then onTabSelected, and that chain ends by filling the
     * list through listAdapter.
     */
    private void initialize() {
        this.session = AppGlobals.getInstance();
        this.user = AccountManager.getInstance(this).getCurrentUser();
        this.loadingDialog = new ProgressDialog(this);
        this.bindViews();
        this.setupClickListeners();
        this.setupNavigationBar();
        this.setupTabs();
        this.loadPlaces();
        this.listAdapter = this.new PickupListAdapter(this, new ArrayList());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.listAdapter);
        // The class array gets one extra slot for "全部班級". With two classes, classNames is [first,
        // second, "全部班級"], and index 2 matches the default selectedClass.
        List classes = TeacherClassStore.getInstance(this).getMyClasses();
        this.classNames = new String[classes.size() + 1];

        for (int i = 0; i < classes.size(); ++i) {
            this.classNames[i] = ((ClassInfo) classes.get(i)).getClassName();
        }

        this.classNames[classes.size()] = "全部班級";
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();
    }

    /**
     * Decides whether the settings button appears. It returns true only for role "sch" when the
     * position name contains 校長 or 主任; any other role, or "sch" with another position, gives
     * false.
     */
    public static boolean isAdminRole() {
        UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
        return currentUser.getRole().equals("sch")
                && (currentUser.getPosName().contains("校長") || currentUser.getPosName().contains("主任"));
    }

    private void onBackIconClick(View v) {
        this.closePage();
    }

    private void onSettingsClick(View v) {
        this.openSettings();
    }

    /**
     * Title taps open the place picker, but showPlacePicker ignores them outside tab 0.
     */
    private void onPlaceMenuClick(View v) {
        this.showPlacePicker();
    }

    /**
     * Builds the pickup-people dialog from the getStdPeople reply: list fills the people list, and
     * object supplies pickup_people and stdid. The top departure section appears only when the
     * clicked row had a pickup person (selectedPeopleId not empty) and pickup_people exists. It
     * then takes the place colour, status and time from the fields the row click set just before
     * the request.
     */
    private void showPickupPeopleDialog(JSONArray list, JSONObject object) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_people, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        RelativeLayout departureLayout = (RelativeLayout) dialogView.findViewById(R.id.departureLayout);
        LinearLayout stdLayout = (LinearLayout) dialogView.findViewById(R.id.stdLayout);
        LinearLayout phoneLayout = (LinearLayout) dialogView.findViewById(R.id.phoneLayout);
        LinearLayout carLayout = (LinearLayout) dialogView.findViewById(R.id.carLayout);
        ImageView accountImg = (ImageView) dialogView.findViewById(R.id.accountImg);
        ImageView timeImg = (ImageView) dialogView.findViewById(R.id.timeImg);
        CardView placeCard = (CardView) dialogView.findViewById(R.id.placeCardView);
        CardView timeCard = (CardView) dialogView.findViewById(R.id.timeCardView);
        AlleTextView placeText = (AlleTextView) dialogView.findViewById(R.id.placeText);
        AlleTextView peopleText = (AlleTextView) dialogView.findViewById(R.id.peopleText);
        AlleTextView callText = (AlleTextView) dialogView.findViewById(R.id.callText);
        AlleTextView stdText = (AlleTextView) dialogView.findViewById(R.id.stdText);
        AlleTextView phoneText = (AlleTextView) dialogView.findViewById(R.id.phoneText);
        AlleTextView carText = (AlleTextView) dialogView.findViewById(R.id.carText);
        AlleTextView timeText = (AlleTextView) dialogView.findViewById(R.id.timeText);
        RecyclerView peopleList = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        AlleTextView noDataText = (AlleTextView) dialogView.findViewById(R.id.nodata);
        JSONObject pickupPeople = object.optJSONObject("pickup_people");
        String stdId = object.optString("stdid");
        if (!this.selectedPeopleId.equals("") && pickupPeople != null) {
            // The selected person from the list, or the pickup_people object when none matches
            JSONObject people = pickupPeople;
            // Ids are compared as decimal text. For selectedPeopleId "12", a list entry with id 12
            // is shown instead of pickup_people.
            for (int i = 0; i < list.length(); ++i) {
                JSONObject candidate = list.optJSONObject(i);
                int peopleId = candidate.optInt("id");
                if (this.selectedPeopleId.equals(String.valueOf(peopleId))) {
                    people = candidate;
                    break;
                }
            }

            String car = "";
            if (people.has("car")) {
                car = people.optString("car");
            }

            if (people.has("require_mins")) {
                people.optString("require_mins");
            }

            String placeId = "";
            if (people.has("pickup_place_id")) {
                placeId = people.optString("pickup_place_id");
            }

            String name = "";
            if (people.has("name")) {
                name = people.optString("name");
            }

            String call = "";
            if (people.has("call")) {
                call = people.optString("call");
            }

            String tel = "";
            if (people.has("tel")) {
                tel = people.optString("tel");
            }

            String gsm = "";
            if (people.has("gsm")) {
                gsm = people.optString("gsm");
            }

            // An unknown or empty place id gives an empty object, so both name parts are empty and
            // the label becomes a single space.
            JSONObject place;
            if (this.placeById.get(placeId) == null) {
                place = new JSONObject();
            } else {
                place = (JSONObject) this.placeById.get(placeId);
            }

            String placeName = "";
            if (place.has("name")) {
                placeName = place.optString("name");
            }

            String placeSubname = "";
            if (place.has("subname")) {
                placeSubname = place.optString("subname");
            }

            // Joins name and subname with a space; for example, "North" and "B" give "North B".
            String placeLabel = String.format("%s %s", placeName, placeSubname);
            placeText.setText(placeLabel);
            // selectedColor is the clicked row's tag colour. Whenever selectedPeopleId is not
            // empty, it holds a hex text such as the place colour or "#b5b5b5", so parseColor gets
            // a valid value here.
            placeCard.setCardBackgroundColor(Color.parseColor(this.selectedColor));
            peopleText.setText(name);
            callText.setText(call);
            StudentRepository repository = StudentRepository.getInstance(this);
            StudentInfo student = repository.getStudent(stdId);
            // A student missing from the local repository hides the photo and name row instead of
            // showing blanks.
            if (student == null) {
                stdLayout.setVisibility(View.GONE);
            } else {
                AvatarLoader.loadStdPhoto(accountImg, this.user.getSchoolNo(), student.getPhoto());
                TeacherClassStore classStore = TeacherClassStore.getInstance(this);
                // The class key is the year followed by the class number, for example "3" and "05"
                // give "305". This is the same key onTabSelected and the rows use with
                // getClassName.
                String classKey = String.format("%s%s", student.getYear(), student.getClassNo());
                String studentClass = classStore.getClassName(classKey);
                String studentLabel = String.format("%s %s", studentClass, student.getName());
                stdText.setText(studentLabel);
            }

            // The mobile number wins over the landline. With neither, the phone row is hidden.
            if (!gsm.equals("")) {
                phoneText.setText(gsm);
            } else if (!tel.equals("")) {
                phoneText.setText(tel);
            } else {
                phoneLayout.setVisibility(View.GONE);
            }

            if (!car.equals("")) {
                carText.setText(car);
            } else {
                carLayout.setVisibility(View.GONE);
            }

            String timeLabel;
            // Status "1" shows the predicted time in grey, and any other status shows the arrival
            // time in green. The row click chose selectedTime to match: the predicted time for
            // "1", otherwise the arrival time.
            if (this.selectedStatus.equals("1")) {
                timeCard.setCardBackgroundColor(Color.parseColor("#c1c1c1"));
                timeImg.setImageResource(R.drawable.icon_pickup_clock_grey);
                timeText.setTextColor(Color.parseColor("#c1c1c1"));
                timeLabel = String.format("預計 %s 抵達", DateTools.formatDate(this.selectedTime, "HH:mm"));
                timeText.setText(timeLabel);
            } else {
                timeCard.setCardBackgroundColor(Color.parseColor("#1fb28b"));
                timeImg.setImageResource(R.drawable.icon_pickup_clock_green);
                timeText.setTextColor(Color.parseColor("#1fb28b"));
                timeLabel = String.format("已於 %s 抵達", DateTools.formatDate(this.selectedTime, "HH:mm"));
                timeText.setText(timeLabel);
            }
        } else {
            departureLayout.setVisibility(View.GONE);
        }

        // The empty notice depends only on the people list, so it can show even when the departure
        // section above is filled.
        if (list.length() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        PickupPeopleAdapter peopleAdapter = this.new PickupPeopleAdapter(this, list);
        peopleList.setLayoutManager(new LinearLayoutManager(this));
        peopleList.setAdapter(peopleAdapter);
        dialog.show();
    }

    /**
     * Must run before setupClickListeners and before any onTabSelected call, since both use these
     * views.
     */
    private void bindViews() {
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        this.subTabLayout = (LinearLayout) this.findViewById(R.id.subTabLinear);
        this.classLayout = (LinearLayout) this.findViewById(R.id.classLinear);
        this.showLayout = (LinearLayout) this.findViewById(R.id.showLinear);
        this.showIcon = (ImageView) this.findViewById(R.id.showImg);
        this.classLabel = (AlleTextView) this.findViewById(R.id.classText);
        this.showLabel = (AlleTextView) this.findViewById(R.id.showText);
        this.emptyText = (AlleTextView) this.findViewById(R.id.nodata);
    }

    /**
     * One listener serves both the class picker and the show-mode toggle, told apart by view id.
     * Any other view id returns without action.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while the loading dialog is showing, so no picker opens and the
                // mode does not flip during a request.
                if (!PickupActivity.this.loadingDialog.isShowing()) {
                    int viewId = v.getId();
                    if (viewId == R.id.classLinear) {
                        PickupActivity.this.showChoiceDialog("選擇班級", "class",
                                PickupActivity.this.classNames);
                    } else {
                        if (viewId != R.id.showLinear) {
                            return;
                        }

                        // Flipping the mode and then refreshing tab 1 redraws the toggle style and
                        // reapplies the filter to pickupData at once, without a new request.
                        PickupActivity.this.showMode = !PickupActivity.this.showMode;
                        PickupActivity.this.onTabSelected(1);
                    }

                }
            }
        };
        this.classLayout.setOnClickListener(listener);
        this.showLayout.setOnClickListener(listener);
    }

    /**
     * Builds the top bar. Back closes the page, a title tap opens the place picker, and the
     * settings button is added only when isAdminRole is true.
     */
    private void setupNavigationBar() {
        float margin = this.getResources().getDimension(R.dimen.margin_plus_half);
        this.navBar = NavigationBar.newInstance();
        View.OnClickListener backListener = (v) -> {
            this.onBackIconClick(v);
        };
        View.OnClickListener settingsListener = (v) -> {
            this.onSettingsClick(v);
        };
        this.navBar.setTitleClickListener((v) -> {
            this.onPlaceMenuClick(v);
        });
        Integer tint = -1;
        ImageView backIcon = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, tint,
                backListener);
        ImageView settingsIcon = NavigationBar.createButton(this, R.drawable.icon_settings_w2, null, null, tint,
                settingsListener);
        settingsIcon.setId(R.id.pickupSettingsBtn);
        this.navBar.setTitle("幼兒接送");
        this.navBar.setLeftView(backIcon);
        if (isAdminRole()) {
            this.navBar.setRightView(settingsIcon, margin);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment is added when the container is empty and replaced otherwise, so a second
        // call still leaves a single bar.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, this.navBar);
        } else {
            transaction.replace(R.id.modeltopLayout, this.navBar);
        }

        // commitAllowingStateLoss commits even after the activity state was saved, and in that
        // case the change is not kept in the saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * On shows the filled blue style with its icon and white text. Off shows the grey outline,
     * hides the icon and greys the text.
     */
    private void updateShowModeStyle() {
        if (this.showMode) {
            this.showLayout.setBackgroundResource(R.drawable.pub_blue_stroke2);
            this.showIcon.setVisibility(View.VISIBLE);
            this.showLabel.setTextColor(Color.parseColor("#ffffff"));
        } else {
            this.showLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke8);
            this.showIcon.setVisibility(View.GONE);
            this.showLabel.setTextColor(Color.parseColor("#969696"));
        }

    }

    /**
     * Tab 0 is parents departing and tab 1 is students at school. onTabSelected and the row binding
     * depend on this order.
     */
    private void setupTabs() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment existing = manager.findFragmentById(R.id.modeltabLayout);
        ArrayList tabs = new ArrayList();

        // Each tab is a JSON object with title, icon and icon_select, passed to TabFragment2 as
        // JSON text in tab order.
        try {
            JSONObject departTab = new JSONObject();
            departTab.put("title", "家長出發");
            departTab.put("icon", R.drawable.icon_pickup_car_grey2);
            departTab.put("icon_select", R.drawable.icon_pickup_car_orange2);
            tabs.add(departTab);
            JSONObject inSchoolTab = new JSONObject();
            inSchoolTab.put("title", "在校學生");
            inSchoolTab.put("icon", R.drawable.icon_pickup_inschool_grey);
            inSchoolTab.put("icon_select", R.drawable.icon_pickup_inschool_orange);
            tabs.add(inSchoolTab);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] tabJson = new String[tabs.size()];

        for (int i = 0; i < tabs.size(); ++i) {
            tabJson[i] = ((JSONObject) tabs.get(i)).toString();
        }

        this.tabFragment = TabFragment2.newInstance(tabJson, 0, 1);
        // Adds or replaces in the same way as setupNavigationBar, so repeated setup keeps one tab
        // fragment in the container.
        if (existing == null) {
            transaction.add(R.id.modeltabLayout, this.tabFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltabLayout, this.tabFragment);
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * Not cancelable, so the user has to press confirm to close it.
     */
    private void showAlert(String title, String message) {
        (new AlertDialog.Builder(this)).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Opens a single-choice dialog with nothing preselected (-1), and a pick closes it at once.
     * For choiceKey "class" it stores the picked class and moves to tab 1; for "title" it stores
     * the place index and moves to tab 0. Any other key only closes the dialog. The handler reads
     * classNames for "class" and keeps which as an index into placeNames for "title", so callers
     * must pass those same arrays.
     */
    private void showChoiceDialog(String title, final String choiceKey, final String[] choices) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String key = choiceKey;
                if (!key.equals("class")) {
                    if (!key.equals("title")) {
                        return;
                    }
                    PickupActivity.this.selectedPlaceIndex = which;
                    PickupActivity.this.tabFragment.setCurrentIndex(0);
                    return;
                }
                PickupActivity.this.selectedClass = PickupActivity.this.classNames[which];
                PickupActivity.this.tabFragment.setCurrentIndex(1);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Handles object replies as errors. It closes the loading dialog and shows the message after
     * the first colon, for example "E12:Session ended" becomes "Session ended". Text without a
     * colon is kept whole, because indexOf returns -1 and the substring starts at 0. Exceptions
     * while building the alert are only printed.
     */
    @Override
    public void onResult(JSONObject json, String apiName) {
        try {
            this.loadingDialog.dismiss();
            String msg = json.has("message")
                    ? json.getString("message")
                    : this.getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            this.showAlert(this.getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches each array reply by API name. getPlace is the only handled branch that leaves the
     * loading dialog open: it chains loadPickupList, and the getPickup reply closes the dialog.
     * Unknown API names are ignored.
     */
    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(this.className, "ApiName = " + apiName + " para = " + result + " extra = "
                + extra);
        switch (apiName) {
            case "getStdPeople":
                loadingDialog.dismiss();
                showPickupPeopleDialog(result, extra);
                break;
            case "setPickup":
                loadingDialog.dismiss();
                // Success means a first element whose value is above 0. Otherwise a msg in extra
                // is shown in an alert, or a generic failure toast appears. The list is reloaded
                // in every case.
                JSONObject setResult = result.optJSONObject(0);
                if (setResult.optInt("value") > 0) {
                    Toast.makeText(this, "修改狀態成功", Toast.LENGTH_SHORT).show();
                } else if (extra.has("msg")) {
                    String msg = extra.optString("msg");
                    showAlert("提示", msg);
                } else {
                    Toast.makeText(this, "修改狀態失敗", Toast.LENGTH_SHORT).show();
                }

                loadPickupList();
                break;
            case "getPickup":
                loadingDialog.dismiss();
                // Replacing pickupData and refiltering the current tab keeps the chosen place,
                // class and mode across refreshes.
                pickupData = result;
                onTabSelected(tabFragment.getCurrentIndex());
                break;
            case "ondutyNoti":
                loadingDialog.dismiss();
                JSONObject notiResult = result.optJSONObject(0);
                if (notiResult.optInt("value") > 0) {
                    Toast.makeText(this, "已通知導師", Toast.LENGTH_SHORT).show();
                } else if (extra.has("msg")) {
                    String msg = extra.optString("msg");
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Toast.makeText(this, "通知失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "getPlace":
                // Makes one slot per place plus the final "all places" entry. With 3 places the
                // array has 4 entries, and places fill indices 0 to 2.
                placeNames = new String[result.length() + 1];

                for (int index = 0; index < result.length(); ++index) {
                    JSONObject placeObject = result.optJSONObject(index);
                    int placeId = placeObject.optInt("id");
                    String name = placeObject.has("name")
                            ? placeObject.optString("name") : "";

                    String subname = placeObject.has("subname")
                            ? placeObject.optString("subname") : "";

                    // colorCode is written into the place object itself. Both maps hold that same
                    // object, so rows and the dialog read the colour through placeById.
                    placeObject.put("colorCode", this.placeColors[index % this.placeColors.length]);
                    this.placeByIndex.put(String.valueOf(index), placeObject);
                    this.placeById.put(String.valueOf(placeId), placeObject);
                    // Builds the picker label as "name(subname)", for example "North(B)". A
                    // missing subname still leaves the brackets, as in "North()".
                    this.placeNames[index] = String.format("%s(%s)", name, subname);
                    AppLog.debug(this.className, "object = " + placeObject);
                }

                // The last entry stands for all places
                this.placeNames[result.length()] = "全部位置";
                // Starts on the "all places" entry. Its index has no placeByIndex mapping, so
                // onTabSelected falls back to the "全部位置" filter.
                this.selectedPlaceIndex = result.length();
                this.loadPickupList();
                break;
            default:
                break;
        }

    }

    public void showPlacePicker() {
        if (this.tabFragment.getCurrentIndex() == 0) {
            this.showChoiceDialog("選擇接送位置", "title", this.placeNames);
        }

    }

    /**
     * Requests the pickup list for the user's school year and semester, and the reply reaches
     * onResultArray as getPickup. It shows no loading dialog, so the timer's refreshes do not
     * block the screen.
     */
    protected void loadPickupList() {
        try {
            JSONObject params = new JSONObject();
            params.put("seyear", this.user.getSchoolYear());
            params.put("sesem", this.user.getSemester());
            (new SchoolApi(this)).query("getPickup",
                    this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void closePage() {
        this.finish();
    }

    /**
     * Asks only for open places (onlyOpen "1"). The reply builds the place maps and picker labels,
     * then loads the list.
     */
    protected void loadPlaces() {
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "getPlace");
            params.put("onlyOpen", "1");
            (new SchoolApi(this)).query("getPlace",
                    this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the pickup people of a student. The reply opens showPickupPeopleDialog, which also
     * reads the selection fields that the row click set before calling this.
     */
    protected void loadStudentPeople(String stdId, String peopleId) {
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "getStdPeople");
            params.put("stdid", stdId);
            params.put("pickup_people_id", peopleId);
            (new SchoolApi(this)).query("getStdPeople",
                    this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a notice for a pickup row id rather than a student id. The result handler reports the
     * outcome with a toast.
     */
    protected void sendOndutyNotice(String id) {
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "ondutyNoti");
            params.put("id", id);
            (new SchoolApi(this)).update("ondutyNoti",
                    this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a status change for the ids in outIds, together with the teacher id, name, role and a
     * timestamp from DateTools; rows pass a single stdid. A null outType leaves out_type out of
     * params, because JSONObject.put with a null value removes the key. The setPickup reply
     * reloads the list.
     */
    protected void updatePickupStatus(String status, String outType, String outIds) {
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("status", status);
            params.put("out_type", outType);
            params.put("out_ids", outIds);
            params.put("teaid", String.valueOf(this.user.getTeacherId()));
            params.put("teaname", this.user.getName());
            params.put("role", this.user.getRole());
            params.put("out_time", DateTools.currentTimestamp(14));
            (new SchoolApi(this)).update("setPickup",
                    this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void openSettings() {
        Intent intent = new Intent(this, PickupSetting.class);
        this.startActivity(intent);
    }

    /**
     * Rebuilds the visible list from pickupData without a request. Tab 0 puts the chosen place's
     * subname in the title and keeps rows with status "1" or "2" at that place, or at any place
     * under "全部位置". Matching is by subname, so places that share a subname are listed together.
     * Tab 1 shows the class bar, keeps rows of the selected class (or all rows for "全部班級"), then
     * applies showMode.
     */
    @Override
    public void onTabSelected(int tabIndex) {
        AppLog.debug(this.className, String.format(""));
        ArrayList filtered = new ArrayList();
        String placeFilter;
        if (tabIndex != 0) {
            if (tabIndex == 1) {
                this.navBar.setTitle("幼兒接送");
                this.subTabLayout.setVisibility(View.VISIBLE);
                this.classLabel.setText(this.selectedClass);
                this.updateShowModeStyle();
            }
            placeFilter = "";
        } else {
            JSONObject selectedPlace;
            if (this.placeByIndex.containsKey(String.valueOf(this.selectedPlaceIndex))) {
                selectedPlace = (JSONObject) this.placeByIndex.get(String.valueOf(this.selectedPlaceIndex));
            } else {
                selectedPlace = new JSONObject();
            }

            placeFilter = "";
            if (selectedPlace.has("subname")) {
                placeFilter = selectedPlace.optString("subname");
            }

            // A place whose subname is empty also becomes the 全部位置 filter, so choosing it lists
            // parents heading to every place.
            if (placeFilter.equals("")) {
                placeFilter = "全部位置";
            }

            this.navBar.setTitle("幼兒接送 " + placeFilter + "▼");
            this.subTabLayout.setVisibility(View.GONE);
        }

        for (int i = 0; i < this.pickupData.length(); ++i) {
            JSONObject object = this.pickupData.optJSONObject(i);
            String status = "";
            if (object.has("status")) {
                status = object.optString("status");
            }

            String outType = "";
            if (object.has("out_type")) {
                outType = object.optString("out_type");
            }

            String year = "";
            if (object.has("year")) {
                year = object.optString("year");
            }

            String classNo = "";
            if (object.has("classno")) {
                classNo = object.optString("classno");
            }

            // Rows without a place use "0", which has no placeById entry. Their subname stays
            // empty, so on tab 0 they match only under 全部位置.
            String placeId = "0";
            if (object.has("pickup_place_id")) {
                placeId = object.optString("pickup_place_id");
            }

            JSONObject placeObject;
            if (this.placeById.containsKey(placeId)) {
                placeObject = (JSONObject) this.placeById.get(placeId);
            } else {
                placeObject = new JSONObject();
            }

            String placeSubname = "";
            if (placeObject.has("subname")) {
                placeSubname = placeObject.optString("subname");
            }

            String studentClass = TeacherClassStore.getInstance(this).getClassName(year + classNo);
            if (tabIndex == 0) {
                // Parents on the way (1) or arrived (2), limited to the selected place
                if (status.equals("1") || status.equals("2")) {
                    if (placeFilter.equals("全部位置")) {
                        filtered.add(object);
                    } else if (placeSubname.equals(placeFilter)) {
                        filtered.add(object);
                    }
                }
            } else if (this.selectedClass.equals("全部班級")) {
                // In show mode, students with a status other than none or "0" stay only when out_type is "1"
                if (this.showMode) {
                    if (!status.equals("0") && !status.equals("")) {
                        if (outType.equals("1")) {
                            filtered.add(object);
                        }
                    } else {
                        filtered.add(object);
                    }
                } else {
                    filtered.add(object);
                }
            } else if (studentClass.equals(this.selectedClass)) {
                if (this.showMode) {
                    if (!status.equals("0") && !status.equals("")) {
                        if (outType.equals("1")) {
                            filtered.add(object);
                        }
                    } else {
                        filtered.add(object);
                    }
                } else {
                    filtered.add(object);
                }
            }
        }

        // The empty notice follows the filtered count; for example, tab 0 with no parent on the
        // way shows it.
        if (filtered.size() == 0) {
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.emptyText.setVisibility(View.GONE);
        }

        this.listAdapter.updateList(filtered);
    }

    /**
     * Cancelling stops the periodic reload while the screen is hidden. A cancelled Timer cannot be
     * scheduled again, so onResume makes a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the pickup list every 10 seconds while the screen is shown
        this.refreshTimer = new Timer();
        // The first run comes 10000 ms after resume and then repeats every 10000 ms. A
        // java.util.Timer runs its tasks on its own background thread, not on the UI thread.
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                PickupActivity.this.loadPickupList();
            }
        }, 10000L, 10000L);
    }

    /**
     * Shows the filtered rows, each one a pickup JSONObject. Binding reads the activity's current
     * tab, place selection, show mode and place map, so rows must be redrawn after any of these
     * change, which onTabSelected does through updateList.
     */
    public class PickupListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public PickupListAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Takes the given list as is and redraws every row. onTabSelected passes a freshly built
         * list each time.
         */
        public void updateList(List list) {
            this.items = list;
            AppLog.debug(PickupActivity.this.className, "list = " + list);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Sets the row views for the row's state. Status "1" or "2" (parent on the way or arrived)
         * shows the place tag and the remind button. Other statuses show the leave and stay
         * buttons, with a bus tag for out_type "1", 請假 for "-1", 滯留 for "0", and 無 otherwise. The
         * tag colour worked out here is also passed to the dialog's place card when the row is
         * clicked.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = (JSONObject) this.items.get(position);
            PickupListAdapter.PickupItemHolder itemHolder = (PickupListAdapter.PickupItemHolder) holder;
            final int id = object.optInt("id");
            // A missing stdid or pickup_people_id defaults to "0". A peopleId of "0" means the row
            // has no pickup person.
            final String stdId = object.has("stdid") ? object.optString("stdid") : "0";

            String stdName = "";
            if (object.has("stdname")) {
                stdName = object.optString("stdname");
            }

            String eName = "";
            if (object.has("ename")) {
                eName = object.optString("ename");
            }

            String year = "";
            if (object.has("year")) {
                year = object.optString("year");
            }

            String classNo = "";
            if (object.has("classno")) {
                classNo = object.optString("classno");
            }

            if (object.has("sex")) {
                object.optString("sex");
            }

            final String status = object.has("status") ? object.optString("status") : "";

            String outType = "";
            if (object.has("out_type")) {
                outType = object.optString("out_type");
            }

            final String peopleId = object.has("pickup_people_id") ? object.optString("pickup_people_id") : "0";

            String placeId = "0";
            if (object.has("pickup_place_id")) {
                placeId = object.optString("pickup_place_id");
            }

            final String predictTime = object.has("pickup_predict_time")
                    ? object.optString("pickup_predict_time") : "";
            final String arrivalTime = object.has("pickup_arrival_time")
                    ? object.optString("pickup_arrival_time") : "";

            String outTime = "";
            if (object.has("out_time")) {
                outTime = object.optString("out_time");
            }

            JSONObject placeObject;
            if (PickupActivity.this.placeById.containsKey(placeId)) {
                placeObject = (JSONObject) PickupActivity.this.placeById.get(placeId);
            } else {
                placeObject = new JSONObject();
            }

            String placeSubname = "";
            if (placeObject.has("subname")) {
                placeSubname = placeObject.optString("subname");
            }

            String placeColor = "";
            if (placeObject.has("colorCode")) {
                placeColor = placeObject.optString("colorCode");
            }

            String studentClass = TeacherClassStore.getInstance(PickupActivity.this).getClassName(year + classNo);
            AppLog.debug(PickupActivity.this.className, "obj = " + placeObject);
            // On tab 0, a specific place shows the colour bar, while all places shows the text tag
            // naming each row's place. The status branches below may override the busImg
            // visibility set here.
            if (PickupActivity.this.tabFragment.getCurrentIndex() == 0) {
                if (PickupActivity.this.placeByIndex.containsKey(String.valueOf(PickupActivity.this.selectedPlaceIndex))) {
                    itemHolder.barView.setVisibility(View.VISIBLE);
                    itemHolder.tagText.setVisibility(View.GONE);
                } else {
                    itemHolder.barView.setVisibility(View.GONE);
                    itemHolder.tagText.setVisibility(View.VISIBLE);
                }
            } else if (PickupActivity.this.showMode) {
                itemHolder.barView.setVisibility(View.VISIBLE);
                itemHolder.tagText.setVisibility(View.GONE);
                itemHolder.busImg.setVisibility(View.VISIBLE);
            } else {
                itemHolder.barView.setVisibility(View.GONE);
                itemHolder.tagText.setVisibility(View.VISIBLE);
                itemHolder.busImg.setVisibility(View.GONE);
            }

            // pickup_place_id must be integer text, for example "4" gives 4. A value of 0, or a
            // place without colorCode, gets the grey 無 tag.
            int placeNo = Integer.parseInt(placeId);
            GradientDrawable tagBackground = new GradientDrawable();
            tagBackground.setCornerRadius(3.0F);
            String tagColor = "#b5b5b5";
            // Status neither "1" nor "2": out_type "1" gets the bus colour and the out_time
            // formatted as HH:mm. Other rows get a colour chosen by status and an empty time.
            if (!status.equals("1") && !status.equals("2")) {
                if (outType.equals("1")) {
                    itemHolder.remindCard.setVisibility(View.GONE);
                    itemHolder.leaveLayout.setVisibility(View.VISIBLE);
                    itemHolder.stayLayout.setVisibility(View.VISIBLE);
                    tagColor = "#c9795a";
                    itemHolder.barView.setBackgroundColor(Color.parseColor("#c9795a"));
                    itemHolder.tagText.setText("校車");
                    itemHolder.tagText.setTextColor(Color.parseColor("#c9795a"));
                    tagBackground.setStroke(2, Color.parseColor("#c9795a"));
                    String outLabel = DateTools.formatDate(outTime, "HH:mm");
                    itemHolder.timeText.setText(outLabel);
                    itemHolder.timeText.setTextColor(Color.parseColor("#c9795a"));
                } else {
                    itemHolder.remindCard.setVisibility(View.GONE);
                    itemHolder.leaveLayout.setVisibility(View.VISIBLE);
                    itemHolder.stayLayout.setVisibility(View.VISIBLE);
                    if (status.equals("-1")) {
                        itemHolder.tagText.setText("請假");
                        tagColor = "#40d3e6";
                    } else if (status.equals("0")) {
                        itemHolder.tagText.setText("滯留");
                        tagColor = "#99b119";
                    } else {
                        itemHolder.tagText.setText("  無  ");
                    }

                    itemHolder.barView.setBackgroundColor(Color.parseColor(tagColor));
                    itemHolder.tagText.setTextColor(Color.parseColor(tagColor));
                    tagBackground.setStroke(2, Color.parseColor(tagColor));
                    itemHolder.busImg.setVisibility(View.GONE);
                    itemHolder.timeText.setText("");
                }
            } else {
                itemHolder.remindCard.setVisibility(View.VISIBLE);
                itemHolder.leaveLayout.setVisibility(View.GONE);
                itemHolder.stayLayout.setVisibility(View.GONE);
                if (placeNo > 0 && !placeColor.equals("")) {
                    AppLog.debug(PickupActivity.this.className, "colorCode = " + placeColor);
                    itemHolder.barView.setBackgroundColor(Color.parseColor(placeColor));
                    // A one-character subname gets two spaces on each side, the same padding the "
                    // 無  " tag uses.
                    if (placeSubname.length() == 1) {
                        itemHolder.tagText.setText(String.format("  %s  ", placeSubname));
                    } else {
                        itemHolder.tagText.setText(placeSubname);
                    }

                    itemHolder.tagText.setTextColor(Color.parseColor(placeColor));
                    tagBackground.setStroke(2, Color.parseColor(placeColor));
                } else {
                    itemHolder.barView.setBackgroundColor(Color.parseColor("#b5b5b5"));
                    itemHolder.tagText.setTextColor(Color.parseColor("#b5b5b5"));
                    itemHolder.tagText.setText("  無  ");
                    tagBackground.setStroke(2, Color.parseColor("#b5b5b5"));
                    // Setting this keeps the grey for tagColor, so the dialog's place card later
                    // gets the same grey.
                    placeColor = "#b5b5b5";
                }

                itemHolder.busImg.setVisibility(View.GONE);
                // Status "1" shows the predicted time followed by 到, and status "2" shows 已抵達.
                if (status.equals("1")) {
                    String arriveLabel = DateTools.formatDate(predictTime, "HH:mm 到");
                    itemHolder.timeText.setText(arriveLabel);
                    itemHolder.timeText.setTextColor(Color.parseColor("#a3a3a3"));
                } else {
                    itemHolder.timeText.setText("已抵達");
                    itemHolder.timeText.setTextColor(Color.parseColor("#329d0a"));
                }
                tagColor = placeColor;
            }

            itemHolder.tagText.setBackground(tagBackground);
            itemHolder.nameText.setText(stdName);
            // org.json's optString turns a JSON null into the text "null", which is shown here as
            // a blank.
            itemHolder.enameText.setText(!eName.equals("null") ? eName : "");
            itemHolder.classNameText.setText(studentClass);
            // Final copy for the listener. It becomes selectedColor and then the colour of the
            // dialog's place card.
            final String color = tagColor;
            // One listener serves five views per row, told apart by id. It is rebuilt on each bind
            // so it captures this row's values rather than those of a recycled row.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.layout:
                            // A row without a pickup person clears all four selection fields, so
                            // the dialog hides its departure section.
                            if (peopleId.equals("0")) {
                                PickupActivity.this.selectedPeopleId = "";
                                PickupActivity.this.selectedColor = "";
                                PickupActivity.this.selectedStatus = "";
                                PickupActivity.this.selectedTime = "";
                            } else {
                                PickupActivity.this.selectedPeopleId = peopleId;
                                PickupActivity.this.selectedColor = color;
                                PickupActivity.this.selectedStatus = status;
                                // Status "1" passes the predicted time and any other status the
                                // arrival time, matching the dialog's two time labels.
                                if (status.equals("1")) {
                                    PickupActivity.this.selectedTime = predictTime;
                                } else {
                                    PickupActivity.this.selectedTime = arrivalTime;
                                }
                            }
                            PickupActivity.this.loadStudentPeople(stdId, peopleId);
                            break;
                        case R.id.leaveLinear:
                            // Leave (-1) and stay (0) send no out_type, while the outCard sends
                            // status "3" with out_type "0".
                            PickupActivity.this.updatePickupStatus("-1", null, stdId);
                            break;
                        case R.id.outCardView:
                            PickupActivity.this.updatePickupStatus("3", "0", stdId);
                            break;
                        case R.id.remindCardView:
                            // The notice uses the row's id, not the student's stdid.
                            PickupActivity.this.sendOndutyNotice(String.valueOf(id));
                            break;
                        case R.id.stayLinear:
                            PickupActivity.this.updatePickupStatus("0", null, stdId);
                            break;
                        default:
                            break;
                    }
                }
            };
            itemHolder.rootLayout.setOnClickListener(clickListener);
            itemHolder.leaveLayout.setOnClickListener(clickListener);
            itemHolder.stayLayout.setOnClickListener(clickListener);
            itemHolder.remindCard.setOnClickListener(clickListener);
            itemHolder.outCard.setOnClickListener(clickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = this.inflater.inflate(R.layout.activity_pickup_item, parent, false);
            return new PickupItemHolder(itemView);
        }

        class PickupItemHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout leaveLayout;
            LinearLayout stayLayout;
            CardView remindCard;
            CardView outCard;
            View barView;
            AlleTextView tagText;
            AlleTextView nameText;
            AlleTextView enameText;
            AlleTextView timeText;
            ImageView busImg;
            AlleTextView classNameText;

            PickupItemHolder(View itemView) {
                super(itemView);
                this.rootLayout = (LinearLayout) itemView.findViewById(R.id.layout);
                this.leaveLayout = (LinearLayout) itemView.findViewById(R.id.leaveLinear);
                this.stayLayout = (LinearLayout) itemView.findViewById(R.id.stayLinear);
                this.remindCard = (CardView) itemView.findViewById(R.id.remindCardView);
                this.outCard = (CardView) itemView.findViewById(R.id.outCardView);
                this.barView = itemView.findViewById(R.id.barView);
                this.tagText = (AlleTextView) itemView.findViewById(R.id.tagText);
                this.nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                this.enameText = (AlleTextView) itemView.findViewById(R.id.enameText);
                this.timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
                this.busImg = (ImageView) itemView.findViewById(R.id.busImg);
                this.classNameText = (AlleTextView) itemView.findViewById(R.id.class_nameText);
            }
        }
    }

    /**
     * Lists the pickup people inside the dialog, one row per entry of the getStdPeople reply.
     * Tapping a phone row opens the dialer.
     */
    public class PickupPeopleAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final JSONArray people;

        public PickupPeopleAdapter(Context context, JSONArray people) {
            this.inflater = LayoutInflater.from(context);
            this.people = people;
        }

        @Override
        public int getItemCount() {
            return this.people.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = this.people.optJSONObject(position);
            PickupPeopleAdapter.PeopleHolder peopleHolder = (PickupPeopleAdapter.PeopleHolder) holder;
            String name = object.has("name") ? object.optString("name") : "";
            String call = object.has("call") ? object.optString("call") : "";
            final String tel = object.has("tel") ? object.optString("tel") : "";
            final String gsm = object.has("gsm") ? object.optString("gsm") : "";
            peopleHolder.callText.setText(call);
            peopleHolder.nameText.setText(name);
            // Shows the mobile number when present and the landline otherwise, the same rule as
            // the dialog header.
            peopleHolder.phoneText.setText(!gsm.equals("") ? gsm : tel);
            peopleHolder.phoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri;
                    // ACTION_DIAL fills in the dialer without placing the call. With neither
                    // number, the tap does nothing.
                    if (!gsm.isEmpty()) {
                        uri = "tel:" + gsm;
                    } else {
                        if (tel.isEmpty()) {
                            return;
                        }

                        uri = "tel:" + tel;
                    }

                    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(uri));
                    try {
                        PickupActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLog.error(className, "dial: no dialer available", e);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = this.inflater.inflate(R.layout.dialog_pickup_people_list, parent, false);
            return new PeopleHolder(itemView);
        }

        class PeopleHolder extends RecyclerView.ViewHolder {
            LinearLayout phoneLayout;
            AlleTextView callText;
            AlleTextView nameText;
            AlleTextView phoneText;

            PeopleHolder(View itemView) {
                super(itemView);
                this.phoneLayout = (LinearLayout) itemView.findViewById(R.id.phoneLayout);
                this.callText = (AlleTextView) itemView.findViewById(R.id.callText);
                this.nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                this.phoneText = (AlleTextView) itemView.findViewById(R.id.phoneText);
            }
        }
    }
}
