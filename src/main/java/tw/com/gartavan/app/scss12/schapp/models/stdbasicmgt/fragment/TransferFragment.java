/*
 * Builds a four-tab screen in which four TextViews act as tabs, each switching
 * frame_transfer_content to one child fragment: transfer-in records, transfer-out records,
 * graduating classes or statistics. Children are reused from the child FragmentManager by the tag
 * "transfer_tab_" plus index when one exists, otherwise newly created. selectTab adds the target
 * if needed, hides every other added child and shows the target in one transaction, then restyles
 * the tabs. The fragments and tabViews lists share indices 0 to 3, so each tab's position must
 * match its fragment's.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 主 Fragment：用 4 個 TextView 模擬 tab 切換到子 Fragment
 */
public class TransferFragment extends Fragment {

    /**
     * fragments and tabViews are parallel by index. selectedIndex of -1 means no tab is shown yet,
     * so the first selectTab(0) is not skipped.
     */
    private final List<Fragment>     fragments = new ArrayList<>();
    private final List<AlleTextView> tabViews  = new ArrayList<>();
    private int selectedIndex = -1;

    public static TransferFragment newInstance() {
        return new TransferFragment();
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_std_transfer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 建立 4 個子 Fragment
        fragments.clear();
        // The lists and selectedIndex are reset because onViewCreated runs again whenever this
        // fragment's view is recreated. Without the reset, selectTab(0) could return early and
        // leave the new view with no tab styled.
        selectedIndex = -1;
        // restoredOr picks up children the child manager already holds, so a recreated view reuses
        // them instead of adding a second copy under the same tag.
        fragments.add(restoredOr(0, TransferInRecordFragment.newInstance()));
        fragments.add(restoredOr(1, TransferOutRecordFragment.newInstance()));
        fragments.add(restoredOr(2, GraduationFragment.newInstance()));
        fragments.add(restoredOr(3, TransferStatFragment.newInstance()));

        // 收集 tab TextView
        tabViews.clear();
        tabViews.add(view.findViewById(R.id.tv_tab_transfer_in));
        tabViews.add(view.findViewById(R.id.tv_tab_transfer_out));
        tabViews.add(view.findViewById(R.id.tv_tab_graduation));
        tabViews.add(view.findViewById(R.id.tv_tab_stat));

        for (int i = 0; i < tabViews.size(); i++) {
            // The index is copied to a final local so each listener captures its own tab number.
            final int idx = i;
            tabViews.get(i).setOnClickListener(v -> onTabClick(idx, v));
        }

        selectTab(0);
    }

    private void onTabClick(int idx, View v) {
        selectTab(idx);
    }

    private Fragment restoredOr(int idx, Fragment created) {
        // The tag must match the one used in selectTab's add; index 2, for example, gives
        // "transfer_tab_2".
        Fragment existing = getChildFragmentManager().findFragmentByTag("transfer_tab_" + idx);
        return existing != null ? existing : created;
    }

    /** 切換到指定 idx 的 tab + 換 fragment + 改樣式 */
    private void selectTab(int idx) {
        // Tapping the tab already shown does nothing: no transaction and no restyle.
        if (selectedIndex == idx) return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment target = fragments.get(idx);
        // Children are added lazily on their first selection, so a tab never opened has no
        // fragment in the child manager.
        if (!target.isAdded()) {
            ft.add(R.id.frame_transfer_content, target, "transfer_tab_" + idx);
        }
        // 先處理舊的 fragment，再套用目標 fragment 並提交
        for (Fragment f : fragments) {
            // Every other added child is hidden, including ones restored by the child manager.
            if (f != target && f.isAdded()) {
                ft.hide(f);
            }
        }
        ft.show(target).commit();
        // selectedIndex is updated right after commit, which only schedules the transaction.
        selectedIndex = idx;

        updateTabStyles(idx);
    }

    /** 套用：選中 tab = 藏青底白字 + 藏青邊；未選 = 白底藏青字 + 藏青邊 */
    private void updateTabStyles(int idx) {
        // Every tab is restyled on each switch. The selected tab gets white text on a #007BA1
        // fill. The others get #007BA1 text on white. All tabs keep a radius of 100 and a 1-wide
        // #007BA1 stroke.
        for (int i = 0; i < tabViews.size(); i++) {
            AlleTextView tv = tabViews.get(i);
            if (i == idx) {
                tv.setTextColor(Color.WHITE);
                ViewStyler.with(requireContext())
                        .backgroundColor("#007BA1")
                        .cornerRadius(100)
                        .stroke(1, "#007BA1")
                        .applyTo(tv);
            } else {
                tv.setTextColor(Color.parseColor("#007BA1"));
                ViewStyler.with(requireContext())
                        .backgroundColor("#FFFFFF")
                        .cornerRadius(100)
                        .stroke(1, "#007BA1")
                        .applyTo(tv);
            }
        }
    }
}
