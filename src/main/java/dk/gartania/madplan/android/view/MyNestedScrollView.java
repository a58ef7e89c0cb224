/*
 * A NestedScrollView that adds up how far each gesture moves along each axis. It stops
 * intercepting move events once the horizontal total is larger, so child views can take sideways
 * drags. Otherwise it intercepts when the base class wants the event or two pointers are down.
 */
package dk.gartania.madplan.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {


    private float lastX = 0f;
    private float lastY = 0f;
    private float totalDx = 0f;
    private float totalDy = 0f;

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollConfig(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollConfig(context);
    }

    private void initScrollConfig(Context context) {
        ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Does not intercept drags that are mostly horizontal, so they are left to the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float curX = ev.getX();
        float curY = ev.getY();

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new gesture, so the totals are reset.
                lastX = ev.getX();
                lastY = ev.getY();

                totalDx = 0;
                totalDy = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                curX = ev.getX();
                curY = ev.getY();
                // Distances add up as absolute values, so back-and-forth motion counts: moves of
                // (5,2) then (4,6) give totals 9 and 8, which counts as horizontal.
                totalDx += Math.abs(curX - lastX);
                totalDy += Math.abs(curY - lastY);

                lastX = curX;
                lastY = curY;

                // leave horizontal drags to the parent
                if (totalDx > totalDy) {
                    // Returning false lets the event go on to the child views, and the base class
                    // never sees it.
                    return false;
                }
                break;
            default:
                break;
        }

        // Events not returned early still pass through the base class, which decides whether to
        // start its own scroll.
        boolean isConsume = super.onInterceptTouchEvent(ev);
        if (isConsume || ev.getPointerCount() == 2) {
            return true;
        } else {
            return false;
        }
    }
}
