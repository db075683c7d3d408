/*
 * Shows the care list for one meal pack: the students flagged for care, each with a count of
 * uncollected meals. onCreate takes pack_uuid from the intent, sets up the bar and list, and calls
 * load. load asks for the pack's fd_stdpak rows, filtered by an is_care operator carried in the
 * query string. The reply lands in onSuccess2, which fills the adapter. Tapping a row opens
 * LovemealStdDetail for that student, passing the pack, the row's fd_stdpak_uuid and an
 * fd_year_month value from DateTools.currentTimestamp(6).
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 愛心餐方案（extra pack_uuid）的關懷名單：需關懷的學生與其未領餐次數。點選看該生本月領餐紀錄。
 */
public class LovemealCareList extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Read from the launching intent. It is used both in the request path and as an extra for the
     * detail screen. A missing extra is null, which string concatenation turns into the text null
     * in the path.
     */
    private String packUuid;
    private RecyclerAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_list);
        packUuid = getIntent().getStringExtra("pack_uuid");

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        // The bar uses the same add-or-replace step as the other lovemeal screens, so a restored
        // fragment in the container is swapped rather than stacked.
        navigationBar.setTitle("關懷名單");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_campus_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        load();
    }

    private void load() {
        JSONObject operator = new JSONObject();
        try {
            // This operator object is turned into a JSON string and encoded with ParamCodec. It is
            // then appended as the operator query parameter.
            operator.put("is_care", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        String path = "web-lovemeal/res/oauth_data/gen/fd_stdpak/pack_uuid/" + packUuid
                + "?operator=" + ParamCodec.encode(operator.toString());
        // Everything the server needs is in the path and query, so an empty JSONObject is sent as
        // params. The reply comes back under the name getCareList.
        new ApiRequest3(this).request("getCareList", session.getTargetUrlBase(), path, new JSONObject(),
                session.getAccessToken(), 0);
    }

    /**
     * The title joins class and name with a space. The status reads care_count and shows 0 when
     * the key is missing; for example, care_count 3 gives 未領餐 3 次.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s %s",
                item.optString("std_class"), item.optString("stdname")));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("schname"));
        ((TextView) holder.getView(R.id.statusText)).setText(String.format("未領餐 %s 次", item.optString("care_count", "0")));
        // Each listener captures its own row's item, so every row opens the detail for its own
        // student.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, LovemealStdDetail.class);
            intent.putExtra("pack_uuid", packUuid);
            intent.putExtra("fd_stdpak_uuid", item.optString("fd_stdpak_uuid"));
            // This value is computed when the row is tapped, not when the list was loaded.
            intent.putExtra("fd_year_month", DateTools.currentTimestamp(6));
            startActivity(intent);
        });
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getCareList".equals(apiName)) {
            adapter.setData(result);
            // The empty message is visible only when the returned array has no rows.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Same fallback as the other screens: the unknown-error string is used when result is null
        // or has no message key.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown. A message without a colon is shown whole.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
