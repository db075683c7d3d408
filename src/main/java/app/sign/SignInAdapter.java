/*
 * List adapter showing one row per sign-in record: teacher name, school name and a sign-in status.
 * The status comes from signMap, keyed by each record's idNo. A missing entry shows the unsigned
 * text; otherwise the row shows a time cut from the stored value.
 */
package app.sign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.c_lesson.LessonUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import app.core2.AccountManager;

public class SignInAdapter extends BaseAdapter {

    private List items;
    private final HashMap signMap;

    private final Context context;
    private UserInfo user;
    private final LessonUtil model;
    private final LayoutInflater inflater;
    private final OnSignActionListener listener;

    public SignInAdapter(Context context, List items, HashMap signMap) {
        inflater = LayoutInflater.from(context);
        // The context must implement OnSignActionListener, or construction fails with a
        // ClassCastException.
        this.listener = (OnSignActionListener) context;
        this.context = context;
        this.items = items;
        this.signMap = signMap;

        model = new LessonUtil(context);
        try {
            // A failure to fetch the current user is only printed and leaves user null.
            user = AccountManager.getInstance(context).getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        // Items must be SignRecord objects; the record id serves as the row id.
        return (int) ((SignRecord) items.get(position)).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Reuses recycled row views; the holder caches the three text views, so findViewById runs
        // only when a row is first inflated.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.models_c_lesson_signin_item, parent, false);
            holder.nameView = (AlleTextView) convertView.findViewById(R.id.SignName);
            holder.schoolView = (AlleTextView) convertView.findViewById(R.id.SignSchname);
            holder.timesView = (AlleTextView) convertView.findViewById(R.id.SignTimes);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        SignRecord record = (SignRecord) items.get(position);
        holder.nameView.setText(record.teaName);
        holder.schoolView.setText(record.schName);
        String timesStr;
        if (signMap.get(record.idNo) != null) {
            String signed = signMap.get(record.idNo).toString();
            // Characters 4 to 11 are shown as two-two then two:two, followed by the signed suffix;
            // e.g. "000011223344" gives "11-22 33:44". Shorter values show only the suffix.
            if(signed.length() >= 12){
                timesStr = signed.substring(4, 6) + "-" + signed.substring(6, 8) + " " + signed.substring(8, 10) + ":" + signed.substring(10, 12) + context.getString(R.string.c_lesson_space_sign);
            } else {
                timesStr = context.getString(R.string.c_lesson_space_sign);
            }
        }else{
            // No entry for this idNo means the person has not signed.
            timesStr = context.getString(R.string.c_lesson_unsign);
        }
        holder.timesView.setText(timesStr);

        return convertView;
    }

    /**
     * Caches a row's text views in the view tag.
     */
    class Holder {

        AlleTextView nameView;
        AlleTextView schoolView;
        AlleTextView timesView;
    }
}
