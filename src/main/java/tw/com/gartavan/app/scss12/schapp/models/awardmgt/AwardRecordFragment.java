package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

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

import java.text.NumberFormat;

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
 * 導師班上每位學生的獲獎紀錄（gen/stat/getstats）：獲獎次數與總金額。
 */
public class AwardRecordFragment extends Fragment implements ApiCallback {
    private final String tag = "AwardRecordFragment";
    private RecyclerAdapter adapter;
    private TextView emptyText;

    public static AwardRecordFragment newInstance() {
        return new AwardRecordFragment();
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
            operator.put("selcls", user.getClassUuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "web-awardmgt/res/oauth_data/gen/stat/getstats?operator=_b_" + ParamCodec.encode(operator.toString());
        new ApiRequest3(this).request("getAwardRecordList", session.getTargetUrlBase(), url, new JSONObject(),
                session.getPushToken(), "AwardRecordList", 0);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s %s號 %s",
                item.optString("classname_display2"), item.optString("no").trim().replaceAll("^0+", ""),
                item.optString("name")));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("獲獎 %s 次",
                item.optString("count", "0").replace("次", "")));
        String total = item.optString("tot", "0");
        try {
            total = NumberFormat.getNumberInstance().format(Long.parseLong(total));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ((TextView) holder.getView(R.id.statusText)).setText("$" + total);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.info(tag, "ApiName = " + apiName + " result = " + result);
        if ("getAwardRecordList".equals(apiName) && isAdded()) {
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
