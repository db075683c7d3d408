/*
 * Shows read statistics for one push message, identified by the "uuid" intent extra, and lets the
 * user expand recipient groups by role. initData wires a Msgpush2StatViewModel whose loading,
 * stats, canEdit, selected and error LiveData each drive one handler here. Stats that were sent, a
 * canEdit change and a selection change all end in rebuildRows. rebuildRows flattens the stat's
 * groups into a JSONArray: one group row (type 0) per group, followed by that group's recipient
 * rows (type 1) when its role is selected. The RecyclerAdapter reads "type" back to pick a layout
 * and binder. Tapping a group row asks the view model to toggle that role, which fires the
 * selected observer and rebuilds the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.msgpush2.viewmodel.Msgpush2StatViewModel;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.Collections;
import java.util.Set;

import base.BaseActivity;

import app.ui.StyledDialogBuilder;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2RecipientEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2StatEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2StatGroupEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.binding.ActivityMsgpush2StatBinding;

import app.msgpush22.UserType;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class Msgpush2StatActivity extends BaseActivity {

    private static final String TAG = "Msgpush2StatActivity";

    private AppGlobals session;
    /**
     * Holds the "uuid" extra once initData has read it; initData finishes the activity when it is
     * null or empty.
     */
    private String recordUuid = "";

    private Msgpush2StatViewModel viewModel;
    private ActivityMsgpush2StatBinding binding;
    private ProgressDialog progressDialog;
    private RecyclerAdapter adapter;
    /**
     * Read by bindGroupRow at bind time, so a change only reaches rows that are bound again; this
     * is why setShowChevrons rebuilds the rows.
     */
    private boolean showChevrons = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMsgpush2StatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initData();
    }

    private void initData() {
        session = AppGlobals.getInstance();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        // Without a uuid the activity finishes before the view model, navigation bar or adapter
        // exist. rebuildRows checks viewModel and adapter for null for this case.
        recordUuid = getIntent().getStringExtra("uuid");
        if (recordUuid == null || recordUuid.isEmpty()) {
            AppLog.warn(TAG, "missing required intent extra: uuid");
            finish();
            return;
        }
        // May be null; it is passed to loadStats unchanged.
        String senderUuid = getIntent().getStringExtra("sender_uuid");

        viewModel = new ViewModelProvider(this).get(Msgpush2StatViewModel.class);
        // LiveData delivers to these observers only once the activity is started, and by then
        // setupAdapter below has run. Until the adapter exists, rebuildRows returns early.
        observeViewModel();
        viewModel.loadStats(recordUuid, senderUuid);

        setupNavigationBar();
        setupAdapter();
    }

    private void observeViewModel() {
        viewModel.getLoading().observe(this, this::setLoading);
        viewModel.getStats().observe(this, this::renderStat);
        viewModel.getCanEdit().observe(this, this::setShowChevrons);
        viewModel.getSelected().observe(this, this::onSelectedRolesChanged);
        viewModel.getError().observe(this, this::showError);
    }

    /**
     * A stat that was not sent shows only the no-data panel and returns before the counts are
     * filled or rows are built.
     */
    private void renderStat(Msgpush2StatEntity stat) {
        boolean noData = stat.isNotSent();
        binding.linearStatContent.setVisibility(noData ? View.GONE : View.VISIBLE);
        binding.recyclerView.setVisibility(noData ? View.GONE : View.VISIBLE);
        binding.linearNoData.setVisibility(noData ? View.VISIBLE : View.GONE);
        if (noData) return;

        int total = stat.getTotal();
        int read = stat.getReadCount();
        binding.statTotalNumberText.setText(String.valueOf(total));
        binding.statReadNumberText.setText(String.valueOf(read));
        binding.statUnreadNumberText.setText(String.valueOf(stat.getUnreadCount()));
        binding.progressStat.setMax(100);
        // Read percentage rounded to the nearest whole number. For example, 2 read of 3 gives
        // 2*100f/3 = 66.67, shown as 67. A total of 0 is forced to 0 instead of dividing.
        binding.progressStat.setProgress(total > 0 ? Math.round(read * 100f / total) : 0);

        rebuildRows();
    }

    /**
     * A null value counts as not loading. Dismiss is only called while the dialog is showing.
     */
    private void setLoading(Boolean loading) {
        if (Boolean.TRUE.equals(loading)) {
            progressDialog.show();
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setShowChevrons(Boolean canEdit) {
        // A null value hides the chevrons.
        showChevrons = Boolean.TRUE.equals(canEdit);
        rebuildRows();
    }

    private void onSelectedRolesChanged(Set<UserType> selected) {
        // The argument is not read; rebuildRows fetches the current selection from the view model
        // itself.
        rebuildRows();
    }

    private void showError(String message) {
        // A null error value is ignored. Confirming the dialog closes the activity through
        // onErrorConfirmed.
        if (message == null) return;
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.error))
                .setMessageText(message)
                .setConfirmButton(getString(R.string.confirm), this::onErrorConfirmed)
                .show();
    }

    private void onErrorConfirmed(View v) {
        finish();
    }

    /**
     * Rebuilds the whole row list from the view model's current values. A null stat leaves the
     * list as it is, and a null selection expands nothing. Example: groups TEACHER with 2
     * recipients and PARENT with 3, with PARENT selected, give 5 rows: teacher group, parent
     * group, then the 3 parent recipients.
     */
    private void rebuildRows() {
        if (viewModel == null || adapter == null) return;
        Msgpush2StatEntity stat = viewModel.getStats().getValue();
        if (stat == null) return;
        Set<UserType> selected = viewModel.getSelected().getValue();
        if (selected == null) selected = Collections.emptySet();

        JSONArray rows = new JSONArray();
        for (Msgpush2StatGroupEntity group : stat.getGroups()) {
            boolean expanded = selected.contains(group.getRole());
            rows.put(buildGroupRow(group, expanded));
            if (expanded) {
                for (Msgpush2RecipientEntity recipient : group.getRecipients()) {
                    rows.put(buildRecipientRow(recipient));
                }
            }
        }
        adapter.setData(rows);
    }

    private void setupAdapter() {
        adapter = new RecyclerAdapter(this, new RecyclerAdapter.ViewTypeProvider() {
            @Override
            public int getLayoutId(int viewType) {
                // Type 1 is the recipient cell; every other type, including a missing one, uses
                // the group layout.
                return viewType == 1 ? R.layout.item_msgpush2_recipient_cell : R.layout.item_msgpush2_stat_group;
            }

            @Override
            public int getItemViewType(int index) {
                JSONObject item = (JSONObject) adapter.getItems().get(index);
                // optInt falls back to 0 when "type" is absent, so such a row is treated as a
                // group row.
                return item.optInt("type");
            }
        }, (holder, item, index) -> {
            // The binder gets no view type, so it looks the type up again through the adapter for
            // this index.
            int type = adapter.getItemViewType(index);
            if (type == 1) {
                bindRecipientRow(holder, item);
            } else {
                bindGroupRow(holder, item);
            }
        });
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
    }

    private void bindGroupRow(ItemHolder holder, JSONObject item) {
        LinearLayout linearGroupRow = (LinearLayout) holder.getView(R.id.linear_group_row);
        AlleTextView tvGroupRole = (AlleTextView) holder.getView(R.id.tv_group_role);
        AlleTextView tvGroupTotal = (AlleTextView) holder.getView(R.id.tv_group_total);
        TextView tvGroupRead = (AlleTextView) holder.getView(R.id.tv_group_read);
        TextView tvGroupUnread = (AlleTextView) holder.getView(R.id.tv_group_unread);
        ImageView imgGroupChevron = (ImageView) holder.getView(R.id.img_group_chevron);
        boolean expanded = item.optBoolean("expanded");
        tvGroupRole.setText(item.optString("roleLabel"));
        tvGroupTotal.setText(String.valueOf(item.optInt("total")));
        tvGroupRead.setText(String.valueOf(item.optInt("readCount")));
        tvGroupUnread.setText(String.valueOf(item.optInt("unreadCount")));
        // INVISIBLE keeps the chevron's space in the row, unlike GONE. The icon points down for an
        // expanded group and right for a collapsed one.
        imgGroupChevron.setVisibility(showChevrons ? View.VISIBLE : View.INVISIBLE);
        imgGroupChevron.setImageResource(expanded ? R.drawable.icon_chevron_down : R.drawable.icon_chevron_right);
        // Set on every bind, so a recycled view always carries the listener for its current item.
        linearGroupRow.setOnClickListener(v -> onGroupRowClicked(item, v));
    }

    private void onGroupRowClicked(JSONObject item, View v) {
        // Turns the stored role value, written by buildGroupRow from getRole().getValue(), back
        // into a UserType for the view model.
        viewModel.toggleSelection(UserType.fromValue(item.optString("role")));
    }

    private void bindRecipientRow(ItemHolder holder, JSONObject item) {
        TextView tvName = (AlleTextView) holder.getView(R.id.tv_recipient_name);
        AlleTextView tvStatus = (AlleTextView) holder.getView(R.id.tv_recipient_status);
        tvName.setText(item.optString("name"));
        // Read recipients get the read label followed by readTime, in #2E7D32. Unread recipients
        // get the fixed unread label, in #FF0801.
        if (item.optBoolean("isRead")) {
            tvStatus.setText(String.format("已讀 %s", item.optString("readTime")));
            tvStatus.setTextColor(Color.parseColor("#2E7D32"));
        } else {
            tvStatus.setText("未讀");
            tvStatus.setTextColor(Color.parseColor("#FF0801"));
        }
    }

    /**
     * Any exception while filling the object is logged and the object is still returned, possibly
     * with only some keys set.
     */
    private JSONObject buildGroupRow(Msgpush2StatGroupEntity group, boolean expanded) {
        JSONObject item = new JSONObject();
        try {
            item.put("type", 0);
            item.put("role", group.getRole().getValue());
            item.put("roleLabel", roleLabel(group.getRole()));
            item.put("total", group.getTotal());
            item.put("readCount", group.getReadCount());
            item.put("unreadCount", group.getUnreadCount());
            item.put("expanded", expanded);
        } catch (Exception e) {
            AppLog.error(TAG, "buildGroupRow failed", e);
        }
        return item;
    }

    /**
     * Failures are handled the same way as in buildGroupRow.
     */
    private JSONObject buildRecipientRow(Msgpush2RecipientEntity recipient) {
        JSONObject item = new JSONObject();
        try {
            item.put("type", 1);
            item.put("name", recipient.getName());
            item.put("isRead", recipient.isRead());
            item.put("readTime", recipient.getReadTime());
        } catch (Exception e) {
            AppLog.error(TAG, "buildRecipientRow failed", e);
        }
        return item;
    }

    private String roleLabel(UserType type) {
        // Only TEACHER, PARENT and STUDENT have labels; any other role shows an empty string.
        switch (type) {
            case TEACHER: return "教職員";
            case PARENT: return "家長";
            case STUDENT: return "學生";
            default: return "";
        }
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onNavBackClicked
        ));
        navigationBar.setTitle("推播統計");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFrame = fm.findFragmentById(R.id.modeltopLayout);
        // Replaces a fragment already in modeltopLayout rather than adding a second one on top of
        // it.
        if (topFrame == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void onNavBackClicked(View v) {
        finish();
    }
}
