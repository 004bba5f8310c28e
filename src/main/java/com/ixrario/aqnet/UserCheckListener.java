package com.ixrario.aqnet;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Listener implementation which helps distinguish between user-generated
 * and program-generated {@link CompoundButton.OnCheckedChangeListener}
 * calls by employing {@link View.OnTouchListener}.
 *
 * Because the finger press event takes place before the actual on-check
 * event, when {@link View.OnTouchListener} is called, setting the flag
 * {@code touched} to true will immediately indicate whether the user
 * is actually trying to check/uncheck the chosen control. Then, in the
 * following check listener call, we can determine whether the listener
 * belongs to primary(user-triggered) or secondary(program-triggered)
 * condition, so we may run different actions for each of this condition.
 */
public class UserCheckListener implements View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener {

    CompoundButton.OnCheckedChangeListener primaryListener;
    CompoundButton.OnCheckedChangeListener secondaryListener;
    boolean touched = false;

    public UserCheckListener(CompoundButton.OnCheckedChangeListener primaryListener,
            CompoundButton.OnCheckedChangeListener secondaryListener) {
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The primary listener runs on every change, whether the user or the program caused it.
        if (primaryListener != null)
            primaryListener.onCheckedChanged(buttonView, isChecked);
        // The secondary listener runs only after a touch-down. The flag is then cleared, so one
        // touch enables it exactly once.
        if (touched) {
            if (secondaryListener != null)
                secondaryListener.onCheckedChanged(buttonView, isChecked);
            touched = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touched = true;
        // Returning false lets the button go on handling the touch, so the check change still
        // happens.
        return false;
    }
}
