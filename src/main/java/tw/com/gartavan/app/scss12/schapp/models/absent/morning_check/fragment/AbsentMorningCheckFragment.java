/*
 * Fragment showing today's morning check in one of two modes, chosen by the viewType argument.
 * onCreateView reads the arguments, sets the title and calls load(). load() asks the server for
 * rows of the current mode, and onSuccess2 puts them into the adapter. In class mode, tapping a
 * row switches the shared viewType and classId fields to that class's student list and loads
 * again.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent.morning_check.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Today's morning check (晨間關懷) inside AbsentMainActivity. Arguments: viewType "ClassList"
 * (absence admin: every class with its count of students not yet arrived) or "StudentList"
 * (tutor: the students of classId not yet arrived and whether a parent was reached), and className,
 * teaName, classId. A class row in the class list drills down to its students. Data comes from
 * stdattend/select (method getMorningCheck).
 */
public class AbsentMorningCheckFragment extends Fragment implements ApiCallback {

    /**
     * Fixed log tag used in onSuccess2.
     */
    private final String tag = "AbsentMorningCheck";
    private AppGlobals session;
    /**
     * Starts from the arguments and is changed to "StudentList" by a class-row tap. Nothing in the
     * fragment sets it back to "ClassList"; only recreating the view rereads the argument.
     */
    private String viewType;
    private String classId;
    private TextView titleText;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    /**
     * Returns a fragment without arguments. Callers set them afterwards; with none, onCreateView
     * falls back to student mode and an empty classId.
     */
    public static AbsentMorningCheckFragment newInstance() {
        return new AbsentMorningCheckFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_absent_morning_check, container, false);
        session = AppGlobals.getInstance();
        // A null arguments bundle is replaced by an empty one, so every getString below returns
        // its default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        viewType = args.getString("viewType", "StudentList");
        classId = args.getString("classId", "");
        titleText = view.findViewById(R.id.titleText);
        emptyText = view.findViewById(R.id.emptyText);
        titleText.setText("ClassList".equals(viewType) ? "全校晨間關懷"
                : args.getString("className", "") + " " + args.getString("teaName", ""));
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(requireContext(), R.layout.item_absent_morning_check, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // load() runs on every view creation, so returning to this fragment refetches the data.
        load();
        return view;
    }

    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getMorningCheck");
            // The date is computed at each call, so a reload after midnight asks for the new day.
            params.put("date", new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date()));
            params.put("type", viewType);
            // clsno is sent only when a class is known. The class-mode request carries no class
            // filter.
            if (!classId.isEmpty()) params.put("clsno", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getMorningCheck", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stdattend/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        TextView nameText = holder.getView(R.id.nameText);
        TextView stateText = holder.getView(R.id.stateText);
        if ("ClassList".equals(viewType)) {
            nameText.setText(item.optString("clsname"));
            stateText.setText("未到 " + item.optInt("absent_count") + " 人");
            // The drill-down reuses this fragment. It changes mode and class, retitles with the
            // class name and fetches again.
            holder.itemView.setOnClickListener(v -> {
                viewType = "StudentList";
                classId = item.optString("clsno");
                titleText.setText(item.optString("clsname"));
                load();
            });
        } else {
            nameText.setText(item.optString("no") + " " + item.optString("name"));
            // par_record "1" means a parent was reached; any other value reads as not yet
            // contacted.
            stateText.setText("1".equals(item.optString("par_record")) ? "已聯繫家長" : "尚未聯繫");
            // Clears a listener a recycled class-row holder may still carry.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getMorningCheck".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // The reply can arrive after the fragment is detached. getString would then throw, so the
        // toast is skipped.
        if (getContext() == null) return;
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the part after the first colon is shown; without a colon the whole message is kept.
        Toast.makeText(getContext(), message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
