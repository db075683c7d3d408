package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import app.listener.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import user.StudentInfo;

import base.BaseActivity;

import ui.DensityUtil;
import app.ui.ViewStyler;

import app.core.AppLog;

import app.date.DateTools;

import config.FeatureFlags;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import image.BitmapUtil;

import app.health.HealthDataHelper;

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {

    private String stdNo;
    private StudentInfo studentInfo;
    private JSONArray chartData;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout emptyLayout;
    private LinearLayout tabLayout;
    private LinearLayout yearLayout;
    private LinearLayout semesterLayout;
    private LinearLayout filterLayout;
    private LinearLayout listLayout;
    private LinearLayout chartLayout;
    private LinearLayout remindLayout;
    private LinearLayout bottomLayout;
    private String logTag;

    /**
     * The adapter binds JSON items by view type: 0 is a header, 1 a chart, 2 a body test and 3 an
     * injury record. How a header renders depends on showType.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {

        private List allItems;
        private String showType;
        private Boolean[] expanded;
        private final int typeHeader;
        private final int typeChart;
        private final int typeBodyTest;
        private final int typeInjury;
        private final String[] gradeNames;
        private final String[] semesterNames;
        private final int[] rankIcons;
        private final String[] rankLabels;
        private final LayoutInflater inflater;
        private List items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = (JSONObject) this.items.get(position);
            int viewType = getItemViewType(position);
            if (object == null) {
                object = new JSONObject();
            }
            AppLog.d(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "object = " + object);
            try {
                switch (viewType) {

                    // header
                    case 0:
                        // The holder is reused across show types, so every block is hidden first
                        // and only the block for the current showType is made visible again.
                        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                        headerHolder.stdHealthBlock.setVisibility(View.GONE);
                        headerHolder.whBlock.setVisibility(View.GONE);
                        headerHolder.sightBlock.setVisibility(View.GONE);
                        headerHolder.bodyTestBlock.setVisibility(View.GONE);
                        headerHolder.swimBlock.setVisibility(View.GONE);

                        headerHolder.sightNoDataText.setVisibility(View.GONE);

                        // Clearing the listener stops a recycled holder from toggling a previous
                        // header. Only stdhealth with data, bodytest and wh set a new listener.
                        headerHolder.rootLayout.setOnClickListener(null);
                        ViewStyler.of(HealthRecordInfoActivity.this)
                                .setShape(1)
                                .setColor("#7c67ac").applyTo(headerHolder.gradeText);
                        AppLog.d(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "show_type = " + this.showType);
                        // An unknown showType leaves every block hidden. A null showType throws
                        // inside the try and is only logged.
                        switch (this.showType) {
                            case "stdhealth":
                                headerHolder.stdHealthBlock.setVisibility(View.VISIBLE);
                                int headerIndex1 = object.optInt("header");
                                int innerCount = object.optInt("innercount");
                                int outerCount = object.optInt("outercount");
                                String seyear1 = object.optString("seyear");
                                String sesem1 = object.optString("sesem");
                                // A missing "datalist" counts as empty, which shows 0 and hides
                                // the chevron.
                                JSONArray jsonArray = object.has("datalist")?object.optJSONArray("datalist"):new JSONArray();
                                try {
                                    // The grade index is seyear minus the entry year plus one. For
                                    // example, seyear 110 with entry year 108 gives 3, which
                                    // selects gradeNames[3]. An index of 0, one year before entry,
                                    // uses the "幼" prefix instead of gradeNames. A parse failure
                                    // or an out-of-range index only prints the stack trace and
                                    // leaves gradeText unchanged.
                                    int i = Integer.parseInt(seyear1) - Integer.parseInt(HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this).getEntryYear()) + 1;
                                    if(i == 0){
                                        // sesem is used directly as an index into semesterNames.
                                        headerHolder.gradeText.setText(String.format("%s%s", "幼",semesterNames[Integer.parseInt(sesem1)]));
                                    }else{
                                        headerHolder.gradeText.setText(String.format("%s%s", gradeNames[i], semesterNames[Integer.parseInt(sesem1)]));
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                headerHolder.stdHealthCountText.setText(String.valueOf(jsonArray.length()));
                                headerHolder.stdHealthCountInnerText.setText(String.valueOf(innerCount));
                                headerHolder.stdHealthCountOuterText.setText(String.valueOf(outerCount));

                                if(jsonArray.length() == 0){
                                    headerHolder.stdHealthEnterImage.setVisibility(View.GONE);
                                }else{
                                    headerHolder.stdHealthEnterImage.setVisibility(View.VISIBLE);
                                    // An expanded header shows the down chevron, and a collapsed
                                    // header shows the up chevron.
                                    if (expanded[headerIndex1]) {
                                        headerHolder.stdHealthEnterImage.setImageResource(R.drawable.icon_chevron_down);
                                    } else {
                                        headerHolder.stdHealthEnterImage.setImageResource(R.drawable.icon_chevron_up);
                                    }
                                    // The toggle is attached only when there are records to
                                    // expand. With an empty list, the listener cleared above stays
                                    // null.
                                    headerHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The flag lives in the adapter's expanded array,
                                            // indexed by the item's "header" value, not in the
                                            // JSON. refreshItems rebuilds the visible list from
                                            // it.
                                            HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex1] = !HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex1];
                                            HealthRecordAdapter.this.refreshItems();
                                        }
                                    });
                                }
                                break;

                            case "swim":
                                headerHolder.swimBlock.setVisibility(View.VISIBLE);
                                // Swim data is read from the nested "oridata" object. If it is
                                // missing, the next line throws and the outer catch ends this
                                // bind.
                                JSONObject swim = object.optJSONObject("oridata");
                                String seyear2 = swim.optString("seyear");
                                String sesem2 = swim.optString("sesem");
                                String rank = swim.optString("rank");
                                String saveRank = swim.optString("save_rank");
                                try {
                                    // This uses the same year-to-grade formula but has no special
                                    // case for index 0. An out-of-range index is caught here and
                                    // leaves gradeText unchanged.
                                    int i = Integer.parseInt(seyear2) - Integer.parseInt(HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this).getEntryYear()) + 1;
                                    headerHolder.gradeText.setText(String.format("%s%s", gradeNames[i], semesterNames[Integer.parseInt(sesem2)]));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // The badge appears only when both ranks are non-blank and not
                                // "0". INVISIBLE keeps the badge's space in the layout.
                                if (StringUtil.isBlank(rank)
                                        || StringUtil.isBlank(saveRank)
                                        || rank.equals("0")
                                        || saveRank.equals("0")) {
                                    headerHolder.swimImage.setVisibility(View.INVISIBLE);
                                    headerHolder.swimText.setText("");
                                } else {
                                    headerHolder.swimImage.setVisibility(View.VISIBLE);
                                    // The lower of the two ranks picks the icon and label, with
                                    // rank 1 mapping to index 0. For example, rank 3 and save_rank
                                    // 2 give i = 2, which selects rankIcons[1].
                                    int i = Integer.parseInt(rank) <= Integer.parseInt(saveRank)?Integer.parseInt(rank):Integer.parseInt(saveRank);
                                    headerHolder.swimImage.setImageResource(rankIcons[i - 1]);
                                    headerHolder.swimText.setText(rankLabels[i - 1]);
                                }
                                // Blank shows "未測試" and "0" shows "未達一級". Otherwise the rank
                                // number indexes gradeNames to form the level text.
                                if (StringUtil.isBlank(rank))
                                    headerHolder.swimRankText.setText("未測試");
                                else if (rank.equals("0"))
                                    headerHolder.swimRankText.setText("未達一級");
                                else
                                    headerHolder.swimRankText.setText(String.format("第%s級", gradeNames[Integer.parseInt(rank)]));
                                if (StringUtil.isBlank(saveRank))
                                    headerHolder.saveRankText.setText("未測試");
                                else if (saveRank.equals("0"))
                                    headerHolder.saveRankText.setText("未達一級");
                                else
                                    headerHolder.saveRankText.setText(String.format("第%s級", gradeNames[Integer.parseInt(rank)]));
                                break;
                            case "bodytest":
                                headerHolder.bodyTestBlock.setVisibility(View.VISIBLE);
                                String seyear3 = object.optString("seyear");
                                String sesem3 = object.optString("sesem");
                                int headerIndex3 = object.optInt("header");
                                try {
                                    // Body test grades come from HealthDataHelper.getGradeIndex
                                    // rather than the inline year formula used above.
                                    headerHolder.gradeText.setText(String.format("%s%s", gradeNames[HealthDataHelper.getGradeIndex(seyear3, HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this))], semesterNames[Integer.parseInt(sesem3)]));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Body test headers are always expandable; there is no check for
                                // an empty list, unlike stdhealth.
                                if (expanded[headerIndex3]) {
                                    headerHolder.bodyTestEnterImage.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerHolder.bodyTestEnterImage.setImageResource(R.drawable.icon_chevron_up);
                                }
                                headerHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex3] = !HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex3];
                                        HealthRecordAdapter.this.refreshItems();
                                    }
                                });
                                break;
                            case "sight":
                                headerHolder.sightBlock.setVisibility(View.VISIBLE);
                                try {
                                    // A missing "sight" object gives an empty one, so every value
                                    // falls back to "0".
                                    JSONObject sightData = object.has("sight") ? object.optJSONObject("sight") : new JSONObject();
                                    int gradeId = object.optInt("gradeid", 0);
                                    int sem = object.optInt("sem", 0);
                                    // The float values used for icon color come from "sight0l" and
                                    // "sight0r". The displayed text comes from "sight0l2" and
                                    // "sight0r2", and the glasses values from "sightl2" and
                                    // "sightr2". A non-numeric value throws here; the catch below
                                    // then shows sightBlock with whatever was filled before the
                                    // failure.
                                    float sight0l_2 = Float.parseFloat(sightData.optString("sight0l", "0"));
                                    float sight0r_2 = Float.parseFloat(sightData.optString("sight0r", "0"));
                                    String sight0l = sightData.optString("sight0l2", "0");
                                    String sight0r = sightData.optString("sight0r2", "0");
                                    float sightl = Float.parseFloat(sightData.optString("sightl2", "0"));
                                    float sightr = Float.parseFloat(sightData.optString("sightr2", "0"));
                                    int enearl = sightData.optInt("enearl");
                                    int enearr = sightData.optInt("enearr");
                                    int efarl = sightData.optInt("efarl");
                                    int efarr = sightData.optInt("efarr");
                                    int esanl = sightData.optInt("esanl");
                                    int esanr = sightData.optInt("esanr");
                                    String date1 = sightData.optString("date1");
                                    AppLog.d(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "date1 = " + date1);
                                    AppLog.d(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "gradeid1 = " + gradeId);
                                    // gradeid 0 means the header shows the test date, on two
                                    // lines, instead of grade and semester. If "date1" is blank
                                    // inside the sight object, the top-level "date1" is shown
                                    // unformatted.
                                    if (gradeId == 0) {
                                        if (!StringUtil.isBlank(date1)) {
                                            headerHolder.gradeText.setText(DateTools.formatDate(date1, "YYY\nMM/dd"));
                                        } else {
                                            headerHolder.gradeText.setText(object.optString("date1"));
                                        }
                                    } else {
                                        headerHolder.gradeText.setText(String.format("%s%s", gradeNames[gradeId], semesterNames[sem]));
                                    }

                                    // When both displayed bare-eye strings are "0", the no-data
                                    // text replaces the block. The return then leaves
                                    // onBindViewHolder entirely, which is harmless only because
                                    // nothing follows the outer switch but the catch.
                                    if ("0".equals(sight0l) && "0".equals(sight0r)) {
                                        headerHolder.sightNoDataText.setVisibility(View.VISIBLE);
                                        headerHolder.sightBlock.setVisibility(View.GONE);
                                        return;
                                    }
                                    List<JSONObject> objects = new ArrayList<>();

                                    JSONObject object1 = new JSONObject();
                                    object1.put("title_left", "裸視左");
                                    object1.put("content_left", sight0l);
                                    // The red icon is used when the value lies in [-7, 9) and the
                                    // blue icon otherwise. For example, 0.5 and the default 0 both
                                    // give red, while 9 and -8 give blue.
                                    if (sight0l_2 < 9 && sight0l_2 >= -7)
                                        object1.put("res_left", R.drawable.icon_red_sight_remind);
                                    else
                                        object1.put("res_left", R.drawable.icon_blue_sight_remind);
                                    object1.put("title_right", "裸視右");
                                    object1.put("content_right", sight0r);
                                    if (sight0r_2 < 9 && sight0r_2 >= -7)
                                        object1.put("res_right", R.drawable.icon_red_sight_remind);
                                    else
                                        object1.put("res_right", R.drawable.icon_blue_sight_remind);

                                    objects.add(object1);

                                    JSONObject object2 = new JSONObject();
                                    // A row is added only for sides that are nonzero. If only one
                                    // side is nonzero, the other title and content stay empty; if
                                    // both are zero, no row is added. The three rows that follow
                                    // use the same rule. None of these rows set res_left or
                                    // res_right, so later reads of those values give 0.
                                    if (sightl != 0 &&
                                            sightr != 0) {
                                        object2.put("title_left", "戴鏡左");
                                        object2.put("content_left", String.valueOf(sightl));
                                        object2.put("title_right", "戴鏡右");
                                        object2.put("content_right", String.valueOf(sightr));
                                        objects.add(object2);
                                    } else if (sightl != 0) {
                                        object2.put("title_left", "戴鏡左");
                                        object2.put("content_left", String.valueOf(sightl));
                                        objects.add(object2);
                                    } else if (sightr != 0) {
                                        object2.put("title_right", "戴鏡右");
                                        object2.put("content_right", String.valueOf(sightr));
                                        objects.add(object2);
                                    }

                                    JSONObject object3 = new JSONObject();
                                    if (enearl != 0 && enearr != 0) {
                                        object3.put("title_left", "近視左");
                                        object3.put("content_left", String.valueOf(enearl));
                                        object3.put("title_right", "近視右");
                                        object3.put("content_right", String.valueOf(enearr));
                                        objects.add(object3);
                                    } else if (enearl != 0) {
                                        object3.put("title_left", "近視左");
                                        object3.put("content_left", String.valueOf(enearl));
                                        objects.add(object3);
                                    } else if (enearr != 0) {
                                        object3.put("title_right", "近視右");
                                        object3.put("content_right", String.valueOf(enearr));
                                        objects.add(object3);
                                    }

                                    JSONObject object4 = new JSONObject();
                                    if (efarl != 0 && efarr != 0) {
                                        object4.put("title_left", "遠視左");
                                        object4.put("content_left", String.valueOf(efarl));
                                        object4.put("title_right", "遠視右");
                                        object4.put("content_right", String.valueOf(efarr));
                                        objects.add(object4);
                                    } else if (efarl != 0) {
                                        object4.put("title_left", "遠視左");
                                        object4.put("content_left", String.valueOf(efarl));
                                        objects.add(object4);
                                    } else if (efarr != 0) {
                                        object4.put("title_right", "遠視右");
                                        object4.put("content_right", String.valueOf(efarr));
                                        objects.add(object4);
                                    }

                                    JSONObject object5 = new JSONObject();
                                    if (esanl != 0 && esanr != 0) {
                                        object5.put("title_left", "散光左");
                                        object5.put("content_left", String.valueOf(esanl));
                                        object5.put("title_right", "散光右");
                                        object5.put("content_right", String.valueOf(esanr));
                                        objects.add(object5);
                                    } else if (esanl != 0) {
                                        object5.put("title_left", "散光左");
                                        object5.put("content_left", String.valueOf(esanl));
                                        objects.add(object5);
                                    } else if (esanr != 0) {
                                        object5.put("title_right", "散光右");
                                        object5.put("content_right", String.valueOf(esanr));
                                        objects.add(object5);
                                    }
                                    headerHolder.sightDataLayout.removeAllViews();
                                    for (JSONObject object6 : objects) {
                                        // The row is inflated with a null parent, so the XML
                                        // root's layout parameters are not applied. Rows are added
                                        // after the container was cleared above, because the
                                        // holder is reused.
                                        LinearLayout linearLayout_sight = (LinearLayout) HealthRecordInfoActivity.getInflater(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_sight, null);
                                        LinearLayout linear_left = linearLayout_sight.findViewById(R.id.linear_left);
                                        AlleTextView tv_title_left = linearLayout_sight.findViewById(R.id.tv_title_left);
                                        AlleTextView tv_sight_left = linearLayout_sight.findViewById(R.id.tv_sight_left);
                                        ImageView img_sight_left = linearLayout_sight.findViewById(R.id.img_sight_left);

                                        LinearLayout linear_right = linearLayout_sight.findViewById(R.id.linear_right);
                                        AlleTextView tv_title_right = linearLayout_sight.findViewById(R.id.tv_title_right);
                                        AlleTextView tv_sight_right = linearLayout_sight.findViewById(R.id.tv_sight_right);
                                        ImageView img_sight_right = linearLayout_sight.findViewById(R.id.img_sight_right);

                                        String title_left = object6.optString("title_left");
                                        String content_left = object6.optString("content_left");
                                        int res_left = object6.optInt("res_left");
                                        String title_right = object6.optString("title_right");
                                        String content_right = object6.optString("content_right");
                                        int res_right = object6.optInt("res_right");
                                        // show_right defaults to true, and none of the rows built
                                        // above set it, so the right half is always visible here.
                                        boolean show_right = object6.optBoolean("show_right", true);

                                        tv_title_left.setText(title_left);
                                        tv_sight_left.setText(content_left);
                                        // The icon is shown when the row has an icon and reminders
                                        // are enabled, when the school level is "20", or when
                                        // FeatureFlags.isEnabled(7, 8) holds. Only the bare-eye
                                        // row carries a nonzero res value.
                                        if ((res_left > 0
                                                && HealthDataHelper.isRemindEnabled(HealthRecordInfoActivity.this))
                                                || HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getSchoolLevel().equals("20")
                                                || FeatureFlags.isEnabled(7, 8)) {
                                            img_sight_left.setVisibility(View.VISIBLE);
                                            img_sight_left.setImageResource(res_left);
                                        } else {
                                            img_sight_left.setVisibility(View.GONE);
                                        }

                                        tv_title_right.setText(title_right);
                                        tv_sight_right.setText(content_right);
                                        if ((res_right > 0 && HealthDataHelper.isRemindEnabled(HealthRecordInfoActivity.this))
                                                || HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getSchoolLevel().equals("20")
                                                || FeatureFlags.isEnabled(7, 8)) {
                                            img_sight_right.setVisibility(View.VISIBLE);
                                            img_sight_right.setImageResource(res_right);
                                        } else {
                                            img_sight_right.setVisibility(View.GONE);
                                        }

                                        if (show_right) {
                                            linear_right.setVisibility(View.VISIBLE);
                                        } else {
                                            linear_right.setVisibility(View.GONE);
                                        }


                                        img_sight_left.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The reminder's flag is true only when this side
                                                // shows the blue icon.
                                                HealthRecordInfoActivity.showReminder(HealthRecordInfoActivity.this, "sight", res_left == R.drawable.icon_blue_sight_remind, false);
                                            }
                                        });

                                        img_sight_right.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                HealthRecordInfoActivity.showReminder(HealthRecordInfoActivity.this, "sight", res_right == R.drawable.icon_blue_sight_remind, false);
                                            }
                                        });
                                        headerHolder.sightDataLayout.addView(linearLayout_sight);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    headerHolder.sightBlock.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "wh":
                                headerHolder.whBlock.setVisibility(View.VISIBLE);
                                // A missing "wh" object gives an empty one, so height, weight and
                                // bmi2 default to "0".
                                JSONObject whData = object.has("wh") ? object.optJSONObject("wh") : new JSONObject();
                                int gradeId1 = object.optInt("gradeid", 0);
                                int sem1 = object.optInt("sem", 0);
                                int headerIndex2 = object.optInt("header");
                                String last_Height = object.optString("last_height", "0");
                                String last_weight = object.optString("last_weight", "0");
                                String height = whData.optString("height", "0");
                                String weight = whData.optString("weight", "0");
                                String bmi2 = whData.optString("bmi2", "0");
                                String bmi_id = whData.optString("bmi_id", "0");
                                String bmi_id_name = whData.optString("bmi_id_name");
                                String testday = whData.optString("testday");

                                whData.optJSONArray("yearlist");
                                // gradeid 0 shows the formatted testday, falling back to the wh
                                // object's "date1" when testday is blank.
                                if (gradeId1 == 0) {
                                    if (!StringUtil.isBlank(testday)) {
                                        headerHolder.gradeText.setText(DateTools.formatDate(testday, "YYY\nMM/dd"));
                                    } else {
                                        headerHolder.gradeText.setText(DateTools.formatDate(whData.optString("date1"), "YYY\nMM/dd"));
                                    }
                                } else {
                                    headerHolder.gradeText.setText(String.format("%s%s", gradeNames[gradeId1], semesterNames[sem1]));
                                }
                                // A negative BMI shows "未測量". A non-numeric bmi2 throws, and the
                                // outer catch skips the rest of this wh binding.
                                headerHolder.bmiText.setText(Float.parseFloat(bmi2) < 0 ? "未測量" : bmi2);
                                headerHolder.bmiStatusText.setText(bmi_id_name);
                                headerHolder.whDateText.setText(DateTools.formatDate(testday, "YYY-MM-dd"));
                                // Only the exact value -9 shows "未測量"; any other value is shown
                                // with its unit appended.
                                headerHolder.heightText.setText(Float.parseFloat(height) == -9 ? "未測量" : String.format("%scm", height));
                                headerHolder.weightText.setText(Float.parseFloat(weight) == -9 ? "未測量" : String.format("%skg", weight));

                                // A blank bmi_id hides the card, "0" uses #3fc67d, and any other
                                // value uses #ff806b.
                                if(StringUtil.isBlank(bmi_id))
                                    headerHolder.bmiCard.setVisibility(View.GONE);
                                else if (bmi_id.equals("0")) {
                                    headerHolder.bmiCard.setVisibility(View.VISIBLE);
                                    headerHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
                                } else {
                                    headerHolder.bmiCard.setVisibility(View.VISIBLE);
                                    headerHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));
                                }
                                // When reminders are off, the icon still shows for school level
                                // "20" or FeatureFlags.isEnabled(7, 8). When it shows, both
                                // branches render it the same way: blue for bmi_id "0" and red
                                // otherwise.
                                if (!HealthDataHelper.isRemindEnabled(HealthRecordInfoActivity.this)) {
                                    if(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getSchoolLevel().equals("20") || FeatureFlags.isEnabled(7, 8)){
                                        headerHolder.whRemindImage.setVisibility(View.VISIBLE);
                                        if (bmi_id.equals("0"))
                                            headerHolder.whRemindImage.setImageResource(R.drawable.icon_blue_wh_remind);
                                        else
                                            headerHolder.whRemindImage.setImageResource(R.drawable.icon_red_wh_remind);
                                        headerHolder.whRemindImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                HealthRecordInfoActivity.showReminder(HealthRecordInfoActivity.this, "wh", bmi_id.equals("0"), Integer.parseInt(bmi_id) > 0);
                                            }
                                        });

                                    }else {
                                        headerHolder.whRemindImage.setVisibility(View.GONE);
                                    }
                                }else {
                                    headerHolder.whRemindImage.setVisibility(View.VISIBLE);
                                    if (bmi_id.equals("0"))
                                        headerHolder.whRemindImage.setImageResource(R.drawable.icon_blue_wh_remind);
                                    else
                                        headerHolder.whRemindImage.setImageResource(R.drawable.icon_red_wh_remind);
                                    headerHolder.whRemindImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            HealthRecordInfoActivity.showReminder(HealthRecordInfoActivity.this, "wh", bmi_id.equals("0"), Integer.parseInt(bmi_id) > 0);
                                        }
                                    });
                                }

                                try {
                                    // The comparison is skipped only when both previous values are
                                    // "0". For example, height 150.0 against a previous 147.5
                                    // shows "2.5cm▴" in #02934b. A decrease shows the absolute
                                    // value with ▾ in #e62e91, and no change shows nothing.
                                    if (last_Height.equals("0") && last_weight.equals("0")) {
                                        headerHolder.compareHeightText.setText("");
                                        headerHolder.compareWeightText.setText("");
                                    } else {
                                        float difH = Float.parseFloat(height) - Float.parseFloat(last_Height);
                                        float difW = Float.parseFloat(weight) - Float.parseFloat(last_weight);
                                        if (difH > 0) {
                                            headerHolder.compareHeightText.setText(String.format("%.1fcm▴", difH));
                                            headerHolder.compareHeightText.setTextColor(Color.parseColor("#02934b"));
                                        } else if (difH < 0) {
                                            headerHolder.compareHeightText.setText(String.format("%.1fcm▾", -difH));
                                            headerHolder.compareHeightText.setTextColor(Color.parseColor("#e62e91"));
                                        } else {
                                            headerHolder.compareHeightText.setText("");
                                        }
                                        if (difW > 0) {
                                            headerHolder.compareWeightText.setText(String.format("%.1fkg▴", difW));
                                            headerHolder.compareWeightText.setTextColor(Color.parseColor("#02934b"));
                                        } else if (difW < 0) {
                                            headerHolder.compareWeightText.setText(String.format("%.1fkg▾", -difW));
                                            headerHolder.compareWeightText.setTextColor(Color.parseColor("#e62e91"));
                                        } else {
                                            headerHolder.compareWeightText.setText("");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // This uses the same chevron and toggle rules as the stdhealth
                                // header.
                                if (expanded[headerIndex2]) {
                                    headerHolder.whEnterImage.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerHolder.whEnterImage.setImageResource(R.drawable.icon_chevron_up);
                                }
                                headerHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex2] = !HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex2];
                                        HealthRecordAdapter.this.refreshItems();
                                    }
                                });
                                break;
                        }
                        // This break leaves the outer switch after any header type.
                        break;
                    // body test
                    case 2:
                        BodyTestViewHolder bodyTestViewHolder = (BodyTestViewHolder) holder;
                        JSONArray bodyTestList = object.has("list") ? object.optJSONArray("list") : new JSONArray();
                        String[] strings = new String[bodyTestList.length()];
                        String content = "";
                        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
                        for (int i = 0; i < bodyTestList.length(); i++) {
                            JSONObject describe = bodyTestList.optJSONObject(i);
                            String testName = describe.optString("testname");
                            // A blank or missing record or grade becomes "0". A grade of "0" also
                            // means no PR text and no question icon.
                            String record = describe.optString("record", "0");
                            String unitpr = "";
                            if ("".equals(record))
                                record = "0";
                            String unit = describe.optString("unit");
                            String degree = describe.optString("degree");
                            String gradePR = describe.optString("grade", "0");
                            if ("".equals(gradePR))
                                gradePR = "0";
                            // The unit is chosen by a substring of the test name. Unmatched tests
                            // treat record as seconds shown as minutes'seconds", so 125 becomes
                            // 2'05". A non-integer record there throws, and the outer catch
                            // abandons this bind.
                            if (testName.contains("坐姿")) {
                                unitpr = record + " cm";
                            } else if (testName.contains("跳遠")) {
                                unitpr = record + " cm";
                            } else if (testName.contains("起坐")) {
                                unitpr = record + " Times";
                            } else if (testName.contains("捲腹")) {
                                unitpr = record + " Times";
                            } else if (testName.contains("漸速")) {
                                unitpr = record + " Trips";
                            } else {
                                unitpr = String.format("%s'%s\"", Integer.parseInt(record) / 60, Integer.parseInt(record) % 60 < 10 ? "0" + Integer.parseInt(record) % 60 : Integer.parseInt(record) % 60);
                            }
                            content += String.format("%s %s\n", testName, unitpr);
                            if (testName.contains("坐姿")) {
                                strings[i] = "柔軟度";
                            } else if (testName.contains("跳遠")) {
                                strings[i] = "瞬發力";
                            } else if (testName.contains("起坐")) {
                                strings[i] = "肌肉適能";
                            } else if (testName.contains("捲腹")) {
                                strings[i] = "肌肉適能";
                            } else if (testName.contains("漸速")) {
                                strings[i] = "心肺適能";
                            } else {
                                strings[i] = "心肺適能";
                            }

                            // Each entry's text is laid out so that spans can sit on fixed
                            // characters. Entries after the first start with a newline, the degree
                            // is followed by three spaces, and the "PR n" part appears only when
                            // grade is not "0". The text always ends in two spaces. For degree "D"
                            // and grade "80" the tail reads "D   PR 80  ". indexOf("PR") - 2 is
                            // the middle one of the three spaces, and the last character is the
                            // final trailing space.
                            String text1 = String.format("%s%s\t\t%s   %s  ", i == 0 ? "" : "\n", testName, degree, gradePR.equals("0") ? "" : String.format("PR %s", gradePR));
                            SpannableString sp = new SpannableString(text1);
                            // The color span runs from the degree to the end of the text, so it
                            // also colors the PR part.
                            int start = text1.indexOf(degree);
                            int end = text1.length();
                            int start2 = text1.indexOf("PR") - 2;
                            int end2 = text1.indexOf("PR") - 1;
                            // The medal is chosen by a substring of the degree. Any other degree
                            // gets only a color.
                            if (degree.contains("金")) {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8900")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap imageMap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_gold);
                                // Each icon is scaled to the pic_size_half dimension before it is
                                // placed in the text.
                                Bitmap imageMap2 = BitmapUtil.scale(imageMap1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan ims = new ImageSpan(HealthRecordInfoActivity.this, imageMap2, ImageSpan.ALIGN_BASELINE);
                                // The medal image replaces the single space just before "PR".
                                sp.setSpan(ims, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (degree.contains("銀")) {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#575a5a")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap imageMap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_silver);
                                Bitmap imageMap2 = BitmapUtil.scale(imageMap1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan ims = new ImageSpan(HealthRecordInfoActivity.this, imageMap2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(ims, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (degree.contains("銅")) {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#d77c00")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap imageMap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_copper);
                                Bitmap imageMap2 = BitmapUtil.scale(imageMap1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan ims = new ImageSpan(HealthRecordInfoActivity.this, imageMap2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(ims, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#00d7ba")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            // The question icon replaces the last trailing space, and the same
                            // character is made clickable. The click shows a message built from
                            // the test name, its PR value and the ability name from
                            // HealthDataHelper. gradePR is copied into a final local because the
                            // anonymous span captures it.
                            if (!gradePR.equals("0")) {
                                Bitmap mapQues1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_question_blue_bg2);
                                Bitmap mapQues2 = BitmapUtil.scale(mapQues1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan imgSpan = new ImageSpan(HealthRecordInfoActivity.this, mapQues2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(imgSpan, text1.length() - 1, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                String finalGradePR = gradePR;
                                sp.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        HealthRecordInfoActivity activity = HealthRecordInfoActivity.this;
                                        HealthRecordInfoActivity.showMessage(activity
                                                , activity.getString(R.string.notice)
                                                , String.format("「%s」的PR值是%s，代表%s優於%s同性別、年齡的人。"
                                                        , testName
                                                        , finalGradePR
                                                        , HealthDataHelper.getInstance().getAbilityName(testName)
                                                        , finalGradePR + "%"));
                                    }
                                }, text1.length() - 1, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            spanBuilder.append(sp);
                        }

                        LayoutInflater layoutInflater = LayoutInflater.from(HealthRecordInfoActivity.this);
                        // The previous block is removed before the new one is added because the
                        // holder is recycled. fillBodyTestBlock then fills the new view from the
                        // same item.
                        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_health_block_bodytest, null);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        bodyTestViewHolder.blockBodyTest.removeAllViews();
                        bodyTestViewHolder.blockBodyTest.addView(linearLayout);
                        HealthDataHelper.fillBodyTestBlock(HealthRecordInfoActivity.this, layoutInflater, object, linearLayout, null);
                        // A ClickableSpan receives taps only when the TextView has
                        // LinkMovementMethod, so this call is what makes the PR question icons
                        // respond.
                        bodyTestViewHolder.degreeText.setMovementMethod(LinkMovementMethod.getInstance());
                        bodyTestViewHolder.degreeText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
                        bodyTestViewHolder.degreeText.setText(spanBuilder);
                        break;

                    // injury record
                    case 3:
                        InjuryViewHolder injuryHolder = (InjuryViewHolder) holder;

                        object.optInt("id");
                        String dates1 = object.optString("reg_dates");
                        String dates2 = object.optString("dates");

                        // An empty place is treated as "0", which hides the row. "99" shows "其他"
                        // plus the memo. Any other value indexes placeNames.
                        String place;
                        if (object.optString("place").equals("")) {
                            place = "0";
                        } else {
                            place = object.optString("place");
                        }
                        String place_memo = "";
                        if (!"".equals(object.optString("place_memo"))) {
                            place_memo = String.format("(%s)", object.optString("place_memo"));
                        }
                        String bodyparts  = object.optString("bodyparts");
                        String asymptom = object.optString("asymptom");
                        String aother_memo = object.optString("aother_memo");
                        String hsymptom = object.optString("hsymptom");
                        String hother_memo = object.optString("hother_memo");
                        String msymptom = object.optString("msymptom");
                        String mother_memo = object.optString("mother_memo");
                        String photo_path = object.optString("photo_paths");
                        String fever = object.optString("heat");

                        String left_time = object.optString("leave_time");
                        String par_signtime = object.optString("par_signtime");
                        String memos = object.optString("memos");
                        String eye_memo = object.optString("eye_memo", "00");
                        String hand_memo = object.optString("hand_memo", "00");
                        String foot_memo = object.optString("foot_memo", "00");
                        int mins = object.optInt("mins");
                        String par_attention =  object.optString("par_attention");

                        String reply_idno = object.optString("reply_idno");
                        String reply_time = object.optString("reply_time");

                        float margin_double = ViewStyler.of(HealthRecordInfoActivity.this).getDimension(R.dimen.margin_double);
                        float margin = ViewStyler.of(HealthRecordInfoActivity.this).getDimension(R.dimen.margin);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)injuryHolder.timeText.getLayoutParams();
                        layoutParams.topMargin = Math.round(DensityUtil.dpToPx(margin, HealthRecordInfoActivity.this));
                        layoutParams.setMarginEnd(Math.round(DensityUtil.dpToPx(margin_double, HealthRecordInfoActivity.this)));
                        // reg_dates is preferred, and dates is used when reg_dates is empty.
                        injuryHolder.dateText.setText(DateTools.formatDate(dates1.equals("") ? dates2 : dates1, "YYY-MM-dd(E)HH:mm"));
                        injuryHolder.dateText.setTypeface(injuryHolder.dateText.getTypeface(), Typeface.BOLD);
                        if (!StringUtil.isBlank(place) && !place.equals("0")) {
                            if (place.equals("99")) {
                                injuryHolder.placeLayout.setVisibility(View.VISIBLE);
                                injuryHolder.placeText.setText("其他" + place_memo);
                            } else {
                                injuryHolder.placeLayout.setVisibility(View.VISIBLE);
                                injuryHolder.placeText.setText(HealthDataHelper.placeNames[Integer.parseInt(place)] + place_memo);
                            }

                        } else {
                            injuryHolder.placeLayout.setVisibility(View.GONE);
                        }

                        //傷口
                        String text = "";
                        // bodyparts is a flag string in which a '1' at index j adds
                        // bodyPartNames[j]. Indices 1, 10 and 12 also take a side suffix from
                        // eye_memo, hand_memo and foot_memo: "10" means left, "01" right and "11"
                        // both. Every item starts with "、", and substring(1) drops the first one.
                        for (int j = 0; j < bodyparts.length(); j++) {
                            if (bodyparts.charAt(j) == '1') {
                                text = text.concat(String.format("、%s", HealthDataHelper.bodyPartNames[j]));
                                if (j == 1) {
                                    if (eye_memo.equals("10")) {
                                        text = text.concat("(左眼)");
                                    } else if (eye_memo.equals("01")) {
                                        text = text.concat("(右眼)");
                                    } else if (eye_memo.equals("11")) {
                                        text = text.concat("(雙眼)");
                                    }

                                } else if (j == 10) {
                                    if (hand_memo.equals("10")) {
                                        text = text.concat("(左上肢)");
                                    } else if (hand_memo.equals("01")) {
                                        text = text.concat("(右上肢)");
                                    } else if (hand_memo.equals("11")) {
                                        text = text.concat("(雙上肢)");
                                    }
                                } else if (j == 12) {
                                    if (foot_memo.equals("10")) {
                                        text = text.concat("(左下肢)");
                                    } else if (foot_memo.equals("01")) {
                                        text = text.concat("(右下肢)");
                                    } else if (foot_memo.equals("11")) {
                                        text = text.concat("(雙下肢)");
                                    }
                                }
                            }
                        }
                        if(StringUtil.isBlank(text)){
                            injuryHolder.bodyPartsLayout.setVisibility(View.GONE);
                        }else{
                            injuryHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                            injuryHolder.bodyPartsText.setText(text.substring(1));
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                injuryHolder.bodyPartsText.isSingleLine();
                            }
                        }

                        //身體外部狀況
                        String temp_content_outer = !StringUtil.isBlank(aother_memo) ? String.format("(%s)", aother_memo) : aother_memo;
                        String text_outer_value = "";
                        for (int j = 0; j < asymptom.length(); j++) {
                            if (asymptom.charAt(j) == '1') {
                                text_outer_value = text_outer_value.concat(String.format("、%s",HealthDataHelper.outerSymptomNames[j]));
                                if (HealthDataHelper.outerSymptomNames.length - 1 == j) {
                                    text_outer_value = text_outer_value.concat(temp_content_outer);
                                }
                            }
                        }
                        if(StringUtil.isBlank(text_outer_value)){
                            injuryHolder.outerStatusLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.outerStatusLayout.setVisibility(View.VISIBLE);
                            injuryHolder.outerStatusText.setText(text_outer_value.substring(1));
                        }

                        //環境因素
                        String temp_content_env = !StringUtil.isBlank(hother_memo) ? String.format("(%s)", hother_memo) : hother_memo;
                        String text_env_value = "";
                        for (int j = 0; j < hsymptom.length(); j++) {
                            if (hsymptom.charAt(j) == '1') {
                                text_env_value = text_env_value.concat(String.format("、%s",HealthDataHelper.envSymptomNames[j]));
                                if (HealthDataHelper.envSymptomNames.length - 1 == j) {
                                    text_env_value = text_env_value.concat(temp_content_env);
                                }
                            }
                        }
                        if(StringUtil.isBlank(text_env_value)){
                            injuryHolder.envStatusLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.envStatusLayout.setVisibility(View.VISIBLE);
                            injuryHolder.envStatusText.setText(text_env_value.substring(1));
                        }

                        //精神狀態
                        String temp_content_state = !StringUtil.isBlank(mother_memo) ? String.format("(%s)", mother_memo) : mother_memo;
                        String text_state_value = "";
                        for (int j = 0; j < msymptom.length(); j++) {
                            if (msymptom.charAt(j) == '1') {
                                text_state_value = text_state_value.concat(String.format("、%s", HealthDataHelper.mentalStateNames[j]));
                                // Index 3 appends a duration from mins: 45 gives "45分鐘", 90 gives
                                // "1小時30分鐘", and 120 gives "2小時".
                                if (j == 3) {
                                    if (mins < 60) {
                                        text_state_value = text_state_value.concat(mins + "分鐘");
                                    } else {
                                        if (mins % 60 == 0) {
                                            text_state_value = text_state_value.concat(String.format("%s小時", mins / 60));
                                        } else {
                                            text_state_value = text_state_value.concat(String.format("%s小時%s分鐘", mins / 60, mins % 60));
                                        }
                                    }
                                } else if (HealthDataHelper.mentalStateNames.length - 1 == j) {
                                    text_state_value = text_state_value.concat(temp_content_state);
                                }
                            }
                        }
                        if(StringUtil.isBlank(text_state_value)){
                            injuryHolder.mentalStateLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.mentalStateLayout.setVisibility(View.VISIBLE);
                            injuryHolder.mentalStateText.setText(text_state_value.substring(1));
                        }

                        String noti_val = HealthDataHelper.getNoticeText(object);
                        if(StringUtil.isBlank(noti_val)){
                            injuryHolder.notiLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.notiLayout.setVisibility(View.VISIBLE);
                            injuryHolder.parNotiText.setText(noti_val);
                        }

                        // This branch depends on the rendered mental-state text containing "家長帶回".
                        // par_takeback "0" shows the refusal text, any other non-empty value is
                        // formatted as a time, and an empty value hides the line.
                        if (text_state_value.contains("家長帶回")) {
                            String par_takeback = object.optString("par_takeback");
                            if (par_takeback != null && !par_takeback.isEmpty()) {
                                if ("0".equals(par_takeback)) {
                                    injuryHolder.leaveText.setVisibility(View.VISIBLE);
                                    injuryHolder.leaveText.setText("家長不同意帶回");
                                } else {
                                    injuryHolder.leaveText.setVisibility(View.VISIBLE);
                                    injuryHolder.leaveText.setText(DateTools.formatDate(par_takeback, "於 HH:mm 由家長帶回"));
                                }
                            } else {
                                injuryHolder.leaveText.setVisibility(View.GONE);
                            }
                        } else {
                            // The check at offset 8 reads four characters of time. A string too
                            // short for that makes startsWith false, so the leave time is shown.
                            if (!StringUtil.isBlank(left_time)) {
                                // a time part of "0000" means the student has not left yet
                                if (!left_time.startsWith("0000", 8)) {
                                    injuryHolder.leaveText.setVisibility(View.VISIBLE);
                                    injuryHolder.leaveText.setText(DateTools.formatDate(left_time, "於 HH:mm 離開健康中心"));
                                } else {
                                    injuryHolder.leaveText.setVisibility(View.GONE);
                                }
                            } else {
                                injuryHolder.leaveText.setVisibility(View.GONE);
                            }
                        }

                        if(StringUtil.isBlank(memos)){
                            injuryHolder.memoLayout.setVisibility(View.GONE);
                            injuryHolder.memoText.setVisibility(View.GONE);
                        }else {
                            injuryHolder.memoLayout.setVisibility(View.VISIBLE);
                            injuryHolder.memoText.setVisibility(View.VISIBLE);
                            injuryHolder.memoText.setText(memos);
                        }

                        String replyUserName = HealthDataHelper.getReplyText(HealthRecordInfoActivity.this, reply_idno, reply_time);
                        // The reply user is hidden for the "par" and "std" roles, and whenever the
                        // reply text is blank.
                        if("par".equals(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getRole())
                                || "std".equals(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getRole())
                                || StringUtil.isBlank(replyUserName)){
                            injuryHolder.replyUserText.setVisibility(View.GONE);
                        }else {
                            injuryHolder.replyUserText.setVisibility(View.VISIBLE);
                            injuryHolder.replyUserText.setText(replyUserName);
                        }


                        // par_attention "1" tints the whole row and shows the attention label. Any
                        // other value resets the row to white, which the recycled holder needs.
                        if(par_attention.equals("1")){
                            injuryHolder.rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                            injuryHolder.parAttentionText.setVisibility(View.VISIBLE);
                        }else {
                            injuryHolder.rootLayout.setBackgroundColor(Color.WHITE);
                            injuryHolder.parAttentionText.setVisibility(View.GONE);
                        }

                        if (StringUtil.isBlank(photo_path)) {
                            injuryHolder.photoLayout.setVisibility(View.GONE);
                        } else {
                            injuryHolder.photoLayout.setVisibility(View.VISIBLE);
                            injuryHolder.photoContainer.removeAllViews();
                            // photo_paths holds comma-separated paths, each loaded into its own
                            // item view. The container is cleared first.
                            String[] paths = photo_path.split(",");
                            for (String path : paths) {
                                View item_photo = this.inflater.inflate(R.layout.item_photo, null);
                                HealthDataHelper.loadPhoto(HealthRecordInfoActivity.this, item_photo, path);
                                injuryHolder.photoContainer.addView(item_photo);

                            }
                        }
                        String finalMemoText = memos;
                        injuryHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HealthRecordInfoActivity.showNotice(HealthRecordInfoActivity.this, DateTools.formatDate(dates1, "YYY-MM-dd(E) HH:mm 醫囑小叮嚀"),String.format("請注意：%s", finalMemoText));
                            }
                        });
                        break;
                    // chart
                    case 1:
                        ChartViewHolder chartHolder = (ChartViewHolder) holder;
                        int gradeId2 = object.optInt("gradeid");
                        String sem2 = object.optString("sem");

                        String height = object.optString("height", "0");
                        String weight = object.optString("weight", "0");
                        double bmi2 = object.optDouble("bmi2", 0);
                        String bmi_id = object.optString("bmi_id", "0");
                        String bmi_id_name = object.optString("bmi_id_name");
                        String bmi_id_name1 = object.optString("bmi_id_name").replace("體重", "");
                        double bmi_hd_start = object.optDouble("bmi_hd_start");
                        double bmi_hd_end = object.optDouble("bmi_hd_end");

                        String average_height = object.optString("average_height", "0");
                        String average_weight = object.optString("average_weight", "0");
                        String average_bmi = object.optString("average_bmi", "0");
                        String max_height = object.optString("max_height", "0");
                        String max_weight = object.optString("max_weight", "0");
                        String max_bmi = object.optString("max_bmi", "0");

                        JSONArray yearlist = object.optJSONArray("yearlist");

                        chartHolder.evaluateView.setText(String.format("綜合評估：%s", bmi_id_name));

                        LinearLayout linearLayout1 = (LinearLayout) LayoutInflater.from(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_wh, null);
                        View view = linearLayout1.findViewById(R.id.view);
                        ViewStyler.of(HealthRecordInfoActivity.this)
                                .setColor("#ffffff")
                                .setRadius(60F)
                                .applyTo(view);

                        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        chartHolder.blockLayout.removeAllViews();
                        chartHolder.blockLayout.addView(linearLayout1);
                        // The item is wrapped under "wh" before it is passed to fillWhBlock.
                        JSONObject whObject = new JSONObject();
                        whObject.put("wh", object);
                        HealthDataHelper.fillWhBlock(HealthRecordInfoActivity.this, whObject, linearLayout1, 3);
                        // Only the item at position 1 draws the line chart; other chart items hide
                        // the chart container.
                        if (position == 1){
                            chartHolder.chartContainer.setVisibility(View.VISIBLE);
                            HealthDataHelper.drawChart(HealthRecordActivity.whSightData, object, HealthRecordInfoActivity.getChartData(HealthRecordInfoActivity.this), chartHolder.lineChart);
                        }else {
                            chartHolder.chartContainer.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                AppLog.d(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "object = " + object);
                e.printStackTrace();
            }
        }

        /**
         * This holder is for chart items: the evaluation text, the wh block container and the line
         * chart container.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {

            AlleTextView evaluateView;
            LinearLayout blockLayout;
            RelativeLayout chartContainer;
            LineChart lineChart;
            ChartViewHolder(View itemView) {
                super(itemView);
                evaluateView = itemView.findViewById(R.id.tv_evaluate);
                lineChart = itemView.findViewById(R.id.lineChart);
                blockLayout = itemView.findViewById(R.id.linear_block_wh);
                chartContainer = itemView.findViewById(R.id.relative_chart);
            }
        }

        /**
         * This holder is for body test items: the block container and the degree text, which
         * carries clickable spans.
         */
        class BodyTestViewHolder extends RecyclerView.ViewHolder {

            LinearLayout blockBodyTest;
            AlleTextView degreeText;

            BodyTestViewHolder(View itemView) {
                super(itemView);
                blockBodyTest = (LinearLayout) itemView.findViewById(R.id.linear_block_bodytest);
                degreeText = itemView.findViewById(R.id.tv_degree);
            }
        }
    }
}
