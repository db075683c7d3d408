/*
 * Shows a list of Q&A entries filtered by a row of type tags. It turns on editing in the adapter
 * only for a principal account. onCreate stores the shared AppGlobals session, then initialize
 * wires the adapter, views and tag layout and starts two independent requests, getQA and
 * getSuggestType. Both replies arrive through onResultArray, which fills qaItems or typeItems and
 * then reruns filterQaByType, so the list is right whichever reply lands last. Tag taps change
 * selectedTypeId and refilter. Item actions either open SuggestQAEditActivity or post an updateQA
 * request, and each updateQA reply or successful editor return starts a fresh getQA fetch.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient2;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.ApiCallback;

import app.core2.AccountManager;

import app.identity.UserRoleUtil;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import flow.FlowViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SuggestQAListActivity extends BaseActivity implements UploadResultListener, ApiCallback,
		SuggestActionListener {
	private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	/**
	 * Tag data as JSONObjects, each with a "selected" flag that drives its styling; the list is
	 * final and the tag adapter is built on it, so it is cleared and refilled in place.
	 */
	private final ArrayList typeItems = new ArrayList();
	/**
	 * Every entry from the last getQA reply, unfiltered; filteredItems is rebuilt from it.
	 */
	private final ArrayList qaItems = new ArrayList();
	/**
	 * Subset of qaItems whose suggest_type_id equals selectedTypeId; this is the list handed to
	 * the adapter, so positions reported to onItemAction index into it.
	 */
	private final ArrayList filteredItems = new ArrayList();
	TagFlowLayout typeFlowLayout;
	private UserInfo userConfig;
	private AppGlobals apiSession;
	private LayoutInflater inflater;
	private SuggestQaAdapter questionAdapter;
	private RecyclerView qaRecycler;
	/**
	 * Stays 0 until the first getSuggestType reply sets it to the first type's id; a getQA reply
	 * that arrives earlier shows only entries whose suggest_type_id is 0 or missing, since optInt
	 * falls back to 0.
	 */
	private int selectedTypeId = 0;

	/**
	 * Order matters: the adapter must exist before findViews attaches it, typeFlowLayout must be
	 * found before setupTypeTags gives it an adapter, and loading starts last so replies find the
	 * views ready.
	 */
	private void initialize() {
		userConfig = AccountManager.getInstance(this).getCurrentUser();
		inflater = LayoutInflater.from(this);

		questionAdapter = new SuggestQaAdapter(this);
		if (UserRoleUtil.isPrincipalAccount()) {
			questionAdapter.setEditable(true);
		}

		setupEmptyState();

		findViews();
		setupListeners();

		setupTypeTags();

		loadAll();
	}

	private void setupEmptyState() {

	}

	@Override
	public void onViewReady() {

	}

	private void loadAll() {
		fetchQaList();
		fetchTypes();
	}

	/**
	 * Keeps only exact matches, e.g. with selectedTypeId 3 an entry with suggest_type_id 3 stays
	 * and one with 5 is dropped; it runs after each reply and each tag tap.
	 */
	private void filterQaByType() {
		filteredItems.clear();

		for (int i = 0; i < qaItems.size(); i++) {
			JSONObject data = (JSONObject) qaItems.get(i);
			boolean isMatch = data.optInt("suggest_type_id") == this.selectedTypeId;

			if (isMatch) {
				this.filteredItems.add(data);
			}
		}

		questionAdapter.setItems(this.filteredItems);
	}

	private void findViews() {
		typeFlowLayout = findViewById(R.id.flowLayout);
		qaRecycler = findViewById(R.id.qaRecycle);

		qaRecycler.setLayoutManager(new LinearLayoutManager(this));
		qaRecycler.setAdapter(questionAdapter);
	}

	private void setupListeners() {

	}

	/**
	 * Replaces qaItems with every object in the reply, in reply order; a non-object element makes
	 * getJSONObject throw out to onResultArray.
	 */
	private void onQaListLoaded(JSONArray dataArray, JSONObject extra) throws JSONException {
		qaItems.clear();

		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);

			qaItems.add(item);
		}

		filterQaByType();
	}

	private void onTypesLoaded(JSONArray dataArray, JSONObject extra) throws JSONException {
		typeItems.clear();

		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);

			// The first type starts selected and becomes the filter; an empty reply leaves no tag
			// selected and selectedTypeId at its previous value.
			if (i == 0) {
				item.put("selected", true);
				this.selectedTypeId = item.optInt("id");
			}

			typeItems.add(item);
		}

		// Rebuilds the tags from the refilled typeItems so the first one shows as selected.
		typeFlowLayout.refresh();

		filterQaByType();
	}

	///////////////////////////
	// View ModelTop
	///////////////////////////
	private void showModeltop(String title, int funid) {
		// Adds the header into modeltopLayout the first time and replaces it on later calls, so
		// repeated calls swap the header instead of stacking another.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment frag = fm.findFragmentById(R.id.modeltopLayout);
		Modeltop modelView = Modeltop.newInstance(title, funid);
		if (frag == null) {
			ft.add(R.id.modeltopLayout, modelView);
			ft.commit();
		} else {
			ft.replace(R.id.modeltopLayout, modelView);
			ft.commit();
		}
	}

	///////////////////////////
	// Setup Type Tags
	///////////////////////////
	private void setupTypeTags() {
		// The header's function id depends on the role; the title is the same for both.
		if (UserRoleUtil.isPrincipalAccount()) {
			showModeltop("意見受理", 163);
		} else {
			showModeltop("意見受理", 1);
		}

		typeFlowLayout.setAdapter(new TagAdapter(this.typeItems) {
			@Override
			public View getView(FlowViewHolder viewHolder, int position, Object data) {
				JSONObject item = (JSONObject) data;

				return getTagView(viewHolder, position, item);
			}

			@Override
			public void onSelected(int position, View view) {
				super.onSelected(position, view);

				JSONObject item = (JSONObject) typeItems.get(position);

				try {
					// Every flag is cleared first, so the tapped tag ends up as the only selected
					// one; notifyDataChanged then restyles all tags before the list is refiltered
					// by that tag's id.
					for (int i = 0; i < typeItems.size(); i++) {
						((JSONObject) typeItems.get(i)).put("selected", false);
					}

					boolean isSelect = item.has("selected") && item.getBoolean("selected");

					item.put("selected", !isSelect);
					notifyDataChanged();

					selectedTypeId = item.optInt("id");
					filterQaByType();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public View getTagView(FlowViewHolder viewHolder, int position, JSONObject item) {
				View view = inflater.inflate(R.layout.models_suggest_qa_list_type_item, viewHolder, false);
				LinearLayout layout = view.findViewById(R.id.layout);
				ImageView icon = view.findViewById(com.youth.banner.R.id.icon);
				AlleTextView titleText = view.findViewById(R.id.titleText);

				// The tag is read back from typeItems by position, so the flag set in onSelected
				// decides the styling.
				item = (JSONObject) typeItems.get(position);

				String title = item.optString("name");
				boolean selected = item.optBoolean("selected");

				titleText.setText(title);

				// Selected tags get the green background and text and show the icon; others get
				// the white background and grey text and hide the icon.
				if (selected) {
					layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
					icon.setVisibility(View.VISIBLE);
					titleText.setTextColor(Color.parseColor("#19ad80"));
					titleText.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					layout.setBackgroundResource(R.drawable.pub_bg_white_selected_white);
					icon.setVisibility(View.GONE);
					titleText.setTextColor(Color.parseColor("#868686"));
					titleText.setInputType(InputType.TYPE_NULL);
				}

				return view;
			}
		});
	}

	/**
	 * Shows the server message as an error dialog, or the unknown-error string when there is no
	 * message key. Text up to and including the first colon is dropped, e.g. "E12:Token expired"
	 * shows "Token expired". A message without a colon shows whole, because indexOf returns -1 and
	 * the substring starts at 0.
	 */
	@Override
	public void onResult(JSONObject jsData, String apiName) {
		try {
			String msg = jsData.has("message") ? jsData.getString("message") : getString(R.string.unkoown_error);
			msg = msg.substring(msg.indexOf(":") + 1);

			new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(msg)
					.setPositiveButton(R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResultArray(JSONArray jsArr, String apiName, JSONObject extra) throws JSONException {
		AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + jsArr);
		AppLog.debug(simpleName, "ApiName = " + apiName + " extra = " + extra);

		// Dispatches on the name given to the request: getQA and getSuggestType fill their lists,
		// an updateQA reply refetches the list and shows a notice, and other names are ignored.
		switch (apiName) {
			case "getQA":
				onQaListLoaded(jsArr, extra);
				break;

			case "updateQA":
				fetchQaList();

				new AlertDialog.Builder(this).setTitle(R.string.notice)
						.setMessage("儲存完成")
						.setPositiveButton(R.string.confirm, null)
						.show();
				break;

			case "getSuggestType":
				onTypesLoaded(jsArr, extra);
				break;

			default:
				break;
		}
	}

	@Override
	public void onAddItem() {
		Intent intent = new Intent(this, SuggestQAEditActivity.class);
		// onActivityResult does not check the request code, so any RESULT_OK return from the
		// editor refetches.
		startActivityForResult(intent, 100);
	}

	/**
	 * position indexes filteredItems. "edit" opens the editor with the entry serialised under
	 * "data", while "top" and "del" build updateQA bodies for postUpdate, "del" only after the
	 * user confirms.
	 */
	@Override
	public void onItemAction(int position, String actionType) {
		JSONObject item = (JSONObject) filteredItems.get(position);

		switch (actionType) {
			case "edit":
				Intent intent = new Intent(this, SuggestQAEditActivity.class);

				intent.putExtra("isEdit", true);
				intent.putExtra("data", item.toString());

				startActivityForResult(intent, 101);
				break;

			case "top":
				JSONObject postData = new JSONObject();

				try {
					postData.put("method", "updateQA");
					postData.put("id", item.opt("id"));
					// Flips the pin: "1" becomes "0", and anything else, including a missing value
					// read as an empty string, becomes "1".
					postData.put("top", item.optString("top").equals("1") ? "0" : "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				postUpdate(postData);
				break;

			case "del":
				String msg = String.format("確定要刪除QA - %s", item.optString("question"));

				new AlertDialog.Builder(this).setTitle(R.string.notice)
						.setMessage(msg)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								JSONObject postData = new JSONObject();

								try {
									postData.put("method", "updateQA");
									postData.put("id", item.opt("id"));
									postData.put("status", "2");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								postUpdate(postData);
							}
						})
						.setNeutralButton(R.string.cancel, null)
						.show();

				break;

			default:
				break;
		}
	}

	/**
	 * The reply comes back through onResultArray under "getQA"; this needs apiSession, which
	 * onCreate sets before initialize runs.
	 */
	protected void fetchQaList() {
		try {
			JSONObject postData = new JSONObject();

			postData.put("method", "getQA");

			new ApiClient2(this).requestSetting("getQA", apiSession.getTargetUrlBase(), postData, apiSession.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for the type list, answered under "getSuggestType".
	 */
	protected void fetchTypes() {
		try {
			JSONObject postData = new JSONObject();

			postData.put("method", "getSuggestType");

			new ApiClient2(this).requestSetting("getSuggestType",
					apiSession.getTargetUrlBase(),
					postData,
					apiSession.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the body's own "method" field as the method name, so each caller decides the operation
	 * only through the body.
	 */
	protected void postUpdate(JSONObject postData) {
		try {
			new ApiClient2(this).sendWithMethod(postData.optString("method"),
					apiSession.getTargetUrlBase(),
					postData,
					apiSession.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void goBack() {
		finish();
	}

	///////////////////////////
	// Event
	///////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Refetches after any successful editor return, whether it came from adding or editing.
		if (resultCode == RESULT_OK) {
			fetchQaList();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The session must be stored before initialize, since loadAll reads its URL base and
		// access token.
		apiSession = AppGlobals.getInstance();
		apiSession.pushActivity(this);

		setContentView(R.layout.models_suggest_qa_list);
		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event closes the screen; repeats from a held key fall through to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
