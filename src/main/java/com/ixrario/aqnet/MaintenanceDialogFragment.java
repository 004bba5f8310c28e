/*
 * Dialog that collects an operator, a title and an optional note, and saves them as a new
 * maintenance row for the site named in its arguments. The OK button is enabled only while
 * operator and title are non-empty, which is checked in onStart and on every edit of those two
 * fields. Saving inserts through the content resolver, notifies observers and requests a sync.
 */
package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Date;

public class MaintenanceDialogFragment extends DialogFragment {

    private EditText operatorEdit;
    private EditText titleEdit;
    private EditText contentEdit;

    /**
     * Does nothing unless the arguments carry "_siteid". The row gets the current time in
     * milliseconds and _record -1, which MaintenanceFragment shows as still waiting.
     */
    protected void saveMaintenance(String operator, String title, String content) {

        final Bundle args = this.getArguments();
        if (args != null && args.containsKey("_siteid")) {

            final String siteId = args.getString("_siteid");

            ContentValues values = new ContentValues();
            values.put("_site", siteId);
            values.put("_op", operator);
            values.put("_msg", title);
            values.put("_note", content);
            values.put("_stamp", new Date().getTime());
            values.put("_record", -1);

            ContentResolver resolver = getActivity().getContentResolver();
            final Uri uri = IxrarioProvider.buildContentUri("_maintenance");
            resolver.insert(uri, values);
            // The false argument means this notification does not itself ask for a network sync;
            // the sync is requested separately on the next line.
            resolver.notifyChange(uri, null, false);

            AccountUtil.requestSyncFor(getActivity());
        }

    }

    /**
     * Attached only to the operator and title fields, since the note is optional.
     */
    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean enable = requiredFieldsFilled();
            Log.d("MaintenanceDialogFragment", "text changed " + enable);
            // Requires the dialog to be showing already, since getButton returns null before the
            // AlertDialog is shown.
            Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(enable);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The content view is passed only so the layout parameters resolve; attachToRoot is false,
        // and the dialog hosts the view.
        ViewGroup container = (ViewGroup) getActivity().findViewById(android.R.id.content);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_maintenance, container, false);
        operatorEdit = (EditText) view.findViewById(R.id.edit_operator);
        titleEdit = (EditText) view.findViewById(R.id.edit_title);
        contentEdit = (EditText) view.findViewById(R.id.edit_content);

        operatorEdit.addTextChangedListener(textWatcher);
        titleEdit.addTextChangedListener(textWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_dialog_maintenance);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                saveMaintenance(operatorEdit.getText().toString(), titleEdit.getText().toString(), contentEdit.getText().toString());
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        // Back and outside touches do not close it, so only OK or Cancel dismisses the dialog.
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * The buttons exist only once the dialog is shown, which super.onStart does, so the initial
     * enabled state is set here.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(requiredFieldsFilled());
        }
    }

    private boolean requiredFieldsFilled() {
        return operatorEdit.length() > 0 && titleEdit.length() > 0;
    }
}
