/*
 * Shows a dialog with one text field holding a float and reports the number entered to a
 * FloatInputListener when OK is pressed. The setters only store fields, which are read when the
 * dialog is built or clicked, so they must be called before the dialog is shown.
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
import android.widget.EditText;

public class FloatInputDialog extends DialogFragment {

    private EditText input;
    private float value;
    private String title;
    private FloatInputListener listener;

    public void setValue(float value) {
        this.value = value;
    }

    public void setListener(FloatInputListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.numberinputer, (ViewGroup) this.getView(), false);

        input = (EditText) dialogView.findViewById(R.id.inputer);
        // Prefills the field with Java's float text: 2.5f shows "2.5", and an unset value shows
        // "0.0".
        input.setText(String.valueOf(value));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Text that is not a number closes the dialog without calling the listener.
                float value;
                try {
                    value = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // With no listener, OK only closes the dialog; Cancel never reports anything.
                if (listener != null) {
                    listener.onValueSet(value);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Receives the parsed value; Float.parseFloat also accepts forms such as "1e3" and "NaN".
     */
    public static interface FloatInputListener {
        public void onValueSet(float value);
    }
}
