/*
 * Lists the people of one managed group and leads to their records or to adding a person. The
 * group code comes from the "type" extra; for volunteers the volunteer groups (solsrgp) are also
 * fetched once so they can be passed along. The people list is requested on every resume, so
 * additions show up when the user returns. A row tap copies the row's fields into extras for the
 * record screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The people of one group on GuardManageActivity (extra "type": "sol" 常客, "vol" 志工, "req" 外聘教師),
 * from manage/select (getManageList). A person opens GuardManageRecord with the row's fields as extras;
 * 常客 and 志工 can be added with GuardManageAdd. Volunteer groups (solsrgp) go to both screens.
 */
public class GuardManageList extends BaseActivity implements ApiCallback {
    private AppGlobals session;
    /**
     * Stays empty when no "type" extra is given, which makes the title just "名單" and hides the add
     * button.
     */
    private String type = "";
    /**
     * Remains an empty array for groups other than volunteers, so the other screens then receive
     * "[]".
     */
    private JSONArray groupArray = new JSONArray();
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_manage_list);
        session = AppGlobals.getInstance();
        if (getIntent().hasExtra("type")) {
            type = getIntent().getStringExtra("type");
        }
        setupNavigationBar();
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_guard_manage_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Only volunteers use groups, so only they trigger the extra request.
        if (type.equals("vol")) {
            loadGroups();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list after GuardManageAdd or
        // GuardManageRecord closes.
        load();
    }

    private String getTypeName() {
        switch (type) {
            case "sol":
                return "常客";
            case "vol":
                return "志工";
            case "req":
                return "外聘教師";
            default:
                return "";
        }
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        // Only 常客 and 志工 are added here; 外聘教師 come from the school's records.
        if (type.equals("sol") || type.equals("vol")) {
            float textSize = getResources().getDimension(R.dimen.text_size_title);
            navigationBar.setRightView(NavigationBar.createTextButton(this, "新增", textSize, Color.WHITE, v -> openAdd()),
                    getResources().getDimension(R.dimen.margin_plus_half));
        }
        navigationBar.setTitle(getTypeName() + "名單");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        // The commit may lose state if it runs after the activity state is saved, rather than
        // throwing.
        ft.commitAllowingStateLoss();
    }

    private void openAdd() {
        Intent intent = new Intent(this, GuardManageAdd.class);
        intent.putExtra("type", type);
        // Passed as a JSON string; the add screen gets an empty array until the group response has
        // arrived.
        intent.putExtra("solsrgp", groupArray.toString());
        startActivity(intent);
    }

    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getManageList");
            params.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getManageList", session.getTargetUrlBase(),
                "web-guard/service/oauth_data/manage/select", params, session.getAccessToken());
    }

    private void loadGroups() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getSolsrgp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getSolsrgp", session.getTargetUrlBase(),
                "web-guard/service/oauth_data/solsrgp/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        String limitEdate = item.optString("limit_edate");
        String phone = item.optString("phone");
        // The expiry part is shown only when limit_edate has at least eight characters; otherwise
        // it is blank.
        String limit = limitEdate.length() >= 8 ? "效期 " + DateTools.formatDate(limitEdate, "YYY/MM/dd") : "";
        ((TextView) holder.getView(R.id.nameText)).setText(item.optString("teaname"));
        ((TextView) holder.getView(R.id.subText)).setText((phone + "  " + limit).trim());
        holder.itemView.setOnClickListener(v -> openRecord(item));
    }

    // GuardManageRecord needs type, phone and limit_edate non-null, and solsrgp as a JSON array for 志工.
    private void openRecord(JSONObject item) {
        Intent intent = new Intent(this, GuardManageRecord.class);
        intent.putExtra("type", type);
        // optInt gives 0 when the row lacks the id, since each group carries only one of solbasid
        // and reqoutid.
        intent.putExtra("solbasid", item.optInt("solbasid"));
        intent.putExtra("reqoutid", item.optInt("reqoutid"));
        intent.putExtra("picture", item.optString("picture"));
        intent.putExtra("teaname", item.optString("teaname"));
        intent.putExtra("idno", item.optString("idno"));
        intent.putExtra("group", item.optString("group"));
        intent.putExtra("phone", item.optString("phone"));
        intent.putExtra("limit_sdate", item.optString("limit_sdate"));
        intent.putExtra("limit_edate", item.optString("limit_edate"));
        intent.putExtra("con_user", item.optString("con_user"));
        intent.putExtra("con_time", item.optString("con_time"));
        intent.putExtra("solsrgp", groupArray.toString());
        startActivity(intent);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        switch (apiName) {
            case "getManageList":
                adapter.setData(result);
                emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
                break;
            case "getSolsrgp":
                // Kept for later screens only; the list itself is not redrawn.
                groupArray = result;
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown; a message with no colon is shown whole.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
