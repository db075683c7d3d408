/*
 * Shows homepage cards in a RecyclerView, one card per JSONObject in items, each holding
 * prog_name_en, list_size and a dataList array. onBindViewHolder turns prog_name_en into a card
 * title, icon and click target, then gives dataList to a nested ChildListAdapter. That adapter
 * fills a ListView whose height adjustListViewHeight sets to the sum of its rows. ChildListAdapter
 * picks a row layout from each row's own prog_name_en, covering chat rooms, calendar events,
 * lessons, leave entries, messages and schedules. Both card and row clicks start the matching
 * screen and report the tap to EventTracker, and markAllAsRead sends a request whose result goes
 * to the constructor's listener.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.EventTracker;
import app.ui.ViewStyler;

import auth.AuthHelper;

import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageCardsFragmentBase;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexStyles;
import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApprove;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentToday;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtListNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.galrebex.dialog.MyScheduleVisitDialog;

/**
 * RecyclerView adapter whose items are raw JSONObjects, cast back in onBindViewHolder; each card's
 * content list is a plain ListView sized to its full content.
 */
public class HomepageCardsAdapter extends RecyclerView.Adapter {
    /**
     * Holds the caller's own list reference, so updateItems clears and refills the very list
     * passed to the constructor.
     */
    private final List items;
    /**
     * Read once at construction, so teacher id and role lookups in click handlers and lesson rows
     * use the user that was current then.
     */
    private final UserInfo account;
    private final AppGlobals session;
    private final Context context;
    /**
     * Receives the outcome of markAllAsRead through ApiRequest3; nothing else in this adapter
     * calls it.
     */
    private ApiCallback listener;

    HomepageCardsAdapter(Context context, List items, ApiCallback listener) {
        this.context = context;
        this.items = items;
        // Resolved here rather than per bind, so every card and row shares one user object.
        this.account = AccountManager.getInstance(context).getCurrentUser();
        this.session = AppGlobals.getInstance();

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Replaces the contents in place and redraws every card. Passing the very list the adapter
     * already holds leaves it empty, because it is cleared before the copy is taken from it.
     */
    public void updateItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        // Rebinds every card, which also rebuilds each card's ChildListAdapter.
        notifyDataSetChanged();
    }

    //設定ListView高度
    public static void adjustListViewHeight(ListView listView) {
        // Sizes the ListView to show all rows at once. Each row is built and measured, then the
        // row heights and the dividers between them are added up.
        Adapter listAdapter = listView.getAdapter();

        // Without an adapter there is nothing to measure, and the current height is kept.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row each time, so the rows on
            // screen are not touched by the measuring.
            View listItem = listAdapter.getView(i, null, listView);

            // Both specs of 0 mean MeasureSpec.UNSPECIFIED with size 0, so each row reports the
            // height it wants with no parent limit.
            listItem.measure(0, 0);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Dividers only sit between rows, hence count minus one. Example: three rows of 60px with
        // a 2px divider give 180 + 2 × 2 = 184px. With zero rows the divider term would be
        // negative, but onBindViewHolder only calls this for a non-empty list.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        // Setting the params again makes the ListView lay itself out at the new height.
        listView.setLayoutParams(params);
    }

    //全部已讀
    public void markAllAsRead() {
        // Builds the JSON body with the app id and the setMessageAllReaded method, then posts it
        // with the session's access token. The response goes only to listener; the cards are not
        // refreshed here.
        JSONObject param = new JSONObject();
        try {
            param.put("appid", session.getAppId());
            param.put("method", "setMessageAllReaded");

            ApiRequest3 request = new ApiRequest3(listener);
            request.request("updateappmessage",
                    session.getTargetUrlBase(),
                    "web-msg_hub/service/oauth_data/appmessage/update",
                    param,
                    session.getAccessToken());
        } catch (Exception e) {
            // A JSON or request failure is only printed; the user gets no message and the cards
            // stay as they were.
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A missing prog_name_en, dataList or list_size throws JSONException before anything is
        // reset. The catch then leaves the recycled holder showing whatever card it last showed.
        try {
            JSONObject listDetail = (JSONObject) items.get(position);
            final String nameEn = listDetail.getString("prog_name_en");
            JSONArray dataList = listDetail.getJSONArray("dataList");

            // Stays -1 for a prog_name_en not listed below. Such a card gets an empty title and
            // keeps the icon image of the card the holder last showed.
            int type = -1;

            // webType
            final int TYPE_DAILYMGT = 1; //行事曆
            final int TYPE_LSN = 2; //今日課程
            final int TYPE_LEAVE_APPROVE1 = 3; //教師代假審核
            final int TYPE_LEAVE_APPROVE2 = 4; //教師代假
            final int TYPE_CHAT = 5; //親師生聊天室
            final int TYPE_GALREBEX = 6; //我的行程、校園出入

            // Only the leave, message and chat cards show this count in their title.
            final int listSize = listDetail.getInt("list_size");

            ListCardViewHolder cardHolder = (ListCardViewHolder) holder;
            // Holders are recycled across card kinds. Only the message card turns the read button
            // back on and only the calendar card sets a tint, so both are reset first.
            cardHolder.readButton.setVisibility(View.GONE);
            cardHolder.iconView.setImageTintList(null);

            switch (nameEn) {
                case "dailymgt":
                    type = TYPE_DAILYMGT;
                    break;
                case "web-lsnmgt":
                    type = TYPE_LSN;
                    break;
                case "web-leave_agent":
                    type = TYPE_LEAVE_APPROVE1;
                    break;
                case "web-leave_agent2":
                    type = TYPE_LEAVE_APPROVE2;
                    break;
                case "app-school-chat":
                    type = TYPE_CHAT;
                    break;
                case "web-galrebex":
                    type = TYPE_GALREBEX;
                    break;
                case "web-msg_hub": //公告
                    // The message card uses the literal 0 instead of a named constant, and case 0
                    // below handles it.
                    type = 0;
                    break;
            }

            String title = "";

            switch (type) {
                //公告
                case 0:
                    title = context.getString(R.string.homepage_qualatro_title);

                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_hotkey_msg);

                    cardHolder.readButton.setVisibility(View.VISIBLE);
                    break;
                //行事曆
                case TYPE_DAILYMGT:
                    title = context.getString(R.string.homepage_calendar);

                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_calendar_grey2);
                    cardHolder.iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#408ddd")));

                    break;
                //今日課程
                case TYPE_LSN:
                    title = context.getString(R.string.homepage_today_lsn);

                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_hotkey_today_lsn);

                    // A single today-lesson entry with status "2" and empty lesson_desc,
                    // lesson_time and room_desc is treated as no lessons. Swapping in an empty
                    // array then hides the list further down.
                    if (dataList.length() == 1) {
                        JSONObject object = dataList.optJSONObject(0);
                        String status = object.optString("status");
                        String lesson_desc = object.optString("lesson_desc");
                        String lesson_time = object.optString("lesson_time");
                        String room_desc = object.optString("room_desc");

                        if ("2".equals(status) && "".equals(lesson_desc) && "".equals(lesson_time) && "".equals(room_desc)){
                            dataList = new JSONArray();
                        }
                    }

                    break;
                //教師代假簽核
                case TYPE_LEAVE_APPROVE1:
                    title = context.getString(R.string.homepage_leave_approve);

                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_hotkey_pen);

                    break;
                case TYPE_LEAVE_APPROVE2:
                    title = context.getString(R.string.homepage_leave_list2);
                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_card_account_v1);
                    break;
                case TYPE_CHAT:
                    // The chat and schedule titles are fixed strings, not string resources, so
                    // they are not localised with the other cards.
                    title = "未讀留言";
                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_school_chat_message);
                    break;
                case TYPE_GALREBEX:
                    title = "我的行程";
                    ((ListCardViewHolder) holder).iconView.setImageResource(R.drawable.icon_webguard);
                    break;
                default:
                    break;
            }

            //代假/訊息/聊天室 顯示數量
            if (nameEn.equals("web-leave_agent") || nameEn.equals("web-msg_hub") || nameEn.equals("app-school-chat")) {
                // Appends the count in brackets; for example a list_size of 5 turns the message
                // title into "<title>(5)". The web-leave_agent2 card gets no count.
                title = title.concat("(" + listSize + ")");
            }

            cardHolder.titleText.setText(title);

            // An empty list hides both the divider and the ListView, so only the header row of the
            // card is shown.
            if (dataList.length() == 0) {
                cardHolder.baseLine.setVisibility(View.GONE);
                cardHolder.listView.setVisibility(View.GONE);
            } else {
                cardHolder.baseLine.setVisibility(View.VISIBLE);
                cardHolder.listView.setVisibility(View.VISIBLE);

                //設定child listview
                cardHolder.listView.setAdapter(new ChildListAdapter(context, dataList));
                adjustListViewHeight(cardHolder.listView);
            }

            // Rebuilt on each bind and capturing the current nameEn, so a recycled holder always
            // opens the card it now shows.
            cardHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String eventKey = nameEn;
                    // Defaults to the leave label, which the two leave cases keep. Cases with
                    // their own screen overwrite it, and unknown cards clear it.
                    String eventName = "教師請假";
                    Intent intent = new Intent();

                    switch (nameEn) { // ★event-tracking
                        case "dailymgt": //行事曆
                            intent.setClass(context, DailymgtNewActivity.class);
                            context.startActivity(intent);
                            eventName = "行事曆";
                            break;

                        case "web-lsnmgt": //今日課程
                            intent.setClass(context, LsnmgtListNewActivity.class);
                            context.startActivity(intent);
                            eventName = "教學課表";
                            break;

                        case "web-leave_agent": //代假審核
                            intent.putExtra("action", "approve");

                            // Staff-attendance users go to the newer leave screen, and the tap is
                            // recorded under app-staff-attendance instead of the card's own key.
                            if (session.hasStaffAttendance(context, account.getTeacherId())) {
                                intent.setClass(context, NewLeaveAgentActivity.class);
                                eventKey = "app-staff-attendance";
                            } else {
                                intent.setClass(context, LeaveAgentApprove.class);
                            }

                            context.startActivity(intent);

                            break;

                        case "web-leave_agent2": //今日代假
                            if (session.hasStaffAttendance(context, account.getTeacherId())) {
                                intent.putExtra("action", "today");
                                intent.setClass(context, NewLeaveAgentActivity.class);
                                eventKey = "app-staff-attendance";
                            } else {
                                // Without staff attendance, the today-leave tap is logged with the
                                // same key as the approval card.
                                intent.setClass(context, LeaveAgentToday.class);
                                //以 web-leave_agent 記錄
                                eventKey = "web-leave_agent";
                            }
                            context.startActivity(intent);
                            break;

                        case "app-school-chat": //親師生聊天室
                            intent.setClass(context, AppChatMainActivity.class);
                            context.startActivity(intent);
                            eventName = "親師生聯絡網";
                            break;

                        case "web-galrebex": //我的行程
                            intent.setClass(context, GalreBexMainActivity.class);
                            context.startActivity(intent);
                            eventName = "校園出入";
                            break;

                        case "web-msg_hub": //訊息通知
                            intent.setClass(context, QualaTroActivity.class);
                            context.startActivity(intent);
                            eventName = "訊息通知";
                            break;

                        // No screen opens for an unknown card, but a tracking event is still sent
                        // with its key and an empty name.
                        default:
                            eventName = "";
                            break;
                    }

                    // Runs after the switch for every card, so each tap is recorded even when no
                    // screen was started.
                    EventTracker.getInstance().track(eventKey, eventName);
                }
            });

            cardHolder.readButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation first. Only the positive button is set, so closing the
                    // dialog any other way sends nothing.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage("是否全部已讀？")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    markAllAsRead();
                                }
                            })
                            .show(); // 顯示對話盒
                }
            });

            //整個卡片
            cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                // Tapping anywhere on the card reuses the more button's handler, so the card and
                // its button always go to the same place and log the same event.
                @Override
                public void onClick(View view) {
                    ((ListCardViewHolder) holder).moreButton.performClick();
                }
            });

        } catch (JSONException e) {
            // Any JSON error after the first reads leaves this card partly bound, for example with
            // a title but no list.
            e.printStackTrace();
        }
    }

    /**
     * Inner class so rows can use the outer context and account. Rows read their JSONObject
     * straight from data by position.
     */
    class ChildListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final JSONArray data;
        /**
         * Fetched with the same singleton accessor as the outer field; it is used for the
         * staff-attendance checks in row clicks.
         */
        private final AppGlobals session = AppGlobals.getInstance();

        public ChildListAdapter(Context context, JSONArray dataList) {
            inflater = LayoutInflater.from(context);
            this.data = dataList;
        }

        @Override
        public int getCount() {
            // One row per element of the array given by the card, with no filtering.
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound from data by position in getView; this method and getItemId return
            // fixed values and are not used for binding.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds: 1 for chat rows and 0 for all others. ListView only hands a
            // convertView back to rows of the same kind, so chat and info rows don't swap layouts.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A position with no JSONObject counts as an info row.
            JSONObject item = data.optJSONObject(position);
            if( item !=null && "app-school-chat".equals(item.optString("prog_name_en"))) {
                return 1;
            }
            else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                JSONObject item = data.getJSONObject(position);

                // Chat rows use their own layout, fill only name and unread count, and return
                // early.
                if(item.optString("prog_name_en").equals("app-school-chat")){
                    // Reuses the given view only if it has tv_info, which only the chat layout
                    // provides; otherwise it inflates a new one.
                    if(convertView ==null|| convertView.findViewById(R.id.tv_info)==null){
                        view = inflater.inflate(R.layout.item_app_chat_room_list, parent, false);
                    }
                    TextView tv_info = view.findViewById(R.id.tv_info);
                    tv_info.setText(item.optString("chatName"));
                    int cnt = item.optInt("unreadCount");
                    TextView tv_count = view.findViewById(R.id.tv_message_count);
                    // A count of zero or less hides the badge, though its text is still set.
                    tv_count.setVisibility(cnt>0?View.VISIBLE:View.GONE);
                    tv_count.setText(String.valueOf(cnt));

                    // The badge gets a solid background with rounded corners, restyled on every
                    // bind.
                    ViewStyler.with(context)
                            .backgroundColor("#4F9B49")
                            .cornerRadius(20f)
                            .applyTo(tv_count);

                    ((TextView)view.findViewById(R.id.tv_content)).setText("");
                    ((TextView)view.findViewById(R.id.tv_date_time)).setText("");
                    view.findViewById(R.id.view_mark).setVisibility(View.GONE);
                    ((ImageView)view.findViewById(R.id.img_pic)).setImageResource(R.drawable.icon_account_default);
                    // Every chat row opens the main chat screen; the row's data is not passed
                    // along.
                    view.setOnClickListener(this::openChatRoom);
                    return view;
                }

                //取得item需要使用到的view
                ChildItemViewHolder holder;

                // A non-null convertView here is always an info row, because of getItemViewType,
                // so its tag holds a ChildItemViewHolder.
                if (convertView == null) {
                    holder = new ChildItemViewHolder();

                    view = inflater.inflate(R.layout.homepage_announcechild_v1, parent, false);

                    holder.messageLayout = view.findViewById(R.id.messageLayout); //接收代假
                    holder.messageIcon = view.findViewById(R.id.messageIcon);

                    holder.messagePoint = view.findViewById(R.id.messagePoint);

                    holder.messageContentLayout = view.findViewById(R.id.messageContentLayout);
                    holder.messageContentTitleText = view.findViewById(R.id.messageContentTitleText);
                    holder.messageContentText = view.findViewById(R.id.messageContentText);

                    holder.lessonLayout = view.findViewById(R.id.lessonLayout); //課程
                    holder.lessonTimeLayout = view.findViewById(R.id.lessonTimeLayout);
                    holder.lessonNumText = view.findViewById(R.id.lessonNumText);
                    holder.lessonTimeText = view.findViewById(R.id.lessonTimeText);

                    holder.divider = view.findViewById(R.id.divider);

                    holder.lessonNameText = view.findViewById(R.id.lessonNameText);

                    holder.lessonPlaceIcon = view.findViewById(R.id.lessonPlaceIcon);
                    holder.lessonPlaceText = view.findViewById(R.id.lessonPlaceText);

                    holder.rollCallLayout = view.findViewById(R.id.rollCallLayout);
                    holder.rollCallText = view.findViewById(R.id.rollCallText);
                    holder.rollCallIcon = view.findViewById(R.id.rollCallIcon);

                    holder.calendarLayout = view.findViewById(R.id.calendarLayout); //行事曆
                    holder.calendarDateText = view.findViewById(R.id.calendarDateText);
                    holder.calendarTitleText = view.findViewById(R.id.calendarTitleText);
                    holder.calendarContentText = view.findViewById(R.id.calendarContentText);

                    holder.scheduleLayout = view.findViewById(R.id.scheduleLayout); //我的行程
                    holder.scheduleDateText = view.findViewById(R.id.scheduleDateText);
                    holder.scheduleWeekText = view.findViewById(R.id.scheduleWeekText);
                    holder.scheduleTypeText = view.findViewById(R.id.scheduleTypeText);
                    holder.scheduleTitleText = view.findViewById(R.id.scheduleTitleText);
                    holder.scheduleTimeText = view.findViewById(R.id.scheduleTimeText);
                    holder.scheduleSchoolText = view.findViewById(R.id.scheduleSchoolText);

                    view.setTag(holder);
                } else {
                    holder = (ChildItemViewHolder) convertView.getTag();
                }

                // Every non-chat row must have title and content. Without them JSONException skips
                // binding and the row shows as last bound or as freshly inflated.
                String title = item.getString("title");
                String content = item.getString("content");
                String type = "";
                String[] titleArray;
                String nameEn = ""; //功能

                if (item.has("type")) {
                    type = item.getString("type");
                }

                if (item.has("prog_name_en")) {
                    nameEn = item.getString("prog_name_en");
                }

                // All four sections are hidden first and the switch below shows the single one
                // that fits. Recycled rows would otherwise keep the previous row's section.
                holder.messageLayout.setVisibility(View.GONE);
                holder.lessonLayout.setVisibility(View.GONE);
                holder.calendarLayout.setVisibility(View.GONE);
                holder.scheduleLayout.setVisibility(View.GONE);

                // Chat rows returned earlier, so -1 here means an unknown program, and that row
                // stays empty.
                int typeCode = -1;
                switch(nameEn){
                    case "dailymgt":
                        typeCode = 0;
                    break;
                    case "web-lsnmgt":
                        typeCode = 1;
                    break;
                    case "web-leave_agent":
                        typeCode = 2;
                    break;
                    case "web-msg_hub":
                        typeCode = 3;
                    break;
                    case "web-leave_agent2":
                        typeCode = 4;
                    break;
                    case "web-galrebex":
                        typeCode = 5;
                    break;
                }

                switch (typeCode) {
                    //行事曆
                    case 0:
                        holder.calendarLayout.setVisibility(View.VISIBLE);
                        holder.calendarTitleText.setVisibility(View.VISIBLE);
                        holder.calendarContentText.setVisibility(View.VISIBLE);

                        // An empty title or content hides its text view, so no blank line is left.
                        if (title.equals("")) {
                            holder.calendarTitleText.setVisibility(View.GONE);
                        }

                        if (content.equals("")) {
                            holder.calendarContentText.setVisibility(View.GONE);
                        }

                        // Calendar rows must have scheduledate, or the row is left unbound.
                        // Formatting is done by DateTools with style "3".
                        String scheduleDateFormatted = DateTools.formatByStyle(item.getString("scheduledate"), false, "3");

                        holder.calendarDateText.setText(scheduleDateFormatted);
                        holder.calendarTitleText.setText(title);
                        holder.calendarContentText.setText(content);

                        break;

                    //今日課程
                    case 1:
                        holder.lessonLayout.setVisibility(View.VISIBLE);
                        holder.rollCallLayout.setVisibility(View.GONE);
                        holder.rollCallIcon.setVisibility(View.GONE);

                        // Both are made visible again before the empty checks, since a recycled
                        // row may have hidden them.
                        holder.lessonNameText.setVisibility(View.VISIBLE);
                        holder.lessonPlaceText.setVisibility(View.VISIBLE);

                        if (title.equals("")) {
                            holder.lessonNameText.setVisibility(View.GONE);
                        }

                        if (content.equals("")) {
                            holder.lessonPlaceText.setVisibility(View.GONE);
                        }

                        // Only the "sch" role sees the roll-call area; for other roles it stays
                        // hidden from the reset above.
                        if (account.getRole().equals("sch")) {
                            holder.rollCallLayout.setVisibility(View.VISIBLE);
                        }

                        String status = item.getString("status");
                        String lessonDesc = item.optString("lesson_desc");
                        String roomDesc = item.optString("room_desc");
                        String lessonTime = item.optString("lesson_time");
                        // Lesson rows must have a status and a data object. data supplies the
                        // rollcall flag and, on click, the class and lesson for roll call.
                        final JSONObject dataObj = item.getJSONObject("data");
                        final String rollCall = dataObj.optString("rollcall");

                        holder.lessonNameText.setText(title);
                        holder.lessonPlaceText.setText(roomDesc);

                        // The same placeholder as at card level (status "2" with the three fields
                        // empty) hides the lesson section. This covers lists with more than one
                        // entry.
                        if ("".equals(lessonDesc) && "".equals(lessonTime) && "".equals(roomDesc)){
                            holder.lessonLayout.setVisibility(View.GONE);
                        }

                        // Resets to the not-in-progress look, because only status "1" applies the
                        // highlighted one and rows are recycled.
                        holder.lessonLayout.setSelected(false); //先defaul成false
                        holder.lessonNumText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.NORMAL);
                        holder.lessonTimeText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.NORMAL);

                        holder.lessonTimeText.setTextColor(Color.parseColor("#9d9d9d"));
                        holder.lessonNameText.setTextColor(Color.parseColor("#000000"));
                        holder.lessonPlaceText.setTextColor(Color.parseColor("#9d9d9d"));

                        holder.lessonPlaceIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#9d9d9d")));

                        // A status other than "0", "1" or "2" leaves -1, and the colour and
                        // roll-call label steps below are skipped.
                        int statusNum = -1;
                        switch (status) {
                            //未到課
                            case "0":
                                statusNum = 0;
                                break;

                            //上課中
                            case "1":
                                statusNum = 1;
                                break;

                            //已下課
                            case "2":
                                statusNum = 2;
                                break;
                        }

                        // Each status reads a different static flag of HomepageCardsFragmentBase
                        // for its roll-call label: bluetoothReady for "0", locationReady for "1",
                        // cardsLoaded for "2". A true flag shows the done label and a false one
                        // shows the pending label.
                        switch (statusNum) {
                            case 0:
                                holder.lessonNumText.setTextColor(Color.parseColor("#9d9d9d"));
                                if (HomepageCardsFragmentBase.bluetoothReady) {
                                    holder.rollCallText.setText("完成點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#4ab557"));
                                } else {
                                    holder.rollCallText.setText("尚未點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#ed5858"));
                                }

                                break;
                            //上課中
                            case 1:
                                holder.lessonNumText.setTextColor(Color.parseColor("#408ddd"));
                                if (HomepageCardsFragmentBase.locationReady) {
                                    holder.rollCallText.setText("完成點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#4ab557"));
                                } else {
                                    holder.rollCallText.setText("尚未點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#ed5858"));
                                }

                                // Marks the in-progress lesson as selected and switches its texts
                                // and place icon to the highlight colour and bold.
                                holder.lessonLayout.setSelected(true);
                                holder.lessonNumText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.BOLD);
                                holder.lessonTimeText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.BOLD);

                                holder.lessonTimeText.setTextColor(Color.parseColor("#408ddd"));
                                holder.lessonNameText.setTextColor(Color.parseColor("#408ddd"));
                                holder.lessonPlaceText.setTextColor(Color.parseColor("#408ddd"));

                                holder.lessonPlaceIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#408ddd")));

                                break;
                            //已下課
                            case 2:
                                holder.lessonNumText.setTextColor(Color.parseColor("#9d9d9d"));
                                if (HomepageCardsFragmentBase.cardsLoaded) {
                                    holder.rollCallText.setText("完成點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#4ab557"));
                                } else {
                                    holder.rollCallText.setText("尚未點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#ed5858"));
                                }
                                // A finished lesson with no title gets no roll-call area.
                                if (title.equals("")) {
                                    holder.rollCallLayout.setVisibility(View.GONE);
                                }
                                break;
                        }

                        // A rollcall of "0" replaces any label set by status with the not-required
                        // label.
                        if (rollCall.equals("0")) {
                            holder.rollCallText.setText("不需點名");
                            holder.rollCallText.setTextColor(Color.parseColor("#9d9d9d"));
                        }

                        holder.lessonNumText.setText(lessonDesc);
                        holder.lessonTimeText.setText(lessonTime);

                        // Only rollcall "1" does anything; with any other value a tap on the
                        // roll-call area is ignored.
                        holder.rollCallLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //需要點名
                                if (rollCall.equals("1")) {
                                    //將用戶資料取代為子資料
                                    try {
                                        // Changes the row's own data object in place, so name
                                        // keeps the subname value on later taps and for any other
                                        // code reading this array.
                                        dataObj.put("name", dataObj.optString("subname"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //將所有資料設進UserInfo
                                    AppGlobals.getInstance().setUserInfo(dataObj);
                                    // The global user info is already replaced before the lesson
                                    // check, even when the lesson value is then rejected.
                                    String lesson = dataObj.optString("lesson");

                                    int absorder;

                                    try {
                                        // "3" gives 3. An empty or non-numeric lesson throws and
                                        // becomes -1, and so does any negative value such as "-2"
                                        // in the check below; both show a toast and stop.
                                        absorder = Integer.parseInt(lesson);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        absorder = -1;
                                    }

                                    if (absorder < 0) {
                                        Toast.makeText(context, "節次資料異常", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    //進入點名頁面
                                    String auth = AuthHelper.getAuthStatus();
                                    Intent intent = new Intent(context, MorningAbsentClassActivity.class);

                                    // The roll-call screen gets the current timestamp, class
                                    // number, auth status, roll-call type "2" and the lesson order
                                    // checked above.
                                    intent.putExtra("nowDate", DateTools.currentTimestamp(8));
                                    intent.putExtra("classid", dataObj.optString("clsno"));
                                    intent.putExtra("auth", auth);
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", absorder);

                                    context.startActivity(intent);
                                }
                            }
                        });
                        break;

                    //代假審核
                    case 2:
                        // Leave-approval rows show only title and content, with no icon and no
                        // coloured point.
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.messageIcon.setVisibility(View.GONE);
                        holder.messagePoint.setVisibility(View.GONE);

                        holder.messageContentTitleText.setVisibility(View.VISIBLE);
                        holder.messageContentText.setVisibility(View.VISIBLE);

                        if (title.equals("")) {
                            holder.messageContentTitleText.setVisibility(View.GONE);
                        }

                        if (content.equals("")) {
                            holder.messageContentText.setVisibility(View.GONE);
                        }

                        holder.messageContentTitleText.setText(title);
                        holder.messageContentText.setText(content);
                        break;

                    //新通知
                    case 3:
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.messageIcon.setVisibility(View.VISIBLE);
                        holder.messagePoint.setVisibility(View.GONE);

                        holder.messageContentTitleText.setVisibility(View.VISIBLE);
                        holder.messageContentText.setVisibility(View.VISIBLE);

                        if (title.equals("")) {
                            holder.messageContentTitleText.setVisibility(View.GONE);
                        }

                        if (content.equals("")) {
                            holder.messageContentText.setVisibility(View.GONE);
                        }

                        // Message rows show the formatted time in the content slot; content itself
                        // only decides whether that slot is visible.
                        String time = item.optString("time");
                        String msgDateFormatted = DateTools.formatByStyle(time, false, "8");

                        holder.messageContentTitleText.setText(title);
                        holder.messageContentText.setText(msgDateFormatted);
                        break;

                    //代假人數
                    case 4:
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.messageIcon.setVisibility(View.GONE);
                        holder.messagePoint.setVisibility(View.VISIBLE);

                        holder.messageContentTitleText.setVisibility(View.VISIBLE);
                        holder.messageContentText.setVisibility(View.VISIBLE);

                        if (title.equals("")) {
                            holder.messageContentTitleText.setVisibility(View.GONE);
                        }

                        if (content.equals("")) {
                            holder.messageContentText.setVisibility(View.GONE);
                        }

                        // A title with a colon is shown as its first two parts plus a count
                        // suffix. For example "A:3" becomes "A  3人". A title without a colon is
                        // shown as is, and any third part is dropped.
                        titleArray = title.split(":");
                        holder.messageContentTitleText.setText(titleArray.length > 1 ? String.format("%s  %s人", titleArray[0], titleArray[1]) : title);
                        holder.messageContentText.setText(content);

                        String pointColor = "";

                        // The point colour cycles by row position: positions 0, 3, 6 get the first
                        // colour, 1, 4, 7 the second and 2, 5, 8 the third.
                        switch(position % 3) {
                            case 0:
                                pointColor = "#f49797";
                                break;

                            case 1:
                                pointColor = "#ffd167";
                                break;

                            default:
                                pointColor = "#91d39b";
                                break;
                        }

                        holder.messagePoint.setCardBackgroundColor(Color.parseColor(pointColor));
                        break;

                    //校園出入
                    case 5:
                        holder.scheduleLayout.setVisibility(View.VISIBLE);

                        // Missing fields become empty strings through optString, so a schedule row
                        // never throws here.
                        String personType = item.optString("person_type"); // 身份別
                        String schedule = item.optString("reason"); // 預約目的
                        String startTime = item.optString("start_time"); // 預約時間
                        String schoolName = item.optString("sch_name"); // 學校名稱

                        // Date, weekday and entry time are all derived from start_time with
                        // different DateTools patterns.
                        holder.scheduleDateText.setText(DateTools.formatDate(startTime, "MM/dd")); // 取 日期
                        holder.scheduleWeekText.setText(DateTools.formatDate(startTime, "星期E")); // 取 星期
                        // The border and text colour of the type label follow the visitor's person
                        // type, as given by GalreBexStyles.
                        String typeColor = GalreBexStyles.getColorHex(GalreBexStyles.getPersonTypeKey(personType));
                        ViewStyler.with(context)
                                .backgroundColor("#FFFFFF")
                                .cornerRadius(3f)
                                .stroke(1f, typeColor)
                                .padding(2f, 2f, 6f, 6f)
                                .applyTo(holder.scheduleTypeText);
                        // typeColor is used both for the stroke and the text, so it must be a
                        // string Color.parseColor accepts.
                        holder.scheduleTypeText.setTextColor(Color.parseColor(typeColor));
                        holder.scheduleTypeText.setText(personType);
                        holder.scheduleTitleText.setText(schedule);
                        holder.scheduleTimeText.setText(DateTools.formatDate(startTime, "HH:mm") + "入校");
                        holder.scheduleSchoolText.setText(schoolName);
                        break;

                    default:
                        break;
                }

                //進入詳細頁面
                final JSONObject finalItem = item;
                final String finalNameEn = nameEn;
                final String finalTitle = title;

                final String finalType = type;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        String eventKey = finalNameEn;
                        // Same defaults as the card's more button: the leave label stays for the
                        // leave cases and an unknown program clears it.
                        String eventName = "教師請假";
                        switch (finalNameEn) { // ★ event-tracking
                            case "dailymgt": {
                                intent.setClass(context, DailymgtNewActivity.class);

                                Bundle bundle = new Bundle();

                                try {
                                    // A missing id is only printed, and the calendar screen still
                                    // opens without an id extra.
                                    bundle.putInt("id", finalItem.getInt("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                eventName = "行事曆";
                                break;
                            }
                            case "web-lsnmgt": {
                                // Lesson rows without a title ignore taps entirely, with no screen
                                // and no tracking event.
                                if (finalTitle.equals("")) return;

                                intent.setClass(context, LsnmgtListNewActivity.class);

                                Bundle bundle = new Bundle();

                                try {

                                    JSONObject data = finalItem.getJSONObject("data");
                                    AppLog.debug("HomepageCardsAdapter", "object = " + data);

                                    // The lesson data travels as a JSON string inside a nested
                                    // bundle stored under the "bundle" extra, together with the
                                    // fromHome flag.
                                    bundle.putString("object", data.toString());
                                    bundle.putBoolean("fromHome", true);
                                    intent.putExtra("bundle", bundle);
                                    context.startActivity(intent);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                eventName = "教學課表";
                                break;
                            }
                            case "web-leave_agent": { //代假審核
                                intent.putExtra("action", "approve");

                                if (session.hasStaffAttendance(context, account.getTeacherId())) {
                                    intent.setClass(context, NewLeaveAgentActivity.class);
                                    eventKey = "app-staff-attendance";
                                } else {
                                    intent.setClass(context, LeaveAgentApprove.class);
                                }

                                context.startActivity(intent);
                                break;
                            }
                            case "web-leave_agent2": { //今日代假
                                // Rows of type "record" open the record screen directly, with no
                                // staff-attendance check. They are logged under web-leave_agent2
                                // with the leave label.
                                if ("record".equals(finalType)) {
                                    intent.setClass(context, LeaveAgentRecordActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    if (session.hasStaffAttendance(context, account.getTeacherId())) {
                                        intent.putExtra("action", "today");
                                        intent.setClass(context, NewLeaveAgentActivity.class);
                                        eventKey = "app-staff-attendance";
                                    } else {
                                        intent.setClass(context, LeaveAgentToday.class);
                                    }
                                    context.startActivity(intent);
                                }
                                break;
                            }
                            case "web-galrebex": {
                                // Schedule rows open a dialog over the current screen instead of
                                // starting an activity.
                                new MyScheduleVisitDialog(context,finalItem).show();
                                eventName = "校園出入";
                                break;
                            }
                            case "web-msg_hub": {
                                // optInt gives 0 when id is missing, so the detail screen then
                                // receives "0".
                                int messageid = finalItem.optInt("id"); // 通知id
                                intent.setClass(context, QualaTroDetailActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putString("messageid", String.valueOf(messageid));
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                eventName = "訊息通知";
                                break;
                            }
                            default:
                                eventName = "";
                                break;
                        }
                        // Called after every case except a title-less lesson row, which returned
                        // earlier.
                        EventTracker.getInstance().track(eventKey, eventName);
                    }
                });

                // Returns the row set up above; on a JSON error the line after the catch returns
                // it as far as it got.
                return view;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * The tapped view is not used; every chat row leads to the same screen and the same
         * tracking event.
         */
        private void openChatRoom(View view){
            context.startActivity(new Intent(context, AppChatMainActivity.class));
            EventTracker.getInstance().track("app-school-chat", "親師生聯絡網");
        }

        /**
         * Caches the info row's child views in the view tag so recycled rows skip repeated
         * findViewById calls. Each group of fields belongs to one of the four sections.
         */
        class ChildItemViewHolder {
            LinearLayout messageLayout; //接收代假
            ImageView messageIcon;

            CardView messagePoint;

            LinearLayout messageContentLayout;
            AlleTextView messageContentTitleText;
            AlleTextView messageContentText;

            LinearLayout lessonLayout; //課程
            LinearLayout lessonTimeLayout;
            LinearLayout rollCallLayout;
            AlleTextView lessonNumText;
            AlleTextView lessonTimeText;
            AlleTextView lessonNameText;
            AlleTextView lessonPlaceText;
            AlleTextView rollCallText;

            View divider;

            ImageView lessonPlaceIcon;
            ImageView rollCallIcon;

            LinearLayout calendarLayout; //行事曆
            AlleTextView calendarDateText;
            AlleTextView calendarTitleText;
            AlleTextView calendarContentText;

            LinearLayout scheduleLayout; //我的行程
            AlleTextView scheduleDateText;
            AlleTextView scheduleWeekText;
            AlleTextView scheduleTypeText;
            AlleTextView scheduleTitleText;
            AlleTextView scheduleTimeText;
            AlleTextView scheduleSchoolText;
        }
    }

    /**
     * viewType is not used; every card uses the same card layout with a nested ListView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.cell_listview_in_cardview_v1, parent, false);

        return new ListCardViewHolder(itemView);
    }

    /**
     * Holds the card's header icon and title, the more and read buttons, the nested ListView, the
     * card itself and the divider shown above the list.
     */
    class ListCardViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        AlleTextView titleText; //卡片標題
        ImageView moreButton; //更多按鈕
        AlleTextView readButton;

        ListView listView; //內容List
        CardView cardView; //onclick
        View baseLine; // 分隔線

        ListCardViewHolder(View itemView) {
            super(itemView);
            // The icon and title ids are taken from the com.youth.banner R class, not the app's
            // own R, so they must match ids present in the card layout.
            iconView = itemView.findViewById(com.youth.banner.R.id.icon);
            titleText = itemView.findViewById(com.youth.banner.R.id.title);
            moreButton = itemView.findViewById(R.id.moreBtn);
            readButton = itemView.findViewById(R.id.readBtn);

            listView = itemView.findViewById(R.id.listview);

            cardView = itemView.findViewById(R.id.cardview);
            baseLine = itemView.findViewById(R.id.baseLine);
        }
    }
}
