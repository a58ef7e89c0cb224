/*
 * A ViewGroup that lays out its visible children as an evenly spaced grid of equal cells.
 * onMeasure sizes every visible child to the largest child's measured size and stores that size in
 * fields. onLayout, which runs after measuring, reads those fields to pick the column count whose
 * horizontal and vertical gaps are closest. It then places the children row by row. Children
 * marked GONE take no cell.
 */
package dk.gartania.madplan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {
    /**
     * Largest visible child size from the last onMeasure; onLayout depends on it being current.
     */
    private int maxChildWidth = 0;
    private int maxChildHeight = 0;

    public DashboardLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DashboardLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int width = r - l;
        final int height = b - t;

        final int count = getChildCount();
        int nVisible = 0;
        // Count the number of visible views
        for (int i = 0; i < count; i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                nVisible++;
            }
        }
        // With no visible children there is nothing to place, and rows would come out as 0 and
        // later be divided by.
        if (nVisible == 0) {
            return;
        }

        // Add columns until the horizontal and vertical margins stop getting closer
        int cols = 1;
        int rows;
        int horiMargin;
        int vertMargin;
        // Trace for 6 children of 100x100 in 600x800: 1 column gives gaps 250 and 28 (imbalance
        // 222), and 2 columns give 133 and 125 (8). 3 columns give 75 and 200 (125); since 125 >=
        // 8, the loop steps back to 2 columns and 3 rows.
        int minImbalance = Integer.MAX_VALUE;
        while (true) {
            // Ceiling division: the rows needed to hold nVisible cells in cols columns.
            rows = (nVisible - 1) / cols + 1;
            horiMargin = (width - maxChildWidth * cols) / (cols + 1);
            vertMargin = (height - maxChildHeight * rows) / (rows + 1);
            int imbalance = Math.abs(vertMargin - horiMargin);
            if (rows * cols != nVisible) {
                // A grid with empty cells is penalized a hundredfold, so full grids win.
                imbalance *= 100;
            }
            if (imbalance >= minImbalance) {
                // the previous column count was better
                cols--;
                rows = (nVisible - 1) / cols + 1;
                horiMargin = (width - maxChildWidth * cols) / (cols + 1);
                vertMargin = (height - maxChildHeight * rows) / (rows + 1);
                break;
            }
            // Once everything fits in one row, more columns cannot help.
            if (rows == 1) {
                break;
            }
            cols++;
            minImbalance = imbalance;
        }

        // A negative gap means the cells do not fit at their measured size; the gutter becomes 0
        // and the cells shrink to share the space.
        final int gutterX = Math.max(0, horiMargin);
        final int gutterY = Math.max(0, vertMargin);
        final int childWidth = (width - gutterX * (cols + 1)) / cols;
        final int childHeight = (height - gutterY * (rows + 1)) / rows;

        int nextIndex = 0;
        for (int i = 0; i < count; i++) {
            final View c = getChildAt(i);
            if (c.getVisibility() != GONE) {
                final int row = nextIndex / cols;
                final int col = nextIndex % cols;
                final int left = gutterX + col * (gutterX + childWidth);
                final int top = gutterY + row * (gutterY + childHeight);
                // Positions are relative to this layout, so l and t are not added; with zero
                // gutters, the last column or row stretches to the edge to take the pixels lost to
                // integer division.
                c.layout(left, top, gutterX == 0 && col == cols - 1 ? width : left + childWidth, gutterY == 0 && row == rows - 1 ? height : top + childHeight);
                nextIndex++;
            }

        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Reset so sizes from a previous pass, or from children now GONE, do not carry over.
        maxChildWidth = 0;
        maxChildHeight = 0;
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
        // Both limits come from the offered width.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);

        // Measure once to find the maximum child size.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        // Measure again for each child to be exactly the same size.
        childWidthSpec = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
        childHeightSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            child.measure(childWidthSpec, childHeightSpec);
        }

        // The layout asks for one cell's size, adjusted to the parent's specs by resolveSize.
        setMeasuredDimension(resolveSize(maxChildWidth, widthMeasureSpec), resolveSize(maxChildHeight, heightMeasureSpec));
    }
}
