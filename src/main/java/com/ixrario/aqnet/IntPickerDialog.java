/*
 * Shows a NumberPicker dialog for an integer between minValue and maxValue and passes the chosen
 * number to an IntPickerListener on OK. The setters only store fields, which are read when the
 * dialog is built or clicked, so they must be called before showing. Bounds left unset make the
 * range 0..0.
 */
package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class IntPickerDialog extends DialogFragment {

    private NumberPicker picker;
    private int value;
    private int maxValue;
    private int minValue;
    private String title;

    private IntPickerListener listener;

    public void setValue(int value) {
        this.value = value;
    }

    public void setListener(IntPickerListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.numberpickup, (ViewGroup) this.getView(), false);

        picker = (NumberPicker) dialogView.findViewById(R.id.picker);
        // NumberPicker throws on negative bounds. setValue then brings a value outside min..max
        // into range, so 15 with a range of 1..10 becomes 10.
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        picker.setValue(value);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Clearing focus commits any number typed into the picker's text field, so
                // getValue returns that number and not the last scrolled one.
                picker.clearFocus();
                int value = picker.getValue();

                if (listener != null) {
                    listener.onValueSet(value);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public static interface IntPickerListener {
        public void onValueSet(int value);
    }
}
