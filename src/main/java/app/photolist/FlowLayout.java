package app.photolist;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Places children left to right and wraps to a new row when the next child, including its
 * horizontal margins, would pass the width inside the padding. Every child's params are cast to
 * MarginLayoutParams.
 */
public abstract class FlowLayout extends ViewGroup {
    private final int alignment;

    /**
     * Interprets the alignment flags
     */
    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        // flow_alignment selects the alignment: -1 (the default) is left, 0 is center and 1 is
        // right, as handled in onLayout.
        alignment = a.getInt(R.styleable.FlowLayout_flow_alignment, -1);
        a.recycle();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /*
     * Rows- a list of all rows with all its views
     * */
    protected List rows = new ArrayList();
    /*
     * Heights of each row
     * */
    protected List rowTops = new ArrayList();
    /*
     * Widths of each row
     * */
    protected List rowWidths = new ArrayList();

    private List currentRow = new ArrayList();
    /**
     * While true, a non-exact measured height uses rowTop after the loop, which is only the last
     * row's height. When false, it uses the sum of all rows.
     */
    boolean close = true;

    /*
     * 'rows', 'rowTops', 'rowWidths' and 'currentRow' are cleared first since onLayout() may be called several times.
     * */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // ready to layout all the collected views
        rows.clear();
        rowTops.clear();
        rowWidths.clear();
        currentRow.clear();

        // This is the full width including padding. The wrap test below subtracts the padding
        // itself.
        int width = getWidth();

        final int count = getChildCount();
        int rowTop = 0;
        int rowWidth = 0;

        // we put view by view and move to next row if there is no space in
        // current
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();

            // Uses the same test as onMeasure so both passes split rows alike. A first child wider
            // than the space records an empty zero-height row before it.
            if (rowWidth + childw + lp.leftMargin + lp.rightMargin > width - getPaddingLeft() - getPaddingRight()) { // exceeds
                // width,
                // put
                // into
                // next
                // row
                // finish current line, and switch to next row
                rowTops.add(rowTop);
                rows.add(currentRow);
                rowWidths.add(rowWidth);

                rowTop = childh + lp.topMargin + lp.bottomMargin;
                rowWidth = 0;

                currentRow = new ArrayList();
            }

            rowWidth += childw + lp.leftMargin + lp.rightMargin;
            rowTop = Math.max(rowTop,childh + lp.topMargin + lp.bottomMargin);
            currentRow.add(child);
        }
        // This closes the final row, so there is always at least one row, even with no children.
        rowTops.add(rowTop);
        rowWidths.add(rowWidth);
        rows.add(currentRow);
        int childLeft = getPaddingLeft();
        int childtop = getPaddingTop();

        int rowCount = rows.size();

        for (int i = 0; i < rowCount; i++) {
            currentRow = (List) rows.get(i);
            // rowTops holds each row's height, not its top. childtop sums those heights at the end
            // of each row.
            rowTop = (Integer) rowTops.get(i);
            rowWidth = (Integer) rowWidths.get(i);

            // layout the row! \o/
            if (alignment == -1) { // left
                childLeft = getPaddingLeft();
            } else if (alignment == 0) { // center
                // With no padding, width 300 and rowWidth 200 give childLeft 50.
                childLeft = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
            } else if (alignment == 1) { // right
                childLeft = width - getPaddingRight() - rowWidth;
            }

            for (int j = 0; j < currentRow.size(); j++) {
                View child = (View) currentRow.get(j);

                if (child.getVisibility() != GONE) {

                    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                    int childL = childLeft + lp.leftMargin;
                    int childT = childtop + lp.topMargin;
                    int childR = childL + child.getMeasuredWidth();
                    int childB = childT + child.getMeasuredHeight();

                    child.layout(childL, childT, childR, childB);

                    childLeft += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }
            }

            childtop += rowTop;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int count = this.getChildCount();

        int rowWidth = 0;
        int maxRowWidth = 0;
        int rowTop = 0;
        int height = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                // A GONE last child must still close the open row, or that row's width and height
                // would be dropped.
                if (i == count - 1) {
                    // last view, finish current line
                    maxRowWidth = Math.max(rowWidth, maxRowWidth);
                    height += rowTop;
                }
                continue;
            }

            // measureChild does not take child margins into account. They are added to the sizes
            // below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            // current line fit inside current width?
            int childw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childh = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if (rowWidth + childw > widthSize - getPaddingLeft() - getPaddingRight()) { // doesn't fit, finish current line and create a new line
                maxRowWidth = Math.max(maxRowWidth, rowWidth);
                height += rowTop;
                // The child that does not fit opens the new row. For example, with an inner width
                // of 100 and children 40, 40 and 40 wide and 10, 20 and 15 high, the rows are 80
                // wide by 20 high and 40 wide by 15 high, so height is 35.
                rowWidth = childw;
                rowTop = childh;
            } else { // fit, sum-up the data
                rowWidth += childw;
                rowTop = Math.max(rowTop, childh);
            }

            if (i == count - 1) { // last view, finish current line
                maxRowWidth = Math.max(rowWidth, maxRowWidth);
                height += rowTop;
            }
        }

        if (!close) {
            rowTop = height; // not closed: use the height of all rows
        }

        int resultWidth = 0;
        if (widthMode == MeasureSpec.EXACTLY) { // Parent has told us how big to be. So be it.
            resultWidth = widthSize;
        } else {
            // Under AT_MOST or UNSPECIFIED the widest row plus padding is used, and it is not
            // clamped to an AT_MOST size.
            resultWidth = maxRowWidth + getPaddingLeft() + getPaddingRight();
        }

        int resultHeight = 0;
        if (heightMode == MeasureSpec.EXACTLY) { // Parent has told us how big to be. So be it.
            resultHeight = heightSize;
        } else {
            resultHeight = rowTop + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(resultWidth, resultHeight);
    }

    public void setClose(boolean close) {
        this.close = close;
    }

}
