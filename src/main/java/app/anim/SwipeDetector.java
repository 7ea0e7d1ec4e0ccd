/*
 * Classifies a finished touch gesture as a fling and reports its dominant axis. Every event goes
 * through onTouchEvent, which feeds a VelocityTracker obtained on demand. On ACTION_UP it measures
 * pointer 0's velocity in pixels per second, capped at the system maximum. If either axis exceeds
 * the system minimum, it notifies the listener. Lifting one of several fingers clears the tracker
 * only when that finger moved against another finger.
 */
package app.anim;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects fling gestures on a view.
 */
public class SwipeDetector {

    /**
     * Null between gestures: it is obtained on the first event and recycled and nulled on
     * ACTION_UP.
     */
    public VelocityTracker velocityTracker;
    /**
     * Both thresholds come from ViewConfiguration, already scaled for screen density.
     */
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public OnSwipeListener listener;

    public interface OnSwipeListener {
        void onSwipe(boolean vertically);
    }

    public SwipeDetector(Context context, OnSwipeListener listener) {
        final ViewConfiguration config = ViewConfiguration.get(context);

        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        this.listener = listener;
    }

    /**
     * Propagate view touch event to {@link SwipeDetector}.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int pointerIndex = ev.getActionIndex();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        int pointers = ev.getPointerCount();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // check whether the lifted finger moved against any other finger

                // velocity is in pixels per second
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float vx = velocityTracker.getXVelocity(ev.getPointerId(pointerIndex));
                float vy = velocityTracker.getYVelocity(ev.getPointerId(pointerIndex));
                boolean noneOpposed = true;

                for (int p = 0; p < pointers; p++) {
                    if (p == pointerIndex) {
                        continue;
                    }
                    float otherVx = velocityTracker.getXVelocity(ev.getPointerId(p));
                    float otherVy = velocityTracker.getYVelocity(ev.getPointerId(p));
                    // A negative dot product means opposing directions: (100, 0) against (-50, 0)
                    // gives -5000, so the tracker is cleared and sampling restarts.
                    if (vx * otherVx + vy * otherVy < 0) {
                        noneOpposed = false;
                        break;
                    }
                }
                // With no opposing finger the tracker keeps its history. The method returns false
                // in both outcomes.
                if (noneOpposed) {
                    return false;
                }
                velocityTracker.clear();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // motion up event
                // track the user's fling speed
                final int activeId = ev.getPointerId(0);
                // velocity is in pixels per second
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float vyUp = velocityTracker.getYVelocity(activeId);
                float vxUp = velocityTracker.getXVelocity(activeId);
                boolean swiped = false;
                // Example: vy -1200, vx 300 and minimum 150 call onSwipe(true), since the vertical
                // magnitude is larger. Equal magnitudes count as horizontal.
                if (Math.abs(vyUp) > minFlingVelocity || Math.abs(vxUp) > minFlingVelocity) {
                    listener.onSwipe(Math.abs(vyUp) > Math.abs(vxUp));
                    swiped = true;
                }
                // recycle
                velocityTracker.recycle();
                // Nulling it makes the next event obtain a fresh tracker.
                velocityTracker = null;
                return swiped;
            }
        }

        return false;
    }
}
