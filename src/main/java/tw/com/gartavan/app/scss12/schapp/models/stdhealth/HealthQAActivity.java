/*
 * Shows health-tip questions as rows that expand to show their answers, under a tab strip and
 * above an underlined text that opens a matching web page. onCreate sets the layout and calls
 * setupActivity, which caches the inflater and row params, binds the link, places the navigation
 * bar and a FunctionTag tab strip in their containers, then selects tab 0. onTabSelected, the
 * AbsentActionListener callback, stores currentTab and refills listContainer through showQuestions
 * with the list HealthDataHelper returns for that tab's category. The link click reads the same
 * currentTab to pick its page. Whether index 0 means the sight tab or a single general tab depends
 * on one condition, which is tested the same way in the tab builder, the link handler and
 * onTabSelected.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AbsentActionListener;
import app.core.AppGlobals;

import app.core2.AccountManager;

import app.health.HealthDataHelper;

import base.BaseActivity;

import app.feature.FeatureFlags;

import user.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthQAActivity extends BaseActivity implements AbsentActionListener {
    private UserInfo userInfo;
    private AppGlobals appSession;
    private LayoutInflater inflater;

    /**
     * Index of the selected tab. onTabSelected writes it and the link click handler reads it, so
     * the page that opens always matches the list on screen.
     */
    private int currentTab;
    /**
     * Holds one inflated row per question. It is cleared and refilled on every tab change.
     */
    private LinearLayout listContainer;
    /**
     * Applied to each question row. It is created in setupActivity before any row is built.
     */
    private LinearLayout.LayoutParams itemLayoutParams;

    private AlleTextView linkText;

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void onBackClicked(View view) {
        // Back closes this screen through the same closeActivity that other callers can use.
        closeActivity();
    }

    private void onAnnouncementClicked(View view) {
        openAnnouncement();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void initLinkView() {

        listContainer = (LinearLayout) findViewById(R.id.linearLayout);

        linkText = (AlleTextView) findViewById(R.id.tv_link);
        // Underlines the link text so that it reads as a link.
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens a browser page for the current tab. An index outside 0 to 2 matches no
                // case, so nothing opens.
                switch (currentTab) {
                    // 視力保健小提醒 / 保健小提醒
                    case 0: {
                        // Same test as initTagFragment. When it holds, tab 0 is the sight tab and
                        // opens the eye page; otherwise tab 0 is the single general tab and opens
                        // the body page.
                        if (HealthDataHelper.isSightEnabled(HealthQAActivity.this) || FeatureFlags.isEnabled(8)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/eye/hygiene/flyer/list")));

                        } else {
                            // The single general tab opens the same page as tab 2 in the three-tab
                            // layout.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list")));
                        }
                        break;
                    }
                    // 口腔保健小提醒
                    case 1: {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/oral/hygiene/flyer/list")));
                        break;
                    }
                    // 健康體位小提醒
                    case 2: {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list")));
                        break;
                    }
                }

            }
        });

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void initNavigationBar() {

        // Builds a bar with a back button on the left, an optional announcement button on the
        // right and a title from HealthDataHelper.
        NavigationBar navigationBar = NavigationBar.newInstance();

        //----------------------------------------------------------------------------------------------------------------------------------

        View.OnClickListener onBackClick = view -> HealthQAActivity.this.onBackClicked(view);
        View.OnClickListener onAnnouncementClick = view -> HealthQAActivity.this.onAnnouncementClicked(view);

        // Dimensions are read in pixels. The mail box button gets pic_size for both width and
        // height, while the back button is created with null sizes.
        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView backButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);
        ImageView mailBoxButton = NavigationBar.createButton(this, R.drawable.icon_ann_white2, iconSize, iconSize, Color.WHITE, onAnnouncementClick);
        mailBoxButton.setId(R.id.healthAnnBtn);

        navigationBar.setLeftView(backButton);

        // The announcement button is attached only when feature flag 3 is on. Otherwise it is
        // built but never placed.
        if (FeatureFlags.isEnabled(3)) {
            navigationBar.setRightView(mailBoxButton, margin);
        }

        navigationBar.setTitle(HealthDataHelper.getInstance().getTitle(this, false));

        //----------------------------------------------------------------------------------------------------------------------------------

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the bar when the container is empty and replaces any fragment already there, for
        // example one restored with saved state, so only one bar is shown.
        Fragment pageFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (pageFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            // commitAllowingStateLoss does not throw if the activity state was already saved, but
            // the change can then be lost on restore.
            transaction.commitAllowingStateLoss();

        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();

        }

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void initTagFragment() {

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //--------------------------------------------------------------------------------------------------------------------------------------

        String[] tagTitles;

        Fragment pageFragment = fragmentManager.findFragmentById(R.id.modeltabLayout);

        //--------------------------------------------------------------------------------------------------------------------------------------

        JSONArray jsonArray = new JSONArray();
        // This must stay in step with the link handler and onTabSelected, which test the same
        // condition to decide what index 0 means. Three tags give indices 0, 1 and 2; one tag
        // gives only index 0.
        if (HealthDataHelper.isSightEnabled(this) || FeatureFlags.isEnabled(8)) {
            tagTitles = new String[]{"視力保健小提醒", "口腔保健小提醒", "健康體位小提醒"};

        } else {
            tagTitles = new String[]{"保健小提醒"};
        }

        // Each title becomes an object with the key tagName. The single-tab case gives
        // [{"tagName":"保健小提醒"}].
        for (int i = 0; i < tagTitles.length; i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tagName", tagTitles[i]);
                jsonArray.put(jsonObject);

            } catch (JSONException e) {
                // On failure the exception is only printed and that title is skipped, so the array
                // would hold fewer tags than tagTitles.
                e.printStackTrace();

            }
        }

        //--------------------------------------------------------------------------------------------------------------------------------------

        if (pageFragment == null) {
            // Uses the same add-or-replace rule as the navigation bar, so repeated setup leaves
            // one tab strip in modeltabLayout.
            fragmentTransaction.add(R.id.modeltabLayout, FunctionTag.newInstance(jsonArray, 0));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltabLayout, FunctionTag.newInstance(jsonArray, 0));
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void showQuestions(List<JSONObject> items) {

        // Drops the previous tab's rows so the lists do not pile up. An empty list leaves the
        // container empty.
        listContainer.removeAllViews();

        //--------------------------------------------------------------------------------------------------------------------------------------

        for (JSONObject item : items) {
            // Inflating with a null parent drops the layout params of the row's root element,
            // which is why itemLayoutParams is set before the row is added.
            LinearLayout containerLayout = (LinearLayout) inflater.inflate(R.layout.item_health_qa, null);

            LinearLayout questionLayout = (LinearLayout) containerLayout.findViewById(R.id.linear_question);
            TextView indexText = (AlleTextView) containerLayout.findViewById(R.id.tv_index);
            AlleTextView titleText = (AlleTextView) containerLayout.findViewById(R.id.tv_title);
            ImageView moreIcon = (ImageView) containerLayout.findViewById(R.id.img_icon);
            CardView answerCard = (CardView) containerLayout.findViewById(R.id.cardview_answer);
            TextView answerText = (AlleTextView) containerLayout.findViewById(R.id.tv_answer);

            // optInt gives 0 for a missing or non-numeric id and optString gives "" for missing
            // text. For example, id 3 shows "Q3." and a missing id shows "Q0.".
            int id = item.optInt("id");
            String question = item.optString("question");
            String answer = item.optString("answer");

            indexText.setText(String.format("Q%s.", id));
            titleText.setText(question);
            answerText.setText(answer);

            // Each listener captures its own row's views, so a tap toggles only that row. A
            // visible answer collapses; any other visibility expands.
            questionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (answerCard.getVisibility() == View.VISIBLE) {
                        answerCard.setVisibility(View.GONE);
                        moreIcon.setImageResource(R.drawable.icon_chevron_right);
                        titleText.setTextColor(Color.parseColor("#464646"));

                    } else {
                        answerCard.setVisibility(View.VISIBLE);
                        moreIcon.setImageResource(R.drawable.icon_chevron_down);
                        // The title colour marks a row as expanded, and the collapse branch sets
                        // it back.
                        titleText.setTextColor(Color.parseColor("#007b9f"));
                    }

                }
            });

            containerLayout.setLayoutParams(itemLayoutParams);
            listContainer.addView(containerLayout);
        }

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void setupActivity() {
        // The order matters here. The link view and container must exist before onTabSelected(0) sets
        // the link text and fills the list, and inflater and row params must exist before
        // showQuestions runs.
        appSession = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        // Cached once and used for every row in showQuestions.
        inflater = LayoutInflater.from(this);
        // Wrap-content in both directions with weight 1.
        itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        //--------------------------------------------------------------------------------------------------------------------------------------

        initLinkView();
        initNavigationBar();
        initTagFragment();

        //--------------------------------------------------------------------------------------------------------------------------------------

        onTabSelected(0);

    }

    public void closeActivity() {
        finish();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onTabSelected(int id) {

        // Stored before the switch so a link tap made after this call uses the new tab.
        currentTab = id;

        //--------------------------------------------------------------------------------------------------------------------------------------

        switch (currentTab) {
            // 視力保健小提醒 / 保健小提醒
            case 0: {
                // Every tab shows the same link text; only the target page differs by tab.
                linkText.setText("臺灣健康促進學校網站");

                // The sight list is shown under the three-tab condition, and the "health" list is
                // shown for the single general tab.
                boolean isSightEnable = HealthDataHelper.isSightEnabled(this);
                if (isSightEnable || FeatureFlags.isEnabled(8)) {
                    showQuestions(HealthDataHelper.getInstance().getQuestions("sight"));
                } else {
                    showQuestions(HealthDataHelper.getInstance().getQuestions("health"));
                }

                break;
            }
            // 口腔保健小提醒
            case 1: {
                linkText.setText("臺灣健康促進學校網站");
                // Oral-care tab: questions in the "tooth" category.
                showQuestions(HealthDataHelper.getInstance().getQuestions("tooth"));
                break;
            }
            // 健康體位小提醒
            case 2: {
                linkText.setText("臺灣健康促進學校網站");
                // Body tab: the "health" category, the same list the single general tab shows.
                showQuestions(HealthDataHelper.getInstance().getQuestions("health"));
                break;
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place first because setupActivity looks up views by id.
        setContentView(R.layout.activity_health_q_a);
        AppGlobals.getInstance().pushActivity(this);
        setupActivity();

    }

    public void openAnnouncement() {
        // Reached from the navigation bar's mail box button through onAnnouncementClicked.
        startActivity(new Intent(this, HealthAnnActivity.class));
    }
}
