/*
 * Adapts a list of menu entries, each a JSONObject with an icon resource id and a title, to rows.
 * A row click reports only its position to the hosting Context, cast to SuggestActionListener.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.List;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 「更多」選單（{icon, title, type}）；點擊回呼 onDialogItemClick(position, "dialog")。
 */
public class MoreMenuAdapter extends RecyclerView.Adapter<MoreMenuAdapter.MenuHolder> {
    private final Context context;
    /**
     * Holds the caller's list itself, so the caller's later changes appear after a notify.
     */
    private final List items;

    public MoreMenuAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuHolder(LayoutInflater.from(context).inflate(R.layout.item_suggest_more_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        JSONObject item = (JSONObject) items.get(position);
        // A missing "icon" key reads as 0.
        holder.iconImage.setImageResource(item.optInt("icon"));
        holder.titleText.setText(item.optString("title"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MenuHolder extends RecyclerView.ViewHolder {
        ImageView iconImage;
        TextView titleText;

        MenuHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.img_menu_icon);
            titleText = itemView.findViewById(R.id.tv_menu_title);
            // The context must implement SuggestActionListener; otherwise the cast throws on the
            // first click.
            itemView.setOnClickListener(v -> {
                // getAdapterPosition returns -1 while the row is detached or being laid out; such
                // clicks are dropped.
                if (getAdapterPosition() >= 0) {
                    ((SuggestActionListener) context).onDialogItemClick(getAdapterPosition(), "dialog");
                }
            });
        }
    }
}
