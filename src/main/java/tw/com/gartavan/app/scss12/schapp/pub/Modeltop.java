/*
 * Builds a 56dp title bar fragment whose title, numeric type and optional right icon come only
 * from its arguments Bundle, so they survive fragment recreation. onCreateView lays out a centered
 * title, a back button at the start, a row of word buttons at the end chosen by the digits of the
 * type, and the icon button when one was given. Each tap is forwarded to the hosting Activity by
 * checking which callback interfaces it implements, in a fixed order of preference. Back goes to
 * ModeltopListener or is replayed as a hardware back key press.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.AbsentActionListener;
import app.core.ApiCallback;
import app.core2.AccountManager;
import listener.ModeltopListener;
import user.UserInfo;

/**
 * 模組畫面上方的標題列 Fragment：左側返回、置中標題、右側圖示按鈕（有給圖示時）。
 * 返回如同手機返回鍵交給 Activity；右側與標題的點擊轉給實作 ModeltopListener、ApiCallback 或 AbsentActionListener 的 Activity。
 */
public class Modeltop extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TYPE = "type";
    private static final String ARG_ICON = "icon";

    /**
     * Same as the three-argument form with no right icon.
     */
    public static Modeltop newInstance(String title, int type) {
        return newInstance(title, type, 0);
    }

    /** iconRes 不為 0 時右側顯示該圖示按鈕 */
    public static Modeltop newInstance(String title, int type, int iconRes) {
        // Values go into the arguments Bundle rather than fields so the system can restore them
        // when it recreates the fragment with the no-argument constructor.
        Modeltop fragment = new Modeltop();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_ICON, iconRes);
        fragment.setArguments(args);
        return fragment;
    }

    /** 建立時傳入的類型（各模組的功能代碼或顯示設定） */
    public int getType() {
        // 0 when no arguments were set; getInt also yields 0 for a missing key.
        return getArguments() == null ? 0 : getArguments().getInt(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without arguments an empty Bundle is used, so the title is empty, the type is 0 and no
        // icon is shown.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();

        FrameLayout root = new FrameLayout(context);
        // The back and icon buttons are 56dp squares, so they fill this height.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 56)));
        root.setBackgroundColor(Color.parseColor("#5399EB"));

        TextView titleView = new TextView(context);
        titleView.setText(args.getString(ARG_TITLE, ""));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleView.setOnClickListener(v -> onTitleClick());
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // 56dp margins on both sides keep the centered title clear of the 56dp back button and
        // balanced on the right; long titles end in an ellipsis.
        titleParams.leftMargin = dp(context, 56);
        titleParams.rightMargin = dp(context, 56);
        root.addView(titleView, titleParams);

        ImageView backView = new ImageView(context);
        backView.setImageResource(android.R.drawable.ic_media_previous);
        backView.setColorFilter(Color.WHITE);
        backView.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
        backView.setContentDescription("back");
        backView.setOnClickListener(v -> onLeftClick());
        root.addView(backView, new FrameLayout.LayoutParams(dp(context, 56), dp(context, 56), Gravity.START | Gravity.CENTER_VERTICAL));

        // the type's digits name the buttons on the right: 9 more (onMoreClick), 2 the screen's own action
        // (onRightClick: a parent adds, the school searches), 3 add an item (onAddItem)
        String buttons = String.valueOf(getType());
        LinearLayout actions = new LinearLayout(context);
        // Buttons are added in the fixed order 9, 2, 3 whatever the digit order, so types 92 and
        // 29 give the same bar; type 0 shows none, and any number containing a digit matches, so
        // 12 shows the action button.
        if (buttons.contains("9")) actions.addView(button(context, "更多", v -> onMoreClick()));
        if (buttons.contains("2")) {
            // The action button's word depends on the signed-in user's role: "par" shows 新增, any
            // other role or no current user shows 搜尋; the click handler is the same either way.
            UserInfo user = AccountManager.getInstance(context).getCurrentUser();
            actions.addView(button(context, user != null && "par".equals(user.getRole()) ? "新增" : "搜尋", v -> onActionClick()));
        }
        if (buttons.contains("3")) actions.addView(button(context, "新增", v -> onAddClick()));
        root.addView(actions, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 56), Gravity.END | Gravity.CENTER_VERTICAL));

        // The icon button is added after the actions row at the same end position, so it is drawn
        // above that row.
        int iconRes = args.getInt(ARG_ICON);
        if (iconRes != 0) {
            ImageView rightView = new ImageView(context);
            rightView.setImageResource(iconRes);
            rightView.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
            rightView.setOnClickListener(v -> onRightClick());
            root.addView(rightView, new FrameLayout.LayoutParams(dp(context, 56), dp(context, 56), Gravity.END | Gravity.CENTER_VERTICAL));
        }
        return root;
    }

    /**
     * Word buttons fill the row's height and get 12dp padding on each side, widening the touch
     * area beyond the text.
     */
    private TextView button(Context context, String word, View.OnClickListener click) {
        TextView b = new TextView(context);
        b.setText(word);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        b.setOnClickListener(click);
        return b;
    }

    private void onMoreClick() {
        FragmentActivity activity = getActivity();
        // ApiCallback is checked first, so an Activity implementing both interfaces only gets the
        // ApiCallback call; hosts implementing neither ignore the tap.
        if (activity instanceof ApiCallback) ((ApiCallback) activity).onMoreClick();
        else if (activity instanceof AbsentActionListener) ((AbsentActionListener) activity).onMoreClick();
    }

    private void onActionClick() {
        FragmentActivity activity = getActivity();
        // Both interfaces route this to onRightClick, the same method the icon button calls on
        // AbsentActionListener hosts.
        if (activity instanceof ApiCallback) ((ApiCallback) activity).onRightClick();
        else if (activity instanceof AbsentActionListener) ((AbsentActionListener) activity).onRightClick();
    }

    private void onAddClick() {
        FragmentActivity activity = getActivity();
        // Only ApiCallback hosts handle adding; for any other host the button does nothing.
        if (activity instanceof ApiCallback) ((ApiCallback) activity).onAddItem();
    }

    private void onLeftClick() {
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached, and the key dispatch below needs a
        // live Activity.
        if (activity == null) return;
        if (activity instanceof ModeltopListener) {
            ((ModeltopListener) activity).onTopLeftClick();
        } else {
            // 與手機返回鍵相同：畫面在 onKeyDown 寫的返回處理（回上一層、查詢模式）也會收到
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The up event completes the press; Activity's default back handling runs on the
            // key-up, so a down alone would not go back.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private void onRightClick() {
        FragmentActivity activity = getActivity();
        // Preference is ModeltopListener, then ApiCallback, then AbsentActionListener; only the
        // first match is called.
        if (activity instanceof ModeltopListener) {
            ((ModeltopListener) activity).onTopRightClick();
        } else if (activity instanceof ApiCallback) {
            ((ApiCallback) activity).onTopRightClick();
        } else if (activity instanceof AbsentActionListener) {
            ((AbsentActionListener) activity).onRightClick();
        }
    }

    private void onTitleClick() {
        FragmentActivity activity = getActivity();
        // ModeltopListener hosts get onTopExtraClick and ApiCallback hosts get onTopTitleClick;
        // other hosts ignore title taps.
        if (activity instanceof ModeltopListener) {
            ((ModeltopListener) activity).onTopExtraClick();
        } else if (activity instanceof ApiCallback) {
            ((ApiCallback) activity).onTopTitleClick();
        }
    }

    private static int dp(Context context, float value) {
        // Rounds to whole pixels; at density 2.75, 56dp becomes 154px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
