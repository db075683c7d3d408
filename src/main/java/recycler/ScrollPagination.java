/*
 * Lets a caller hear when a RecyclerView stops scrolling at either end of its list. attach adds
 * one anonymous scroll listener that checks the position only once the view goes idle, so a single
 * fling reports at most one end.
 */
package recycler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 清單捲到底或捲到頂時通知呼叫端（用於分頁載入）。
 */
public class ScrollPagination {

    public interface ScrollListener {
        void onReachBottom();

        void onReachTop();
    }

    /** 在 recyclerView 上加捲動監聽：停止捲動時，不能再往下捲就 onReachBottom，不能再往上捲就 onReachTop。 */
    public static void attach(RecyclerView recyclerView, ScrollListener listener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                // Bottom is tested first, so a list too short to scroll either way reports only
                // onReachBottom and never onReachTop.
                if (!view.canScrollVertically(1)) {
                    listener.onReachBottom();
                } else if (!view.canScrollVertically(-1)) {
                    listener.onReachTop();
                }
            }
        });
    }
}
