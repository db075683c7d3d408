/*
 * Builds and submits a leave request form for the signed-in teacher. The form starts blank, or is
 * pre-filled from a JSON string in the "data" extra, which switches the screen into edit mode. The
 * formData JSONObject holds the whole form state. Pickers, dialogs and quick-select links write
 * keys into it, and checkDuplicateLeave, validateAndSubmit and submitLeaveRequest read them back.
 * Server calls go out through the Api classes, and replies come back to onResult or onResultArray,
 * which dispatches on apiName. Submitting confirms, uploads local attachments, sends dateInfo,
 * then creates or saves the request and closes on success.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.AccessTokenApi;
import api.FileUploadApi;
import app.api.LeaveAgentApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.UploadResultListener;
import app.ui.DensityUtil;

import app.core2.AccountManager;
import app.core2.ContactRepository;
import app.core2.ChildAdapter;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentApplyComp;
import app.core2.RoleRepository;

import base.BaseActivity;

import headshot.PermissionChecker;

import user.ContactInfo;
import user.RoleInfo;
import user.UserInfo;

import app.download.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LeaveAgentApply extends BaseActivity implements UploadResultListener{

	AlleTextView handleQuickText3;
	/**
	 * Maps a leave type number to its minimum-unit code: "1" is hour, "2" is half day and "3" is
	 * day. The reqclassify reply rebuilds it, keeping only entries whose statue_no equals
	 * leaveStatus. When a type has an entry here, that entry overrides the type's own unit
	 * wherever the minimum unit is shown.
	 */
	private Map unitMap;
	/**
	 * Set from the tea_statue reply. It is sent as "no" in the overlap check and as "leavestatue"
	 * on submit, and it filters which unit codes go into unitMap.
	 */
	private String leaveStatus;
	/**
	 * These eight shift-boundary strings come from the tea_statue reply. They are appended to an
	 * eight-digit yyyyMMdd date to make the twelve-digit yyyyMMddHHmm values stored in req_start
	 * and req_end. showTimePicker parses some of them as integers, so they must be numeric; two
	 * digits keep the stored timestamp twelve characters long.
	 */
	private String amDetachMin;
	private String pmDetachMin;
	private String amAttachMin;
	private String pmAttachMin;
	private String amDetachHour;
	private String pmDetachHour;
	private String amAttachHour;
	private String pmAttachHour;
	/**
	 * Minimum-unit code used for leave type 17, in place of the unit that the type itself or
	 * unitMap would give.
	 */
	private String cpsUnit;
	private RoundedImageView accountImage;
	private AlleTextView positionText;
	private AlleTextView nameText;
	private AlleTextView sexText;
	private CardView saveCard;
	private CardView sendCard;
	private RelativeLayout typeLayout;
	private AlleTextView leaveTypeText;
	private AlleTextView unitText;
	private AlleTextView lblLeaveDate;
	private RadioGroup dateRadioGroup;
	private RadioButton allDayButton;
	private RadioButton amButton;
	private RadioButton pmButton;
	private RadioButton customButton;
	private LinearLayout dateLinear;
	private LinearLayout startLinear;
	private AlleTextView leaveDateStartText;
	private AlleTextView leaveDateText;
	private LinearLayout endLinear;
	private AlleTextView leaveDateEndText;
	private CardView dateCard;
	private AlleTextView totalText;
	private AlleTextView remindText;
	private CheckBox holidayCheckBox;
	private CheckBox lunchCheckBox;
	private LinearLayout compLinear;
	private ImageView compImg;
	AlleTextView compText;
	private RelativeLayout altDeptLayout;
	private AlleTextView altDeptText;
	private RelativeLayout altNameLayout;
	private AlleTextView altNameText;
	AlleTextView altQuickText1;
	AlleTextView altQuickText2;
	AlleTextView altQuickText3;
	private EditText reasonEdit;
	private RelativeLayout handleDeptLayout;
	private AlleTextView handleDeptText;
	private RelativeLayout handleNameLayout;
	private AlleTextView handleNameText;
	private EditText locationEdit;
	AlleTextView handleQuickText1;
	AlleTextView handleQuickText2;
	private LinearLayout cardLinear;
	private RecyclerView cardRecycler;
	private LinearLayout substituteLayout1;
	private ImageView substituteImg1;
	private AlleTextView substituteText1;
	private LinearLayout substituteLayout2;
	private ImageView substituteImg2;
	private AlleTextView substituteText2;
	private EditText documentEdit;
	private LinearLayout memoLinear;
	private EditText memoEdit;
	private AlleTextView addFileText;
	private RecyclerView fileRecycler;
	private final int requestCodeFirst = 100;
	/**
	 * Request code for the comp-sheet screen started from the leave_compLinear click;
	 * onActivityResult matches on it.
	 */
	private final int requestCodeComp = 200;
	/**
	 * Simple class name used as the log tag: everything after the last dot of the fully qualified
	 * name, so a name ending in ".LeaveAgentApply" gives "LeaveAgentApply".
	 */
	private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private AppGlobals session;
	private UserInfo user;
	/**
	 * Set from PermissionChecker.takePhoto when the camera option is picked. onActivityResult adds
	 * its path to filePaths when the camera returns, and shows a retry error if it is still null.
	 */
	private File cameraFile = null;
	private FileUtil fileHelper;
	private PermissionChecker uploader;
	private ProgressDialog loadingDialog;
	/**
	 * Leave types from the reqclassify reply. showSelectDialog mode 1 lists their names in array
	 * order, so the clicked index is read straight back from this array.
	 */
	private JSONArray leaveTypes = new JSONArray();
	/**
	 * Departments from the schposition reply, each with dept_id, dept_name and a positions array.
	 * Both the agent and the duty-agent department and person dialogs share it.
	 */
	private JSONArray deptList = new JSONArray();
	/**
	 * Holds two shapes over time. First it holds a department's raw positions entries (pos_id,
	 * pos_name). After showSelectDialog mode 3 builds its list, it holds one entry per listed
	 * person (posid, posidName, teaid, teaName), in the same order as the dialog items; that order
	 * lets the click handler find the chosen person by index. handlePositions plays the same role
	 * for the duty agent.
	 */
	private JSONArray altPositions = new JSONArray();
	private JSONArray handlePositions = new JSONArray();
	/**
	 * One-element array built by the req_cycle_date reply when no day overlaps. It carries the day
	 * and hour totals and the date range. submitLeaveDates sends it, and submitLeaveRequest stores
	 * it as date_info.
	 */
	private JSONArray dateInfo = new JSONArray();
	/**
	 * Request body and whole form state. Type, date range, allday mode, agents, texts, attachments
	 * and card flags are written here as the user edits. submitLeaveRequest adds the remaining
	 * identity and term fields before sending it.
	 */
	private JSONObject formData = new JSONObject();
	/**
	 * Attachment list, capped at three entries by the check made before the source dialog opens.
	 * Entries are local paths or server paths starting with "/central/webapi/". On submit,
	 * position i maps to formData key file(i+1).
	 */
	private final List filePaths = new ArrayList();
	/**
	 * Set from the reruireAlt reply. When true, submission is refused until an agent name has been
	 * chosen.
	 */
	private boolean altEssential;
	/**
	 * Set from the teainfo reply, and 0 when the reply has no row. It is used as the day limit for
	 * leave type 1 in place of limit_days.
	 */
	private int leaveDayTotal;
	/**
	 * Quick-select teachers keyed "1" to "6". Keys "1" to "3" fill the agent links and "4" to "6"
	 * the duty-agent links. loadTeacherQuick replaces the map and seeds every key with an empty
	 * object.
	 */
	private Map quickTeachers = new HashMap();
	/**
	 * Leave statistics keyed by leave type number, one JSONObject per type, from the
	 * reqleave_statistic reply. The allowance check in validateAndSubmit reads it.
	 */
	private final HashMap statistics = new HashMap();
	/**
	 * Registered in a field initializer, so the launcher exists before the activity starts, as
	 * registerForActivityResult requires. The picked image's URI goes to handlePickedPhoto, which
	 * receives null when nothing is chosen.
	 */
	ActivityResultLauncher pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> handlePickedPhoto(uri));
	/**
	 * Number of attachment uploads still outstanding. The confirm handler sets it, each uploadData
	 * reply decrements it, and submission continues when it reaches zero.
	 */
	private int pendingUploads = 0;
	/**
	 * True when the screen opened with a non-empty "data" extra. submitLeaveRequest then calls
	 * saveReqleave instead of createReqleave.
	 */
	private boolean isEditMode = false;
	/**
	 * Requested hours from the last req_cycle_date reply, counting each day as 8 hours. It is
	 * compared against the remaining allowance and passed to the comp-sheet screen.
	 */
	private int totalHours;

	/**
	 * Sets up the helpers and a non-cancelable loading dialog, fills the form, shows the user's
	 * profile, then starts the lookups the form needs.
	 */
	private void initData(){
		session = AppGlobals.getInstance();
		user = AccountManager.getInstance(this).getCurrentUser();
		fileHelper = new FileUtil(this);
		uploader = new PermissionChecker(this);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);

		// bindViews has to come first, because loadFormFromIntent and setupClickListeners both use
		// view fields that stay null until bound.
		bindViews();
		loadFormFromIntent();
		setupNavigationBar();
		setupClickListeners();

		//顯示使用者基本資料
		try {
			positionText.setText(user.getPosName() == null ? "" : user.getPosName());
			nameText.setText(user.getName() == null ? "" : user.getName());
			String imgpath  = user.getPhotoPath();
			// A non-empty photo path is relative to the server base URL. Glide loads the combined
			// URL and falls back to the default account icon if loading fails. An exception here
			// is only printed, so the rest of setup still runs.
			if (!("").equals(imgpath)) {
				String baseUrl = session.getTargetUrlBase();
				String pictureUrl = baseUrl + imgpath;
				AppLog.debug(logTag, "picurl = " + pictureUrl);
				Glide.with(this)
						.load(pictureUrl)
						.error(R.drawable.icon_account_default)
						.into(accountImage);
			}
		} catch (Exception e){
			e.printStackTrace();
		}

		// The four requests start back to back without waiting on each other. onResultArray
		// handles their replies by apiName, filling deptList, the shift times, the leave types and
		// the limits as they arrive.
		loadDeptInfo();
		requestAltAndHoldInfo();
		loadLeaveTypes();
		loadSemesterInfo();
	}

	/**
	 * Edit mode: a non-empty "data" extra is parsed into formData, and its fields are mirrored
	 * into the views. Missing keys read as "", except the day and hour totals, which read as "0".
	 * A JSON parse error is only logged and leaves the remaining views untouched.
	 */
	private void loadFormFromIntent() {
		Intent intent = getIntent();
		String data = intent.hasExtra("data") ? intent.getStringExtra("data") : "";
		AppLog.debug(logTag, "data = " + data);
		if (!data.equals("")){
			isEditMode = true;
			try {
				formData = new JSONObject(data);
				String reqclassify_name = formData.has("reqclassify_name") ? formData.getString("reqclassify_name") : "";
				String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
				String c14 = formData.has("c14") ? formData.getString("c14") : "";//國內外旅遊  0或2:國外旅遊   1:國內旅遊
				String card = formData.has("card") ? formData.getString("card") : "";//卡登
				String cardList = formData.has("card_list") ? formData.getString("card_list") : "";//卡登清單
				String allday = formData.has("allday") ? formData.getString("allday") : "";
				String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
				String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
				String req_holiday = formData.has("req_holiday") ? formData.getString("req_holiday") : "";
				String req_lunch_break = formData.has("req_lunch_break") ? formData.getString("req_lunch_break") : "";//休息1小時
				String alt_dept_name = formData.has("alt_dept_name") ? formData.getString("alt_dept_name") : "";
				String alt_posid = formData.has("alt_posid") ? formData.getString("alt_posid") : "";
				int req_alt = formData.optInt("req_alt");
				String req_alt_name = formData.has("req_alt_name") ? formData.getString("req_alt_name") : "";
				String req_reason = formData.has("req_reason") ? formData.getString("req_reason") : "";
				String hold_dept_name = formData.has("hold_dept_name") ? formData.getString("hold_dept_name") : "";
				String hold_posid = formData.has("hold_posid") ? formData.getString("hold_posid") : "";
				String req_hold = formData.has("req_hold") ? formData.getString("req_hold") : "";
				String req_hold_name = formData.has("req_hold_name") ? formData.getString("req_hold_name") : "";
				String req_place = formData.has("req_place") ? formData.getString("req_place") : "";
				String req_supply = formData.has("req_supply") ? formData.getString("req_supply") : "";
				String req_supply_txt = formData.has("req_supply_txt") ? formData.getString("req_supply_txt") : "";
				String req_memo = formData.has("req_memo") ? formData.getString("req_memo") : "";
				String req_total_hour = formData.has("req_total_hour") ? formData.getString("req_total_hour") : "0";
				String req_total_day = formData.has("req_total_day") ? formData.getString("req_total_day") : "0";
				String file1 = formData.has("file1") ? formData.getString("file1") : "";
				String file2 = formData.has("file2") ? formData.getString("file2") : "";
				String file3 = formData.has("file3") ? formData.getString("file3") : "";

				//調整UI
				if (reqclassify_no.equals("1")) {
					// For leave type 1 the name gets a travel suffix. c14 "1" means domestic and
					// also reveals the card section; "0" or "2" means foreign.
					if (c14.equals("1")) { //國內
						reqclassify_name = reqclassify_name.concat("(國內旅遊)");
						cardLinear.setVisibility(View.VISIBLE);
					}else if(c14.equals("0") || c14.equals("2")) { //國外
						reqclassify_name = reqclassify_name.concat("(國外旅遊)");
					}
				} else if (reqclassify_no.equals("17")) { //補休
					// Type 17 swaps the memo box for the comp-sheet link. An empty req_memo means
					// no sheet has been chosen yet, so the link is underlined and shown without
					// the check image.
					compLinear.setVisibility(View.VISIBLE);
					memoLinear.setVisibility(View.GONE);
					if (req_memo.equals("")) {
						SpannableString sp = new SpannableString("選擇補休單");
						sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
						compText.setText(sp);
						compText.setTextColor(Color.parseColor("#1c70b7"));
						compImg.setVisibility(View.GONE);
					} else {
						// Counts a day as 8 hours: req_total_day "2" and req_total_hour "3" give 2
						// * 8 + 3 = 19, shown as "已選擇補休單(19時)".
						SpannableString sp = new SpannableString(String.format("已選擇補休單(%s時)", Integer.parseInt(req_total_day) * 8 + Integer.parseInt(req_total_hour)));
						sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);//增加文字底線
						compText.setText(sp);
						compText.setTextColor(Color.parseColor("#09b7b7"));
						compImg.setVisibility(View.VISIBLE);
					}
				}
				leaveTypeText.setText(reqclassify_name);
				//假別時間
				if (allday.equals("3")) { //選擇時間
					// allday "3" is the custom time range. It shows the end date row and the lunch
					// checkbox, and formats both ends with the time. Values "0", "1" and "2" check
					// the full-day, morning and afternoon buttons and show only the start date.
					customButton.setChecked(true);
					lunchCheckBox.setVisibility(View.VISIBLE);
					holidayCheckBox.setVisibility(View.VISIBLE);
					leaveDateText.setVisibility(View.VISIBLE);
					endLinear.setVisibility(View.VISIBLE);

					leaveDateStartText.setText(DateTools.formatDate(req_start, "YYY-MM-dd(E)HH:mm"));
					leaveDateEndText.setText(DateTools.formatDate(req_end, "YYY-MM-dd(E)HH:mm"));
				}else{ //非時間
					if (allday.equals("0")){
						allDayButton.setChecked(true);
					}else if(allday.equals("1")){
						amButton.setChecked(true);
					}else if(allday.equals("2")){
						pmButton.setChecked(true);
					}
					lunchCheckBox.setVisibility(View.GONE); //不顯示休息1小時
					holidayCheckBox.setVisibility(View.VISIBLE);
					leaveDateText.setVisibility(View.GONE);
					endLinear.setVisibility(View.GONE);
					leaveDateStartText.setText(DateTools.formatDate(req_start, "YYY-MM-dd(E)"));
				}
				//假別勾選
				if (req_holiday.equals("1")) {
					// A stored "1" checks the box; any other value leaves it unchecked.
					holidayCheckBox.setChecked(true);
				}
				if (req_lunch_break.equals("1")) {
					lunchCheckBox.setChecked(true);
				}
				//職務代理人
				if (!alt_dept_name.equals("") && !req_alt_name.equals("")) {
					// The agent is shown only when both the department name and the person's name
					// are present; the duty agent below follows the same rule.
					altDeptText.setText(alt_dept_name);
					altNameText.setText(req_alt_name);
				}
				reasonEdit.setText(req_reason);
				//導護代理人
				if (!hold_dept_name.equals("") && !req_hold_name.equals("")) {
					handleDeptText.setText(hold_dept_name);
					handleNameText.setText(req_hold_name);
				}
				locationEdit.setText(req_place);

				// req_supply "0" highlights the second substitute option and "1" the first; any
				// other value leaves both unhighlighted.
				if (req_supply.equals("0")) {
					substituteImg2.setVisibility(View.VISIBLE);
					substituteLayout2.setBackgroundResource(R.drawable.pub_btn_green_stroke);
					substituteText2.setTextColor(Color.parseColor("#ffffff"));
				} else if (req_supply.equals("1")) {
					substituteImg1.setVisibility(View.VISIBLE);
					substituteLayout1.setBackgroundResource(R.drawable.pub_btn_green_stroke);
					substituteText1.setTextColor(Color.parseColor("#ffffff"));
				}
				documentEdit.setText(req_supply_txt);
				memoEdit.setText(req_memo);

				// Re-runs the overlap check so totals and dateInfo are rebuilt for the loaded
				// range. The card list is drawn with createData false, so the stored card_list
				// choices are kept.
				checkDuplicateLeave();//讀取重複請假日期
				updateCardList(false);//依據請假日期顯示卡登清單
				// Stored attachments are already server paths, so the confirm handler writes them
				// back without uploading them again.
				if(!file1.equals("")) filePaths.add(file1);
				if(!file2.equals("")) filePaths.add(file2);
				if(!file3.equals("")) filePaths.add(file3);
				refreshFileList();//讀取附件

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//選擇照片後的回傳處理
	private void handlePickedPhoto(Uri uri) {
		if (uri != null) {
			AppLog.debug("PhotoPicker", "Selected URI: " + uri);
			// FileUtil resolves the content URI to a file path. The path is added only if a file
			// exists there; otherwise an error dialog appears and the list is unchanged.
			String path = FileUtil.getPath(this, uri);
			if (new File(path).exists()) {
				AppLog.debug(logTag, "file exist!");
				filePaths.add(path);
				refreshFileList();
			} else {
				new AlertDialog.Builder(this)
						.setTitle("錯誤")
						.setMessage("找不到檔案")
						.setPositiveButton(R.string.confirm, null)
						.show();
			}
		} else {
			AppLog.debug("PhotoPicker", "No media selected");
		}
	}

	//返回鍵
	private void onBackClicked(View v){
		closePage();
	}

	/**
	 * 點儲存(草稿)、送出時的檢查判斷與值的準備
	 * @param catagory 1:儲存 2:送出
	 */
	private void validateAndSubmit(int catagory) {
		// The three edit-box texts are copied into formData first, so the checks below see what is
		// on screen now rather than an earlier value.
		try {
			//執行送出後的檢查判斷
			formData.put("req_reason", reasonEdit.getText().toString());//事由
			formData.put("req_place", locationEdit.getText().toString());//地點/聯繫方式
			formData.put("req_supply_txt", documentEdit.getText().toString());//須準備文件
			String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
			String req_start = formData.has("req_start") ? formData.getString("req_start") : "";
			String req_end = formData.has("req_end") ? formData.getString("req_end") : "";
			String req_alt_name = formData.has("req_alt_name") ? formData.getString("req_alt_name") : "";
			String req_reason = formData.has("req_reason") ? formData.getString("req_reason") : "";
			// Type 17 takes its memo from the chosen comp sheet and stops here without one. Every
			// other type takes its memo from the memo box.
			if (reqclassify_no.equals("17")){ //補休
				String req_memo = formData.has("req_memo") ? formData.getString("req_memo") : "";
				if (req_memo.equals("")){
					showMessage(getString(R.string.notice), "請選擇補休單");
					return;
				}
			} else {
				formData.put("req_memo", memoEdit.getText().toString());
			}
			//檢查可申請的剩餘時數
			if(!reqclassify_no.equals("6") && !reqclassify_no.equals("12")
					&& !reqclassify_no.equals("14")){
				// Types 6, 12 and 14 skip this allowance check. For other types, a missing
				// statistics entry reads as an empty object, so limit_days is empty and the check
				// is skipped. The exception is type 1, whose limit always comes from
				// leaveDayTotal.
				JSONObject reqlimit = statistics.get(reqclassify_no) == null ? new JSONObject() : (JSONObject)statistics.get(reqclassify_no);
				AppLog.debug(logTag, "reqleave_statistic = " + reqlimit);
				String limitday = reqlimit.has("limit_days") ? reqlimit.optString("limit_days") : "";//可請天數
				String useday = reqlimit.has("used_days") ? reqlimit.optString("used_days") : "0";//已用天
				String usehour = reqlimit.has("used_hrs") ? reqlimit.optString("used_hrs") : "0";//已用小時
				String applyday = reqlimit.has("apply_day") ? reqlimit.optString("apply_day") : "0";//請假單申請天
				String applyhour = reqlimit.has("apply_hrs") ? reqlimit.optString("apply_hrs") : "0";//請假單申請小時
				if (useday.equals("")) useday = "0";
				if (usehour.equals("")) usehour = "0";
				if (applyday.equals("")) applyday = "0";
				if (applyhour.equals("")) applyhour = "0";
				if (reqclassify_no.equals("1")) limitday = String.valueOf(this.leaveDayTotal);//改用教師資料的leaveday_total
				if (!limitday.equals("") && !reqclassify_no.equals("17")){//補休不檢查
					// Example: limit "7", used 2 days 3 hours and already applied 1 day 0 hours
					// give used = 16 + 3 + 8 + 0 = 27, leaving 56 - 27 = 29 hours. A 32-hour
					// request then fails, reporting 29 / 8 = 3 days and 29 % 8 = 5 hours
					// remaining.
					int iLimit = (int)Float.parseFloat(limitday);
					// The cast binds before the multiplication, so each figure is truncated to a
					// whole number first: "2.5" used days counts as 2 * 8 = 16 hours.
					int iUseHour = (int)Float.parseFloat(useday) * 8 + (int)Float.parseFloat(usehour)
							+ ((int)Float.parseFloat(applyday) * 8) + ((int)Float.parseFloat(applyhour)); //已用時數
					int iLimitHour = (iLimit*8) - iUseHour; //剩餘可申請時數
					// A negative remainder is clamped to zero, so any request of one hour or more
					// then fails with "0日0小時".
					if (iLimitHour < 0) iLimitHour = 0;

					if (iLimitHour - totalHours < 0) { //本次請假時數超過剩餘可申請時數
						showMessage("提示", "請假天數超出可申請的核定天數，尚餘可申請時數：" + iLimitHour/8 + "日" + iLimitHour%8 + "小時");
						return;
					}
					AppLog.debug(logTag, String.format("limitday:%s, remainhour:%s", iLimit, iLimitHour));
				}
			}

			// This check runs after the allowance check. With no type chosen, the statistics
			// lookup is empty and limit_days is empty, so the allowance check is skipped and this
			// message is the one the user sees.
			if (reqclassify_no.equals("")){
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_select_type));
				return;
			}
			if (req_start.equals("") || req_end.equals("")){
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_select_date));
				return;
			}

			// A missing agent blocks submission only when the reruireAlt reply marked the agent as
			// required.
			if (req_alt_name.equals("") && altEssential) { //代理人為必填, 未填寫
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_select_agent));
				return;
			}
			if (req_reason.equals("")){
				showMessage(getString(R.string.notice), getString(R.string.leave_agent_input_reason));
				return;
			}
			// 確認是否送出
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			// catagory 2 (send) and 1 (save draft) only change the confirmation wording. The click
			// handler has already stored the action itself in formData.
			if (catagory==2){
				builder.setMessage(R.string.leave_agent_apply_insert_check);
			}else if (catagory==1){
				builder.setMessage(R.string.leave_agent_apply_insert_check2);
			}
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { //上傳附件
					// On confirm, file1 to file3 are cleared and rebuilt from filePaths. Server
					// paths are written back at once. Local files are uploaded and counted in
					// pendingUploads, and the uploadData reply later fills their slots. With
					// nothing to upload, submission continues right here.
					try {
						formData.put("file1", "");
						formData.put("file2", "");
						formData.put("file3", "");
						pendingUploads = 0;
						for(int i=0;i<filePaths.size();i++) {
							String file_path = (String) filePaths.get(i);
							AppLog.debug(logTag, "file_path = " + file_path);
							//已上傳的附件直接使用伺服器路徑
							if(file_path.startsWith("/central/webapi/")){
								// Slot numbers follow list position: a server path followed by a
								// local file sets file1 now and file2 from the upload reply.
								formData.put(String.format("file%s", i + 1), file_path);
							} else {
								uploadFile((String) filePaths.get(i), i + 1);
								pendingUploads++;
							}
						}
						if (pendingUploads==0) submitLeaveDates();//無附件可上傳
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/*
	 * 日期選擇
	 * @param target	0:開始日期, 1:結束日期
	 * */
	private void showDatePicker(final int target){
		// Starts from today as an eight-digit yyyyMMdd string. When both ends of the range are
		// set, the picker opens on the start or the end date instead. Months are reduced by one
		// because DatePickerDialog counts months from 0.
		String cal = DateTools.currentTimestamp(8);
		int year; int month; int day; //年, 月-1, 日
		year = Integer.parseInt(cal.substring(0,4));
		month = Integer.parseInt(cal.substring(4,6))-1;
		day = Integer.parseInt(cal.substring(6,8));
		String req_start = formData.has("req_start") ? formData.optString("req_start") : "";
		String req_end = formData.has("req_end") ? formData.optString("req_end") : "";
		if (!req_start.equals("") && !req_end.equals("")){
			if (target==0){
				year = Integer.parseInt(req_start.substring(0,4));
				month = Integer.parseInt(req_start.substring(4,6))-1;
				day = Integer.parseInt(req_start.substring(6,8));
			}else{
				year = Integer.parseInt(req_end.substring(0,4));
				month = Integer.parseInt(req_end.substring(4,6))-1;
				day = Integer.parseInt(req_end.substring(6,8));
			}
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String y = String.valueOf(year);
				String m = String.valueOf(monthOfYear+1);
				String d = String.valueOf(dayOfMonth);
				// Pads month and day to two digits: monthOfYear 2 and day 5 give "03" and "05", so
				// the date part stays eight digits.
				if (monthOfYear<9) m = "0" + m;
				if (dayOfMonth<10) d = "0" + d;
				final String date = String.format("%s%s%s", y, m, d);
				// In custom mode the chosen date only seeds showTimePicker, which writes the range
				// once a time is set. In the other modes the range is the chosen day between two
				// shift boundaries: full day runs from morning start to afternoon end, and morning
				// and afternoon use their own start and end.
				if (customButton.isChecked()) { //時間
					showTimePicker(target, date);//再選擇時間
				} else { //非時間
					try {
						if (allDayButton.isChecked()) {// 全天
							String start = date.concat(amAttachHour).concat(amAttachMin);
							String end = date.concat(pmDetachHour).concat(pmDetachMin);
							leaveDateStartText.setText(DateTools.formatDate(start, "YYY-MM-dd(E)"));
							leaveDateEndText.setText(DateTools.formatDate(end,"YYY-MM-dd(E)"));
							formData.put("req_start", start);
							formData.put("req_end", end);
						} else if (amButton.isChecked()) {
							String start = date.concat(amAttachHour).concat(amAttachMin);
							String end = date.concat(amDetachHour).concat(amDetachMin);
							leaveDateStartText.setText(DateTools.formatDate(start,"YYY-MM-dd(E)"));
							leaveDateEndText.setText(DateTools.formatDate(end,"YYY-MM-dd(E)"));
							formData.put("req_start", start);
							formData.put("req_end", end);
						} else if (pmButton.isChecked()) {
							String start = date.concat(pmAttachHour).concat(pmAttachMin);
							String end = date.concat(pmDetachHour).concat(pmDetachMin);
							leaveDateStartText.setText(DateTools.formatDate(start,"YYY-MM-dd(E)"));
							leaveDateEndText.setText(DateTools.formatDate(end,"YYY-MM-dd(E)"));
							formData.put("req_start", start);
							formData.put("req_end", end);
						}
						// A range change triggers a new overlap check, which refreshes totals and
						// dateInfo. For domestic travel it also rebuilds a default card list with
						// every day reset to 0.
						checkDuplicateLeave();//取得申請時間後檢查時間重複性
						updateCardList(true);//更新卡登
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, year, month, day);
		datePickerDialog.show();
	}

	/**
	 * Shows one single-choice dialog for five pickers: 1 is leave type, 2 and 4 are departments,
	 * and 3 and 5 are people in the department currently shown for agent or duty agent. Any other
	 * mode returns without a dialog. Item labels are built here, and the click handler reads the
	 * backing arrays by the same index.
	 */
	private void showSelectDialog(final int mode){ //選擇Dialog(以陣列包裝資料)
		String[] item = new String[]{};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (mode){
			case 1: //假別
				builder.setTitle("選擇請假類別");
				item = new String[leaveTypes.length()];
				for (int i = 0;i<leaveTypes.length();i++){
					JSONObject obj = leaveTypes.optJSONObject(i);
					item[i] = obj.has("name") ? obj.optString("name") : "";
				}
				break;
			case 2: //職務代理處室
				builder.setTitle("選擇職務代理處室");
				item = new String[deptList.length()];
				for (int i = 0;i<deptList.length();i++){
					JSONObject obj = deptList.optJSONObject(i);
					item[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
				}
				break;
			case 3: //職務代理人員
				HashMap<String, String> posName = new HashMap<>();
				final String[] positionName;
				String dept = altDeptText.getText().toString();//職務代理處室
				builder.setTitle("選擇職務代理人員");
				StringBuilder pos = new StringBuilder();
				// The agent list comes from the positions of the department whose name matches the
				// shown text. If no department matches, altPositions keeps its current contents.
				for(int i=0;i<deptList.length();i++){
					JSONObject json = deptList.optJSONObject(i);
					String dept_name = json.has("dept_name") ? json.optString("dept_name") : "";
					if (dept_name.equals(dept)){
						altPositions = json.has("positions") ? json.optJSONArray("positions") : new JSONArray();
						break;
					}
				}
				for(int j=0;j<altPositions.length();j++){
					JSONObject json = altPositions.optJSONObject(j);
					String posid = json.has("pos_id") ? json.optString("pos_id") : "";
					String name = json.has("pos_name") ? json.optString("pos_name") : "";
					posName.put(posid, name);
					// Position ids are joined as quoted, comma-separated text for findByPosIds.
					// Ids p1 and p2 build "'p1','p2',", and the trailing comma is dropped below.
					pos.append("'").append(posid).append("',");
				}
				// If the department has no positions, item stays an empty array and the dialog
				// lists nothing.
				if(!pos.toString().equals("")) {
					pos = new StringBuilder(pos.substring(0, pos.length() - 1));
					List<ContactInfo> infos = ContactRepository.getInstance(this).findByPosIds(pos.toString(), this.user.getSchoolNo());
					String owenName = this.user.getName();
					// Removes the user from the list by name. i steps back after each removal so
					// the entry that slides into that place is still checked.
					for (int i = 0; i < infos.size(); i++) {
						//過濾掉使用者自己
						if (infos.get(i).getName().equals(owenName)) {
							infos.remove(i);
							i--;
						}
					}
					// altPositions is rebuilt in the same order as positionName, so the clicked
					// index in the dialog points at the matching person record.
					positionName = new String[infos.size()];
					altPositions = new JSONArray();
					for (int i = 0; i < infos.size(); i++) {
						String name = infos.get(i).getName();
						String posid = infos.get(i).getPosId();
						String teaid = String.valueOf(infos.get(i).getTeaId());
						positionName[i] = name;
						JSONObject json = new JSONObject();
						try {
							json.put("posid", posid);
							json.put("posidName", posName.get(posid));
							json.put("teaid", teaid);
							json.put("teaName", name);
							altPositions.put(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item = positionName;
				}
				break;
			case 4: //導護代理處室
				builder.setTitle("選擇導護代理處室");
				item = new String[deptList.length()];
				for (int i = 0;i<deptList.length();i++){
					JSONObject obj = deptList.optJSONObject(i);
					item[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
				}
				break;
			case 5: //導護代理人員
				HashMap<String, String> posNameHolder = new HashMap<>();
				final String[] positionNameHolder;
				String deptHolder = handleDeptText.getText().toString();
				builder.setTitle("選擇導護代理人員");
				StringBuilder posHolder = new StringBuilder();
				for(int i=0;i<deptList.length();i++){
					JSONObject json = deptList.optJSONObject(i);
					String dept_name = json.has("dept_name") ? json.optString("dept_name") : "";
					if (dept_name.equals(deptHolder)){
						handlePositions = json.has("positions") ? json.optJSONArray("positions") : new JSONArray();
						break;
					}
				}
				for(int i=0;i<handlePositions.length();i++){
					JSONObject json = handlePositions.optJSONObject(i);
					String posid = json.has("pos_id") ? json.optString("pos_id") : "";
					String name = json.has("pos_name") ? json.optString("pos_name") : "";
					posNameHolder.put(posid, name);
					posHolder.append("'").append(posid).append("',");
				}
				if(!posHolder.toString().equals("")) {
					posHolder = new StringBuilder(posHolder.substring(0, posHolder.length() - 1));
					List<ContactInfo> infos = ContactRepository.getInstance(this).findByPosIds(posHolder.toString(), this.user.getSchoolNo());
					String owenName = this.user.getName();
					// Same self-filtering and rebuild as the agent list, applied to
					// handlePositions for the duty agent.
					for(int i=0;i<infos.size();i++) {//過濾掉使用者自己
						if(infos.get(i).getName().equals(owenName)){
							infos.remove(i);
							i--;
						}
					}

					positionNameHolder = new String[infos.size()];
					handlePositions = new JSONArray();
					for (int i = 0; i < infos.size(); i++) {
						String name = infos.get(i).getName();
						String posid = infos.get(i).getPosId();
						String teaid = String.valueOf(infos.get(i).getTeaId());
						positionNameHolder[i] = name;
						JSONObject json = new JSONObject();
						try {
							json.put("posid", posid);
							json.put("posidName", posNameHolder.get(posid));
							json.put("teaid", teaid);
							json.put("teaName", name);
							handlePositions.put(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item = positionNameHolder;
				}
				break;
			default:
				return;
		}
		final String[] items = item;
		// No item is preselected (-1). The click handler closes the dialog first, then acts on the
		// chosen index according to mode.
		builder.setSingleChoiceItems(item, -1, new DialogInterface.OnClickListener() { @Override
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			JSONObject obj1;
			switch (mode){
				case 1: //請假類別
					// Choosing a type hides the comp-sheet and card sections and shows the memo
					// box; the travel and other branches below reveal what they need again.
					compLinear.setVisibility(View.GONE);//補休單
					cardLinear.setVisibility(View.GONE);//卡登
					memoLinear.setVisibility(View.VISIBLE);
					obj1 = leaveTypes.optJSONObject(which);
					String req_alt = obj1.has("no") ? obj1.optString("no") : "";
					String type = obj1.has("unit") ? obj1.optString("unit") : "";
					String unit_txt = obj1.has("unit_desc") ? obj1.optString("unit_desc") : "";
					String req_alt_typename = obj1.has("name") ? obj1.optString("name") : "";
					try {
						formData.put("reqclassify_name", req_alt_typename);
						formData.put("reqclassify_no", req_alt);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Unit resolution order: type 17 uses cpsUnit, then a unitMap entry for the
					// type, then the type's own unit. Codes "1", "2" and "3" set the hour,
					// half-day and day wording. Any other code leaves remindText unchanged and
					// shows unit_desc.
					if(req_alt.equals("17")) { type = cpsUnit; } //補休
					else if(unitMap.containsKey(req_alt)) { type = (String) unitMap.get(req_alt); }
					if("1".equals(type)) {
						remindText.setText("(不足1小時，以1小時計算)");
						unit_txt = "小時";
					} else if("2".equals(type)){
						remindText.setText("(不足半天，以半天計算)");
						unit_txt = "半天";
					} else if("3".equals(type)){
						remindText.setText("(不足1天，以1天計算)");
						unit_txt = "天";
					}
					unitText.setText(String.format("最小單位：%s",unit_txt));

					// Type 1 asks for domestic or foreign travel before checking overlaps.
					// Domestic stores c14 "1" and shows the card section; foreign stores "2". Both
					// then re-check overlaps and call updateCardList, which does nothing unless
					// c14 is "1".
					if (req_alt.equals("1")){ //國內旅遊或國外旅遊
						AlertDialog.Builder travelDialog = new AlertDialog.Builder(LeaveAgentApply.this);
						travelDialog.setTitle("提示");
						travelDialog.setMessage("請選擇休假形式，以便確認國民旅遊卡使用形式");
						travelDialog.setPositiveButton("國內旅遊", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								leaveTypeText.setText(String.format("%s(國內旅遊)", req_alt_typename));
								cardLinear.setVisibility(View.VISIBLE);
								try {
									formData.put("c14", "1");  //國內旅遊
									checkDuplicateLeave();//取得申請時間後檢查時間重複性
									updateCardList(true);//更新卡登
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						travelDialog.setNegativeButton("國外旅遊", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								leaveTypeText.setText(String.format("%s(國外旅遊)", req_alt_typename));
								try {
									formData.put("c14", "2");  //國外旅遊
									checkDuplicateLeave();//取得申請時間後檢查時間重複性
									updateCardList(true);//更新卡登
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						travelDialog.show();
					} else {
						leaveTypeText.setText(String.format("%s", req_alt_typename));
						checkDuplicateLeave();//取得申請時間後檢查時間重複性
						updateCardList(true);//更新卡登
					}
					break;
				case 2: //代理處室
					// Stores the department id and name and caches its raw positions for the
					// person dialog. An agent already chosen stays in formData.
					obj1 = deptList.optJSONObject(which);
					String dept_id = obj1.has("dept_id") ? obj1.optString("dept_id") : "";
					String dept_name = obj1.has("dept_name") ? obj1.optString("dept_name") : "";
					altDeptText.setText(dept_name);
					altPositions = obj1.has("positions") ? obj1.optJSONArray("positions") : new JSONArray();
					try {
						formData.put("alt_dept", dept_id);
						formData.put("alt_dept_name", dept_name);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 3: //代理人
					altNameText.setText(items[which]);
					try {
						// Reads the person from the rebuilt altPositions at the clicked index.
						// teaid is stored as an integer in req_alt.
						JSONObject json = altPositions.getJSONObject(which);
						String teaName = json.has("teaName") ? json.getString("teaName") : "";
						String posidName = json.has("posidName") ? json.getString("posidName") : "";
						String posid = json.has("posid") ? json.getString("posid") : "";
						String teaid = json.has("teaid") ? json.getString("teaid") : "";
						formData.put("alt_posid", posid);
						formData.put("alt_posid_name", posidName);
						formData.put("req_alt", Integer.parseInt(teaid));
						formData.put("req_alt_name", teaName);
					} catch (JSONException e) { e.printStackTrace(); }
					break;
				case 5: //代班人
					handleNameText.setText(items[which]);
					try {
						JSONObject json = handlePositions.getJSONObject(which);
						String teaName = json.has("teaName") ? json.getString("teaName") : "";
						String posidName = json.has("posidName") ? json.getString("posidName") : "";
						String posid = json.has("posid") ? json.getString("posid") : "";
						String teaid = json.has("teaid") ? json.getString("teaid") : "";
						formData.put("hold_posid", posid);//代班人
						formData.put("hold_posid_name", posidName);//代班人名稱
						formData.put("req_hold", Integer.parseInt(teaid));//代班人教號
						formData.put("req_hold_name", teaName);//代班人姓名
					} catch (JSONException e) { e.printStackTrace(); }
					break;
				case 4: //導護代理處室
					// Duty-agent department works like mode 2, but writes the hold_dept keys and
					// caches handlePositions.
					obj1 = deptList.optJSONObject(which);
					String deptid = obj1.has("dept_id") ? obj1.optString("dept_id") : "";
					String handleDeptName = obj1.has("dept_name") ? obj1.optString("dept_name") : "";
					handleDeptText.setText(handleDeptName);
					handlePositions = obj1.has("positions") ? obj1.optJSONArray("positions") : new JSONArray();
					try {
						formData.put("hold_dept", deptid);
						formData.put("hold_dept_name", handleDeptName);
					} catch (JSONException e) {	e.printStackTrace(); }
					break;

				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	//時間選擇
	private void showTimePicker(final int target, final String date){
		//"時/分"選擇器
		TimePickerDialog timePickerDialog = new TimePickerDialog(LeaveAgentApply.this, 0, new TimePickerDialog.OnTimeSetListener() {
			// The picker opens on the morning start time for target 0 and on the afternoon end
			// time for target 1, in 12-hour mode. date is the eight-digit day already picked.
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// Acts only while the picker view is shown. The twelve-digit value is the date
				// plus padded hour and minute: hour 9 and minute 5 append "0905".
				if(view.isShown()) {
					String h = String.valueOf(hour);
					String m = String.valueOf(minute);
					if (hour<10) h = "0" + h;
					if (minute<10) m = "0" + m;
					String time = date.concat(h).concat(m);
					try {
						String req_start = formData.has("req_start") ? formData.optString("req_start") : "";
						String req_end = formData.has("req_end") ? formData.optString("req_end") : "";
						if (target == 0) {
							leaveDateStartText.setText(DateTools.formatDate(time, "YYY-MM-dd(E)HH:mm"));
							formData.put("req_start", time); //格式 202008062012
							// A start later than the current end moves the end to the same moment,
							// keeping the start no later than the end. The comparison uses the
							// first twelve digits of the stored end as a number.
							if (Long.parseLong(time) > Long.parseLong(req_end.substring(0, 12))) { //結束日期小於起始日期
								leaveDateEndText.setText(DateTools.formatDate(time, "YYY-MM-dd(E)HH:mm"));
								formData.put("req_end", time); //格式 202008062012
							}
						} else if (target == 1) {
							// An end equal to or before the start is refused with a toast, and
							// formData keeps its old end; no overlap check runs.
							if (Long.parseLong(time) <= Long.parseLong(req_start.substring(0, 12))) {
								Toast.makeText(LeaveAgentApply.this,"結束時間必須大於起始時間", Toast.LENGTH_SHORT).show();
								return;
							}
							leaveDateEndText.setText(DateTools.formatDate(time, "YYY-MM-dd(E)HH:mm"));
							formData.put("req_end", time); //格式 202008062012
						}
						checkDuplicateLeave();//取得申請時間後檢查時間重複性
						updateCardList(true);//更新卡登
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, target==0?Integer.parseInt(amAttachHour):Integer.parseInt(pmDetachHour), target==0? Integer.parseInt(amAttachMin):Integer.parseInt(pmDetachMin), false);
		timePickerDialog.show();
	}


	private void showPhotoSourceDialog() {
		String[] options = {"相機", "圖片庫", "上傳附件"};

		new AlertDialog.Builder(LeaveAgentApply.this)
				.setTitle("請選擇照片來源")
				.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
							case 0: // Camera
								cameraFile = uploader.takePhoto();
								break;

							case 1: // Gallery Photo Picker
								fileHelper.pickImage(pickMediaLauncher);
								break;

							case 2: // 附件
								fileHelper.pickFile("application/*");
								break;
						}
					}
				})
				.setNeutralButton("取消", null)
				.show();
	}

	/**
	 * 更新卡登UI
	 * @param createData 是否重建預設卡登清單
	 */
	private void updateCardList(boolean createData){
		try {
			String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";//假別
			String c14 = formData.has("c14") ? formData.getString("c14") : "";
			if (!reqclassify_no.equals("1") || !c14.equals("1")){ //只有國內旅遊需展開卡登
				return;
			}

			String start = formData.has("req_start") ? formData.getString("req_start") : ""; //格式 202008062012
			String end = formData.has("req_end") ? formData.getString("req_end") : ""; //格式 202008062012
			String card_list = formData.has("card_list") ? formData.getString("card_list"):""; //卡登清單
			// daysBetween compares the date parts. A range covering three calendar days gives
			// differ 2 and the default list "0,0,0".
			int differ = DateTools.daysBetween(start.substring(0, 8), end.substring(0, 8));

			String tempList = ""; //temp variable
			if(createData) {
				for (int i=0;i<=differ;i++){ //將預設卡登為0(不卡登)
					if (i==0) tempList = tempList.concat("0");
					else tempList = tempList.concat(",0");
				}
				formData.put("card_list", tempList);
				card_list = tempList;
			}
			AppLog.debug(logTag, "card_list = " + card_list);
			//依欄位寬度計算每列數量, 並以CardAdapter顯示在recyclerview
			View itemView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_apply_list,null);
			int width = DensityUtil.measureWidth(this, itemView);//計算itemview的寬度
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int parentWidth = dm.widthPixels - (int) (dm.density *16);
			AppLog.debug(logTag, String.format("parentWidth = %s, recyclerViewWidth = %s, width = %s",parentWidth, cardRecycler.getWidth(), width));
			// The adapter edits the split array in place and writes the rejoined list back to
			// card_list on each toggle.
			CardAdapter cardAdapter = new CardAdapter(this, card_list.split(","));
			cardRecycler.setLayoutManager(new GridLayoutManager(this, parentWidth/width));//顯示結構
			cardRecycler.setAdapter(cardAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A new FileAdapter wraps filePaths itself, so deletions in the adapter change the list used
	 * on submit.
	 */
	private void refreshFileList(){
		AppLog.debug(logTag, "file_path_list = " + filePaths);
		FileAdapter fileAdapter = new FileAdapter(this, filePaths);
		fileRecycler.setLayoutManager(new LinearLayoutManager(this));//顯示結構
		fileRecycler.setAdapter(fileAdapter);
	}

	/*
	 * bindviews, clicklisteners
	 * */
	private void bindViews(){
		// Binds every view field from the layout set in onCreate. This must run before any other
		// method touches these fields.
		accountImage = findViewById(R.id.accountImg);;
		positionText = findViewById(R.id.positionText);;
		nameText = findViewById(R.id.nameText);;
		sexText = findViewById(R.id.sexText);;
		saveCard = findViewById(R.id.saveCardView);
		sendCard = findViewById(R.id.sendCardView);
		typeLayout = findViewById(R.id.leave_typeRelative);
		leaveTypeText = findViewById(R.id.leave_typeText);
		unitText = findViewById(R.id.unitText);
		lblLeaveDate = findViewById(R.id.leave_date_roleText);

		dateRadioGroup = findViewById(R.id.leave_dateRadioGroup);
		allDayButton = findViewById(R.id.leave_date_alldayRadioButton);
		amButton = findViewById(R.id.leave_date_amRadioButton);
		pmButton = findViewById(R.id.leave_date_pmRadioButton);
		customButton = findViewById(R.id.leave_date_customRadioButton);
		dateLinear = findViewById(R.id.leave_dateLinear);
		startLinear = findViewById(R.id.leave_date_startLinear);
		leaveDateStartText = findViewById(R.id.leave_date_startText);
		leaveDateText = findViewById(R.id.leave_dateText);
		endLinear = findViewById(R.id.leave_date_endLinear);
		leaveDateEndText = findViewById(R.id.leave_date_endText);
		dateCard = findViewById(R.id.cardView1);
		totalText = findViewById(R.id.leave_date_totalText);
		remindText = findViewById(R.id.leave_date_remindText);
		holidayCheckBox = findViewById(R.id.leave_date_holidayCheckbox);
		lunchCheckBox = findViewById(R.id.leave_date_lunchCheckbox);
		compLinear = findViewById(R.id.leave_compLinear);
		compImg = findViewById(R.id.leave_compImg);
		compText = findViewById(R.id.leave_compText);
		altDeptLayout = findViewById(R.id.leave_alt_deptRelative);
		altDeptText = findViewById(R.id.leave_alt_deptText);
		altNameLayout = findViewById(R.id.leave_alt_nameRelative);
		altNameText = findViewById(R.id.leave_alt_nameText);

		altQuickText1 = findViewById(R.id.leave_alt_quickText1);
		altQuickText2 = findViewById(R.id.leave_alt_quickText2);
		altQuickText3 = findViewById(R.id.leave_alt_quickText3);

		reasonEdit = findViewById(R.id.leave_reasonEdit);
		handleDeptLayout = findViewById(R.id.leave_hold_deptRelative);
		handleDeptText = findViewById(R.id.leave_hold_deptText);
		handleNameLayout = findViewById(R.id.leave_hold_nameRelative);
		handleNameText = findViewById(R.id.leave_hold_nameText);

		handleQuickText1 = findViewById(R.id.leave_hold_quickText1);
		handleQuickText2 = findViewById(R.id.leave_hold_quickText2);
		handleQuickText3 = findViewById(R.id.leave_hold_quickText3);
		locationEdit = findViewById(R.id.leave_locationEdit);
		cardLinear = findViewById(R.id.cardLinear);
		cardRecycler = findViewById(R.id.recyclerView);
		substituteLayout1 = findViewById(R.id.leave_substituteLinear1);
		substituteImg1 = findViewById(R.id.leave_substituteImg1);
		substituteText1 = findViewById(R.id.leave_substituteText1);
		substituteLayout2 = findViewById(R.id.leave_substituteLinear2);
		substituteImg2 = findViewById(R.id.leave_substituteImg2);
		substituteText2 = findViewById(R.id.leave_substituteText2);
		documentEdit = findViewById(R.id.leave_documentEdit);
		memoLinear = findViewById(R.id.leave_memoLinear);
		memoEdit = findViewById(R.id.leave_memoEdit);
		addFileText = findViewById(R.id.add_fileText);
		fileRecycler = findViewById(R.id.recyclerView_file);
	}
	private void setupClickListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks are ignored while the loading dialog is up, which blocks a second submit
				// while requests are in flight.
				if (loadingDialog.isShowing()) return; //loading中擋掉點擊事件
				switch (view.getId()) {
					case R.id.saveCardView:
						try {
							// catagory is stored in formData so the reqleave reply can choose
							// between the saved and sent toasts.
							formData.put("catagory", 1); //設定儲存動作
							validateAndSubmit(1);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case R.id.sendCardView:
						try {
							formData.put("catagory", 2); //設定送出動作
							validateAndSubmit(2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case R.id.leave_typeRelative:
						showSelectDialog(1);
						break;
					case R.id.leave_date_startLinear:
						showDatePicker(0);
						break;
					case R.id.leave_date_endLinear:
						showDatePicker(1);
						break;
					// Both checkbox flags are sent with the overlap check, so toggling either one
					// recomputes the totals.
					case R.id.leave_date_lunchCheckbox:
					case R.id.leave_date_holidayCheckbox:
						checkDuplicateLeave();//取得申請時間後檢查時間重複性
						break;
					case R.id.leave_alt_deptRelative:
						showSelectDialog(2);
						break;
					case R.id.leave_alt_nameRelative:
						showSelectDialog(3);
						break;
					case R.id.leave_hold_deptRelative:
						showSelectDialog(4);
						break;
					case R.id.leave_hold_nameRelative:
						showSelectDialog(5);
						break;
					// req_supply holds the state: "1" means option one is selected, "0" option
					// two, and "2" or missing means neither. Tapping option one moves "0" to "1",
					// "1" to "2" and anything else to "1", so the pair can also be left with
					// neither selected.
					case R.id.leave_substituteLinear1:
						try {
							String req_supply = formData.has("req_supply") ? formData.getString("req_supply") : "";
							if (req_supply.equals("0")){
								formData.put("req_supply", "1");
								substituteImg1.setVisibility(View.VISIBLE);
								substituteLayout1.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText1.setTextColor(Color.parseColor("#ffffff"));
								substituteImg2.setVisibility(View.GONE);
								substituteLayout2.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText2.setTextColor(Color.parseColor("#a8a8a8"));
							}else if (req_supply.equals("1")){
								formData.put("req_supply", "2");
								substituteImg1.setVisibility(View.GONE);
								substituteLayout1.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText1.setTextColor(Color.parseColor("#a8a8a8"));
							}else{
								formData.put("req_supply", "1");
								substituteImg1.setVisibility(View.VISIBLE);
								substituteLayout1.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText1.setTextColor(Color.parseColor("#ffffff"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					// Tapping option two moves "0" to "2", "1" to "0" and anything else to "0".
					case R.id.leave_substituteLinear2:
						try {
							String req_supply = formData.has("req_supply") ? formData.getString("req_supply") : "";
							if (req_supply.equals("0")){
								formData.put("req_supply", "2");

								substituteImg2.setVisibility(View.GONE);
								substituteLayout2.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText2.setTextColor(Color.parseColor("#a8a8a8"));
							}else if (req_supply.equals("1")){
								formData.put("req_supply", "0");
								substituteImg1.setVisibility(View.GONE);
								substituteLayout1.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
								substituteText1.setTextColor(Color.parseColor("#a8a8a8"));

								substituteImg2.setVisibility(View.VISIBLE);
								substituteLayout2.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText2.setTextColor(Color.parseColor("#ffffff"));
							}else{
								formData.put("req_supply", "0");
								substituteImg2.setVisibility(View.VISIBLE);
								substituteLayout2.setBackgroundResource(R.drawable.pub_btn_green_stroke);
								substituteText2.setTextColor(Color.parseColor("#ffffff"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					// Opens the comp-sheet screen with the current memo, totalHours and leave
					// type. Its result returns to onActivityResult under requestCodeComp.
					case R.id.leave_compLinear: //補休單
						Intent intent = new Intent(LeaveAgentApply.this, NewLeaveAgentApplyComp.class);
						String memo = formData.has("req_memo") ? formData.optString("req_memo") : "";
						intent.putExtra("data", memo);
						intent.putExtra("total", totalHours); //總時數
						intent.putExtra("reqclassify_no", formData.optString("reqclassify_no")); //請假類別
						startActivityForResult(intent, requestCodeComp);
						break;

					case R.id.add_fileText: //上傳附件
						// Enforces the three-attachment cap, which matches the file1 to file3
						// slots.
						if (filePaths.size() >= 3){
							Toast.makeText(LeaveAgentApply.this, "已達附檔上限", Toast.LENGTH_SHORT).show();
						}else {
							showPhotoSourceDialog();
						}
						break;

				}
			}
		};
		saveCard.setOnClickListener(clickListener);
		sendCard.setOnClickListener(clickListener);
		typeLayout.setOnClickListener(clickListener);
		startLinear.setOnClickListener(clickListener);
		endLinear.setOnClickListener(clickListener);
		altDeptLayout.setOnClickListener(clickListener);
		altNameLayout.setOnClickListener(clickListener);
		handleDeptLayout.setOnClickListener(clickListener);
		handleNameLayout.setOnClickListener(clickListener);
		substituteLayout1.setOnClickListener(clickListener);
		substituteLayout2.setOnClickListener(clickListener);
		compLinear.setOnClickListener(clickListener);
		addFileText.setOnClickListener(clickListener); //上傳附件

		holidayCheckBox.setOnClickListener(clickListener);//checkbox 有無假日
		lunchCheckBox.setOnClickListener(clickListener);//checkbox 休息1小時

		// Changing the day mode rebuilds req_start, req_end and allday from the dates already
		// chosen, or today when none are set, then re-runs the overlap check. Custom mode spans
		// the start date's morning start to the end date's afternoon end; the other modes use only
		// the start date.
		dateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			 public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// substring(0, 8) keeps the yyyyMMdd part of the twelve-digit stored value.
					String start = formData.has("req_start") ? formData.getString("req_start").substring(0,8) : DateTools.currentTimestamp(8);
					String end = formData.has("req_end") ? formData.getString("req_end").substring(0,8) : DateTools.currentTimestamp(8);

					if (customButton.isChecked()) { //選擇時間
						leaveDateText.setVisibility(View.VISIBLE);
						endLinear.setVisibility(View.VISIBLE);
						start = start.concat(amAttachHour).concat(amAttachMin);
						end = end.concat(pmDetachHour).concat(pmDetachMin);
						leaveDateStartText.setText(DateTools.formatDate(start,"YYY-MM-dd(E)HH:mm"));
						leaveDateEndText.setText(DateTools.formatDate(end,"YYY-MM-dd(E)HH:mm"));
						formData.put("req_start", start);
						formData.put("req_end", end);
						formData.put("allday", "3");

					} else {//非選擇時間
						leaveDateText.setVisibility(View.GONE);
						endLinear.setVisibility(View.GONE);
						String date = start; //開始日期
						if (allDayButton.isChecked()){ //全天
							start = date.concat(amAttachHour).concat(amAttachMin);
							end = date.concat(pmDetachHour).concat(pmDetachMin);
							formData.put("allday", "0");
						} else if (amButton.isChecked()){ //早晨
							start = date.concat(amAttachHour).concat(amAttachMin);
							end = date.concat(amDetachHour).concat(amDetachMin);
							formData.put("allday", "1");
						} else if (pmButton.isChecked()){ //下午
							start = date.concat(pmAttachHour).concat(pmAttachMin);
							end = date.concat(pmDetachHour).concat(pmDetachMin);
							formData.put("allday", "2");
						}
						leaveDateStartText.setText(DateTools.formatDate(start, "YYY-MM-dd(E)"));
						formData.put("req_start", start);
						formData.put("req_end", end);
					}
					checkDuplicateLeave();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*
	 * toolbar部分
	 * */
	private void setupNavigationBar() {
		// Puts the title bar with a back button into modeltopLayout. It is added the first time
		// and replaced on later calls, and commitAllowingStateLoss lets the commit go through even
		// after state has been saved.
		NavigationBar fragment = NavigationBar.newInstance();
		View.OnClickListener backListener = view -> onBackClicked(view);
		fragment.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backListener));
		fragment.setTitle(getString(R.string.leave_agent_title));

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			ft.add(R.id.modeltopLayout, fragment);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, fragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Builds the six quick-select links from the tea_statue extra: req_alts fill slots from "1"
	 * and req_holds from "4". Names, department names and position ids are looked up locally by
	 * teacher and department id.
	 */
	private void loadTeacherQuick(JSONObject data){
		try {
			JSONArray holds = data.has("req_holds") ? data.getJSONArray("req_holds") : new JSONArray();
			JSONArray alts = data.has("req_alts") ? data.getJSONArray("req_alts") : new JSONArray();
			quickTeachers = new HashMap(); //依順序存放老師資料
			// Every slot starts as an empty object, so the label code and the click handler find
			// an object even when fewer teachers are returned.
			for(int i=0;i<6;i++){ //預設空物件
				quickTeachers.put(String.valueOf(i+1), new JSONObject());
			}
			for (int i=0;i<alts.length();i++){
				try{
					JSONObject json = alts.getJSONObject(i);
					String teaid = json.has("teaid") ? json.optString("teaid") : "";
					String depid = json.has("dept") ? json.optString("dept") : "";
					String dept_name = ChildAdapter.getInstance(this).getDeptName(depid);
					String tea_name = ContactRepository.getInstance(this).findById(teaid).getName();
					String posid_name = ContactRepository.getInstance(this).findById(teaid).getPosId();
					JSONObject newObj = new JSONObject();
					newObj.put("dept_name", dept_name);//依據depid找到dept_name
					newObj.put("tea_posid", posid_name);//依據teaid找到posid
					newObj.put("teaid", teaid);//teaid
					newObj.put("tea_name", tea_name);//依據teaid找到tea_name
					newObj.put("dept", depid);//depid
					quickTeachers.put(String.valueOf(i+1), newObj);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			for (int i=0;i<holds.length();i++){
				try{
					JSONObject json = holds.getJSONObject(i);
					String teaid = json.has("teaid") ? json.optString("teaid") : "";
					String depid = json.has("dept") ? json.optString("dept") : "";
					String dept_name = ChildAdapter.getInstance(this).getDeptName(depid);
					String tea_name = ContactRepository.getInstance(this).findById(teaid).getName();
					String posid_name = ContactRepository.getInstance(this).findById(teaid).getPosId();
					JSONObject newObj = new JSONObject();
					newObj.put("dept_name", dept_name);//依據depid找到dept_name
					newObj.put("tea_posid", posid_name);//依據teaid找到posid
					newObj.put("teaid", teaid);//teaid
					newObj.put("tea_name", tea_name);//依據teaid找到tea_name
					newObj.put("dept", depid);//depid
					quickTeachers.put(String.valueOf(i+4), newObj);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			// Each label is the teacher's name underlined; an empty slot gives an empty label.
			SpannableString sp1 = new SpannableString(((JSONObject)quickTeachers.get("1")).has("tea_name") ? ((JSONObject)quickTeachers.get("1")).getString("tea_name") : "");
			sp1.setSpan(new UnderlineSpan(), 0, sp1.length(), 0); //增加文字底線
			SpannableString sp2 = new SpannableString(((JSONObject)quickTeachers.get("2")).has("tea_name") ? ((JSONObject)quickTeachers.get("2")).getString("tea_name") : "");
			sp2.setSpan(new UnderlineSpan(), 0, sp2.length(), 0);
			SpannableString sp3 = new SpannableString(((JSONObject)quickTeachers.get("3")).has("tea_name") ? ((JSONObject)quickTeachers.get("3")).getString("tea_name") : "");
			sp3.setSpan(new UnderlineSpan(), 0, sp3.length(), 0);

			SpannableString sp4 = new SpannableString(((JSONObject)quickTeachers.get("4")).has("tea_name") ? ((JSONObject)quickTeachers.get("4")).getString("tea_name") : "");
			sp4.setSpan(new UnderlineSpan(), 0, sp4.length(), 0);
			SpannableString sp5 = new SpannableString(((JSONObject)quickTeachers.get("5")).has("tea_name") ? ((JSONObject)quickTeachers.get("5")).getString("tea_name") : "");
			sp5.setSpan(new UnderlineSpan(), 0, sp5.length(), 0);
			SpannableString sp6 = new SpannableString(((JSONObject)quickTeachers.get("6")).has("tea_name") ? ((JSONObject)quickTeachers.get("6")).getString("tea_name") : "");
			sp6.setSpan(new UnderlineSpan(), 0, sp6.length(), 0);

			altQuickText1.setText(sp1);
			altQuickText2.setText(sp2);
			altQuickText3.setText(sp3);
			handleQuickText1.setText(sp4);
			handleQuickText2.setText(sp5);
			handleQuickText3.setText(sp6);
			View.OnClickListener teachClick = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Clicking a slot copies its teacher into the agent or duty-agent fields and
					// views. An empty slot has no teaid, so Integer.parseInt throws
					// NumberFormatException; the catch ignores it and nothing is written for that
					// click.
					try{
						switch (view.getId()){
							case R.id.leave_alt_quickText1:
								String dept = ((JSONObject)quickTeachers.get("1")).has("dept_name") ? ((JSONObject)quickTeachers.get("1")).getString("dept_name") : "";
								String name1 = ((JSONObject)quickTeachers.get("1")).has("tea_name") ? ((JSONObject)quickTeachers.get("1")).getString("tea_name") : "";
								String dept1 = ((JSONObject)quickTeachers.get("1")).has("dept") ? ((JSONObject)quickTeachers.get("1")).getString("dept") : "";
								formData.put("req_alt", Integer.parseInt(((JSONObject)quickTeachers.get("1")).optString("teaid"))); //代理人教號
								formData.put("alt_dept_name", dept); //代理處室名字
								formData.put("alt_posid", ((JSONObject)quickTeachers.get("1")).optString("tea_posid")); //代理職務
								formData.put("req_alt_name", name1); //代理人姓名
								formData.put("alt_dept", dept1); //代理人處室
								altDeptText.setText(dept);
								altNameText.setText(name1);
								break;
							case R.id.leave_alt_quickText2:
								String dept2 = ((JSONObject)quickTeachers.get("2")).has("dept_name") ? ((JSONObject)quickTeachers.get("2")).getString("dept_name") : "";
								String name2 = ((JSONObject)quickTeachers.get("2")).has("tea_name") ? ((JSONObject)quickTeachers.get("2")).getString("tea_name") : "";
								String dept2_1 = ((JSONObject)quickTeachers.get("2")).has("dept") ? ((JSONObject)quickTeachers.get("2")).getString("dept") : "";
								formData.put("req_alt", Integer.parseInt(((JSONObject)quickTeachers.get("2")).optString("teaid")));//代理人教號
								formData.put("alt_dept_name", dept2);//代理處室名字
								formData.put("alt_posid", ((JSONObject)quickTeachers.get("2")).optString("tea_posid"));//代理職務
								formData.put("req_alt_name", name2); //代理人姓名
								formData.put("alt_dept", dept2_1);//代理人處室
								altDeptText.setText(dept2);
								altNameText.setText(name2);
								break;
							case R.id.leave_alt_quickText3:
								String dept3 = ((JSONObject)quickTeachers.get("3")).has("dept_name") ? ((JSONObject)quickTeachers.get("3")).getString("dept_name") : "";
								String name3 = ((JSONObject)quickTeachers.get("3")).has("tea_name") ? ((JSONObject)quickTeachers.get("3")).getString("tea_name") : "";
								String dept3_1 = ((JSONObject)quickTeachers.get("3")).has("dept") ? ((JSONObject)quickTeachers.get("3")).getString("dept") : ""; //代理人處室
								formData.put("req_alt", Integer.parseInt(((JSONObject)quickTeachers.get("3")).optString("teaid")));//代理人教號
								formData.put("alt_dept_name", dept3);//代理處室名字
								formData.put("alt_posid", ((JSONObject)quickTeachers.get("3")).optString("tea_posid"));  //代理職務
								formData.put("req_alt_name", name3);//代理人姓名
								formData.put("alt_dept", dept3_1);//代理人處室
								altDeptText.setText(dept3);
								altNameText.setText(name3);
								break;
							case R.id.leave_hold_quickText1:
								String dept4 = ((JSONObject)quickTeachers.get("4")).has("dept_name") ? ((JSONObject)quickTeachers.get("4")).getString("dept_name") : "";
								String name4 = ((JSONObject)quickTeachers.get("4")).has("tea_name") ? ((JSONObject)quickTeachers.get("4")).getString("tea_name") : "";
								String dept4_1 = ((JSONObject)quickTeachers.get("4")).has("dept") ? ((JSONObject)quickTeachers.get("4")).getString("dept") : "";
								formData.put("req_hold", Integer.parseInt(((JSONObject)quickTeachers.get("4")).optString("teaid"))); //代班人教號
								formData.put("hold_dept_name", dept4);  //代班處室名字
								formData.put("hold_posid", ((JSONObject)quickTeachers.get("4")).optString("tea_posid")); //代班人
								formData.put("req_hold_name", name4); //代班人姓名
								formData.put("hold_dept", dept4_1);//代班人處室
								handleDeptText.setText(dept4);
								handleNameText.setText(name4);
								break;
							case R.id.leave_hold_quickText2:
								String dept5 = ((JSONObject)quickTeachers.get("5")).has("dept_name") ? ((JSONObject)quickTeachers.get("5")).getString("dept_name") : "";
								String name5 = ((JSONObject)quickTeachers.get("5")).has("tea_name") ? ((JSONObject)quickTeachers.get("5")).getString("tea_name") : "";
								String dept5_1 = ((JSONObject)quickTeachers.get("5")).has("dept") ? ((JSONObject)quickTeachers.get("5")).getString("dept") : "";
								formData.put("req_hold", Integer.parseInt(((JSONObject)quickTeachers.get("5")).optString("teaid"))); //代班人教號
								formData.put("hold_dept_name", dept5); //代班處室名字
								formData.put("hold_posid", ((JSONObject)quickTeachers.get("5")).optString("tea_posid")); //代班人
								formData.put("req_hold_name", name5); //代班人姓名
								formData.put("hold_dept", dept5_1); //代班人處室
								handleDeptText.setText(dept5);
								handleNameText.setText(name5);
								break;
							case R.id.leave_hold_quickText3:
								String dept6 = ((JSONObject)quickTeachers.get("6")).has("dept_name") ? ((JSONObject)quickTeachers.get("6")).getString("dept_name") : "";
								String name6 = ((JSONObject)quickTeachers.get("6")).has("tea_name") ? ((JSONObject)quickTeachers.get("6")).getString("tea_name") : "";
								String dept6_1 = ((JSONObject)quickTeachers.get("6")).has("dept") ? ((JSONObject)quickTeachers.get("6")).getString("dept") : "";
								formData.put("req_hold", Integer.parseInt(((JSONObject)quickTeachers.get("6")).optString("teaid"))); //代班人教號
								formData.put("hold_dept_name", dept6); //代班處室名字
								formData.put("hold_posid", ((JSONObject)quickTeachers.get("6")).optString("tea_posid")); //代班人
								formData.put("req_hold_name", name6); //代班人姓名
								formData.put("hold_dept", dept6_1); //代班人處室
								handleDeptText.setText(dept6);
								handleNameText.setText(name6);
								break;
						}
					} catch (JSONException | NumberFormatException e){
						e.printStackTrace();
					}
				}
			};
			altQuickText1.setOnClickListener(teachClick);
			altQuickText2.setOnClickListener(teachClick);
			altQuickText3.setOnClickListener(teachClick);
			handleQuickText1.setOnClickListener(teachClick);
			handleQuickText2.setOnClickListener(teachClick);
			handleQuickText3.setOnClickListener(teachClick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-cancelable dialog with a single confirm button, used for validation and prompt messages.
	 */
	private void showMessage(String title, String message){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.confirm, null);
		dialog.show();
	}

	/*
	 * 查詢是否有重複請假, 並顯示預計請假天數與小時數
	 * */
	protected void checkDuplicateLeave(){
		// Asks the server to split the current range into days and flag overlaps with existing
		// leave; the req_cycle_date reply then computes totals and dateInfo. Without a leave type
		// it only prompts the user. The loading dialog stays up until a reply dismisses it.
		try {
			String req_start = formData.has("req_start") ? formData.getString("req_start") : ""; //202203071320
			String req_end = formData.has("req_end") ? formData.getString("req_end") : ""; //202203081630
			String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";
			String day_type = formData.has("allday") ? formData.getString("allday") : "";
			if (reqclassify_no.equals("")){
				showMessage(getString(R.string.notice),"請選擇假別");
				return;
			}
			holidayCheckBox.setVisibility(View.VISIBLE);
			if (day_type.equals("3")) {
				lunchCheckBox.setVisibility(View.VISIBLE);//休息1小時
			} else {
				lunchCheckBox.setVisibility(View.GONE);//休息1小時
			}
			loadingDialog.setMessage(getString(R.string.leave_agent_loading_check_dul));
			loadingDialog.show();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("start_date", req_start.substring(0, 8));
			jsonObject.put("end_date", req_end.substring(0, 8));
			jsonObject.put("cycle_day_str", "");
			jsonObject.put("day_type", day_type);
			// Hours and minutes are sent only for custom ranges, taken from positions 8 to 10 and
			// 10 to 12 of the twelve-digit values.
			if("3".equals(day_type)) {
				jsonObject.put("start_hr", req_start.substring(8, 10));
				jsonObject.put("end_hr", req_end.substring(8, 10));
				jsonObject.put("start_min", req_start.substring(10, 12));
				jsonObject.put("end_min", req_end.substring(10, 12));
			}
			// Checkbox flags are sent as "1" or as an empty string.
			jsonObject.put("holiday", holidayCheckBox.isChecked() ? "1" : "");
			jsonObject.put("count_break", lunchCheckBox.isChecked() ? "1" : "");
			jsonObject.put("no", leaveStatus);
			jsonObject.put("teaid", Integer.parseInt(user.getTeacherId()));
			jsonObject.put("reqclassify_no", reqclassify_no); // 假別編號
			new LeaveAgentApi(this).getReqCycleDate(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void loadSemesterInfo(){ //學年學期
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("seyear", user.getSchoolYear());
			jsonObject.put("sesem", user.getSemester());
			jsonObject.put("teaid",	Integer.parseInt(user.getTeacherId()));
			new AccessTokenApi(this).getSemesterInfo(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Final step of the submit chain; json is the reqswitchsub reply and is stored as switch_info.
	 * It fills identity, term and checkbox fields and gives optional keys an empty default. It
	 * then sets the card flag and saves in edit mode or creates otherwise.
	 */
	protected void submitLeaveRequest(JSONArray json){
		try {
			formData.put("agency_tea", "");
			formData.put("dept", "");
			formData.put("posid", user.getPosId());
			formData.put("country", user.getCounty()); //國籍
			formData.put("date_info", dateInfo);

			// schooltype comes from the first role found for the user's role index.
			formData.put("schooltype", RoleRepository.getInstance(this).findByRoleId(user.getCaIndex()).get(0).getSchoolType());
			formData.put("seyear", user.getSchoolYear());
			formData.put("sesem", user.getSemester());
			formData.put("switch_info", json);
			formData.put("teaid", Integer.parseInt(user.getTeacherId()));
			formData.put("teaname", user.getName());

			formData.put("leavestatue", leaveStatus);//leave_statue no

			formData.put("req_holiday", holidayCheckBox.isChecked() ? "1" : ""); //是否包含假日
			formData.put("req_lunch_break", lunchCheckBox.isChecked() ? "1" : "");

			if (!formData.has("hold_dept")){
				formData.put("hold_dept", "");
			}
			if (!formData.has("hold_posid")){
				formData.put("hold_posid", "");
			}
			if (!formData.has("req_supply")){
				formData.put("req_supply", "");
			}
			// With no travel choice, there is no card: card "0" and card_list "0". Otherwise card
			// is "1" when any day in card_list is "1", as in "0,1,0".
			if (!formData.has("c14")){
				formData.put("c14", ""); //國內外旅遊
			}
			//判斷是否卡登
			if (formData.getString("c14").equals("")){
				formData.put("card", "0");
				formData.put("card_list", "0");
			} else{
				if (formData.has("card_list") && formData.getString("card_list").contains("1")){ //表示有卡登
					formData.put("card", "1");
				} else {
					formData.put("card", "0");
				}
			}
			LeaveAgentApi api = new LeaveAgentApi(this);
			if (isEditMode){
				api.saveReqleave(session.getTargetUrlBase(), formData, session.getAccessToken());
			}else{
				api.createReqleave(session.getTargetUrlBase(), formData, session.getAccessToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the leave types with their per-status limits; the reqclassify reply fills
	 * leaveTypes and unitMap.
	 */
	protected void requestLimitDays(){ //取得假別與最小單位
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("getreqlimitday", "1");
			new LeaveAgentApi(this).getReqclassify(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses only the first row of the tea_statue reply for leavestatue and year_system, with
	 * today's date as con_time. An empty array sends nothing.
	 */
	protected void requestLeaveStatusCheck(JSONArray array) throws JSONException {
		if(array.length() >= 1) {
			JSONObject json = array.getJSONObject(0);
			JSONObject jsonObject = new JSONObject();
			try {
				String con_time = DateTools.currentTimestamp(8);
				jsonObject.put("con_time", con_time);
				jsonObject.put("leavestatue", json.getString("leavestatue"));
				jsonObject.put("year_system", json.getString("year_system"));
				jsonObject.put("teaid", Integer.parseInt(user.getTeacherId()));
				new LeaveAgentApi(this).getReqleaveStatistic(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs after all uploads finish, or directly when there is nothing to upload. Its reqswitchsub
	 * reply calls submitLeaveRequest.
	 */
	protected void submitLeaveDates(){ //送出日期
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("seyear", user.getSchoolYear());
			jsonObject.put("sesem", user.getSemester());
			jsonObject.put("teaid", Integer.parseInt(user.getTeacherId()));
			jsonObject.put("date_info", dateInfo);
			new LeaveAgentApi(this).getReqswitchsub(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an empty body; the reruireAlt reply sets altEssential.
	 */
	protected void loadDeptInfo(){
		try {
			JSONObject jsonObject = new JSONObject();
			new LeaveAgentApi(this).getReruireAlt(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loading dialog and sends an empty request body to getSchoolInfo.
	 */
	protected void loadLeaveTypes(){
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			JSONObject jsonObject = new JSONObject();
			new AccessTokenApi(this).getSchoolInfo(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Requests the teacher's status together with agent and duty-agent info. The tea_statue reply
	 * sets the shift times, leaveStatus and quick-select teachers, then starts the limit and
	 * statistics requests.
	 */
	protected void requestAltAndHoldInfo() {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			JSONObject json = new JSONObject();
			json.put("atschool", "1");
			json.put("getAltAndHoldInfo", "1");//取得狀態
			json.put("teaid", Integer.parseInt(user.getTeacherId()));
			new LeaveAgentApi(this).getTeaStatue(session.getTargetUrlBase(), json, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each upload shows the loading dialog. When the network is off it closes the dialog and shows a toast, so
	 * pendingUploads stays above zero and submission never starts.
	 */
	protected void uploadFile(String path, final int index) {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			if (session.isNetworkAvailable(this)) {
				FileUploadApi uploadApi = new FileUploadApi(this);
				JSONObject extra = new JSONObject();
				extra.put("file", path);
				// The path goes both into the extra object and as its own argument, and index
				// names the file slot the reply fills.
				uploadApi.uploadFile(session.getTargetUrlBase(), extra, session.getAccessToken(), path, index);
			} else {
				loadingDialog.dismiss();
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void closePage(){finish();}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The comp-sheet result is accepted only when resultCode is positive, which excludes
		// RESULT_OK (-1) and RESULT_CANCELED (0). total_need hours split into days of 8: 19 shows
		// "2日3時".
		if (requestCode == requestCodeComp) { //補休單
			if (resultCode > 0) {
				try {
					String req_memo = data.getStringExtra("req_memo");
					int total_need = (int) data.getDoubleExtra("total_need", 0);
					formData.put("req_memo", req_memo); //補休單
					SpannableString sp = new SpannableString(String.format("已選擇補休單(%d日%d時)", total_need / 8, total_need % 8));
					sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0); //增加文字底線
					compText.setText(sp);
					compText.setTextColor(Color.parseColor("#09b7b7"));
					compImg.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if (requestCode == 9981 && resultCode == RESULT_OK) {
			//相機拍照回傳
			if (cameraFile != null) {
				// Camera return: processPhoto runs on the file before its path joins the
				// attachment list.
				uploader.processPhoto(cameraFile);
				filePaths.add(cameraFile.getAbsolutePath());
				refreshFileList();
			} else {
				new AlertDialog.Builder(this)
						.setTitle("錯誤")
						.setMessage("請重新嘗試")
						.setPositiveButton(R.string.confirm, null)
						.show();
			}
		}
	}

	/**
	 * Registers the activity in AppGlobals, sets the layout that bindViews reads, then runs setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobals.getInstance().pushActivity(this);
		setContentView(R.layout.activity_new_leave_agent_apply);
		initData();
	}

	/**
	 * Error replies dismiss the loading dialog and show the message text after its first colon, so
	 * "X:text" shows "text"; with no colon the whole message is kept. A message mentioning the
	 * whitelist is replaced by the list of allowed file extensions.
	 */
	@Override
	public void onResult(JSONObject jsonObject, String token) { //錯誤回應
		loadingDialog.dismiss();
		try {
            String str = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
			str = str.substring(str.indexOf(":") + 1);
			if(str.contains("白名單")) { str = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳"; }
			AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
			mDialog.setTitle(R.string.error);
			mDialog.setMessage(str);
			mDialog.setPositiveButton(R.string.confirm, null);
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Dispatches each successful reply by apiName; any name not listed falls into the upload
	 * branch at the end.
	 */
	@Override
	public void onResultArray(JSONArray json, String apiName, JSONObject extra) throws JSONException {
		AppLog.debug(logTag, "ApiName = " + apiName + " para = " + json + " extra = " + extra);
		switch (apiName) {
			case "reqclassify": {
				//用來取得全部假別+最小單位
				loadingDialog.dismiss();
				// Unit codes are kept only for entries that have a unit and whose statue_no
				// matches leaveStatus, so leaveStatus needs to be set by the tea_statue reply
				// before this reply is handled.
				JSONArray reqlimitdays = extra.getJSONArray("reqlimitdays");
				unitMap = new HashMap();

				for (int i = 0; i < reqlimitdays.length(); i++) { //取得不同假別對應的最小單位
					JSONObject item = reqlimitdays.getJSONObject(i);
					String no = item.has("no") ? item.getString("no") : "";//假別No
					String leaveStatue = item.has("statue_no") ? item.getString("statue_no") : ""; //leave_status no
					String unit = item.has("unit") ? item.getString("unit") : "";//最小單位
					if (item.has("unit") && this.leaveStatus.equals(leaveStatue)) {
						unitMap.put(no, unit);
					}
				}
				AppLog.debug(logTag, "假別最小單位Map:" + unitMap);
				leaveTypes = json; //全部假別
				//編輯狀況:顯示已選假別的最小單位
				if(formData.length()!=0){
					// When formData holds any key, as in edit mode or after tea_statue sets the
					// default range, the unit text is set for the chosen type. It uses the same
					// resolution order as the type dialog.
					String req_alt_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : "";//假別No
					for (int i = 0; i < leaveTypes.length(); i++) {//所有請假假別
						String unit_txt = "";//該假別的最小單位名稱
						String total_notice = "";
						JSONObject item = leaveTypes.getJSONObject(i);
						String req_alt = item.has("no") ? item.getString("no") : "";
						String classify_name = item.has("name") ? item.getString("name") : "";
						String type = item.has("unit") ? item.getString("unit") : "";

						if (req_alt.equals("17")){ type = cpsUnit; } //補休
						else if (unitMap.containsKey(req_alt)){ type = (String) unitMap.get(req_alt); }
						if("1".equals(type)) {//1:小時
							unit_txt = "小時";
							total_notice = "(不足1小時，以1小時計算)";
						} else if("2".equals(type)){//2:半天
							unit_txt = "半天";
							total_notice = "(不足半天，以半天計算)";
						} else if("3".equals(type)){//3:天
							unit_txt = "天";
							total_notice = "(不足1天，以1天計算)";
						}
						//設定假別與最小單位
						if(req_alt_no.equals(req_alt)){
							unitText.setText(String.format("最小單位：%s", unit_txt));
							remindText.setText(total_notice);//不足1小時, 不足半天, 不足1天
						}
					}
				}
				break;
			}
			case "schposition":
				loadingDialog.dismiss();
				//職務代理準備
				this.deptList = json;
				break;
			case "reqleave_statistic":
				// A later row with the same no replaces the earlier one.
				for (int i = 0; i < json.length(); i++) { //取得假別應用時間統計
					JSONObject item = json.optJSONObject(i);
					String no = item.optString("no");
					statistics.put(no, item);
					AppLog.debug(logTag, "no = " + no + ", object = " + item);
				}
				break;
			case "reqleave": {
				loadingDialog.dismiss();
				// A value of 1 or more means success: toast by catagory, RESULT_OK, then close. A
				// value of 0 shows the server's error_messages. Other values only dismiss the
				// loading dialog.
				int value = json.getJSONObject(0).getInt("value");
				int catagory = formData.getInt("catagory");
				if (value >= 1) {
					if (catagory == 1) {
						Toast.makeText(this, R.string.leave_agent_leave_save_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
					}
					setResult(RESULT_OK);
					closePage();
					return;
				}
				if (value == 0) {
					String errorMessage = extra.has("error_messages") ? extra.getString("error_messages") : getString(R.string.unkoown_error);
					new AlertDialog.Builder(this)
							.setTitle(R.string.error)
							.setMessage(errorMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, null)
							.show();
					return;
				}
				break;
			}
			case "tea_statue": {
				// An empty reply leaves the shift times unset and skips the follow-up requests.
				if (json.length() == 0) break;
				JSONObject item = json.getJSONObject(0);
				amAttachHour = item.has("am_attatch_hr") ? item.optString("am_attatch_hr") : "";
				amAttachMin = item.has("am_attatch_min") ? item.optString("am_attatch_min") : "";
				amDetachHour = item.has("am_detatch_hr") ? item.optString("am_detatch_hr") : "";
				amDetachMin = item.has("am_detatch_min") ? item.optString("am_detatch_min") : "";
				pmAttachHour = item.has("pm_attatch_hr") ? item.optString("pm_attatch_hr") : "";
				pmAttachMin = item.has("pm_attatch_min") ? item.optString("pm_attatch_min") : "";
				pmDetachHour = item.has("pm_detatch_hr") ? item.optString("pm_detatch_hr") : "";
				pmDetachMin = item.has("pm_detatch_min") ? item.optString("pm_detatch_min") : "";
				cpsUnit = item.has("cps_unit") ? item.optString("cps_unit") : "";
				leaveStatus = item.has("leavestatue") ? item.optString("leavestatue") : ""; //用來區分假別對應的最小單位
				String stName = item.has("name") ? item.optString("name") : "";
				lblLeaveDate.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)", stName, amAttachHour, amAttachMin, amDetachHour, amDetachMin, pmAttachHour, pmAttachMin, pmDetachHour, pmDetachMin));

				requestLimitDays();//取得假別的最小單位
				requestLeaveStatusCheck(json);//取得全部假別的累積請假資訊
				// A new form, with formData still empty, defaults to today, full day, from morning
				// start to afternoon end.
				if (formData.length() == 0){
					leaveDateStartText.setText(DateTools.formatDate(DateTools.currentTimestamp(8), "YYY-MM-dd(E)"));
					try {
						formData.put("req_start", DateTools.currentTimestamp(8).concat(amAttachHour).concat(amAttachMin));
						formData.put("req_end",  DateTools.currentTimestamp(8).concat(pmDetachHour).concat(pmDetachMin) );
						formData.put("allday", "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				loadTeacherQuick(extra);//設定快選代理人
				break;
			}
			case "req_cycle_date": { //查詢申請時間後檢查是否重複請假
				loadingDialog.dismiss();
				// An empty reply leaves totalHours and dateInfo as they were.
				if (json.length() == 0) break;
				totalHours = 0;
				String overlap_date = "";
				// Each row is one day, and days count as 8 hours: rows of 1 day 0 hours and 0 days
				// 4 hours give 12, shown as "1日 4小時". totalHours is updated even when some day
				// overlaps.
				for (int i=0;i<json.length();i++){//一天1筆資料
					JSONObject item = json.getJSONObject(i);
					String can_leave = item.has("can_leave") ? item.getString("can_leave") : ""; // true:可請假/false:重複
					String overDate = item.has("date") ? item.getString("date") : ""; // 日期/20211105
					int total_days = item.has("total_days") ? item.getInt("total_days") : 0; //日
					int total_hours = item.has("total_hours") ? item.getInt("total_hours") : 0; //小時
					totalHours = totalHours + (total_days*8) + total_hours;
					// Overlapping days are listed together, joined by "、".
					if (can_leave.equals("false")) {
						if (overlap_date.equals("")){
							overlap_date = overlap_date.concat(DateTools.formatDate(overDate,"YYY-MM-dd(E)"));
						}else{
							overlap_date = overlap_date.concat("、").concat(DateTools.formatDate(overDate, "YYY-MM-dd(E)"));
						}
					}
				}
				// Only a range with no overlap updates dateInfo and the total text. An overlap
				// keeps the previous dateInfo and lists the clashing dates.
				if (overlap_date.equals("")){ //沒有重複請假
					JSONArray dateArray = new JSONArray();
					JSONObject dateobj = new JSONObject();

					String req_start = formData.has("req_start") ? formData.getString("req_start") : ""; //格式 202008062012
					String req_end = formData.has("req_end") ? formData.getString("req_end") : "" ; //格式 202008062012
					String allday = formData.has("allday") ? formData.getString("allday") : "";
					String reqclassify_no = formData.has("reqclassify_no") ? formData.getString("reqclassify_no") : ""; //假別
					String c14 = formData.has("c14") ? formData.getString("c14") : "";

					dateobj.put("total_day", totalHours/8);
					dateobj.put("total_hour", totalHours%8);
					dateobj.put("day_type", allday); //時間型態
					dateobj.put("start_date", req_start.substring(0,8));
					dateobj.put("end_date", req_end.substring(0, 8));
					if("3".equals(allday)) { //時間
						dateobj.put("start_hour", req_start.substring(8,10));
						dateobj.put("end_hour", req_end.substring(8,10));
						dateobj.put("start_min", req_start.substring(10,12));
						dateobj.put("end_min", req_end.substring(10,12));
					}
					dateArray.put(dateobj);
					dateInfo = dateArray;
					totalText.setText(String.format("%d日 %d小時", totalHours / 8, totalHours % 8));

					// For type 17, any chosen comp sheet is cleared and the link reset, so a sheet
					// must be picked again for the new range.
					if(reqclassify_no.equals("17")){
						try {
							formData.put("req_memo",""); //補休
						} catch (JSONException e) {
							e.printStackTrace();
						}
						compLinear.setVisibility(View.VISIBLE);
						memoLinear.setVisibility(View.GONE);
						SpannableString sp = new SpannableString("選擇補休單");
						sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
						compText.setText(sp);
						compText.setTextColor(Color.parseColor("#1c70b7"));
						compImg.setVisibility(View.GONE);
					} else if (reqclassify_no.equals("1") && c14.equals("1")){
						// The stored list is kept while it still has one entry per day of the range.
						updateCardList(formData.optString("card_list").split(",").length != DateTools.daysBetween(req_start.substring(0, 8), req_end.substring(0, 8)) + 1);//依據請假日期顯示卡登清單
					}
				}else{
					AlertDialog.Builder choice = new AlertDialog.Builder(this);
					choice.setTitle("提示");
					choice.setMessage(overlap_date + "重複請假");
					choice.setPositiveButton( "確定" , null);
					AlertDialog dialog = choice.create();
					dialog.show();
					return;
				}
				break;
			}
			// The switch-info reply continues the submit chain into submitLeaveRequest.
			case "reqswitchsub":
				submitLeaveRequest(json);
				break;
			case "teainfo": {
				// A missing first row reads as an empty object, giving leaveDayTotal 0.
				JSONObject teaInfoObj = json.optJSONObject(0) == null ? new JSONObject() : json.optJSONObject(0);
				this.leaveDayTotal = teaInfoObj.optInt("leaveday_total");
				break;
			}
			case "reruireAlt":
				// Whether an agent is required comes from is_req_alt_essential in the first row.
				this.altEssential = json.optJSONObject(0).optBoolean("is_req_alt_essential");//設定代理人是否為必填
				break;
			default: { //file upload
				// Upload replies are named "uploadData_<slot>"; the slot number after the
				// underscore picks formData key file<slot>.
				final String[] split = apiName.split("_");
				final String sIndex = split[1];
				if (split[0].equals("uploadData")) {//上傳成功
					pendingUploads--;
					//儲存伺服器上的路徑
					if (json.length() > 0) {
						JSONObject obj = json.getJSONObject(0);
						if (!obj.isNull("file_list")) {
							JSONArray file_list = obj.getJSONArray("file_list");
							if (file_list.length() > 0) {
								JSONObject file_info = file_list.getJSONObject(0);
								if (!file_info.isNull("filefullpath")) {
									String filefullpath = file_info.getString("filefullpath");
									// Keeps the path from "/central" onward, so
									// ".../x/central/webapi/a.pdf" becomes
									// "/central/webapi/a.pdf", which the confirm handler later
									// treats as already uploaded.
									String central_path = filefullpath.substring(filefullpath.indexOf("/central"));
									formData.put("file" + sIndex, central_path);//取代原本的路徑
								}
							}
						}
					}
					// The last finished upload continues the submit chain.
					if(pendingUploads == 0) {
						submitLeaveDates();//全部附件上傳完成
					}
				}
				break;
			}
		}
	}
	/**
	 * One toggle cell per day of the travel range, backed by the array split from card_list.
	 */
	public class CardAdapter extends RecyclerView.Adapter{
		private final LayoutInflater inflater;
		private final String[] cards;
		public CardAdapter (Context context, String[] cards){
			inflater = LayoutInflater.from(context);
			this.cards = cards;
		}
		@Override
		public int getItemCount() {
			return cards.length;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final CardHolder cardHolder = (CardHolder)holder;
			// Each cell's label is req_start plus position days, formatted as a date; "1" cells
			// are highlighted with the check image.
			String req_start = formData.has("req_start") ? formData.optString("req_start") : "";
			if (cards[position].equals("1")){
				cardHolder.layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
				cardHolder.image.setVisibility(View.VISIBLE);
				cardHolder.text.setTextColor(Color.parseColor("#ffffff"));
			}else{
				cardHolder.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
				cardHolder.image.setVisibility(View.GONE);
				cardHolder.text.setTextColor(Color.parseColor("#a8a8a8"));
			}
			cardHolder.text.setText(DateTools.formatDate(DateTools.addDays(req_start, position),"YYY-MM-dd(E)"));
			cardHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the cell between "1" and "0", restyles it, and rejoins the array
					// into card_list: ["0","1","0"] becomes "0,1,0".
					if (cards[position].equals("1")){
						cards[position] = "0";
						cardHolder.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
						cardHolder.image.setVisibility(View.GONE);
						cardHolder.text.setTextColor(Color.parseColor("#a8a8a8"));
					}else{
						cards[position] = "1";
						cardHolder.layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
						cardHolder.image.setVisibility(View.VISIBLE);
						cardHolder.text.setTextColor(Color.parseColor("#ffffff"));
					}
					//更新卡登清單
					String card_list = "";
					for (int i=0;i<cards.length;i++){
						if (card_list.equals("")){
							card_list = card_list.concat(cards[i]);
						}else {
							card_list = card_list.concat(",").concat(cards[i]);
						}
					}
					try {
						formData.put("card_list", card_list);
						AppLog.debug(logTag, "card_list = " + card_list);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_list, parent, false);
			return new CardHolder(view);
		}
		class CardHolder extends RecyclerView.ViewHolder{
			LinearLayout layout;
			AlleTextView text;
			ImageView image;

			CardHolder(View itemView1) {
				super(itemView1);
				layout = itemView1.findViewById(R.id.layout);
				text = itemView1.findViewById(com.youth.banner.R.id.text);
				image = itemView1.findViewById(R.id.image);
			}
		}

	}


	/*上傳的附件清單*/
	public class FileAdapter extends RecyclerView.Adapter{
		/**
		 * Lists the shared filePaths list by file name, each with a delete link.
		 */
		private final LayoutInflater inflater;
		private final List files;
		public FileAdapter (Context context, List files){
			inflater = LayoutInflater.from(context);
			this.files = files;
		}
		@Override
		public int getItemCount() {
			return files.size();
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final FileHolder cardHolder = (FileHolder)holder;
			final String fullName = (String) files.get(position);
			// The file name is the text after the last slash: "/a/b/c.pdf" shows "c.pdf", and a
			// name without a slash is shown whole.
			final String fileName = fullName.substring(fullName.lastIndexOf("/")+1); //取得file name
			SpannableString sp = new SpannableString(fileName);
			sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
			cardHolder.fileName.setText(sp);
			cardHolder.deleteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder delDialog = new AlertDialog.Builder(LeaveAgentApply.this);
					delDialog.setTitle("確定刪除附檔?");
					delDialog.setMessage(fileName);
					delDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the entry from the shared filePaths list, so the attachment
							// is also left out of the next submit.
							files.remove(position);
							refresh();
						}
					});
					delDialog.setNegativeButton("取消", null);
					AlertDialog dialog = delDialog.create();
					dialog.show();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_list2, parent, false);
			return new FileHolder(view);
		}
		class FileHolder extends RecyclerView.ViewHolder{
			LinearLayout layout;
			AlleTextView fileName;
			AlleTextView deleteText;

			FileHolder(View itemView1) {
				super(itemView1);
				layout = itemView1.findViewById(R.id.layout);
				fileName = itemView1.findViewById(R.id.file_name);
				deleteText = itemView1.findViewById(R.id.delete);
			}
		}
	}

}
