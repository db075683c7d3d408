/*
 * Shows stores in a bottom-anchored list dialog. The dialog slides up from the bottom when it
 * opens and its height is capped at half the screen. Tapping a row passes that row's JSON to the
 * listener. The dialog then slides down and closes when the slide ends.
 */
package app.lornevex;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.binding.LorneVexSwitchStoreDialog;
import app.core.AppGlobals;
import app.ui.ViewStyler;

import java.util.List;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexMainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SwitchStoreDialog extends Dialog  {
    private LorneVexSwitchStoreDialog binding;
    private Context context;
    private final AppGlobals settings;
    private final String tag = "LorneVexSwitchStoreDialog";

    private LorneVexMainActivity.SchoolSelectListener listener;

    private RecyclerAdapter adapter;
    /**
     * A raw list that is passed unchanged to the adapter's setData.
     */
    private List stores;

    public SwitchStoreDialog(Context context, List storeList, LorneVexMainActivity.SchoolSelectListener listener) {
        super(context);
        binding =  LorneVexSwitchStoreDialog.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.stores = storeList;
        this.listener = listener;

        // Sizing, styling and filling the list all run from the constructor, so the list is
        // populated before the dialog is shown.
        setupWindow();
    }

    private void setupWindow() {
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Full width, height wrapped to the content, and gravity set to bottom below: together
            // these anchor the dialog to the screen's bottom edge.
            params.width  = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setAttributes(params);
            dialogWindow.setGravity(Gravity.BOTTOM);
        }
        this.styleBackground();
        this.bindListeners();
        this.setupList();
    }

    private void bindListeners() {
    }

    /**
     * The animation end action in dismiss needs Dialog's own dismiss. Calling the overridden
     * dismiss there would start the slide animation again instead of closing.
     */
    private void superDismiss() {
        super.dismiss();
    }

    private void onStoreSelected(JSONObject store, View v) {
        // Stops a double tap from firing the listener twice before the dialog closes.
        if (settings.isRapidTap()) return;

        // The listener runs before the slide-out animation starts.
        listener.onSchoolSelected(store);
        dismiss();
    }

    private void styleBackground() {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadii(8.0F, 8.0F, 0.0F, 0.0F)
                .applyTo(binding.contentLayout);
    }

    private void setupList() {
        binding.storeListRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter inflates the item layout for each row and calls bindItem with that row's
        // holder, its JSON object and its position.
        adapter = new RecyclerAdapter(context, R.layout.item_hmbook_after_school_store_list, (vh, jsonObj, position) ->
                bindItem(vh, jsonObj, position)
        );
        binding.storeListRecyclerView.setAdapter(adapter);
        adapter.setData(stores);
    }

    private void bindItem(ItemHolder vh, JSONObject storeJSONItem, int position) {
        try {
            ConstraintLayout layout = (ConstraintLayout) vh.getView(R.id.layout);
            // The item layout must contain these ids with these view types. A wrong type makes the
            // cast throw, and the catch leaves that row unstyled and without a click handler.
            TextView nameText = (AlleTextView) vh.getView(R.id.nameText);

            ViewStyler.with(context)
                    .backgroundColors("#F1F7FA", "#D1D7DA")
                    .cornerRadius(4.0F)
                    .padding(13.0F, 13.0F, 8.0F, 8.0F)
                    .applyTo(layout);

            nameText.setText(storeJSONItem.optString("name"));

            // Each bind sets a new listener that captures that row's JSON, so recycled rows select
            // their current store.
            layout.setOnClickListener(v -> onStoreSelected(storeJSONItem, v));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Moves the content down by its own height over 100 ms and closes the dialog only when
        // that movement ends.
        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.animate()
                .translationY(contentView.getHeight())
                .setDuration(100)
                .withEndAction(() -> {
                    superDismiss(); // 動畫結束後再真正關閉
                })
                .start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // A previous dismiss left the content shifted down by its height. Without this reset,
        // reopening the same dialog would show the content off screen.
        contentView.setTranslationY(0f);

        // 取得目前螢幕尺寸
        int screenWidth  = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        // 預估內容高度
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(screenWidth,  View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
        );

        // Measured with AT_MOST limits, so this is the content's natural height up to the screen
        // size.
        int totalHeight = contentView.getMeasuredHeight();

        // 限制最大高度為螢幕 50%
        int finalHeight = Math.min(totalHeight, (int) (screenHeight * 0.5));

        // 設定高度
        contentView.getLayoutParams().height = finalHeight;

        // 動畫初始位置（從螢幕底部以下）
        TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animate.setDuration(100);
        contentView.startAnimation(animate);
    }
}
