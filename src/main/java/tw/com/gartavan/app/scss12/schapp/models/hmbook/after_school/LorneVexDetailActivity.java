/*
 * Shows an after-school user one authorised school's contact-book entries for a chosen day, with a
 * QR dialog for that school. onCreate parses the schoolData extra, puts recSchname in the header
 * and loads today's entries. The date bar calls onDateChanged, which stores the new day and loads
 * again. Requests go through ApiRequest with an inline callback instead of a switch on api name,
 * and both the success and the error path write to the nodata view.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import api.client.ApiRequest;
import app.binding.ActivityLorneVexShowHmbookBinding;
import app.common.ClmUtils;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.lornevex.QrCodeDialog;
import base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 安親班：授權學校的聯絡簿（依日期）與入校 QR（QrCodeDialog）。Extra schoolData：LorneVexMain 授權學校列的 JSON（recSchno, recSchname, recUuid, sightUuid）。
 */
public class LorneVexDetailActivity extends BaseActivity implements ApiErrorListener {
    private final String tag = getClass().getSimpleName();
    private ActivityLorneVexShowHmbookBinding binding;
    private AppGlobals session;
    /**
     * Starts as an empty object, so if parsing fails, optString reads give empty text instead of a
     * null error.
     */
    private JSONObject schoolData = new JSONObject();
    private RecyclerAdapter adapter;
    /**
     * Today in yyyyMMdd until the date bar reports another day. Also passed to the date bar as its
     * starting day.
     */
    private String nowDate = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLorneVexShowHmbookBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        session = AppGlobals.getInstance();
        try {
            // A missing extra or invalid JSON is caught. The screen then runs with the empty
            // schoolData and sends empty recSchno and recUuid.
            schoolData = new JSONObject(getIntent().getStringExtra("schoolData"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        binding.clsText.setText(schoolData.optString("recSchname"));
        adapter = new RecyclerAdapter(this, R.layout.item_hmbook_list, this::bindRow);
        binding.listRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.listRecyclerView.setAdapter(adapter);
        setupBars();
        load();
    }

    private void setupBars() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        // The QR dialog receives the whole schoolData object.
        navigationBar.setRightView(NavigationBar.createButton(this, R.drawable.icon_qrcode_white, null, null, null, v -> new QrCodeDialog(this, schoolData).show()));
        navigationBar.setTitle("電子聯絡簿");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        // The date bar is added only when its container is empty; an existing one is left as it is
        // rather than replaced.
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            ft.add(R.id.modeldatebarLayout, new ModelDatebar(this, nowDate));
        }
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        // In that case the transaction can be lost instead of crashing.
        ft.commitAllowingStateLoss();
    }

    /**
     * Stores the picked day and reloads. The old rows stay visible until the new reply calls
     * setData.
     */
    @Override
    public void onDateChanged(String date) {
        nowDate = date;
        load();
    }

    private void load() {
        try {
            JSONObject params = new JSONObject();
            params.put("recSchno", schoolData.optString("recSchno"));
            params.put("recUuid", schoolData.optString("recUuid"));
            params.put("hmdate", nowDate);

            String url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexHmbook/r/getHmbookList");
            // Sends a GET with recSchno, recUuid and hmdate, using the session's base URL and
            // access token.
            new ApiRequest(session.getTargetUrlBase(), url)
                    .setParams(params)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray list, JSONObject response) {
                            AppLog.debug(tag, "getHmbookList = " + list);
                            adapter.setData(list);
                            binding.nodata.setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
                            // The text is reset to 查無資料 on every success because onError may have
                            // replaced it with an error message.
                            binding.nodata.setText("查無資料");
                        }

                        @Override
                        public void onError(String failedMsg) {
                            AppLog.debug(tag, "getHmbookList failed = " + failedMsg);
                            // The error message is shown in nodata, but the adapter keeps its
                            // previous rows.
                            binding.nodata.setText(failedMsg);
                            binding.nodata.setVisibility(View.VISIBLE);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title joins class name and subject name; the body is the entry's text field.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s %s", item.optString("clsname"), item.optString("subname")));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("text"));
    }
}
