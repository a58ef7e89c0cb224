/*
 * Turns raw touch events into swipe and double-tap callbacks through a GestureDetector. In
 * touchMode 2, it also rewrites each event's action: detected gestures become cancels, and
 * confirmed single taps are replayed to the activity with a marker action that handleTouch turns
 * into ACTION_UP. The host must pass each event to handleTouch, where the detector callbacks set
 * tapped or re-dispatch the event.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
	interface SwipeCallback
	{
		void onSwipe(int orientation);

		void onDoubleTapped();
	}

	private GestureDetector detector;
	private SwipeCallback callback;
	/**
	 * A fling counts only when both the distance (pixels) and the speed (pixels per second) exceed
	 * these values on one axis.
	 */
	private int minSwipeDistance = 300;
	private int minSwipeVelocity = 100;
	private int touchMode = 2;
	private Activity activity;
	private boolean enabled = true;
	private boolean tapped = false;

	public SwipeGestureListener(Activity anActivity, SwipeCallback aCallback)
	{
		super();

		activity = anActivity;
		detector = new GestureDetector(anActivity, this);
		callback = aCallback;

	}

	public void handleTouch(MotionEvent ev)
	{
		if (!enabled)
			return;

		boolean isGesture = detector.onTouchEvent(ev);

		// Mode 0 leaves events unchanged, and mode 1 cancels every event.
		switch (touchMode) {
			case 0:
				break;

			case 1:
				// Don't do anything
				ev.setAction(MotionEvent.ACTION_CANCEL);
				break;

			case 2:
				// Simulate touch behavior; -13 marks the event re-dispatched by onSingleTapConfirmed
				if (ev.getAction() == -13) {
					ev.setAction(MotionEvent.ACTION_UP);
				}
				else {
					if (isGesture) {
						ev.setAction(MotionEvent.ACTION_CANCEL);
					}
					else {
						// tapped is set by onSingleTapUp, so the next event that is not a gesture
						// is rewritten as DOWN.
						if (tapped) {
							// Turn the event into a DOWN action after a single tap
							ev.setAction(MotionEvent.ACTION_DOWN);
							tapped = false;
						}
					}
				}
		}

	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		callback.onDoubleTapped();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float dX = Math.abs(e1.getX() - e2.getX());
		float dY = Math.abs(e1.getY() - e2.getY());
		float absVelX = Math.abs(velocityX);
		float absVelY = Math.abs(velocityY);

		boolean consumed = true;

		// Directions: 3 = left, 4 = right, 1 = up, 2 = down
		if (absVelX > minSwipeVelocity && dX > minSwipeDistance) {
			// The horizontal axis is checked first, so a fast diagonal fling with dX 400 and dY
			// 500 reports left or right.
			if (e1.getX() > e2.getX()) {
				callback.onSwipe(3);
			}
			else {
				callback.onSwipe(4);
			}
		}
		else if (absVelY > minSwipeVelocity && dY > minSwipeDistance) {
			if (e1.getY() > e2.getY()) {
				callback.onSwipe(1);
			}
			else {
				callback.onSwipe(2);
			}
		}
		else {
			consumed = false;
		}

		return consumed;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{

		if (touchMode == 2) {
			// Re-dispatching brings the event back into handleTouch, which turns the marker action
			// into ACTION_UP.
			e.setAction(-13);
			activity.dispatchTouchEvent(e);
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		tapped = true;
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return true;
	}
}
