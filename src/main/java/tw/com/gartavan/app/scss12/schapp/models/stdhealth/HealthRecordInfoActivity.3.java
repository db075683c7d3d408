package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import app.listener.ApiCallback;
import app.health.HealthDataHelper;
import app.core.AppLog;

import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Screen listing health record sections, each with a title, a status, a text and an expandable
 * detail container. Tapping a section row scrolls the ScrollView to that section.
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {

    private AlleTextView bellyTitleText;
    private AlleTextView spineTitleText;
    private AlleTextView reproductionTitleText;
    private AlleTextView skinTitleText;
    private AlleTextView labTitleText;
    private AlleTextView bloodTitleText;
    private AlleTextView xrayTitleText;
    private AlleTextView toothTitleText;
    private AlleTextView eyeText;
    private AlleTextView earText;
    private AlleTextView headText;
    private AlleTextView chestText;
    private AlleTextView bellyText;
    private AlleTextView spineText;
    private AlleTextView reproductionText;
    private AlleTextView skinText;
    private AlleTextView toothText;
    private AlleTextView urText;
    private AlleTextView prText;
    private AlleTextView bloodText;
    private AlleTextView xrayText;
    private LinearLayout tabLayout;
    private LinearLayout eyeDetailLayout;
    private LinearLayout earDetailLayout;
    private LinearLayout headDetailLayout;
    private LinearLayout chestDetailLayout;
    private RoundedImageView avatar;
    private LinearLayout bellyDetailLayout;
    private ImageView icon;
    private LinearLayout spineDetailLayout;
    private ImageView toothRemindIcon;
    private LinearLayout reproductionDetailLayout;
    private AlleTextView emptyHint;
    private LinearLayout skinDetailLayout;
    private AlleTextView nameText;
    private LinearLayout labDetailLayout;
    private AlleTextView sexText;
    private LinearLayout bloodDetailLayout;
    private AlleTextView classText;
    private LinearLayout xrayDetailLayout;
    private AlleTextView typeText;
    private LinearLayout toothDetailLayout;
    private AlleTextView eyeStatusText;
    private LinearLayout eyeLayout;
    private AlleTextView earStatusText;
    private LinearLayout earLayout;
    private AlleTextView headStatusText;
    private LinearLayout headLayout;
    private AlleTextView chestStatusText;
    private LinearLayout chestLayout;
    private AlleTextView bellyStatusText;
    private LinearLayout bellyLayout;
    private AlleTextView spineStatusText;
    private LinearLayout spineLayout;
    private AlleTextView reproductionStatusText;
    private LinearLayout reproductionLayout;
    private AlleTextView skinStatusText;
    private LinearLayout skinLayout;
    private AlleTextView toothStatusText;
    private LinearLayout toothLayout;
    private AlleTextView urStatusText;
    private LinearLayout urLayout;
    private AlleTextView prStatusText;
    private LinearLayout prLayout;
    private AlleTextView bloodStatusText;
    private LinearLayout bloodLayout;
    private AlleTextView xrayStatusText;
    private LinearLayout xrayLayout;
    private AlleTextView sshisStatusText;
    private LinearLayout sshisTableLayout;
    private AlleTextView eyeTitleText;
    private ScrollView scrollView;
    private AlleTextView earTitleText;
    private RecyclerView recyclerView;
    private AlleTextView headTitleText;
    private AlleTextView chestTitleText;
    private String logTag;
    /**
     * Starts as an empty array, so it is never null before data arrives.
     */
    private JSONArray growthList = new JSONArray();

    // ===== 初始化：綁定所有 View =====
    private void bindViews() {
        // Must run after the content layout is set. findViewById returns null for any id missing
        // from that layout, and the listener setup and the scroll-offset sum later dereference
        // these fields.
        icon        = findViewById(R.id.img_icon);
        avatar      = findViewById(R.id.img_pic);
        emptyHint   = findViewById(R.id.nodata);
        nameText    = findViewById(R.id.tv_name);
        sexText     = findViewById(R.id.tv_sex);
        classText   = findViewById(R.id.tv_class);
        typeText    = findViewById(R.id.tv_type);

        // 各區塊狀態
        eyeStatusText          = findViewById(R.id.tv_eye_status);
        earStatusText          = findViewById(R.id.tv_ear_status);
        headStatusText         = findViewById(R.id.tv_head_status);
        chestStatusText        = findViewById(R.id.tv_chest_status);
        bellyStatusText        = findViewById(R.id.tv_belly_status);
        spineStatusText        = findViewById(R.id.tv_spine_status);
        reproductionStatusText = findViewById(R.id.tv_reproduction_status);
        skinStatusText         = findViewById(R.id.tv_skin_status);
        toothStatusText        = findViewById(R.id.tv_tooth_status);
        sshisStatusText        = findViewById(R.id.tv_sshis_status);
        tabLayout              = findViewById(R.id.linear_tab);

        // 展開內容容器
        eyeDetailLayout          = findViewById(R.id.linear_eye_detail);
        earDetailLayout          = findViewById(R.id.linear_ear_detail);
        headDetailLayout         = findViewById(R.id.linear_head_detail);
        chestDetailLayout        = findViewById(R.id.linear_chest_detail);
        bellyDetailLayout        = findViewById(R.id.linear_belly_detail);
        spineDetailLayout        = findViewById(R.id.linear_spine_detail);
        reproductionDetailLayout = findViewById(R.id.linear_reproduction_detail);
        skinDetailLayout         = findViewById(R.id.linear_skin_detail);
        labDetailLayout          = findViewById(R.id.linear_lab_detail);
        bloodDetailLayout        = findViewById(R.id.linear_blood_detail);
        xrayDetailLayout         = findViewById(R.id.linear_xray_detail);
        toothDetailLayout        = findViewById(R.id.linear_tooth_detail);
        recyclerView             = findViewById(R.id.recyclerView);

        urLayout        = findViewById(R.id.linear_ur);
        urStatusText    = findViewById(R.id.tv_ur_status);
        prLayout        = findViewById(R.id.linear_pr);
        prStatusText    = findViewById(R.id.tv_pr_status);
        bloodLayout     = findViewById(R.id.linear_blood);
        bloodStatusText = findViewById(R.id.tv_blood_status);
        xrayLayout      = findViewById(R.id.linear_xray);
        xrayStatusText  = findViewById(R.id.tv_xray_status);

        // 詳細操作列（外層行）
        eyeLayout          = findViewById(R.id.linear_eye);
        earLayout          = findViewById(R.id.linear_ear);
        headLayout         = findViewById(R.id.linear_head);
        chestLayout        = findViewById(R.id.linear_chest);
        bellyLayout        = findViewById(R.id.linear_belly);
        spineLayout        = findViewById(R.id.linear_spine);
        reproductionLayout = findViewById(R.id.linear_reproduction);
        skinLayout         = findViewById(R.id.linear_skin);
        toothLayout        = findViewById(R.id.linear_tooth);
        sshisTableLayout   = findViewById(R.id.linear_sshis_table);

        scrollView = findViewById(R.id.scrollView);

        // 各區塊標題
        eyeTitleText          = findViewById(R.id.tv_eye_title);
        earTitleText          = findViewById(R.id.tv_ear_title);
        headTitleText         = findViewById(R.id.tv_head_title);
        chestTitleText        = findViewById(R.id.tv_chest_title);
        bellyTitleText        = findViewById(R.id.tv_belly_title);
        spineTitleText        = findViewById(R.id.tv_spine_title);
        reproductionTitleText = findViewById(R.id.tv_reproduction_title);
        skinTitleText         = findViewById(R.id.tv_skin_title);
        labTitleText          = findViewById(R.id.tv_lab_title);
        bloodTitleText        = findViewById(R.id.tv_blood_title);
        xrayTitleText         = findViewById(R.id.tv_xray_title);
        toothTitleText        = findViewById(R.id.tv_tooth_title);
        toothRemindIcon       = findViewById(R.id.img_tooth_remind);

        // 各區塊文字
        eyeText          = findViewById(R.id.tv_eye);
        earText          = findViewById(R.id.tv_ear);
        headText         = findViewById(R.id.tv_head);
        chestText        = findViewById(R.id.tv_chest);
        bellyText        = findViewById(R.id.tv_belly);
        spineText        = findViewById(R.id.tv_spine);
        reproductionText = findViewById(R.id.tv_reproduction);
        skinText         = findViewById(R.id.tv_skin);
        toothText        = findViewById(R.id.tv_tooth);
        urText           = findViewById(R.id.tv_ur);
        prText           = findViewById(R.id.tv_pr);
        bloodText        = findViewById(R.id.tv_blood);
        xrayText         = findViewById(R.id.tv_xray);
    }

    /**
     * Static accessor used in the click listener's offset sum. It returns null until bindViews has
     * run.
     */
    static LinearLayout getReproductionDetail(HealthRecordInfoActivity activity) {
        return activity.reproductionDetailLayout;
    }

    // ===== 綁定事件 =====
    private void bindTabClickListeners() {
        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Base offset: the top layout's measured height plus one margin. Tapping the eye
                // row, which has no case below, scrolls exactly here. All heights are read from
                // the most recent measure pass, so a tap before the first layout sums whatever has
                // been measured so far, possibly 0.
                int totalHeight = HealthRecordInfoActivity.getTopLayout(HealthRecordInfoActivity.this).getMeasuredHeight()
                        + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                // 刻意不 break：由點選的區塊往上累加前面各區塊的高度
                switch (view.getId()) {
                    // Each case adds the title height, detail height and one margin of the section
                    // directly above the tapped one, then falls into the next case. The case order
                    // must therefore mirror the on-screen section order from bottom to top, and a
                    // new section needs its case inserted at the matching point in the chain.
                    // Example: with top 200, margin 16, eye title 40 and eye detail 300, tapping
                    // ear gives 200 + 16 + 40 + 300 + 16 = 572.
                    case R.id.linear_blood:
                        totalHeight += HealthRecordInfoActivity.getLabTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getLabDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    // The pr and ur rows share one offset. Both start by adding the tooth section
                    // and then continue down the same chain.
                    case R.id.linear_pr:
                    case R.id.linear_ur:
                        totalHeight += HealthRecordInfoActivity.getToothTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getToothDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_tooth:
                        totalHeight += HealthRecordInfoActivity.getSkinTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getSkinDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_skin:
                        totalHeight += HealthRecordInfoActivity.getReproductionTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getReproductionDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_reproduction:
                        totalHeight += HealthRecordInfoActivity.getSpineTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getSpineDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_spine:
                        totalHeight += HealthRecordInfoActivity.getBellyTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getBellyDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_belly:
                        totalHeight += HealthRecordInfoActivity.getChestTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getChestDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_chest:
                        totalHeight += HealthRecordInfoActivity.getHeadTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getHeadDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_head:
                        totalHeight += HealthRecordInfoActivity.getEarTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getEarDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_ear:
                        totalHeight += HealthRecordInfoActivity.getEyeTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getEyeDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);
                        // The eye section is the topmost one added, so the fall-through chain
                        // stops here.
                        break;

                    // This case adds the blood section alone and then breaks, without adding any
                    // sections above it.
                    case R.id.linear_xray:
                        totalHeight += HealthRecordInfoActivity.getBloodTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getBloodDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);
                        break;

                    // The eye row and any unlisted view id land here and keep the base offset.
                    default:
                        break;
                }

                AppLog.log(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "height = " + totalHeight);
                // Copied to a final local so the Runnable can capture it.
                final int scrollY = totalHeight;
                // Posting defers the scroll to a later pass of the main thread's message queue,
                // after this click handler returns. smoothScrollTo animates the move, and
                // ScrollView clamps the target to its scroll range, so an oversized sum stops at
                // the bottom.
                HealthRecordInfoActivity.getScrollView(HealthRecordInfoActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        HealthRecordInfoActivity.getScrollView(HealthRecordInfoActivity.this).smoothScrollTo(0, scrollY);
                    }
                });
            }
        };

        // One listener serves every row and dispatches by view id. A row registered here whose id
        // has no case scrolls only to the base offset. bindViews must run first, since a null
        // field here throws NullPointerException.
        eyeLayout.setOnClickListener(tabClick);
        earLayout.setOnClickListener(tabClick);
        headLayout.setOnClickListener(tabClick);
        chestLayout.setOnClickListener(tabClick);
        bellyLayout.setOnClickListener(tabClick);
        spineLayout.setOnClickListener(tabClick);
        reproductionLayout.setOnClickListener(tabClick);
        skinLayout.setOnClickListener(tabClick);
        toothLayout.setOnClickListener(tabClick);
        prLayout.setOnClickListener(tabClick);
        urLayout.setOnClickListener(tabClick);
        bloodLayout.setOnClickListener(tabClick);
        xrayLayout.setOnClickListener(tabClick);
    }

    /**
     * Static accessor for the skin row. It is null until bindViews has run.
     */
    static LinearLayout getSkinLayout(HealthRecordInfoActivity activity) {
        return activity.skinLayout;
    }

    /**
     * Builds a new NavigationBar on every call and places it in R.id.modeltopLayout, so repeated
     * calls leave only one bar in that container.
     */
    private void showNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        // Taps on the left button are forwarded, with the tapped view, to onReloadClick.
        View.OnClickListener listener = view -> onReloadClick(view);

        navigationBar.setLeftButton(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, listener));

        navigationBar.setTitle(HealthDataHelper.getInstance().getTitle(this, false));
        FragmentManager fm = Y0();
        FragmentTransaction ft = fm.n();

        // The branch depends on whether j0 returns null for the container. c is used on null and r
        // otherwise, and both paths end with j on the same transaction.
        if (fm.j0(R.id.modeltopLayout) == null) {
            ft.c(R.id.modeltopLayout, navigationBar);
            ft.j();
            return;
        }
        ft.r(R.id.modeltopLayout, navigationBar);
        ft.j();
    }
}
