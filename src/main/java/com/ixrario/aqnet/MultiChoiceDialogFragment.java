/*
 * Shows a list of checkable items and reports the selection to a SelectionListener as a string of
 * '1' and '0' characters, one per item. The caller sets the items first, which clears all checks,
 * may then call decode to restore an earlier selection, and then shows the dialog.
 */
package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MultiChoiceDialogFragment extends DialogFragment {

    private String title;
    private String[] items;
    private boolean[] checked;
    /**
     * Length of the last decoded string, to which encode pads its output with '0'; 0 means no
     * padding.
     */
    private int encodedLength;

    public static interface SelectionListener {
        public void onSelected(String encoding);
    }

    private SelectionListener listener;

    /**
     * Encodes the checked array, not the parameter, as a string of '1' and '0', padded with '0' up
     * to the length of the last decoded string. For example, three items with only the second
     * checked and encodedLength 5 give "01000".
     */
    protected String encode(boolean[] selected) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            builder.append(checked[i] ? "1" : "0");
        }
        for (int i = checked.length; i < encodedLength; i++) {
            builder.append("0");
        }
        return builder.toString();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Reads one character per item, so setItems must come first and the string needs at least as
     * many characters as there are items. For three items, "10100" checks the first and third and
     * sets encodedLength to 5.
     */
    public void decode(String encoding) {
        encodedLength = encoding.length();
        for (int i = 0; i < checked.length; i++) {
            checked[i] = encoding.substring(i, i + 1).equals("1");
        }
    }

    /**
     * Replaces the checked state with an array of all false values, one per item.
     */
    public void setItems(String[] items) {
        this.items = items;
        checked = new boolean[items.length];
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // Taps are written into checked at once, so they stay in this fragment even when Cancel is
        // chosen.
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only OK reports to the listener, and nothing is reported when no listener is
                // set.
                if (listener != null) {
                    listener.onSelected(encode(checked));
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
