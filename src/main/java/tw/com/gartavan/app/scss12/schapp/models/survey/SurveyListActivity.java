/*
 * Lists the user's questionnaires and opens the chosen one in the browser. onCreate reads an
 * optional survey_uuid extra, sets up the navigation bar and adapter, then requests the list once
 * through ApiRequest3. The reply comes to onSuccess2, which fills the adapter, toggles the empty
 * message and, when survey_uuid was given, opens the matching survey. Errors come to onFailure and
 * are shown as a short toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Questionnaires for the user (問卷調查), from web-survey123 survey/select. A push (extras survey_uuid,
 * fromMsg, action) opens that survey directly; a row opens the survey form in the browser.
 */
public class SurveyListActivity extends BaseActivity implements ApiCallback {
    /**
     * Log tag: the runtime class's simple name.
     */
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    private String surveyUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_list);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // Null when the screen is not opened from a push. It is cleared after the matching survey
        // opens, so that survey opens only once.
        surveyUuid = getIntent().getStringExtra("survey_uuid");
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        // The adapter calls bindRow with each row's JSON object when it binds that row.
        adapter = new RecyclerAdapter(this, R.layout.item_survey_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("問卷調查");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it when a fragment is already in the container,
        // so running this again never stacks two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getSurveyList");
            params.put("idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getSurveyList", session.getTargetUrlBase(),
                "web-survey123/service/oauth_data/survey/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("sdate") + " ~ " + item.optString("edate") + ("1".equals(item.optString("done")) ? " 已填答" : ""));
        holder.itemView.setOnClickListener(v -> openSurvey(item));
    }

    private void openSurvey(JSONObject item) {
        String url = item.optString("url");
        // Rows without a url do nothing when tapped.
        if (!url.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Only replies named getSurveyList are handled, and any other apiName is ignored.
        if ("getSurveyList".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
            // A push names one survey: open it once the list is in.
            for (int i = 0; surveyUuid != null && i < result.length(); i++) {
                if (surveyUuid.equals(result.getJSONObject(i).optString("uuid"))) {
                    openSurvey(result.getJSONObject(i));
                    surveyUuid = null;
                }
            }
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // A null result, or one without "message", falls back to the unknown-error string.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows only the text after the first colon. With no colon, indexOf returns -1 and the
        // substring starts at 0, so the whole message shows; "E1:busy" shows "busy".
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
