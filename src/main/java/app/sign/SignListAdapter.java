/*
 * List adapter showing one row per LessonPage: its 1-based number, a title built from resource
 * strings, and the count of its records. Each row has two tappable areas that report the row
 * position to the host through OnSignActionListener, with "LIST" or "WORK" as the action. setItems
 * swaps the backing list.
 */
package app.sign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.c_lesson.LessonPage;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.LessonUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import app.core2.AccountManager;

public class SignListAdapter extends BaseAdapter {

    private List items;

    private final Context context;
    private UserInfo user;
    private final LayoutInflater inflater;
    private final OnSignActionListener listener;
    private final LessonUtil model;

    public SignListAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        // The context must implement OnSignActionListener; otherwise construction throws a
        // ClassCastException.
        listener = (OnSignActionListener) context;
        this.context = context;
        this.items = items;

        model = new LessonUtil(context);
        try {
            // A failure to fetch the current user is only printed and leaves user null.
            user = AccountManager.getInstance(context).getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the list reference; the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setItems(List items) {
        this.items = items;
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
        // Items must be LessonPage objects; the zero-based pageIndex serves as the row id.
        return ((LessonPage) items.get(position)).pageIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.models_c_lesson_sign_item, parent, false);
            holder.listLayout = (RelativeLayout) convertView.findViewById(R.id.SignListLayout);
            holder.signInLayout = (RelativeLayout) convertView.findViewById(R.id.SignInLayout);
            holder.itemNo = (AlleTextView) convertView.findViewById(R.id.ItemNo);
            holder.signNoTitle = (AlleTextView) convertView.findViewById(R.id.SignNoTitle);
            holder.alreadySignNums = (AlleTextView) convertView.findViewById(R.id.AlreadySignNums);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        LessonPage page = (LessonPage) items.get(position);
        // pageIndex is zero-based, so page 0 is shown as 1, both in the number badge and inside
        // the title.
        holder.itemNo.setText(String.valueOf(page.pageIndex + 1));
        holder.signNoTitle.setText(context.getString(R.string.c_lesson_prefix_before_the_number) + (page.pageIndex + 1) + context.getString(R.string.c_lesson_sign_times));
        // The count is the size of the page's records list, followed by a fixed unit character.
        holder.alreadySignNums.setText(context.getString(R.string.c_lesson_has_sign) +  page.records.size() + "人");
        // Listeners are reset on every bind, so a recycled row reports its current position and
        // not the one it was created for.
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSignAction(position, "LIST");
            }
        });
        holder.signInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSignAction(position, "WORK");
            }
        });

        return convertView;
    }

    /**
     * Caches a row's views in the view tag so recycled rows skip the lookups.
     */
    class Holder {

        AlleTextView itemNo;
        AlleTextView signNoTitle;
        AlleTextView alreadySignNums;
        RelativeLayout listLayout;
        RelativeLayout signInLayout;
    }
}
