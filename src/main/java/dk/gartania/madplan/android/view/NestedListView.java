/*
 * A ListView that, unless given an exact height, measures up to 99 of its adapter's rows and makes
 * itself tall enough to show them, clamped to any AT_MOST limit. This lets the list sit inside a
 * scrolling parent at its full height.
 */
package dk.gartania.madplan.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView {
    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure supplies the width and, for an EXACTLY spec, the final height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int expandSpec = heightMeasureSpec;
        int myHeight = 0;

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightSpecMode != MeasureSpec.EXACTLY) {
            ListAdapter listAdapter = getAdapter();
            if (listAdapter == null || listAdapter.isEmpty()) {
                myHeight = 0;
            } else {
                int totalHeight = 0;
                final int listAdapterCount = listAdapter.getCount();

                // Measure at most the first 99 items
                for (int i = 0; i < listAdapterCount && i < 99; i++) {
                    // With a null convertView, each measurement asks the adapter for a new row
                    // view.
                    View listItem = listAdapter.getView(i, null, this);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    }
                    // Rows are measured with the list's own specs, so an AT_MOST height limit also
                    // caps each row.
                    listItem.measure(widthMeasureSpec, expandSpec);
                    totalHeight += listItem.getMeasuredHeight();
                }
                // One divider is counted per measured row: three 40-pixel rows with 2-pixel
                // dividers give 120 + 6 = 126.
                myHeight = totalHeight + (getDividerHeight() * Math.min(listAdapterCount, 99));
            }

            // UNSPECIFIED keeps the full sum, while AT_MOST cuts it down to the offered size.
            if (heightSpecMode == MeasureSpec.AT_MOST && myHeight > heightSpecSize) {
                myHeight = heightSpecSize;
            }
        } else {
            // Equal to MeasureSpec.EXACTLY
            myHeight = getMeasuredHeight();
        }

        int width = getMeasuredWidth();
        setMeasuredDimension(width, myHeight);
    }
}
