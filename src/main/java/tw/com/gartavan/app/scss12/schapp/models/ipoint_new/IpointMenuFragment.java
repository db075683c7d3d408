/*
 * Builds the menu as JSON rows of title and target and sends a tap through open, which picks the
 * screen for that target. Most targets start at once and then finish the host. gift keeps its
 * intent in pendingIntent and starts it from the ApiCallback methods after the valid-point query
 * answers, whether it succeeds or fails. open_point shows a dialog instead and leaves the host
 * open. The host comes from the two-argument constructor, or from onAttach when that gave null.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core2.AccountManager;
import app.core.AppGlobals;
import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointReasonActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The ipoint side menu shown in the screens' menulist slot: the activity list, announcements,
 * my points, point records, rewards and the open-point tips; the reasons, settings, copy and create
 * entries only for activity admins. Every entry opens its screen with the current activity JSON
 * (IpointCommon.getActivityInfo()) as extra data, and the hosting screen closes. Rewards open with the user's valid points (myPoint) asked first;
 * an exchange helper also gets 兌換管理 (classes → students → rewards on a student's behalf).
 */
public class IpointMenuFragment extends Fragment implements ApiCallback {

    /**
     * Context for the adapter and the intents, finished after most taps; it is null until onAttach
     * when the no-argument constructor was used.
     */
    private Activity host;
    /**
     * A fragment that the system recreates through the no-argument constructor gets the shared
     * AppGlobals instance here.
     */
    private final AppGlobals session;
    /**
     * Holds the gift intent between sending getValidPoint and its reply; only the gift path sets
     * it.
     */
    private Intent pendingIntent;

    public IpointMenuFragment() {
        this(null, AppGlobals.getInstance());
    }

    public IpointMenuFragment(Activity host, AppGlobals session) {
        this.host = host;
        this.session = session;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host passed to the constructor is kept; otherwise the attaching activity becomes the
        // host.
        if (host == null) host = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_menu, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // host is set by now, since onAttach runs before onCreateView.
        RecyclerAdapter adapter = new RecyclerAdapter(host, R.layout.item_ipoint_menu, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(host));
        recyclerView.setAdapter(adapter);
        // Built once per view, so the role-based entries reflect IpointCommon at that moment.
        adapter.setData(buildItems());
        return view;
    }

    private JSONArray buildItems() {
        JSONArray items = new JSONArray();
        try {
            items.put(new JSONObject().put("title", "活動列表").put("target", "list"));
            items.put(new JSONObject().put("title", "活動公告").put("target", "announce"));
            items.put(new JSONObject().put("title", "我的點數").put("target", "point"));
            items.put(new JSONObject().put("title", "點數紀錄").put("target", "record"));
            items.put(new JSONObject().put("title", "兌換獎勵").put("target", "gift"));
            if (IpointCommon.isApplyHelper()) {
                items.put(new JSONObject().put("title", "兌換管理").put("target", "help_exchange"));
            }
            // Of the four manager targets, all but reason open IpointCreateActivity, each with
            // different extras.
            if (IpointCommon.isManage()) {
                items.put(new JSONObject().put("title", "事由管理").put("target", "reason"));
                items.put(new JSONObject().put("title", "活動設定").put("target", "setting"));
                items.put(new JSONObject().put("title", "複製活動").put("target", "copy"));
                items.put(new JSONObject().put("title", "建立活動").put("target", "create"));
            }
            items.put(new JSONObject().put("title", "OpenPoint").put("target", "open_point"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        holder.itemView.setOnClickListener(v -> open(item.optString("target")));
    }

    private void open(String target) {
        Intent intent = new Intent();
        // Unknown targets, list among them, fall to the default and open the activity list.
        switch (target) {
            case "announce":
                intent.setClass(host, IpointAnnActivity.class);
                intent.putExtra("function", "announce");
                break;
            case "point":
                intent.setClass(host, IpointPointMgtActivity.class);
                break;
            case "record":
                intent.setClass(host, IpointRecordActivity.class);
                intent.putExtra("function", "record");
                break;
            case "gift":
                intent.setClass(host, IpointAwdActivity.class);
                intent.putExtra("function", "gift");
                // Uses the idno from IpointCommon.currentUser when it has one, otherwise the
                // signed-in user's; the valid-point query makes the same choice.
                intent.putExtra("permit_idno", IpointCommon.currentUser.optString("idno", AccountManager.getInstance(host).getCurrentUser().getIdno()));
                break;
            case "help_exchange":
                intent.setClass(host, IpointClassListActivity.class);
                intent.putExtra("isHelpExchange", true);
                break;
            case "reason":
                intent.setClass(host, IpointReasonActivity.class);
                break;
            case "setting":
                intent.setClass(host, IpointCreateActivity.class);
                intent.putExtra("function", "setting");
                break;
            case "copy":
                intent.setClass(host, IpointCreateActivity.class);
                intent.putExtra("function", "create");
                // copy differs from create only by copy_activity_uuid, the current activity's
                // uuid.
                intent.putExtra("copy_activity_uuid", IpointCommon.getActivityInfo().optString("uuid"));
                break;
            case "create":
                intent.setClass(host, IpointCreateActivity.class);
                intent.putExtra("function", "create");
                break;
            case "open_point":
                // Admins of the module go on to the open-point management; others see the tips.
                if (IpointCommon.initAuthRole()) {
                    IpointCommon.showOpenPointDialog(host, true);
                } else {
                    IpointCommon.showOpenPointTips(host);
                }
                // Returns before the data extra and the finish below, so the host stays open
                // behind the dialog.
                return;
            default:
                intent.setClass(host, IpointListActivity.class);
                break;
        }
        // Runs after the switch, so for users who are not sch it replaces the
        // IpointPointMgtActivity chosen for point.
        if (("point".equals(target) || "record".equals(target))
                && !"sch".equals(AccountManager.getInstance(host).getCurrentUser().getRole())) {
            // A student or parent has no point management: both open their own records, as the list does.
            intent.setClass(host, IpointRecordActivity.class);
            intent.putExtra("function", "record");
            intent.putExtra("permit_idno", AccountManager.getInstance(host).getCurrentUser().getIdno());
        }
        // Every target that reaches here carries the current activity as data, list and create
        // included.
        intent.putExtra("data", IpointCommon.getActivityInfo().toString());
        if ("gift".equals(target)) {
            pendingIntent = intent;
            // The host is finished only once the reply arrives, in onSuccess2 or onFailure.
            requestValidPoint(IpointCommon.currentUser.optString("idno", AccountManager.getInstance(host).getCurrentUser().getIdno()));
            return;
        }
        startActivity(intent);
        // The host is finished unless the list is opened from the list itself. Tapping 活動列表 in
        // IpointListActivity starts a new list on top and keeps the old one.
        if (!(host instanceof IpointListActivity) || !"list".equals(target)) host.finish();
    }

    private void requestValidPoint(String idno) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getRecord");
            // Asks record/select for this activity and person with get_valid_point 1; the reply's
            // extra carries the sums used in onSuccess2.
            postData.put("activity_uuid", IpointCommon.getActivityInfo().optString("uuid"));
            postData.put("permit_idno", idno);
            postData.put("get_valid_point", "1");
            new ApiRequest3(this).request("getValidPoint", session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/record/select", postData, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) {
        // Only getValidPoint is handled, the one request this fragment sends. With sum 120,
        // sum_used 30 and bid_used 20, myPoint is 70; optInt gives 0 for a missing field.
        if ("getValidPoint".equals(apiName)) {
            // Valid points: sum less the used and bid points.
            pendingIntent.putExtra("myPoint", extra.optInt("sum") - extra.optInt("sum_used") - extra.optInt("bid_used"));
            startActivity(pendingIntent);
            host.finish();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // On failure the rewards screen still opens, only without myPoint.
        startActivity(pendingIntent);
        host.finish();
    }
}
