/*
 * Shows a list of JSON rows. setData and updateItem replace items and notify RecyclerView, which
 * then calls getItemViewType, onCreateViewHolder and onBindViewHolder, handing each row's
 * JSONObject to the caller's ItemBinder. The constructor chosen fixes the mode: one layout id, or
 * a ViewTypeProvider that picks both the view type and its layout.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用的 JSON 列表 Adapter：每列以一個 layout 產生，再交給 ItemBinder 填資料。
 */
public class RecyclerAdapter extends RecyclerView.Adapter<ItemHolder> {

    /** 把一筆資料填進列表項目。 */
    public interface ItemBinder {
        void onBind(ItemHolder holder, JSONObject data, int position);
    }

    /** 多種版面時，決定每列的 view type 與其 layout。 */
    public interface ViewTypeProvider {
        int getItemViewType(int position);

        int getLayoutId(int viewType);
    }

    private final LayoutInflater inflater;
    private final int layoutId;
    /**
     * Null in single-layout mode; getItemViewType and onCreateViewHolder both check it before
     * falling back to layoutId and type 0.
     */
    private final ViewTypeProvider viewTypeProvider;
    private final ItemBinder binder;
    private List items = new ArrayList();

    public RecyclerAdapter(Context context, int layoutId, ItemBinder binder) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.viewTypeProvider = null;
        this.binder = binder;
    }

    public RecyclerAdapter(Context context, ViewTypeProvider viewTypeProvider, ItemBinder binder) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = 0;
        this.viewTypeProvider = viewTypeProvider;
        this.binder = binder;
    }

    /** 以 list 取代資料並重繪。 */
    public void setData(List list) {
        // The caller's list is kept as is, not copied, and a null list becomes an empty one, so
        // getItemCount returns 0.
        this.items = list == null ? new ArrayList() : list;
        notifyDataSetChanged();
    }

    /** 以 JSONArray 的各筆 JSONObject 取代資料並重繪。 */
    public void setData(JSONArray array) {
        List list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // opt keeps every element, including non-objects; those are later bound as an
                // empty JSONObject.
                list.add(array.opt(i));
            }
        }
        setData(list);
    }

    public List getItems() {
        return items;
    }

    /** 改寫一筆資料並只重繪該列。 */
    public void updateItem(int position, JSONObject item) {
        // Out-of-range positions are ignored, and no change is notified.
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeProvider == null ? 0 : viewTypeProvider.getItemViewType(position);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewTypeProvider == null ? layoutId : viewTypeProvider.getLayoutId(viewType);
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(layout, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Object item = items.get(position);
        // The binder never receives null: a non-object entry, such as a string from
        // setData(JSONArray), is replaced by a new empty JSONObject.
        binder.onBind(holder, item instanceof JSONObject ? (JSONObject) item : new JSONObject(), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
