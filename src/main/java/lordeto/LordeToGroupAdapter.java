/*
 * Binds each group record to a colored header card with a nested RecyclerView of its children.
 * Binding copies the datas entries into a children list and stamps the group's datas_type on each.
 * Inside LordeToMainActivity and LordeToListActivity that list is capped at three and the more
 * button is shown. Header text, colors and icons come from datas_type, and the more button stores
 * the whole group in AppGlobals and opens LordeToMainMoreActivity.
 */
package lordeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToListActivity;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToMainMoreActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Each group is a JSONObject with datas_type and a datas array. It renders a colored header plus a
 * nested LordeToDetailAdapter list.
 */
public class LordeToGroupAdapter extends RecyclerView.Adapter {

    /**
     * Raw list of group JSONObjects, replaced as a whole by setGroups.
     */
    private ArrayList groups;
    private final LayoutInflater inflater;
    /**
     * Used both to start activities and, by its class, to decide whether rows are capped and the
     * more button is shown.
     */
    private final Activity activity;

    public LordeToGroupAdapter(Activity activity, ArrayList groups) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void setGroups(ArrayList groups) {
        this.groups = groups;
        // A full refresh, because the whole list is swapped at once.
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GroupViewHolder holder = (GroupViewHolder) viewHolder;
        JSONObject item = (JSONObject) groups.get(position);

        // Rebuilt on every bind, so the child adapter always reflects the group's current datas.
        ArrayList children = new ArrayList();

        String dataType = item.optString("datas_type");
        JSONArray datas;
        // A missing datas key becomes an empty array; a datas value that is not an array makes
        // optJSONArray return null, which skips the loop below.
        if(item.has("datas")) {
            datas = item.optJSONArray("datas");
        } else {
            datas = new JSONArray();
        }
        if(datas != null) {
            int size = datas.length();
            if (activity instanceof LordeToMainActivity || activity instanceof LordeToListActivity) {
                // Example: 5 records in LordeToMainActivity bind 3 rows while the title still
                // counts 5; in other activities all 5 bind and the more button is hidden.
                if (size > 3  ) {
                    size = 3;
                }
                holder.moreBtn.setVisibility(View.VISIBLE);
            } else {
                holder.moreBtn.setVisibility(View.GONE);
            }
            for(int i = 0; i < size; i++) {
                try {
                    // getJSONObject throws for an entry that is not an object; that entry is
                    // skipped and the loop goes on.
                    JSONObject obj = datas.getJSONObject(i);
                    // The group's datas_type is written into each child object itself, so
                    // LordeToDetailAdapter can choose the row style.
                    obj.put("datas_type", dataType);
                    children.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An unknown datas_type leaves the title empty and the header colors, icons and more text
        // as the recycled holder last had them.
        String titleText = "";
        if (dataType.equals("lendingDatas")) {
            // Counts use the full datas length, not the capped children size.
            titleText = String.format("目前借用%d筆", datas.length());
            holder.card.setCardBackgroundColor(Color.parseColor("#c7ead9"));
            holder.titleText.setTextColor(Color.parseColor("#3c7257"));
            holder.icon.setImageResource(R.drawable.icon_lend_green);
            holder.moreText.setText("更多");
            holder.moreText.setTextColor(Color.parseColor("#3c7257"));
            holder.moreIcon.setImageResource(R.drawable.icon_chevron_right);
            holder.moreIcon.setColorFilter(Color.parseColor("#3c7257"));
        } else if (dataType.equals("reserveDatas")) {
            titleText = String.format("預約清單%d筆", datas.length());
            holder.card.setCardBackgroundColor(Color.parseColor("#b1dfea"));
            holder.titleText.setTextColor(Color.parseColor("#264d6f"));
            holder.icon.setImageResource(R.drawable.icon_cal_blue3);
            holder.moreText.setText("更多");
            holder.moreText.setTextColor(Color.parseColor("#264d6f"));
            holder.moreIcon.setImageResource(R.drawable.icon_chevron_right);
            holder.moreIcon.setColorFilter(Color.parseColor("#264d6f"));
        } else if (dataType.equals("lendedDatas")) {
            titleText = String.format("歷次借用%d筆", datas.length());
            holder.card.setCardBackgroundColor(Color.parseColor("#ced1f0"));
            holder.titleText.setTextColor(Color.parseColor("#503c69"));
            holder.icon.setImageResource(R.drawable.icon_history_purple);
            // History groups label the button 查看, where the other two use 更多.
            holder.moreText.setText("查看");
            holder.moreText.setTextColor(Color.parseColor("#503c69"));
            holder.moreIcon.setImageResource(R.drawable.icon_chevron_right);
            holder.moreIcon.setColorFilter(Color.parseColor("#503c69"));
        }
        holder.titleText.setText(titleText);
        //設置子layout
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        holder.recyclerView.setHasFixedSize(true);
        LordeToDetailAdapter detailAdapter = new LordeToDetailAdapter(activity, children);
        holder.recyclerView.setAdapter(detailAdapter);

        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, LordeToMainMoreActivity.class);
                // The whole group, its datas included, goes to AppGlobals before
                // LordeToMainMoreActivity starts.
                AppGlobals.getInstance().setUserInfo(item);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.models_equip_lend_main_item, parent, false);
        return new GroupViewHolder(view);
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView titleText, moreText;
        LinearLayout moreBtn;
        ImageView icon, moreIcon;
        RecyclerView recyclerView;

        GroupViewHolder(View view) {
            super(view);
            // The card is found under the id layout.
            card = view.findViewById(R.id.layout);
            titleText =  view.findViewById(R.id.titleText);
            moreText =  view.findViewById(R.id.moreText);
            moreBtn =  view.findViewById(R.id.moreBtn);
            icon =  view.findViewById(R.id.icon);
            moreIcon =  view.findViewById(R.id.moreIcon);
            recyclerView =  view.findViewById(R.id.recyclerView);
        }
    }
}
