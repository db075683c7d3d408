/*
 * Shows one class's contact-book entries for one day and lets a parent sign that day. onCreate
 * works out the date and class number from the extras, then sends getHomeworkList, and also
 * getSign when the user's role is par. Every request goes through ApiRequest3 with this activity
 * as the callback, and onSuccess2 handles each reply by the name given to request. Signing takes
 * two round trips: after insertSign succeeds, getSign is read again, and a non-empty result turns
 * the sign label into a fixed 已簽名 text. The role string decides who gets the sign label (par) and
 * who gets row clicks and the settings button (sch).
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.Intent;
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
import app.core2.AccountManager;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * A class's contact-book entries of one day (電子聯絡簿): each subject's homework text and attachments,
 * from hmbook/select (getHomeworkList). Extras nowDate, classid or data (class JSON with clsno),
 * prog_name_en, clm2_teacher_public. A parent signs the day's book with 簽名 (hmrply/insert insertSign); a day
 * this parent signed shows 已簽名 (hmrply/select getSign).
 * filterByRole gives the module settings of text/select that apply to the user's role.
 */
public class HMBookListActivity extends BaseActivity implements ApiCallback {
    /**
     * Used as the log tag when onSuccess2 logs each reply.
     */
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * The day being shown, as yyyyMMdd text; the list request and both sign requests send it as
     * hmdate.
     */
    private String nowDate;
    /**
     * Class number sent as clsno. onCreate fills it from classid, then from data's clsno, then
     * from CameraEditDialog.getClsno.
     */
    private String classId;
    private TextView signText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hmbook_list);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        nowDate = getIntent().getStringExtra("nowDate");
        // Without a nowDate extra, today's date formatted as yyyyMMdd is used, so the screen opens
        // on the current day.
        if (nowDate == null || nowDate.isEmpty()) nowDate = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN).format(new java.util.Date());
        classId = getIntent().getStringExtra("classid");
        try {
            String data = getIntent().getStringExtra("data");
            // A data extra takes priority over classid when it holds clsno. Without clsno,
            // optString falls back to the classid value. A malformed data string is caught below
            // and leaves the classid value in place.
            if (data != null) classId = new JSONObject(data).optString("clsno", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Used only when neither extra gave a non-empty class number.
        if (classId == null || classId.isEmpty()) classId = dialog.CameraEditDialog.getClsno(this);
        signText = findViewById(R.id.signText);
        // Only role par sees the sign label, so only parents can start sign.
        signText.setVisibility("par".equals(userInfo.getRole()) ? View.VISIBLE : View.GONE);
        // This listener is removed once getSign reports an existing signature.
        signText.setOnClickListener(v -> sign());
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        // The adapter inflates item_hmbook_list for each row and calls bindRow with each
        // JSONObject of the array passed to setData.
        adapter = new RecyclerAdapter(this, R.layout.item_hmbook_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
        // getSign is requested only for parents, which matches when signText is visible.
        if ("par".equals(userInfo.getRole())) loadSign();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("電子聯絡簿");
        // The settings button appears only for a teacher (sch) whose class number matches what
        // CameraEditDialog.getClsno returns. For other classes the bar has only the back button.
        if ("sch".equals(userInfo.getRole()) && classId != null && classId.equals(dialog.CameraEditDialog.getClsno(this))) {
            navigationBar.setRightView(NavigationBar.createButton(this, R.drawable.icon_settings_w2, null, null,
                    -1, v -> startActivity(new Intent(this, HMBookTeaSettingActivity.class))));
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When the FragmentManager has restored a bar into modeltopLayout, for example after the
        // activity is recreated, the bar is replaced rather than a second one being added.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    /**
     * Requests the class's homework for nowDate. The reply, named getHomeworkList, fills the
     * adapter in onSuccess2.
     */
    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getHomeworkList");
            params.put("clsno", classId);
            params.put("hmdate", nowDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first argument comes back as apiName in onSuccess2 or onFailure, so it must match
        // the branch there.
        new ApiRequest3(this).request("getHomeworkList", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmbook/select", params, session.getAccessToken());
    }

    /**
     * Binds one subject row. The title is subname. The body is the content of the first sublist
     * entry, or the item's own text when sublist is missing or empty.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("subname"));
        JSONArray subList = item.optJSONArray("sublist");
        // For example, with sublist [{content:"p.12"},{content:"p.13"}] only "p.12" is shown.
        JSONObject sub = subList != null && subList.length() > 0 ? subList.optJSONObject(0) : null;
        ((TextView) holder.getView(R.id.subText)).setText(sub != null ? sub.optString("content") : item.optString("text"));
        // A teacher opens the lesson's entry to write or edit it.
        if ("sch".equals(userInfo.getRole())) {
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(this, HMBookLessonListActivity.class);
                // The whole row JSON is passed as a string for the lesson screen to parse.
                intent.putExtra("data", item.toString());
                startActivity(intent);
            });
        }

    }

    /**
     * Signs this class's day for the current user's idno. On success, onSuccess2 shows a toast and
     * reads the sign state again.
     */
    private void sign() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "insertSign");
            params.put("clsno", classId);
            params.put("hmdate", nowDate);
            params.put("idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("insertSign", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmrply/insert", params, session.getAccessToken());
    }

    /** Whether this parent signed this class's day: a signed day shows 已簽名 and takes no second sign. */
    private void loadSign() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getSign");
            params.put("clsno", classId);
            params.put("hmdate", nowDate);
            params.put("idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-empty result means a signature exists. An empty result leaves the label unchanged
        // and clickable.
        new ApiRequest3(this).request("getSign", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmrply/select", params, session.getAccessToken());
    }

    /** 刪除一筆託藥（DeleteClickListener 確認後呼叫） */
    public void deleteMedicine(String uuid) {
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On success, onSuccess2 shows a toast and reloads the homework list through load.
        new ApiRequest3(this).request("deleteMedicine", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmbook_medicine/delete", params, session.getAccessToken());
    }

    /**
     * The settings that apply to the user's role: text/select may hold per-role objects under the
     * role code (sch/par/std); without one the settings are shared and returned as they are.
     */
    public static JSONObject filterByRole(Context context, JSONObject settings) {
        // A null settings object gives an empty object, so callers can read it without a null
        // check.
        if (settings == null) return new JSONObject();
        String role = AccountManager.getInstance(context).getCurrentUser().getRole();
        // optJSONObject returns null when the role key is absent or holds a non-object, and in
        // both cases the whole settings object is returned. For example, with
        // {"par":{"a":1},"a":0}, role par gets {"a":1} and role std gets the whole object.
        JSONObject routed = settings.optJSONObject(role);
        return routed != null ? routed : settings;
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getHomeworkList".equals(apiName)) {
            // setData replaces the rows. An empty array shows emptyText instead of the list.
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        } else if ("insertSign".equals(apiName)) {
            Toast.makeText(this, "已簽名", Toast.LENGTH_SHORT).show();
            // Reading getSign again lets the label change only once the server returns a
            // signature.
            loadSign();
        } else if ("getSign".equals(apiName) && result.length() > 0) {
            signText.setText(R.string.hmbook_signed);
            // Removing both the listener and clickability stops a second insertSign for the same
            // day.
            signText.setOnClickListener(null);
            signText.setClickable(false);
        } else if ("deleteMedicine".equals(apiName)) {
            Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
            load();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // A null result, or one without message, falls back to the unknown-error string.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown: "E01:Not found" shows "Not found". With no
        // colon, indexOf gives -1 and substring(0) keeps the whole message.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
