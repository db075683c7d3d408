/*
 * Collects a new regular visitor or volunteer record into the shared formData JSON and submits it
 * through GuardApi. The intent's "type" extra chooses the kind: "sol" for a visitor, "vol" for a
 * volunteer. Card keys reach bindCard three ways: the NFC reader fragment through onCardRead, a
 * hardware scanner typing into dispatchKeyEvent, and the QR scanner activity returning to
 * onActivityResult. Submission is a chain of callbacks. submitForm validates and asks for
 * confirmation, then an optional card status check and photo upload follow, and each result in
 * onResultArray starts the next step until insertSol closes the screen. The sound pool exists only
 * between onResume and onPause, so card feedback relies on that lifecycle.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import androidx.activity.result.contract.ActivityResultContracts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.core2.AccountManager;
import app.core2.SemesterStore;
import api.GuardApi;
import api.FileUploadApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.download.FileUtil;
import app.listener.UploadResultListener;
import app.permission2.PermissionUtil;

import base.BaseActivity;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import callback.ResultListener;

import user.SemesterTerm;
import user.UserInfo;


/**
 * 新增常客或志工
 */

public class GuardManageAdd extends BaseActivity implements UploadResultListener, ResultListener {

	private LinearLayout groupLayout;

	private AlleTextView titleText;
	private EditText nameInput, idnoInput, phoneInput, mobileInput, mailInput, cardInput;
	private ImageView photoImage, deletePhotoImage, maleImage, femaleImage, idnoImage;
	private LinearLayout maleLayout, femaleLayout, addPicLayout, cardLayout, sendLayout ;
	private RelativeLayout photoLayout;
	private AlleTextView maleText, femaleText, cardText, addByText, dateText, groupText, sdateText, edateText, birthdayText;
	AlleTextView groupAddText;
	private TagFlowLayout groupTagLayout;

	private CardView nfcCard;
	private FileUtil photoPicker;
	private PermissionChecker uploader;

	private UserInfo userInfo;
	/**
	 * Holds "1" after the male option is tapped and "0" after the female one; empty means nothing
	 * chosen, which submitForm rejects.
	 */
	private String formType, sex = "";
	/**
	 * Integer ids of the groups checked in the group dialog, in groupArray order; submitForm joins
	 * them into the "group" field for volunteers only.
	 */
	private List groupIds = new ArrayList();
	/**
	 * Group choices parsed from the "solsrgp" intent extra; each entry's "group" text is shown in
	 * the dialog and its "id" is what gets submitted.
	 */
	private JSONArray groupArray;
	/**
	 * Recreated in every onResume and released in every onPause, so cardSoundId only refers to a
	 * sample in the pool that currently exists.
	 */
	private SoundPool soundPool;
	private ProgressDialog progressDialog;
	private int cardSoundId;
	/**
	 * Set when a QR card result arrives; the load listener built in onResume plays the card sound
	 * once the sample has loaded, then clears the flag.
	 */
	private boolean pendingCardSound = false;

	/**
	 * Simple class name used as the log tag, e.g. "a.b.GuardManageAdd" gives "GuardManageAdd".
	 */
	private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

	/**
	 * Accumulates everything sent to the server: dates and the card key are put as they are
	 * chosen, typed fields only in submitForm, and the picture path after an upload.
	 */
	private final JSONObject formData= new JSONObject();
	/**
	 * File created by the camera option, read back when the result with request code 9981 arrives.
	 */
	private File photoFile = null;
	/**
	 * Path of the attached photo; empty means no photo, so the submit chain skips the upload and
	 * goes straight to submitInsert.
	 */
	private String photoPath = "";

	private AppGlobals appConfig;

	private LinearLayout birthdayLayout, rootLayout, sdateLayout, edateLayout;
	private LayoutInflater inflater;

	/**
	 * Characters typed by a hardware scanner while no text field has focus; dispatchKeyEvent binds
	 * and empties it on Enter.
	 */
	private String barcodeBuffer = "";
	ActivityResultLauncher photoPickerLauncher;

	/**
	 * Registration happens at construction because registerForActivityResult has to be called
	 * before the activity is created; the picked Uri, or null on cancel, goes to
	 * handlePickedPhoto.
	 */
	public GuardManageAdd() {
		photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
				uri -> handlePickedPhoto(uri));
	}

	/**
	 * These package-level accessors let CardScanFeedback read the current sound pool and sample
	 * id, and bind a code, without opening the private fields.
	 */
	static SoundPool getSoundPool(GuardManageAdd activity) {
		return activity.soundPool;
	}

	static int getCardSoundId(GuardManageAdd activity) {
		return activity.cardSoundId;
	}

	static void bindScannedCard(GuardManageAdd activity, String code) {
		activity.bindCard(code);
	}

	/**
	 * Loads the card reader fragment only when the device has an NFC adapter and it is switched
	 * on; otherwise only the QR and hardware scanner paths can bind a card. Any exception is
	 * printed and the screen carries on without NFC.
	 */
	private void setupNfc() {
		try {
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if( nfcAdapter != null && nfcAdapter.isEnabled() ) {
				FrameLayout layout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.NFCfragment);
				loadNfcFragment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a notice dialog, so one
	 * problem is reported per tap. Name, ID number, a birthday picked in the date dialog, a valid
	 * date range and a sex are required. Values go into formData as checks pass, with the typed
	 * fields last, before a confirmation dialog picks the next step.
	 */
	private void submitForm() throws JSONException {
		String name = nameInput.getText().toString();
		String idno = idnoInput.getText().toString();
		String phone = phoneInput.getText().toString();
		String mobile = mobileInput.getText().toString();
		String email = mailInput.getText().toString();
		String rfid = cardInput.getText().toString();

		/* 檢查輸入項目 */
		if (name.equals("")) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請輸入姓名");
			return;
		}
		if (idno.equals("")) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請輸入身分證字號");
			return;
		}
		if (! formData.has("birthday")) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請輸入生日");
			return;
		}
		// A negative day count means the end date is earlier than the start; bindViews seeds both
		// dates, so this compares real values even if the pickers were never opened.
		if (DateTools.daysBetween(formData.optString("sdate"), formData.optString("edate")) < 0) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "出入效期設定錯誤");
			return;
		}
		// An empty mobile number is allowed; otherwise it must have exactly 10 characters, so 9
		// digits are rejected.
		if (mobile.length() != 0 && mobile.length() != 10) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請輸入完整手機號碼");
			return;
		}
		// The empty case was already rejected above, so in practice the ID number must be exactly
		// 10 characters.
		if (idno.length() != 0 && idno.length() != 10) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請輸入完整身分證字號");
			return;
		}
		// The card text box is sent as rfid_keyout only together with a bound card; without
		// rfid_key16 its content is ignored.
		if (formData.has("rfid_key16") && ! rfid.equals("")) {
			formData.put("rfid_keyout", rfid);
		}
		if (StringUtil.isBlank(sex)) {
			showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), "請選擇性別");
			return;
		} else {
			formData.put("sex", sex);
		}

		// Group ids are joined with commas, e.g. ids 3 and 7 give "3,7"; with no group chosen an
		// empty string is sent.
		if (formType.equals("vol")) {
			String groupBuffer = "";
			for (int i = 0; i < groupIds.size(); i ++) {
				Integer code = (Integer) groupIds.get(i);
				if (groupBuffer.equals(""))
					groupBuffer = String.valueOf(code);
				else
					groupBuffer = groupBuffer.concat("," + code);
			}
			formData.put("group", groupBuffer);
		}

		// The school year and term are looked up from the start date, so changing sdate can move
		// the record into another term.
		SemesterTerm semesterTerm = SemesterStore.getInstance(this).findByDate(formData.optString("sdate"));
		formData.put("seyear", semesterTerm.getSeyear());
		formData.put("sesem", semesterTerm.getSesem());

		formData.put("name", name);
		formData.put("idno", idno);
		formData.put("phone", phone);
		formData.put("mobile", mobile);
		formData.put("mail", email);

		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice);
		confirmDialog.setMessage("確定新增？");
		confirmDialog.setCancelable(false);
		confirmDialog.setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a bound card the server's card status is checked first and onResultArray
				// continues the chain; otherwise the photo is uploaded if one is attached, else
				// the record is inserted directly.
				if (formData.has("rfid_key16")) {
					checkRfidStatus(formData.optString("name"), formData.optString("rfid_key16"));
				} else	{
					if (photoPath.equals("")) {
						submitInsert();
					} else {
						uploadPhoto(photoPath);
					}
				}
			}
		});
		confirmDialog.setNegativeButton("取消", null);
		confirmDialog.show();
	}

	/**
	 * formType falls back to empty when the extra is missing. A failure to parse the group list is
	 * printed and leaves groupArray unset.
	 */
	private void readIntentExtras() {
		try {
			Intent intent = getIntent();
			formType = intent.hasExtra("type") ? intent.getStringExtra("type") : "";

			groupArray = new JSONArray(intent.getStringExtra("solsrgp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the key as rfid_key16, replacing any earlier card, and shows the bound message;
	 * submitForm then requires a card status check because this key is present.
	 */
	private void bindCard(String code) {
		try {
			formData.put("rfid_key16", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cardText.setText("已成功綁定數位證");
		cardLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Order matters: readIntentExtras must run before bindViews and setupToolbar, which branch on
	 * formType, and bindViews must run before setClickListeners, which attaches to the views it
	 * finds.
	 */
	private void initComponents() {
		appConfig = AppGlobals.getInstance();
		userInfo = AccountManager.getInstance(this).getCurrentUser();
		inflater = LayoutInflater.from(this);
		photoPicker = new FileUtil(this);
		uploader = new PermissionChecker(this);
		progressDialog = new ProgressDialog(this);

		readIntentExtras();
		bindViews();
		setupToolbar();
		setClickListeners();
		setupNfc();
	}

	/**
	 * A null Uri means the picker was closed without a choice, and nothing changes. The Uri is
	 * resolved to a file path, and a file that cannot be found is reported instead of being
	 * attached.
	 */
	private void handlePickedPhoto(Uri uri) {
		if (uri != null) {
			AppLog.debug("PhotoPicker", "Selected URI: " + uri);
			// 處理檔案……
			String picPath = FileUtil.getPath(this, uri);
			File file = new File(picPath);

			if (file.exists()) {
				AppLog.debug(tag, "file exist!");
				photoPath = picPath;
				showPhoto(picPath);
			} else {
				showMessage("錯誤", "找不到檔案");
			}
		} else {
			AppLog.debug("PhotoPicker", "No media selected");
		}
	}

	private void onBackClick(View view) {
		goBack();
	}


	/**
	 * One listener serves every tappable view and switches on the view id. Taps are ignored while
	 * the progress dialog shows, which keeps a second submission from starting during a request.
	 */
	private void setClickListeners() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (! progressDialog.isShowing()) {
					switch (view.getId()) {
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_male:
							// Both options are restyled only when the choice changes; the chosen
							// one gets the filled background and white icon.
							if(! sex.equals("1")){
								sex = "1";
								maleLayout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_green_stroke4);
								maleImage.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_male_white);
								maleText.setTextColor(Color.WHITE);
								femaleLayout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_green_stroke3);
								femaleImage.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_female_green);
								femaleText.setTextColor(Color.parseColor("#377b93"));
							}
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_female:
							if(! sex.equals("0")){
								sex = "0";
								maleLayout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_green_stroke3);
								maleImage.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_male_green);
								maleText.setTextColor(Color.parseColor("#377b93"));
								femaleLayout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_green_stroke4);
								femaleImage.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_female_white);
								femaleText.setTextColor(Color.WHITE);
							}
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_add_pic:
							showPhotoSourceDialog();
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.photoImg:
							new ImagePreviewDialog(GuardManageAdd.this, photoPath).show();
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.delete_photoImg:
							AlertDialog.Builder confirmDialog = new AlertDialog.Builder(GuardManageAdd.this);
							confirmDialog.setTitle("確定刪除附檔?");
							confirmDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing photoPath is enough to drop the photo from
									// submission, because the chain only uploads when the path is
									// non-empty.
									photoPath = "";
									photoLayout.setVisibility(View.GONE);
									addPicLayout.setVisibility(View.VISIBLE);
								}
							});
							confirmDialog.setNegativeButton("取消", null);
							confirmDialog.create().show();
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.card_nfc:
							// When the permission helper returns true the tap ends here, and the
							// user has to tap again to open the scanner. Request code 100 routes
							// the scanned value to bindCard.
							if (PermissionUtil.requestPermissionsIfNeeded(GuardManageAdd.this, null, new String[] { Manifest.permission.CAMERA },null)){
								return;
							}
							Intent intent = new Intent();
							intent.setClass(GuardManageAdd.this, QRCodeScannerView.class);
							intent.putExtra("requestCode",100);
							startActivityForResult(intent, 100);
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.group_addText:
							showGroupDialog();
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.birLinear:
							showDatePicker("birthday");
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.sdateLinear:
							showDatePicker("sdate");
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.edateLinear:
							showDatePicker("edate");
							break;
						case tw.com.gartavan.app.scss12.yunlinschapp.R.id.sendLinear:
                            try {
                                submitForm();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
							break;
                        case tw.com.gartavan.app.scss12.yunlinschapp.R.id.idnoImg:
                            // Same flow with request code 200, whose result fills the ID number
                            // field instead of binding a card.
                            if (PermissionUtil.requestPermissionsIfNeeded(GuardManageAdd.this, null, new String[] { Manifest.permission.CAMERA },null)){
                                return;
                            }
                            Intent intent1 = new Intent();
                            intent1.setClass(GuardManageAdd.this, QRCodeScannerView.class);
                            intent1.putExtra("requestCode",200);
                            startActivityForResult(intent1, 200);
                            break;
					}
				}
			}};

		birthdayLayout.setOnClickListener(onClickListener);
		sdateLayout.setOnClickListener(onClickListener);
		edateLayout.setOnClickListener(onClickListener);
		nfcCard.setOnClickListener(onClickListener);

		addPicLayout.setOnClickListener(onClickListener);
		photoImage.setOnClickListener(onClickListener);
		deletePhotoImage.setOnClickListener(onClickListener);
		sendLayout.setOnClickListener(onClickListener);
		groupAddText.setOnClickListener(onClickListener);
		idnoImage.setOnClickListener(onClickListener);

		maleLayout.setOnClickListener(onClickListener);
		femaleLayout.setOnClickListener(onClickListener);
	}

	/**
	 * Opens the picker on today's date, read from an 8-character timestamp as year, month and day.
	 * Month is reduced by one because DatePickerDialog counts months from zero. The chosen date is
	 * stored under the target key in yyyyMMdd form and shown in the matching text view.
	 */
	private void showDatePicker(final String target) {
		String date = DateTools.currentTimestamp(8);
		int y = Integer.parseInt(date.substring(0, 4));
		int m = Integer.parseInt(date.substring(4, 6)) - 1;
		int d = Integer.parseInt(date.substring(6, 8));

		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				String y = String.valueOf(year);
				String m = String.valueOf(month + 1);
				String d = String.valueOf(day);
				// Month and day are zero-padded to two digits, e.g. month index 2 and day 5 become
				// "03" and "05".
				String date = String.format("%s%s%s", y, m.length() < 2 ? "0" + m : m, d.length() < 2 ? "0" + d : d);
				try {
					formData.put(target, date);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				switch (target) {
					case "birthday":
						birthdayText.setText(DateTools.formatDate(date, "YYY/MM/dd"));
						break;
					case "sdate":
						sdateText.setText(DateTools.formatDate(date, "YYY/MM/dd"));
						break;
					case "edate":
						edateText.setText(DateTools.formatDate(date, "YYY/MM/dd"));
						break;
				}
			}
		}, y, m, d);
		dialog.show();
	}

    /**
     * Puts a new CardReaderFragment bound to this activity into the NFC container, replacing any
     * earlier one; its reads arrive in onCardRead. commitAllowingStateLoss lets the transaction
     * run even after state was saved.
     */
    private void loadNfcFragment() {
        try {
            if (NfcAdapter.getDefaultAdapter(this).isEnabled()){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.NFCfragment, new CardReaderFragment(this));
				transaction.commitAllowingStateLoss();
            }
        } catch ( Exception e){
        	e.printStackTrace();
        }
    }

	/**
	 * Titles follow formType, and any value other than "sol" or "vol" leaves both titles blank.
	 * The bar is added when the container is empty and replaced when a fragment is already there,
	 * so running this again never stacks two bars.
	 */
	private void setupToolbar() {
		NavigationBar navBar = NavigationBar.newInstance();
		navBar.setLeftView(NavigationBar.createButton(this, tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left, null, null, -1,  view -> onBackClick(view)));
		String title = "";
		if (formType.equals("sol")) {
			titleText.setText("請填寫常客資料");
			title = "新增常客";
		} else if (formType.equals("vol")) {
			titleText.setText("請填寫志工資料");
			title = "新增志工";
		}
		navBar.setTitle(title);

		/* 加入 fragment*/
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (fragmentManager.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout) == null) {
			fragmentTransaction.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navBar);
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			fragmentTransaction.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navBar);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * The camera choice keeps the returned file in photoFile for onActivityResult; the gallery
	 * choice goes through photoPickerLauncher to handlePickedPhoto.
	 */
	private void showPhotoSourceDialog() {
		new AlertDialog.Builder(this)
				.setTitle("請選擇照片來源")
				.setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
							case 0: // 相機
								photoFile = uploader.takePhoto();
								break;
							case 1: // 圖片庫
								photoPicker.pickImage(photoPickerLauncher);
								break;
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void showMessage(final String title, String message) {
		AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
		messageDialog.setTitle(title);
		messageDialog.setMessage(message);
		messageDialog.setCancelable(false);
		messageDialog.setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, null);
		messageDialog.show();
	}

	/**
	 * The thumbnail is capped at one fifth of the screen in each direction before Glide loads the
	 * file. The add button is hidden while a photo is shown and comes back when it is deleted.
	 */
	private void showPhoto(String picPath) {
		AppLog.debug(tag, "file_path = " + photoPath);
		photoLayout.setVisibility(View.VISIBLE);
		addPicLayout.setVisibility(View.GONE);
		photoImage.setMaxWidth(appConfig.getScreenWidth() / 5);
		photoImage.setMaxHeight(appConfig.getScreenHeight() / 5);

		File file = new File(picPath);
		if (file.exists()) {
			Glide.with(this).load(file.getAbsolutePath()).into(photoImage);
		}
	}

	/**
	 * Error path for API calls: the progress dialog is closed first so the screen accepts taps
	 * again, then the server message is shown in an error dialog.
	 */
	@Override
	public void onResult(JSONObject jsonObject, String apiName) {
		try {
			progressDialog.dismiss();

			String message = jsonObject.has("message") ?
					jsonObject.getString("message") : getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.unkoown_error);
			// Drops everything up to the first colon, e.g. "abc:def" shows "def"; without a colon
			// indexOf gives -1, so the whole message stays.
			message = message.substring(message.indexOf(":") + 1);

			new AlertDialog.Builder(this)
					.setTitle(tw.com.gartavan.app.scss12.yunlinschapp.R.string.error)
					.setMessage(message)
					.setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCardRead(String code) {
		// Each NFC read starts a new thread running RfidScanTask with this activity and the code.
		new Thread(new RfidScanTask(this, code)).start();
	}

	/**
	 * 顯示群組選項
	 */
	private void showGroupDialog() {
		// Only the confirm button replaces groupIds, so cancelling keeps the earlier selection.
		// Every checkbox starts unchecked.
		final String[] items = new String[groupArray.length()];
		final boolean[] checkedItems = new boolean[groupArray.length()];
		for (int i = 0; i < groupArray.length(); i ++) {
			JSONObject groupItem = groupArray.optJSONObject(i);
			items[i] = groupItem.has("group") ? groupItem.optString("group") : "";
			checkedItems[i] = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選擇組別");
		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});

		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// groupIds is rebuilt from scratch in groupArray order. For example, checking the
				// first and third entries keeps their two ids and shows their labels joined by
				// "、". With nothing checked the label view is hidden.
				groupIds = new ArrayList();
				String labels = "";
				for (int i = 0; i < groupArray.length(); i ++) {
					if (checkedItems[i]) {
						int id = groupArray.optJSONObject(i).optInt("id");
						groupIds.add(id);
						if(labels.equals("")) {
							labels = items[i];
						} else {
							labels = labels.concat("、" + items[i]);
						}
					}
				}
				if (labels.equals("")) {
					groupText.setVisibility(View.GONE);
				} else {
					groupText.setText(labels);
					groupText.setVisibility(View.VISIBLE);
				}
			}
		});

		builder.setNegativeButton("取消", null);
		builder.show();
	}

	// API 回傳的結果
	@Override
	public void onResultArray(JSONArray result_array, String tagCode, JSONObject extra_para) throws JSONException {
		AppLog.debug(tag, "ApiName = " + tagCode + " para = " + result_array + " extra = " + extra_para);
		switch (tagCode) {
			case "getRfidStatus":
				progressDialog.dismiss();

				// Only the first element's "value" is read.
				String value = result_array.getJSONObject(0).optString("value");
				String msg = extra_para.has("msg") ? extra_para.optString("msg") : "";

				// A status of "0" asks the user to confirm with the server's message before
				// continuing, and cancelling stops the submission; any other value continues
				// without asking.
				if (value.equals("0")) {
					AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
					confirmDialog.setTitle("提示");
					confirmDialog.setMessage(msg);
					confirmDialog.setCancelable(false);
					confirmDialog.setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (photoPath.equals("")) {
								submitInsert();
							} else {
								uploadPhoto(photoPath);
							}
						}
					});
					confirmDialog.setNegativeButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.cancel, null);
					confirmDialog.show();
				} else {
					if (photoPath.equals("")) {
						submitInsert();
					} else {
						uploadPhoto(photoPath);
					}
				}
				break;
			// The insert runs even when the response holds no file path; the record is then sent
			// without a picture field.
			case "upload":
				if (result_array.length() > 0) {
					JSONObject jsonObject = result_array.getJSONObject(0);
					if (! jsonObject.isNull("file_list")) {
						JSONArray fileArray = jsonObject.getJSONArray("file_list");
						if (fileArray.length() > 0) {
							JSONObject fileObject = fileArray.getJSONObject(0);
							if (! fileObject.isNull("filefullpath")) {
								String filefullpath = fileObject.getString("filefullpath");
								// Keeps the path from "/central" on, e.g. "x/central/a.jpg"
								// becomes "/central/a.jpg".
								filefullpath = filefullpath.substring(filefullpath.indexOf("/central"));
								formData.put("picture", filefullpath);
							}
						}
					}
				}
				submitInsert();
				break;
			case "insertSol":
				progressDialog.dismiss();
				// A value of 1 or more counts as inserted: a toast shows and the screen closes.
				// Otherwise the server's msg is shown and the form stays open for another attempt.
				if (result_array.optJSONObject(0).optInt("value") >= 1) {
					Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					String message = extra_para.has("msg") ? extra_para.optString("msg") : "";
					showMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice), message);
				}
				break;
		}
	}


	public void goBack() {
		this.finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key finishes the screen and is still passed on to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return super.dispatchKeyEvent(event);
		}

		// While any text field has focus, keys go to that field and nothing is collected for card
		// binding.
		if (nameInput.hasFocus() || idnoInput.hasFocus() || phoneInput.hasFocus()
				|| mobileInput.hasFocus() || mailInput.hasFocus() || cardInput.hasFocus()) {
			return super.dispatchKeyEvent(event);
		}

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only events with a hardware scan code are collected, which lets soft-keyboard input
			// through. Enter ends a code, so keys "1", "2", "3" followed by Enter
			// bind "123" and clear the buffer.
			if (event.getScanCode() > 0) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					AppLog.debug(tag, "barcode = " + barcodeBuffer);
					bindCard(barcodeBuffer);
					barcodeBuffer = "";
					// A short vibration confirms that the scanned code was bound.
					Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(100);
				} else {
					AppLog.debug("GuardManageAdd", "dispatchKeyEvent: " + event);
					// getUnicodeChar returns 0 for keys with no printable character, such as
					// shift, so those add nothing to the buffer.
					char keyChar = (char) event.getUnicodeChar();
					if (keyChar != 0) {
						barcodeBuffer += keyChar;
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 點選螢幕其他位置讓EditText失去焦點並隱藏鍵盤
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Moving focus to rootLayout also takes it off the text fields, so dispatchKeyEvent starts
		// collecting scanner keys again.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			rootLayout.requestFocus();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Android delivers this before onResume, so for a QR card the pending flag is already set when
	 * onResume loads the card sound, and its load listener plays it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 9981: // 新增照片
				switch (resultCode) {
					// Only RESULT_OK is handled: photoFile is processed by the uploader, becomes
					// photoPath and is shown; a missing file asks the user to retry.
					case RESULT_OK:
						if(photoFile!=null){
							AppLog.debug(tag, AppGlobals.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
							uploader.processPhoto(photoFile);
							photoPath = photoFile.getAbsolutePath();
							showPhoto(photoFile.getAbsolutePath());
						} else {
							showMessage("錯誤", "請重新嘗試");
						}
						break;
				}
				break;
			case 100:
				if (data != null) {
					// 讀取到QRcode時，播放讀取音效
					pendingCardSound = true;
					String qrcode = data.getStringExtra("scan_code");
					AppLog.debug(tag, "qrcode = " + qrcode);
					bindCard(qrcode);
				}
				break;

			case 200:
				// The scanned code replaces the ID number text and still has to pass the length
				// check on submit.
				if (data != null) {
					String barcode = data.getStringExtra("scan_code");
					AppLog.debug(tag, "barcode = " + barcode);
					idnoInput.setText(barcode);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppGlobals.getInstance().pushActivity(this);
		setContentView(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_guard_manage_add);
		initComponents();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Audio resources are freed here. onResume builds a new pool, so the released one must not
		// be used afterwards.
		soundPool.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Up to 3 streams can play at once. The listener fires once per loaded sample, and status
		// 0 means the load succeeded.
		soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
		soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
			if (pendingCardSound && sampleId == cardSoundId && status == 0) {
				pendingCardSound = false;
				pool.play(cardSoundId, 15.0F, 15.0F, 1, 0, 1.0F);
			}
		});
		cardSoundId = soundPool.load(this, tw.com.gartavan.app.scss12.yunlinschapp.R.raw.card, 1);
	}

	/**
	 * Besides finding the views, this seeds the validity dates. Regular visitors get today to ten
	 * days later. Volunteers get the start and end of the logged-in user's current school year and
	 * term. Both values also go into formData, so submitForm has them even if the pickers are
	 * never used.
	 */
	private void bindViews() {

        rootLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout);
		titleText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_title);
        nameInput = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nameEdit);

		maleLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_male);
		maleImage = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_male);
		maleText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_male);
		femaleLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_female);
		femaleImage = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_female);
		femaleText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_female);


		idnoInput = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.idnoEdit);
		birthdayLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.birLinear);
		birthdayText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.birText);
		groupLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.groupLinear);

		groupTagLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.groupFlowLayout);
		sdateLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sdateLinear);
		sdateText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sdateText);
		edateLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edateLinear);
		edateText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edateText);

        phoneInput =  findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.phoneEdit);
		mobileInput = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.mobileEdit);
		mailInput = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.emailEdit);


        photoLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.photoRelative);
		photoImage = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.photoImg);
		deletePhotoImage = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.delete_photoImg);

		addPicLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_add_pic);

		cardText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cardText);
        cardLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cardLinear);
		cardInput = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cardEdit);
		sendLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sendLinear);

		addByText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.add_byText);
		dateText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.dateText);

		groupAddText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.group_addText);
		groupText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.groupText);
		idnoImage = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.idnoImg);

		nfcCard = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.card_nfc);

		// The card row starts with the hint text until bindCard replaces it.
		cardText.setText(GuardActivity.getCardHint());

		String st_date = "", ed_date = "";
		if (formType.equals("sol")) {
			groupLayout.setVisibility(View.GONE);
			groupText.setVisibility(View.GONE);
			st_date = DateTools.currentTimestamp(8);
			ed_date = DateTools.addDays(DateTools.currentTimestamp(8), 10);
			dateText.setText("人員效期(預設10天)");
		} else {
			groupAddText.setVisibility(View.VISIBLE);
			SpannableString spanStr = new SpannableString("選擇組別");
			spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
			spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, spanStr.length(), 0);
			groupAddText.setText(spanStr);
			SemesterTerm semesterTerm = SemesterStore.getInstance(this).findByYearAndTerm(userInfo.getSchoolYear(), userInfo.getSemester());
			st_date = semesterTerm.getSemStart();
			ed_date = semesterTerm.getSemEnd();
			dateText.setText(String.format("人員效期(預設%s學年第%s學期)", semesterTerm.getSeyear(), semesterTerm.getSesem()));
		}

        sdateText.setText(DateTools.formatDate(st_date, "YYY/MM/dd"));
        edateText.setText(DateTools.formatDate(ed_date, "YYY/MM/dd"));

		try {
			formData.put("sdate", st_date);
			formData.put("edate", ed_date);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String user_name = userInfo.getName();
		// Shows the logged-in user as the one adding the record.
		addByText.setText("由 " + user_name + " 新增");
	}

	/**
	 * Sends all of formData with method insertSol. serv is "0" for volunteers and "2" for any
	 * other formType. The answer arrives in onResultArray under insertSol.
	 */
	protected void submitInsert() {
		try {
			formData.put("method", "insertSol");
			if (formType.equals("vol")) {
				formData.put("serv", "0");
			} else {
				formData.put("serv", "2");
			}
			GuardApi request = new GuardApi(this);
			request.request("insertSol", appConfig.getTargetUrlBase(), formData, appConfig.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the progress dialog and asks the server about the card key and the name; the answer
	 * arrives in onResultArray as getRfidStatus, which closes the dialog.
	 */
	protected void checkRfidStatus(String name, String rfidKey16) {
		progressDialog.setMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
		progressDialog.show();
		try {
			JSONObject para = new JSONObject();
			para.put("method", "getRfidStatus");
			para.put("rfid_key16", rfidKey16);
			para.put("name", name);
			GuardApi request = new GuardApi(this);
			request.request("getRfidStatus", appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the file at filePath; the answer under the tag upload stores the picture path and
	 * triggers the insert. Without a network the dialog is closed, a toast is shown, and the
	 * submission stops there.
	 */
	protected void uploadPhoto(String filePath) {
		progressDialog.setMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
		progressDialog.show();

		try {
			if (appConfig.isNetworkAvailable(this)) {
				FileUploadApi mHttpPost = new FileUploadApi(this);

				JSONObject uploadPara = new JSONObject();
				uploadPara.put("file", filePath);
				mHttpPost.upload("upload", appConfig.getTargetUrlBase(), uploadPara, appConfig.getAccessToken(), filePath);
			} else {
				progressDialog.dismiss();
				Toast.makeText(this, tw.com.gartavan.app.scss12.yunlinschapp.R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
