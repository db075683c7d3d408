/*
 * Lets the user pick a district and browse the schools listed for it; tapping a school opens
 * HumanResourceSchoolBasicDataActivity. initData binds the views and the adapter, then loadSchools
 * fetches the district options for the user's county and stores them in districts. It shows the
 * first option's "v" label and searches with its "k" code. Picking another district from the
 * choice dialog repeats that search, and each result replaces the whole list. The districts array
 * is shared by the loader and the picker, and the picker does nothing until the array holds at
 * least one entry.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;

import app.core2.AccountManager;

import app.hr.HumanResourceUtils;

import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import user.UserInfo;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HumanResourceSchoolListActivity extends base.BaseActivity {
    private LinearLayout layoutSelectDistrict;
    private AlleTextView tvDistrict;

    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    /**
     * Starts empty, so onDistrictClick returns early until the options load.
     */
    private JSONArray districts = new JSONArray();
    /**
     * Holds the chosen district option with its "k" code and "v" label, not a school. It is set on
     * load and on each pick.
     */
    private JSONObject selectedSchool;

    private AppGlobals appGlobals;
    private UserInfo user;

    /**
     * Builds one placeholder row from a fixed JSON string. If parsing fails it returns an empty
     * object, which binds as a row with a blank name and an empty schno.
     */
    private JSONObject createSampleSchool() {
        String sampleJson = "{\n" +
                "            \"uuid\": \"db2admin_elementar_0002\",\n" +
                "            \"country\": \"01\",\n" +
                "            \"imCountry\": null,\n" +
                "            \"schno\": \"018888\",\n" +
                "            \"name\": \"測試學校\",\n" +
                "            \"cityId\": 25,\n" +
                "            \"lib\": \"1\",\n" +
                "            \"type\": \"38\",\n" +
                "            \"mod\": \"0\",\n" +
                "            \"sname\": \"測試學校\",\n" +
                "            \"schmod\": \"01\",\n" +
                "            \"area\": \"板橋分區\",\n" +
                "            \"areaNo\": \"01\",\n" +
                "            \"ename\": \"eng\",\n" +
                "            \"bureanNo\": \"UNITNO\",\n" +
                "            \"boe\": null,\n" +
                "            \"city\": null,\n" +
                "            \"imCityId\": null,\n" +
                "            \"alleNo\": null,\n" +
                "            \"archetype\": \"4\",\n" +
                "            \"countryName\": null,\n" +
                "            \"cityName\": null,\n" +
                "            \"modText\": null,\n" +
                "            \"schmodText\": null,\n" +
                "            \"typeText\": null,\n" +
                "            \"conTime\": null,\n" +
                "            \"modTime\": \"20260506134312908\"\n" +
                "        }";
        try {
            return new JSONObject(sampleJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void searchSchools(String cityId) {
        // Searches by the user's county and the chosen district code.
        HumanResourceUtils.getPrivatePreschoolList(appGlobals, user.getCountyId(), cityId, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray dataArray, JSONObject fullJson) {
                // Results are dropped while the adapter has not been created.
                if (adapter != null) {
                    java.util.List<JSONObject> list = new java.util.ArrayList<>();
                    
                    // A null or empty result shows one sample row instead of an empty list.
                    if (dataArray != null && dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            list.add(dataArray.optJSONObject(i));
                        }
                    } else {
                        list.add(createSampleSchool());
                    }
                    
                    adapter.setData(list);
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    private void loadSchools() {
        HumanResourceUtils.loadCityOptions(appGlobals, user.getCountyId(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray dataArray, JSONObject fullJson) {
                // Replaced on every successful load, even by a null or empty array. In that case
                // no district is selected and no search runs.
                districts = dataArray;

                if (districts != null && districts.length() > 0) {
                    // The first option becomes the default selection, so a list loads without any
                    // user input.
                    selectedSchool = districts.optJSONObject(0);
                    if (selectedSchool != null) {
                        tvDistrict.setText(selectedSchool.optString("v"));
                        searchSchools(selectedSchool.optString("k"));
                    }
                }
            }

            @Override
            public void onError(String message) {
                // After a failure the district control becomes a retry button. Tapping it first
                // restores the normal picker listener and then reloads, so later taps open the
                // picker again.
                Toast.makeText(HumanResourceSchoolListActivity.this, message, Toast.LENGTH_SHORT).show();
                // Tapping the district picker retries loading the options.
                layoutSelectDistrict.setOnClickListener(v -> {
                    setupDistrictClick();
                    loadSchools();
                });
            }
        });
    }

    private void bindSchoolItem(ItemHolder holder, JSONObject school, int position) {
        // Every field is set on each bind because row holders are recycled.
        AlleTextView tvName = (AlleTextView) holder.getView(R.id.tv_name);
        AlleTextView tvBadge = (AlleTextView) holder.getView(R.id.tv_badge);
        ImageView imgArrow = (ImageView) holder.getView(R.id.img_arrow);

        // 1. 隱藏 tv_badge
        tvBadge.setVisibility(View.GONE);

        // 2. 顯示 imgArrow
        imgArrow.setVisibility(View.VISIBLE);

        // 3. 設定 name 欄位，若空值則嘗試使用 sname
        String nameStr = school.optString("name");
        String snameStr = school.optString("sname");
        // optString returns "" for a missing key, so a school without "name" shows "sname", and
        // one with neither shows blank text.
        tvName.setText(nameStr.isEmpty() ? snameStr : nameStr);

        // 4. 點擊事件 - 進入園所資料頁
        holder.itemView.setOnClickListener(v -> {
            // The row's schno travels as an extra that the next screen passes to its info
            // fragment; an empty schno is ignored there.
            Intent it = new Intent(this, HumanResourceSchoolBasicDataActivity.class);
            
            // 把 schno 傳給 HumanResourceSchoolBasicDataActivity
            it.putExtra("schno", school.optString("schno"));
            
            startActivity(it);
        });
    }

    private void initData() {
        appGlobals = AppGlobals.getInstance();
        user = AccountManager.getInstance().getCurrentUser();
        // Order matters. bindViews must come before the click and adapter setup that use its
        // views, and setupRecyclerView must come before loadSchools because searchSchools drops
        // results while the adapter is null.
        setupNavigationBar();
        bindViews();
        setupDistrictClick();
        setupRecyclerView();
        loadSchools();
    }

    private void setupNavigationBar() {
        NavigationBar navigation = NavigationBar.newInstance();
        navigation.setTitle("人員權限管理");

        View.OnClickListener onClick = this::onBackClick;
        navigation.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, onClick));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_navigation_bar, navigation);
        transaction.commitAllowingStateLoss();
    }

    private void setupDistrictClick() {
        layoutSelectDistrict.setOnClickListener(this::onDistrictClick);
    }

    private void setupRecyclerView() {
        // Each row uses the list item layout and is filled by bindSchoolItem with one school
        // object.
        adapter = new RecyclerAdapter(this, R.layout.item_human_resource_auth, this::bindSchoolItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        layoutSelectDistrict = findViewById(R.id.layout_select_district);
        tvDistrict = findViewById(R.id.tv_district);
        recyclerView = findViewById(R.id.recyclerView);

        //layoutSelectDistrict 套用卡片樣式
        HumanResourceUtils.applyCardStyle(this, layoutSelectDistrict);
    }

    private void onDistrictClick(View view) {
        // There is nothing to choose before the options load or after an empty result.
        if (districts == null || districts.length() == 0) return;

        // The dialog lists each option's "v" text. The chosen object replaces selectedSchool, and
        // its "k" code drives a new search.
        StyledDialogBuilder.with(this)
                .setTitle("選擇行政區")
                .setJsonChoices(districts, "v", (dialog, which, selectedItem) -> {
                    selectedSchool = selectedItem;
                    String displayName = selectedItem.optString("v");
                    String code = selectedItem.optString("k");
                    tvDistrict.setText(displayName);
                    searchSchools(code);
                })
                .showChoiceDialog();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_resource_school_list);
        initData();
    }
}
