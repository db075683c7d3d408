/*
 * Provides a configurable top bar fragment: callers set title, colors, padding, title icon, custom
 * title view and left and right button views through setters that store the value in a field and
 * then call applyState. applyState copies all stored state onto the views and rebuilds both button
 * rows, but only once onCreateView has created root, so setters work before or after the view
 * exists. A layout listener then runs keepTitleClear to keep a centered title off the buttons.
 * Static helpers build buttons to pass to the setters, and a shared instance colors the system
 * status bar.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 各模組畫面上方的標題列：左側按鈕、置中標題、右側按鈕。
 */
public class NavigationBar extends Fragment {
    private static final int BAR_HEIGHT_DP = 56;

    /**
     * These views are null until onCreateView; applyState treats a non-null root as the sign that
     * all of them exist.
     */
    private FrameLayout root;
    private LinearLayout leftBox;
    private LinearLayout rightBox;
    private TextView titleView;

    private String title = "";
    private String barColor = "#5399EB";
    private int barVisibility = View.VISIBLE;
    /**
     * Buttons are kept in lists so they can be re-added whenever the view is recreated;
     * rightMargins holds the extra margin of the right view at the same index.
     */
    private final List<View> leftViews = new ArrayList<>();
    private final List<View> rightViews = new ArrayList<>();
    private final List<Float> rightMargins = new ArrayList<>();
    private View customTitleView;
    private float customTitleMargin = 0f;
    private int titleIconRes = 0;
    private int titleIconSizePx = 0;
    private Integer titleIconTint;
    private View.OnClickListener titleClickListener;
    private float horizontalPaddingPx = 0f;
    private float verticalPaddingPx = 0f;
    private int titleGravity = Gravity.CENTER;

    /**
     * Created lazily by getInstance; the synchronized method makes concurrent first calls share
     * one instance.
     */
    private static NavigationBar shared;

    public static NavigationBar newInstance() {
        return new NavigationBar();
    }

    /** 只用來設定系統狀態列的共用實例 */
    public static synchronized NavigationBar getInstance() {
        if (shared == null) {
            shared = new NavigationBar();
        }
        return shared;
    }

    /** 系統狀態列改用標題列的底色 */
    public void setupBar(Activity activity) {
        setupBarWithFlag(activity, false);
    }

    /** 系統狀態列改用標題列的底色；lightStatusBar 為 true 時狀態列圖示用深色 */
    public void setupBarWithFlag(Activity activity, boolean lightStatusBar) {
        // Uses this instance's barColor, so the shared instance gives the default blue unless
        // setBarColor was called on it.
        activity.getWindow().setStatusBarColor(Color.parseColor(barColor));
        View decor = activity.getWindow().getDecorView();
        // Reads the current flags and changes only the light-status-bar bit, keeping any other
        // system UI flags set on the decor view.
        int flags = decor.getSystemUiVisibility();
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, BAR_HEIGHT_DP)));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Only starting values; keepTitleClear recomputes these margins after each layout of a
        // centered title.
        titleParams.leftMargin = dp(context, 64);
        titleParams.rightMargin = dp(context, 64);
        root.addView(titleView, titleParams);

        leftBox = new LinearLayout(context);
        leftBox.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(leftBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        rightBox = new LinearLayout(context);
        rightBox.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(rightBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));

        // Box widths are known only after layout, so title placement is rechecked whenever root is
        // laid out.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> keepTitleClear());
        // Pushes any state set through the setters before the view existed.
        applyState();
        return root;
    }

    /** 置中的標題不與兩側按鈕重疊：兩側留出較寬一側的寬度；置中放不下時改靠左，接在左側按鈕之後 */
    private void keepTitleClear() {
        // Left-aligned titles keep the margins applyState gave them, so there is nothing to
        // adjust.
        if (titleGravity != Gravity.CENTER) return;
        // Reserving the wider box's width on both sides keeps the title centered on the bar
        // itself; 64dp is the minimum.
        int side = Math.max(dp(root.getContext(), 64), Math.max(leftBox.getWidth(), rightBox.getWidth()));
        // Text width plus the view's compound padding, so a title icon and its gap count toward
        // the width.
        int titleWidth = (int) Math.ceil(titleView.getPaint().measureText(title)) + titleView.getCompoundPaddingLeft() + titleView.getCompoundPaddingRight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        int gravity = Gravity.CENTER;
        int left = side;
        int right = side;
        // Example at density 3 on a 1080px bar with boxes of 150px and 300px: side is 300, leaving
        // 1080 - 600 = 480px, so a 520px title switches to start alignment with margins 150 and
        // 300.
        if (root.getWidth() - root.getPaddingLeft() - root.getPaddingRight() - 2 * side < titleWidth) {
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            left = leftBox.getWidth();
            right = rightBox.getWidth();
        }
        // Setting layout params causes another layout, which calls this method again, so stopping
        // when nothing changed prevents an endless loop.
        if (params.gravity == gravity && params.leftMargin == left && params.rightMargin == right) return;
        params.gravity = gravity;
        params.leftMargin = left;
        params.rightMargin = right;
        // Posted so the new params are applied after the current layout pass rather than in the
        // middle of it.
        root.post(() -> titleView.setLayoutParams(params));
    }

    private void applyState() {
        if (root == null) return;
        // barColor must be a string Color.parseColor accepts, such as #RRGGBB, or this throws
        // IllegalArgumentException.
        root.setBackgroundColor(Color.parseColor(barColor));
        root.setVisibility(barVisibility);
        root.setPadding(Math.round(horizontalPaddingPx), Math.round(verticalPaddingPx), Math.round(horizontalPaddingPx), Math.round(verticalPaddingPx));
        titleView.setText(title);
        titleView.setOnClickListener(titleClickListener);
        applyTitleIcon();
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        if (titleGravity == Gravity.CENTER) {
            titleParams.gravity = Gravity.CENTER;
        } else {
            titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // A left-aligned title starts at the bar edge when there are no left buttons,
            // otherwise 64dp in.
            titleParams.leftMargin = leftViews.isEmpty() ? 0 : dp(root.getContext(), 64);
        }
        titleView.setLayoutParams(titleParams);
        // The text title is hidden rather than removed, so it shows again when the custom view is
        // cleared.
        titleView.setVisibility(customTitleView != null ? View.GONE : View.VISIBLE);
        if (customTitleView != null) {
            // Adds the custom view only when root is not already its parent, detaching it from any
            // other parent first, since a View can have just one parent.
            if (customTitleView.getParent() != root) {
                if (customTitleView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) customTitleView.getParent()).removeView(customTitleView);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
                params.leftMargin = Math.round(customTitleMargin);
                root.addView(customTitleView, params);
            }
        }
        // Both rows are rebuilt from the lists on every call, so list order is screen order and
        // repeated calls never duplicate views.
        leftBox.removeAllViews();
        for (View view : leftViews) {
            putInto(leftBox, view, 0f);
        }
        rightBox.removeAllViews();
        for (int i = 0; i < rightViews.size(); i++) {
            putInto(rightBox, rightViews.get(i), rightMargins.get(i));
        }
    }

    private void applyTitleIcon() {
        if (titleIconRes == 0) {
            titleView.setCompoundDrawables(null, null, null, null);
            return;
        }
        android.graphics.drawable.Drawable icon = androidx.core.content.ContextCompat.getDrawable(titleView.getContext(), titleIconRes);
        // If the resource cannot be loaded, the title's drawables are left as they were.
        if (icon == null) return;
        // mutate gives this drawable its own state, so its bounds and tint do not change other
        // users of the same resource.
        icon = icon.mutate();
        int size = titleIconSizePx > 0 ? titleIconSizePx : dp(titleView.getContext(), 16);
        icon.setBounds(0, 0, size, size);
        if (titleIconTint != null) {
            icon.setTint(titleIconTint);
        }
        titleView.setCompoundDrawables(null, null, icon, null);
        titleView.setCompoundDrawablePadding(dp(titleView.getContext(), 4));
    }

    private void putInto(LinearLayout box, View view, float marginDp) {
        if (view == null) return;
        // Detaching first lets a listed view move into the new box after the fragment's view is
        // recreated.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(box.getContext(), 8);
        // Every button gets 8dp on each side; marginDp adds to the right side, so 4 gives 12dp.
        params.rightMargin = dp(box.getContext(), 8 + marginDp);
        box.addView(view, params);
    }

    public void setTitle(String title) {
        // null becomes an empty title so the text view and the width measurement never see null.
        this.title = title == null ? "" : title;
        applyState();
    }

    public void setBarColor(String color) {
        this.barColor = color;
        applyState();
    }

    public void setBarVisibility(int visibility) {
        this.barVisibility = visibility;
        applyState();
    }

    /** 左側依呼叫順序由左到右加入 */
    public void setLeftView(View view) {
        if (view == null || leftViews.contains(view)) return;
        leftViews.add(view);
        applyState();
    }

    public void setRightView(View view) {
        setRightView(view, 0f);
    }

    /** 右側依呼叫順序由左到右加入；同一個 View 再次加入時只更新間距 */
    public void setRightView(View view, Float marginDp) {
        if (view == null) return;
        // An already-listed view keeps its position and only its margin changes; a null margin
        // counts as 0.
        int index = rightViews.indexOf(view);
        float margin = marginDp == null ? 0f : marginDp;
        if (index >= 0) {
            rightMargins.set(index, margin);
        } else {
            rightViews.add(view);
            rightMargins.add(margin);
        }
        applyState();
    }

    /** 以自訂的 View 取代置中標題，靠左並留 marginPx 間距 */
    public void setTitleView(View view, float marginPx) {
        // When a different custom view replaces one already shown, the old one is removed from
        // root; passing null removes it and brings the text title back.
        if (root != null && customTitleView != null && customTitleView != view && customTitleView.getParent() == root) {
            root.removeView(customTitleView);
        }
        this.customTitleView = view;
        this.customTitleMargin = marginPx;
        applyState();
    }

    /** 標題右側的小圖示；sizePx 為 0 時 16dp，tint 為 null 時不著色 */
    public void setTitleIcon(int iconRes, int sizePx, Integer tint) {
        this.titleIconRes = iconRes;
        this.titleIconSizePx = sizePx;
        this.titleIconTint = tint;
        applyState();
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        this.titleClickListener = listener;
        applyState();
    }

    /** 標題列內容的左右與上下留白（px） */
    public void setMargins(float horizontalPx, float verticalPx) {
        // Applied as root padding, equal on both sides of each axis and rounded to whole pixels.
        this.horizontalPaddingPx = horizontalPx;
        this.verticalPaddingPx = verticalPx;
        applyState();
    }

    /** 標題對齊：Gravity.CENTER 置中，其他值靠左 */
    public void setGravity(int gravity) {
        this.titleGravity = gravity;
        applyState();
    }

    /** 圖示按鈕；寬高為 dp，null 時用 24dp；tint 為 0 或 null 時不著色 */
    public static ImageView createButton(Context context, int iconRes, Float widthDp, Float heightDp, Integer tint, View.OnClickListener listener) {
        ImageView view = new ImageView(context);
        view.setImageResource(iconRes);
        int w = dp(context, widthDp == null ? 24f : widthDp);
        int h = dp(context, heightDp == null ? 24f : heightDp);
        view.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A tint of 0 is treated like null, so it leaves the icon untinted.
        if (tint != null && tint != 0) {
            view.setColorFilter(tint);
        }
        view.setOnClickListener(listener);
        return view;
    }

    /** 文字按鈕；字級為 sp，null 時用 16sp；color 為 null 時用白色 */
    public static TextView createTextButton(Context context, String text, Float textSizeSp, Integer color, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp == null ? 16f : textSizeSp);
        view.setTextColor(color == null ? Color.WHITE : color);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(listener);
        return view;
    }

    /** 圖示加文字的按鈕 */
    public static LinearLayout createIconTextButton(Context context, int iconRes, Float widthDp, Float heightDp, Integer tint,
                                                    String text, Float textSizeSp, Integer textColor, View.OnClickListener listener) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        // The icon and label are created with null listeners; the click listener is set on the
        // container.
        box.addView(createButton(context, iconRes, widthDp, heightDp, tint, null));
        TextView label = createTextButton(context, text, textSizeSp, textColor, null);
        label.setPadding(dp(context, 4), 0, 0, 0);
        box.addView(label);
        box.setOnClickListener(listener);
        return box;
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest pixel; at density 3, 64dp becomes 192px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
