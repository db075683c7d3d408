/*
 * Base class for the scholarship lists: a subclass supplies the apiName, the path under gen/, the
 * operator fields and row binding, and this class does the rest. onCreateView inflates the shared
 * layout, wires a RecyclerAdapter to the subclass's bindRow and calls load, so every new view
 * sends a fresh request. onSuccess2 fills the adapter only for this fragment's apiName and only
 * while it is attached. A failure only shows emptyText.
 */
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
 * 獎學金模組的清單頁：以 operator 查詢 gen/ 下的一個路徑，結果填入清單，沒有資料時顯示 emptyText。
 */
public abstract class AwardmgtListFragment extends Fragment implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private RecyclerAdapter adapter;
    private TextView emptyText;

    /** 回傳到 onSuccess2 的 apiName，例如 "getScholarshipList"。 */
    protected abstract String getApiName();

    /** gen/ 之後的路徑，例如 "award/getawards"。 */
    protected abstract String getPath();

    /**
     * Adds the query fields for the current user; if a JSONException occurs it is logged, and the
     * request still goes out with whatever fields were already put.
     */
    protected abstract void putOperator(JSONObject operator, UserInfo user) throws JSONException;

    protected abstract void bindRow(ItemHolder holder, JSONObject item, int position);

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
            putOperator(operator, user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For path "award/getawards" the URL is
        // web-awardmgt/res/oauth_data/gen/award/getawards?operator=_b_ followed by the encoded
        // operator JSON.
        String url = "web-awardmgt/res/oauth_data/gen/" + getPath() + "?operator=_b_" + ParamCodec.encode(operator.toString());
        // The callback key is the apiName with a leading "get" removed, so "getScholarshipList"
        // gives "ScholarshipList".
        new ApiRequest3(this).request(getApiName(), session.getTargetUrlBase(), url, new JSONObject(),
                session.getAccessToken(), getApiName().replaceFirst("^get", ""), 0);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.info(tag, "ApiName = " + apiName + " result = " + result);
        // isAdded skips replies that arrive after the fragment has left its activity, and replies
        // for any other apiName are ignored.
        if (getApiName().equals(apiName) && isAdded()) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        AppLog.info(tag, "ApiName = " + apiName + " result = " + result);
        // Rows already in the adapter stay; only emptyText is made visible.
        if (isAdded()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }
}
