/*
 * Shows a modal list of JSON entries, one row per entry with a formatted date and its content, and
 * reports the tapped entry to a caller-supplied listener. The constructor inflates the layout,
 * sizes the window, and then calls bindViews. bindViews copies the JSONArray into a list, binds
 * each row through a RecyclerAdapter callback, and wires the close button. A row tap calls the
 * listener, if one was given, and then dismisses the dialog. The close button only dismisses it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;

import app.date.DateTools;

import app.ui.ViewStyler;

import java.util.ArrayList;
import java.util.List;

import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ChatConflictDialog extends Dialog {

    private final Context context;
    private final AppGlobals settings;
    /**
     * May be null; onItemClick checks it before calling, so a null listener just makes row taps
     * close the dialog.
     */
    private ConflictSelectListener listener;

    public interface ConflictSelectListener {
        void onSelected(JSONObject item);
    }

    public ChatConflictDialog(
            Context context,
            JSONArray hmdateList,
            ConflictSelectListener listener
    ) {
        super(context);

        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_app_chat_conflict_list, null);

        setContentView(view);

        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.listener = listener;

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 85% of getScreenWidth(), truncated. For example, 1000 gives 850.
            lp.width = (int) (settings.getScreenWidth() * 0.85);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // A transparent window background leaves only constraint_bg, with its white fill and
            // rounded corners, visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(lp);
        }

        bindViews(view, hmdateList);
    }

    private void bindViews(View view, JSONArray hmdateList) {

        ConstraintLayout constraint_bg = view.findViewById(R.id.constraint_bg);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        AlleTextView tv_close = view.findViewById(R.id.tv_close);

        /* ========= 背景 ========= */
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(5.0f)
                .applyTo(constraint_bg);

        // 轉成 List<JSONObject>
        List<JSONObject> dataList = new ArrayList<>();
        // A null array gives an empty list and so an empty RecyclerView. optJSONObject returns
        // null for entries that are not objects, and those are skipped. For example, [{..}, "x",
        // {..}] yields two rows.
        if (hmdateList != null) {
            for (int i = 0; i < hmdateList.length(); i++) {
                JSONObject obj = hmdateList.optJSONObject(i);
                if (obj != null) dataList.add(obj);
            }
        }

        RecyclerAdapter adapter = new RecyclerAdapter(
                context,
                R.layout.item_app_chat_conflict_list,
                (holder, item, position) -> {
                    AlleTextView tvDate = (AlleTextView) holder.getView(R.id.tv_date);
                    AlleTextView tvContent = (AlleTextView) holder.getView(R.id.tv_content);
                    View viewLine = holder.getView(R.id.view_line);

                    // optString returns an empty string when the key is missing, so formatDate
                    // receives "" rather than null.
                    String hmdate = item.optString("hmdate");
                    tvDate.setText(
                            DateTools.formatDate(
                                    hmdate,
                                    "YYY-MM-dd"
                            )
                    );
                    tvContent.setText(item.optString("content"));

                    // The listener is set again on every bind, so a recycled row view reports the
                    // item it currently shows, not the one it first held.
                    holder.itemView.setOnClickListener(
                            v -> onItemClick(item, v)
                    );

                    //最後一筆隱藏底線
                    if (position == dataList.size() - 1) {
                        viewLine.setVisibility(View.GONE);
                    } else {
                        // The else branch is needed because a recycled holder may still have its
                        // line GONE from an earlier last-row bind. With three rows, only position
                        // 2 hides the line.
                        viewLine.setVisibility(View.VISIBLE);
                    }
                }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        adapter.setData(dataList);

        tv_close.setOnClickListener(this::onCloseClick);
    }

    /**
     * The listener runs before dismiss, so the caller handles the selection while the dialog is
     * still showing.
     */
    private void onItemClick(JSONObject item, View v) {
        if (listener != null) {
            listener.onSelected(item);
        }
        dismiss();
    }

    private void onCloseClick(View v) {
        dismiss();
    }
}
