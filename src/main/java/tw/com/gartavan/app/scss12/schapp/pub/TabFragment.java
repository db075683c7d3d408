/*
 * Renders a horizontal strip of selectable tabs in a RecyclerView, one tab per JSON object that
 * the factory methods pass as strings in the fragment arguments. The integer item type picks the
 * item layout, the widths and margins set in applyLayout and onCreateView, and the keys and colors
 * onBindViewHolder uses. Setup follows the lifecycle: onAttach takes the host as listener,
 * onCreate parses arguments, and onCreateView binds views, builds the adapter and sizes tabs. A
 * tap reports the position through onTabSelected, then setSelectedIndex redraws every tab, because
 * the inner adapter reads the fragment's items, selectedIndex, itemWidth and itemType directly.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AbsentRefreshListener;
import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import app.ui.DensityUtil;
import app.ui.ViewStyler;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The hosting activity must implement AbsentRefreshListener. The public setters only work after
 * onCreateView has created the adapter, because both of them notify it.
 */
@Deprecated
public class TabFragment extends Fragment {

    private RecyclerView recyclerView;
    private RelativeLayout tabLayout;
    private TabAdapter adapter;
    /**
     * The host activity, set in onAttach and cleared in onDetach; tap handlers and onCreateView
     * call it.
     */
    private AbsentRefreshListener listener;

    /**
     * Holds one parsed JSONObject per tab. onBindViewHolder casts every element to JSONObject, so
     * any list passed to setItems must hold JSONObjects too.
     */
    private List items;
    /**
     * itemWidth is the minimum width given to each tab, normally screenWidth / numPerView.
     * selectedIndex is a list position compared against each bound position.
     */
    private int itemCount, numPerView, selectedIndex, screenWidth, itemWidth;
    /**
     * onCreate replaces this with the item_type argument, which reads as 0 if the key is absent,
     * so the default of 1 only holds until then.
     */
    private int itemType = 1;

    private Activity activity;
    private AppGlobals appGlobals;
    private final int[] pressBackgrounds = new int[]{
            R.drawable.pub_btn_blue_press2,
            R.drawable.pub_btn_green_press,
            R.drawable.pub_btn_lightgreen_press,
    };
    /**
     * Set only when there is exactly one tab; type 20 applies itemWidth only in that case.
     */
    private boolean fullWidth = false;

    public TabFragment() {
        // Required empty public constructor
    }


    /**
     * Builds a fragment with the item type fixed to 1. list holds one JSON object string per tab,
     * index is the initially selected position and numPerView is how many tabs share the screen
     * width.
     */
    public static TabFragment newInstance(String[] list, int index, int numPerView) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putStringArray("jsons", list);
        args.putInt("index", index);
        args.putInt("numPerView", numPerView);
        args.putInt("item_type", 1);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Same as the three-argument factory, but with a caller-chosen item type, which drives every
     * layout and binding branch below.
     */
    public static TabFragment newInstance(String[] list, int index, int numPerView, int item_type) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putStringArray("jsons", list);
        args.putInt("index", index);
        args.putInt("numPerView", numPerView);
        args.putInt("item_type", item_type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Computes itemWidth, installs a horizontal LinearLayoutManager and a new adapter, then
     * applies type-specific backgrounds, margins and width corrections. It must run after
     * onCreate, which supplies items and numPerView, and after bindViews, which supplies
     * recyclerView and tabLayout.
     */
    private void applyLayout() {
        screenWidth = appGlobals.getScreenWidth();
        itemCount = items.size();
        // Integer division, so numPerView must be nonzero. Example: screenWidth 1080 and
        // numPerView 4 give 270 px per tab; the remainder of an uneven split is dropped.
        itemWidth = screenWidth / numPerView;
        // A lone tab takes the full screen width, but the type branches below (4, 10, 11, 13) can
        // still overwrite itemWidth.
        if (itemCount == 1) {
            itemWidth = screenWidth;
            fullWidth = true;
        }
        // layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created here, so setItems and setSelectedIndex, which both notify it,
        // cannot be called before onCreateView.
        adapter = new TabAdapter(activity);
        recyclerView.setAdapter(adapter);
        if (itemType == 3) {
            tabLayout.setBackgroundColor(Color.parseColor("#1c1c1c"));
        } else if (itemType == 4) {
            // Compares simple class names before the cast, so the speech-button correction applies
            // only inside an activity whose simple name contains the homepage activity's name.
            if (activity.getClass().getSimpleName().contains(HomepageActivityV1.class.getSimpleName())) {
                HomepageActivityV1 activity1 = (HomepageActivityV1) activity;
                View speechBtn = activity1.findViewById(R.id.speechBtn);
                // When the speech button is shown, its dimension is taken out of the screen width
                // before splitting. Example: screenWidth 1080, pic_size_4 of 120 px and numPerView
                // 4 give (1080 - 120) / 4 = 240.
                if (speechBtn.getVisibility() == View.VISIBLE) {
                    float size = activity.getResources().getDimension(R.dimen.pic_size_4);
                    itemWidth = (int) ((screenWidth - size) / numPerView);
                }
            }
            tabLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        } else if (itemType == 5) {
            // Fresh WRAP_CONTENT params replace the ones the layout file gave the list, so any
            // relative positioning rules from the XML are dropped for this type.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            recyclerView.setLayoutParams(lp);
        } else if (itemType == 9) {
            // Forces the first tab to be selected regardless of the index argument. It works here
            // only because the adapter was set just above.
            setSelectedIndex(0);
            tabLayout.setBackgroundColor(Color.parseColor("#2d4e7c"));
        } else if (itemType == 10) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            // 24 dp is used both as the side margin and as the bottom padding, and the width
            // subtracts three margins from the screen. Example: if dpToPx returns 72, screenWidth
            // 1080 and numPerView 4 give (1080 - 216) / 4 = 216.
            float margin = DensityUtil.dpToPx(24, activity);
            itemWidth = (int) ((screenWidth - 3 * margin) / numPerView);
            lp.setMargins((int) margin, 0, (int) margin, 0);
            recyclerView.setLayoutParams(lp);
            recyclerView.setPadding(0, 0, 0, (int) margin);
            tabLayout.setBackgroundColor(Color.parseColor("#007ba0"));
        } else if (itemType == 11) {
            // Reserves three 8 dp gaps; onCreateView later sets matching 8 dp margins on the left,
            // top and right for this type.
            float dp8 = DensityUtil.dpToPx(8, activity);
            itemWidth = (int) ((screenWidth - dp8 * 3) / numPerView);
        } else if (itemType == 13) {
            // Four 8 dp gaps are reserved from the width. Only the left, top and bottom margins
            // are set here, and the right margin stays 0.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            float dp8 = DensityUtil.dpToPx(8, activity);
            itemWidth = (int) ((screenWidth - dp8 * 4) / numPerView);
            lp.setMargins((int) dp8, (int) dp8, 0, (int) dp8);
            recyclerView.setLayoutParams(lp);
        }
    }

    /**
     * Looks up the list and its container in the inflated fragment_tab layout. Both must exist
     * there, since applyLayout dereferences them without a check.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        tabLayout = (RelativeLayout) view.findViewById(R.id.tabLayout);
    }

    /**
     * Replaces the tab data and redraws all tabs. selectedIndex is left unchanged, so it keeps
     * pointing at the same position in the new list.
     */
    public void setItems(List items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the position and rebinds every item with notifyDataSetChanged, not just the old and
     * new tabs, so each case's selected and unselected styling is reapplied across the strip.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException when the host does not implement
        // AbsentRefreshListener, since tap handlers and onCreateView call listener.onTabSelected.
        if (context instanceof AbsentRefreshListener) {
            this.listener = (AbsentRefreshListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        // The same context is cast to Activity. It is used for the layout manager, the adapter,
        // resources and density conversions.
        this.activity = (Activity) context;
        appGlobals = AppGlobals.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument string is parsed into a JSONObject. A string that fails to parse is logged
        // and skipped, so positions then count only the remaining items. Example: three strings
        // with the second one malformed give two tabs, and index 1 selects the third original
        // entry.
        items = new ArrayList();
        String[] jsons = new String[0];

        if (getArguments() != null)
            jsons = getArguments().getStringArray("jsons");
        // A missing or null jsons array yields an empty strip rather than looping over null.
        if (jsons == null) jsons = new String[0];
        for (String json : jsons) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                items.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // These reads expect the arguments set by newInstance. Absent keys read as 0.
        selectedIndex = getArguments().getInt("index");
        numPerView = getArguments().getInt("numPerView");
        itemType = getArguments().getInt("item_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        // Order matters: views must be bound before applyLayout touches them, and applyLayout must
        // create the adapter before setSelectedIndex below notifies it.
        bindViews(view);
        applyLayout();
        // Types 1 and 4 always start on tab 0 and report it to the host, ignoring the index
        // argument. Types 6, 8, 9, 19, 21, 22 and 23 get zero list margins, and type 11 gets 8 dp
        // margins on the left, top and right. Every other type keeps the margins from applyLayout
        // or the XML.
        if (itemType != 1 && itemType != 4) {
            if (itemType != 6 && itemType != 8 && itemType != 9 && itemType != 19 &&
                    itemType != 21 &&
                    itemType != 22 &&
                    itemType != 23) {
                if (itemType == 11) {
                    int dp8 = DensityUtil.dpToPx(8, activity);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                    lp.setMargins(dp8, dp8, dp8, 0);
                    recyclerView.setLayoutParams(lp);
                }
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                recyclerView.setLayoutParams(lp);
            }
        } else {
            // The host hears about tab 0 before the strip is redrawn with it selected.
            listener.onTabSelected(0);
            setSelectedIndex(0);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds the host; click handlers read this
        // field.
        listener = null;
    }

    /**
     * The adapter has no data of its own and reads the fragment's fields directly, so every bind
     * reflects the current items, selectedIndex, itemWidth and itemType.
     */
    public class TabAdapter extends RecyclerView.Adapter {
        private final Context context;

        TabAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Follows the items field, which setItems can replace.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
            // fragment_tab_item is the fallback for type 1 and any type not listed. The pairs 2/3,
            // 14/15 and 17/18 and the group 21/22/23 share layouts and are told apart later when
            // binding. Every layout must contain a LinearLayout with id layout, since the holder
            // constructor attaches its click listener to it.
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item, p, false);
            if (itemType == 2 || itemType == 3) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item2, p, false);
            } else if (itemType == 4) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item5, p, false);
            } else if (itemType == 5) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item6, p, false);
            } else if (itemType == 6) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item7, p, false);
            } else if (itemType == 8) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item8, p, false);
            } else if (itemType == 9) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item9, p, false);
            } else if (itemType == 10) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item10, p, false);
            } else if (itemType == 11) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item11, p, false);
            } else if (itemType == 12) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item12, p, false);
            } else if (itemType == 13) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item13, p, false);
            } else if (itemType == 14) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item14, p, false);
            } else if (itemType == 15) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item14, p, false);
            } else if (itemType == 16) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item16, p, false);
            } else if (itemType == 17) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item17, p, false);
            } else if (itemType == 18) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item17, p, false);
            } else if (itemType == 19) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item19, p, false);
            } else if (itemType == 20) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item20, p, false);
            } else if (itemType == 21 || itemType == 22) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item21, p, false);
            } else if (itemType == 23) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item21, p, false);
            }
            TabViewHolder holder = new TabViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
            // Each case below uses only the holder views its own layout provides. A type without a
            // case, such as 7, gets the inflated layout with no data bound.
            final TabViewHolder vh = (TabViewHolder) holder;
            JSONObject json = (JSONObject) items.get(i);

            switch (itemType) {
                case 1:
                    // optInt yields 0 when unread_count is absent, which hides the badge. The icon
                    // keys hold drawable resource ids that are swapped on selection.
                    int unreadCount = json.optInt("unread_count");
                    vh.titleText.setText(json.optString("name"));
                    vh.layout.setMinimumWidth(itemWidth);
                    //Badge
                    ViewStyler viewStyler = ViewStyler.with(context);
                    // The badge is restyled on every bind, because a recycled holder may come from
                    // any position.
                    viewStyler.backgroundColor("#ff0000").cornerRadius(10).padding(1, 1, 3, 3).applyTo(vh.unreadText);
                    if (unreadCount > 0) {
                        vh.unreadText.setText(String.valueOf(unreadCount));
                        vh.unreadText.setVisibility(View.VISIBLE);
                    } else {
                        vh.unreadText.setVisibility(View.GONE);
                    }
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#3c4386"));
                        vh.icon.setImageResource(json.optInt("icon_select"));
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#707070"));
                        vh.icon.setImageResource(json.optInt("icon"));
                    }
                    break;
                case 4:
                    // Mirrors type 1 except for the color of the selected title.
                    int unreadCount2 = json.optInt("unread_count");
                    vh.titleText.setText(json.optString("name"));
                    vh.layout.setMinimumWidth(itemWidth);
                    //Badge
                    ViewStyler viewStyler2 = ViewStyler.with(context);
                    viewStyler2.backgroundColor("#ff0000").cornerRadius(10).padding(1, 1, 3, 3).applyTo(vh.unreadText);
                    if (unreadCount2 > 0) {
                        vh.unreadText.setText(String.valueOf(unreadCount2));
                        vh.unreadText.setVisibility(View.VISIBLE);
                    } else {
                        vh.unreadText.setVisibility(View.GONE);
                    }
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#408ddd"));
                        vh.icon.setImageResource(json.optInt("icon_select"));
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#707070"));
                        vh.icon.setImageResource(json.optInt("icon"));
                    }
                    break;
                case 2:
                    // Type 2 reads the value key rather than name. Selection swaps both the text
                    // color and the background drawable, and no minimum width is set.
                    vh.titleText.setText(json.optString("value"));
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.WHITE);
                        vh.titleText.setBackgroundResource(R.drawable.pub_btn_green_press8);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#525252"));
                        vh.titleText.setBackgroundResource(R.drawable.pub_btn_white_press_4);
                    }
                    break;
                case 3:
                    // Type 3 reads group_name and stretches the title with weight 1 to fill the
                    // tab. The text color is the same in both states, so only the background marks
                    // selection.
                    vh.titleText.setText(json.optString("group_name"));
                    vh.layout.setMinimumWidth(itemWidth);
                    vh.titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    vh.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#e8e8e8"));
                        vh.titleText.setBackgroundResource(R.drawable.pub_bg_grey7);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#e8e8e8"));
                        vh.titleText.setBackgroundColor(Color.parseColor("#1c1c1c"));
                    }
                    break;
                case 5:
                    // Both name and value are shown. Selection reveals the icon and underbar,
                    // while unselected tabs make the bar INVISIBLE, which keeps its space in the
                    // layout.
                    String name = json.optString("name");
                    String value = json.optString("value");
                    vh.titleText.setText(name);
                    vh.valueText.setText(value);
                    if (selectedIndex == i) {
                        vh.icon.setVisibility(View.VISIBLE);
                        vh.titleText.setTextColor(Color.parseColor("#0aa88a"));
                        vh.valueText.setTextColor(Color.parseColor("#0aa88a"));
                        vh.underBar.setVisibility(View.VISIBLE);
                    } else {
                        vh.icon.setVisibility(View.GONE);
                        vh.titleText.setTextColor(Color.parseColor("#767676"));
                        vh.valueText.setTextColor(Color.parseColor("#767676"));
                        vh.underBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 6:
                    // Selection is signalled through setSelected, which state-list drawables in
                    // the layout can react to, and through a text color change.
                    vh.titleText.setText(json.optString("group_name"));
                    vh.layout.setMinimumWidth(itemWidth);
                    vh.titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    vh.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    if (selectedIndex == i) {
                        vh.titleText.setSelected(true);
                        vh.titleText.setTextColor(Color.parseColor("#007698"));
                    } else {
                        vh.titleText.setSelected(false);
                        vh.titleText.setTextColor(Color.parseColor("#808080"));
                    }
                    break;
                case 8:
                    // Colors here depend on the title text, not on selection. The two listed
                    // titles get their own colors and every other title is grey; selection only
                    // toggles the layout's selected state.
                    String title = json.optString("title");
                    String value_8 = json.optString("value");
                    vh.titleText.setText(title);
                    vh.countText.setText(value_8);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (title.equals("上架中")) {
                        vh.titleText.setTextColor(Color.parseColor("#442e81"));
                        vh.countText.setBackgroundColor(Color.parseColor("#442e81"));
                        vh.countText.setTextColor(Color.WHITE);
                    } else if (title.equals("待審核")) {
                        vh.titleText.setTextColor(Color.parseColor("#f84e47"));
                        vh.countText.setBackgroundColor(Color.parseColor("#d95d5d"));
                        vh.countText.setTextColor(Color.WHITE);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#707070"));
                        vh.countText.setBackgroundColor(Color.parseColor("#efefef"));
                        vh.countText.setTextColor(Color.parseColor("#6a6a6a"));
                    }
                    // optString returns an empty string for a missing value key, so a tab without
                    // a value hides its count.
                    if (value_8 == null || "".equals(value_8)) {
                        vh.countText.setVisibility(View.GONE);
                    } else {
                        vh.countText.setVisibility(View.VISIBLE);
                    }
                    if (selectedIndex == i) {
                        vh.layout.setSelected(true);
                    } else {
                        vh.layout.setSelected(false);
                    }
                    break;
                case 9:
                    // The selected title and underbar turn white; unselected ones get a pale title
                    // and a grey bar.
                    String viewpagerTitle_9 = json.optString("name");
                    vh.titleText.setText(viewpagerTitle_9);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.WHITE);
                        vh.underBar.setBackgroundColor(Color.WHITE);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#feffed"));
                        vh.underBar.setBackgroundColor(Color.GRAY);
                    }
                    break;
                case 10:
                    // The card shows the numbered name, while the plain title shows only the
                    // number. Example: position 2 with name A shows 3 as the title and "3. A" on
                    // the card. Only the selected tab shows the card, in place of its number.
                    String title_10 = String.format("%d. %s", i + 1, json.optString("name"));
                    vh.titleText.setText(String.valueOf(i + 1));
                    vh.layout.setMinimumWidth(itemWidth);
                    vh.valueText.setText(title_10);
                    if (selectedIndex == i) {
                        vh.titleText.setVisibility(View.GONE);
                        vh.card.setVisibility(View.VISIBLE);
                    } else {
                        vh.titleText.setVisibility(View.VISIBLE);
                        vh.card.setVisibility(View.GONE);
                    }
                    // Connector lines: the first tab hides its left line and the last hides its
                    // right one. With a single tab, position 0 matches the first branch, so its
                    // right line still shows.
                    if (i == 0) {
                        vh.linePic.setShowLeft(false);
                        vh.linePic.setShowright(true);
                    } else if (i == items.size() - 1) {
                        vh.linePic.setShowLeft(true);
                        vh.linePic.setShowright(false);
                    } else {
                        vh.linePic.setShowLeft(true);
                        vh.linePic.setShowright(true);
                    }
                    // Removing the listener set in the holder makes type 10 tabs ignore taps, so
                    // the selection changes only through setSelectedIndex.
                    vh.layout.setOnClickListener(null);
                    break;
                case 11:
                    String title_11 = json.optString("title");
                    String value_11 = json.optString("value");
                    vh.titleText.setText(title_11);
                    vh.countText.setText(value_11);
                    vh.card.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.card.setCardBackgroundColor(Color.parseColor("#037286"));
                        vh.titleText.setTextColor(Color.WHITE);
                        vh.countText.setBackgroundColor(Color.WHITE);
                        vh.countText.setTextColor(Color.parseColor("#037286"));
                    } else {
                        vh.card.setCardBackgroundColor(Color.parseColor("#d8d8d8"));
                        vh.titleText.setTextColor(Color.BLACK);
                        vh.countText.setBackgroundColor(Color.parseColor("#696969"));
                        vh.countText.setTextColor(Color.WHITE);
                    }
                    break;
                case 12:
                    // Progress-style binding: every tab up to and including selectedIndex gets the
                    // blue card. Example: with selectedIndex 2, tabs 0 and 1 have both lines blue,
                    // tab 2 has a blue left line and a grey right one, and tabs from 3 on are
                    // grey.
                    String title_12 = json.optString("name");
                    vh.layout.setMinimumWidth(itemWidth);
                    vh.valueText.setText(title_12);
                    if (selectedIndex >= i) {
                        vh.card.setCardBackgroundColor(Color.parseColor("#1b81cb"));
                    } else {
                        vh.card.setCardBackgroundColor(Color.parseColor("#898989"));
                    }
                    if (selectedIndex > i) {
                        vh.linePic2.setRightLineColor("#1b81cb");
                        vh.linePic2.setLeftLineColor("#1b81cb");
                    } else if (selectedIndex == i) {
                        vh.linePic2.setRightLineColor("#898989");
                        vh.linePic2.setLeftLineColor("#1b81cb");
                    } else {
                        vh.linePic2.setRightLineColor("#898989");
                        vh.linePic2.setLeftLineColor("#898989");
                    }
                    // Same end-of-strip rule as type 10, including the single-tab case.
                    if (i == 0) {
                        vh.linePic2.setShowLeft(false);
                        vh.linePic2.setShowright(true);
                    } else if (i == items.size() - 1) {
                        vh.linePic2.setShowLeft(true);
                        vh.linePic2.setShowright(false);
                    } else {
                        vh.linePic2.setShowLeft(true);
                        vh.linePic2.setShowright(true);
                    }
                    // Tabs of this type also ignore taps.
                    vh.layout.setOnClickListener(null);
                    break;
                case 13:
                    String title_13 = json.optString("name");
                    // A positive count is appended in parentheses: name Inbox with count 5 shows
                    // Inbox(5). A zero or missing count leaves the name alone.
                    int count_13 = json.optInt("count");
                    if (count_13 > 0) {
                        title_13 = String.format("%s(%d)", title_13, count_13);
                    }
                    // The icons come from the selectedIcon and unselectedIcon keys as drawable
                    // ids. Selection also sets the layout's selected state.
                    int selectedIcon = json.optInt("selectedIcon");
                    int unSelectedIcon = json.optInt("unselectedIcon");
                    vh.titleText.setText(title_13);
                    vh.layout.setSelected(selectedIndex == i);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.WHITE);
                        vh.icon.setImageResource(selectedIcon);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#248eae"));
                        vh.icon.setImageResource(unSelectedIcon);
                    }
                    break;
                case 14:
                    // Types 14 and 16 bind identically. Types 14 and 15 share a layout but use
                    // different colors.
                    String title_14 = json.optString("name");
                    vh.titleText.setText(title_14);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#409bc1"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#409bc1"));
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#909090"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#eaeaea"));
                    }
                    break;
                case 15:
                    String title_15 = json.optString("name");
                    vh.titleText.setText(title_15);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#439cc2"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#439cc2"));
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#393939"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    }
                    break;
                case 16:
                    String title_16 = json.optString("name");
                    vh.titleText.setText(title_16);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#409bc1"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#409bc1"));
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#909090"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#eaeaea"));
                    }
                    break;
                case 17:
                    // Types 17 and 19 switch the title between bold when selected and normal
                    // otherwise.
                    String title_17 = json.optString("name");
                    vh.titleText.setText(title_17);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#3283bd"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#3283bd"));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#3e3e3e"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#c1c1c1"));
                        vh.titleText.setTypeface(null, Typeface.NORMAL);
                    }
                    break;
                case 18:
                    String title_18 = json.optString("name");
                    vh.titleText.setText(title_18);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#23a79c"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#23a79c"));
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#868686"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    }
                    break;
                case 19:
                    String ttitle_19 = json.optString("name");
                    vh.titleText.setText(ttitle_19);
                    vh.layout.setMinimumWidth(itemWidth);
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#415072"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#465e8d"));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#727272"));
                        // The unselected underbar is painted white rather than hidden.
                        vh.underBar.setBackgroundColor(Color.WHITE);
                        vh.titleText.setTypeface(null, Typeface.NORMAL);
                    }
                    break;
                case 20:
                    // The has() guards give an empty title and a count of 0 when the keys are
                    // absent. The title text then picks the style, and an unknown title falls to
                    // the white-and-grey default.
                    String v = (json.has("v") ? json.optString("v") : "");
                    int c = (json.has("c") ? json.optInt("c") : 0);
                    vh.titleText.setText(v);
                    vh.countText.setText(String.valueOf(c));
                    switch (v) {
                        case "申訴":
                            // Each listed title gets a two-color background on the whole tab and a
                            // white rounded count whose text uses the title's first color.
                            // Selection plays no part in type 20 styling.
                            ViewStyler.with(context).backgroundColors("#b2007b", "#644a82").cornerRadius(2).padding(5, 5, 5, 5).applyTo(vh.layout);
                            ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3).padding(0, 0, 5, 5).applyTo(vh.countText);
                            vh.countText.setTextColor(Color.parseColor("#b2007b"));
                            vh.titleText.setTextColor(Color.WHITE);
                            break;
                        case "已完修":
                            ViewStyler.with(context).backgroundColors("#0ac4a0", "#439688").cornerRadius(2).padding(5, 5, 5, 5).applyTo(vh.layout);
                            ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3).padding(0, 0, 5, 5).applyTo(vh.countText);
                            vh.countText.setTextColor(Color.parseColor("#0ac4a0"));
                            vh.titleText.setTextColor(Color.WHITE);
                            break;
                        case "已逾期":
                            ViewStyler.with(context).backgroundColors("#dd5353", "#995353").cornerRadius(2).padding(5, 5, 5, 5).applyTo(vh.layout);
                            ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3).padding(0, 0, 5, 5).applyTo(vh.countText);
                            vh.countText.setTextColor(Color.parseColor("#dd5353"));
                            vh.titleText.setTextColor(Color.WHITE);
                            break;
                        case "處理中":
                            ViewStyler.with(context).backgroundColors("#0088b1", "#4e67a7").cornerRadius(2).padding(5, 5, 5, 5).applyTo(vh.layout);
                            ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3).padding(0, 0, 5, 5).applyTo(vh.countText);
                            vh.countText.setTextColor(Color.parseColor("#0088b1"));
                            vh.titleText.setTextColor(Color.WHITE);
                            break;
                        default:
                            ViewStyler.with(context).backgroundColors("#FFFFFF", "#E0E0E0").cornerRadius(2).padding(5, 5, 5, 5).applyTo(vh.layout);
                            ViewStyler.with(context).backgroundColor("#707070").cornerRadius(3).padding(0, 0, 5, 5).applyTo(vh.countText);
                            vh.titleText.setTextColor(Color.parseColor("#707070"));
                            vh.countText.setTextColor(Color.WHITE);
                    }
                    // Only a single-tab strip forces a minimum width; otherwise type 20 tabs size
                    // to their content.
                    if (fullWidth) {
                        vh.layout.setMinimumWidth(itemWidth);
                    }
                    // Replaces the holder's listener. A tap here reports and selects position i
                    // even when it is already selected, and i is the position captured at bind
                    // time.
                    vh.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onTabSelected(i);
                            setSelectedIndex(i);
                        }
                    });
                    break;
                case 21:
                    String name_21 = json.optString("name");
                    vh.titleText.setText(name_21);
                    vh.layout.setMinimumWidth(itemWidth);
                    //Badge
                    ViewStyler.with(context).shape(ViewStyler.OVAL).backgroundColor("#ff5c5c").padding(2, 2, 2, 2).applyTo(vh.unreadText);
                    // Example: a count of 150 is shown as 99, and 0 or a missing key hides the
                    // badge.
                    int needAddCount = json.optInt("needAddDocumentCount");
                    if (needAddCount > 0) {
                        // the badge shows at most 99
                        int shownCount = needAddCount > 99 ? 99 : needAddCount;
                        vh.unreadText.setText(String.valueOf(shownCount));
                        vh.unreadText.setVisibility(View.VISIBLE);
                    } else {
                        vh.unreadText.setVisibility(View.GONE);
                    }
                    // The title is bold in both states, so only the colors mark selection.
                    if (selectedIndex == i) {
                        vh.titleText.setTextColor(Color.parseColor("#169dbe"));
                        vh.underBar.setBackgroundColor(Color.parseColor("#169dbe"));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                    } else {
                        vh.titleText.setTextColor(Color.parseColor("#727272"));
                        vh.underBar.setBackgroundColor(Color.WHITE);
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                    }
                    break;
                case 22:
                    //頁籤
                    String title_21 = json.optString("name");
                    vh.titleText.setText(title_21);
                    vh.layout.setMinimumWidth(itemWidth);
                    vh.unreadText.setVisibility(View.GONE);
                    // Styling comes from the JSON with fallback colors. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot parse, so these values must
                    // be valid color strings.
                    boolean isDivider = json.optBoolean("isDivideLine", false);
                    String select_bg_color = json.optString("select_background_color", "#ecf8f8");
                    String select_text_color = json.optString("select_text_color", "#169dbe");
                    String select_underbar_color = json.optString("select_underbar_color", "#169dbe");

                    String unselect_bg_color = json.optString("unselect_background_color", "#ffffff");
                    String unselect_text_color = json.optString("unselect_text_color", "#727272");
                    String unselect_underbar_color = json.optString("unselect_underbar_color", "#00000000");

                    // The divider is touched only when isDivideLine is true. In that case every
                    // tab except the first shows it, placing separators between tabs.
                    if (isDivider) {
                        if (i == 0) {
                            vh.divider.setVisibility(View.GONE);
                        } else {
                            vh.divider.setVisibility(View.VISIBLE);
                        }
                    }

                    if (selectedIndex == i) {
                        vh.layout.setBackgroundColor(Color.parseColor(select_bg_color));
                        vh.titleText.setTextColor(Color.parseColor(select_text_color));
                        vh.underBar.setBackgroundColor(Color.parseColor(select_underbar_color));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                        vh.baseline.setVisibility(View.GONE);
                    } else {
                        vh.layout.setBackgroundColor(Color.parseColor(unselect_bg_color));
                        vh.titleText.setTextColor(Color.parseColor(unselect_text_color));
                        vh.underBar.setBackgroundColor(Color.parseColor(unselect_underbar_color));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                        // The baseline appears under an unselected tab only when its underbar
                        // color is exactly the default transparent string. A custom unselected
                        // underbar color hides the baseline.
                        if (unselect_underbar_color.equals("#00000000")) {
                            vh.baseline.setVisibility(View.VISIBLE);
                        } else {
                            vh.baseline.setVisibility(View.GONE);
                        }
                    }

                    break;
                case 23:
                    //頁籤
                    String title_23 = json.optString("name");
                    vh.titleText.setText(title_23);
                    vh.layout.setMinimumWidth(itemWidth);
                    // Icon visibility is reset to visible before the check below, because a
                    // recycled holder may have hidden it.
                    vh.icon.setVisibility(View.VISIBLE);
                    vh.unreadText.setVisibility(View.GONE);
                    int icon = json.optInt("icon");

                    boolean isDivider2 = json.optBoolean("isDivideLine", false);
                    String select_bg_color2 = json.optString("select_background_color", "#ecf8f8");
                    String select_text_color2 = json.optString("select_text_color", "#169dbe");
                    String select_underbar_color2 = json.optString("select_underbar_color", "#169dbe");

                    String unselect_bg_color2 = json.optString("unselect_background_color", "#ffffff");
                    String unselect_text_color2 = json.optString("unselect_text_color", "#727272");
                    String unselect_underbar_color2 = json.optString("unselect_underbar_color", "#00000000");

                    // An icon value of 0, which optInt also returns when the key is missing, hides
                    // the icon.
                    if (icon == 0) {
                        vh.icon.setVisibility(View.GONE);
                    } else {
                        vh.icon.setImageResource(icon);
                    }
                    if (isDivider2) {
                        if (i == 0) {
                            vh.divider.setVisibility(View.GONE);
                        } else {
                            vh.divider.setVisibility(View.VISIBLE);
                        }
                    }

                    if (selectedIndex == i) {
                        vh.layout.setBackgroundColor(Color.parseColor(select_bg_color2));
                        vh.titleText.setTextColor(Color.parseColor(select_text_color2));
                        vh.underBar.setBackgroundColor(Color.parseColor(select_underbar_color2));
                        // The icon tint follows the text color of the current state.
                        vh.icon.setImageTintList(ColorStateList.valueOf(Color.parseColor(select_text_color2)));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                        vh.baseline.setVisibility(View.GONE);
                    } else {
                        vh.layout.setBackgroundColor(Color.parseColor(unselect_bg_color2));
                        vh.titleText.setTextColor(Color.parseColor(unselect_text_color2));
                        vh.underBar.setBackgroundColor(Color.parseColor(unselect_underbar_color2));
                        vh.icon.setImageTintList(ColorStateList.valueOf(Color.parseColor(unselect_text_color2)));
                        vh.titleText.setTypeface(null, Typeface.BOLD);
                        if (unselect_underbar_color2.equals("#00000000")) {
                            vh.baseline.setVisibility(View.VISIBLE);
                        } else {
                            vh.baseline.setVisibility(View.GONE);
                        }
                    }

                    break;
            }
        }

        /**
         * Holds every view that any item layout might have. findViewById returns null for ids a
         * layout lacks, so each field is only valid for the types whose layout has that id.
         */
        class TabViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleText;
            AlleTextView valueText;
            View underBar;
            AlleTextView countText;
            CardView card;
            VerticalLinePic linePic;
            VerticalLinePic2 linePic2;
            AlleTextView unreadText;
            ImageView icon;
            View divider;
            View baseline;

            TabViewHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.icon);
                layout = (LinearLayout) v.findViewById(R.id.layout);
                titleText = (AlleTextView) v.findViewById(R.id.titleText);
                valueText = (AlleTextView) v.findViewById(R.id.value);
                underBar = v.findViewById(R.id.underBar);
                baseline = v.findViewById(R.id.baseline);
                countText = (AlleTextView) v.findViewById(R.id.countText);
                card = (CardView) v.findViewById(R.id.contentCardview);
                linePic = (VerticalLinePic) v.findViewById(R.id.linepic);
                linePic2 = (VerticalLinePic2) v.findViewById(R.id.linepic2);
                unreadText = (AlleTextView) v.findViewById(R.id.unreadText);

                divider = v.findViewById(R.id.divide_line);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Default tap handling for all types: a tap on the current tab is ignored,
                        // as is every tap while selectedIndex is negative. Otherwise the host is
                        // told first and then the strip is redrawn. Binding for types 10, 12 and
                        // 20 removes or replaces this listener.
                        if (selectedIndex == getBindingAdapterPosition() || selectedIndex < 0) return;
                        listener.onTabSelected(getBindingAdapterPosition());
                        setSelectedIndex(getBindingAdapterPosition());
                    }
                });
            }
        }
    }
}
