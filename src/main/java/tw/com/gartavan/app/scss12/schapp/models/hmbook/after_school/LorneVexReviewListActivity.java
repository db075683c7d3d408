/*
 * Shows the pending authorization applications from a web API and lets the user approve or reject
 * each one, dropping handled rows from the list. On creation the activity installs a navigation
 * bar fragment and requests the pending list. The response is remapped to internal keys and handed
 * to a recycler adapter, whose row binder wires the pass and reject buttons. Pass goes through a
 * confirmation dialog and reject through a reason dialog; each then posts the row's uuid to its
 * endpoint. On success the row is removed by uuid and the count text is refreshed, while failures
 * are logged and shown in a message dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import api.client.ApiRequest;

import base.BaseActivity;

import app.common.ClmUtils;

import app.core.AppGlobals;
import app.core.AppLog;

import app.binding.ActivityLorneVexReviewListBinding;

import app.date.DateTools;

import app.lornevex.RejectReasonDialog;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LorneVexReviewListActivity extends BaseActivity {

	/**
	 * The simple class name, everything after the last dot, used as the tag for every log call
	 * here.
	 */
	private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
	private AppGlobals session;
	private UserInfo settings;
	private ActivityLorneVexReviewListBinding binding;
	private RecyclerAdapter adapter;

	/**
	 * Strips every non-digit character and, when at least eight digits remain, formats that digit
	 * string with the date pattern; shorter values pass through untouched, so "12:30" (four
	 * digits) is shown as given. Null or empty input yields an empty string.
	 */
	private String formatApplyTime(String applyTime) {
		if (applyTime == null || applyTime.isEmpty()) {
			return "";
		}
		String digits = applyTime.replaceAll("\\D", "");
		if (digits.length() >= 8) {
			return DateTools.formatDate(digits, "yyyy/MM/dd HH:mm");
		}
		return applyTime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ActivityLorneVexReviewListBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initialize();
	}

	private void initialize() {
		session = AppGlobals.getInstance();
		settings = AccountManager.getInstance().getCurrentUser();

		setupNavigationBar();
		fetchPendingList();
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Returns early when the session's rapid-tap check reports true, so a quick second tap does
	 * not open another confirmation dialog.
	 */
	private void onPassClicked(JSONObject item, View v) {
		if (session.isRapidTap())
			return;
		showPassConfirm(item);
	}

	private void onRejectClicked(JSONObject item, View v) {
		if (session.isRapidTap())
			return;
		showRejectDialog(item);
	}

	/**
	 * The clicked dialog button is not used; only the row's data drives the request.
	 */
	private void onPassConfirmed(JSONObject item, View btnOk) {
		approveReview(item);
	}

	private void onRejectConfirmed(JSONObject item, String reason) {
		rejectReview(item, reason);
	}

	// Normalize raw API response to internal key names for adapter binding
	private JSONArray normalizePendingList(JSONArray raw) {
		// Copies five server fields into a fresh object per row under the names that
		// bindReviewItem and removeReviewItem read. Array entries that are not objects are
		// skipped, and missing fields become empty strings through optString. If an exception
		// stops the loop, the rows already copied are still returned.
		JSONArray result = new JSONArray();
		if (raw == null)
			return result;
		try {
			for (int i = 0; i < raw.length(); i++) {
				JSONObject src = raw.optJSONObject(i);
				if (src == null)
					continue;
				JSONObject item = new JSONObject();
				item.put("uuid", src.optString("recommend_uuid"));
				item.put("centerName", src.optString("sight_name"));
				item.put("applicantName", src.optString("apply_name"));
				item.put("phone", src.optString("apply_mobile"));
				item.put("applyTime", src.optString("apply_time"));
				result.put(item);
			}
		} catch (Exception e) {
			AppLog.error(className, "normalizePendingList error", e);
		}
		return result;
	}

	// ==================== UI Building ====================

	private void setupNavigationBar() {
		NavigationBar navBar = NavigationBar.newInstance();
		navBar.setBarColor("#0A6E87");
		navBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));
		navBar.setTitle("授權審核");

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		// Adds the bar when the container is empty and replaces it otherwise, so calling this
		// again never stacks two bars.
		if (fm.findFragmentById(R.id.modeltopLayout) == null)
			tx.add(R.id.modeltopLayout, navBar);
		else
			tx.replace(R.id.modeltopLayout, navBar);
		// Commits even if the activity state has already been saved, accepting that the change may
		// be lost on restore instead of throwing.
		tx.commitAllowingStateLoss();
	}

	/**
	 * Builds a new layout manager and adapter on each call, so both the success and error paths
	 * fully replace what was shown. The count text is set from the array length before the adapter
	 * receives the data.
	 */
	private void setRecyclerView(JSONArray data) {
		try {
			updateCountText(data.length());

			binding.reviewRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
			adapter = new RecyclerAdapter(this, R.layout.item_after_school_review, this::bindReviewItem);
			binding.reviewRecyclerView.setAdapter(adapter);
			adapter.setData(data);
		} catch (Exception e) {
			AppLog.error(className, "setRecyclerView error", e);
		}
	}

	/**
	 * Called by the adapter for each row. The click lambdas capture this row's JSONObject, so
	 * approve and reject act on exactly the data shown in the card.
	 */
	private void bindReviewItem(ItemHolder holder, JSONObject item, int position) {
		try {
			View reviewCard = holder.getView(R.id.reviewCard);
			AlleTextView lblCenter = (AlleTextView) holder.getView(R.id.lorneVexNameText);
			AlleTextView lblApplicant = (AlleTextView) holder.getView(R.id.applicantValueText);
			AlleTextView lblPhone = (AlleTextView) holder.getView(R.id.phoneValueText);
			AlleTextView lblApplyTime = (AlleTextView) holder.getView(R.id.applyTimeValueText);
			AlleTextView btnReject = (AlleTextView) holder.getView(R.id.rejectBtn);
			AlleTextView btnPass = (AlleTextView) holder.getView(R.id.passBtn);

			ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(16f).stroke(1f, "#E7ECED").applyTo(reviewCard);
			ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(11f).stroke(1.5f, "#E0C2BD").applyTo(btnReject);
			ViewStyler.with(this).backgroundColor("#0A6E87").cornerRadius(11f).applyTo(btnPass);

			String centerName = item.optString("centerName");
			String applicantName = item.optString("applicantName");
			String phone = item.optString("phone");
			String applyTime = item.optString("applyTime");

			applyTime = formatApplyTime(applyTime);

			lblCenter.setText(centerName);
			lblApplicant.setText(applicantName);
			lblPhone.setText(phone);
			lblApplyTime.setText(applyTime);

			btnPass.setOnClickListener(v -> onPassClicked(item, v));
			btnReject.setOnClickListener(v -> onRejectClicked(item, v));
		} catch (Exception e) {
			AppLog.error(className, "setReviewItemVisit error", e);
		}
	}

	private void updateCountText(int count) {
		binding.summaryText.setText(String.format("共 %d 筆待您審核", count));
	}

	/**
	 * Finds the first adapter item whose uuid equals this row's uuid and removes it from the list
	 * returned by getItems. That list is then passed back through setData, and the count is
	 * refreshed. Does nothing if no list has been loaded yet.
	 */
	private void removeReviewItem(JSONObject item) {
		try {
			if (adapter != null) {
				String uuid = item.optString("uuid");
				List<JSONObject> items = adapter.getItems();
				for (int i = 0; i < items.size(); i++) {
					if (uuid.equals(items.get(i).optString("uuid"))) {
						items.remove(i);
						break;
					}
				}
				adapter.setData(items);
				updateCountText(items.size());
			}
		} catch (Exception e) {
			AppLog.error(className, "removeReviewItem error", e);
		}
	}

	private void showPassConfirm(JSONObject item) {
		String centerName = item.optString("centerName");
		StyledDialogBuilder.with(this).setMessageText(String.format("確定通過「%s」的授權申請？", centerName))
				.setConfirmButton("確定", v -> onPassConfirmed(item, v)).setCancelButton("取消", null).show();
	}

	private void showRejectDialog(JSONObject item) {
		String centerName = item.optString("centerName");
		String applicantName = item.optString("applicantName");
		RejectReasonDialog dialog = new RejectReasonDialog(this, centerName, applicantName, reason -> onRejectConfirmed(item, reason));
		dialog.show();
	}

	private void showMessage(String msg) {
		StyledDialogBuilder.with(this).setMessageText(msg).setConfirmButton("確定", null).show();
	}

	// ==================== WebAPI ====================

	private void fetchPendingList() {
		try {
			String url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/r/getPendingList");

			// Sends a GET with the session's base URL and access token; the list is built only
			// inside the callbacks.
			new ApiRequest(session.getTargetUrlBase(), url).setAccessToken(session.getAccessToken()).executeRequest("GET", new ApiRequest.ResultCallback() {
				@Override
				public void onSuccess(JSONArray response, JSONObject raw) {
					AppLog.info(className, "getPendingList = " + response.toString());
					setRecyclerView(normalizePendingList(response));
				}

				@Override
				public void onError(String msg) {
					AppLog.warn(className, "getPendingList fail = " + msg);
					// On failure the list is reset to empty, so the summary reads zero pending
					// items before the error message appears.
					setRecyclerView(new JSONArray());
					showMessage(msg);
				}
			});
		} catch (Exception e) {
			AppLog.error(className, "webapi_getReviewList error", e);
		}
	}

	private void approveReview(JSONObject item) {
		try {
			JSONObject body = new JSONObject();
			// Only the row's uuid identifies the application to approve.
			body.put("uuid", item.optString("uuid"));

			String url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/u/approve");

			new ApiRequest(session.getTargetUrlBase(), url).setParams(body).setAccessToken(session.getAccessToken()).executeRequest("POST", new ApiRequest.ResultCallback() {
				@Override
				public void onSuccess(JSONArray response, JSONObject raw) {
					AppLog.info(className, "pass success");
					// The row is removed from the list before the success dialog is shown.
					removeReviewItem(item);
					StyledDialogBuilder.with(LorneVexReviewListActivity.this).setMessageText("已通過審核").setConfirmButton("確定", null).show();
				}

				@Override
				public void onError(String msg) {
					AppLog.warn(className, "pass fail = " + msg);
					// On failure the row stays in the list, so the user can try again.
					showMessage(msg);
				}
			});
		} catch (Exception e) {
			AppLog.error(className, "webapi_pass error", e);
		}
	}

	private void rejectReview(JSONObject item, String memo) {
		try {
			JSONObject body = new JSONObject();
			body.put("uuid", item.optString("uuid"));
			// The memo is the reason text passed back from RejectReasonDialog.
			body.put("memo", memo);

			String url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/u/reject");

			new ApiRequest(session.getTargetUrlBase(), url).setParams(body).setAccessToken(session.getAccessToken()).executeRequest("POST", new ApiRequest.ResultCallback() {
				@Override
				public void onSuccess(JSONArray response, JSONObject raw) {
					AppLog.info(className, "reject success");
					// As with approval, the handled row is dropped by uuid and the count is
					// updated.
					removeReviewItem(item);
					StyledDialogBuilder.with(LorneVexReviewListActivity.this).setMessageText("已退回申請").setConfirmButton("確定", null).show();
				}

				@Override
				public void onError(String msg) {
					AppLog.warn(className, "reject fail = " + msg);
					// The rejected row remains listed when the request fails.
					showMessage(msg);
				}
			});
		} catch (Exception e) {
			AppLog.error(className, "webapi_reject error", e);
		}
	}
}
