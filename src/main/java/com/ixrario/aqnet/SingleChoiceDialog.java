package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog that picks one item of a list and reports its index through the listener when OK is
 * pressed.
 */
public class SingleChoiceDialog extends DialogFragment {

    private String title;
    private String[] items;
    /**
     * Holds both the preset index and the latest click, so OK reports whichever came last; -1
     * means nothing is checked.
     */
    private int selected = -1;

    private SingleChoiceListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    /**
     * Index checked when the dialog opens; -1 checks nothing.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setListener(SingleChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // A click only moves the check; the choice is reported on OK.
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked row's index in items; it replaces the preset.
                selected = which;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is reported while no item is checked.
                if (listener != null && selected != -1) {
                    listener.onChoice(selected);
                }
            }
        });

        // Cancel has no handler, so the dialog closes and the listener is not called, though a
        // clicked index stays in selected.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public static interface SingleChoiceListener {
        public void onChoice(int choice);
    }
}
