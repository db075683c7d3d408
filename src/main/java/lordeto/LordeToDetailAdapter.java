/*
 * Renders each borrowing record as a row: the name underlined and the category looked up from
 * LordeToCache.equipLibDetailMap. Below them sits a time line whose text, color and background
 * depend on datas_type and lend_status. Tapping a row hands the record to AppGlobals and opens
 * LordeToDetailActivity.
 */
package lordeto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import app.date.DateTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Binds one borrowing record per row. Its style depends on datas_type, which LordeToGroupAdapter
 * writes into each child object.
 */
public class LordeToDetailAdapter extends RecyclerView.Adapter {

    /**
     * Raw list of records; each element is cast to JSONObject in onBindViewHolder.
     */
    private ArrayList items;
    private final LayoutInflater inflater;

    /**
     * Used to start LordeToDetailActivity from a row click; LordeToGroupAdapter passes its
     * Activity here.
     */
    private final Context context;

    public LordeToDetailAdapter(Context context, ArrayList items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DetailViewHolder holder = (DetailViewHolder) viewHolder;
        JSONObject item = (JSONObject) items.get(position);
        String type = item.optString("type");
        String name = item.optString("name");
        String equipLibUuid = item.optString("equip_lib_uuid");
        // Defaults to an empty object when the library uuid is not cached, so category becomes ""
        // and the type label is hidden below.
        JSONObject equipLibJObj = new JSONObject();
        if(LordeToCache.equipLibDetailMap.containsKey(equipLibUuid)) {
            equipLibJObj = (JSONObject) LordeToCache.equipLibDetailMap.get(equipLibUuid);
        }
        String category = equipLibJObj.optString("lib_name"); //類別
        String rent = item.optString("lend_status"); // 11：已逾期
        String time = item.optString("s_return_time");
        String action = item.optString("datas_type");
        // The reserve branch shows this value, which is read from e_lend_time.
        String s_lend_time = item.optString("e_lend_time");

        // setFlags replaces all paint flags with the underline flag, which is why anti-aliasing is
        // switched back on right after.
        holder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 設置底線
        holder.titleText.getPaint().setAntiAlias(true); // 設置抗鋸齒
        holder.titleText.setText(name);
        holder.typeText.setText(category);
        // Group-type records show the group badge instead of the category; other records show the
        // category only when one was found.
        if(type.equals("group")) {
            holder.groupText.setVisibility(View.VISIBLE);
            holder.typeText.setVisibility(View.GONE);
        } else {
            holder.groupText.setVisibility(View.GONE);
            if(category.isEmpty()) {
                holder.typeText.setVisibility(View.GONE);
            } else {
                holder.typeText.setVisibility(View.VISIBLE);
            }
        }
        String timeText = DateTools.formatByStyle(time, true, "8");
        // The literal "0000" is shown as 學期末 instead of a formatted date.
        if(time.equals("0000")) timeText = "學期末";
        // Rows with any other datas_type keep the background and time text their recycled holder
        // last had.
        if (action.equals("lendingDatas")) {
            // "目前借用"
            if (rent.equals("11")) {
                holder.layout.setBackgroundColor(Color.parseColor("#ffe5e5"));
                holder.timeText.setText(timeText.concat("已逾期"));
                holder.timeText.setTextColor(Color.parseColor("#e02424"));
            } else {
                holder.layout.setBackgroundColor(Color.WHITE);
                holder.timeText.setText(timeText);
                holder.timeText.setTextColor(Color.parseColor("#3c7257"));
            }
        } else if("reserveDatas".equals(action)){
            // "預約中"
            holder.layout.setBackgroundColor(Color.WHITE);
            // Reserved rows format e_lend_time instead of s_return_time, so the 學期末 substitution
            // above does not apply here.
            timeText = DateTools.formatByStyle(s_lend_time, true, "8");
            holder.timeText.setText(timeText);
            holder.timeText.setTextColor(Color.parseColor("#264d6f"));
        }else if(action.equals("lendedDatas")){
            // "歷史借用"
            if(rent.equals("11")){
                holder.layout.setBackgroundColor(Color.parseColor("#ffe5e5"));
                holder.timeText.setText(timeText.concat("已逾期"));
                holder.timeText.setTextColor(Color.parseColor("#e02424"));
            }else{
                timeText = timeText.concat("已歸還");
                SpannableString spannableString = new SpannableString(timeText);
                // The span colors only the three characters of 已歸還 green while the rest takes the
                // gray set below. Example: a 10-character formatted time puts the span at indices
                // 10 to 13.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#45a776")),timeText.indexOf("已歸還"),timeText.indexOf("已歸還")+3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.layout.setBackgroundColor(Color.WHITE);
                holder.timeText.setText(spannableString);
                holder.timeText.setTextColor(Color.parseColor("#838383"));
            }
        }

        //設置divider
        if (position == getItemCount() - 1) {
            // The last row has no divider; the visibility is set on every bind because holders are
            // recycled.
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Copies equip_bas_uuid into uuid on the record object itself, which is the
                    // same object held in the group's datas array.
                    item.put("uuid",item.opt("equip_bas_uuid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The record is passed to the detail screen through AppGlobals' user info rather
                // than Intent extras.
                AppGlobals.getInstance().setUserInfo(item);
                context.startActivity(new Intent(context, LordeToDetailActivity.class));
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.models_equip_lend_main_child_item, parent, false);
        return new DetailViewHolder(view);
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        CardView groupText;
        TextView titleText, typeText, timeText, divider;

        /**
         * Looks up each row view once per inflated item, so binding only sets values.
         */
        DetailViewHolder(View view) {
            super(view);
            layout =  view.findViewById(R.id.layout);
            groupText =  view.findViewById(R.id.groupText);
            titleText =  view.findViewById(R.id.titleText);
            typeText =  view.findViewById(R.id.typeText);
            timeText =  view.findViewById(R.id.timeText);
            divider =  view.findViewById(R.id.divider);
        }
    }
}
