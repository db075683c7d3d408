/*
 * Shows the announcements awaiting approval to roles that pass isAdminOrEditor, and lets admins
 * approve or reject each one. initPage wires the ViewModel observers, toolbar, paged RecyclerView
 * and department filter, and only then runs the permission check that starts the first load.
 * Everything the list, count, filter label and messages display comes through the LiveData
 * observers. Rows are bound from JSON made by serialising the ViewModel's entity list, and each
 * row sends its uuid to approve confirmation, the reject reason dialog or the detail page. Later
 * resumes reload the list again.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.msgpush2.viewmodel.PendingApprovalViewModel;

import app.core.AppGlobals;
import app.core.AppLog;

import app.json.JsonMapper;

import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;

import app.binding.Msgpush2ApprovalBinding;

import app.reject.RejectReasonDialog;

import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import recycler.ScrollPagination;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2TagFlowView;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class Msgpush2ApprovalActivity extends BaseActivity {
  private static final String TAG = "Msgpush2ApprovalActivity";

  private Msgpush2ApprovalBinding binding;
  private PendingApprovalViewModel viewModel;
  private RecyclerAdapter adapter;
  private AppGlobals appGlobals;
  /**
   * Stays false through the first onResume, which follows onCreate's own load, so only later
   * returns to this screen trigger a reload.
   */
  private boolean resumedOnce = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = Msgpush2ApprovalBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    initPage();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // 從其他頁面返回時，權限通過則重新載入待審核清單
    if (resumedOnce
        && MsgpushPermissions.isAdminOrEditor(MsgpushContextHolder.getInstance().getRole())) {
      viewModel.reload();
    }
    resumedOnce = true;
  }

  /// 初始化 ViewModel、權限、資料監聽與列表內容。
  private void initPage() {
    appGlobals = AppGlobals.getInstance();
    viewModel = new ViewModelProvider(this).get(PendingApprovalViewModel.class);
    // Observers are registered before setupRecycler creates the adapter, which is why renderList
    // checks the adapter for null.
    observeViewModel();
    setupToolbar();
    setupRecycler();
    setupFilterClick();
    // Runs last, so loading starts only after observers, list and filter are all wired.
    checkPermissionAndLoad();
  }

  /// 權限不足時顯示提示並關閉頁面；權限通過時載入待審核清單。
  private void checkPermissionAndLoad() {
    // The role is read from the shared MsgpushContextHolder singleton on every check, here, in
    // onResume and on each row bind.
    if (!MsgpushPermissions.isAdminOrEditor(MsgpushContextHolder.getInstance().getRole())) {
      // Not cancelable, so the only way out is the button, which finishes the activity.
      StyledDialogBuilder.with(this)
          .setCancelable(false)
          .setMessageText("您沒有權限進入此頁面")
          .setConfirmButton("確定", view -> finish())
          .show();
      return;
    }
    viewModel.reload();
  }

  /// 監聽待審核清單、loading 狀態與各類訊息。
  private void observeViewModel() {
    viewModel.getLoading().observe(this, this::showLoading);
    viewModel.getItems().observe(this, this::renderList);
    viewModel.getEmpty().observe(this, this::renderEmptyState);
    viewModel.getCount().observe(this, this::showPendingCount);
    viewModel.getSelectedSenderUnit().observe(this, this::showDeptName);
    // Error messages are cleared in the ViewModel after display, toast messages reload the list
    // when confirmed, and reject errors are only shown; each handler ignores null.
    viewModel.getErrorMessage().observe(this, this::showActionResultAndReload);
    viewModel.getRejectError().observe(this, this::showMessage);
    viewModel.getToastMessage().observe(this, this::showErrorAndReload);
  }

  /// 將待審核清單轉為 JSON 陣列再交給列表 Adapter。
  private void renderList(List<?> entities) {
    // Skips rendering while the adapter is still null.
    if (adapter == null) return;
    try {
      // Serialising through JsonMapper and reparsing turns any entity list into the JSONArray the
      // adapter binds, and bindItem reads its fields by key.
      String json = JsonMapper.getMapper().writeValueAsString(entities);
      adapter.setData(new JSONArray(json));
    } catch (Exception e) {
      // On failure the error is logged and the adapter keeps its previous rows.
      AppLog.error(TAG, "render list failed", e);
    }
  }

  /// 空狀態切換 RecyclerView 與畫面中央提示。
  private void renderEmptyState(boolean isEmpty) {
    binding.recyclerApproval.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    binding.emptyState.getRoot().setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    // The empty message depends on whether a sender unit filter is active.
    binding.emptyState.tvEmptyMessage.setText(
        viewModel.hasSelectedSenderUnit() ? "此處室沒有待審核的公告" : "目前沒有待審核的公告");
  }

  /// 更新摘要列「共 N 筆待審核」。
  private void showPendingCount(Integer count) {
    // A null count shows as 0, e.g. null gives "共 0 筆待審核".
    int safeCount = count == null ? 0 : count;
    binding.tvApprovalSummary.setText(String.format("共 %d 筆待審核", safeCount));
  }

  /// 顯示目前選中的發送處室，未選擇時顯示「處室：全部」。
  private void showDeptName(String senderUnit) {
    // A null unit means no filter, matching onDeptSelected, which maps "全部處室" to null.
    binding.tvDeptFilter.setText(senderUnit == null ? "處室：全部" : senderUnit);
  }

  /// 顯示訊息後通知 ViewModel 清除該訊息。
  private void showActionResultAndReload(String message) {
    if (message == null) return;
    StyledDialogBuilder.with(this).setMessageText(message).setConfirmButton("確定", null).show();
    // Cleared right after the dialog is shown, without waiting for the button.
    viewModel.clearErrorMessage();
  }

  /// 顯示訊息對話框。
  private void showMessage(String message) {
    if (message == null) return;
    StyledDialogBuilder.with(this).setMessageText(message).setConfirmButton("確定", null).show();
  }

  /// 接收 ViewModel Loading 狀態切換進度條。
  private void showLoading(Boolean loading) {
    // Boolean.TRUE.equals treats a null value as not loading.
    binding.progressBar.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
  }

  /// 綁定 RecyclerView、Adapter 與分頁捲動監聽。
  private void setupRecycler() {
    adapter = new RecyclerAdapter(this, R.layout.item_msgpush2_approval_cell, this::bindItem);
    binding.recyclerApproval.setLayoutManager(new LinearLayoutManager(this));
    binding.recyclerApproval.setAdapter(adapter);
    // Reaching the bottom asks the ViewModel for the next page; reaching the top does nothing.
    ScrollPagination.attach(
        binding.recyclerApproval,
        new ScrollPagination.ScrollListener() {
          @Override
          public void onReachBottom() {
            viewModel.loadNextPage();
          }

          @Override
          public void onReachTop() {}
        });
  }

  /// 綁定標題列與返回事件。
  private void setupToolbar() {
    NavigationBar nav = NavigationBar.newInstance();
    nav.setLeftView(
        NavigationBar.createButton(
            this,
            R.drawable.icon_chevron_left,
            null,
            null,
            -1,
            v -> {
              finish();
            }));
    nav.setTitle("待審核公告");

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment exist = fm.findFragmentById(R.id.modeltopLayout);
    // Adds the bar when the container is empty and replaces an existing fragment otherwise.
    if (exist == null) {
      ft.add(R.id.modeltopLayout, nav);
    } else {
      ft.replace(R.id.modeltopLayout, nav);
    }
    // Allowing state loss lets the commit go through even after the activity state has been saved.
    ft.commitAllowingStateLoss();
  }

  /// 綁定列表項目並依 uuid 開詳情頁；核准走確認 Dialog、退回開 RejectReasonDialog。
  private void bindItem(ItemHolder holder, JSONObject data, int position) {
    Msgpush2TagFlowView tagFlowView = holder.getView(R.id.tag_flow_approval);
    AlleTextView titleView = holder.getView(R.id.tv_approval_title);
    AlleTextView metaView = holder.getView(R.id.tv_approval_meta);
    AlleTextView contentView = holder.getView(R.id.tv_approval_content);
    AlleTextView rejectBtn = holder.getView(R.id.tv_approval_reject);
    AlleTextView approveBtn = holder.getView(R.id.tv_approval_approve);

    // uuid and senderTime use optString alone, so a missing key yields an empty string.
    String uuid = data.optString("uuid");
    // isNull is true for a missing key and for JSON null, so both become Java null here.
    String title = data.isNull("title") ? null : data.optString("title");
    String content = data.isNull("content") ? null : data.optString("content");
    String senderUnit = data.isNull("senderUnit") ? null : data.optString("senderUnit");
    String senderName = data.isNull("senderName") ? null : data.optString("senderName");
    String senderTime = data.optString("senderTime");

    // The sender unit tag is added only when non-empty and the fixed 待審核 tag is always last, so a
    // row shows one or two tags.
    List<Msgpush2TagFlowView.Tag> mockTags = new ArrayList<>();
    if (senderUnit != null && !senderUnit.isEmpty()) {
      mockTags.add(new Msgpush2TagFlowView.Tag(senderUnit, Msgpush2TagFlowView.TagStyle.CATEGORY));
    }
    mockTags.add(new Msgpush2TagFlowView.Tag("待審核", Msgpush2TagFlowView.TagStyle.CATEGORY));
    tagFlowView.setTags(mockTags);

    // Falls back to the content text when the title is null or empty.
    titleView.setText(title != null && !title.isEmpty() ? title : content);
    metaView.setText(
        String.format(
            "發送人：%s　送審時間：%s",
            senderName != null && !senderName.isEmpty() ? senderName : "未提供發送人", senderTime));
    contentView.setText(content);

    // 核准／退回按鈕僅管理者顯示。
    boolean isAdmin =
        MsgpushPermissions.isAdmin(MsgpushContextHolder.getInstance().getRole());
    // Editors can open the page but see rows without these two buttons.
    rejectBtn.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
    approveBtn.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

    // Listeners are reassigned on every bind with this row's uuid, so a recycled holder acts on
    // the current row, even when the buttons are hidden.
    rejectBtn.setOnClickListener(v -> onRejectClick(uuid, v));
    approveBtn.setOnClickListener(v -> onApproveClick(uuid, v));

    holder.itemView.setOnClickListener(v -> onItemClick(uuid, v));
  }

  /// 顯示審核通過確認對話框，確定後交由 ViewModel 核准。
  private void confirmApprove(String uuid) {
    StyledDialogBuilder.with(this)
        .setMessageText("確定審核通過此則公告？")
        .setConfirmButton("確定", v -> approveItem(uuid, v))
        .setCancelButton("取消", null)
        .show();
  }

  /// 綁定處室篩選點擊，用於切換待審核清單的 senderUnit 條件。
  private void setupFilterClick() {
    binding.tvDeptFilter.setOnClickListener(v -> onDeptFilterClick(v));
  }

  /// 將處室清單轉為 JSON 選項陣列並顯示處室選擇對話框。
  private void showDeptFilter() {
    // Reads the unit list at tap time; a null list still opens the dialog with no options.
    List<String> unitList = viewModel.getSenderUnits().getValue();
    JSONArray options = new JSONArray();
    if (unitList != null) {
      try {
        for (String unit : unitList) {
          JSONObject option = new JSONObject();
          // The display text for the 全部處室 entry is swapped, while dept keeps the raw value that
          // onDeptSelected compares.
          option.put("text", "全部處室".equals(unit) ? "處室：全部" : unit);
          option.put("dept", unit);
          options.put(option);
        }
      } catch (Exception e) {
        AppLog.error(TAG, "build dept filter options failed", e);
      }
    }
    StyledDialogBuilder.with(this)
        .setTitle("處室")
        .setJsonTextChoices(
            options,
            (dialog, which, json) -> {
              onDeptSelected(dialog, which, json);
            })
        .showChoiceDialog();
  }

  /// 依選取的處室更新篩選條件，選「全部處室」時清除條件。
  private void onDeptSelected(DialogInterface dialog, int which, JSONObject json) {
    String dept = json.optString("dept");
    viewModel.selectSenderUnit("全部處室".equals(dept) ? null : dept);
  }

  /// 審核通過確認對話框點擊「確定」後呼叫 ViewModel.approve。
  private void approveItem(String uuid, View view) {
    viewModel.approve(uuid);
  }

  /// 點擊退回時開啟退回原因對話框。
  private void onRejectClick(String uuid, View v) {
    openRejectDialog(uuid);
  }

  /// 顯示退回原因對話框，送出後交由 ViewModel 退回。
  private void openRejectDialog(String uuid) {
    new RejectReasonDialog(
            this,
            reason -> {
              // The reject request is sent only if the dialog returns a reason through this
              // callback.
              submitReject(uuid, reason);
            })
        .show();
  }

  /// 顯示訊息，確定後重新載入待審核清單。
  private void showErrorAndReload(String message) {
    if (message == null) return;
    // Unlike showMessage, confirming this dialog triggers a reload.
    StyledDialogBuilder.with(this).setMessageText(message).setConfirmButton("確定", v -> onErrorDialogConfirm(v)).show();
  }

  /// 呼叫 ViewModel.reject 送出退回原因。
  private void submitReject(String uuid, String reason) {
    viewModel.reject(uuid, reason);
  }

  /// 點擊處室篩選時顯示處室選項。
  private void onDeptFilterClick(View v) {
    showDeptFilter();
  }

  /// 點擊核准時顯示確認對話框。
  private void onApproveClick(String uuid, View v) {
    confirmApprove(uuid);
  }

  /// 點擊列表項目時開啟詳情頁。
  private void onItemClick(String uuid, View v) {
    openDetail(uuid);
  }

  /// 訊息對話框點擊「確定」後重新載入待審核清單。
  private void onErrorDialogConfirm(View v) {
    viewModel.reload();
  }

  /// 開啟單則訊息詳情頁並帶入 uuid。
  private void openDetail(String uuid) {
    Intent intent = new Intent(this, Msgpush2DetailActivity.class);
    // The detail page receives the row's uuid under the "uuid" extra, an empty string if the row
    // had none.
    intent.putExtra("uuid", uuid);
    startActivity(intent);
  }
}
