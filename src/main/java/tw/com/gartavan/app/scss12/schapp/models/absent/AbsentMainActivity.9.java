package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ApiCallback;

import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.ui.ViewStyler;

import base.BaseActivity;

import app.core2.StudentRepository;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import config.FeatureFlags;

import helper.AuthHelper;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Screen that lists leave records. Each row's click, revoke and attachment actions are wired up
 * inside the two adapters below.
 */
public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener,AbsentActionListener, AbsentRefreshListener {
    private boolean isFromMsg;

    private ArrayList rowItems;

    float density;

    float cornerRadius;

    private AlleTextView emptyText;

    private String sessionKey = DateTools.currentTimestamp(8);
    private boolean isLoading = false;

    private boolean dataLoaded = false;

    private ArrayList absenceList = new ArrayList<>();

    int batchCount = 0;

    /**
     * Binds each entry of getStatItems() by its adapter position. That list and this adapter must
     * stay in step, or get(position) reads the wrong row or goes out of range.
     */
    class AbsentListAdapter extends RecyclerView.Adapter {
        class AbsentViewHolder extends RecyclerView.ViewHolder {

            LinearLayout rootLayout;
            AlleTextView dateText;
            CardView libCard;
            AlleTextView libText;
            AlleTextView reasonText;
            AlleTextView statusText;
            AlleTextView lessonText;
            AlleTextView clsText;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout dateLayout;
            ImageView filePic;
            AlleTextView countText;
            LinearLayout syncTimeLayout;
            AlleTextView syncTimeText;
            LinearLayout sendBtn;
            AlleTextView rejectReasonText;
            LinearLayout confirmBtn;

            AbsentViewHolder(View rootView) {
                super(rootView);

                dateText = rootView.findViewById(R.id.dateText);
                libCard = rootView.findViewById(R.id.libLayout);
                libText = rootView.findViewById(R.id.libText);
                reasonText = rootView.findViewById(R.id.reasonText);
                statusText = rootView.findViewById(R.id.statusText);
                lessonText = rootView.findViewById(R.id.lessonText);
                sendBtn = rootView.findViewById(R.id.sendBtn);
                clsText = rootView.findViewById(R.id.clsText);
                noText = rootView.findViewById(R.id.noText);
                nameText = rootView.findViewById(R.id.nameText);
                dateLayout = rootView.findViewById(R.id.dateLayout);
                filePic = rootView.findViewById(R.id.filePic);
                confirmBtn = rootView.findViewById(R.id.confirmBtn);
                rootLayout = rootView.findViewById(R.id.layout);
                rejectReasonText = rootView.findViewById(R.id.rejectReasonText);
                countText = rootView.findViewById(R.id.countText);
                syncTimeLayout = rootView.findViewById(R.id.syncTimeLayout);
                syncTimeText = rootView.findViewById(R.id.syncTimeText);

                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // getAdapterPosition() returns -1 while the holder is detached or a layout
                        // is pending, and get(-1) would throw.
                        if (getAdapterPosition() < 0)return;
                        JSONObject abs = (JSONObject)AbsentMainActivity.getStatItems(AbsentMainActivity.this).get(getAdapterPosition());

                        AppLog.log(AbsentMainActivity.getClassTag(AbsentMainActivity.this),"abs = " + abs);

                        Intent intent = new Intent(AbsentMainActivity.this, StdLeaveDetailActivity.class);
                        intent.putExtra("data",abs.toString());

                        // Detail is editable only when sign_status is exactly "1". optString gives
                        // "" for a missing key, so a record without it opens read-only.
                        boolean flag = abs.optString("sign_status").equals("1");
                        AppLog.log(AbsentMainActivity.getClassTag(AbsentMainActivity.this),"flag = " + flag);
                        intent.putExtra("editable",flag);
                        // 1002 identifies this request when the detail screen returns its result.
                        startActivityForResult(intent,1002);
                    }
                });


                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        Object[] args1 = new Object[1];
                        // The record is captured at tap time, so confirming deletes the row that
                        // was tapped even if the list changes while the dialog is open.
                        JSONObject object = (JSONObject) AbsentMainActivity.getStatItems(AbsentMainActivity.this).get(getAdapterPosition());
                        args1[0] = object.optString("stdname");
                        String msg = String.format("確定要註銷 %s 的假單？", args1);
                        new AlertDialog.Builder(AbsentMainActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (AppGlobals.getInstance().isRapidTap()) return;

                                        // optInt yields 0 when the record has no id.
                                        AbsentMainActivity.this.deleteAbsent(object.optInt("id"));
                                    }
                                })
                                .setNeutralButton(R.string.cancel,null)
                                .show();
                    }
                });
            }
        }

        private final Context context;
        private final LayoutInflater inflater;

        public AbsentListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View rowView = inflater.inflate(R.layout.models_absent_list_item, viewGroup, false);
            return new AbsentViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AbsentViewHolder vh = (AbsentViewHolder) holder;
            JSONObject object = (JSONObject) AbsentMainActivity.getStatItems(AbsentMainActivity.this).get(position);
            try {
                String date = object.has("sdate") ? object.getString("sdate") : "";
                String lib = object.optString("abslib");
                String libName = object.optString("abslibname");
                String conName = object.has("con_username") ? object.getString("con_username") : "";
                // When con_pos_name is absent, the poster label falls back to 教師 or 家長, chosen by
                // FeatureFlags.isEnabled(14).
                String conPos = object.has("con_pos_name") ? object.getString("con_pos_name") : FeatureFlags.isEnabled(14) ? "教師" : "家長";
                String signStatus = object.has("sign_status") ? object.getString("sign_status") : "";
                String className = object.has("classname") ? object.getString("classname") : "";
                // The 號 suffix is always added: stdno "12" gives "12號", and a missing stdno gives
                // just "號".
                String stdNo = String.format("%s號", object.has("stdno") ? object.getString("stdno") : "");
                String stdName = object.has("stdname") ? object.getString("stdname") : "";
                String del = object.optString("del");
                String time = DateTools.formatByStyle(object.optString("con_time"),true,"9");
                time.concat(DateTools.formatDate(date,"(E)"));
                String reason = String.format("%s %s請假", conPos, conName);
                String statusText = "";
                JSONArray leaveDateAry = object.has("aldate_ary") ? object.getJSONArray("aldate_ary"):new JSONArray();
                String file1 = object.optString("file1");
                // Missing counts become 0. For example, days 2 and lsns 14 give "2日(合計14節)".
                String daylsnText = String.format("%d日(合計%d節)",object.optInt("days"),object.optInt("lsns"));

                ViewStyler.with(AbsentMainActivity.this).gradient("#2196f3","#1A78C2").strokeWidth(4).cornerRadii(2,2,8,8).applyTo(vh.confirmBtn);
                ViewStyler.with(AbsentMainActivity.this).gradient("#fc3479","#ff334e").strokeWidth(4).cornerRadii(2,2,8,8).applyTo(vh.sendBtn);

                // An empty stdname marks a group leave slip. Class, number and the day count are
                // hidden or cleared for it.
                if (stdName.isEmpty()) {
                    // 團體假單
                    stdName = "團體假單";
                    vh.clsText.setVisibility(View.GONE);
                    vh.noText.setVisibility(View.GONE);
                    daylsnText = "";
                } else {
                    vh.clsText.setVisibility(View.VISIBLE);
                    vh.noText.setVisibility(View.VISIBLE);
                }

                // Holders are recycled, so the reject line is hidden first. Only status "2" shows
                // it again.
                vh.rejectReasonText.setVisibility(View.GONE);
                switch (signStatus) {
                    case "1":
                        statusText = String.format("%s %s簽核中", object.optString("curr_sign_posname"),
                                object.optString("curr_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#0ca000"));
                        break;
                    // Returned or revoked. del_memo is checked first and sign_memo second, so when
                    // both are set the returned text and reason win.
                    case "2": // 退回
                        String delMemo = object.optString("del_memo");
                        String signMemo = object.optString("sign_memo");
                        vh.rejectReasonText.setVisibility(View.VISIBLE);
                        String message = "";
                        if (!StringUtil.isBlank(delMemo)) {
                            statusText = String.format("%s %s已註銷", object.optString("del_posname"),
                                    object.optString("del_username"));
                            message = String.format("註銷原因：%s", delMemo);
                            vh.rejectReasonText.setText(delMemo);
                            vh.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        } else {
                            statusText = "已簽核";
                        }
                        if (!StringUtil.isBlank(signMemo)) {
                            statusText = String.format("%s %s已退回", object.optString("last_sign_posname"),
                                    object.optString("last_sign_teaname"));
                            message = String.format("退回原因：%s", signMemo);
                            vh.rejectReasonText.setText(signMemo);
                            vh.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        }
                        // This final setText replaces the earlier ones in this case. With both
                        // memos blank the line stays visible but empty.
                        vh.rejectReasonText.setText(message);
                        break;
                    case "9": // 核准
                        statusText = String.format("%s %s已簽核", object.optString("last_sign_posname"),
                                object.optString("last_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        statusText = "已簽核";
                        break;
                }
                // A del flag of "1" overrides whatever status the switch chose and greys it out.
                if ("1".equals(del)) {
                    statusText = String.format("%s %s已註銷", object.optString("del_posname"),
                            object.optString("del_username"));
                    vh.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }
                // Leave type C or A, in either case, replaces the poster line with the make-up
                // notice.
                if (lib.equalsIgnoreCase("C") || lib.equalsIgnoreCase("A")) {
                    // 補假
                    reason = "須補請假";
                }
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                // The JSONException catch below does not cover that.
                String color = AuthHelper.getLibColor(lib);
                vh.libCard.setCardBackgroundColor(Color.parseColor(color));
                StudentRepository studentRepo = StudentRepository.getInstance(AbsentMainActivity.this);
                studentRepo.getStudent(object.optInt("stdid"));

                // The confirm button never shows in this list. Revoke shows only when
                // AuthHelper.canRevoke accepts the record.
                vh.confirmBtn.setVisibility(View.GONE);
                vh.sendBtn.setVisibility(AuthHelper.canRevoke(object) ? View.VISIBLE : View.GONE);

                vh.dateText.setText(time);
                vh.libText.setText(libName);
                vh.countText.setText(daylsnText);
                vh.reasonText.setText(reason);

                // A non-empty aldate_ary gives one row per date instead of the flat lesson text.
                // The layout is cleared first because a recycled holder still holds the previous
                // record's date rows.
                if (leaveDateAry.length() > 0) {

                    vh.lessonText.setVisibility(View.GONE);
                    vh.dateLayout.removeAllViews();
                    for (int j = 0; j < leaveDateAry.length(); j++) {

                        JSONObject subObject = leaveDateAry.getJSONObject(j);
                        View dateItemView = inflater.inflate(R.layout.models_absent_date_list_item, null);

                        TextView dateText = dateItemView.findViewById(R.id.dateText);
                        TextView daylsnText1 = dateItemView.findViewById(R.id.daylsnText);

                        ViewStyler.with(AbsentMainActivity.this).strokeColor("#e3e3e3").strokeWidth(density).cornerRadii(0,0,cornerRadius,cornerRadius).applyTo(dateText);

                        dateText.setText(subObject.optString("date"));

                        // daylsn is shown in grey and actlsn in a lighter grey. A revoked date
                        // gets an extra red line naming who revoked it and when.
                        String html = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                                subObject.optString("daylsn"), subObject.optString("actlsn"));
                        if ("1".equals(subObject.optString("del"))) {
                            Object[] args2 = new Object[1];
                            args2[0] = String.format("%s %s %s已註銷",
                                    subObject.optString("del_posname"), subObject.optString("del_username"),
                                    subObject.optString("del_time"));
                            html += String.format("<br><font color=#E54B4A>%s</font>", args2);
                        }

                        daylsnText1.setText(Html.fromHtml(html));

                        vh.dateLayout.addView(dateItemView);
                    }
                } else {
                    String lessonText = object.has("aldate") ? object.getString("aldate") : "";
                    // aldate separates entries with "|". The pipe is escaped because a bare | is
                    // regex alternation. For example, "a|b" becomes two lines.
                    lessonText = lessonText.replaceAll("\\|", "\n");
                    vh.lessonText.setVisibility(View.VISIBLE);
                    vh.lessonText.setText(lessonText);
                }
                vh.statusText.setText(statusText);
                vh.clsText.setText(className);
                vh.noText.setText(stdNo);
                vh.nameText.setText(stdName);

                // optString gives "" when there is no file1, which hides the icon. The image URL
                // is the target base with file1 appended as is.
                if (file1.length() > 0) {
                    vh.filePic.setVisibility(View.VISIBLE);
                    String imgUrl = AppGlobals.getInstance().getTargetUrlBase().concat(file1);
                    vh.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Object[] args1 = new Object[3];
                            args1[0] = object.optString("classname");
                            args1[1] = object.optString("stdno");
                            args1[2] = object.optString("stdname");
                            String title = String.format("%s %s號 %s 附件圖片", args1);
                            AbsentMainActivity.openPhotoDialog(AbsentMainActivity.this, title, imgUrl);
                        }
                    });

                } else {
                    vh.filePic.setVisibility(View.GONE);
                }

                // Sync-back time is shown only in this package's build, and only for records whose
                // sync_status is "2".
                if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {

                    if (object.optString("sync_status").equals("2")) {
                        vh.syncTimeLayout.setVisibility(View.VISIBLE);
                        String time1 = String.format("回寫時間: %s", DateTools.formatByStyle(object.optString("sync_time"), false, "8"));
                        vh.syncTimeText.setText(time1);
                    } else {
                        vh.syncTimeLayout.setVisibility(View.GONE);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getStatItems(AbsentMainActivity.this).size();
        }
    }

    /**
     * Binds getRowItems(), one flat list of header and child entries. isHeader picks the view
     * type: 1 for a header, 0 for a child.
     */
    class GroupedAbsentAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;

        class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
            AlleTextView numberText;
            AlleTextView weekText;
            RelativeLayout rowLayout;

            GroupHeaderViewHolder(View itemView) {
                super(itemView);
                rowLayout = (RelativeLayout)itemView.findViewById(R.id.layout);
                numberText = itemView.findViewById(R.id.dateText);
                weekText = itemView.findViewById(R.id.weekText);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the flat position, which counts headers as well as children.
                        AbsentMainActivity.openDetailAt(getAdapter().getActivity(),getAdapterPosition());
                    }
                });
            }

            final AbsentMainActivity.GroupedAbsentAdapter getAdapter() {
                return GroupedAbsentAdapter.this;
            }
        }

        class ChildViewHolder extends RecyclerView.ViewHolder {
            AlleTextView clsText;
            AlleTextView lsnNameText;
            RelativeLayout rowLayout;
            View colorBar;

            ChildViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                clsText = itemView.findViewById(R.id.clsText);
                lsnNameText = itemView.findViewById(R.id.lsnNameText);
                colorBar = itemView.findViewById(R.id.colorbar);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same flat position as for headers, counting header rows too.
                        AbsentMainActivity.openDetailAt(getAdapter().getActivity(),getAdapterPosition());
                    }
                });
            }

            final AbsentMainActivity.GroupedAbsentAdapter getAdapter() {
                return GroupedAbsentAdapter.this;
            }
        }

        public GroupedAbsentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getRowItems(AbsentMainActivity.this).size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject object = (JSONObject)AbsentMainActivity.getRowItems(AbsentMainActivity.this).get(position);
            // A missing or non-boolean isHeader makes optBoolean return false, so the entry
            // renders as a child.
            return object.optBoolean("isHeader") ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = inflater.inflate(R.layout.models_absent_std_main_group_item,
                        parent, false);
                return new GroupHeaderViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.models_absent_std_main_child_item2,
                        parent, false);
                return new ChildViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // View type is read again from the same entry, so the cast below matches the holder
            // created for it.
            int type = getItemViewType(position);
            JSONObject item = (JSONObject)AbsentMainActivity.getRowItems(AbsentMainActivity.this).get(position);
            if (type == 1) {
                // HeaderViewHolder
                GroupHeaderViewHolder h = (GroupHeaderViewHolder) holder;
                String stdno = item.optString("no");
                String stdname = item.optString("stdname");
                String no = String.format("%s 號", stdno);
                String name = String.format("%s", stdname);
                h.numberText.setText(no);
                h.weekText.setText(name);
                h.rowLayout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                h.numberText.setTextColor(Color.parseColor("#262626"));
                h.weekText.setTextColor(Color.parseColor("#262626"));
            } else {
                ChildViewHolder h = (ChildViewHolder) holder;
                String lib = item.optString("label");
                // Missing count renders as "0". Locale.TAIWAN fixes the digit formatting
                // regardless of the device locale.
                String count = String.format(Locale.TAIWAN, "%d", item.optInt("count"));
                String color = AuthHelper.getLibColor(lib);
                h.clsText.setText(lib); h.lsnNameText.setText(count);
                h.colorBar.setBackgroundColor(Color.parseColor(color));
            }
        }

        final AbsentMainActivity getActivity() {
            return AbsentMainActivity.this;
        }
    }

}
