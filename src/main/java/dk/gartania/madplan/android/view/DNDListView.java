/*
 * Extends ListView with drag-to-reorder. When sorting is on, a press in the rightmost 100 pixels
 * of a row whose imgmove view is visible copies that row into a bitmap. The bitmap is shown in a
 * separate floating window. Move events slide that window with the finger. Any other action, such
 * as up or cancel, removes the window and reports the start and end adapter positions to the
 * DropListener. The DragListener is told when the image appears, moves and is removed. The down
 * event sets pressedPosition and touchOffset, and the later events of the same gesture read them.
 */
package dk.gartania.madplan.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import dk.gartania.madplan.android.R;

public class DNDListView extends ListView {
    /**
     * True from a down press in the drag area until the gesture ends or no drag image could be
     * made; while false, touches get normal ListView handling.
     */
    boolean dragging;
    /**
     * The floating image of the dragged row; non-null only while a drag image is on screen.
     */
    ImageView floatingView;
    int touchOffset;
    DragListener dragListener;
    DropListener dropListener;
    /**
     * Adapter position under the finger at the down event, possibly INVALID_POSITION; the drop is
     * reported from this position.
     */
    int pressedPosition;
    int dropPosition;
    /**
     * Off by default, so the view acts as a plain ListView until setSortable(true) is called.
     */
    boolean sortable = false;

    public DNDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void moveFloatingView(int x, int y) {
        if (floatingView != null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatingView.getLayoutParams();
            lp.x = x;
            // y is in list coordinates; subtracting touchOffset turns it into the window's screen
            // position while keeping the finger's grab point on the image.
            lp.y = y - touchOffset;

            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(floatingView, lp);
            if (dragListener != null) {
                // The third argument is passed as null, so listeners get no ListView here.
                dragListener.onDragMoved(x, y, null);
            }
        }
    }

    /**
     * The first argument is a child index (adapter position minus first visible position), not an
     * adapter position.
     */
    private void startDrag(int pressedPostion, int y) {
        // Clears any image left from an earlier drag, so only one floating window exists at a
        // time.
        removeFloatingView(pressedPostion);

        //Get bm from view we pushed
        View child = getChildAt(pressedPostion);
        if (child == null) {
            return;
        }

        child.setDrawingCacheEnabled(true);
        if (dragListener != null) {
            dragListener.onDragStarted(child);
        }
        // Copying the drawing cache gives the floating view its own bitmap of the row as it looks
        // at this moment.
        Bitmap bitmap = Bitmap.createBitmap(child.getDrawingCache());

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = y - touchOffset;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching this list and its MOVE events
        // can drive the drag; the layout flags let the window be placed in screen coordinates.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(v, windowParams);
        floatingView = v;
    }

    private void removeFloatingView(int pressedPostion) {
        if (floatingView != null) {
            if (dragListener != null) {
                // The listener gets the view at the given child index, which is null if that index
                // has no child.
                dragListener.onDragEnded(getChildAt(pressedPostion));
            }
            floatingView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(floatingView);
            floatingView.setImageDrawable(null);
            floatingView = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!sortable) {
            return super.onTouchEvent(ev);
        }

        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Let dragging start if starting in a "the-drag-area"
        if ((action == MotionEvent.ACTION_DOWN) && x > getWidth() - 100) {
            dragging = true;
        }

        if (!dragging) {
            return super.onTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                int mItemPosition = pointToPosition(x, y);
                pressedPosition = mItemPosition;

                if (mItemPosition != AdapterView.INVALID_POSITION) {
                    int itemnum = mItemPosition - getFirstVisiblePosition();
                    if (!(getChildAt(itemnum).findViewById(R.id.imgmove) == null)) {
                        if (getChildAt(itemnum).findViewById(R.id.imgmove).getVisibility() == View.VISIBLE) {
                            touchOffset = y - getChildAt(itemnum).getTop();
                            // touchOffset becomes the finger's offset within the row minus the
                            // list's top on screen, so y - touchOffset is the row's top on screen:
                            // with y 150, row top 120 and rawY 400, touchOffset is 30 - 250 = -220
                            // and the window's y is 370.
                            touchOffset -= (int) ev.getRawY() - y;
                            startDrag(itemnum, y);
                            moveFloatingView(0, y);
                        }
                    }
                }
                // No image means the press missed a row or its visible imgmove view, so the
                // gesture goes back to ListView.
                if (floatingView == null) {
                    dragging = false;
                    return super.onTouchEvent(ev);
                }
                break;
            // Any action other than DOWN and MOVE ends the drag.
            default:
                dragging = false;
                dropPosition = pointToPosition(x, y);
                removeFloatingView(pressedPosition - getFirstVisiblePosition());

                // The drop is reported only when both positions fall on rows; the list itself
                // moves no data.
                if (dropListener != null && pressedPosition != AdapterView.INVALID_POSITION && dropPosition != AdapterView.INVALID_POSITION) {
                    dropListener.onDrop(pressedPosition, dropPosition);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                moveFloatingView(0, y);
                break;
            }
        }
        // Consuming every event of a drag keeps ListView from scrolling or selecting under the
        // finger.
        return true;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {

    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }
}
