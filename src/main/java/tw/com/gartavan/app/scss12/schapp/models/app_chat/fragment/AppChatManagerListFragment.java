/*
 * Lists the school's chat rooms grouped by class, so each row shows one class with its teacher and
 * the summed conflict count of its rooms, and can be filtered by grade and class pickers. Setting
 * up the view wires the pickers and the adapter. Each resume rebuilds the grade options, shows a
 * progress dialog and fetches the rooms; the success callback rebuilds the class summaries, the
 * class options and the shown list. The picker choices live in selectedGrade and selectedClass,
 * where an empty object means no filter. Tapping a row opens the room list screen only when
 * ChatUtils.hasConflictFlag() is true.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tg.AuthHelper;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatManagerRoomListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.ChatUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

public class AppChatManagerListFragment extends Fragment {

    private final String logTag = "AppChatManagerListFragment";

    private Context context;
    private Activity activity;
    private AppGlobals appGlobals;
    private UserInfo dataStore;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;

    private AlleTextView seYearOptionText;
    private AlleTextView classOptionText;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    // clsno -> {clsno, grade, classname, teaname, conflict_count, rooms:[], index}
    private Map classMap = new HashMap<String, JSONObject>();
    /**
     * Class summaries in the order their class number first appears in the response. These are the
     * same objects held as values in classMap, and buildClassOptions reads from this list.
     */
    private List allClasses = new ArrayList<JSONObject>();
    /**
     * Summaries that pass the current grade and class filters, handed to the adapter.
     * refreshClassList clears and refills this list on every call.
     */
    private List filteredClasses = new ArrayList<JSONObject>();

    /**
     * Picker entries of the form {name, value}. Each builder starts its array with a "顯示全部" entry
     * whose value is "all".
     */
    private JSONArray gradeOptions = new JSONArray();
    private JSONArray classOptions = new JSONArray();

    /**
     * An empty object means no grade filter, which refreshClassList checks through length() <= 0.
     * Otherwise it holds the picked option object, whose "value" is the grade code.
     */
    private JSONObject selectedGrade = new JSONObject();
    private JSONObject selectedClass = new JSONObject();

    public static AppChatManagerListFragment newInstance() {
        return new AppChatManagerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_chat_manager_list, container, false);
        AppLog.debug(logTag, "onCreateView");
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        AppLog.debug(logTag, "onViewCreated");
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag, "onResume");
        loadData();
    }

    private void initViews(View view) {
        seYearOptionText = view.findViewById(R.id.tv_seyear_option);
        classOptionText = view.findViewById(R.id.tv_class_option);
        recyclerView = view.findViewById(R.id.recyclerView);

        setClickListeners(view);
        setupRecyclerView();
    }

    private void loadData() {
        // Globals, user, inflater and a new progress dialog are created on each load rather than
        // once when the view is set up.
        appGlobals = AppGlobals.getInstance();
        inflater = LayoutInflater.from(context);
        dataStore = AccountManager.getInstance().getCurrentUser();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));

        // Grade options come from TeacherClassStore and not from the room response, so they can be
        // built before the request runs.
        buildGradeOptions();

        progressDialog.show();
        fetchRooms();
    }

    private void setClickListeners(View view) {
        view.findViewById(R.id.linear_seyear_option).setOnClickListener(this::onGradeOptionClick);
        view.findViewById(R.id.linear_class_option).setOnClickListener(this::onClassOptionClick);
    }

    private void setupRecyclerView() {
        // Every row is filled by bindClassItem with one class summary from filteredClasses.
        adapter = new RecyclerAdapter(context, R.layout.item_app_chat_manager_list, (holder, data, position) -> bindClassItem(holder, data, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    private void bindClassItem(ItemHolder holder, JSONObject classInfo, int position) {
        ConstraintLayout constraintBg = (ConstraintLayout) holder.getView(R.id.constraint_bg);
        AlleTextView tvClassName = (AlleTextView) holder.getView(R.id.tv_class_name);
        AlleTextView tvTeacherName = (AlleTextView) holder.getView(R.id.tv_teacher_name);
        AlleTextView tvConflictsCount = (AlleTextView) holder.getView(R.id.tv_conflicts_count);
        ImageView imgArrow = (ImageView) holder.getView(R.id.img_arrow);

        tvClassName.setText(classInfo.optString("classname"));
        tvTeacherName.setText(classInfo.optString("teaname"));

        // The badge is shown only for a positive count; for example a count of 3 displays "衝突3" on
        // a light orange rounded background, and 0 hides the badge.
        int conflictCount = classInfo.optInt("conflict_count", 0);
        if (conflictCount > 0) {
            tvConflictsCount.setVisibility(View.VISIBLE);
            tvConflictsCount.setText(String.format("衝突%d", conflictCount));
            ViewStyler.with(context)
                    .backgroundColor("#FFE7BF")
                    .padding(4f, 4f, 8f, 8f)
                    .cornerRadius(20f)
                    .applyTo(tvConflictsCount);
        } else {
            tvConflictsCount.setVisibility(View.GONE);
        }

        // The arrow is shown under the same flag that openRoomList checks, so rows without an
        // arrow do nothing when tapped.
        imgArrow.setVisibility(ChatUtils.hasConflictFlag() ? View.VISIBLE : View.GONE);

        constraintBg.setOnClickListener(view -> openRoomList(classInfo, view));
    }

    /**
     * The rooms are passed to the next screen as a JSON string, and "[]" is sent when the summary
     * has no rooms array.
     */
    private void openRoomList(JSONObject classInfo, View view) {
        if (!ChatUtils.hasConflictFlag()) {
            return;
        }

        Intent intent = new Intent(context, AppChatManagerRoomListActivity.class);
        intent.putExtra("clsno", classInfo.optString("clsno"));
        intent.putExtra("classname", classInfo.optString("classname"));
        intent.putExtra("conflict_count", classInfo.optInt("conflict_count"));
        JSONArray rooms = classInfo.optJSONArray("rooms");
        intent.putExtra("rooms", rooms == null ? "[]" : rooms.toString());
        startActivity(intent);
    }

    private void onGradeOptionClick(View view) {
        showOptionDialog("grade");
    }

    private void onClassOptionClick(View view) {
        showOptionDialog("class");
    }

    private void showOptionDialog(String tag) {
        // Any tag other than "grade" opens the class options.
        JSONArray options = tag.equals("grade") ? gradeOptions : classOptions;
        StyledDialogBuilder.with(context)
                .setTitle("請選擇")
                .setCancelable(Boolean.FALSE)
                .setJsonChoices(options, "name", (dialog, which, selectedOption) ->
                        onOptionSelected(tag, dialog, which, selectedOption))
                .showChoiceDialog();
    }

    private void onOptionSelected(String tag, DialogInterface dialog, int which, JSONObject selectedOption) {
        AppLog.debug(logTag, "tag = " + tag + ", selectedOption = " + selectedOption);
        String name = selectedOption.optString("name");
        String value = selectedOption.optString("value");
        // Picking the "all" entry resets the choice to an empty object, which refreshClassList
        // treats as no filter, and restores the placeholder label.
        boolean isAll = "all".equals(value);

        switch (tag) {
            case "grade":
                if (isAll) {
                    selectedGrade = new JSONObject();
                    seYearOptionText.setText("選擇年級");
                } else {
                    selectedGrade = selectedOption;
                    seYearOptionText.setText(name);
                }
                // Changing the grade always drops the class choice, and the class options are
                // rebuilt from the raw value; "all" makes buildClassOptions list every class.
                selectedClass = new JSONObject();
                classOptionText.setText("選擇班級");
                buildClassOptions(value);
                break;
            case "class":
                if (isAll) {
                    selectedClass = new JSONObject();
                    classOptionText.setText("選擇班級");
                } else {
                    selectedClass = selectedOption;
                    classOptionText.setText(name);
                }
                break;
        }

        // Runs after either picker, so the list reflects the new choice at once.
        refreshClassList();
    }

    /**
     * Rebuilds filteredClasses from classMap by applying the grade filter and then the exact class
     * number filter.
     */
    private void refreshClassList() {
        filteredClasses.clear();
        String grade = selectedGrade.optString("value", "");
        String cls = selectedClass.optString("value", "");
        boolean isAllGrade = selectedGrade.length() <= 0;
        boolean isAllClass = selectedClass.length() <= 0;
        for (Object entry : classMap.entrySet()) {
            Map.Entry<String, JSONObject> item = (Map.Entry<String, JSONObject>) entry;
            JSONObject classInfo = item.getValue();
            String clsno = classInfo.optString("clsno");
            // The grade test compares only the first character of clsno with the grade value; for
            // example clsno "301" has prefix "3" and passes when the picked grade value is "3". An
            // empty clsno gives an empty prefix.
            String gradePrefix = (clsno.length() > 0) ? clsno.substring(0, 1) : "";
            if (!isAllGrade && !gradePrefix.equals(grade)) continue;
            if (!isAllClass && !clsno.equals(cls)) continue;
            filteredClasses.add(classInfo);
        }

        // HashMap iteration order is unspecified, so sorting by the stored "index" puts the rows
        // back in the order their classes first appeared in the response.
        Collections.sort(filteredClasses, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Integer.compare(((JSONObject) o1).optInt("index"), ((JSONObject) o2).optInt("index"));
            }
        });
        AppLog.debug(logTag, "dataList = " + filteredClasses.toString());
        adapter.setData(filteredClasses);
    }

    /**
     * Grades whose name from AuthHelper is blank are left out. If an exception occurs,
     * gradeOptions keeps the entries added before it.
     */
    private void buildGradeOptions() {
        try {
            gradeOptions = new JSONArray();
            JSONObject allOption = new JSONObject();
            allOption.put("name", "顯示全部");
            allOption.put("value", "all");
            gradeOptions.put(allOption);

            List years = TeacherClassStore.getInstance().getDistinctGroups();
            for (Object yearObj : years) {
                String clsGradeCode = (String) yearObj;
                String gradeName = AuthHelper.getGradeName(clsGradeCode);
                if (!StringUtil.isBlank(gradeName)) {
                    JSONObject option = new JSONObject();
                    option.put("name", gradeName);
                    option.put("value", clsGradeCode);
                    gradeOptions.put(option);
                }
            }
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
    }

    /**
     * A blank or "all" code keeps every class; any other code keeps classes whose clsno starts
     * with it, so "3" keeps "301" and "312" but not "401".
     */
    private void buildClassOptions(String selectedGradeCode) {
        try {
            classOptions = new JSONArray();
            JSONObject allOption = new JSONObject();
            allOption.put("name", "顯示全部");
            allOption.put("value", "all");
            classOptions.put(allOption);

            boolean isFilteredByGrade = !"all".equals(selectedGradeCode) && !StringUtil.isBlank(selectedGradeCode);

            for (Object item : allClasses) {
                JSONObject classInfo = (JSONObject) item;
                String clsno = classInfo.optString("clsno");
                String classname = classInfo.optString("classname");

                if (isFilteredByGrade && !clsno.startsWith(selectedGradeCode)) {
                    continue;
                }

                JSONObject option = new JSONObject();
                option.put("name", classname);
                option.put("value", clsno);
                classOptions.put(option);
            }
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
    }

    private void fetchRooms() {
        String path = ChatUtils.buildChatUrl("room/r/by-school");
        // The token is read from the field set in loadData, so this request depends on loadData
        // running first.
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), path)
                .setAccessToken(appGlobals.getAccessToken())
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extraData) {
                        AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "getRoomsBySchool", extraData, results));
                        // The dialog is dismissed before the empty check. An empty or null result
                        // returns without clearing the collections, so the previous list stays on
                        // screen.
                        progressDialog.dismiss();
                        if (results == null || results.length() == 0) {
                            return;
                        }

                        // All three collections are cleared together so that no summaries from the
                        // previous load remain.
                        classMap.clear();
                        filteredClasses.clear();
                        allClasses.clear();
                        try {
                            List classnoList = new ArrayList();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.optJSONObject(i);
                                if (item == null) continue;
                                // Items without a class number are skipped because every grouping
                                // and filter step is keyed on clsno.
                                String clsno = ChatUtils.optFirstString(item, "clsno");
                                if (StringUtil.isBlank(clsno)) {
                                    continue;
                                }

                                String grade = ChatUtils.optFirstString(item, "grade");
                                // Without a grade field the first character of clsno is used, the
                                // same rule refreshClassList applies.
                                if (StringUtil.isBlank(grade)) {
                                    grade = clsno.substring(0, 1);
                                }
                                String classname = ChatUtils.optFirstString(item, "className", "class_name");
                                if (StringUtil.isBlank(classname)) {
                                    classname = clsno;
                                }
                                String teaname = ChatUtils.optFirstString(item, "teaName", "tea_name");
                                int conflictCount = ChatUtils.optFirstInt(item, "conflictCount", "conflict_count");

                                // One room entry per response item; is_sensitive is true exactly
                                // when its conflict count is positive.
                                JSONObject room = new JSONObject();
                                room.put("chatUuid", ChatUtils.optFirstString(item, "chatUuid", "chat_uuid"));
                                room.put("chatName", ChatUtils.optFirstString(item, "chatName", "chat_name"));
                                room.put("roomType", ChatUtils.optFirstString(item, "roomType", "room_type"));
                                room.put("clsno", clsno);
                                room.put("conflict_count", conflictCount);
                                room.put("is_sensitive", conflictCount > 0);

                                // The first item of a class number creates its summary, with index
                                // equal to the number of distinct classes seen so far (0, 1,
                                // 2...). Later items only add their room and their conflict count,
                                // so the class name and teacher name come from the first item. For
                                // example, rooms of "301" with counts 2 and 1 give one summary
                                // with two rooms and conflict_count 3.
                                JSONObject classInfo = (JSONObject) classMap.get(clsno);
                                if (classInfo == null) {
                                    classInfo = new JSONObject();
                                    classInfo.put("clsno", clsno);
                                    classInfo.put("grade", grade);
                                    classInfo.put("classname", classname);
                                    classInfo.put("teaname", teaname);
                                    classInfo.put("conflict_count", conflictCount);
                                    JSONArray rooms = new JSONArray();
                                    rooms.put(room);
                                    classInfo.put("rooms", rooms);
                                    classInfo.put("index", classnoList.size());
                                    classMap.put(clsno, classInfo);
                                    classnoList.add(clsno);
                                } else {
                                    JSONArray rooms = classInfo.getJSONArray("rooms");
                                    rooms.put(room);
                                    classInfo.put("conflict_count", classInfo.optInt("conflict_count") + conflictCount);
                                }
                            }

                            // Walking classnoList fills allClasses in first-seen order; the null
                            // check covers a key missing from classMap.
                            for (Object classnoObj : classnoList) {
                                String classno = (String) classnoObj;
                                JSONObject info = (JSONObject) classMap.get(classno);
                                if (info != null) {
                                    allClasses.add(info);
                                    filteredClasses.add(info);
                                }
                            }

                            // After a reload the class options and the list keep the chosen grade
                            // and class.
                            buildClassOptions(selectedGrade.optString("value", "all"));
                            // If any step above throws, the error is only logged and this refresh
                            // does not run, so the list is not redrawn with the partial data.
                            refreshClassList();
                        } catch (Exception e) {
                            AppLog.error(logTag, e.toString());
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The dialog is dismissed first so that an error never leaves the loading
                        // spinner open.
                        AppLog.debug(logTag, String.format("%s: result = %s", "getRoomsBySchool", errorMessage));
                        progressDialog.dismiss();
                        // getString needs the fragment to be attached, so the error dialog is
                        // skipped once the fragment has been removed.
                        if (!isAdded()) return;
                        StyledDialogBuilder.with(context).setTitle(getString(R.string.error)).setMessageText(errorMessage).show();
                    }
                });
    }
}
