/*
 * Shows one announcement's details. On creation it reads the "data" and "object" JSON strings from
 * the launching Intent. It then fills the title, the content and a start-to-end date range from
 * the "object" JSON. If a picture path is present, it loads the picture with Glide after prefixing
 * the app's target URL base. initData drives the steps in a fixed order: globals and session,
 * Intent parsing, view lookup, then the navigation bar fragment. The back button in the bar ends
 * the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.core2.AccountManager;

import app.core.AppGlobals;

import app.date.DateTools;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * IpointAnnDetailActivity 詳細公告
 */
public class IpointAnnDetailActivity extends BaseActivity {

    //config/user
    private AppGlobals config;
    private UserInfo userSession;

    // proDialog
    private ProgressDialog progressDialog;

    private AlleTextView titleView;
    private AlleTextView contentView;
    private AlleTextView dateView;
    private ImageView picView;
    private JSONObject dataJson;
    private JSONObject objectJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_detail);
        AppGlobals.getInstance().pushActivity(this);

        initData();
    }

    /**
     * 欣增導覽欄
     * */
    private void initNavigationBar() {
        NavigationBar navigationbar = NavigationBar.newInstance();

        ImageView leftView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, this::onBackClick); // 返回

        navigationbar.setLeftView(leftView);

        navigationbar.setTitle("IPoint-積點公告");
        FragmentTransaction fragementTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.modeltopLayout);
        // If the top container is still empty the bar is added; otherwise the existing fragment is
        // replaced, so a second call never leaves two bars stacked in modeltopLayout.
        if (fragment == null) {
            fragementTransaction.add(R.id.modeltopLayout, navigationbar); //尚未加入時, 就以Add方式塞TOP元件
            // commitAllowingStateLoss lets the commit go through even after the activity state has
            // been saved, at the cost of the bar not being part of the saved state.
            fragementTransaction.commitAllowingStateLoss();
        } else {
            fragementTransaction.replace(R.id.modeltopLayout, navigationbar);
            fragementTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * 解析前一個activity傳進的data與object
     * 放資料到dataJson、objectJson這兩個JSONObject裡面
     * */
    private void parseIntentData() {
        Intent data = getIntent();
        String dataString = data.getStringExtra("data");
        String objectString = data.getStringExtra("object");
        try {
            // A missing or blank extra becomes an empty JSONObject, so later optString calls
            // return "" instead of touching null; a malformed string throws, the trace is printed,
            // and the field is left unassigned.
            if (StringUtil.isBlank(dataString))
                dataJson = new JSONObject();
            else
                dataJson = new JSONObject(dataString);

            // Both parses share one try, so if "data" fails to parse, objectJson is never assigned
            // either.
            if (StringUtil.isBlank(objectString))
                objectJson = new JSONObject();
            else
                objectJson = new JSONObject(objectString);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * 取得當前config、userSession、proDialog
     * -> 解析前一個activity傳進的資料
     * -> findViews
     * -> 代入Data
     * */
    private void initData() {
        config = AppGlobals.getInstance();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        // Parsing must come before the optString reads below, and initViews must run before any
        // setText call.
        parseIntentData();

        initViews();
        initNavigationBar();

        //時間樣式
        String sdate = objectJson.optString("sdate");
        sdate = DateTools.formatDate(sdate, "YYY-MM-dd HH:mm");
        String edate = objectJson.optString("edate");
        edate = DateTools.formatDate(edate, "YYY-MM-dd HH:mm");

        // Joins the two formatted dates around "至"; with a start A and an end B the label reads "A
        // 至 B".
        String message = String.format("%s 至 %s", sdate, edate);
        String pictureUrl = objectJson.optString("picture");

        titleView.setText(objectJson.optString("title"));
        contentView.setText(objectJson.optString("content"));
        dateView.setText(message);

        if (!StringUtil.isBlank(pictureUrl)) { // 有圖片才載入
            // The relative path is appended directly, with no separator added: a base "B" and a
            // path "p" give "Bp". If Glide fails to load the image, it falls back to icon_picture.
            pictureUrl = config.getTargetUrlBase().concat(pictureUrl); //與URL組合
            //下載圖片
            Glide.with(this).load(pictureUrl)
                .error(R.drawable.icon_picture)
                .into(picView);
        }
    }

    /**
     * @param v 呼叫這個事件的元件
     *          回上頁事件
     * */
    private void onBackClick(View v) {
        goBack();
    }


    /**
     * 找到畫面的各個View
     * */
    private void initViews() {
        titleView = (AlleTextView) findViewById(R.id.tv_title);
        contentView = (AlleTextView) findViewById(R.id.tv_content);
        dateView = (AlleTextView) findViewById(R.id.tv_date);
        picView = (ImageView) findViewById(R.id.img_pic);
    }

    /**
     * goBack()
     * 返回上一頁的fn
     * */
    public void goBack() {
        finish();
    }

}
