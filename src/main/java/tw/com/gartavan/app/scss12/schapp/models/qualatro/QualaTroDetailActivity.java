/*
 * Shows the details of one message, looked up by the id passed in the launching intent. onCreate
 * registers the activity with AppGlobals and runs initData, which loads the user and margins,
 * binds and styles the views, reads the extras and builds the navigation bar. readExtras either
 * hands off to MainActivity when no target URL base is set, or posts a request through
 * ApiRequest3. The result comes back to onSuccess2, which passes it to bindMessage to fill the
 * views and wire the attachment, link and action taps. A "notification" extra makes bindMessage
 * run the message's action once on its own.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.List;

import app.core2.AccountManager;
import app.core2.ContactRepository;
import app.core2.PrefsHelper;

import user.ContactInfo;
import user.ConfigItem;
import user.UserInfo;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.DensityUtil;
import app.ui.DeepLinkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.login.RoleSelector;

import app.api.ApiRequest3;

import app.qualatro.QualaTroUtil;

public class QualaTroDetailActivity extends BaseActivity implements ApiCallback {
	/**
	 * Simple class name used in logs. For example, "a.b.QualaTroDetailActivity" becomes
	 * "QualaTroDetailActivity".
	 */
	private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private AppGlobals session;
	private UserInfo user;
	/**
	 * Both margins are dimension resources converted by DensityUtil.pxToDp and are used only as
	 * padding in styleCards, so they must be set before styleCards runs.
	 */
	float marginHalf;
	float margin;

	private AlleTextView nameText, timeText, titleText, fileText, linkText, contentText, actionText;
	private ImageView msgIcon, attachIcon, linkIcon, fileIcon;
	private LinearLayout fileLayout, linkLayout, actionLayout;
	private RelativeLayout rootLayout;
	/**
	 * The first object of the response, kept in a field because the action button's listener reads
	 * its "id" and "sms_cont" when tapped.
	 */
	private JSONObject message;
	/**
	 * Parsed from the "messageid" extra; a missing or empty value becomes 0.
	 */
	private int messageId;
	/**
	 * True when the intent carried "notification"; bindMessage clears it before running the
	 * action, so the automatic run happens at most once.
	 */
	boolean notificationPending;

	/**
	 * Both prefixes are computed once, when the activity is created. bindMessage uses them to pick
	 * the date style: a send time that starts with either prefix gets style "41", and any other
	 * time gets "31".
	 */
	String prefixA = DateTools.currentTimestamp(8);
	String prefixB = DateTools.addDays(prefixA, -1);

	/**
	 * The order of steps matters. session and user must be set before readExtras, because it may
	 * call requestMessage. findViews must run before styleCards and before any response reaches
	 * bindMessage.
	 */
	private void initData() {
		session = AppGlobals.getInstance();
		user = AccountManager.getInstance(this).getCurrentUser();
		marginHalf = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
		margin = DensityUtil.pxToDp(getResources().getDimension(R.dimen.margin), this);

		findViews();
		styleCards();
		readExtras();
		setupNavigationBar();
	}

	private void setupNavigationBar() {
		NavigationBar navigationBar = NavigationBar.newInstance();

		// 設定返回按鈕
		ImageView backItem = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onNavigationClick);
		navigationBar.setLeftView(backItem);
		navigationBar.setTitle(getString(R.string.qualatro_title));

		// 將 NavigationBar 作為 Fragment 加入到容器中
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Replacing an existing fragment instead of adding another keeps one bar in the container
		// if this runs again. commitAllowingStateLoss lets the commit go through even after state
		// has been saved.
		Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
		if (existingFragment == null) {
			transaction.add(R.id.modeltopLayout, navigationBar);
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeltopLayout, navigationBar);
			transaction.commitAllowingStateLoss();
		}
	}

	private void onNavigationClick(View v) {
		finishPage();
	}

	private void styleCards() {
		ViewStyler.with(this)
				.backgroundColor("#EEEEEE")
				.cornerRadius(5)
				.padding(marginHalf, marginHalf, marginHalf, marginHalf)
				.applyTo(contentText);
		// The file and link boxes share one style: a translucent white fill, rounded corners, a
		// grey border and full-margin padding.
		ViewStyler.with(this)
				.backgroundColor("#b3ffffff")
				.cornerRadius(20)
				.stroke(1, "#BDBDBD")
				.stroke(1, "#BDBDBD")
				.padding(margin, margin, margin, margin)
				.applyTo(fileLayout, linkLayout);
	}

	/**
	 * Only data[0] is shown. An empty array opens an error dialog whose confirm button closes the
	 * page. A JSONException, such as one from rawdata that isn't valid JSON, goes up to
	 * onSuccess2's caller.
	 */
	private void bindMessage(JSONArray data) throws JSONException {
		if (data.length() > 0) {
			rootLayout.setVisibility(View.VISIBLE);

			message = data.getJSONObject(0);
			AppLog.debug(className, "data = " + message);
			String vle_owen = message.has("vle_owen") ? message.getString("vle_owen") : ""; // 發送者
			String title = message.has("sms_title") ? message.getString("sms_title") : ""; // 標題
			String mtime = message.has("sms_schsnd") ? message.getString("sms_schsnd") : ""; // 發送時間

			// For example, if mtime starts with prefixA, it is formatted with style "41".
			if (mtime.startsWith(prefixA) || mtime.startsWith(prefixB)) {
				mtime = DateTools.formatByStyle(mtime, false, "41");
			} else {
				mtime = DateTools.formatByStyle(mtime, false, "31");
			}

			String msg = message.has("sms_cont") ? message.getString("sms_cont") : ""; // 內容
			String rawdata = message.has("rawdata") ? message.getString("rawdata") : ""; // 附件


			if (!rawdata.equals("")) {
				// 附件資訊
				final JSONObject rawObject = new JSONObject(rawdata); // rawdata物件(附件、連結等等資訊)
				String fileName = (rawObject.has("filename")) ? rawObject.getString("filename") : "附件";
				String file = (rawObject.has("file")) ? rawObject.getString("file") : "";
				String linkName = (rawObject.has("linkname")) ? rawObject.getString("linkname") : "連結";
				String link = (rawObject.has("link")) ? rawObject.getString("link") : "";
				// 根據檔名格式給icon
				if (!file.equals("")) {
					AppLog.debug(className, "file = " + file);
					// The icon key is the text after the last dot, and the match is
					// case-sensitive. "dir/report.pdf" gives "pdf" and icon_pdf. "report.PDF" and
					// a name with no dot both fall through to icon_file.
					String[] values = file.split("\\.");
					switch (values[values.length - 1]) {
						case "doc":
							fileIcon.setImageResource(R.drawable.icon_doc);
							break;
						case "jpg":
							fileIcon.setImageResource(R.drawable.icon_jpg);
							break;
						case "mp3":
							fileIcon.setImageResource(R.drawable.icon_mp3);
							break;
						case "mp4":
							fileIcon.setImageResource(R.drawable.icon_mp4);
							break;
						case "pdf":
							fileIcon.setImageResource(R.drawable.icon_pdf);
							break;
						case "png":
							fileIcon.setImageResource(R.drawable.icon_png);
							break;
						case "ppt":
							fileIcon.setImageResource(R.drawable.icon_ppt);
							break;
						case "txt":
							fileIcon.setImageResource(R.drawable.icon_txt);
							break;
						case "xls":
							fileIcon.setImageResource(R.drawable.icon_xls);
							break;
						case "xml":
							fileIcon.setImageResource(R.drawable.icon_xml);
							break;
						case "zip":
							fileIcon.setImageResource(R.drawable.icon_zip);
							break;
						default:
							fileIcon.setImageResource(R.drawable.icon_file);
							break;
					}
				}

				// The sender name comes from several sources. For "sys_admin", module
				// "app-ai-robot" gets a fixed AI label. Any other module takes the name of the
				// first ConfigItem from PrefsHelper, or a generic system label if none is found.
				// Any other sender is looked up by id in ContactRepository, and the name is left
				// blank when no contact is found.
				if (vle_owen.equals("sys_admin")) {
					String module = (rawObject.has("module")) ? rawObject.getString("module") : "";
					if ("app-ai-robot".equals(module)) {
						this.nameText.setText("AI系統訊息");
					} else {
						List<ConfigItem> mi = PrefsHelper.getInstance(this).getModules(module);
						if (mi.size() > 0) {
							ConfigItem item = mi.get(0);
							nameText.setText(item.getName());
						} else {
							nameText.setText("系統訊息");
						}
					}
				} else {
					ContactInfo contactInfo = ContactRepository.getInstance(this).findById(vle_owen);
					if (contactInfo != null) {
						nameText.setText(contactInfo.getName());
					} else {
						nameText.setText("");
					}
				}

				// The file row is shown whenever the "file" key exists. If the key is missing, the
				// file icon is made invisible and the row takes no space.
				if (rawObject.has("file")) {
					attachIcon.setVisibility(View.VISIBLE);
					fileLayout.setVisibility(View.VISIBLE);
					fileText.setText(fileName);
					final String url = file;
					fileText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String importUrl = url;
							if (!importUrl.startsWith("http")) {
								importUrl = "http://" + url;
							}
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(importUrl));
							startActivity(i);
						}
					});
				} else {
					attachIcon.setVisibility(View.INVISIBLE);
					fileLayout.setVisibility(View.GONE);
				}

				if (rawObject.has("link")) {
					linkIcon.setVisibility(View.VISIBLE);
					linkLayout.setVisibility(View.VISIBLE);
					linkText.setText(linkName);
					final String url = link;
					linkText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String importUrl;
							if (!url.startsWith("http")) {
								importUrl = "http://" + url;
							} else {
								importUrl = url;
							}
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(importUrl));
							startActivity(i);
						}
					});
				} else {
					linkIcon.setVisibility(View.INVISIBLE);
					linkLayout.setVisibility(View.GONE);
				}

				// A "par_attention" value of exactly "1" gives the card a pink background;
				// anything else, or a missing key, gives white.
				if (rawObject.has("par_attention") && rawObject.optString("par_attention").equals("1")) {
					rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
				} else {
					rootLayout.setBackgroundColor(Color.WHITE);
				}

				// The action row appears only when "action" is non-empty. The tap listener reads
				// the school and recipient fields from rawdata. If session.isNeedsRefresh() is
				// true, it first adds the message id and body to rawObject. When RoleSelector
				// finds no role change, the notification is handled here. Otherwise those ids go
				// to HomePageNewActivity, which is brought to the top, and this page finishes.
				if (!rawObject.optString("action").isEmpty()) {
					actionLayout.setVisibility(View.VISIBLE);
					final String actionName = (rawObject.has("actionname")) ? rawObject.getString("actionname") : "前往";
					final String m = (rawObject.has("module")) ? rawObject.getString("module") : "";

					actionText.setText(actionName);
					actionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								String schno = rawObject.optString("schno");
								String revrole = rawObject.optString("revrole");
								String revposid = rawObject.optString("revposid");
								String revstdid = rawObject.optString("revstdid");

								if (session.isNeedsRefresh()) {
									rawObject.put("messageid", String.valueOf(message.getInt("id")));
									rawObject.put("body", message.optString("sms_cont"));
								}

								JSONObject option = RoleSelector.findAutoChangeRole(schno, revrole, revposid, revstdid);

								if (option == null) {
									QualaTroUtil.handleNotification(QualaTroDetailActivity.this, rawObject);
								} else {
									Bundle bundle = new Bundle();
									bundle.putString("messageid", String.valueOf(message.getInt("id")));
									bundle.putString("schno", schno);
									bundle.putString("revrole", revrole);
									bundle.putString("revposid", revposid);
									bundle.putString("revstdid", revstdid);
									bundle.putBoolean("notification", true);
									Intent intent = new Intent(QualaTroDetailActivity.this, HomePageNewActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// The flag and the intent's "notification" extra are cleared before the
					// simulated tap, so a later bind of the same intent does not repeat the
					// action.
					if (notificationPending) {
						notificationPending = false;
						Intent intent = getIntent();
						intent.removeExtra("notification");
						actionText.performClick();
					}
				} else {
					actionLayout.setVisibility(View.GONE);

					final String module = (rawObject.has("module")) ? rawObject.getString("module") : "";
					// Without an action, only module "app_authorize_weblogin" is handled
					// automatically, and only while a notification is pending.
					if ("app_authorize_weblogin".equals(module) && notificationPending) {
						notificationPending = false;
						Intent intent = new Intent();
						QualaTroUtil.handleNotification(this, rawObject);
					}
				}
			} else {
				// Without rawdata, "sys_admin" always gets the generic system label. The file and
				// link rows are not changed here.
				linkIcon.setVisibility(View.INVISIBLE);
				attachIcon.setVisibility(View.INVISIBLE);

				if (vle_owen.equals("sys_admin")) {
					nameText.setText("系統訊息");
				} else {
					ContactInfo contactInfo = ContactRepository.getInstance(this).findById(vle_owen);
					if (contactInfo != null) {
						nameText.setText(contactInfo.getName());
					} else {
						nameText.setText("");
					}
				}
			}
			titleText.setText(title);
			timeText.setText(mtime);
			contentText.setText(msg);

			// Viewing an unread message lowers the stored unread count by one, and never below
			// zero. For example, 3 becomes 2, 0 stays 0, and -2 becomes 0. Messages that have
			// "read_time" leave the count as it is.
			if (message.has("read_time")) {
				msgIcon.setImageResource(R.drawable.icon_read_msg);
			} else {
				msgIcon.setImageResource(R.drawable.icon_new_msg);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				int newNoticeCount = prefs.getInt("apps_unread_count", 0);
				if (newNoticeCount < 1) {
					newNoticeCount = 0;
				} else {
					newNoticeCount--;
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("apps_unread_count", newNoticeCount);
				editor.apply();
			}

		} else {
			try {
				// Any exception from building or showing the dialog is only printed, so the page
				// stays open with no message.
				new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("無法取得通知資料").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitFromDialog();
					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void finishPage() {
		finish();
	}

	private void exitFromDialog() {
		finishPage();
	}

	private void findViews() {
		rootLayout = findViewById(R.id.layoutR);
		nameText = findViewById(R.id.nameText);
		timeText = findViewById(R.id.timeText);
		titleText = findViewById(R.id.titleText);
		fileText = findViewById(R.id.fileText);
		linkText = findViewById(R.id.linkText);
		contentText = findViewById(R.id.contentText);
		actionText = findViewById(R.id.actionText);

		msgIcon = findViewById(R.id.msgIcon);
		attachIcon = findViewById(R.id.attachIcon);
		linkIcon = findViewById(R.id.linkIcon);
		fileIcon = findViewById(R.id.fileIcon);

		fileLayout = findViewById(R.id.fileLayout);
		linkLayout = findViewById(R.id.linkLayout);
		actionLayout = findViewById(R.id.actionLayout);
	}

	/**
	 * A non-numeric "messageid" makes Integer.parseInt throw NumberFormatException.
	 */
	private void readExtras() {
		Bundle extras = getIntent().getExtras();
		notificationPending = extras.getBoolean("notification", false);
		String mId = extras.getString("messageid", "");
		this.messageId = Integer.parseInt(mId == null || mId.equals("") ? "0" : mId);

		// With no target URL base, all the extras, including "messageid" and "notification", go to
		// MainActivity as they are. This page finishes without making a request.
		if (AppGlobals.getInstance().getTargetUrlBase().isEmpty()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(extras);
			startActivity(intent);
			finish();
		} else {
			requestMessage();
		}
	}

	/**
	 * The request sends appid, the message id and the user's role; the student id is added only
	 * for role "par". The reply arrives under the name "getappmessage". Exceptions while building
	 * it are only printed, so no request is sent and nothing is shown.
	 */
	protected void requestMessage() { // 取得訊息明細

		JSONObject postData = new JSONObject();

		try {
			postData.put("appid", session.getAppId());
			postData.put("id", messageId);
			postData.put("revrole", user.getRole());
			if (user.getRole().equals("par"))
				postData.put("revstdid", user.getStudentId());

			ApiRequest3 impl = new ApiRequest3(this);
			impl.request("getappmessage", session.getTargetUrlBase(),
					"web-msg_hub/service/oauth_data/appmessage/select", postData, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess2(String apiName, String returnCode, JSONObject para, JSONArray data) throws JSONException {
		AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + data + " extra = " + para);
		// "getappmessage" fills the page. "web_postLoginAuth" shows a toast, and names it doesn't
		// recognise go to QualaTroUtil.onApiSuccess.
		switch (apiName) {
			case "getappmessage":
				bindMessage(data);
				break;
			case "web_postLoginAuth":
				// A first row with value "1" shows success, worded by DeepLinkUtils.loginAccepted:
				// authorisation granted or refusal done. Any other value shows failure, and empty
				// data shows nothing.
				if (data.length() > 0) {
					if ("1".equals(data.getJSONObject(0).optString("value"))) {
						if (DeepLinkUtils.loginAccepted) {
							Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(this, "拒絕授權成功", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				QualaTroUtil.onApiSuccess(apiName, returnCode, para, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_qualatro_detail);

		// The activity is registered with AppGlobals before initData, which may finish it right
		// away.
		AppGlobals.getInstance().pushActivity(this);

		initData();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The first back press closes the page. Repeated key events fall through to the
				// default case and are passed to super.
				if (event.getRepeatCount() == 0) {
					finishPage();
					return true;
				}
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onFailure(String apiName, String returnCode, JSONObject para) {
		AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
		try {
			// Everything up to and including the first colon is removed. "E01:timeout" shows
			// "timeout", and text with no colon gives an index of -1, so the whole text is kept.
			String errorText = (para.has("message")) ? para.getString("message") : getString(R.string.unkoown_error);
			int c = errorText.indexOf(":");
			errorText = errorText.substring(c + 1);
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorText).setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitFromDialog();
						}
					}).show();

			// The dialog is shown for every failure, and its confirm button closes the page. After
			// that, "web_postLoginAuth" also shows a failure toast, and other APIs go to
			// QualaTroUtil.onApiResponse.
			switch (apiName) {
				case "web_postLoginAuth":
					Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
					break;
				default:
					QualaTroUtil.onApiResponse(apiName, returnCode, para);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
