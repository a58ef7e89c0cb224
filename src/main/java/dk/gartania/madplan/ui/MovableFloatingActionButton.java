/*
 * A FloatingActionButton that is its own touch listener. Dragging moves it within its parent, and
 * a short tap is handed to performClick. Releasing after a drag animates it to the nearer pair of
 * parent edges, 15 pixels in. The down event stores the finger's start point and its offset from
 * the button, and the later move and up events read them. Any exception in the handler falls back
 * to the normal touch handling.
 */
package dk.gartania.madplan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {
    /**
     * Difference between the button's position in its parent and the finger's raw screen position
     * at the down event.
     */
    private float offsetX, offsetY;
    /**
     * Raw screen position of the down event, used to tell a tap from a drag.
     */
    private float downX, downY;
    private CoordinatorLayout.LayoutParams coordinatorLayout;

    public MovableFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setupTouchListener();
    }

    public MovableFloatingActionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupTouchListener();
    }

    private void setupTouchListener() {
        setOnTouchListener(this);
    }

    public CoordinatorLayout.LayoutParams getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public void setCoordinatorLayout(final CoordinatorLayout.LayoutParams coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        try {
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Mixing parent and screen coordinates works while the parent stays still:
                    // rawX + offsetX is the starting x plus the finger's travel.
                    offsetX = view.getX() - downX;
                    offsetY = view.getY() - downY;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final int viewWidth = view.getWidth();
                    final int viewHeight = view.getHeight();

                    final View viewParent = (View) view.getParent();
                    final int parentWidth = viewParent.getWidth();
                    final int parentHeight = viewParent.getHeight();

                    float nextX = event.getRawX() + offsetX;
                    // max pins the left edge at 0, then min keeps the right edge inside the
                    // parent.
                    nextX = Math.max(0f, nextX);
                    nextX = Math.min(parentWidth - viewWidth, nextX);

                    float nextY = event.getRawY() + offsetY;
                    nextY = Math.max(0f, nextY);
                    nextY = Math.min(parentHeight - viewHeight, nextY);

                    // A zero-duration animation moves the button at once on each move event.
                    view.animate().x(nextX).y(nextY).setDuration(0).start();
                    return true;
                case MotionEvent.ACTION_UP:
                    final float currentX = event.getRawX();
                    final float currentY = event.getRawY();
                    final float xDistance = currentX - downX;
                    final float yDistance = currentY - downY;
                    // Less than 10 pixels of travel on both axes counts as a tap; if performClick
                    // returns false, the button still snaps as it would after a drag.
                    if (Math.abs(xDistance) < 10f && Math.abs(yDistance) < 10f && performClick()) {
                        return true;
                    }

                    final View parent = (View) view.getParent();
                    float newX = view.getX();
                    float newY = view.getY();

                    // Each distance runs from the button's left or top edge to the nearer parent
                    // edge.
                    final float minXDistanceFromEnds = Math.min(view.getX(), parent.getWidth() - view.getX());
                    final float minYDistanceFromEnds = Math.min(view.getY(), parent.getHeight() - view.getY());

                    // The axis with the larger distance loses. In a 1080x1920 parent, a 168-pixel
                    // button at (800, 300) has distances 280 and 300, so it moves right to x =
                    // 1080 - 168 - 15 = 897 and keeps y 300.
                    if (minXDistanceFromEnds > minYDistanceFromEnds) {
                        // snap to top or bottom
                        if (view.getY() > parent.getHeight() / 2) {
                            newY = parent.getHeight() - view.getHeight() - 15f;
                        } else {
                            newY = 15f;
                        }

                        if (view.getX() < 15f) {
                            // snap to left
                            newX = 15f;
                        }
                        if (parent.getWidth() - view.getX() - view.getWidth() < 15f) {
                            // snap to right
                            newX = parent.getWidth() - view.getWidth() - 15f;
                        }
                    } else {
                        // snap to left or right
                        if (view.getX() > parent.getWidth() / 2) {
                            newX = Math.max(0, parent.getWidth() - view.getWidth()) - 15f;
                        } else {
                            newX = Math.min(parent.getWidth() - view.getWidth(), 0) + 15f;
                        }

                        if (view.getY() < 15f) {
                            // snap to top
                            newY = 15f;
                        }
                        if (parent.getHeight() - view.getY() - view.getHeight() < 15f) {
                            // snap to bottom
                            newY = parent.getHeight() - view.getHeight() - 15f;
                        }
                    }
                    // Returning false after the snap lets the event go on to the view's own
                    // onTouchEvent.
                    view.animate().x(newX).y(newY).setDuration(400).start();
                    return false;
            }
            // Actions other than down, move and up, such as cancel, get the default handling.
            return super.onTouchEvent(event);
        } catch (final Exception e) {
            return super.onTouchEvent(event);
        }
    }
}
