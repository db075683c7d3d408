package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import app.listener.ApiCallback;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {

    /**
     * Adapter of the health record list; the view type picks the row layout
     * (header, weight/height chart, body test or injury record).
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        /**
         * Builds a holder for one row type. View type 1 is the weight/height chart, 2 the body
         * test, 3 an injury record, and every other value, including 0 or an unknown code, falls
         * through to the header row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                // Every branch passes the parent so the row's root layout params are applied, and
                // false because RecyclerView attaches the view itself.
                View view = inflater.inflate(R.layout.item_health_record_info_wh, parent
                , false);

                return new ChartViewHolder(view);

            } else if (viewType == 3) {
                // Injury rows reuse the general student health item layout, so InjuryViewHolder
                // hides the parts this screen does not use.
                View view = inflater.inflate(R.layout.item_std_health_2, parent, false); //受傷紀錄載入

                return new InjuryViewHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.item_health_record_info_bodytest, parent, false);

                return new BodyTestViewHolder(view);

            } else {
                View view = inflater.inflate(R.layout.item_health_record_info_header, parent, false);

                return new HeaderViewHolder(view);

            }

        }

        /**
         * Caches the header's views once per holder, so binding a recycled row does not repeat the
         * lookups.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout sightBlock;
            LinearLayout whBlock;
            LinearLayout bodyTestBlock;
            LinearLayout stdHealthBlock;
            LinearLayout swimBlock;
            CardView bmiCard;

            ImageView whEnterImage;
            ImageView bodyTestEnterImage;
            ImageView stdHealthEnterImage;
            ImageView swimImage;

            AlleTextView gradeText;
            AlleTextView sightDateText;
            LinearLayout sightDataLayout;

            AlleTextView bmiText;
            AlleTextView bmiStatusText;
            ImageView whRemindImage;
            AlleTextView whDateText;
            AlleTextView heightText;
            AlleTextView compareHeightText;
            AlleTextView weightText;
            AlleTextView compareWeightText;

            AlleTextView stdHealthCountText;
            AlleTextView stdHealthCountInnerText;
            AlleTextView stdHealthCountOuterText;

            AlleTextView swimText;
            AlleTextView swimRankText;
            AlleTextView saveRankText;

            AlleTextView sightNoDataText;

            HeaderViewHolder(View itemView) {
                super(itemView);

                // findViewById casts to the field's type, so changing a view's class in the layout
                // throws ClassCastException when the holder is built, not when it is bound. The
                // same applies to every holder here.
                rootLayout = itemView.findViewById(R.id.layout);
                sightBlock = itemView.findViewById(R.id.linear_block_sight);
                whBlock = itemView.findViewById(R.id.linear_block_wh);
                bodyTestBlock = itemView.findViewById(R.id.linear_block_bodytest);
                stdHealthBlock = itemView.findViewById(R.id.linear_block_stdhealth);
                swimBlock = itemView.findViewById(R.id.linear_block_swim);
                bmiCard = itemView.findViewById(R.id.card_bmi_status);

                whEnterImage = itemView.findViewById(R.id.img_wh_enter);
                bodyTestEnterImage = itemView.findViewById(R.id.img_bodytest_enter);
                stdHealthEnterImage = itemView.findViewById(R.id.img_stdhealth_enter);
                swimImage = itemView.findViewById(R.id.img_swim);


                gradeText = itemView.findViewById(R.id.tv_grade);
                sightDateText = itemView.findViewById(R.id.tv_sight_date);
                sightDataLayout = itemView.findViewById(R.id.linear_sight_data);

                bmiText = itemView.findViewById(R.id.tv_bmi);
                bmiStatusText = itemView.findViewById(R.id.tv_bmi_status);
                whRemindImage = itemView.findViewById(R.id.img_wh_remind);
                whDateText = itemView.findViewById(R.id.tv_wh_date);
                heightText = itemView.findViewById(R.id.tv_height);
                compareHeightText = itemView.findViewById(R.id.tv_compare_height);
                weightText = itemView.findViewById(R.id.tv_weight);
                compareWeightText = itemView.findViewById(R.id.tv_compare_weight);

                stdHealthCountText = itemView.findViewById(R.id.tv_stdhealth_count);
                stdHealthCountInnerText = itemView.findViewById(R.id.tv_stdhealth_count_inner);
                stdHealthCountOuterText = itemView.findViewById(R.id.tv_stdhealth_count_outer);

                swimText = itemView.findViewById(R.id.tv_swim);
                swimRankText = itemView.findViewById(R.id.tv_swim_rank);
                saveRankText = itemView.findViewById(R.id.tv_save_rank);

                sightNoDataText = itemView.findViewById(R.id.tv_sight_nodata);

                // This runs only when the holder is created. A recycled header keeps whatever
                // visibility binding last set, so any code that shows the sight date must also
                // hide it again where needed.
                sightDateText.setVisibility(View.GONE);
            }
        }

        class BodyTestViewHolder extends RecyclerView.ViewHolder {
            LinearLayout blockBodyTest;
            AlleTextView degreeText;

            BodyTestViewHolder(View itemView) {
                super(itemView);

                // Ids are looked up only inside this row's inflated view, so sharing
                // linear_block_bodytest with the header layout does not make the two clash.
                blockBodyTest = itemView.findViewById(R.id.linear_block_bodytest);
                degreeText = itemView.findViewById(R.id.tv_degree);


            }
        }

        class InjuryViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView timeText;
            AlleTextView placeText;
            AlleTextView bodyPartsText;
            AlleTextView injuryStatusText;
            AlleTextView symptomText;
            AlleTextView temperatureText;
            AlleTextView leaveTimeText;
            AlleTextView memoText;

            ImageView sickImage;
            LinearLayout placeLayout;
            LinearLayout bodyPartsLayout;
            LinearLayout injuryStatusLayout;
            LinearLayout temperatureLayout;
            LinearLayout memoLayout;

            AlleTextView signText;

            LinearLayout rootLayout;
            LinearLayout innerStatusBgLayout;
            LinearLayout outerStatusBgLayout;

            LinearLayout photoLayout;
            LinearLayout photoContainer;
            LinearLayout symptomBgLayout;
            LinearLayout bodyStateBgLayout;
            LinearLayout notiLayout;
            RelativeLayout leftBaseLayout;
            AlleTextView innerStatusText;
            AlleTextView outerStatusText;
            AlleTextView bodyStateText;

            AlleTextView replyUserText;
            AlleTextView parAttentionText;
            AlleTextView parNotiText;
            AlleTextView noRestText;
            ImageView enterImage;
            View underBaseLine;

            LinearLayout contentLayout;


            /**
             * Binds the injury card's views. The flags at the end turn this layout into a
             * read-only history entry.
             */
            InjuryViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                timeText = itemView.findViewById(R.id.tv_time);
                placeText = itemView.findViewById(R.id.tv_place);
                bodyPartsText = itemView.findViewById(R.id.tv_bodyparts);
                injuryStatusText = itemView.findViewById(R.id.tv_injury_status);
                symptomText = itemView.findViewById(R.id.tv_msymptom);
                temperatureText = itemView.findViewById(R.id.tv_temperture);
                leaveTimeText = itemView.findViewById(R.id.tv_leavetime);
                memoText = itemView.findViewById(R.id.tv_memo);

                sickImage = itemView.findViewById(R.id.img_sick);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                memoLayout = itemView.findViewById(R.id.linear_memo);

                signText = itemView.findViewById(R.id.tv_sign);
                rootLayout = itemView.findViewById(R.id.layout);
                innerStatusBgLayout = itemView.findViewById(R.id.innerStatusBgView);
                outerStatusBgLayout = itemView.findViewById(R.id.outerStatusBgView);
                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoContainer = itemView.findViewById(R.id.linear_photo);
                symptomBgLayout = itemView.findViewById(R.id.tv_msymptom_bgView);
                bodyStateBgLayout = itemView.findViewById(R.id.bodyStateBgView);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                leftBaseLayout = itemView.findViewById(R.id.leftBaseLine);
                innerStatusText = itemView.findViewById(R.id.innerStatus);
                outerStatusText = itemView.findViewById(R.id.outerStatus);
                bodyStateText = itemView.findViewById(R.id.tv_bodyState);

                replyUserText = itemView.findViewById(R.id.replyUser);
                parAttentionText = itemView.findViewById(R.id.tv_par_attention);
                parNotiText = itemView.findViewById(R.id.tv_par_noti);
                noRestText = itemView.findViewById(R.id.tv_no_rest);
                enterImage = itemView.findViewById(R.id.img_enter);
                underBaseLine = itemView.findViewById(R.id.underBaseLine);

                contentLayout = itemView.findViewById(R.id.linear_contentLayout);

                // Name, sick icon, signature, parent notices, no-rest label, enter arrow and
                // bottom line are hidden once at creation. If binding ever shows one of them, it
                // must hide it again for other records, or a recycled card carries the old state.
                nameText.setVisibility(View.GONE);
                sickImage.setVisibility(View.GONE);
                // The left base line is forced visible regardless of the layout's default, so each
                // injury entry keeps the connecting line of a timeline.
                leftBaseLayout.setVisibility(View.VISIBLE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                noRestText.setVisibility(View.GONE);
                parAttentionText.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
                underBaseLine.setVisibility(View.GONE);
            }

        }

        /**
         * Holds the chart row. linear_block_wh is looked up in this row's own view, separate from
         * the header's block with the same id.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {
            AlleTextView evaluateView;

            LineChart lineChart;
            LinearLayout blockLayout;
            RelativeLayout chartContainer;

            ChartViewHolder(View itemView) {
                super(itemView);
                evaluateView = itemView.findViewById(R.id.tv_evaluate);
                lineChart = itemView.findViewById(R.id.lineChart);
                // The LineChart is created with the row and reused when the row is recycled. Data
                // or styling set while binding stays on it until it is replaced.
                blockLayout = itemView.findViewById(R.id.linear_block_wh);
                chartContainer = itemView.findViewById(R.id.relative_chart);


            }
        }
    }
}
