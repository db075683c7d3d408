/*
 * Manages the class list for one chosen school-year semester: loads the recent semester options,
 * selects the first, and lists that semester's classes sorted by class id. The selected option's
 * key "k" is split into year and semester for both the list request and deletes, so selectedYear
 * is shared state that must be set before either runs. The add button, the edit dialog callback,
 * the delete outcome and the year picker all end by calling fetchClassList, so the list is
 * reloaded from the server rather than patched in place. Network callbacks update views only
 * through runOnUiThread and stop once the fragment has no activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.classedit.ClassEditDialog;
import app.core.AppGlobals;
import app.hr.HumanResourceUtils;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HumanResourceClassFragment extends Fragment {

    /**
     * Set in onAttach, which Android runs before the view callbacks that style views and start
     * requests.
     */
    private Context context;
    private AppGlobals session;

    private LinearLayout layoutSelectYear;
    private LinearLayout btnAddClass;

    private AlleTextView tvSeyear;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    /**
     * Holds the year and semester options. Each entry has a key "k" and a label "v",
     * and the picker needs a non-empty array.
     */
    private JSONArray semesterOptions = new JSONArray();
    /**
     * Null until the semester list loads; fetchClassList does nothing while it is null.
     */
    private JSONObject selectedYear;

    public static HumanResourceClassFragment newInstance() {
        return new HumanResourceClassFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_human_resource_class, container, false);
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        bindClickListeners();
        setupRecyclerView();
        // Starts the semester request; the class list is fetched only after a semester is selected
        // from its result.
        loadClasses();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.session = AppGlobals.getInstance();
    }

    private void bindViews(View view) {
        layoutSelectYear = (LinearLayout) view.findViewById(R.id.layout_select_seyear);
        tvSeyear = (AlleTextView) view.findViewById(R.id.tv_seyear);
        btnAddClass = (LinearLayout) view.findViewById(R.id.btn_add_class);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        ViewStyler.with(context)
                .backgroundColor("#ffffff")
                .cornerRadius(5)
                .stroke(1, "#D9D9D9")
                .applyTo(layoutSelectYear);

        ViewStyler.with(context)
                .cornerRadius(5)
                .backgroundColors("#007BA1", "#005F7A")
                .applyTo(btnAddClass);
    }

    private void bindClickListeners() {
        layoutSelectYear.setOnClickListener(this::showYearPicker);
        btnAddClass.setOnClickListener(this::showAddDialog);
    }

    private void setupRecyclerView() {
        // Reuses the auth row layout; bindItem shows the edit and delete icons and hides the arrow
        // to turn it into a class row.
        adapter = new RecyclerAdapter(
                context,
                R.layout.item_human_resource_auth,
                this::bindItem
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    private void loadClasses() {
        HumanResourceUtils.getLast6SeyearSesem(
                session,
                new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray json, JSONObject msg) {
                        // An empty result keeps the empty options and null selection, so the
                        // picker stays disabled and no class list is requested.
                        if (json.length() > 0) {
                            semesterOptions = json;
                            // The first returned option becomes the default selection.
                            selectedYear = json.optJSONObject(0);

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    tvSeyear.setText(selectedYear.optString("v"));
                                    // Fetched inside the UI-thread block, right after the label is
                                    // set, so the request always uses the just-stored selection.
                                    fetchClassList();
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // On failure the year label shows a load-failed message instead of a
                        // semester.
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(() ->
                                tvSeyear.setText("載入失敗")
                        );
                    }
                }
        );
    }

    private void fetchClassList() {
        if (selectedYear == null) {
            return;
        }

        // The key holds the school year (first three characters) followed by the semester
        String key = selectedYear.optString("k");

        // Keys shorter than four characters are ignored, since the split below needs a
        // three-character year and at least one semester character.
        if (key.length() < 4) {
            return;
        }

        // Example: key "1131" gives seyear "113" and sesem "1".
        String seyear = key.substring(0, 3);
        String sesem = key.substring(3);

        HumanResourceUtils.getBasclsList(
                session,
                seyear,
                sesem,
                new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray json, JSONObject msg) {
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(() -> {
                            // An empty or null response replaces the list with an empty array
                            // rather than leaving the previous semester's rows.
                            if (json == null || json.length() == 0) {
                                adapter.setData(new JSONArray());
                                return;
                            }

                            adapter.setData(sortByClassId(json));
                        });
                    }

                    @Override
                    public void onError(String msg) {
                        if (getActivity() == null) {
                            return;
                        }

                        // A failed request also clears the list, so stale rows from another
                        // semester never remain.
                        getActivity().runOnUiThread(() ->
                                adapter.setData(new JSONArray())
                        );
                    }
                }
        );
    }

    /**
     * Copies the JSON objects into a list, sorts them and writes them into a new array; non-object
     * entries are dropped.
     */
    private JSONArray sortByClassId(JSONArray source) {
        if (source == null) {
            return new JSONArray();
        }

        List<JSONObject> list = new ArrayList<>();

        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }

        // Compares classid ignoring case; a missing classid reads as an empty string and sorts
        // first. Collections.sort is stable, so equal ids keep their server order.
        Collections.sort(list, (a, b) -> {
            String classA = a.optString("classid");
            String classB = b.optString("classid");
            return classA.compareToIgnoreCase(classB);
        });

        JSONArray sorted = new JSONArray();

        for (JSONObject item : list) {
            sorted.put(item);
        }

        return sorted;
    }

    private void bindItem(
            ItemHolder holder,
            JSONObject item,
            int position
    ) {
        AlleTextView tvName = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView tvBadge = (AlleTextView) holder.getView(R.id.tv_badge);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);
        ImageView imgArrow = (ImageView) holder.getView(R.id.img_arrow);

        // Row title is the class id and class name joined by a space.
        tvName.setText(item.optString("classid") + " " + item.optString("classname"));

        String teaName = item.optString("teaname");

        // Both an empty value and the literal text "null" count as no teacher, shown as the
        // unassigned label.
        if (teaName.isEmpty() || "null".equals(teaName)) {
            teaName = "";
        }

        tvBadge.setVisibility(View.VISIBLE);
        tvBadge.setText(teaName.isEmpty() ? "尚未指派" : teaName);
        tvBadge.setTextColor(Color.parseColor("#333333"));
        // Clears background and padding on the badge so the teacher name shows as plain text, and
        // resets it on every bind for recycled rows.
        tvBadge.setBackground(null);
        tvBadge.setPadding(0, 0, 0, 0);

        imgEdit.setVisibility(View.VISIBLE);
        imgDelete.setVisibility(View.VISIBLE);
        imgArrow.setVisibility(View.GONE);

        // Each listener captures this row's JSON object, so edit and delete act on the tapped
        // class.
        imgEdit.setOnClickListener(v -> showEditDialog(item, v));
        imgDelete.setOnClickListener(v -> showDeleteConfirm(item, v));

        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(5)
                .applyTo(holder.itemView);

        // Margins are set only when the row's layout params support them; the values are raw
        // pixels.
        if (holder.itemView.getLayoutParams()
                instanceof ViewGroup.MarginLayoutParams) {

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();

            params.setMargins(20, 10, 20, 10);
            holder.itemView.setLayoutParams(params);
        }
    }

    private void showYearPicker(View view) {
        // No-op until options have loaded, since the picker needs a non-empty array.
        if (semesterOptions.length() == 0) {
            return;
        }

        StyledDialogBuilder.with(context)
                .setTitle("選擇學年學期")
                .setJsonChoices(
                        semesterOptions,
                        "v",
                        (dialog, which, obj) -> {
                            // The chosen option replaces the selection, then the label and list
                            // follow it.
                            selectedYear = obj;
                            tvSeyear.setText(obj.optString("v"));
                            fetchClassList();
                        }
                )
                .showChoiceDialog();
    }

    private void showAddDialog(View view) {
        // No row object is passed, so the dialog works on a new class; fetchClassList is handed
        // over as its callback to reload the list.
        new ClassEditDialog(
                context,
                this::fetchClassList
        ).show();
    }

    private void showEditDialog(
            JSONObject item,
            View view
    ) {
        // Passes the tapped row's object, with the same reload callback as the add dialog.
        new ClassEditDialog(
                context,
                item,
                this::fetchClassList
        ).show();
    }

    private void showDeleteConfirm(
            JSONObject item,
            View view
    ) {
        // Deletion runs only from the confirm button; cancel does nothing.
        StyledDialogBuilder.with(context)
                .setTitle("系統提示")
                .setMessageText("確定要刪除此班級嗎？")
                .setConfirmButton("確定", v -> deleteClass(item))
                .setCancelButton("取消", null)
                .show();
    }

    private void deleteClass(JSONObject item) {
        try {
            // Uses the current selection's key, so the delete targets the semester on screen; e.g.
            // "1131" sends seyear "113" and sesem "1".
            String key = selectedYear.optString("k");
            String seyear = key.substring(0, 3);
            String sesem = key.substring(3);

            JSONObject obj = new JSONObject();
            obj.put("uuid", item.optString("uuid"));
            obj.put("classid", item.optString("classid"));
            obj.put("seyear", seyear);
            obj.put("sesem", sesem);

            HumanResourceUtils.dropClass(
                    session,
                    obj,
                    new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray json, JSONObject msg) {
                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(
                                        context,
                                        "刪除成功",
                                        Toast.LENGTH_SHORT
                                ).show();

                                // Reloads after success so the removed class disappears from the
                                // server's current list.
                                fetchClassList();
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(
                                        context,
                                        msg,
                                        Toast.LENGTH_SHORT
                                ).show();

                                // Shows the server's error message, then reloads so the list
                                // matches the server whatever happened.
                                fetchClassList();
                            });
                        }
                    }
            );

        } catch (Exception e) {
            // Any exception while building or sending the request is logged, and the list is still
            // reloaded.
            e.printStackTrace();
            fetchClassList();
        }
    }
}
