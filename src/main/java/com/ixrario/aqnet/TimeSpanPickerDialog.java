/*
 * Lets the user pick a duration as hours, minutes and seconds, and reports it as total seconds.
 * Callers set the title, the start value and the listener before the dialog is created, since
 * onCreateDialog reads them to fill the pickers and the builder. The listener is called only from
 * the OK button.
 */
package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class TimeSpanPickerDialog extends DialogFragment {
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;

    private String title;
    private int seconds;

    public interface OnTimeSpanSetListener {
        public void onTimeSpanSet(int seconds);
    }

    private OnTimeSpanSetListener listener;

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setListener(OnTimeSpanSetListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(
            R.layout.timespanpickup, (ViewGroup)getView(), false);

        this.hourPicker = (NumberPicker)rootView.findViewById(R.id.hour);
        // Hours run 0 to 23, so the largest value the dialog can return is 86399 seconds.
        this.hourPicker.setMaxValue(23);
        this.hourPicker.setMinValue(0);
        this.minutePicker = (NumberPicker)rootView.findViewById(R.id.minute);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setMinValue(0);
        this.secondPicker = (NumberPicker)rootView.findViewById(R.id.second);
        this.secondPicker.setMaxValue(59);
        this.secondPicker.setMinValue(0);

        // Splits the start value: 3725 seconds shows 1 hour, 2 minutes, 5 seconds. For 90000
        // seconds, the 25 hours show as 23 with 0 minutes and 0 seconds, so OK returns 82800.
        this.secondPicker.setValue(this.seconds % 60);
        this.minutePicker.setValue((this.seconds / 60) % 60);
        // Values over the picker's top hour are clamped to it.
        this.hourPicker.setValue(Math.min(this.seconds / 3600, this.hourPicker.getMaxValue()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(rootView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
            // Clear focus so the value change listeners trigger
            hourPicker.clearFocus();
            minutePicker.clearFocus();
            secondPicker.clearFocus();

            // Rebuilds the total: 1 hour, 2 minutes, 5 seconds gives 3725.
            int selectedSeconds = hourPicker.getValue() * 3600
                + minutePicker.getValue() * 60
                + secondPicker.getValue();

            if (listener != null) {
                listener.onTimeSpanSet(selectedSeconds);
            }
            }
        });
        // Cancel only dismisses the dialog; the listener is not called.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
