/*
 * Builds the class-life side menu from CameraEditDialog.ptyList. Each entry whose pty_no maps to a
 * screen becomes a text item. Tapping an item opens its screen and, when the host implements
 * ResultListener, passes it the item's name. refreshMenu does nothing until onCreateView has found
 * the menu layout; onCreateView runs it once, and a caller may run it again to rebuild the menu
 * from the current list.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book.side_bar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import app.callback.ResultListener;
import dialog.CameraEditDialog;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMsgActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 班級生活圈的側欄：依 getPty 的區塊列出選單，點選後開啟該區塊並以 ResultListener 通知主頁收起側欄。
 */
public class SideBarFragment extends Fragment {
    private final Activity host;
    private LinearLayout menuLayout;

    public SideBarFragment() {
        // Leaves host null; refreshMenu then falls back to getActivity.
        this(null);
    }

    public SideBarFragment(Activity host) {
        this.host = host;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comm_side_bar, container, false);
        menuLayout = root.findViewById(R.id.linear_side_menu);
        refreshMenu();
        return root;
    }

    public void refreshMenu() {
        // Before onCreateView there is no layout to fill.
        if (menuLayout == null) return;
        menuLayout.removeAllViews();
        Activity host = this.host != null ? this.host : getActivity();
        LayoutInflater inflater = LayoutInflater.from(host);
        for (JSONObject pty : CameraEditDialog.ptyList) {
            final Class<?> target = screenOf(pty.optString("pty_no"));
            // Entries whose code has no screen are left out of the menu.
            if (target == null) continue;
            final String name = pty.optString("pty_name");
            TextView item = (TextView) inflater.inflate(R.layout.item_comm_top_filter, menuLayout, false);
            item.setText(name);
            item.setOnClickListener(v -> {
                host.startActivity(new Intent(host, target));
                // Starting the screen comes first; the listener call is the host's cue to close
                // the side bar.
                if (host instanceof ResultListener) ((ResultListener) host).onResult(name);
            });
            menuLayout.addView(item);
        }
    }

    private static Class<?> screenOf(String ptyNo) {
        // "01" and "011" both open the lesson list; any other code returns null.
        switch (ptyNo) {
            case "01":
            case "011":
                return CommLsnListActivity.class;
            case "02":
                return CommHwkListActivity.class;
            case "03":
                return CommAnnActivity.class;
            case "04":
                return CommMsgActivity.class;
            default:
                return null;
        }
    }
}
