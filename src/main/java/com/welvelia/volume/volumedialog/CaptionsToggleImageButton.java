/*
 * Caption toggle button that passes toggles to an attached ToggleListener. A single tap confirmed
 * by an optional GestureDetector produces a toggle, and onCaptionsClick also has the View plus
 * CommandArguments shape of an accessibility command handler. Touch events go to the detector
 * first, if one is set, then to normal ImageButton handling.
 */
package com.welvelia.volume.volumedialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welvelia.volumo.R;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public class CaptionsToggleImageButton extends AlphaOptimizedImageButton {

    public boolean captionsEnabled = false;

    public CaptionsToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentDescription(getContext().getString(R.string.d2951));
    }

    /**
     * Stays null unless assigned from outside, and onTouchEvent feeds it only when set.
     */
    public GestureDetector gestureDetector;
    /**
     * Fires only for a tap that is not part of a double tap, and sends it to onCaptionsClick with
     * null arguments.
     */
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onCaptionsClick(CaptionsToggleImageButton.this, null);
        }
    };
    /**
     * With no listener, toggles are dropped and onCaptionsClick returns false.
     */
    public ToggleListener listener;


    public boolean getCaptionsEnabled() {
        return captionsEnabled;
    }

    /**
     * Returns true only if a listener received the toggle; v and arguments are not read.
     */
    public boolean onCaptionsClick(View v, AccessibilityViewCommand.CommandArguments arguments) {
        if (listener != null) {
            listener.onToggle();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // The super call runs whatever the detector returned, so press state and ordinary click
        // handling still work.
        return super.onTouchEvent(event);
    }

    public interface ToggleListener {
        void onToggle();
    }
}
