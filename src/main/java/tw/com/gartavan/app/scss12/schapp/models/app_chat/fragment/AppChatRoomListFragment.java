/*
 * Shows the signed-in user's chat rooms from the chat API, lets the user narrow the list by school
 * year, class, subject, student or message keyword, and opens a chosen room. Each onResume runs
 * initializeData. Parents first pass a display-name check in requestSelfProfile. Teachers and
 * parents then go through loadSchoolYears, which calls loadChatRooms and, for teachers,
 * loadMyClasses. handleRoomsResponse rebuilds allRooms and the student choices, and applyFilters
 * copies the matching rooms into filteredRooms, hands them to the adapter and refreshes the empty
 * state. Teachers can also create system rooms through provisionRoom, which reloads both the rooms
 * and the classes.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import api.client.ApiRequest;

import app.core.AppGlobals;

import app.core.AppLog;

import app.date.DateTools;

import app.ui.StyledDialogBuilder;

import app.ui.ViewStyler;

import app.core2.AccountManager;

import headshot.AvatarLoader;

import user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatPersonalProfileActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatRoomActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.ChatUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The fields below hold all list and filter state. Network callbacks and dialog pickers update
 * them and then call applyFilters or updateEmptyState to redraw, so any new selection field must
 * also be read in applyFilters to take effect.
 */
public class AppChatRoomListFragment extends Fragment {
    private static final String LOG_TAG = "AppChatRoomListFragment";

    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    private Context context;
    private Activity activity;
    private LayoutInflater layoutInflater;
    private AppGlobals session;
    private ProgressDialog progressDialog;
    private UserInfo currentUser;

    private LinearLayout seyearOptionLayout;
    private LinearLayout optionLayout;
    private LinearLayout classOptionLayout;
    private LinearLayout subjectOptionLayout;
    private LinearLayout studentOptionLayout;
    private LinearLayout searchLayout;
    private LinearLayout titleBarLayout;
    private LinearLayout filterBarLayout;
    private LinearLayout filterLayout;
    private LinearLayout infoLayout;
    private LinearLayout roleLayout;
    private LinearLayout roomTypeLayout;
    private LinearLayout createLayout;
    private LinearLayout remindLayout;
    private LinearLayout layoutUpdateRoom;
    private RoundedImageView photoImage;
    private AlleTextView seyearOptionText;
    private AlleTextView classOptionText;
    private AlleTextView subjectOptionText;
    private AlleTextView studentOptionText;
    private ImageView cancelSearchImage;
    private EditText searchEdit;
    private AlleTextView nameText;
    private AlleTextView roleText;
    private AlleTextView emptyText;
    private AlleTextView systemRoomButton;
    private AlleTextView customRoomButton;
    private AlleTextView createButton;

    /**
     * Toggled only by the filter bar. It decides whether the whole option row is visible, not
     * which options it holds.
     */
    private boolean filterExpanded;
    /**
     * Set by buildSubjectOptions, which runs only for a homeroom class (blank subno), and cleared
     * by resetSubjectSelection. Teachers see the subject row only while it is true.
     */
    private boolean subjectFilterEnabled;
    /**
     * The seyear flagged isCurrent "1" in the school-years response. While it stays empty,
     * updateRemindBar and updateEmptyState treat no year as current, so the remind bar and the
     * create button stay hidden.
     */
    private String currentSchoolYear;
    /**
     * Starts as the first school year returned and later takes the picked one. loadChatRooms sends
     * it as seyear only when non-blank, and loadMyClasses always sends it.
     */
    private String selectedSchoolYear;
    /**
     * This and selectedSubno are written only by setSelectedKeys and read only by openChatRoom. A
     * non-blank value replaces each opened room's clsno.
     */
    private String selectedClsno;
    private String selectedSubno;
    private String searchKeyword;
    /**
     * Mapped to "system" or "custom" in the room-list payload. Defaults to SYSTEM.
     */
    private ChatUtils.MemberKind roomType;
    private JSONArray schoolYears;
    private JSONArray myClasses;
    private JSONArray subjectOptions;
    private JSONArray studentOptions;
    /**
     * An empty object means no class filter. An option whose value is "all" also counts as no
     * filter, because applyFilters and updateEmptyState check both length and value. The same rule
     * holds for selectedSubject and selectedStudent.
     */
    private JSONObject selectedClass;
    private JSONObject selectedSubject;
    private JSONObject selectedStudent;
    /**
     * Every non-null room from the last list response, tagged by handleRoomsResponse.
     * filteredRooms is the subset handed to the adapter, and its order is restored from each
     * room's "index".
     */
    private List<JSONObject> allRooms;
    private List<JSONObject> filteredRooms;
    /**
     * Filled by chatUuid in handleRoomsResponse. A repeated uuid keeps the later room, while
     * allRooms keeps both.
     */
    private Map<String, JSONObject> roomsByUuid;
    /**
     * Cleared only after school years load successfully. Later resumes then skip straight to the
     * room list.
     */
    private boolean shouldLoadSchoolYears;

    /**
     * Every collection and selection starts empty rather than null, so optString, length and the
     * filter code work before any response arrives.
     */
    public AppChatRoomListFragment() {
        this.filterExpanded = false;
        this.subjectFilterEnabled = false;
        this.roomType = ChatUtils.MemberKind.SYSTEM;
        this.roomsByUuid = new HashMap();
        this.allRooms = new ArrayList();
        this.filteredRooms = new ArrayList();
        this.shouldLoadSchoolYears = true;
        this.currentSchoolYear = "";
        this.selectedSchoolYear = "";
        this.schoolYears = new JSONArray();
        this.myClasses = new JSONArray();
        this.subjectOptions = new JSONArray();
        this.studentOptions = new JSONArray();
        this.selectedClass = new JSONObject();
        this.selectedSubject = new JSONObject();
        this.selectedStudent = new JSONObject();
        this.selectedClsno = "";
        this.selectedSubno = "";
        this.searchKeyword = "";
    }

    public static AppChatRoomListFragment newInstance() {
        return new AppChatRoomListFragment();
    }

    /**
     * optString yields "" for a missing key, so absent keys leave openChatRoom on its fallback.
     * The keys only take effect for rooms opened after this call.
     */
    public void setSelectedKeys(@NonNull JSONObject params) {
        this.selectedClsno = params.optString("clsno");
        this.selectedSubno = params.optString("subno");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppLog.debug(LOG_TAG, "onAttach");
        // The context is kept for dialogs, styling and intents. The activity is kept so goBack can
        // finish the host screen.
        this.context = context;
        this.activity = this.getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_app_chat_room_list, container, false);
        AppLog.debug(LOG_TAG, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(LOG_TAG, "onViewCreated");
        // Views are bound here, while data loading waits for onResume, so initializeData always
        // finds the fields set.
        this.bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(LOG_TAG, "onResume");
        // Each resume repeats the network loads, so returning from another screen refreshes the
        // room list.
        this.initializeData();
    }

    private void bindViews(@NonNull View view) {
        this.seyearOptionLayout = view.findViewById(R.id.linear_seyear_option);
        this.optionLayout = view.findViewById(R.id.linear_option);
        this.classOptionLayout = view.findViewById(R.id.linear_class_option);
        this.subjectOptionLayout = view.findViewById(R.id.linear_suject_option);
        this.studentOptionLayout = view.findViewById(R.id.linear_student_option);
        this.searchLayout = view.findViewById(R.id.linear_search);
        this.seyearOptionText = view.findViewById(R.id.tv_seyear_option);
        this.classOptionText = view.findViewById(R.id.tv_class_option);
        this.subjectOptionText = view.findViewById(R.id.tv_suject_option);
        this.studentOptionText = view.findViewById(R.id.tv_student_option);
        this.cancelSearchImage = view.findViewById(R.id.img_cancel_search);
        this.searchEdit = view.findViewById(R.id.et_search);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        // The search row starts hidden, with the title and filter bars in its place.
        this.searchLayout.setVisibility(View.GONE);
        this.titleBarLayout = view.findViewById(R.id.linear_title_bar);
        this.filterBarLayout = view.findViewById(R.id.linear_filter_bar);
        this.filterLayout = view.findViewById(R.id.linear_filter);
        this.infoLayout = view.findViewById(R.id.linear_info);
        this.photoImage = view.findViewById(R.id.img_photo);
        this.nameText = view.findViewById(R.id.tv_name);
        this.roleLayout = view.findViewById(R.id.layout_role);
        this.roleText = view.findViewById(R.id.tv_role);
        this.emptyText = view.findViewById(R.id.tv_empty);
        this.roomTypeLayout = view.findViewById(R.id.linear_room_type);
        this.systemRoomButton = view.findViewById(R.id.btn_system_room);
        this.customRoomButton = view.findViewById(R.id.btn_custom_room);
        this.createLayout = view.findViewById(R.id.linear_create);
        this.createButton = view.findViewById(R.id.btn_create);
        this.remindLayout = view.findViewById(R.id.linear_remind);
        this.layoutUpdateRoom = view.findViewById(R.id.linear_update_room);
        // The remind bar stays hidden until updateRemindBar decides, once the teacher's classes
        // have loaded.
        this.remindLayout.setVisibility(View.GONE);
        // Gives the update-room button its rounded teal background. Its visibility is decided
        // later by updateSystemRoomVisibility.
        ViewStyler.with(this.context)
                .backgroundColor("#4DA0BD")
                .cornerRadius(60.0F)
                .applyTo(this.layoutUpdateRoom);
        // Listeners and the adapter are set up only after every findViewById above, since the
        // handlers touch many of these views.
        this.setupClickListeners();
        this.setupRecyclerView();
    }

    private void setupClickListeners() {
        this.searchEdit.setOnEditorActionListener((v, actionId, event) -> this.onSearchEditorAction(v, actionId, event));
        this.seyearOptionLayout.setOnClickListener(v -> this.onSchoolYearClick(v));
        this.classOptionLayout.setOnClickListener(v -> this.onClassFilterClick(v));
        this.subjectOptionLayout.setOnClickListener(v -> this.onSubjectFilterClick(v));
        this.studentOptionLayout.setOnClickListener(v -> this.onStudentFilterClick(v));
        this.filterLayout.setOnClickListener(v -> this.onFilterToggleClick(v));
        this.cancelSearchImage.setOnClickListener(v -> this.onSearchCancelClick(v));
        this.systemRoomButton.setOnClickListener(v -> this.onSystemRoomClick(v));
        this.customRoomButton.setOnClickListener(v -> this.onCustomRoomClick(v));
        this.infoLayout.setOnClickListener(v -> this.onPersonalProfileClick(v));
        this.createButton.setOnClickListener(v -> this.onCreateRoomClick(v));
        this.remindLayout.setOnClickListener(v -> this.onRemindClick(v));
        this.layoutUpdateRoom.setOnClickListener(v -> this.onUpdateRoomClick(v));
    }

    private void setupRecyclerView() {
        // The adapter calls bindRoomItem for each row with that row's JSONObject. Its data is
        // replaced through setData from applyFilters, filterRoomsByKeyword and
        // onSearchCancelClick.
        this.adapter = new RecyclerAdapter(this.context, R.layout.item_app_chat_room_list, (holder, data, position) -> {
            this.bindRoomItem(holder, data, position);
        });
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Runs on every onResume, so returning from the profile screen or a chat room rebuilds the
     * header and the list.
     */
    private void initializeData() {
        // The session and current user are fetched again on each resume. Later code calls getRole
        // on currentUser without a null check (except updateFilterVisibility), so a signed-in user
        // is a precondition.
        this.session = AppGlobals.getInstance();
        this.layoutInflater = LayoutInflater.from(this.context);
        this.currentUser = AccountManager.getInstance().getCurrentUser();
        // Built once and reused on later resumes. Every branch below shows it, and the room-list
        // callback or an error callback dismisses it.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage(this.getString(R.string.loading));
        }
        // The room-type switch is hidden on every resume, so roomType keeps its default SYSTEM
        // unless setRoomType is reached.
        this.roomTypeLayout.setVisibility(View.GONE);
        this.updateSystemRoomVisibility();
        this.updateUserHeader();
        this.updateFilterVisibility();
        String userType = this.currentUser.getRole();
        byte typeIndex = -1;
        // Each hash case is followed by an equals check, so only the exact strings "par", "sch"
        // and "std" map to 0, 1 and 2. A colliding string or any other role leaves -1 and takes
        // the default branch.
        switch(userType.hashCode()) {
            case 110753:
                if (userType.equals("par")) {
                    typeIndex = 0;
                }
                break;
            case 113688:
                if (userType.equals("sch")) {
                    typeIndex = 1;
                }
                break;
            case 114211:
                if (userType.equals("std")) {
                    typeIndex = 2;
                }
        }

        // Parents must first have a display name; requestSelfProfile then continues like the
        // teacher case. Teachers and parents load school years until the first success clears
        // shouldLoadSchoolYears, and later resumes reload only the room list. Students (index 2)
        // have no case here. Like unknown types, they load rooms with no seyear in the payload.
        switch(typeIndex) {
            case 0:
                this.progressDialog.show();
                this.requestSelfProfile();
                break;
            case 1:
                this.progressDialog.show();
                if (this.shouldLoadSchoolYears) {
                    this.loadSchoolYears();
                } else {
                    this.loadChatRooms();
                }
                break;
            default:
                this.progressDialog.show();
                this.loadChatRooms();
        }

    }

    /**
     * Shows the user's name and a role badge. Only teachers ("sch") get a photo loaded. For
     * example, role "sch" gets a label in #2040C6 inside a white box with a 1px stroke of the same
     * colour, while an unknown role falls back to #222222.
     */
    private void updateUserHeader() {
        String userType = this.currentUser.getRole();
        String idno = this.currentUser.getIdno();
        this.nameText.setText(this.currentUser.getName());
        if ("sch".equals(userType)) {
            try {
                // getUserId must parse as an int. If it does not, the error is logged and the
                // default image stays.
                AvatarLoader.loadTeaPhoto(this.photoImage, idno, Integer.parseInt(this.currentUser.getUserId()));
            } catch (NumberFormatException e) {
                AppLog.error(LOG_TAG, e.toString());
            }
        }

        String roleLabel;
        String roleColor;
        switch(userType) {
            case "par":
                roleLabel = "家長";
                roleColor = "#3E8039";
                break;
            case "sch":
                roleLabel = "老師";
                roleColor = "#2040C6";
                break;
            case "std":
                roleLabel = "學生";
                roleColor = "#007BA1";
                break;
            default:
                roleLabel = "身份";
                roleColor = "#222222";
        }

        this.roleText.setText(roleLabel);
        this.roleText.setTextColor(Color.parseColor(roleColor));
        ViewStyler.with(this.context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(5.0F)
                .stroke(1.0F, roleColor)
                .applyTo(this.roleLayout);
    }

    /**
     * Null-safe on currentUser. Example: a teacher with filterExpanded false has the whole option
     * row hidden, yet the class row inside is already set visible, so it shows as soon as the row
     * is expanded. The student row is set visible for teachers and parents and hidden for everyone
     * else.
     */
    private void updateFilterVisibility() {
        String userType = this.currentUser != null ? this.currentUser.getRole() : "";
        boolean isTeacher = "sch".equals(userType);
        boolean isParent = "par".equals(userType);
        this.optionLayout.setVisibility(this.filterExpanded ? View.VISIBLE : View.GONE);
        this.classOptionLayout.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
        this.subjectOptionLayout.setVisibility(isTeacher && this.subjectFilterEnabled ? View.VISIBLE : View.GONE);
        this.studentOptionLayout.setVisibility(!isTeacher && !isParent ? View.GONE : View.VISIBLE);
    }

    /**
     * The update-room entry appears only when a teacher is looking at system rooms. Any other role
     * or a custom room type hides it.
     */
    private void updateSystemRoomVisibility() {
        boolean isTeacher = "sch".equals(this.currentUser.getRole());
        boolean isSystemRoom = this.roomType == ChatUtils.MemberKind.SYSTEM;
        boolean visible = isTeacher && isSystemRoom;
        this.layoutUpdateRoom.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes only the state and the button styles: the active button is filled #6C71A6 with white
     * text, the other is white with a grey stroke. The new type reaches the server the next time
     * loadChatRooms builds its payload.
     */
    private void setRoomType(@NonNull ChatUtils.MemberKind type) {
        this.roomType = type;
        this.updateSystemRoomVisibility();
        boolean isSystem = type == ChatUtils.MemberKind.SYSTEM;
        AlleTextView activeButton = isSystem ? this.systemRoomButton : this.customRoomButton;
        AlleTextView inactiveButton = isSystem ? this.customRoomButton : this.systemRoomButton;
        ViewStyler.with(this.context)
                .backgroundColor("#6C71A6")
                .cornerRadius(8.0F)
                .applyTo(activeButton);
        activeButton.setTextColor(Color.parseColor("#FFFFFF"));
        ViewStyler.with(this.context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(8.0F)
                .stroke(1.0F, "#888888")
                .applyTo(inactiveButton);
        inactiveButton.setTextColor(Color.parseColor("#888888"));
    }

    /**
     * Parents' gate before any loading. The display name is read from extra, or else from the
     * first result. A blank name stops the flow with a dialog that cannot be cancelled by tapping
     * outside: cancel finishes the host activity and confirm opens the profile screen.
     */
    private void requestSelfProfile() {
        String url = ChatUtils.buildChatUrl("profile/r/self");
        (new ApiRequest(this.session.getTargetUrlBase(), url))
                .setAccessToken(this.session.getAccessToken())
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(JSONArray results, JSONObject extra) {
                                AppLog.debug(LOG_TAG, String.format("%s: extra = %s, results = %s", "getMyProfile", extra, results));
                                // extractName returns "" for a null object or a missing or null
                                // "name". optJSONObject(0) gives null on an empty array, so that
                                // fallback is also covered.
                                String name = extractName(extra);
                                if (StringUtil.isBlank(name) && results != null) {
                                    name = extractName(results.optJSONObject(0));
                                }

                                if (StringUtil.isBlank(name)) {
                                    // The dialog is dismissed here because no room load follows on
                                    // this path to dismiss it.
                                    progressDialog.dismiss();
                                    StyledDialogBuilder
                                            .with(context)
                                            .setTitle(getString(R.string.notice))
                                            .setMessageText("請先設定顯示名稱才能使用聊天室")
                                            .setCancelable(false)
                                            .setCancelButton(getString(R.string.cancel), view -> goBack(view))
                                            .setConfirmButton(getString(R.string.confirm), view -> openProfile(view))
                                            .show();
                                } else {
                                    // Replaces the name set from the account in updateUserHeader
                                    // with the chat profile's display name.
                                    nameText.setText(name);
                                    // Parents go on to the school years until they first load,
                                    // later only to the rooms; the room load dismisses the
                                    // progress dialog.
                                    if (shouldLoadSchoolYears) {
                                        loadSchoolYears();
                                    } else {
                                        loadChatRooms();
                                    }
                                }
                            }

                            // activity is captured in onAttach and may be null, so finish is
                            // called only when it exists.
                            private void goBack(View view) {
                                if (activity != null) {
                                    activity.finish();
                                }

                            }

                            private void openProfile(View view) {
                                Intent intent = new Intent(context, AppChatPersonalProfileActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(String result) {
                                // Errors dismiss the progress dialog and show the raw server
                                // message. shouldLoadSchoolYears is untouched, so the next resume
                                // tries again.
                                AppLog.debug(LOG_TAG, String.format("%s: result = %s", "getMyProfile", result));
                                progressDialog.dismiss();
                                showErrorDialog(result);
                            }
                        }
                );
    }

    /**
     * Turns the server's years into picker options {name, value, is_current} and picks the first
     * as the selection. Example: [{seyear:"113",isCurrent:"1"},{seyear:"112",isCurrent:"0"}] makes
     * both selectedSchoolYear and currentSchoolYear "113", and the label becomes "113" plus the
     * year suffix.
     */
    private void loadSchoolYears() {
        String url = ChatUtils.buildChatUrl("room/r/school-years");
        (new ApiRequest(this.session.getTargetUrlBase(), url))
                .setAccessToken(this.session.getAccessToken())
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                      @Override
                      public void onSuccess(JSONArray results, JSONObject extra) {
                          AppLog.debug(LOG_TAG, String.format("%s: extra = %s, results = %s", "getSchoolYears", extra, results));
                          // The list is replaced rather than appended, so a repeat load does not
                          // duplicate years.
                          schoolYears = new JSONArray();
                          String firstName = "";

                          try {
                              for (int i = 0; i < results.length(); i++) {
                                  JSONObject item = results.optJSONObject(i);
                                  if (item != null) {
                                      String seyear = item.optString("seyear");
                                      // Accepts either the camelCase or the snake_case key. A
                                      // blank camelCase value also falls back.
                                      String isCurrent = optStringWithFallback(item, "isCurrent", "is_current");
                                      JSONObject optionItem = new JSONObject();
                                      optionItem.put("name", seyear + "學年");
                                      optionItem.put("value", seyear);
                                      optionItem.put("is_current", isCurrent);
                                      schoolYears.put(optionItem);
                                      // Only a non-null item at position 0 sets the default. If
                                      // the first entry is null, selectedSchoolYear keeps its
                                      // previous value.
                                      if (i == 0) {
                                          selectedSchoolYear = seyear;
                                          firstName = optionItem.optString("name");
                                      }

                                      // If several years are flagged, the last one wins. If none
                                      // is, currentSchoolYear keeps its earlier value, which
                                      // starts as "".
                                      if ("1".equals(isCurrent)) {
                                          currentSchoolYear = seyear;
                                      }
                                  }
                              }
                          } catch (JSONException e) {
                              AppLog.error(LOG_TAG, e.toString());
                          }

                          // The label changes only when the first entry produced a name.
                          if (!StringUtil.isBlank(firstName)) {
                              seyearOptionText.setText(firstName);
                          }

                          // Runs after selectedSchoolYear is set so both requests carry that year.
                          // The two requests finish in no fixed order.
                          loadChatRooms();
                          if ("sch".equals(currentUser.getRole())) {
                              loadMyClasses();
                          }

                          // Cleared only on success, so a failed year load is retried on the next
                          // resume.
                          shouldLoadSchoolYears = false;
                      }

                      @Override
                      public void onError(String result) {
                          AppLog.debug(LOG_TAG, String.format("%s: result = %s", "getSchoolYears", result));
                          progressDialog.dismiss();
                          showErrorDialog(result);
                      }
                  }
                );
    }

    /**
     * Builds the teacher's class picker: first an "all" entry, then one option per class. Each
     * option copies clsno, subno, role, semester fields and room-created flags for the filter,
     * remind and provisioning code. Example: className "301" with subName "Math" gives the name
     * "301 Math", and a blank subName gives "301" plus the homeroom suffix.
     */
    private void loadMyClasses() {
        String url = ChatUtils.buildChatUrl("room/r/my-classes");
        JSONObject params = new JSONObject();

        try {
            // Uses whatever year is selected at call time, so callers set selectedSchoolYear
            // first.
            params.put("seyear", this.selectedSchoolYear);
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

        (new ApiRequest(this.session.getTargetUrlBase(), url))
                .setAccessToken(this.session.getAccessToken())
                .setPayload(params)
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                      @Override
                      public void onSuccess(JSONArray results, JSONObject extra) {
                          AppLog.debug(LOG_TAG, String.format("%s: extra = %s, results = %s", "getMyClasses", extra, results));
                          // Replaced wholesale, so options from a previous year do not linger.
                          myClasses = new JSONArray();

                          JSONObject allOption;

                          try {
                              allOption = new JSONObject();
                              allOption.put("name", "全部");
                              allOption.put("value", "all");
                              myClasses.put(allOption);

                              for (int i = 0; i < results.length(); i++) {
                                  JSONObject classItem = results.optJSONObject(i);
                                  if (classItem != null) {
                                      // Each field accepts both key styles, via
                                      // optStringWithFallback.
                                      String className = optStringWithFallback(classItem, "className", "class_name");
                                      String subName = optStringWithFallback(classItem, "subName", "sub_name");
                                      String role = classItem.optString("role");
                                      String isCurrent = optStringWithFallback(classItem, "isCurrentSesem", "is_current_sesem");
                                      String clsno = classItem.optString("clsno");
                                      String subno = classItem.optString("subno");
                                      String title = className;
                                      if (StringUtil.isBlank(subName)) {
                                          title = className + " 導師";
                                      } else {
                                          title = className + " " + subName;
                                      }

                                      // Only the exact value "0" adds the not-current-semester
                                      // suffix. A blank flag is treated as current here and in
                                      // getVisibleClasses.
                                      if ("0".equals(isCurrent)) {
                                          title = title + "（非當學期）";
                                      }

                                      JSONObject option = new JSONObject();
                                      option.put("name", title);
                                      // value is clsno, so a homeroom option and the subject
                                      // options of the same class share a value. clsno and subno
                                      // together tell them apart.
                                      option.put("value", clsno);
                                      option.put("clsno", clsno);
                                      option.put("subno", subno);
                                      option.put("sub_name", subName);
                                      option.put("role", role);
                                      option.put("is_current_sesem", isCurrent);
                                      option.put("seyear", classItem.optString("seyear"));
                                      option.put("sesem", classItem.optString("sesem"));
                                      option.put("isRoomCreated", optStringWithFallback(classItem, "isRoomCreated", "is_room_created"));
                                      myClasses.put(option);
                                  }
                              }
                          } catch (JSONException e) {
                              AppLog.error(LOG_TAG, e.toString());
                          }

                          // Any class selection is cleared because the option objects were
                          // rebuilt. Filters are re-applied here as well because this response and
                          // the room list arrive independently.
                          selectedClass = new JSONObject();
                          classOptionText.setText("未設定");
                          resetSubjectSelection();
                          applyFilters();
                          // Re-evaluates the remind bar with the fresh isRoomCreated flags. After
                          // a provisionRoom call this is how a newly created room drops out of the
                          // reminder.
                          updateRemindBar();
                      }

                      @Override
                      public void onError(String result) {
                          AppLog.debug(LOG_TAG, String.format("%s: result = %s", "getMyClasses", result));
                          // The progress dialog is left to the room-list callback, which runs
                          // alongside this one.
                          showErrorDialog(result);
                      }
                  }
                );
    }

    /**
     * The payload always carries roomType and carries seyear only when a year is selected.
     * Students never load years, so their requests carry no seyear. Success dismisses the progress
     * dialog before rebuilding the list.
     */
    private void loadChatRooms() {
        String url = ChatUtils.buildChatUrl("room/r/list");
        JSONObject params = new JSONObject();

        try {
            params.put("roomType", this.roomType == ChatUtils.MemberKind.SYSTEM ? "system" : "custom");
            if (!StringUtil.isBlank(this.selectedSchoolYear)) {
                params.put("seyear", this.selectedSchoolYear);
            }
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

        (new ApiRequest(this.session.getTargetUrlBase(), url))
                .setAccessToken(this.session.getAccessToken())
                .setPayload(params)
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                      @Override
                      public void onSuccess(JSONArray results, JSONObject extra) {
                          AppLog.debug(LOG_TAG, String.format("%s: extra = %s, results = %s", "getChatRoomList", extra, results));
                          progressDialog.dismiss();
                          handleRoomsResponse(results);
                      }

                      @Override
                      public void onError(String result) {
                          AppLog.debug(LOG_TAG, String.format("%s: result = %s", "getChatRoomList", result));
                          progressDialog.dismiss();
                          showErrorDialog(result);
                      }
                  }
                );
    }

    /**
     * Rebuilds every derived collection from scratch. Each room gets "index" (its position in the
     * response) and the parsed student fields. The student options start with an "all" entry and
     * gain one entry per distinct student key, labelled from the first room that has it.
     */
    private void handleRoomsResponse(JSONArray results) {
        this.roomsByUuid.clear();
        this.filteredRooms.clear();
        this.allRooms.clear();
        this.studentOptions = new JSONArray();

        try {
            JSONObject option = new JSONObject();
            option.put("name", "顯示全部");
            option.put("value", "all");
            this.studentOptions.put(option);
            Set<String> studentKeys = new HashSet();

            for (int i = 0; i < results.length(); i++) {
                JSONObject roomItem = results.optJSONObject(i);
                if (roomItem != null) {
                    // Stored on the room itself so both sorters can restore server order after
                    // filtering. Null entries are skipped but still use up a position.
                    roomItem.put("index", i);
                    this.parseStudentInfo(roomItem, roomItem.optString("chatName"));
                    String chatUuid = roomItem.optString("chatUuid");
                    this.roomsByUuid.put(chatUuid, roomItem);
                    String studentKey = roomItem.optString("_studentKey");
                    // parseStudentInfo always writes clsno + "|" + seat, so the key is never
                    // blank. Rooms with a blank chatName all share the key "|" and yield a single
                    // option.
                    if (!StringUtil.isBlank(studentKey) && !studentKeys.contains(studentKey)) {
                        JSONObject studentOption = new JSONObject();
                        studentOption.put("name", roomItem.optString("_seat") + "號 " + roomItem.optString("_stdName"));
                        studentOption.put("value", studentKey);
                        this.studentOptions.put(studentOption);
                        studentKeys.add(studentKey);
                    }

                    this.allRooms.add(roomItem);
                }
            }

            // The "all" entry stays first and the student entries are reordered by class and seat.
            this.studentOptions = this.sortStudentOptions(this.studentOptions);
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

        this.applyFilters();
    }

    /**
     * Two or fewer entries mean "all" plus at most one student, so nothing needs sorting.
     * Otherwise entries after position 0 are sorted by buildSortKey, and position 0 is put back in
     * front.
     */
    private JSONArray sortStudentOptions(JSONArray source) {
        if (source.length() <= 2) {
            return source;
        } else {
            List<JSONObject> items = new ArrayList();

            for (int i = 1; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null) {
                    items.add(item);
                }
            }

            Collections.sort(items, (a, b) -> {
                return this.compareSortKeys(a, b);
            });
            JSONArray sorted = new JSONArray();
            sorted.put(source.optJSONObject(0));
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                JSONObject item = (JSONObject) iterator.next();
                sorted.put(item);
            }

            return sorted;
        }
    }

    /**
     * Plain string comparison of the two built keys, with no numeric parsing.
     */
    private int compareSortKeys(JSONObject a, JSONObject b) {
        return this.buildSortKey(a).compareTo(this.buildSortKey(b));
    }

    // Key "clsno|seat": entries with a seat sort before those without one in the same class
    private String buildSortKey(JSONObject item) {
        String value = item.optString("value");
        // 124 is the character code of '|', the separator parseStudentInfo writes into the key.
        int dash = value.indexOf(124);
        String clsno = dash >= 0 ? value.substring(0, dash) : value;
        String seat = dash >= 0 ? value.substring(dash + 1) : "";
        String prefix = StringUtil.isBlank(seat) ? "1" : "0";
        if (!StringUtil.isBlank(seat)) {
            seat = prefix + seat;
        } else {
            seat = prefix;
        }

        // Examples: "301|5" gives "30105", "301|" gives "3011" and "302|1" gives "30201". As
        // strings they order 30105 < 3011 < 30201.
        return clsno + seat;
    }

    /**
     * Builds the subject picker for one homeroom class: "all", then a homeroom entry whose subno
     * is "", then each myClasses entry for the same clsno whose role is "subject". It also enables
     * the subject row and clears any previous subject choice, so callers that want a preset
     * subject must set it after this call.
     */
    private void buildSubjectOptions(String clsno) {
        this.subjectOptions = new JSONArray();

        try {
            JSONObject allOption = new JSONObject();
            allOption.put("name", "顯示全部");
            allOption.put("value", "all");
            this.subjectOptions.put(allOption);
            JSONObject homeroomOption = new JSONObject();
            homeroomOption.put("name", "班導");
            homeroomOption.put("value", "homeroom");
            homeroomOption.put("subno", "");
            this.subjectOptions.put(homeroomOption);

            for (int i = 0; i < this.myClasses.length(); i++) {
                JSONObject item = this.myClasses.optJSONObject(i);
                if (item != null && clsno.equals(item.optString("clsno")) && "subject".equals(item.optString("role"))) {
                    JSONObject option = new JSONObject();
                    option.put("name", item.optString("sub_name"));
                    option.put("value", item.optString("subno"));
                    option.put("subno", item.optString("subno"));
                    this.subjectOptions.put(option);
                }
            }
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

        this.subjectFilterEnabled = true;
        this.selectedSubject = new JSONObject();
        this.subjectOptionText.setText("選擇科目");
        this.updateFilterVisibility();
    }

    /**
     * Hides the subject row and clears the choice. The class filter alone then decides the class
     * part of applyFilters.
     */
    private void resetSubjectSelection() {
        this.subjectFilterEnabled = false;
        this.selectedSubject = new JSONObject();
        this.subjectOptionText.setText("選擇科目");
        this.updateFilterVisibility();
    }

    /**
     * POSTs the clsno and subno of the class to create its system room. Success reloads the room
     * list, which dismisses the dialog, and the classes, which refreshes the remind bar. A blank
     * subno is sent for a homeroom class.
     */
    private void provisionRoom(String clsno, String subno) {
        String url = ChatUtils.buildChatUrl("room/w/provision-system");
        JSONObject params = new JSONObject();

        try {
            params.put("clsno", clsno);
            params.put("subno", subno);
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

        this.progressDialog.show();
        (new ApiRequest(this.session.getTargetUrlBase(), url))
                .setAccessToken(this.session.getAccessToken())
                .setParams(params)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                     @Override
                     public void onSuccess(JSONArray results, JSONObject extra) {
                         AppLog.debug(LOG_TAG, String.format("%s: extra = %s, results = %s", "provisionSystem", extra, results));
                         loadChatRooms();
                         loadMyClasses();
                     }

                     @Override
                     public void onError(String result) {
                         AppLog.debug(LOG_TAG, String.format("%s: result = %s", "provisionSystem", result));
                         progressDialog.dismiss();
                         showErrorDialog(result);
                     }
                 }
                );
    }

    /**
     * Reads isRoomCreated, falling back to is_room_created. Only "0" or any casing of "false"
     * counts as not created, so a missing or blank flag counts as created.
     */
    private boolean isRoomNotCreated(@NonNull JSONObject item) {
        String roomCreated = item.optString("isRoomCreated", item.optString("is_room_created", ""));
        return "0".equals(roomCreated) || "false".equalsIgnoreCase(roomCreated);
    }

    /**
     * Classes the reminder offers. It excludes the "all" entry, any class explicitly marked not
     * current ("0"), and any class whose room exists.
     */
    private JSONArray getVisibleClasses() {
        JSONArray result = new JSONArray();

        for (int i = 0; i < this.myClasses.length(); i++) {
            JSONObject item = this.myClasses.optJSONObject(i);
            if (item != null && !"all".equals(item.optString("value")) && !"0".equals(item.optString("is_current_sesem")) && this.isRoomNotCreated(item)) {
                result.put(item);
            }
        }

        return result;
    }

    /**
     * Same test as getVisibleClasses without the room-created check. It gives the number of
     * current classes for updateRemindBar.
     */
    private int countCurrentClasses() {
        int count = 0;

        for (int i = 0; i < this.myClasses.length(); i++) {
            JSONObject item = this.myClasses.optJSONObject(i);
            if (item != null && !"all".equals(item.optString("value")) && !"0".equals(item.optString("is_current_sesem"))) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Shows the remind bar only when the selected year is the current one and at least one current
     * class has no room. The class dialog opens on its own only when no current class has a room.
     * Example: 3 current classes with 3 lacking rooms shows the bar and the dialog, while 1
     * lacking shows only the bar.
     */
    private void updateRemindBar() {
        boolean isCurrentYear = !StringUtil.isBlank(this.currentSchoolYear) && this.selectedSchoolYear.equals(this.currentSchoolYear);
        JSONArray visible = this.getVisibleClasses();
        boolean show = isCurrentYear && visible.length() > 0;
        AppLog.debug(LOG_TAG, "show = " + show);
        this.remindLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            int currentClassCount = this.countCurrentClasses();
            if (visible.length() == currentClassCount) {
                this.showUnboundClassDialog();
            }
        }

    }

    /**
     * Searches allRooms, not the filtered list, so the result ignores the class, subject and
     * student choices. Only a latestMessage stored as a JSON object is searched. The match is
     * case-sensitive, and an empty keyword matches every room because contains("") is true.
     */
    private void filterRoomsByKeyword() {
        AppLog.debug(LOG_TAG, "keyword = " + this.searchKeyword);
        this.filteredRooms.clear();
        Iterator iterator = this.allRooms.iterator();

        while (iterator.hasNext()) {
            JSONObject room = (JSONObject) iterator.next();
            JSONObject latestMessage = room.optJSONObject("latestMessage");
            String content = "";
            if (latestMessage != null) {
                content = latestMessage.optString("content", "");
            }

            if (content.contains(this.searchKeyword)) {
                this.filteredRooms.add(room);
            }
        }

        // The result is sorted by the "index" from handleRoomsResponse, so rooms keep the server's
        // order.
        Collections.sort(this.filteredRooms, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                return Integer.compare(o1.optInt("index"), o2.optInt("index"));
            }
        });
        this.adapter.setData(this.filteredRooms);
        this.updateEmptyState();
    }

    /**
     * Here isTeacher is true only when a specific class, not "all", is selected. The create button
     * needs a selected and bound class, no visible rooms, the teacher role and the current year.
     * The empty layout shows whenever the list is empty, with the longer prompt only when the
     * button is shown.
     */
    private void updateEmptyState() {
        boolean isTeacher = this.selectedClass.length() > 0 && !"all".equals(this.selectedClass.optString("value"));
        // A subject class, or a homeroom class with the homeroom entry chosen as subject
        boolean classBound = !StringUtil.isBlank(this.selectedClass.optString("subno", "")) || this.selectedSubject.length() > 0 && !"all".equals(this.selectedSubject.optString("value")) && StringUtil.isBlank(this.selectedSubject.optString("subno", ""));
        boolean isTeacherRole = "sch".equals(this.currentUser.getRole());
        boolean isCurrentYear = !StringUtil.isBlank(this.currentSchoolYear) && this.selectedSchoolYear.equals(this.currentSchoolYear);
        boolean showCreate = isTeacher && classBound && this.filteredRooms.isEmpty() && isTeacherRole && isCurrentYear;
        boolean hasRooms = !this.filteredRooms.isEmpty();
        this.recyclerView.setVisibility(hasRooms ? View.VISIBLE : View.GONE);
        this.createLayout.setVisibility(hasRooms ? View.GONE : View.VISIBLE);
        this.emptyText.setText(showCreate ? "尚無聊天記錄,請點擊「開始聊天」按鈕開啟聊天室功能,立即建立新對話。" : "尚無建立任何對話");
        this.createButton.setVisibility(showCreate ? View.VISIBLE : View.GONE);
    }

    /**
     * Every view is reset first because holders are reused for other rooms. latestMessage may
     * arrive as an object or as a JSON string; a string is parsed here, and a parse failure leaves
     * only the name shown.
     */
    private void bindRoomItem(ItemHolder holder, JSONObject roomData, int position) {
        ConstraintLayout constraintBg = (ConstraintLayout) holder.getView(R.id.constraint_bg);
        View viewMark = holder.getView(R.id.view_mark);
        RoundedImageView imgPic = (RoundedImageView) holder.getView(R.id.img_pic);
        AlleTextView tvInfo = (AlleTextView) holder.getView(R.id.tv_info);
        AlleTextView tvContent = (AlleTextView) holder.getView(R.id.tv_content);
        AlleTextView tvDateTime = (AlleTextView) holder.getView(R.id.tv_date_time);
        AlleTextView tvMessageCount = (AlleTextView) holder.getView(R.id.tv_message_count);
        viewMark.setVisibility(View.GONE);
        imgPic.setImageResource(R.drawable.icon_account_default);
        tvInfo.setText(roomData.optString("chatName"));
        tvContent.setText("");
        tvDateTime.setText("");
        JSONObject latestMessage = roomData.optJSONObject("latestMessage");
        if (latestMessage == null && !StringUtil.isBlank(roomData.optString("latestMessage"))) {
            try {
                latestMessage = new JSONObject(roomData.optString("latestMessage"));
            } catch (JSONException e) {
                AppLog.error(LOG_TAG, e.toString());
            }
        }

        if (latestMessage != null) {
            String preview = "";
            // A recalled message ("1") shows the recalled text. Otherwise blank content falls back
            // to a label for image or file messages, or stays empty for other types.
            if ("1".equals(latestMessage.optString("isRecalled"))) {
                preview = "訊息已收回";
            } else {
                preview = latestMessage.optString("content");
                if (StringUtil.isBlank(preview)) {
                    String messageType = latestMessage.optString("messageType");
                    if ("image".equals(messageType)) {
                        preview = "已傳送圖片";
                    } else if ("file".equals(messageType)) {
                        preview = "已傳送檔案";
                    } else {
                        preview = "";
                    }
                }
            }

            tvContent.setText(preview);
            String sendTime = latestMessage.optString("sendTime");
            // The first 8 characters are taken as the date and compared with today's 8-character
            // timestamp. Zero days apart shows HH:mm, and anything else shows yyyy/MM/dd. Any
            // failure in DateTools is caught and leaves the time blank.
            if (!StringUtil.isBlank(sendTime) && sendTime.length() >= 8) {
                try {
                    String today = DateTools.currentTimestamp(8);
                    String date = sendTime.substring(0, 8);
                    long days = DateTools.daysBetween(today, date);
                    String pattern = days == 0L ? "HH:mm" : "yyyy/MM/dd";
                    tvDateTime.setText(DateTools.formatDate(sendTime, pattern));
                } catch (Exception e) {
                    AppLog.error(LOG_TAG, e.toString());
                }
            }
        }

        // Uses unreadCount, then unread_count, then 0. A zero or negative count hides the badge.
        int unreadCount = roomData.optInt("unreadCount", roomData.optInt("unread_count", 0));
        ViewStyler.with(this.context)
                .backgroundColor("#4F9B49")
                .cornerRadius(20.0F)
                .applyTo(tvMessageCount);
        tvMessageCount.setText(unreadCount > 0 ? String.valueOf(unreadCount) : "");
        tvMessageCount.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        // Each click passes this row's own JSONObject, so openChatRoom's changes stay on that
        // room.
        constraintBg.setOnClickListener(v -> {
            this.openChatRoom(roomData, v);
        });
    }

    /**
     * Keeps a room only if it passes each active filter. The class filter matches clsno and, for a
     * subject class, subno too. The subject filter matches subno, so the homeroom entry's "" keeps
     * rooms with a blank subno. The student filter matches _studentKey. Example: class
     * {clsno:"301",subno:"5"} keeps only rooms with clsno 301 and subno 5. The search keyword is
     * not applied here.
     */
    private void applyFilters() {
        this.filteredRooms.clear();
        String selectedClsno = this.selectedClass.optString("clsno", "");
        String selectedClassSubno = this.selectedClass.optString("subno", "");
        String selectedSubjectSubno = this.selectedSubject.optString("subno", "");
        String selectedStudentKey = this.selectedStudent.optString("value", "");
        boolean classFilterApplied = this.selectedClass.length() > 0 && !"all".equals(this.selectedClass.optString("value"));
        boolean subjectFilterApplied = this.selectedSubject.length() > 0 && !"all".equals(this.selectedSubject.optString("value"));
        boolean studentFilterApplied = this.selectedStudent.length() > 0 && !"all".equals(this.selectedStudent.optString("value"));

        for (JSONObject room : this.allRooms) {
            // Without the explicit parentheses, && binds tighter than ||, so each filter's test
            // applies only when that filter is active.
            if (classFilterApplied && (!room.optString("clsno").equals(selectedClsno)
                    || !StringUtil.isBlank(selectedClassSubno) && !room.optString("subno").equals(selectedClassSubno))
                    || subjectFilterApplied && !room.optString("subno").equals(selectedSubjectSubno)
                    || studentFilterApplied && !room.optString("_studentKey").equals(selectedStudentKey)) {
                continue;
            }

            this.filteredRooms.add(room);
        }

        Collections.sort(this.filteredRooms, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                return Integer.compare(o1.optInt("index"), o2.optInt("index"));
            }
        });
        this.adapter.setData(this.filteredRooms);
        this.updateEmptyState();
    }

    // Chat names look like "<clsno> <seat> <name>", the name optionally followed by "(", "＋" or "+"
    private void parseStudentInfo(@NonNull JSONObject item, @Nullable String chatName) {
        try {
            String clsno = "";
            String seat = "";
            String name = "";
            if (!StringUtil.isBlank(chatName)) {
                String[] lines = chatName.trim().split("\\s+");
                if (lines.length >= 1) {
                    clsno = lines[0];
                }

                if (lines.length >= 2) {
                    seat = lines[1];
                }

                if (lines.length >= 3) {
                    String namePart = lines[2];
                    int idx = namePart.indexOf("(");
                    if (idx >= 0) {
                        namePart = namePart.substring(0, idx);
                    }

                    // Both the full-width and the ASCII plus sign end the name, as '(' does.
                    idx = namePart.indexOf("＋");
                    if (idx >= 0) {
                        namePart = namePart.substring(0, idx);
                    }

                    idx = namePart.indexOf("+");
                    if (idx >= 0) {
                        namePart = namePart.substring(0, idx);
                    }

                    name = namePart.trim();
                }
            }

            item.put("_clsno", clsno);
            item.put("_seat", seat);
            item.put("_stdName", name);
            item.put("_studentKey", clsno + "|" + seat);
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

    }

    /**
     * Recomputes the list so it reflects the latest class flags. Picking a class only sets it as
     * the filter, through onHomeroomClassPicked; creating the room is left to the create button.
     */
    private void showUnboundClassDialog() {
        JSONArray available = this.getVisibleClasses();
        if (available.length() != 0) {
            StyledDialogBuilder
                    .with(this.context)
                    .setTitle("未建立聊天室的班級")
                    .setCancelable(true)
                    .setJsonChoices(available, "name", (dialog, which, item) -> {
                                this.onHomeroomClassPicked(dialog, which, item);
                            }
                    )
                    .showChoiceDialog();
        }
    }

    /**
     * Like onClassPicked, but a homeroom class (blank subno) gets the homeroom subject
     * preselected. That makes updateEmptyState treat the class as bound, so the create button can
     * appear. The preset comes after buildSubjectOptions because that call clears selectedSubject.
     */
    private void onHomeroomClassPicked(@NonNull DialogInterface dialog, int which, @NonNull JSONObject item) {
        this.selectedClass = item;
        this.classOptionText.setText(item.optString("name"));
        this.selectedSubject = new JSONObject();
        String subno = item.optString("subno");
        if (StringUtil.isBlank(subno)) {
            this.buildSubjectOptions(item.optString("clsno"));

            try {
                JSONObject homeroom = new JSONObject();
                homeroom.put("name", "班導");
                homeroom.put("value", "homeroom");
                homeroom.put("subno", "");
                this.selectedSubject = homeroom;
            } catch (JSONException e) {
                AppLog.error(LOG_TAG, e.toString());
            }

            this.subjectOptionText.setText("班導");
        } else {
            this.resetSubjectSelection();
        }

        this.applyFilters();
    }

    /**
     * Lists every class except "all", in any semester and whether or not it has a room. Picking
     * one provisions its system room at once.
     */
    private void showTeacherClassDialog() {
        JSONArray validClasses = new JSONArray();

        for (int i = 0; i < this.myClasses.length(); i++) {
            JSONObject item = this.myClasses.optJSONObject(i);
            if (item != null && !"all".equals(item.optString("value"))) {
                validClasses.put(item);
            }
        }

        if (validClasses.length() != 0) {
            StyledDialogBuilder
                    .with(this.context)
                    .setTitle("請選擇任教班級")
                    .setCancelable(true)
                    .setJsonChoices(validClasses, "name", (dialog, which, item) -> {
                                this.onTeacherClassPicked(dialog, which, item);
                            }
                    )
                    .showChoiceDialog();
        }
    }

    /**
     * studentOptions is empty until the first room list loads, so no dialog appears before then.
     * After that it always holds at least the "all" entry.
     */
    private void showStudentDialog() {
        if (this.studentOptions.length() != 0) {
            StyledDialogBuilder
                    .with(this.context)
                    .setTitle("請選擇學生")
                    .setCancelable(false)
                    .setJsonChoices(this.studentOptions, "name", (dialog, which, item) -> {
                                this.onStudentPicked(dialog, which, item);
                            }
                    )
                    .showChoiceDialog();
        }
    }

    /**
     * Empty until buildSubjectOptions runs for a homeroom class, so the picker does nothing before
     * a class is chosen.
     */
    private void showSubjectDialog() {
        if (this.subjectOptions.length() != 0) {
            StyledDialogBuilder
                    .with(this.context)
                    .setTitle("請選擇科目")
                    .setCancelable(false)
                    .setJsonChoices(this.subjectOptions, "name", (dialog, which, item) -> {
                                this.onSubjectPicked(dialog, which, item);
                            }
                    )
                    .showChoiceDialog();
        }
    }

    /**
     * Does nothing until loadSchoolYears has filled schoolYears. Students, who never load years,
     * never see this picker.
     */
    private void schoolYearBtn(@Nullable View view) {
        if (this.schoolYears.length() != 0) {
            StyledDialogBuilder
                    .with(this.context)
                    .setTitle("請選擇學年")
                    .setCancelable(false)
                    .setJsonChoices(this.schoolYears, "name", (dialog, which, item) -> {
                                this.onSchoolYearPicked(dialog, which, item);
                            }
                    )
                    .showChoiceDialog();
        }
    }

    private void onClassFilterClick(@NonNull View view) {
        this.showClassDialog();
    }

    private void onSubjectFilterClick(@NonNull View view) {
        this.showSubjectDialog();
    }

    private void onStudentFilterClick(@NonNull View view) {
        this.showStudentDialog();
    }

    private void onFilterToggleClick(@NonNull View view) {
        this.filterExpanded = !this.filterExpanded;
        this.updateFilterVisibility();
    }

    /**
     * Restores the bars and clears the keyword. The list becomes a fresh copy of allRooms, so
     * later clears of filteredRooms leave allRooms intact, and it shows every loaded room
     * regardless of the other filters until applyFilters runs again.
     */
    private void onSearchCancelClick(@NonNull View view) {
        this.titleBarLayout.setVisibility(View.VISIBLE);
        this.filterBarLayout.setVisibility(View.VISIBLE);
        this.searchLayout.setVisibility(View.GONE);
        this.searchEdit.setText("");
        this.searchKeyword = "";
        this.filteredRooms = new ArrayList(this.allRooms);
        this.adapter.setData(this.filteredRooms);
        this.updateEmptyState();
    }

    private void onSystemRoomClick(@NonNull View view) {
        this.setRoomType(ChatUtils.MemberKind.SYSTEM);
    }

    private void onCustomRoomClick(@NonNull View view) {
        this.setRoomType(ChatUtils.MemberKind.CUSTOM);
    }

    /**
     * Only parents can open their chat profile from the header. Other roles' taps do nothing.
     */
    private void onPersonalProfileClick(@NonNull View view) {
        if ("par".equals(this.currentUser.getRole())) {
            Intent intent = new Intent(this.context, AppChatPersonalProfileActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Uses the selected class option. A homeroom class sends subno "" because optString yields ""
     * for a missing key. With no class or the "all" entry, clsno is blank and nothing is sent.
     */
    private void onCreateRoomClick(@NonNull View view) {
        String clsno = this.selectedClass.optString("clsno");
        String subno = this.selectedClass.optString("subno");
        if (!StringUtil.isBlank(clsno)) {
            this.provisionRoom(clsno, subno);
        }
    }

    private void onRemindClick(@NonNull View view) {
        this.showUnboundClassDialog();
    }

    private void onUpdateRoomClick(@NonNull View view) {
        this.showTeacherClassDialog();
    }

    private boolean onSearchEditorAction(@NonNull TextView view, int actionId, @Nullable KeyEvent event) {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE. The keyboard is hidden for
        // any editor action.
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService("input_method");
        imm.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        // Other actions return false so default handling runs, though the keyboard is already hidden.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The raw text is used as typed, untrimmed, as the case-sensitive keyword.
            this.searchKeyword = this.searchEdit.getText().toString();
            this.filterRoomsByKeyword();
            return true;
        }

        return false;
    }

    private void onSchoolYearClick(@Nullable View view) {
        this.schoolYearBtn(view);
    }

    /**
     * "all" or a subject class (non-blank subno) hides the subject filter. A homeroom class builds
     * subject choices for its clsno. Example: picking "301" with a blank subno offers "all",
     * homeroom and 301's subject classes.
     */
    private void onClassPicked(DialogInterface dialog, int which, @NonNull JSONObject item) {
        boolean isAll = "all".equals(item.optString("value"));
        this.selectedClass = item;
        this.classOptionText.setText(item.optString("name"));
        this.selectedSubject = new JSONObject();
        String subno = item.optString("subno");
        if (!isAll && StringUtil.isBlank(subno)) {
            this.buildSubjectOptions(item.optString("clsno"));
        } else {
            this.resetSubjectSelection();
        }

        this.applyFilters();
    }

    /**
     * "all" is stored as an empty object so applyFilters sees no subject filter.
     */
    private void onSubjectPicked(DialogInterface dialog, int which, @NonNull JSONObject item) {
        if ("all".equals(item.optString("value"))) {
            this.selectedSubject = new JSONObject();
            this.subjectOptionText.setText("選擇科目");
        } else {
            this.selectedSubject = item;
            this.subjectOptionText.setText(item.optString("name"));
        }

        this.applyFilters();
    }

    /**
     * As with subjects, "all" clears the choice instead of storing the "all" entry.
     */
    private void onStudentPicked(DialogInterface dialog, int which, @NonNull JSONObject item) {
        if ("all".equals(item.optString("value"))) {
            this.selectedStudent = new JSONObject();
            this.studentOptionText.setText("選擇學生");
        } else {
            this.selectedStudent = item;
            this.studentOptionText.setText(item.optString("name"));
        }

        this.applyFilters();
    }

    /**
     * A new year invalidates every class, subject and student choice, so all are cleared before
     * the rooms (and, for teachers, the classes) reload for that year. The room-list callback
     * dismisses the dialog shown here.
     */
    private void onSchoolYearPicked(DialogInterface dialog, int which, @NonNull JSONObject item) {
        this.selectedSchoolYear = item.optString("value");
        this.seyearOptionText.setText(item.optString("name"));
        this.selectedClass = new JSONObject();
        this.selectedSubject = new JSONObject();
        this.selectedStudent = new JSONObject();
        this.classOptionText.setText("未設定");
        this.studentOptionText.setText("選擇學生");
        this.resetSubjectSelection();
        this.progressDialog.show();
        this.loadChatRooms();
        if ("sch".equals(this.currentUser.getRole())) {
            this.loadMyClasses();
        }

    }

    /**
     * Provisions directly from the picked class's clsno and subno, without changing the filters.
     */
    private void onTeacherClassPicked(DialogInterface dialog, int which, @NonNull JSONObject item) {
        this.provisionRoom(item.optString("clsno"), item.optString("subno"));
    }

    /**
     * Includes the "all" entry, unlike the other class dialogs, so users can clear the class
     * filter.
     */
    private void showClassDialog() {
        if (this.myClasses.length() != 0) {
            StyledDialogBuilder
                    .with(this.context)
                    .setTitle("請選擇班級")
                    .setCancelable(false)
                    .setJsonChoices(this.myClasses, "name", (dialog, which, item) -> {
                                this.onClassPicked(dialog, which, item);
                            }
                    )
                    .showChoiceDialog();
        }
    }

    /**
     * Changes the room object in place and sends it as a JSON string under "chatRoomData". It is
     * the same object held in allRooms, so the clsno written here is what later class filtering
     * compares against.
     */
    private void openChatRoom(@NonNull JSONObject roomData, @NonNull View anchorView) {
        try {
            roomData.put("clsno", !StringUtil.isBlank(this.selectedClsno) ? this.selectedClsno : roomData.optString("_clsno"));
            roomData.put("selected_subno", this.selectedSubno);
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, e.toString());
        }

        Intent intent = new Intent(this.context, AppChatRoomActivity.class);
        intent.putExtra("chatRoomData", roomData.toString());
        this.startActivity(intent);
    }

    /**
     * Shows the server's error text unchanged under a generic error title.
     */
    private void showErrorDialog(String message) {
        StyledDialogBuilder
                .with(this.context)
                .setTitle(this.getString(R.string.error))
                .setMessageText(message)
                .show();
    }

    /**
     * isNull is true for both a missing key and JSON null, so either case returns "".
     */
    private static String extractName(@Nullable JSONObject object) {
        return object != null && !object.isNull("name") ? object.optString("name") : "";
    }

    /**
     * A blank primary value also falls back. Example: {"class_name":"301"} with keys "className"
     * and "class_name" returns "301", and when neither key exists the result is "".
     */
    private static String optStringWithFallback(@NonNull JSONObject object, @NonNull String primaryKey, @NonNull String fallbackKey) {
        String value = object.optString(primaryKey);
        return StringUtil.isBlank(value) ? object.optString(fallbackKey) : value;
    }
}
