package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.content.Intent;
import android.graphics.Color;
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
import app.listener.ApiCallback;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 導師班上學生的獎學金申請情形（gen/apply/getapplys，全部）。點選後以唯讀方式開啟該獎學金明細。
 */
public class ApplicationSituationFragment extends Fragment implements ApiCallback {
    private final String tag = "ApplicationSituationFragment";
    private RecyclerAdapter adapter;
    private TextView emptyText;

    public static ApplicationSituationFragment newInstance() {
        return new ApplicationSituationFragment();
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
            operator.put("is_get_all", "1");
            operator.put("selcls", user.getSelectedClass());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "web-awardmgt/res/oauth_data/gen/apply/getapplys?operator=_b_" + ParamCodec.encode(operator.toString());
        new ApiRequest3(this).request("getApplyList", session.getTargetUrlBase(), url, new JSONObject(),
                session.getPushToken(), "ApplyList", 0);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name_display"));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s %s號 %s",
                item.optString("classname_display2"), item.optString("no"), item.optString("name")));
        TextView statusText = holder.getView(R.id.statusText);
        String status = item.optString("status_display");
        statusText.setText(status);
        statusText.setTextColor(Color.parseColor(AwardmgtHelper.getStatusStyle(status).optString("textColor")));
        holder.itemView.setOnClickListener(v -> openDetail(item));
    }

    private void openDetail(JSONObject item) {
        AwardmgtHelper.setSelectedItem(item);
        Intent intent = new Intent(requireContext(), AwardmgtDetailActivity.class);
        intent.putExtra("requestCode", "isRead");
        startActivity(intent);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.info(tag, "ApiName = " + apiName + " result = " + result);
        if ("getApplyList".equals(apiName) && isAdded()) {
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
