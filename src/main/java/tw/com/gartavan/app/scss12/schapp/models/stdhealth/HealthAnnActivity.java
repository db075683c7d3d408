/*
 * Shows a numbered list of health announcements fetched from the backend. initialize() binds the
 * RecyclerView, builds the navigation bar and then sends the request while a loading dialog is
 * shown. The result comes back through UploadResultListener: onResultArray builds the list for the
 * "getLink" response, and onResult shows an error dialog. Both callbacks dismiss the loading
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.CameraEditDialog;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.health.HealthDataHelper;
import app.listener.UploadResultListener;
import app.ui.ViewStyler;
import base.BaseActivity;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 健康公告列表
 */
public class HealthAnnActivity extends BaseActivity implements UploadResultListener {

    /**
     * Log tag: the runtime class name without its package.
     */
    private final String simpleName = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);

    // 元件
    private ProgressDialog loadingDialog;
    /**
     * This view has no adapter until a "getLink" response arrives, so the list stays empty until
     * then.
     */
    private RecyclerView   annRecycler;

    // 工具
    private AppGlobals appConfig;
    private UserInfo   userSession;

    // ── 生命週期 ─────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_ann);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    // ── 初始化 ───────────────────────────────────────────────────

    private void initialize() {
        appConfig    = AppGlobals.getInstance();
        userSession  = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);

        bindViews();
        setupNavigationBar();
        // Runs last, so the recycler and the navigation bar already exist when the response is
        // handled.
        loadAnnouncements();
    }

    // ── 綁定元件 ─────────────────────────────────────────────────

    private void bindViews() {
        annRecycler = findViewById(R.id.recyclerView);
    }

    // ── 導航列 ───────────────────────────────────────────────────

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null, -1, this::onNavigationBack));
        navBar.setTitle(HealthDataHelper.getInstance().buildTitle(this, false));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            tx.add(R.id.modeltopLayout, navBar);
            tx.commitAllowingStateLoss();
        } else {
            tx.replace(R.id.modeltopLayout, navBar);
            tx.commitAllowingStateLoss();
        }
    }

    private void onNavigationBack(View v) { goBack(); }

    // ── 公告 API ──────────────────────────────────────────────────

    private void loadAnnouncements() {
        // The dialog stays up until onResult or onResultArray dismisses it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject para = new JSONObject();
        // The only parameter is the keyword. The request goes to appConfig.getAllUrlBase() through
        // CameraEditDialog.send, with this activity as the listener.
        try { para.put("keyword", "health_ntpc_announce"); } catch (Exception e) { e.printStackTrace(); }
        new CameraEditDialog(this)
            .send(appConfig.getAllUrlBase(), para, appConfig.getAccessToken());
    }

    // ── 工具 ─────────────────────────────────────────────────────

    private void showMessageDialog(String title, String msg) {
        // The dialog is not cancelable, so it closes only through confirm, and the activity stays
        // open.
        new AlertDialog.Builder(this)
            .setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton(R.string.confirm, null).show();
    }

    // ── 內部 Adapter ─────────────────────────────────────────────

    public class AnnouncementAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * Each element is whatever optJSONObject returned for that array position.
         */
        private List items;

        public AnnouncementAdapter(Context context, List items) {
            inflater   = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AnnouncementViewHolder(inflater.inflate(R.layout.item_health_ann, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            AnnouncementViewHolder holder = (AnnouncementViewHolder) rawHolder;
            // The badge style is applied on every bind, so recycled holders always look the same.
            ViewStyler.with(HealthAnnActivity.this)
                    .cornerRadius(1).backgroundColor("#18afbc")
                    .applyTo(holder.indexText);
            // optJSONObject returns null for entries that are not objects. Such an item throws
            // here; the exception is printed and the row's text is left unset.
            try {
                JSONObject item = (JSONObject) items.get(position);
                String path = item.optString("path");
                // The badge numbers rows from 1, and the row text is the item's "path" field.
                holder.indexText.setText(String.valueOf(position + 1));
                holder.contentText.setText(path);
            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public int getItemCount() { return items.size(); }

        class AnnouncementViewHolder extends RecyclerView.ViewHolder {
            AlleTextView indexText;
            AlleTextView contentText;

            AnnouncementViewHolder(View v) {
                super(v);
                indexText   = v.findViewById(R.id.tv_index);
                contentText = v.findViewById(R.id.tv_content);
            }
        }
    }

    // ── UploadResultListener 回應 ─────────────────────────────────

    @Override
    public void onResult(JSONObject para, String apiName) {
        // The message is shown from the text after the first colon; with no colon, the whole text
        // is kept.
        try {
            loadingDialog.dismiss();
            String msg = para.has("message") ? para.getString("message")
                                             : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), msg);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + para);
        // The dialog is dismissed before the switch, so any response name closes it, even ones
        // that build no list.
        loadingDialog.dismiss();
        switch (apiName) {
            // Each "getLink" response creates a new adapter and layout manager, replacing any
            // earlier list.
            case "getLink":
                List items = new ArrayList();
                for (int i = 0; i < para.length(); i++) items.add(para.optJSONObject(i));
                AnnouncementAdapter adapter = new AnnouncementAdapter(this, items);
                annRecycler.setLayoutManager(new LinearLayoutManager(this));
                annRecycler.setAdapter(adapter);
                break;
        }
    }

    /**
     * Called by the navigation bar's back button; it just finishes this activity.
     */
    public void goBack() { finish(); }
}
