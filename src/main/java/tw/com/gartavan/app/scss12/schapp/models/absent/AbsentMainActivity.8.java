package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AuthHelper;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Lists leave requests for approval or rejection and handles the API callbacks, action and refresh
 * events it implements.
 */
public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {

    private ArrayList absentItems2;
    private AlleTextView emptyText;
    private AlleTextView absSemText;
    AlleTextView approveSelectCountText;
    float density;
    float cornerRadius;
    AbsentMainAdapter absentListAdapter;
    private String sessionKey = DateTools.currentTimestamp(8);
    private boolean isLoading = false;
    private boolean dataLoaded = false;



    /**
     * Single-view-type adapter whose rows come from getAbsentRecords. Count and binding both read
     * that list on every call, so it must not change between them without a notify.
     */
    public class AbsentMainAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentMainAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return getAbsentRecords(AbsentMainActivity.this).size();
        }

        class ApproveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView libText;
            AlleTextView countText;
            AlleTextView applierNameText;
            AlleTextView memoText;
            AlleTextView picNameText;
            LinearLayout dateLayout;
            LinearLayout picLayout;
            LinearLayout rejectBtn;
            LinearLayout approveBtn;
            ImageView picImage;
            CardView libCard;
            CheckBox checkBox;

            ApproveViewHolder(View itemView) {
                super(itemView);
                this.nameText = (AlleTextView) itemView.findViewById(R.id.stdnameText);
                this.libText = (AlleTextView) itemView.findViewById(R.id.libText);
                this.countText = (AlleTextView) itemView.findViewById(R.id.countText);
                this.applierNameText = (AlleTextView) itemView.findViewById(R.id.applyNameText);
                this.memoText = (AlleTextView) itemView.findViewById(R.id.memoText);
                this.picNameText = (AlleTextView) itemView.findViewById(R.id.picText);
                this.dateLayout = (LinearLayout) itemView.findViewById(R.id.dateLayout);
                this.picLayout = (LinearLayout) itemView.findViewById(R.id.picLayout);
                this.rejectBtn = (LinearLayout) itemView.findViewById(R.id.rejectBtn);
                this.approveBtn = (LinearLayout) itemView.findViewById(R.id.approveBtn);
                this.picImage = (ImageView) itemView.findViewById(R.id.pic);
                this.libCard = (CardView) itemView.findViewById(R.id.libCard);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.models_absent_main_approve_list_item, parent, false);
            return new ApproveViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are assumed to be JSONObjects. Any other element fails the cast.
            JSONObject item = (JSONObject) getAbsentRecords(AbsentMainActivity.this).get(position);
            ApproveViewHolder tmpHolder = (ApproveViewHolder) holder;
            String nameText;
            String lessonsText;
            String countText;
            String libColor;
            String applierNameText;
            String memoText;
            boolean isChecked;


            // A JSONException from getJSONArray, getInt or getJSONObject stops binding at that
            // point. The row keeps whatever was already set on it.
            try {
                String stdno = item.optString("stdno");
                String stdname = item.optString("stdname");

                // Builds "class number號 name", e.g. "301 5號 " followed by the student name.
                nameText = String.format("%s %s號 %s", item.optString("classname"), stdno, stdname);

                item.optString("group");


                String abslib = item.optString("abslib");
                String abslibname = item.optString("abslibname");
                libColor = AuthHelper.getColor(abslib);

                int days = item.optInt("days");
                int lsns = item.optInt("lsns");

                // Two days covering seven lessons gives "2日(合計7節)".
                countText = String.format("%d日(合計%d節)", days, lsns);

                lessonsText = String.format("%s %s %s請假",
                        DateTools.formatByStyle(item.optString("con_time"), true, "9"),
                        item.optString("con_pos_name"),
                        item.optString("con_username")
                );

                applierNameText = lessonsText;
                memoText = item.optString("lsnmemo");

                // a record without a student name is a group leave request
                if (stdname.isEmpty()) {
                    nameText = "團體假單";
                    countText = "";
                }

                isChecked = item.optBoolean("checked");

                ViewStyler.with(AbsentMainActivity.this)
                        .setColors("#F3F3F3", "#BDBDBD")
                        .setStrokeWidth(5.0F)
                        .setCornerRadii(5.0F, 5.0F, 5.0F, 5.0F)
                        .applyToAll(new View[]{tmpHolder.rejectBtn, tmpHolder.approveBtn});

                tmpHolder.nameText.setText(nameText);
                tmpHolder.libText.setText(abslibname);
                tmpHolder.libCard.setCardBackgroundColor(Color.parseColor(libColor));
                tmpHolder.countText.setText(countText);
                tmpHolder.applierNameText.setText(applierNameText);
                tmpHolder.memoText.setText(memoText);
                tmpHolder.checkBox.setChecked(isChecked);

                JSONArray aldate_ary;
                // A missing date array binds as empty, so no date rows are shown.
                if (item.has("aldate_ary")) {
                    aldate_ary = item.getJSONArray("aldate_ary");
                } else {
                    aldate_ary = new JSONArray();
                }

                int id = 0;
                // A record without "id" passes 0 to both action buttons.
                if (item.has("id")) {
                    id = item.getInt("id");
                }


                String file1 = item.optString("file1");

                // Copied to a local because the click listeners below can only capture effectively
                // final values.
                int finalId = id;
                tmpHolder.approveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = String.format("確定要核准 %s 的假單？", item.optString("stdname"));
                        // The approve button passes "1" and the reject button passes "2". Both
                        // pass the same record id.
                        loadRecordWith(AbsentMainActivity.this, finalId, text, "1");
                    }
                });

                tmpHolder.rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = String.format("確定要退回 %s 的假單？", item.optString("stdname"));
                        loadRecordWith(AbsentMainActivity.this, finalId, text, "2");
                    }
                });


                // Holders are recycled, so date rows from the previously bound record must be
                // cleared first. Otherwise the rows would accumulate.
                tmpHolder.dateLayout.removeAllViews();

                for (int j = 0; j < aldate_ary.length(); j++) {
                    JSONObject dateObj = aldate_ary.getJSONObject(j);

                    // Inflated without a parent; each date row is then added to dateLayout below.
                    View view = this.inflater.inflate(R.layout.models_absent_date_list_item, null);
                    AlleTextView dateText = (AlleTextView) view.findViewById(R.id.dateText);
                    AlleTextView daylsnText = (AlleTextView) view.findViewById(R.id.daylsnText);

                    ViewStyler.with(AbsentMainActivity.this)
                            .setColor("#e3e3e3")
                            .setStrokeWidth(density)
                            .setCornerRadii(0, 0, cornerRadius, cornerRadius)
                            .applyTo(dateText);


                    dateText.setText(dateObj.optString("date"));
                    // Lesson text is HTML and is rendered through Html.fromHtml below, so field
                    // values land inside markup.
                    String content = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>", dateObj.optString("daylsn"), dateObj.optString("actlsn"));

                    // cancelled dates show who cancelled them and when
                    if ("1".equals(dateObj.optString("del"))) {
                        String temp = String.format(
                                "%s %s %s已註銷",
                                dateObj.optString("del_posname"),
                                dateObj.optString("del_username"),
                                dateObj.optString("del_time")
                        );

                        content += String.format("<br><font color=#E54B4A>%s</font>", temp);
                    }

                    daylsnText.setText(Html.fromHtml(content));


                    tmpHolder.dateLayout.addView(view);
                }


                if (file1.length() > 0) {
                    tmpHolder.picLayout.setVisibility(View.VISIBLE);
                    // The stored path is relative and is appended to the shared base URL for both
                    // the thumbnail and the full-size dialog.
                    String file1Url = AppGlobals.getInstance().getTargetUrlBase().concat(file1);

                    Glide.with(AbsentMainActivity.this).load(file1Url).into(tmpHolder.picImage);
                    tmpHolder.picNameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tmp = String.format("%s %s號 %s 附件圖片", item.optString("classname"), item.optString("stdno"), item.optString("stdname"));
                            openPhotoDialog(AbsentMainActivity.this, tmp, file1Url);
                        }
                    });
                    // Shows only the file name after the last '/', e.g. "up/2/a.jpg" gives
                    // "a.jpg". With no slash, lastIndexOf returns -1, so the whole path is shown.
                    String tmp = file1.substring(file1.lastIndexOf("/") + 1);
                    tmpHolder.picNameText.setText(tmp);
                } else {
                    // Hiding is needed on recycled holders so an attachment from an earlier record
                    // doesn't stay visible.
                    tmpHolder.picLayout.setVisibility(View.GONE);
                }


                tmpHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The toggle relies on the rebind that notifyItemChanged triggers:
                            // rebinding re-reads "checked" and captures a fresh isChecked, so the
                            // next click flips it back. The flag lives on the JSON record itself,
                            // so it survives view recycling.
                            item.put("checked", !isChecked);
                            absentListAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // count the checked records to update the selection label
                        int tmp = 0;

                        for (int k = 0; k < getAbsentRecords(AbsentMainActivity.this).size(); k++) {
                            if (((JSONObject) getAbsentRecords(AbsentMainActivity.this).get(k)).optBoolean("checked")) {
                                tmp++;
                            }
                        }

                        if(tmp == 0){
                            approveSelectCountText.setText("請勾選假單");
                        }else{
                            approveSelectCountText.setText(String.format("已選擇 %d筆假單", tmp));
                        }

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }


    }




}
