package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.codec.ParamCodec;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 本學期的獎學金列表（gen/award/getawards）。點選後以 AwardmgtHelper 交給明細畫面，
 * 報名截止日（date2）已過的標為 isExpired。
 */
public class ScholarshipListFragment extends Fragment implements ApiCallback {
    private final String tag = "ScholarshipListFragment";
    private RecyclerAdapter adapter;
    private TextView emptyText;

    public static ScholarshipListFragment newInstance() {
        return new ScholarshipListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_awardmgt_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        emptyText = view.findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(requireContext(), R.layout.item_awardmgt_list_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        load();
        return view;
    }

    private void load() {
        UserInfo user = AccountManager.getInstance(requireContext()).getCurrentUser();
        AppGlobals session = AppGlobals.getInstance();
        JSONObject operator = new JSONObject();
        try {
            operator.put("seyearsem", user.getCurrentSemester());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "web-awardmgt/res/oauth_data/gen/award/getawards?operator=_b_" + ParamCodec.encode(operator.toString());
        new ApiRequest3(this).request("getScholarshipList", session.getTargetUrlBase(), url, new JSONObject(),
                session.getPushToken(), "ScholarshipList", 0);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name_display"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("date_display"));
        ((TextView) holder.getView(R.id.statusText)).setText(item.optString("apply_display"));
        holder.itemView.setOnClickListener(v -> openDetail(item));
    }

    private void openDetail(JSONObject item) {
        String endDate = item.optString("date2");
        try {
            item.put("isExpired", !endDate.isEmpty() && endDate.compareTo(DateTools.currentTimestamp(8)) < 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AwardmgtHelper.setSelectedItem(item);
        startActivity(new Intent(requireContext(), AwardmgtDetailActivity.class));
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.info(tag, "ApiName = " + apiName + " result = " + result);
        if ("getScholarshipList".equals(apiName) && isAdded()) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        AppLog.info(tag, "ApiName = " + apiName + " result = " + result);
        if (isAdded()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }
}
