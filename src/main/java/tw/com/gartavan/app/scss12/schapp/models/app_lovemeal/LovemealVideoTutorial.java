/*
 * Screen that shows county-specific instructions for exchanging meal vouchers: a memo text, a
 * customer-service phone line, links to a video and a tutorial, and a grid of stores with their
 * own links. onCreate inflates the layout, and setUp wires the views. Every onResume sends the
 * "getCountryTutorial" request, and onSuccess2 passes the returned array to showStores. showStores
 * fills the texts from the first element and builds a StoreAdapter from that element's
 * "storelist". The click handlers later read the link fields that showStores wrote and open them
 * through ACTION_VIEW, or show a toast when a link is blank.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import app.ui.ViewStyler;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LovemealVideoTutorial extends BaseActivity implements ApiCallback {
    private final String tag = "LovemealVideoTutorial";
    private LinearLayout tutorialLayout;
    private AlleTextView tvTutorial;
    private LinearLayout gotoVideoButton;
    private LinearLayout gotoTutorialButton;
    private AlleTextView tvVideoTitle;
    private AlleTextView tvTutorialTitle;
    private GridView gridView;
    private AlleTextView tvCustomService;
    private ViewStyler styleHelper;
    /**
     * Dimension values read once in setUp. They are used both by styleViews and by every row that
     * StoreAdapter inflates.
     */
    float margin;
    float marginHalf;
    float marginQuarter;
    float marginPlusHalf;
    float marginDouble;

    private AppGlobals session;
    private ProgressDialog progressDialog;
    private AlleTextView noData;

    /**
     * These stay empty until a successful response reaches showStores. Until then, the title has
     * no county prefix and both top buttons fall through to their toasts.
     */
    private String county = "";
    private String videoLink = "";
    private String normalLink = "";
    private String tutorialLink = "";

    /**
     * The order matters. styleHelper and the margins must exist before styleViews, and bindViews
     * must run before styleViews and setClickListeners, because both of those dereference the view
     * fields.
     */
    private void setUp() {
        session = AppGlobals.getInstance();
        progressDialog = new ProgressDialog(this);

        styleHelper = ViewStyler.with(this);
        margin = styleHelper.getDimen(R.dimen.margin);
        marginHalf = styleHelper.getDimen(R.dimen.margin_half);
        marginQuarter = styleHelper.getDimen(R.dimen.margin_quarter);
        marginPlusHalf = styleHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = styleHelper.getDimen(R.dimen.margin_double);

        setupNavigationBar();
        bindViews();
        styleViews();
        setClickListeners();
    }

    private void onBackClicked(View view) {
        close();
    }

    private void styleViews() {
        styleHelper.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(margin)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(tutorialLayout);
        styleHelper.reset()
                .backgroundColors("#fff6dd", "#dfd6bd")
                .cornerRadius(margin)
                .padding(margin, margin, margin, margin)
                .applyTo(gotoVideoButton);

        // A transparent selector means tapping a grid cell draws no highlight; each row's buttons
        // handle their own clicks.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Only the first element of the array is used. An empty array changes nothing, although
     * onSuccess2 already filters that case out.
     */
    private void showStores(JSONArray list) {
        if (list.length() != 0) {
            JSONObject obj = list.optJSONObject(0);
            county = obj.optString("county");
            // The navigation bar is rebuilt now that county is known. For example, county "X"
            // gives the title "X" followed by the fixed suffix, instead of the suffix alone.
            setupNavigationBar();

            // optString returns an empty string for missing keys, so absent fields show as blank
            // text rather than failing.
            String context = obj.optString("memo");
            String tel = obj.optString("tel");
            videoLink = obj.optString("yt_link");
            normalLink = obj.optString("normal_link");
            tutorialLink = obj.optString("tutorial_link");

            tvTutorial.setText(context);
            tvTutorialTitle.setText(String.format("%s餐食券兌換教學手冊", county));
            tvVideoTitle.setText(String.format("%s餐食券完整影音說明", county));
            tvCustomService.setText(String.format("若無法領餐，請與學校老師反映或來電客服\n%s為您查詢。", tel));

            // Without "storelist", the grid keeps whatever adapter an earlier load set.
            JSONArray list2 = obj.optJSONArray("storelist");
            if (list2 != null) {
                List items = new ArrayList();
                for (int i = 0; list2.length() > i; i++) {
                    items.add(list2.optJSONObject(i));
                }
                StoreAdapter adapter = new StoreAdapter(this, items);
                gridView.setAdapter(adapter);
            }
        }
    }

    private void bindViews() {
        tutorialLayout = (LinearLayout) findViewById(R.id.tutorialLayout);
        tvTutorial = (AlleTextView) findViewById(R.id.tv_tutorial);
        gotoVideoButton = (LinearLayout) findViewById(R.id.goto_video_btn);
        gotoTutorialButton = (LinearLayout) findViewById(R.id.goto_tutorial_btn);
        tvVideoTitle = (AlleTextView) findViewById(R.id.tv_video_title);
        tvTutorialTitle = (AlleTextView) findViewById(R.id.tv_tutorial_title);
        gridView = (GridView) findViewById(R.id.gridView);
        tvCustomService = (AlleTextView) findViewById(R.id.tv_custom_service);
        noData = (AlleTextView) findViewById(R.id.nodata);
    }

    /**
     * Each handler first ignores rapid repeat taps through the session. The video button prefers
     * yt_link, falls back to normal_link, and shows a toast only when both are blank.
     */
    private void setClickListeners() {
        gotoVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (session.isRapidTap()) return;
                if (!StringUtil.isBlank(videoLink)) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink));
                    startActivity(urlIntent);
                } else if (!StringUtil.isBlank(normalLink)) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalLink));
                    startActivity(urlIntent);
                } else {
                    Toast.makeText(LovemealVideoTutorial.this, "影音連結異常", Toast.LENGTH_SHORT).show();
                }
            }
        });
        gotoTutorialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (session.isRapidTap()) return;
                if (!StringUtil.isBlank(tutorialLink)) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tutorialLink));
                    startActivity(urlIntent);
                } else {
                    Toast.makeText(LovemealVideoTutorial.this, "教學連結異常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * This runs once from setUp and again from showStores. It adds the bar the first time and
     * replaces it afterwards, so only one bar occupies modeltopLayout. commitAllowingStateLoss
     * avoids the exception a plain commit throws if the response arrives after the activity's
     * state has been saved.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClicked
        ));
        navigationBar.setTitle(StringUtil.isBlank(county) ? "多元領餐方式" : county + "多元領餐方式");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existing = fm.findFragmentById(R.id.modeltopLayout);
        if (existing == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
            return;
        }
        ft.replace(R.id.modeltopLayout, navigationBar);
        ft.commitAllowingStateLoss();
    }

    /**
     * The loading dialog is shown only if it is not already visible, so repeated resumes do not
     * stack messages. The request sends an empty JSON body with the session's base URL and access
     * token. Its result comes back through onSuccess2 or onFailure under the name
     * "getCountryTutorial".
     */
    private void loadStores() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
        String url = "web-lovemeal/res/oauth_data/store/get_store_data";
        new ApiRequest3(this).request("getCountryTutorial", session.getTargetUrlBase(), url, new JSONObject(), session.getAccessToken(), 0);

    }

    private void close() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_video_tutorial);
        setUp();
    }

    /**
     * The store data is reloaded every time the screen returns to the foreground, for example
     * after the user comes back from an opened link.
     */
    protected void onResume() {
        super.onResume();
        loadStores();
    }

    /**
     * Adapter over the raw list of store JSON objects. getItem returns null and getItemId returns
     * 0, so only getView reads the list.
     */
    public class StoreAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List items;

        public StoreAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        class ViewHolder {
            LinearLayout layout;
            LinearLayout mealButton;
            LinearLayout videoButton;
            LinearLayout buttonView;
            TextView storeText;
            ImageView storeImage;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        /**
         * The holder reuses views: the styling is applied only when a row is inflated, because a
         * recycled view keeps it. The text, icon and listeners are set on every call, because a
         * recycled view may be showing a different store.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            JSONObject obj = (JSONObject) items.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.activity_lovemeal_video_tutorial_items, parent, false);
                holder.layout = (LinearLayout) view.findViewById(R.id.layout);
                holder.storeText = (TextView) view.findViewById(R.id.storeText);
                holder.storeImage = (ImageView) view.findViewById(R.id.storePic);
                holder.videoButton = (LinearLayout) view.findViewById(R.id.videoButton);
                holder.mealButton = (LinearLayout) view.findViewById(R.id.mealButton);
                holder.buttonView = (LinearLayout) view.findViewById(R.id.buttonView);

                styleHelper.reset()
                        .backgroundColor("#ffffff")
                        .cornerRadius(margin)
                        .applyTo(holder.layout);
                styleHelper.reset()
                        .backgroundColors("#446f9a", "#335e89")
                        .cornerRadii(0, 0, margin, 0)
                        .applyTo(holder.mealButton);
                styleHelper.reset()
                        .backgroundColors("#53a2bf", "#4291ae")
                        .cornerRadii(0, 0, 0, margin)
                        .applyTo(holder.videoButton);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            String storeName = obj.optString("name");
            String storeType = obj.optString("type");
            String mealLink = obj.optString("meal_link");
            String storeVideoLink = obj.optString("yt_link");
            String storeNormalLink = obj.optString("normal_link");
            holder.storeText.setText(storeName);
            // An unknown or missing type clears the image, so a recycled row does not keep the
            // previous store's icon.
            switch (storeType) {
                case "ok_mart":
                    holder.storeImage.setImageResource(R.drawable.icon_lovemeal_tutorial_store_ok_mart);
                    break;
                case "seven_eleven":
                    holder.storeImage.setImageResource(R.drawable.icon_lovemeal_tutorial_store_seven_eleven);
                    break;
                case "family_mart":
                    holder.storeImage.setImageResource(R.drawable.icon_lovemeal_tutorial_store_family_mart);
                    break;
                case "hi_life":
                    holder.storeImage.setImageResource(R.drawable.icon_lovemeal_tutorial_store_hi_life);
                    break;
                default:
                    holder.storeImage.setImageDrawable(null);
                    break;
            }
            // The listeners capture this row's link strings and are reassigned on every bind, so a
            // recycled row opens its current store's links. The video button uses the same
            // yt_link, then normal_link, then toast order as the top button.
            holder.mealButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (session.isRapidTap()) return;
                    if (!StringUtil.isBlank(mealLink)) {
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mealLink));
                        startActivity(urlIntent);
                    } else {
                        Toast.makeText(LovemealVideoTutorial.this, "套餐DM連結異常", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            holder.videoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (session.isRapidTap()) return;
                    if (!StringUtil.isBlank(storeVideoLink)) {
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeVideoLink));
                        startActivity(urlIntent);
                    } else if (!StringUtil.isBlank(storeNormalLink)) {
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeNormalLink));
                        startActivity(urlIntent);
                    } else {
                        Toast.makeText(LovemealVideoTutorial.this, "影音連結異常", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return view;
        }
    }

    public void onSuccess2(String apiName, String url, JSONObject jsonBody, JSONArray jsonArray) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + url + " para = " + jsonArray + " extra = " + jsonBody);
        // The loading dialog is dismissed before any handling, so it closes even for API names the
        // switch does not cover.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        switch (apiName) {
            case "getCountryTutorial":
                // For an empty array, the no-data label is shown and any previously shown memo and
                // grid are left unchanged.
                if (jsonArray.length() > 0) {
                    noData.setVisibility(View.GONE);
                    showStores(jsonArray);
                } else {
                    noData.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * The dialog shows only the text after the first colon of the message. For example, "E01:
     * timeout" has its colon at index 3, so substring(4) gives " timeout" with the leading space
     * kept. With no colon, indexOf returns -1 and the whole text is shown.
     */
    public void onFailure(String apiName, String url, JSONObject jsonBody) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + url + " para = " + jsonBody);
        if (progressDialog.isShowing()) progressDialog.dismiss();
        // Any exception raised while reading the body or building the dialog is only printed, and
        // no dialog appears.
        try {
            String errorText = "";
            if (jsonBody.has("message")) {
                errorText = jsonBody.getString("message");
            } else {
                errorText = getString(R.string.unkoown_error);
            }
            errorText = errorText.substring(errorText.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorText)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
