/*
 * FlowLayout subclass whose constructors all chain into the three-argument one, which calls
 * setClose(false) after the superclass has been set up.
 */
package flow;

import android.content.Context;
import android.util.AttributeSet;

import app.photolist.FlowLayout;

/**
 * 標籤列的容器：子 View 由左至右排列，超出寬度時換行（排版見 FlowLayout）。
 */
public class FlowViewHolder extends FlowLayout {

    public FlowViewHolder(Context context) {
        this(context, null);
    }

    public FlowViewHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowViewHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClose(false);
    }
}
