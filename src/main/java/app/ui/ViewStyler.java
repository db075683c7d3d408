/*
 * Builds View background drawables from a chainable description in which each setter returns a
 * modified copy and leaves the original untouched. Sizes stay in dp until makeShape or applyTo
 * converts them with the display density of the relevant Context. build turns the current state
 * into a GradientDrawable, or into a StateListDrawable holding normal and pressed shapes when
 * pressed styling is set. applyTo also sets padding and elevation on each view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * 以程式產生 View 背景的樣式產生器：底色（可含按下時的顏色）、漸層、圓角、框線、形狀、內距與陰影。
 * 尺寸一律以 dp 傳入；每個設定都回傳新的 ViewStyler，同一個實例可重複當底稿使用。
 */
public class ViewStyler {
    public static final int RECTANGLE = GradientDrawable.RECTANGLE;
    public static final int OVAL = GradientDrawable.OVAL;

    private final Context context;
    private int shape = RECTANGLE;
    /**
     * Null means no solid fill, and makeShape then paints transparent unless a gradient is set.
     */
    private Integer color;
    private Integer pressedColor;
    private int[] gradientColors;
    private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
    private float radius = 0f;
    /** 左上、右上、左下、右下 */
    private float[] radii;
    private float strokeWidth = 0f;
    private int strokeColor = Color.TRANSPARENT;
    /**
     * A negative value means no pressed stroke was set, and build treats any value from 0 upward
     * as set.
     */
    private float pressedStrokeWidth = -1f;
    private int pressedStrokeColor = Color.TRANSPARENT;
    /** 左、右、上、下 */
    private float[] padding;
    /**
     * A negative value means applyTo leaves the view's elevation untouched.
     */
    private float elevation = -1f;

    private ViewStyler(Context context) {
        this.context = context;
    }

    public static ViewStyler with(Context context) {
        return new ViewStyler(context);
    }

    /** 同一個 Context 的空白樣式 */
    public ViewStyler reset() {
        return new ViewStyler(context);
    }

    /** dimen 資源換算成 dp */
    public float getDimen(int dimenRes) {
        // Divides the pixel size by density, so a 16dp resource on a density-2 screen reads as
        // 32px and returns 16.
        return context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density;
    }

    /** 顏色字串套用透明度 ratio（0~1）；multiply 為 true 時與原本的透明度相乘，否則取代 */
    public static String withAlpha(String color, float ratio, boolean multiply) {
        int c = Color.parseColor(color);
        float base = multiply ? Color.alpha(c) / 255f : 1f;
        // Clamped to 0..1 before scaling. With multiply, "#80FF0000" and ratio 0.5 give alpha 64
        // and "#40FF0000"; without multiply, ratio 0.5 gives 128 and "#80FF0000".
        int alpha = Math.round(Math.max(0f, Math.min(1f, base * ratio)) * 255);
        // Only the lower 24 bits of the colour are kept as RGB, so the result is always an
        // eight-digit #AARRGGBB string.
        return String.format("#%02X%06X", alpha, c & 0xFFFFFF);
    }

    private ViewStyler copy() {
        return copy(context);
    }

    /**
     * Arrays are shared by reference. Setters always assign fresh arrays instead of writing into
     * existing ones, so a copy never changes its source.
     */
    private ViewStyler copy(Context context) {
        ViewStyler s = new ViewStyler(context);
        s.shape = shape;
        s.color = color;
        s.pressedColor = pressedColor;
        s.gradientColors = gradientColors;
        s.orientation = orientation;
        s.radius = radius;
        s.radii = radii;
        s.strokeWidth = strokeWidth;
        s.strokeColor = strokeColor;
        s.pressedStrokeWidth = pressedStrokeWidth;
        s.pressedStrokeColor = pressedStrokeColor;
        s.padding = padding;
        s.elevation = elevation;
        return s;
    }

    /** RECTANGLE（0）或 OVAL（1） */
    public ViewStyler shape(int shape) {
        ViewStyler s = copy();
        s.shape = shape;
        return s;
    }

    public ViewStyler backgroundColor(String color) {
        return backgroundColor(Color.parseColor(color));
    }

    public ViewStyler backgroundColor(int color) {
        ViewStyler s = copy();
        s.color = color;
        // The gradient has to be cleared because makeShape uses gradientColors ahead of any solid
        // fill.
        s.gradientColors = null;
        return s;
    }

    public ViewStyler backgroundColorRes(int colorRes) {
        return backgroundColor(ContextCompat.getColor(context, colorRes));
    }

    /** 平時與按下時的底色 */
    public ViewStyler backgroundColors(String normal, String pressed) {
        ViewStyler s = backgroundColor(normal);
        s.pressedColor = Color.parseColor(pressed);
        return s;
    }

    /** 依方向排列的漸層底色 */
    public ViewStyler gradient(String[] colors, GradientDrawable.Orientation orientation) {
        ViewStyler s = copy();
        s.gradientColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            s.gradientColors[i] = Color.parseColor(colors[i]);
        }
        s.orientation = orientation;
        s.color = null;
        return s;
    }

    public ViewStyler cornerRadius(float radiusDp) {
        ViewStyler s = copy();
        s.radius = radiusDp;
        // Clears the per-corner radii, which makeShape otherwise prefers. cornerRadii does not
        // clear radius; it only takes precedence over it.
        s.radii = null;
        return s;
    }

    /** 各角圓角：左上、右上、左下、右下 */
    public ViewStyler cornerRadii(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        ViewStyler s = copy();
        s.radii = new float[]{topLeft, topRight, bottomLeft, bottomRight};
        return s;
    }

    public ViewStyler stroke(float widthDp, String color) {
        ViewStyler s = copy();
        s.strokeWidth = widthDp;
        s.strokeColor = Color.parseColor(color);
        return s;
    }

    /** 按下時的框線 */
    public ViewStyler pressedStroke(float widthDp, String color) {
        ViewStyler s = copy();
        s.pressedStrokeWidth = widthDp;
        s.pressedStrokeColor = Color.parseColor(color);
        return s;
    }

    /** 內距：左、右、上、下 */
    public ViewStyler padding(float left, float right, float top, float bottom) {
        ViewStyler s = copy();
        s.padding = new float[]{left, right, top, bottom};
        return s;
    }

    public ViewStyler paddingAll(float paddingDp) {
        return padding(paddingDp, paddingDp, paddingDp, paddingDp);
    }

    public ViewStyler elevation(float elevationDp) {
        ViewStyler s = copy();
        s.elevation = elevationDp;
        return s;
    }

    /** 產生背景 Drawable；有按下時的顏色或框線時為 StateListDrawable */
    public Drawable build() {
        GradientDrawable normal = makeShape(color, strokeWidth, strokeColor);
        // With no pressed styling a plain shape is returned and no state wrapper is built.
        if (pressedColor == null && pressedStrokeWidth < 0) {
            return normal;
        }
        // Pressed values fall back to the normal fill and stroke, so setting only a pressed colour
        // keeps the normal border.
        GradientDrawable pressed = makeShape(pressedColor != null ? pressedColor : color,
                pressedStrokeWidth >= 0 ? pressedStrokeWidth : strokeWidth,
                pressedStrokeWidth >= 0 ? pressedStrokeColor : strokeColor);
        StateListDrawable states = new StateListDrawable();
        // Order matters here: StateListDrawable uses the first matching entry, and the empty state
        // set matches every state, so the pressed entry must come first.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    private GradientDrawable makeShape(Integer fill, float strokeDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(shape);
        if (gradientColors != null) {
            d.setOrientation(orientation);
            d.setColors(gradientColors);
        } else {
            d.setColor(fill != null ? fill : Color.TRANSPARENT);
        }
        // Corner radii apply only to rectangles; an oval ignores both radius and radii.
        if (shape == RECTANGLE) {
            if (radii != null) {
                float tl = px(radii[0]), tr = px(radii[1]), bl = px(radii[2]), br = px(radii[3]);
                // GradientDrawable expects x/y pairs clockwise from top-left, so bottom-right
                // comes before bottom-left, which is the reverse of the radii field order.
                d.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
            } else {
                d.setCornerRadius(px(radius));
            }
        }
        if (strokeDp > 0) {
            // Any positive width draws at least 1px; for example, 0.3dp at density 1 rounds to 0
            // and becomes 1.
            d.setStroke(Math.max(1, Math.round(px(strokeDp))), stroke);
        }
        return d;
    }

    /** 套用背景、內距與陰影到每個 View；尺寸以 View 自己的 Context 換算（呼叫者的 Context 可能未附加，如 GuardCardDialog） */
    public void applyTo(View... views) {
        if (views == null) return;
        for (View view : views) {
            if (view == null) continue;
            // The copy is bound to the view's own Context, so px uses that view's density for the
            // drawable, the padding and the elevation.
            ViewStyler s = copy(view.getContext());
            view.setBackground(s.build());
            if (padding != null) {
                // The padding field holds left, right, top, bottom, while setPadding takes left,
                // top, right, bottom, which is why the indices run 0, 2, 1, 3.
                view.setPadding(Math.round(s.px(padding[0])), Math.round(s.px(padding[2])),
                        Math.round(s.px(padding[1])), Math.round(s.px(padding[3])));
            }
            if (elevation >= 0) {
                view.setElevation(s.px(elevation));
            }
        }
    }

    private float px(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
