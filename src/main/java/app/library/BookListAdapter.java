/*
 * A ListView adapter that renders a list of BookItem entries. Each row shows barcode, name, group,
 * shelf place and a 1-based index, plus an inventory time and a box id when present, and a
 * coloured status label. Rows are recycled through a ViewHolder stored in the view tag. setItems
 * swaps the list and refreshes. The raw list is cast to BookItem on each access, so every element
 * must be one.
 */
package app.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.date.DateTools;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.BookItem;

public class BookListAdapter extends BaseAdapter {

    private final List cachedItems = new ArrayList();
    private List items;
    private final LayoutInflater inflater;

    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {

        AlleTextView noView;
        AlleTextView nameView;
        AlleTextView idView;
        AlleTextView groupView;
        AlleTextView placeView;
        AlleTextView statusView;
        AlleTextView timeView;
        AlleTextView indexView;
    }

    /**
     * items must be non-null before the list is shown, since getCount calls size on it directly.
     */
    public BookListAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(List items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the BookItem's own id rather than the position. A non-BookItem element throws
        // ClassCastException here.
        return ((BookItem) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing the parent with false applies its layout params without attaching the row;
            // ListView adds it itself.
            convertView = inflater.inflate(R.layout.models_national_lib_bookitem2, parent, false);

            holder.noView = (AlleTextView)convertView.findViewById(R.id.No_book);
            holder.nameView = (AlleTextView)convertView.findViewById(R.id.BookName);
            holder.groupView = (AlleTextView)convertView.findViewById(R.id.Bk_grp);
            holder.placeView = (AlleTextView)convertView.findViewById(R.id.Bk_place);
            holder.statusView = (AlleTextView)convertView.findViewById(R.id.Bk_status);
            holder.timeView = (AlleTextView)convertView.findViewById(R.id.Check_time);
            holder.idView = (AlleTextView)convertView.findViewById(R.id.bokid);
            holder.indexView = (AlleTextView)convertView.findViewById(R.id.indexText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        BookItem item = ((BookItem)items.get(position));
        String invTime = item.getInvTime();
        // The index is position + 1, so position 0 shows "1. ".
        String index = String.format("%d. ", position + 1);
        holder.noView.setText(item.getNo());          //條碼
        holder.nameView.setText(item.getName());      //書名
        holder.groupView.setText(item.getGroup());    //類別
        holder.placeView.setText(item.getPlace());    //架號
        holder.indexView.setText(index);

        // The time is shown only for strings of at least 14 characters; a 13-character or null
        // value hides it. Setting VISIBLE in the else branch undoes a GONE left on a recycled row.
        if (invTime == null || invTime.length() < 14) {
            holder.timeView.setVisibility(View.GONE);
        } else {
            holder.timeView.setText(DateTools.formatByStyle(invTime, false, "1"));
            holder.timeView.setVisibility(View.VISIBLE);
        }

        // A null or empty box id hides both the id and the separator view. Each branch sets both
        // visibilities, so recycled rows stay consistent.
        if (item.getBoxId() == null || "".equals(item.getBoxId())) {
            holder.idView.setText("-");
            convertView.findViewById(R.id.boxslash).setVisibility(View.GONE);
            holder.idView.setVisibility(View.GONE);
        } else {
            holder.idView.setText(item.getBoxId());
            convertView.findViewById(R.id.boxslash).setVisibility(View.VISIBLE);
            holder.idView.setVisibility(View.VISIBLE);
        }

        // Status codes "1" to "4" each map to a label and colour. Null or any other value falls
        // through to the not-inventoried label.
        if ("1".equals(item.getStatus())) {
            holder.statusView.setText(R.string.national_lib_on_shelf);  //上架中
            holder.statusView.setTextColor(Color.parseColor("#02A89E"));
        } else if ("2".equals(item.getStatus())) {
            holder.statusView.setText("遺失");  //遺失
            holder.statusView.setTextColor(Color.parseColor("#EE1D23"));
        } else if ("3".equals(item.getStatus())) {
            holder.statusView.setText(R.string.national_lib_wait_respair); //待修復
            holder.statusView.setTextColor(Color.parseColor("#F25B24"));
        } else if ("4".equals(item.getStatus())) {
            holder.statusView.setText(R.string.national_lib_scrapped);  //已報廢
            holder.statusView.setTextColor(Color.parseColor("#EE1D23"));
        } else {
            holder.statusView.setText(R.string.national_lib_not_inventory);  //未盤點
            holder.statusView.setTextColor(Color.parseColor("#333333"));
        }

        return convertView;
    }
}
