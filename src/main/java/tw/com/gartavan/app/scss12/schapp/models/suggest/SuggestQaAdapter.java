/*
 * Binds a list of question/answer JSON objects to rows and sends row taps to the hosting screen.
 * The context passed in must also implement SuggestActionListener, because the constructor casts
 * it. In template mode a row tap calls that listener with the row position, and the three action
 * buttons always do. The editable and template flags are read at bind time, so a change to them
 * shows only after rows are bound again, for example through setItems.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 意見信箱的 QA 列表（question / answer / top）。一般模式點擊展開答案；範本模式點擊回呼 "QA"；
 * 可編輯模式顯示置頂、編輯、刪除。
 */
public class SuggestQaAdapter extends RecyclerView.Adapter<SuggestQaAdapter.QaHolder> {
    private final Context context;
    private final SuggestActionListener listener;
    /**
     * Raw list of JSONObject. onBindViewHolder casts each element, so any other element type fails
     * when that row is bound.
     */
    private List items = new ArrayList();
    private boolean editable;
    private boolean templateMode;

    public SuggestQaAdapter(Context context) {
        this.context = context;
        this.listener = (SuggestActionListener) context;
    }

    public void setItems(List items) {
        // A null list becomes an empty one, so getItemCount never dereferences null.
        this.items = items == null ? new ArrayList() : items;
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTemplateMode(boolean templateMode) {
        this.templateMode = templateMode;
    }

    @NonNull
    @Override
    public QaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QaHolder(LayoutInflater.from(context).inflate(R.layout.item_suggest_qa, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull QaHolder holder, int position) {
        JSONObject item = (JSONObject) items.get(position);
        holder.questionText.setText(item.optString("question"));
        holder.answerText.setText(item.optString("answer"));
        // Binding resets the answer: it is shown in template mode and hidden otherwise, so a row
        // expanded by a tap collapses again when it is rebound.
        holder.answerText.setVisibility(templateMode ? View.VISIBLE : View.GONE);
        // Only a "top" value of exactly "1" counts as pinned, so the button offers 取消置頂. Any other
        // or missing value offers 置頂.
        holder.topText.setText(item.optString("top").equals("1") ? "取消置頂" : "置頂");
        holder.actionLayout.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class QaHolder extends RecyclerView.ViewHolder {
        TextView questionText, answerText, topText;
        View actionLayout;

        QaHolder(View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.tv_question);
            answerText = itemView.findViewById(R.id.tv_answer);
            topText = itemView.findViewById(R.id.tv_qa_top);
            actionLayout = itemView.findViewById(R.id.linear_qa_action);
            itemView.setOnClickListener(v -> {
                // getAdapterPosition is negative while the row is being removed or the data is
                // being reset, so taps made then are dropped.
                if (getAdapterPosition() < 0) return;
                if (templateMode) {
                    listener.onDialogItemClick(getAdapterPosition(), "QA");
                } else {
                    // Outside template mode the tap only toggles this row's answer locally, and
                    // nothing is reported to the listener.
                    answerText.setVisibility(answerText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            topText.setOnClickListener(v -> action("top"));
            itemView.findViewById(R.id.tv_qa_edit).setOnClickListener(v -> action("edit"));
            itemView.findViewById(R.id.tv_qa_del).setOnClickListener(v -> action("del"));
        }

        /**
         * Reports the button type ("top", "edit" or "del") with the row's current position, and
         * skips rows that have no valid position.
         */
        private void action(String type) {
            if (getAdapterPosition() >= 0) listener.onItemAction(getAdapterPosition(), type);
        }
    }
}
