/*
 * Entry screen for the lovemeal module. It checks the user's role, may offer a milk-card or
 * milk-registration shortcut, and lists the meal packs. onCreate builds the bar first, then calls
 * LovemealUtils.resolveRole and closes the screen when that returns false, so nothing is loaded.
 * The right-hand button is chosen after that check, from hasLovemilkAccess, feature flag 3 and
 * getRole. load fetches the fd_pack rows and onSuccess2 fills the list. Tapping a pack hands it to
 * LovemealUtils.setMealPack before LovemealStatList opens.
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
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.RoleRepository;
import app.core2.StudentRepository;
import app.feature.FeatureFlags;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.lovemilk.LoveMilkParentLoginActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.RoleInfo;
import user.StudentInfo;
import user.UserInfo;

/**
 * 愛心餐模組首頁（模組代碼 app-lovemeal）：先以 LovemealUtils.resolveRole 判斷身分，再列出餐食方案；
 * 點選方案看其領餐統計（LovemealStatList，extra pack_uuid）。
 */
public class LovemealMainActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private RecyclerAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_list);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("愛心餐");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        // finish() does not stop onCreate, so the return right after it keeps the list and the
        // request from being set up for a user without access.
        if (!LovemealUtils.resolveRole(this)) {
            Toast.makeText(this, "您沒有使用愛心餐的權限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 牛奶券：有 lovemilk 權限（LovemealUtils.hasLovemilkAccess）的學生、家長開啟其牛奶卡
        if (LovemealUtils.hasLovemilkAccess()) {
            // Three outcomes: a user with milk access gets 牛奶券; otherwise a par role with flag 3
            // enabled gets 愛喝鮮奶; anyone else gets no right-hand button.
            navigationBar.setRightView(NavigationBar.createTextButton(this, "牛奶券", null, null, v -> openMilkCard()));
        } else if (FeatureFlags.isEnabled(3) && "par".equals(LovemealUtils.getRole())) {
            // 尚無牛奶券的家長：愛喝鮮奶註冊（已登入，由其中新增綁定）
            navigationBar.setRightView(NavigationBar.createTextButton(this, "愛喝鮮奶", null, null, v ->
                    startActivity(new Intent(this, LoveMilkParentLoginActivity.class).putExtra("isLogin", true))));
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_campus_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        load();
    }

    /**
     * Sends an empty params object to the fd_pack resource. The reply comes back under the name
     * getMealPacks.
     */
    private void load() {
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getMealPacks", session.getTargetUrlBase(), "web-lovemeal/res/oauth_data/gen/fd_pack",
                new JSONObject(), session.getAccessToken(), 0);
    }

    /** 目前身分的學生（家長為其子女）的牛奶卡（LovemealMilkCardDetailActivity，extra stdInfo） */
    private void openMilkCard() {
        // The current user is matched to a role by user id. The first match wins, and no match
        // leaves role null.
        UserInfo user = AccountManager.getInstance(this).getCurrentUser();
        RoleInfo role = RoleRepository.getInstance().getRoles().stream()
                .filter(r -> r.getUserId().equals(user.getUserId())).findFirst().orElse(null);
        // For a par user the student is the child id held in AppGlobals; for anyone else it is the
        // role's own student id. A null role skips the lookup entirely.
        StudentInfo student = role == null ? null : StudentRepository.getInstance().getStudent(
                "par".equals(user.getRole()) ? AppGlobals.getInstance().getChildId() : role.getStdId());
        // When no student is found, tapping the button does nothing and no message is shown.
        if (student == null) return;
        // The fields are packed into one JSON object and passed as a string extra, so key
        // spellings such as setatno must stay exactly as written.
        JSONObject stdInfo = new JSONObject();
        try {
            stdInfo.put("stdid", student.getStdId());
            stdInfo.put("stdname", student.getName());
            stdInfo.put("setatno", student.getSeatNo());
            // The class name comes from the student's own JSON, and optString gives an empty
            // string when it has no classname.
            stdInfo.put("className", student.toJson().optString("classname"));
            stdInfo.put("schname", user.getSchoolName());
            stdInfo.put("cardEntityUuid", student.getUuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, LovemealMilkCardDetailActivity.class);
        intent.putExtra("stdInfo", stdInfo.toString());
        startActivity(intent);
    }

    /**
     * Each pack row shows its name and its display start and end dates. The shared row layout's
     * status field is always set to empty.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("pack_name"));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s ~ %s",
                item.optString("bgndate_display"), item.optString("enddate_display")));
        ((TextView) holder.getView(R.id.statusText)).setText("");
        holder.itemView.setOnClickListener(v -> {
            // The whole tapped pack object is handed to LovemealUtils before the launch. Only its
            // uuid travels in the intent.
            LovemealUtils.setMealPack(item);
            Intent intent = new Intent(this, LovemealStatList.class);
            intent.putExtra("pack_uuid", item.optString("uuid"));
            startActivity(intent);
        });
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getMealPacks".equals(apiName)) {
            adapter.setData(result);
            // The empty message shows only when no packs come back.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // The text after the first colon is shown in a short toast. The unknown-error string is
        // used when nothing better is available.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
