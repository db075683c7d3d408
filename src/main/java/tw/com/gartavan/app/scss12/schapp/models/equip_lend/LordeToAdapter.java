/*
 * RecyclerView adapter that shows conflicting lend or booking records, one JSON object per row,
 * with a name, a type label and a time range. Callers swap the list through setItems, which
 * redraws every row and then calls the listener's onUpdate.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;

import app.core.AppGlobals;
import app.date.DateTools;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 預約時段已被借用或預約的紀錄（衝突清單）：設備名稱與借用起訖時間。
 */
public class LordeToAdapter extends RecyclerView.Adapter<LordeToAdapter.LendViewHolder> {

    public interface LordeToListener {
        void onUpdate();
    }

    private final LayoutInflater inflater;
    private final AppGlobals appGlobals;
    private final LordeToListener listener;
    /**
     * Raw list of JSONObject rows. onBindViewHolder casts each element, and getItemCount needs the
     * list to be non-null.
     */
    private ArrayList items;

    public LordeToAdapter(Context context, ArrayList items, AppGlobals appGlobals, LordeToListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.appGlobals = appGlobals;
        this.listener = listener;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
        // onUpdate runs after every replacement, even with an empty list, so the listener must be
        // non-null.
        listener.onUpdate();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public LendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LendViewHolder(inflater.inflate(R.layout.models_equip_lend_main_child_item, parent, false));
    }

    @Override
    public void onBindViewHolder(LendViewHolder holder, int position) {
        JSONObject item = (JSONObject) items.get(position);
        holder.titleText.setText(item.optString("name"));
        // A missing or false isEQLLend is shown as a booking.
        holder.typeText.setText(item.optBoolean("isEQLLend") ? "借用中" : "預約中");
        // a booking runs from e_lend_time to e_return_time ("0000": the term's end); a lending is due back at s_return_time
        String end = item.has("e_return_time") ? item.optString("e_return_time") : item.optString("s_return_time");
        // For example, an e_return_time of 0000 shows as start ~ 學期末. Any other end value goes
        // through formatByStyle with the same arguments as the start.
        holder.timeText.setText(String.format("%s ~ %s",
                DateTools.formatByStyle(item.optString("e_lend_time"), true, "8"),
                end.equals("0000") ? "學期末" : DateTools.formatByStyle(end, true, "8")));
        // With three rows, only position 2 hides its divider, so no line follows the last entry.
        holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
    }

    static class LendViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, typeText, timeText, divider;

        LendViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.titleText);
            typeText = view.findViewById(R.id.typeText);
            timeText = view.findViewById(R.id.timeText);
            divider = view.findViewById(R.id.divider);
        }
    }
}
