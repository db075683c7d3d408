/*
 * Binds a list of JSON point records to RecyclerView rows, with one row per list item. The list is
 * untyped, so any item that is not a JSONObject binds as a blank row with 0 points.
 */
package record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.date.DateTools;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 點數紀錄列表：每列顯示日期、給點人、點數與事由。日期取 date，沒有時取 con_time；
 * 給點人取 teaname，沒有時取 give_name。
 */
public class PointRecordAdapter extends RecyclerView.Adapter<PointRecordAdapter.RecordHolder> {
    private final LayoutInflater inflater;
    /**
     * The raw list is kept by reference; direct changes by the caller show only after a notify
     * call or setData.
     */
    private List items;

    public PointRecordAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getItemCount never throws.
        this.items = items == null ? new ArrayList() : items;
    }

    /** 以 list（JSONObject）取代資料並重繪。 */
    public void setData(List list) {
        this.items = list == null ? new ArrayList() : list;
        // Every row is redrawn, with no per-item diffing or change animations.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecordHolder(inflater.inflate(R.layout.item_ipoint_point_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
        Object item = items.get(position);
        // Any other item type becomes an empty object, so the row still binds.
        JSONObject obj = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
        String date = obj.optString("date");
        // The chosen date string is formatted by DateTools.formatByStyle with the arguments true
        // and "8".
        holder.dateText.setText(DateTools.formatByStyle(date.isEmpty() ? obj.optString("con_time") : date, true, "8"));
        String name = obj.optString("teaname");
        holder.nameText.setText(name.isEmpty() ? obj.optString("give_name") : name);
        // optInt gives 0 when point is missing or not numeric, and converts a numeric string such
        // as "5".
        holder.pointText.setText(String.valueOf(obj.optInt("point")));
        holder.reasonText.setText(obj.optString("reason"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The holder caches the four TextViews, so binding does not search the view tree for each row.
     */
    static class RecordHolder extends RecyclerView.ViewHolder {
        final TextView dateText;
        final TextView nameText;
        final TextView pointText;
        final TextView reasonText;

        RecordHolder(View v) {
            super(v);
            dateText = v.findViewById(R.id.tv_date);
            nameText = v.findViewById(R.id.tv_name);
            pointText = v.findViewById(R.id.tv_point);
            reasonText = v.findViewById(R.id.tv_reason);
        }
    }
}
