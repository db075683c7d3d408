/*
 * Presents a fixed two-entry settings menu for the suggestion feature and opens the matching
 * screen when an entry is tapped. initialize shows the header fragment, attaches SettingAdapter to
 * the recycler and fills items with hard-coded JSONObjects, each holding a display title and a
 * type key. The inner adapter reads the outer items field directly. Each row's click listener
 * looks up the tapped entry's type and passes it to openPage, which chooses the activity to start.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ApiCallback;
import app.core.AppGlobals;

import app.core2.AccountManager;

import app.date.DateTools;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SuggestSettingListActivity extends BaseActivity implements ApiCallback {
	private UserInfo userConfig;
	private AppGlobals apiSession;
	private LayoutInflater inflater;
	private RecyclerView recycler;
	private SettingAdapter settingAdapter;
	/**
	 * The inner adapter reads this field on every call, so replacing the list in loadItems is
	 * picked up after the notify.
	 */
	private ArrayList items = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apiSession = AppGlobals.getInstance();
		apiSession.pushActivity(this);

		setContentView(R.layout.models_suggest_setting_list);
		initialize();
	}

	@Override
	public void onViewReady() {
	}

	/**
	 * The adapter is created before setupRecycler attaches it, and loadItems runs last so its
	 * notify reaches an attached adapter.
	 */
	private void initialize() {
		userConfig = AccountManager.getInstance(this).getCurrentUser();
		inflater = LayoutInflater.from(this);
		settingAdapter = new SettingAdapter(this);

		showModeltop("意見受理", 1);

		setupRecycler();
		loadItems();
	}

	private void setupRecycler() {
		recycler = findViewById(R.id.recyclerview);

		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.setAdapter(this.settingAdapter);
	}

	private void loadItems() {
		items = new ArrayList();

		// Each row is an anonymous JSONObject filled in an instance initializer; its "type" value
		// is what openPage switches on.
		items.add(new JSONObject() {
			{
				try {
					put("title", "訊息逾期時間 ＆ 提問類型");
					put("type", "lib");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		items.add(new JSONObject() {
			{
				try {
					put("title", "Q & A");
					put("type", "qa");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		settingAdapter.notifyDataSetChanged();
	}

	/////////////////////////////////
	// Adapter
	/////////////////////////////////
	class SettingAdapter extends RecyclerView.Adapter {
		private String smallSpacing = "";
		private String largeSpacing = "";

		private final Context context;
		private final LayoutInflater inflater;

		public SettingAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;

			this.smallSpacing = DateTools.currentTimestamp(8);
			this.largeSpacing = DateTools.currentTimestamp(14);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Rows show only the title; the type is read when the row is clicked.
			JSONObject postItem = (JSONObject) items.get(position);
			SettingAdapter.ItemViewHolder dataHolder = ((SettingAdapter.ItemViewHolder) holder);

			String title = postItem.optString("title");

			dataHolder.titleView.setText(title);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = this.inflater.inflate(R.layout.models_suggest_setting_list_item, parent, false);
			return new ItemViewHolder(itemView);
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			AlleTextView titleView;
			RelativeLayout layoutView;

			ItemViewHolder(View itemView) {
				super(itemView);

				titleView = itemView.findViewById(R.id.titleText);
				layoutView = itemView.findViewById(R.id.layout);

				layoutView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getAdapterPosition is negative while the row has no valid position, such
						// as during an update, so the click is dropped instead of indexing items
						// with -1.
						if (getAdapterPosition() < 0) { return; }

						JSONObject item = (JSONObject) items.get(getAdapterPosition());
						String type = item.optString("type");

						openPage(type);
					}
				});
			}
		}
	}

	///////////////////////////
	// Functions
	///////////////////////////
	private void openPage(String type) {
		if (apiSession.isNfcSupported()) {
			// Types other than "qa" and "lib" start nothing.
			switch (type) {
				case "qa":
					Intent qaIntent = new Intent(this, SuggestQAListActivity.class);
					startActivity(qaIntent);
					break;

				case "lib":
					Intent libIntent = new Intent(this, SuggestLibEditActivity.class);
					startActivity(libIntent);
					break;
			}
		}
	}

	///////////////////////////
	// View ModelTop
	///////////////////////////
	private void showModeltop(String title, int funid) {
		// Adds the header into modeltopLayout the first time and replaces it afterwards, so
		// repeated calls do not stack headers.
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
	// Event
	///////////////////////////
	@Override
	public void goBack() {
		finish();
	}

	/**
	 * Does nothing on this screen.
	 */
	@Override
	public void onAddItem() { }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes the screen; held-key repeats go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
