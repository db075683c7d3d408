/*
 * Shows a two-tab guide screen: one tab lists video cards in a two-column grid that open YouTube,
 * the other lists document cards that download and open a file. Startup binds the views, adds the
 * toolbar and tab fragments, creates the adapter and selects tab 0. Each tab change clears the
 * list, picks a layout manager and calls loadIntro, whose ApiClient reply returns through
 * onResultArray (rows) or onResult (error dialog). The type field is shared state: it holds the
 * selected tab and is also every row's view type in GuideAdapter. Finished downloads come back
 * through onDownloadResult, which opens the saved file.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.core2.AccountManager;
import api.ApiClient;
import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.feature.FeatureFlags;
import app.listener.UploadResultListener;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

public class GuideActivity extends BaseActivity implements UploadResultListener, AbsentActionListener, DownloadCallback {
    /**
     * Keeps only the simple class name, e.g. "a.b.GuideActivity" has its last dot found and
     * everything after it kept, giving "GuideActivity".
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appSession;
    private UserInfo userInfo;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    private LinearLayout customServiceLayout;
    private GuideAdapter adapter;
    /**
     * Holds the selected tab position (0 or 1), which is the same number as GuideAdapter's
     * typeVideo and typePdf, so it decides which row layout is inflated.
     */
    private int type;
    /**
     * Incremented once per loadIntro call; a reply is only acted on if its captured number still
     * equals this field.
     */
    private int introSeq;
    /**
     * Prefix for the intro request, for thumbnail image paths and for document download paths,
     * which the server returns as relative paths.
     */
    private final String baseUrl = "https://www.campus-portal.example/";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_guide);
        // Registers this screen with the app-wide AppGlobals instance before any views are set up.
        AppGlobals.getInstance().pushActivity(this);
        init();
    }

    private void downloadFile(String url, String fileName) {
        AppLog.debug(TAG, "file url = " + url);
        DownloadUtil.downloadToStorage(this, url, fileName);
    }

    private void init() {
        appSession = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        bindViews();
        setupToolbar();
        setupTabs();
        // The adapter has to exist before onTabSelected(0) below, because onTabSelected clears its items
        // straight away.
        recyclerView.setAdapter(adapter = new GuideAdapter(this));
        // Feature flag 12 alone decides whether the customer-service block is visible; it is not
        // checked again after startup.
        if(FeatureFlags.isEnabled(12)){
            customServiceLayout.setVisibility(View.VISIBLE);
        }
        else{
            customServiceLayout.setVisibility(View.GONE);
        }
        onTabSelected(0);
    }

    private void bindViews() {
        noDataView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nodata);
        recyclerView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
        customServiceLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.customServiceLayout);
    }

    @Override
    public void onDownloadResult(JSONObject response, String downloadPath) {
        // The download callback may arrive off the main thread, so the toast and the file opening
        // are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GuideActivity.this,"下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(TAG,"path = "+downloadPath);
                // From Android Q on, the download path is parsed as a Uri string; older versions
                // turn it into a File, and an IOException there is only logged, so nothing opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri saveUri = Uri.parse(downloadPath);
                    FileUtil.openUri(GuideActivity.this,saveUri);
                }else{
                    try {
                        File file = FileUtil.toFile(downloadPath);
                        FileUtil.openFile(GuideActivity.this,file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResult(JSONObject result, String ApiName) {
        try {
            progressDialog.dismiss();
            String displayMSG = result.has("message")
                    ? result.getString("message")
                    : getString(R.string.unkoown_error);
            // Drops everything up to the first colon: "Error:timeout" becomes "timeout". With no
            // colon, indexOf gives -1, so substring(0) keeps the whole message.
            displayMSG = displayMSG.substring(displayMSG.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(displayMSG).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, then sends a "getIntro" request built from the tab's type code and
     * the current user's country ids, roles and the app id string.
     */
    protected void loadIntro(String type) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject action = new JSONObject();
            action.put("method", "getIntro");
            action.put("type", type);
            action.put("country_ids", userInfo.getCountryIds());
            action.put("app_ids", getString(R.string.maintain_version_id));
            action.put("roles", userInfo.getRoles());
            // Only the latest tab's request reaches the callbacks; an earlier tab's late reply is
            // ignored.
            final int seq = ++introSeq;
            new ApiClient(new UploadResultListener() {
                @Override
                public void onResult(JSONObject result, String apiName) {
                    // Stale replies skip the activity callback entirely, including its
                    // progressDialog.dismiss(), so the dialog stays up until the newest request
                    // answers.
                    if (seq == introSeq) GuideActivity.this.onResult(result, apiName);
                }

                @Override
                public void onResultArray(JSONArray response, String apiName, JSONObject extraData) {
                    if (seq == introSeq) GuideActivity.this.onResultArray(response, apiName, extraData);
                }
            }).request(baseUrl, action);
            // A JSON or request error is only logged; nothing else is reported on screen.
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onResultArray(JSONArray response, String ApiName, JSONObject extraData) {
        AppLog.debug(TAG, "ApiName = " + ApiName  + " para = " + response + " extra = " + extraData);
        progressDialog.dismiss();
        // Only "getIntro" replies are handled; any other API name leaves the list unchanged.
        switch (ApiName) {
            case "getIntro":
                List items = new ArrayList();
                // An empty array swaps the list for the no-data view; otherwise the list is shown
                // and each element becomes one row, in server order.
                if (response.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                for (int i = 0; i < response.length(); i++) {
                    items.add(response.optJSONObject(i));
                }
                adapter.setItems(items);
                break;
        }
    }

    private void setupToolbar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navBar.setTitle("操作說明");
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragManager.beginTransaction();
        // Adds the navigation bar if the container is empty, otherwise replaces the existing one,
        // so a second call never stacks two bars.
        if (fragManager.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout) == null) {
            fragTrans.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navBar);
            fragTrans.commit();
            return;
        }
        fragTrans.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navBar);
        fragTrans.commit();
    }

    private void onBackClick(View v) {
        close();
    }

    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment tag = fm.findFragmentById(R.id.modeltabLayout);
        JSONArray tabJsonArray = new JSONArray();
        // Tab labels in display order; index 0 is the video tab and index 1 the document tab,
        // matching the cases in onTabSelected.
        String tabArr[] = {
                "操作影片",
                "操作手冊"
        };
        for (int i = 0; i < tabArr.length; i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("tagName", tabArr[i]);
                tabJsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same add-or-replace rule as the toolbar, committed with state loss allowed so it does
        // not throw if the activity state is already saved.
        if (tag == null) {
            ft.add(R.id.modeltabLayout, FunctionTag.newInstance(tabJsonArray, 0));
            ft.commitAllowingStateLoss();
            return;
        }
        ft.replace(R.id.modeltabLayout, FunctionTag.newInstance(tabJsonArray, 0));
        ft.commitAllowingStateLoss();
    }

    public void close() {
        finish();
    }

    @Override
    public void onTabSelected(int tabPosition) {
        this.type = tabPosition;
        adapter.setItems(new ArrayList());
        // Tab 0 requests type "02" in a two-column grid, and tab 1 requests "01" in a single
        // column; any other position only clears the list.
        switch (tabPosition) {
            case 0:
                recyclerView.setLayoutManager(new GridLayoutManager(this,2));
                this.loadIntro("02");
                break;
            case 1:
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                this.loadIntro("01");
                break;
        }
    }

    /**
     * Rows are the raw JSONObjects from the intro reply; setItems replaces the whole list and
     * redraws all rows.
     */
    public class GuideAdapter extends RecyclerView.Adapter {

        private final int typeVideo = 0;
        private final int typePdf = 1;
        private final LayoutInflater inflater;
        private List items = new ArrayList();

        public GuideAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setItems(List list) {
            AppLog.debug(TAG, "list = "+list);
            this.items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // Every row uses the layout of the currently selected tab
        @Override
        public int getItemViewType(int position) {
            return type;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            int viewType = getItemViewType(i);
            // Each row reads "name", "path" and "image_path" with optString, so a missing key
            // gives an empty string rather than an exception.
            JSONObject JSONObject = (JSONObject) items.get(i);
            GuideViewHolder suViewHolder = (GuideViewHolder) viewHolder;
            String title = JSONObject.optString("name");
            String path = JSONObject.optString("path");
            String imgPath = JSONObject.optString("image_path");
            String type = JSONObject.optString("type");
            // Document rows only set the title and a click handler on the card; video rows also
            // load a thumbnail and listen on the outer layout.
            if (viewType == typePdf) {
                suViewHolder.title.setText(title);
                suViewHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StringUtil.isBlank(path)) {
                            // Keeps the text after the last slash as the saved file name, e.g.
                            // "docs/guide.pdf" gives "guide.pdf"; with no slash the whole path is
                            // used. Blank paths make the click do nothing.
                            String fileName = path.substring(path.lastIndexOf("/") + 1);
                            downloadFile(baseUrl + path, fileName);
                        }
                    }
                });
            } else if (viewType == typeVideo) {
                suViewHolder.title.setText(title);
                // The thumbnail URL is baseUrl plus image_path; if loading fails, the generic
                // picture icon is shown instead.
                Glide.with(GuideActivity.this).load(baseUrl + imgPath).error(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_picture).into(suViewHolder.image);
                suViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Try the YouTube app first, fall back to the plain link
                        String yt_id = path.replace("https://","");
                        AppLog.debug(TAG,"yt_id = "+yt_id);
                        Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + yt_id));
                        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                        // If no app takes the vnd.youtube intent, startActivity throws and the
                        // original path is opened with a plain ACTION_VIEW intent instead.
                        try {
                            startActivity(intentApp);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            startActivity(intentBrowser);
                        }
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = null;
            // Any view type other than typePdf gets the video layout.
            if (i == typePdf) {
                view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_guide_pdf, viewGroup, false);
            } else {
                view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_guide_video, viewGroup, false);
            }
            return new GuideViewHolder(view);
        }

        class GuideViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView title;
            ImageView image;
            CardView card;

            /**
             * Looks up all four views for both layouts; the bind code only touches title and card
             * for documents, and title, image and layout for videos.
             */
            GuideViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                title = itemView.findViewById(R.id.tv_filename);
                image = itemView.findViewById(R.id.image);
                card = itemView.findViewById(R.id.cardView);
            }
        }

    }
}
