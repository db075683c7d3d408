/*
 * Shows a list screen of suggestions that the server returns for the signed-in user, with a
 * collapsible panel of top questions under it and a menu that opens other suggestion screens.
 * initPage picks fragments and layout by role and by isSpecialUser, binds views, then asks the
 * server for suggestions and, for most users, the question list. Answers come back through
 * onResultArray: handleSuggestList rebuilds the per-school type map, updates the tab counts and
 * fills displayList, which SuggestAdapter draws. Tab changes re-filter through filterByTab, and
 * each filtered list is cached per tab until the next reload.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiClient2;

import app.core.AbsentActionListener;
import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.listener.UploadResultListener;

import app.ui.DensityUtil;
import app.ui.ViewStyler;

import app.core2.AccountManager;

import base.BaseActivity;

import app.identity.UserRoleUtil;

import headshot.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * Acts as the callback target for ApiClient2 answers and for the tab, top-bar and dialog
 * fragments, so most of its public methods run when those components call back.
 */
public class SuggestListActivity extends BaseActivity implements UploadResultListener, ApiCallback, AbsentActionListener, SuggestActionListener {

	/**
	 * Keeps only the simple class name for log lines, e.g. "a.b.SuggestListActivity" gives
	 * "SuggestListActivity".
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private AppGlobals appSession;
	private UserInfo userInfo;

	private LayoutInflater inflater;
	private SuggestAdapter listAdapter;
	private SuggestQaAdapter qaAdapter;
	private FunctionTag functionTag;

	SwipeRefreshLayout refreshLayout;
	ConstraintLayout rootLayout;
	private RelativeLayout listLayout;

	private RecyclerView listRecycler;
	private RecyclerView qaRecycler;
	private RelativeLayout qaLayout;
	private ImageView outerQaMoreButton;
	private CardView qaListCard;
	private AlleTextView topBarText;
	private AlleTextView qaTitleText;
	private ImageView qaMoreButton;
	/**
	 * Raw "getSuggest" answer; it is set before handleSuggestList runs because filterByTab and the
	 * non-school branch read it from this field.
	 */
	private JSONArray suggestArray;

	/**
	 * Rows that SuggestAdapter shows; it is swapped for a new list rather than edited, and
	 * notifyDataSetChanged is called after each swap.
	 */
	private ArrayList displayList = new ArrayList();
	/**
	 * Maps a tab name to its filtered list; handleSuggestList replaces it on each reload so cached
	 * lists never outlive the data they came from.
	 */
	private HashMap tagCache = new HashMap();

	private ArrayList qaList = new ArrayList();


    /**
     * School number to a map of type id string to that type's JSON; used for overdue checks and
     * for the type chips on each row.
     */
    HashMap schoolTypeMap = new HashMap();
	/**
	 * Request window sent to the server; initPage sets the start 180 days before the end.
	 */
	private String startDate = "";
	private String endDate = "";

	/**
	 * Static, so it is shared by every instance and re-set by checkSpecialUser on each initPage.
	 */
	public static boolean isSpecialUser;

	/**
	 * Returns the rows for the tab now selected in functionTag, and reuses a cached list when that
	 * tab was already filtered since the last reload; on a JSONException the partly filled list is
	 * returned and not cached.
	 */
	private ArrayList filterByTab() {
		ArrayList filterList = new ArrayList();
		// Current 12-character stamp, compared as a number against each row's deadline.
		String now = DateTools.currentTimestamp(12);
		try {
			// Reads the tab name by index from the same fixed array the tab fragment was built
			// from, so index and name stay in step.
			String tabname = buildTabTags().getJSONObject(functionTag.getSelectedIndex()).optString("tagName");
			AppLog.debug(tag, "tabname = " + tabname);

			// A cache hit skips the loop, so the overdue tab keeps the result worked out against
			// the time of its first filtering.
			if (tagCache.containsKey(tabname)) return (ArrayList) tagCache.get(tabname);

			for (int i = 0; i < suggestArray.length(); i++) {
				JSONObject suggest = suggestArray.getJSONObject(i);
				String status = suggest.optString("status");

				switch (tabname) {
					// First tab keeps rows whose status is "1".
					case "未結案":
						if(status.equals("1")) {
							filterList.add(suggest);
						}
						break;
					// Keeps open rows past their deadline: the first type id's "overtime" value,
					// or "0" when missing, shifts the first 12 characters of the row date, and the
					// row counts when that stamp is numerically below now. With "0" the deadline
					// is the submission time itself.
					case "逾期":
						String datetime = suggest.optString("date");
						String schno = suggest.optString("schno");
						// An empty field still splits into one empty id, and since type keys come
						// from String.valueOf(int) that id finds no type and the row is skipped.
						String[] tagIds = suggest.optString("suggest_type_id").split(",");
						if(tagIds.length>0){
							if(schoolTypeMap.containsKey(schno)) {
								HashMap typeMap = (HashMap)schoolTypeMap.get(schno);
								if(typeMap.containsKey(tagIds[0])) {
									JSONObject typeJson = (JSONObject) typeMap.get(tagIds[0]);
									String overtime  = "0";
									if(typeJson.has("overtime")) {
										overtime  = typeJson.optString("overtime");
									}
									String overTimeLine = DateTools.adjustDate(datetime.substring(0,12), 12, Integer.parseInt(overtime), "yyyyMMddHHmm");
									if(Double.parseDouble(overTimeLine) < Double.parseDouble(now) && status.equals("1")) {
										filterList.add(suggest);
									}
								}
							}
						}

						break;
					// Third tab keeps every row.
					case "全部":
						filterList.add(suggest);
						break;
					// Fourth tab keeps rows whose follow text contains the user's id number as a
					// substring.
					case "關注":
						String follow = suggest.optString("follow");
						if (follow.contains(userInfo.getIdno())) {
							filterList.add(suggest);
						}
						break;
				}
			}
			// Stores the result only after a full pass.
			tagCache.put(tabname, filterList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return filterList;
	}

	/**
	 * Menu entries and the dialog that shows them; both are built once in showMoreDialog and read
	 * by onDialogItemClick by index.
	 */
	private List dialogItems;
	private AlertDialog moreDialog;
	private void initPlaceholder() {

	}

	/**
	 * Sets up the screen in an order the later steps depend on: the user and both adapters come
	 * first, because bindViews attaches the adapters.
	 */
	private void initPage() {

		userInfo = AccountManager.getInstance(this).getCurrentUser();
		inflater = LayoutInflater.from(this);

		listAdapter = new SuggestAdapter(this);
		qaAdapter = new SuggestQaAdapter(this);

		endDate = DateTools.currentTimestamp(8);
		startDate = DateTools.addDays(endDate, -180);

		// Must run before anything that reads isSpecialUser, including the top bar choice,
		// selectDefaultTab, reloadData and showMoreDialog.
		checkSpecialUser();
		// Only the "sch" role gets the tab fragment, so functionTag stays null for other roles and
		// handleSuggestList only uses it in the "sch" branch.
		if(userInfo.getRole().equals("sch")) {
			showTabFragment();
		}

		// The second argument is passed unchanged to Modeltop.newInstance and picks the top-bar
		// setup for each kind of user.
		if(isSpecialUser || UserRoleUtil.isPrincipalAccount()) {
			showTopFragment("意見受理", 192);
		} else {
			if (userInfo.getRole().equals("sch")) {
				showTopFragment("意見受理", 21);
			} else {
				showTopFragment("意見受理", 112);
			}
		}

		initPlaceholder();
		// Views must be bound before setClickListeners, and the listeners must exist before
		// selectDefaultTab, which works through performClick.
		bindViews();
		setClickListeners();

		selectDefaultTab();
		// Runs after binding because onResultArray and onResult stop the refreshLayout spinner.
		reloadData();

		showMoreDialog();
	}

	/**
	 * Builds the menu list and dialog once; special users get only the statistics entry, other
	 * users also get the settings entry. The dialog is shown later by onMoreClick.
	 */
	private void showMoreDialog() {
		dialogItems = new ArrayList();
		dialogItems.add(new JSONObject() {{
			try {
				put("icon", R.drawable.icon_stat_black);
				put("title", "統計");
				put("type", "stat");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}});
		if(!isSpecialUser) {
			dialogItems.add(new JSONObject() {{
				try {
					put("icon", R.drawable.icon_setting_black);
					put("title", "設定");
					put("type", "setting");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
		}
		AlertDialog.Builder moreBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_photomgt_album_more, null);
		// The dialog is created first and then given the inflated view.
		moreDialog = moreBuilder.create();
		moreDialog.setView(view);
		RecyclerView recyclemenu = view.findViewById(R.id.listRecycle);
		MoreMenuAdapter menuadapter = new MoreMenuAdapter(SuggestListActivity.this, dialogItems);
		LinearLayoutManager MenuLayoutManager = new LinearLayoutManager(SuggestListActivity.this, LinearLayoutManager.VERTICAL, false);
		recyclemenu.setLayoutManager(MenuLayoutManager);
		recyclemenu.setAdapter(menuadapter);
	}

	/**
	 * Sends the suggestion request, and the question request only for users who see the question
	 * panel; answers arrive later through onResultArray.
	 */
	private void reloadData() {
		requestSuggests();
		if(!isSpecialUser) {
			requestTopQa();
		}
	}


	/**
	 * Marks the user as special when the school number is two letters or digits followed by four
	 * nines, e.g. "AB9999" matches and "AB9998" does not.
	 */
	private void checkSpecialUser() {
		String idno = userInfo.getSchoolNo();
		Pattern pattern = Pattern.compile("^[A-Za-z0-9]{2}[9]{4}$");
		isSpecialUser = pattern.matcher(idno).matches();
	}

	/**
	 * Rebuilds all derived state from a fresh "getSuggest" answer: the type map, the tab counts
	 * and the shown rows.
	 */
	private void handleSuggestList(JSONArray jsonArray, JSONObject extra) throws JSONException {
		// Resetting the cache here makes every tab filter again against the new data.
		displayList = new ArrayList();
		tagCache = new HashMap();
		JSONArray tagArray = extra.optJSONArray("suggest_type");

        schoolTypeMap = new HashMap();
		if(tagArray!=null) {
			for (int i = 0; i < tagArray.length(); i++) {
				JSONObject tagJSON = tagArray.getJSONObject(i);
				String schno;
				// Types without a school number are filed under the user's own school.
				if(tagJSON.has("schno")) {
					schno = tagJSON.getString("schno");
				} else {
					schno = userInfo.getSchoolNo();
				}
				int tagId = tagJSON.optInt("id");
				HashMap typeMap;
				if(schoolTypeMap.containsKey(schno)) {
					typeMap = (HashMap)schoolTypeMap.get(schno);
				} else {
					typeMap = new HashMap();
				}
				// Keys are the id as a string so they can match ids split from "suggest_type_id";
				// a repeated id replaces the earlier entry.
				typeMap.put(String.valueOf(tagId), tagJSON);
				schoolTypeMap.put(schno, typeMap);
			}
		}

		AppLog.debug(tag, "schTypeMap = " + schoolTypeMap);
		// Counts for the four tab labels in tab order: total, open (status "1"), overdue with the
		// same deadline rule as filterByTab, and followed by this user.
		int count1 = jsonArray.length();
		int count2 = 0;
		int count3 = 0;
		int count4 = 0;

		// All rows in this pass are checked against one stamp.
		String now = DateTools.currentTimestamp(12);

		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject suggest = jsonArray.getJSONObject(i);
			String status = suggest.optString("status");
			String follow = suggest.optString("follow");
			String datetime = suggest.optString("date");
			String schno = suggest.optString("schno");
			// Only the first listed type id sets the deadline, e.g. "3,5" uses type "3".
			String[] tagIds = suggest.optString("suggest_type_id").split(",");
			if(tagIds.length>0){
				if(schoolTypeMap.containsKey(schno)) {
					HashMap typeMap = (HashMap)schoolTypeMap.get(schno);
					if(typeMap.containsKey(tagIds[0])) {
						JSONObject typeJson = (JSONObject) typeMap.get(tagIds[0]);
						String overtime  = "0";
						if(typeJson.has("overtime")) {
							overtime  = typeJson.optString("overtime");
						};
						String overTimeLine = DateTools.adjustDate(datetime.substring(0,12), 12, Integer.parseInt(overtime), "yyyyMMddHHmm");
						if(Double.parseDouble(overTimeLine) < Double.parseDouble(now) && status.equals("1")) {
							count3++;
						};
					};
				};
			}

			if(status.equals("1")) {
                count2++;
            }

			if(follow.contains(userInfo.getIdno())) {
				count4 = count4 + 1;
			}

		}

		// Labels are the tab name with the count joined on, e.g. the open tab reads its name
		// followed by 4 when four rows have status "1".
		if(userInfo.getRole().equals("sch")) {
			functionTag.setTagText(0, "未結案" + count2);
			functionTag.setTagText(1, "逾期" + count3);
			functionTag.setTagText(2, "全部" + count1);
			functionTag.setTagText(3, "關注" + count4);
			// Shows the tab the user has selected rather than returning to the first one.
			displayList = filterByTab();
		} else {
			// Other roles have no tabs and see every row in the order received.
			for(int i = 0; i < suggestArray.length(); i++) {
				JSONObject suggest = suggestArray.getJSONObject(i);
				displayList.add(suggest);
			}
		}

		// The adapter reads displayList directly, so this refresh is needed after each swap.
		listAdapter.notifyDataSetChanged();

	}

	/**
	 * Finds the views in the content layout and attaches the adapters; the half-screen minimum
	 * height keeps both lists visible while empty.
	 */
	private void bindViews() {
		refreshLayout = findViewById(R.id.swipeRreshLayout);
		rootLayout = findViewById(R.id.constrainLayout);
		listLayout = findViewById(R.id.listLayout);

		listRecycler = findViewById(R.id.listRecycle);
		LinearLayoutManager listLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		listRecycler.setLayoutManager(listLayoutManager);
		listRecycler.setAdapter(listAdapter);
		listRecycler.setMinimumHeight(appSession.getScreenHeight()/2);

		qaRecycler = findViewById(R.id.qaRecycle);
		qaRecycler.setLayoutManager(new LinearLayoutManager(this));
		qaRecycler.setAdapter(qaAdapter);
		qaRecycler.setMinimumHeight(appSession.getScreenHeight()/2);

		qaListCard = findViewById(R.id.qaListLayout);
		outerQaMoreButton = findViewById(R.id.outerQaMoreBtn);
		qaLayout = findViewById(R.id.qaLayout);
		topBarText = findViewById(R.id.qatopBar);
		qaTitleText = findViewById(R.id.qaTitleText);
		qaMoreButton = findViewById(R.id.qaMoreBtn);
	}


	/**
	 * Wires pull-to-refresh and the question panel's expand, collapse and more buttons.
	 */
	private void setClickListeners() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadData();
			}
		});

		// Tapping the collapsed card opens the panel and ends the list at the panel's top
		// (ConstraintSet 4 is BOTTOM, 3 is TOP).
		qaListCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				qaLayout.setVisibility(View.VISIBLE);
				qaListCard.setVisibility(View.GONE);
				ConstraintSet set = new ConstraintSet();
				set.clone(rootLayout);
				// The new constraint is applied to a copy of the current layout so other
				// constraints are kept.
				set.connect(listLayout.getId(), 4, qaLayout.getId(), 3);
				set.applyTo(rootLayout);
			}
		});

		// Tapping the open panel collapses it and ends the list at the guideline's bottom.
		qaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				qaLayout.setVisibility(View.GONE);
				qaListCard.setVisibility(View.VISIBLE);
				ConstraintSet set = new ConstraintSet();
				set.clone(rootLayout);
				set.connect(listLayout.getId(), 4, R.id.guideline, 4);
				set.applyTo(rootLayout);
			}
		});

		// Opens the full question list screen.
		qaMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(SuggestListActivity.this, SuggestQAListActivity.class));
			}
		});

		// Both more buttons share one handler by clicking the inner one.
		outerQaMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				qaMoreButton.performClick();
			}
		});

	}

	/**
	 * Turns the "getSuggestSetting" answer into adapter items and a title with the count, e.g.
	 * five items give "常見問題(5)".
	 */
	private void handleQaList(JSONArray jsonArray, JSONObject extra) throws JSONException {
		qaList = new ArrayList();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			qaList.add(json);
		}
		String qaTitle = String.format("常見問題(%d)", qaList.size());
		qaTitleText.setText(qaTitle);
		qaAdapter.setItems(qaList);
	}

	/**
	 * Shows the four-tab fragment with the first tab selected and keeps it in functionTag, which
	 * filterByTab and handleSuggestList read later.
	 */
	private void showTabFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldTabFragment = fm.findFragmentById(R.id.modeltabLayout);
		FunctionTag tabTag = FunctionTag.newInstance(buildTabTags(), 0);


		functionTag = tabTag;
		// Adds on first use and replaces when a fragment already sits in the container, so
		// repeated calls never stack fragments.
		if (oldTabFragment == null) {
			ft.add(R.id.modeltabLayout, tabTag);
			// Commits even after state is saved, at the price that the change can be lost if the
			// activity is restored.
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltabLayout, tabTag);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Puts the top bar fragment in place the same way, adding or replacing it.
	 */
	private void showTopFragment(String title, int rightSetting) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFragment = fm.findFragmentById(R.id.modeltopLayout);
		Modeltop topTag = Modeltop.newInstance(title, rightSetting);
		if (oldFragment == null) {
			ft.add(R.id.modeltopLayout, topTag);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, topTag);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Special users lose the question panel and the list stretches to the parent bottom; school
	 * users start with the panel open and the others with it closed, both through the click
	 * handlers.
	 */
	private void selectDefaultTab() {
		if (isSpecialUser) {
			(qaListCard).setVisibility(View.GONE);
			(qaLayout).setVisibility(View.GONE);
			ConstraintSet set = new ConstraintSet();
			set.clone(rootLayout);
			set.connect(listLayout.getId(), ConstraintSet.BOTTOM, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.BOTTOM);
			set.applyTo(rootLayout);
		} else if (userInfo.getRole().equals("sch")) {
			qaListCard.performClick();
		} else {
			qaLayout.performClick();
		}
	}

	/**
	 * Builds the fixed tab list whose order must match the indices used in handleSuggestList and
	 * filterByTab.
	 */
	private JSONArray buildTabTags() {
		JSONArray jsonArray = new JSONArray();
		String[] tagNames = {"未結案", "逾期", "全部", "關注"};
		for (String tagName : tagNames) {
			JSONObject json = new JSONObject();
			try {
				json.put("tagName", tagName);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			jsonArray.put(json);
		}
		return jsonArray;
	}



	/**
	 * Error callback: stops the spinner and shows the message after its first colon, e.g.
	 * "E1:Timeout" shows "Timeout"; with no colon indexOf gives -1 and the whole text is shown.
	 */
	@Override
	public void onResult(JSONObject jsonobj, String api) {
		refreshLayout.setRefreshing(false);
		try {
			String errorMsg;
			if (jsonobj.has("message")) {
				errorMsg = jsonobj.getString("message");
			} else {
				errorMsg = getString(R.string.unkoown_error);
			}

			int start = errorMsg.indexOf(":");
			errorMsg = errorMsg.substring(start + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(errorMsg)
					.setPositiveButton(R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Routes each answer by API name; names not listed are only logged.
	 */
	@Override
	public void onResultArray(JSONArray jsonArray, String api, JSONObject extra) throws JSONException {
		AppLog.debug(tag, "ApiName = " + api + " para = " + jsonArray);
		AppLog.debug(tag, "ApiName = " + api + " extra = " + extra);
		refreshLayout.setRefreshing(false);
		switch (api) {
			case "getSuggest":
				// Stored before handling because handleSuggestList reads the field, not only its
				// argument.
				suggestArray = jsonArray;
				handleSuggestList(jsonArray, extra);
				break;
			case "getSuggestSetting":
				handleQaList(jsonArray, extra);
				break;
		}

	}

	/**
	 * Closes the screen; also used for the hardware back key.
	 */
	@Override
	public void onBackClick() {
		finish();
	}

	/**
	 * Asks for suggestions in the date window for this id; parents also send a method, creator id
	 * and student id.
	 */
	protected void requestSuggests() {
		try {
			JSONObject para = new JSONObject();

			para.put("sdate", startDate);
			para.put("edate", endDate);
			para.put("idno", userInfo.getIdno());
			if (userInfo.getRole().equals("par")) {
				para.put("method", "getParSuggestList");
				para.put("creator_idno", userInfo.getIdno());
				para.put("stdid", userInfo.getStudentId());
			}
			// The answer returns under the name "getSuggest", which onResultArray handles.
			new ApiClient2(this).getSuggest(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Asks for the top questions; the answer is handled under "getSuggestSetting".
	 */
	protected void requestTopQa() {
		try {
			JSONObject para = new JSONObject();
			para.put("method", "getTopQA");
			new ApiClient2(this).getSuggestSetting(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles menu taps only for the "dialog" type and when no rapid tap is flagged, and opens the
	 * screen named by the item's type.
	 */
	@Override
	public void onDialogItemClick(int index, String type) {
		if(!appSession.isRapidTap()) {
			if (type.equals("dialog")) {
				AppLog.debug(tag, "index = " + index);
				AppLog.debug(tag, "type = " + type);
				JSONObject item = ((JSONObject) dialogItems.get(index));
				String activityType = item.optString("type");

				switch (activityType) {
					case "stat":
						startActivity(new Intent(SuggestListActivity.this, SuggestStatActivity.class));
						break;
					case "setting":
						startActivity(new Intent(SuggestListActivity.this, SuggestSettingListActivity.class));
						break;
				}
			}
		}
	}

	/**
	 * Shows the menu dialog built in showMoreDialog.
	 */
	@Override
	public void onMoreClick() {
		moreDialog.show();
	}

	/**
	 * Re-filters for the new tab, usually from the cache.
	 */
	@Override
	public void onTabSelected(int index) {
		displayList = filterByTab();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * School users open search; parents open the new-suggestion screen with request code 100 so
	 * returning from it reloads.
	 */
	@Override
	public void onRightClick() {
		if(userInfo.getRole().equals("sch")){
			startActivity(new Intent(SuggestListActivity.this, SuggestSearchActivity.class));
		} else if (userInfo.getRole().equals("par")) {
			startActivityForResult(new Intent(SuggestListActivity.this, SuggestNewActivity.class), 100);
		}
	}

	/**
	 * Reloads on code 100 whatever the result, which covers both the new-suggestion screen and the
	 * chat screen opened from a row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100) {
			reloadData();
		}
	}

	/**
	 * appSession must be set before initPage, since bindViews and the requests read it.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSession = AppGlobals.getInstance();
		appSession.pushActivity(this);
		this.setContentView(R.layout.models_suggest_list);
		initPage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled; held-key repeats go to the default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Draws displayList rows, reading the activity's fields directly, so it shows whatever list
	 * was last assigned.
	 */
	class SuggestAdapter extends RecyclerView.Adapter {
		private final Context context;
		private final LayoutInflater inflater;
		/**
		 * Captured once when built, so labels and overdue checks use the time the adapter was
		 * made, not the bind time.
		 */
		private String todayDate = "";
		private String nowTime = "";

		public SuggestAdapter(Context context) {

			this.inflater = LayoutInflater.from(context);
			this.context = context;

			todayDate = DateTools.currentTimestamp(8);
			nowTime = DateTools.currentTimestamp(12);
		}

		@Override
		public int getItemCount() {
			return displayList.size();
		}

		/**
		 * Fills a recycled holder; every view whose state differs by row is set in each branch so
		 * old rows leave nothing behind.
		 */
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			int viewType = getItemViewType(position);

			JSONObject item = (JSONObject) displayList.get(position);
			SuggestViewHolder suggestholder = (SuggestViewHolder) holder;

			ViewStyler.with(SuggestListActivity.this).shape(ViewStyler.OVAL).backgroundColor("#ff2f2f").applyTo(suggestholder.countText);

			int stdid = item.optInt("stdid");
			String schno = item.optString("schno");
			String title = item.optString("title");
			String status = item.optString("status");
			String classname = item.optString("classname");
			String stdname = item.optString("stdname");
			String parlibno = item.optString("parlibno");
			String notitoprincipal = item.optString("notito_principal");
			String follow = item.optString("follow");
			int not_read = item.optInt("not_read");

			// Label is class, student name and a relation word: parlibno "1" or "2" uses
			// appSession's relation text and other values a fixed word.
			String who = classname + " " + stdname + "的";

			switch (parlibno) {
				case "1":
					who += appSession.getRelationCode("1");
					break;
				case "2":
					who += appSession.getRelationCode("2");
					break;
				default:
					who += "家長";
					break;
			}

			String datetime = item.optString("date");
			String suggestDatetime = "";
			String datetimeText = "";

			// Assumes the date starts with an 8-character day that DateTools.daysBetween can read
			// against todayDate.
			suggestDatetime = datetime.substring(0, 8);
			int daysBetween = DateTools.daysBetween(suggestDatetime, todayDate);
			// Chooses the date label by age: under 1 is today, under 2 yesterday, under 7 a
			// weekday name, else one of two styles chosen by whether the year matches.
			if (daysBetween < 1) {
				datetimeText = "・今天";
			} else if (daysBetween < 2)
				datetimeText = "・昨天";
			else if (daysBetween < 7)
				datetimeText = DateTools.formatDate(datetime, "星期E");
			else {
				String currentYear = todayDate.substring(0, 4);
				String year = datetime.substring(0, 4);
				if (year.equals(currentYear))
					datetimeText = DateTools.formatByStyle(datetime, false, "33");
				else
					datetimeText = DateTools.formatByStyle(datetime, false, "72");
			}

			// Photo is loaded by school number and student id.
			AvatarLoader.loadStdPhoto(suggestholder.picView, schno, stdid);
			suggestholder.nameText.setText(who);
			suggestholder.dateText.setText(datetimeText);

			// Hides the unread badge at zero and shows the count otherwise.
			if(not_read == 0) {
				suggestholder.countText.setVisibility(View.GONE);
			} else {
				suggestholder.countText.setVisibility(View.VISIBLE);
				suggestholder.countText.setText(String.valueOf(not_read));
			}

			suggestholder.contentText.setText(title);
			// Parents see no staff controls; a finished row (status "0") shows the finish mark
			// instead.
			if (userInfo.getRole().equals("par")) {
				suggestholder.followButton.setVisibility(View.GONE);
				suggestholder.libEditButton.setVisibility(View.GONE);
				suggestholder.helpLayout.setVisibility(View.GONE);
				suggestholder.schnameText.setVisibility(View.GONE);
				suggestholder.overdueLayout.setVisibility(View.GONE);
				if(status.equals("0")) {
					suggestholder.finishLayout.setVisibility(View.VISIBLE);
					// The finish mark sits left of the badge when the badge shows, and at the
					// right edge otherwise.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) suggestholder.finishLayout.getLayoutParams();
					if(suggestholder.countText.getVisibility() == View.VISIBLE) {
						// 如果 countText 可見，調整 finishLayout 的位置
						params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.LEFT_OF, suggestholder.countText.getId());
					} else {
						// 如果 countText 不可見，恢復 finishLayout 的原始位置
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				} else {
					suggestholder.finishLayout.setVisibility(View.GONE);
				}

			} else {
				// Staff rows show the follow star, filled when the follow text holds the user's id
				// number.
				suggestholder.finishLayout.setVisibility(View.GONE);
				if(isSpecialUser) {
					suggestholder.libEditButton.setVisibility(View.GONE);
				} else {
					suggestholder.libEditButton.setVisibility(View.VISIBLE);
				}
				suggestholder.followButton.setVisibility(View.VISIBLE);
				if(follow.contains(userInfo.getIdno())) {
					suggestholder.followButton.setImageResource(R.drawable.icon_star_yellow);
				} else {
					suggestholder.followButton.setImageResource(R.drawable.icon_star_outline);
				}
				// The help mark shows only for rows flagged "1" for the principal and only to
				// principal accounts.
				if(notitoprincipal.equals("1") && UserRoleUtil.isPrincipalAccount()) {
					suggestholder.helpLayout.setVisibility(View.VISIBLE);
				} else {
					suggestholder.helpLayout.setVisibility(View.GONE);
				}
				// Special users see rows from many schools, so the school name is shown.
				if(isSpecialUser) {
					suggestholder.schnameText.setVisibility(View.VISIBLE);
					String schname = item.optString("schname");
					suggestholder.schnameText.setText(schname);
				} else {
					suggestholder.schnameText.setVisibility(View.GONE);
				}
				// Reset here and set again below only when the row is overdue.
				suggestholder.overdueLayout.setVisibility(View.GONE);
			}

			String[] tagIds = item.optString("suggest_type_id").split(",");
			// Clears chips left by the row this holder showed before.
			suggestholder.libLayout.removeAllViews();

			if(tagIds.length>0){
				if(schoolTypeMap.containsKey(schno)) {
					HashMap typeMap = (HashMap)schoolTypeMap.get(schno);
					if(typeMap.containsKey(tagIds[0])) {
						JSONObject typeJson = (JSONObject) typeMap.get(tagIds[0]);
						String overtime  = "0";
						if(typeJson.has("overtime")) {
							overtime  = typeJson.optString("overtime");
						}
						// Same deadline rule as filterByTab, here using nowTime from the adapter's
						// build time.
						String overTimeLine = DateTools.adjustDate(datetime.substring(0,12), 12, Integer.parseInt(overtime), "yyyyMMddHHmm");
						AppLog.debug(tag, "overtimeline = " + overTimeLine);
						AppLog.debug(tag, "nowTime = " + nowTime);
						// Overdue marks go only to open rows and never to parents.
						if(Double.parseDouble(overTimeLine) < Double.parseDouble(nowTime) && status.equals("1") && !userInfo.getRole().equals("par")) {
							suggestholder.overdueText.setText(String.format("逾期%s", DateTools.timeAgo(overTimeLine, 2)));
							suggestholder.overdueLayout.setVisibility(View.VISIBLE);
						}
					}


					// One layout object is shared by all chips in the row, each getting a 2dp end
					// margin.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
					params.setMarginEnd(DensityUtil.dpToPx(2.0f, context));
					// Adds a chip for each listed type id the school knows.
					for(int i = 0; i < tagIds.length; i++) {
						// skip type ids that the school has no type entry for
						if(!typeMap.containsKey(tagIds[i])) continue;
						String typeName = ((JSONObject)typeMap.get(tagIds[i])).optString("name");
						AlleTextView tag = new AlleTextView(context);
						tag.setText(typeName);
						tag.setBackgroundResource(R.drawable.pub_bg_green4);
						tag.setTextColor(Color.WHITE);
						tag.setLayoutParams(params);
						suggestholder.libLayout.addView(tag);
					}
				}

			}

		}

		/**
		 * All rows use one layout and one holder type.
		 */
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View listitem = inflater.inflate(R.layout.models_suggest_list_item, parent, false);
			return new SuggestViewHolder(listitem);
		}

		/**
		 * Holds a row's views and opens the chat screen when the row is tapped.
		 */
		class SuggestViewHolder extends RecyclerView.ViewHolder {
			public AlleTextView countText;
			public LinearLayout libLayout;
			AlleTextView schnameText;
			AlleTextView nameText;
			AlleTextView overdueText;
			AlleTextView contentText;
			AlleTextView dateText;
			LinearLayout layout;
			RoundedImageView picView;
			ImageView libEditButton;
			ImageView followButton;
			public LinearLayout overdueLayout;
			public LinearLayout helpLayout;
			public LinearLayout finishLayout;

			SuggestViewHolder(View view) {
				super(view);
				layout = view.findViewById(R.id.layout);
				countText = (AlleTextView) view.findViewById(R.id.countText);
				schnameText = (AlleTextView) view.findViewById(R.id.schnameText);
				nameText = (AlleTextView) view.findViewById(R.id.nameText);
				overdueText = (AlleTextView) view.findViewById(R.id.overdueText);
				contentText = (AlleTextView) view.findViewById(R.id.contentText);
				dateText = (AlleTextView) view.findViewById(R.id.dateText);
				libLayout = (LinearLayout) view.findViewById(R.id.libLayout);
				overdueLayout = (LinearLayout) view.findViewById(R.id.overdueLayout);
				helpLayout = (LinearLayout) view.findViewById(R.id.helpLayout);
				libEditButton = (ImageView) view.findViewById(R.id.libEditBtn);
				followButton = (ImageView) view.findViewById(R.id.followBtn);
				picView = (RoundedImageView)  view.findViewById(R.id.picView);
				finishLayout = (LinearLayout)  view.findViewById(R.id.finishLayout);

				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(appSession.isRapidTap()) return;
						// A negative position means the holder is not bound to an item at that
						// moment, so the tap is dropped.
						if(getAdapterPosition() < 0) return;
						JSONObject item = (JSONObject)displayList.get(getAdapterPosition());
						Intent intent = new Intent(context, SuggestChatActivity.class);
						// Passes the whole row as JSON text and uses request code 100 so returning
						// reloads the list.
						intent.putExtra("data", item.toString());
						startActivityForResult(intent, 100);
					}
				});
			}


		}

	}

}
