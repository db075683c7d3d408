/*
 * Lists the announcements of the user's class. onCreate installs a TopBarFragment whose back icon
 * calls closePage, then loadAnnouncements posts getAnnList with the class number from
 * CameraEditDialog. The reply, keyed "getAnnList", is rendered into a LinearLayout, one inflated
 * item per entry, each filled by CameraEditDialog.bindAnnView.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import api.LeaveDayAdapter;
import app.core.AppGlobals;
import app.listener.UploadResultListener;
import base.BaseActivity;
import callback.ChatMessageHandler;
import dialog.CameraEditDialog;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 班級生活圈：班級公告列表（getAnnList，使用者所在班級）。
 */
public class CommAnnActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler {
    private LinearLayout annContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_ann);
        AppGlobals.getInstance().pushActivity(this);
        annContainer = findViewById(R.id.linear_ann);
        TopBarFragment topBar = new TopBarFragment(this);
        // The transaction runs later, so setLeftIcon and setTitle only store their values here;
        // TopBarFragment applies them when its view is created.
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, topBar).commitAllowingStateLoss();
        topBar.setLeftIcon(R.drawable.icon_chevron_left).setTitle("班級公告");
        loadAnnouncements();
    }

    private void loadAnnouncements() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getAnnList");
            // If the request cannot be built, the failure is only printed and the request is still
            // sent with whatever fields were set.
            postData.put("clsno", CameraEditDialog.getClsno(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new LeaveDayAdapter(this).getAnnList("getAnnList", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void onResult(JSONObject result, String apiName) {
    }

    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject extra) {
        // Replies for any other key are ignored.
        if (!"getAnnList".equals(apiName)) return;
        // Clearing first keeps a repeated load from adding duplicate entries.
        annContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < result.length(); i++) {
            // Inflating without attaching lets bindAnnView fill the view before it is added to the
            // container.
            View itemView = inflater.inflate(R.layout.item_comm_ann, annContainer, false);
            annContainer.addView(CameraEditDialog.bindAnnView(this, itemView, result.optJSONObject(i)));
        }
    }
}
