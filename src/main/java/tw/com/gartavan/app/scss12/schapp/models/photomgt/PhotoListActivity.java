/*
 * Shows the photo-management pictures in a three-column grid. onCreate reads the account's role
 * from preferences into the static roleType and sets up the bar and the adapter. onResume then
 * calls loadPicList, so the list is fetched on first display and again each time the screen
 * returns to the front. onResultArray replaces items with the returned objects and hands them to
 * the adapter. onItemAction turns a "detail" tap into an intent carrying the tapped id and every
 * id in the current list.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest;
import app.core.AppGlobals;
import app.core2.PrefsHelper;
import app.listener.UploadResultListener;
import app.photolist.PhotoActionListener;
import app.photolist.PhotoListAdapter;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 照片管理的照片列表（getPicList）。點選照片開啟照片詳情，帶入該張的 id 與列表全部 id。
 * roleType 為帳號在照片管理的權限（"4" 為管理者），列表與詳情畫面依此決定可編輯的項目。
 */
public class PhotoListActivity extends BaseActivity implements UploadResultListener, PhotoActionListener {
    /**
     * Static, so the value outlives this instance and is overwritten on every onCreate. It holds
     * whatever string preferences store under "web-photomgt".
     */
    public static String roleType = "";
    private AppGlobals appConfig;
    private PhotoListAdapter adapter;
    private TextView nodataText;
    /**
     * The current list of JSONObjects. It is shared by onResultArray, which replaces it, and
     * onItemAction, which reads ids from it.
     */
    private List items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photomgt_list);
        appConfig = AppGlobals.getInstance();
        roleType = PrefsHelper.getInstance().getString("web-photomgt");
        setupNavigationBar();

        nodataText = findViewById(R.id.nodataText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new PhotoListAdapter(this);
        adapter.setMode("1");
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here means edits or deletions made in the detail screens show up when the user
        // comes back.
        loadPicList();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("照片管理");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void loadPicList() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getPicList");
            new ApiRequest(this).query("getPicList", appConfig.getTargetUrlBase(), params, appConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String url, JSONObject para) {
        // Replies under any other name are ignored.
        if (!"getPicList".equals(url)) return;
        // A new list is built each time rather than appended to, so repeated loads from onResume
        // never duplicate rows.
        items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(jsonArray.optJSONObject(i));
        }
        adapter.setItems(items);
        nodataText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemAction(String action, JSONObject item) {
        // Only the "detail" action is handled. Any other action is ignored.
        if (!"detail".equals(action)) return;
        int[] ids = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // optInt gives 0 for a row without an id. For example, rows with ids 5, 9 and 12, and
            // a tap on 9, send id 9 and idarray {5, 9, 12}.
            ids[i] = ((JSONObject) items.get(i)).optInt("id");
        }
        Intent intent = new Intent(this, PhotoDetailNewActivity.class);
        intent.putExtra("id", item.optInt("id"));
        intent.putExtra("idarray", ids);
        startActivity(intent);
    }

    @Override
    public void onSelectionChanged(int selection) {
    }
}
