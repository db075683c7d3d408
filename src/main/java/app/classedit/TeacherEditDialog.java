/*
 * Shows a dialog that adds, edits or displays one staff record held as a JSONObject, including a
 * list of department and position rows. The constructor inflates the layout, sizes the window,
 * finds views, fills the fields for the current mode, wires clicks and styles, then starts an
 * asynchronous department fetch whose result later fills in department names on rows already
 * built. Each position row stores its department and position ids as view tags keyed by
 * R.id.layout_dept and R.id.layout_pos. The pickers write those tags and onConfirm reads them back
 * to build the request payload. Only a successful add or update call notifies the listener and
 * closes the dialog.
 */
package app.classedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.date.FastDatePicker;
import app.hr.HumanResourceUtils;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class TeacherEditDialog extends Dialog {
	private Context context;
	private Mode mode;
	/**
	 * Source record. It may be null, in which case populateFields adds one blank position row and
	 * onConfirm takes the ID number from the input.
	 */
	private JSONObject teacher;
	/**
	 * Starts empty, so getDeptName returns "" and pickDept shows a toast until loadDeptList's
	 * success callback replaces it.
	 */
	private JSONArray deptList = new JSONArray(); // 儲存處室清單 jsonarray

	// UI 元件
	private AlleTextView titleView, nameValue, phoneValue, idCardValue, emailValue, birthdayValue, posHint,
			birthdayEdit, phoneHint, appStatus, mailStatus, createTime, creatorView, ipView, cancelButton, actionButton;
	private EditText nameInput, phoneInput, idCardInput, emailInput;
	private LinearLayout birthdayEditLayout, posContainer, bgView, extraInfoLayout;

	/**
	 * ADD and EDIT show editable inputs. VIEW swaps them for read-only text views, and confirm
	 * only dismisses.
	 */
	public enum Mode {
		ADD, EDIT, VIEW
	}

	private OnSaveListener saveListener;

	/**
	 * Called only after the add or update request succeeds, with the payload that was sent rather
	 * than the original teacher object.
	 */
	public interface OnSaveListener {
		void onSave(Mode mode, JSONObject teacher);
	}

	private AppGlobals appGlobals;
	private UserInfo userInfo;

	/**
	 * The order matters: populateFields needs the views from findViews, and loadDeptList runs last
	 * because its callback walks the rows that populateFields created.
	 */
	public TeacherEditDialog(Context context, Mode mode, JSONObject teacher, OnSaveListener saveListener) {
		super(context);

		this.context = context;
		this.mode = mode;
		this.teacher = teacher;
		this.saveListener = saveListener;

		appGlobals = AppGlobals.getInstance();
		userInfo = AccountManager.getInstance().getCurrentUser();

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_teacher_edit, null);
		setContentView(view);

		setupWindow();
		findViews(view);

		populateFields();

		bindClicks();
		styleButtons();
		loadDeptList();
	}

	/**
	 * Position rows are usually built before the department list arrives, so their names start
	 * blank. This pass resolves each row's department tag against deptList and writes the name.
	 */
	private void fillDeptNames() {
		// 遍歷目前介面上所有的 row 填入部門名稱
		for (int i = 0; i < posContainer.getChildCount(); i++) {
			View row = posContainer.getChildAt(i);
			String dId = (String) row.getTag(R.id.layout_dept);

			if (dId != null && !dId.isEmpty()) {
				AlleTextView tvDept = row.findViewById(R.id.tv_dept);
				String name = getDeptName(dId); // 從已抓好的 deptList 裡查 ID 對應的名字

				// An unmatched id returns "", which leaves the row's current text in place.
				if (!name.isEmpty())
					tvDept.setText(name);
			}
		}
	}

	private void styleButtons() {
		// 設定主容器背景與圓角
		ViewStyler.with(context).cornerRadius(20f).backgroundColor("#FFFFFF").applyTo(bgView);

		HumanResourceUtils.setGrayBackground(context, cancelButton, 8);
		HumanResourceUtils.setGradientBackground(context, actionButton, 8);
	}

	private void bindClicks() {
		cancelButton.setOnClickListener(v -> onCancel(v));
		birthdayEditLayout.setOnClickListener(v -> pickBirthday(v));
		actionButton.setOnClickListener(v -> onConfirm(v));
	}

	/**
	 * The icon span covers the first character, which is why callers pass text with a leading
	 * space such as " APP". mutate() keeps the color filter from changing other users of the same
	 * drawable. The icon is sized to 1.2 times the text size, so 40px text gives a 48px icon.
	 */
	private void setCheckedText(AlleTextView textView, String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Drawable icon = ContextCompat.getDrawable(context, R.drawable.icon_check2);

		if (icon != null) {
			icon.mutate();
			icon.setColorFilter(Color.parseColor("#007BA1"), android.graphics.PorterDuff.Mode.SRC_IN);
			int size = (int) (textView.getTextSize() * 1.2f);
			icon.setBounds(0, 0, size, size);
			ssb.setSpan(new ImageSpan(icon), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		textView.setText(ssb);
	}

	/**
	 * Each field has an input view and a read-only value view, and the mode decides which one is
	 * visible. The record's values are written into both views.
	 */
	private void populateFields() {
		boolean isAdd = (mode == Mode.ADD);
		boolean isView = (mode == Mode.VIEW);
		boolean isEdit = (mode == Mode.EDIT);

		// 1. 設定標題
		if (isAdd) {
			titleView.setText("新增人員");
			actionButton.setText("新增");
		} else if (isEdit) {
			titleView.setText("編輯人員");
			actionButton.setText("更新");
		} else {
			titleView.setText(teacher != null ? teacher.optString("teaname") : "檢視人員");
			actionButton.setText("確定");
		}

		nameInput.setVisibility(isView ? View.GONE : View.VISIBLE);
		nameValue.setVisibility(isView ? View.VISIBLE : View.GONE);

		phoneInput.setVisibility(isView ? View.GONE : View.VISIBLE);
		phoneValue.setVisibility(isView ? View.VISIBLE : View.GONE);

		// 提示僅在新增時顯示
		phoneHint.setVisibility(isAdd ? View.VISIBLE : View.GONE);
		// When a teacher record is present, this visibility is overwritten further down by the
		// appVerify flag.
		appStatus.setVisibility((isView || isEdit) ? View.VISIBLE : View.GONE); // APP 狀態在 View 或 Edit 時顯示

		idCardInput.setVisibility(isView ? View.GONE : View.VISIBLE);
		idCardValue.setVisibility(isView ? View.VISIBLE : View.GONE);
		// In EDIT the ID number cannot be changed, and onConfirm sends the stored idno instead of
		// reading this input.
		if (isEdit) {
			// 禁用編輯
			idCardInput.setEnabled(false);
			idCardInput.setHint("無");
			idCardInput.setTextColor(Color.parseColor("#999999")); // 設定文字灰色，表示不可編輯

			// 設置背景為淺灰色並設定圓角
			ViewStyler.with(context).backgroundColor("#F2F2F2")
					.cornerRadius(5f)
					.padding(5f, 5f, 10f, 10f)
					.applyTo(idCardInput);
		}

		emailInput.setVisibility(isView ? View.GONE : View.VISIBLE);
		emailValue.setVisibility(isView ? View.VISIBLE : View.GONE);

		// Hidden by default and shown only when a teacher record has mailVerify set to true.
		mailStatus.setVisibility(View.GONE);

		birthdayEditLayout.setVisibility(isView ? View.GONE : View.VISIBLE);
		birthdayValue.setVisibility(isView ? View.VISIBLE : View.GONE);

		posHint.setVisibility(isView ? View.GONE : View.VISIBLE);

		// 5. 額外資訊區塊 (僅查看與編輯顯示)
		extraInfoLayout.setVisibility((isEdit || isView) ? View.VISIBLE : View.GONE);

		// 6. 填充資料
		if (teacher != null) {
			String teaname = teacher.optString("teaname");
			nameInput.setText(teaname);
			nameValue.setText(teaname);

			String mobile = teacher.optString("teamobile");
			phoneInput.setText(mobile);
			phoneValue.setText(mobile);

			String idno = teacher.optString("idno");
			idCardInput.setText(idno);
			idCardValue.setText(idno);

			String email = teacher.optString("teamail");
			emailInput.setText(email);
			emailValue.setText(email);

			// optString returns "" for a missing key, which leads to the else branch. The raw
			// value is kept as the tag for the payload, and the formatted value is only for
			// display. An empty tag makes onConfirm ask for a birthday.
			String bday = teacher.optString("birthday");
			if (bday != null && !bday.isEmpty()) {
				String bdayReadable = DateTools.formatDate(bday, "YYY-MM-dd");
				birthdayEdit.setText(bdayReadable);
				birthdayEdit.setTag(bday);
				birthdayValue.setText(bdayReadable);
			} else {
				birthdayEdit.setText("");
				birthdayEdit.setTag("");
				birthdayValue.setText("");
			}

			// A. 日期
			String cTime = teacher.optString("conTime");
			createTime.setText(cTime);

			// B. 使用者
			String cUser = teacher.optString("conUser");
			creatorView.setText(cUser);

			// C. IP
			String cIp = teacher.optString("conIp");
			ipView.setText(cIp);

			// D. APP 狀態與 手機勾勾
			// 取得 Json 中的 appVerify (true/false)
			boolean appVerify = teacher.optBoolean("appVerify", false);

			// 設定文字與勾勾 (使用 setCheckedText 已經處理了 SpannableString)
			setCheckedText(appStatus, " APP");

			// 樣式設定
			appStatus.setTextColor(Color.parseColor("#007BA1"));
			ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3f)
					.stroke(1f, "#007BA1").applyTo(appStatus);

			appStatus.setVisibility(appVerify ? View.VISIBLE : View.GONE); // 僅在已驗證時顯示

			// E. Mail 狀態與 Mail 勾勾
			// 取得 Json 中的 mailVerify (true/false)
			boolean mailVerify = teacher.optBoolean("mailVerify", false);

			// 設定文字與勾勾
			setCheckedText(mailStatus, " Mail");

			// 樣式設定
			mailStatus.setTextColor(Color.parseColor("#007BA1"));
			ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3f)
					.stroke(1f, "#007BA1").applyTo(mailStatus);

			mailStatus.setVisibility(mailVerify ? View.VISIBLE : View.GONE); // 僅在已驗證時顯示

			// 7. 職務 List
			posContainer.removeAllViews();
			// Each position entry becomes one row, and only the first row gets the add button.
			// deptList is normally still empty here, so deptName comes out "" until fillDeptNames
			// runs.
			JSONArray posArray = teacher.optJSONArray("schpositions");

			if (posArray != null && posArray.length() > 0) {
				for (int i = 0; i < posArray.length(); i++) {
					JSONObject p = posArray.optJSONObject(i);
					if (p != null) {
						String deptId = p.optString("deptId");
						String deptName = getDeptName(deptId);
						String posName = p.optString("posName");
						String posId = p.optString("posId");

						addPositionRow(deptName, deptId, posName, posId, i == 0);
					}
				}
			} else {
				// An empty or missing array still yields one blank first row, so the add button is
				// always present.
				addPositionRow(null, null, null, null, true);
			}
		} else {
			// 沒有資料時，新增預設列
			addPositionRow(null, null, null, null, true);
		}
	}

	/**
	 * post() queues the work on the view's UI thread, so the rows are touched on the main thread
	 * wherever the callback ran.
	 */
	private void scheduleDeptNameUpdate() {
		// 使用 post 在主線程上執行
		bgView.post(this::fillDeptNames);
	}

	/**
	 * On error deptList stays empty, department names stay blank, and pickDept reports that no
	 * department data is available.
	 */
	private void loadDeptList() {
		// 取得處室清單
		HumanResourceUtils.getDeptList(appGlobals, userInfo, new ApiRequest.ResultCallback() {
			@Override
			public void onSuccess(JSONArray r, JSONObject rootObject) {
				deptList = r;
				scheduleDeptNameUpdate();
			}

			@Override
			public void onError(String errorMessage) {
			}
		});
	}

	/**
	 * The row is inflated against posContainer without attaching it, so it receives LinearLayout
	 * layout params; the cast in view mode relies on this.
	 */
	private void addPositionRow(String deptName, String deptId, String posName, String posId, boolean isFirst) {
		View row = LayoutInflater.from(context).inflate(R.layout.item_dialog_staff_role, posContainer, false);

		// 1. 綁定 View
		AlleTextView tvDept = row.findViewById(R.id.tv_dept);
		AlleTextView tvPos = row.findViewById(R.id.tv_pos);
		ImageView imgAction = row.findViewById(R.id.img_action); // 取得右側按鈕
		View deptLayout = row.findViewById(R.id.layout_dept);
		View posLayout = row.findViewById(R.id.layout_pos);

		// 2. 回填資料
		if (deptName != null && !deptName.isEmpty() && !"null".equals(deptName)) {
			tvDept.setText(deptName);
		}
		if (posName != null && !posName.isEmpty() && !"null".equals(posName)) {
			tvPos.setText(posName);
		}

		// 3. 儲存 Tag
		row.setTag(R.id.layout_dept, deptId);
		row.setTag(R.id.layout_pos, posId);

		// 4. 判斷模式
		if (isViewMode()) {
			// --- 查看模式 ---

			// 移除背景
			deptLayout.setBackground(null);
			posLayout.setBackground(null);
			imgAction.setVisibility(View.GONE);

			// 隱藏內部的箭頭 (ImageView)
			for (int i = 0; i < ((ViewGroup) deptLayout).getChildCount(); i++) {
				View j = ((ViewGroup) deptLayout).getChildAt(i);
				if (j instanceof ImageView)
					j.setVisibility(View.GONE);
			}
			for (int k = 0; k < ((ViewGroup) posLayout).getChildCount(); k++) {
				View j = ((ViewGroup) posLayout).getChildAt(k);
				if (j instanceof ImageView)
					j.setVisibility(View.GONE);
			}

			// 調整 Margin (讓行間距變小)
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
			params.bottomMargin = 0;
			row.setLayoutParams(params);

		} else {
			// --- 新增/編輯模式 ---
			// 套用卡片樣式
			HumanResourceUtils.applyCardStyle(context, deptLayout, posLayout);

			// 設定加號/減號邏輯
			imgAction.setImageResource(isFirst ? R.drawable.icon_plus : R.drawable.icon_x_grey2);
			imgAction.setColorFilter(Color.parseColor(isFirst ? "#007BA1" : "#D32F2F"));

			// 點加號新增一行，點減號移除
			imgAction.setOnClickListener(v -> handleRowAction(isFirst, row, v));

			// 設定選單點擊事件
			deptLayout.setOnClickListener(v -> pickDept(tvDept, row, tvPos, v));
			posLayout.setOnClickListener(v -> pickPosition(row, tvPos, v));
		}

		posContainer.addView(row);
	}

	/**
	 * Linear scan over deptList that returns "" for a null or empty id, for an id with no match,
	 * or before the list has loaded. For example, an id absent from the list gives "".
	 */
	private String getDeptName(String deptId) {
		if (deptId == null || deptId.isEmpty())
			return "";

		for (int i = 0; i < deptList.length(); i++) {
			JSONObject dept = deptList.optJSONObject(i);
			if (dept != null && deptId.equals(dept.optString("deptId"))) {
				return dept.optString("deptName");
			}
		}
		return "";
	}

	private void findViews(View v) {
		bgView = v.findViewById(R.id.bgView);
		titleView = v.findViewById(R.id.tv_dialog_title);
		// 輸入框
		nameInput = v.findViewById(R.id.et_name);
		nameValue = v.findViewById(R.id.tv_name_val);
		phoneInput = v.findViewById(R.id.et_phone);
		phoneValue = v.findViewById(R.id.tv_phone_val);
		appStatus = v.findViewById(R.id.tv_app_status);
		phoneHint = v.findViewById(R.id.tv_phone_hint);
		idCardInput = v.findViewById(R.id.et_id_card);
		idCardValue = v.findViewById(R.id.tv_id_card_val);
		emailInput = v.findViewById(R.id.et_email);
		emailValue = v.findViewById(R.id.tv_email_val);
		mailStatus = v.findViewById(R.id.tv_mail_status);
		birthdayEditLayout = v.findViewById(R.id.layout_birthday_edit);
		birthdayEdit = v.findViewById(R.id.tv_birthday_edit);
		birthdayValue = v.findViewById(R.id.tv_birthday_val);
		// 職務容器與提示
		posContainer = v.findViewById(R.id.layout_pos_container);
		posHint = v.findViewById(R.id.tv_pos_hint);
		// 額外資訊
		extraInfoLayout = v.findViewById(R.id.layout_extra_info);
		createTime = v.findViewById(R.id.tv_create_time);
		creatorView = v.findViewById(R.id.tv_creator);
		ipView = v.findViewById(R.id.tv_ip);
		// 按鈕
		cancelButton = v.findViewById(R.id.btn_cancel);
		actionButton = v.findViewById(R.id.btn_action);

		// 對輸入容器套用相同的卡片樣式
		HumanResourceUtils.applyCardStyle(context, nameInput, phoneInput, idCardInput, emailInput, birthdayEditLayout);
	}

	private void setupWindow() {
		Window window = getWindow();
		if (window != null) {
			// A transparent window background lets the rounded corners of bgView show through.
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = window.getAttributes();
			// For example, a 1080px screen gives a 1026px dialog width.
			lp.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.95);
			window.setAttributes(lp);
		}
	}

	private boolean isViewMode() {
		return mode == Mode.VIEW;
	}

	private void handleRowAction(boolean isFirst, View row, View v) {
		if (isFirst)
			addPositionRow(null, null, null, null, false);
		else
			posContainer.removeView(row);
	}

	/**
	 * Picking a department also clears the position text and its tag to "", because the old
	 * position belongs to another department. onConfirm rejects the row until a new position is
	 * chosen.
	 */
	private void pickDept(AlleTextView deptText, View row, AlleTextView posText, View v) {
		if (deptList.length() == 0) {
			Toast.makeText(context, "無處室資料", Toast.LENGTH_SHORT).show();
			return;
		}

		StyledDialogBuilder.with(context)
				.setTitle("選擇處室")
				.setJsonChoices(deptList, "deptName", (dialog, which, item) -> {
					String deptName = item.optString("deptName");
					String deptId = item.optString("deptId");

					deptText.setText(deptName);
					row.setTag(R.id.layout_dept, deptId);

					// 重置職務顯示
					posText.setText("選擇職務");
					row.setTag(R.id.layout_pos, "");
				})
				.showChoiceDialog();
	}

	/**
	 * Positions are fetched again for the row's current department on every tap. The department
	 * must be chosen first, because its id is read from the row tag.
	 */
	private void pickPosition(View row, AlleTextView posText, View v) {
		String deptId = (String) row.getTag(R.id.layout_dept);
		if (deptId == null || deptId.isEmpty()) {
			Toast.makeText(context, "請先選擇處室", Toast.LENGTH_SHORT).show();
			return;
		}
		// 呼叫 Utils 抓取該部門下的職務
		HumanResourceUtils.getPositionList(appGlobals, userInfo, deptId, new ApiRequest.ResultCallback() {

			@Override
			public void onSuccess(JSONArray r, JSONObject rootObject) {
				if (r.length() == 0) {
					Toast.makeText(context, "該處室目前無職務資料", Toast.LENGTH_SHORT).show();
					return;
				}

				StyledDialogBuilder.with(context)
						.setTitle("選擇職務")
						.setJsonChoices(r, "posName", (dialog, which, item) -> {
							String posName = item.optString("posName");
							String posId = item.optString("posId");
							posText.setText(posName);
							row.setTag(R.id.layout_pos, posId);
						})
						.showChoiceDialog();
			}

			@Override
			public void onError(String errorMessage) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void onCancel(View v) {
		dismiss();
	}

	/**
	 * The tag holds the date string as returned by the picker and sent in the payload, and the
	 * text holds the formatted display value.
	 */
	private void setBirthday(String date) {
		birthdayEdit.setTag(date);
		birthdayEdit.setText(DateTools.formatDate(date, "YYY-MM-dd"));
	}

	/**
	 * The picker opens on the current tag, which is "" when no birthday is set.
	 */
	private void pickBirthday(View v) {
		String bday = (String) birthdayEdit.getTag();
		new FastDatePicker(context, bday, "", "", (d) -> {
			setBirthday(d);
		}).show();
	}

	/**
	 * VIEW only closes the dialog. In the other modes, the first failed check shows a toast and
	 * returns with the dialog still open.
	 */
	private void onConfirm(View v) {
		if (mode == Mode.VIEW) {
			dismiss();
			return;
		}

		// 基本資料獲取
		String name = nameInput.getText().toString().trim();
		String phone = phoneInput.getText().toString().trim();
		// The ID input is disabled in EDIT, so the stored idno from the record is sent unchanged.
		String idno = (mode == Mode.EDIT && teacher != null)
				? teacher.optString("idno")
				: idCardInput.getText().toString().trim();
		String email = emailInput.getText().toString().trim();
		String birthday = (String) birthdayEdit.getTag();

		// 1. 驗證人員基本資料
		if (name.isEmpty()) {
			Toast.makeText(context, "請輸入姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		if (phone.isEmpty()) {
			Toast.makeText(context, "請輸入手機號碼", Toast.LENGTH_SHORT).show();
			return;
		}
		// An ID number is required only when adding. Email is not validated.
		if (mode == Mode.ADD && idno.isEmpty()) {
			Toast.makeText(context, "請輸入身分證字號", Toast.LENGTH_SHORT).show();
			return;
		}
		if (birthday == null || birthday.isEmpty()) {
			Toast.makeText(context, "請選擇生日", Toast.LENGTH_SHORT).show();
			return;
		}

		// 2. 收集並驗證職務 (Teasrv)
		JSONArray teasrvList = new JSONArray();
		try {
			// Any incomplete row aborts the whole save, including a blank row added with the plus
			// icon and left untouched.
			for (int i = 0; i < posContainer.getChildCount(); i++) {
				View row = posContainer.getChildAt(i);

				// 從 Tag 取出處室與職務 ID
				String deptId = (String) row.getTag(R.id.layout_dept);
				String posId = (String) row.getTag(R.id.layout_pos);

				// 完整性檢查：處室與職務必須成對選取
				if (deptId == null || deptId.isEmpty() || posId == null || posId.isEmpty()) {
					Toast.makeText(context, "請完整填寫職務資訊(處室及職務)", Toast.LENGTH_SHORT).show();
					return;
				}

				JSONObject srvObj = new JSONObject();
				srvObj.put("posId", posId);
				// Every position is recorded under the current user's school year and semester,
				// with an empty proclass.
				srvObj.put("seyear", userInfo.getSchoolYear());
				srvObj.put("sesem", userInfo.getSemester());
				srvObj.put("proclass", "");
				teasrvList.put(srvObj);
			}
		} catch (JSONException e) {
			AppLog.error("TeacherEditDialog", e.toString());
		}

		// 強制至少要有一項職務
		if (teasrvList.length() == 0) {
			Toast.makeText(context, "請至少設定一項職務", Toast.LENGTH_SHORT).show();
			return;
		}

		// 3. 組合最終發送到 API 的 JSON
		JSONObject payload = new JSONObject();
		try {
			payload.put("teaname", name);
			payload.put("teamobile", phone);
			payload.put("idno", idno);
			payload.put("teamail", email);
			payload.put("birthday", birthday);
			payload.put("teasrvList", teasrvList);

			// uuid is added only in EDIT, where it identifies the existing record to update.
			if (mode == Mode.EDIT && teacher != null) {
				payload.put("uuid", teacher.optString("uuid"));
			}
		} catch (JSONException e) {
			AppLog.error("TeacherEditDialog", e.toString());
		}

		// 4. 呼叫 API
		if (mode == Mode.ADD) {
			HumanResourceUtils.addTeaAndPos(appGlobals, payload, new ApiRequest.ResultCallback() {
				@Override
				public void onSuccess(JSONArray r, JSONObject rootObject) {
					if (saveListener != null)
						saveListener.onSave(mode, payload);
					dismiss();
				}

				@Override
				public void onError(String errorMessage) {
					Toast.makeText(context, "新增失敗: " + errorMessage, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (mode == Mode.EDIT) {
			HumanResourceUtils.updateTeaAndPos(appGlobals, payload, new ApiRequest.ResultCallback() {
				@Override
				public void onSuccess(JSONArray r, JSONObject rootObject) {
					if (saveListener != null)
						saveListener.onSave(mode, payload);
					dismiss();
				}

				@Override
				public void onError(String errorMessage) {
					Toast.makeText(context, "更新失敗: " + errorMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
