/*
 * Builds a horizontal row of tabs from JSON strings passed as fragment arguments, where each
 * object supplies a title and two image resource ids ("icon", "icon_select"). onCreate parses the
 * arguments into jsonTabs, then onCreateView inflates the container and calls populateTabs, which
 * rebuilds every tab view and reports the selected index to the host through
 * AbsentRefreshListener.onTabSelected. Tapping a different tab updates currentIndex and rebuilds
 * the whole row. The host activity must implement AbsentRefreshListener, and only tabType 1 is
 * laid out.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 標籤頁，可輸入指定的圖片
 */
@Deprecated
public class TabFragment2 extends Fragment {
	/**
	 * Keeps only the text after the last dot of the class name, e.g. "a.b.TabFragment2" becomes
	 * "TabFragment2".
	 */
	private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private List jsonTabs;
	private AbsentRefreshListener listener;

	private AppGlobals sessionManager;
	private Activity activity;
	private int currentIndex;
	private int tabType;
	private LinearLayout tabContainer;

	// 各 Tab 的 Badge 數量
	private List badgeCounts = new ArrayList();

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		// Rebuilding reuses tabContainer, so this needs onCreateView to have run; it also fires
		// onTabSelected again for the new index.
		this.currentIndex = currentIndex;
		this.populateTabs();
	}

	public static TabFragment2 newInstance(String[] jsons, int index, int type) {
		TabFragment2 fragment = new TabFragment2();
		Bundle args = new Bundle();
		args.putStringArray("jsons", jsons);
		args.putInt("index", index);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof AbsentRefreshListener) {
			listener = (AbsentRefreshListener) context;
			// The same context is also cast to Activity, so the host has to be both an
			// AbsentRefreshListener and an Activity.
			activity = (Activity) context;
			sessionManager = AppGlobals.getInstance();
		} else {
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jsonTabs = new ArrayList<>();
		String[] jsons = new String[0];
		if (getArguments() != null) {
			jsons = getArguments().getStringArray("jsons");
		}
		// A null array counts as empty, and strings that fail to parse are skipped, so tab
		// positions can shift: with three strings and an invalid middle one, the third string
		// becomes tab 1.
		for (String json : jsons == null ? new String[0] : jsons) {
			JSONObject para = null;
			try {
				para = new JSONObject(json);
				jsonTabs.add(para);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AppLog.debug(logTag, "para = " + jsonTabs);

		// The index is not range-checked; a value past the last tab leaves every tab unselected
		// and the listener is not called.
		currentIndex = getArguments().getInt("index");
		tabType = getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab2, container, false);
		tabContainer = (LinearLayout) view.findViewById(R.id.tabLayout);

		populateTabs();
		return view;
	}

	private void populateTabs() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout layout;

		// Clearing first keeps repeated calls from stacking duplicate tabs.
		tabContainer.removeAllViews();
		for (int index = 0; index < jsonTabs.size(); index++) {
			switch (tabType) {
			case 1:
				layout = (LinearLayout) inflater.inflate(R.layout.fragment_tab_item3, null);
				ImageView icon = (ImageView) layout.findViewById(R.id.icon);
				AlleTextView title = (AlleTextView) layout.findViewById(R.id.title);
				AlleTextView count = (AlleTextView) layout.findViewById(R.id.count);
				View barView = layout.findViewById(R.id.barView);
				count.setVisibility(View.GONE);

				JSONObject para;
				if (jsonTabs.get(index) == null)
					para = new JSONObject();
				else
					para = (JSONObject) jsonTabs.get(index);

				title.setText(para.optString("title"));
				if (index < badgeCounts.size()) {
					count.setText(String.valueOf(badgeCounts.get(index)));
				}

				// optInt yields 0 when the key is missing, so a tab without an icon id gets
				// resource 0. The listener is notified on every rebuild, including the first one
				// from onCreateView.
				if(currentIndex == index) {
					icon.setImageResource(para.optInt("icon_select"));
					if (tabType == 1) {
						title.setTextColor(Color.parseColor("#ffa700"));
						barView.setBackgroundColor(Color.parseColor("#ffa700"));
					}
					listener.onTabSelected(index);
				} else {
					icon.setImageResource(para.optInt("icon"));
					if (tabType == 1) {
						title.setTextColor(Color.parseColor("#575757"));
						barView.setBackgroundColor(Color.parseColor("#ffffff"));
					}
				}

				final int finalIndex = index;
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping the already selected tab does nothing, which avoids a needless
						// rebuild and a repeated callback.
						if (getCurrentIndexOf(TabFragment2.this) != finalIndex) {
							setCurrentIndex(finalIndex);
						}
					}
				});
				layout.setLayoutParams(layoutParams);
				tabContainer.addView(layout);
				break;
			// Any tabType other than 1 throws, but only when at least one tab exists, because the
			// switch runs inside the loop.
			default:
				throw new IllegalStateException("Unexpected value: " + tabType);
			}
		}
	}

	static int getCurrentIndexOf(TabFragment2 fragment) {
		return fragment.currentIndex;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}
