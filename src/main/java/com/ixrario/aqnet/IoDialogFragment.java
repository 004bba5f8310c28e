/*
 * Shows a dialog listing one site's io rows from the provider's io table, each with a key, a name
 * and a checkbox for its enabled value. A loader started in onStart feeds cursors to the list
 * adapter, and each new cursor switches the dialog between the list and an empty view. When the
 * user toggles a checkbox, a row with the new value is inserted into the same table, and each time
 * the dialog stops a sync is requested, with putSyncParams supplying the site id. The listView and
 * emptyView fields are set in onCreateDialog, so updateVisibility expects the dialog to be built
 * first.
 */
package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

public class IoDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks, SyncParamsWriter {

    private View emptyView;
    private ListView listView;

    /**
     * Reads the site id from the fragment arguments and returns null when the key is absent.
     */
    public String getSiteId() {
        Bundle args = getArguments();
        if (args.containsKey("_siteid")) {
            return args.getString("_siteid");
        } else {
            return null;
        }
    }

    protected void updateVisibility(Cursor cursor) {
        // A null cursor and an empty cursor are treated alike, and both show the empty view.
        boolean hasCursor = cursor != null && cursor.getCount() > 0;

        emptyView.setVisibility(hasCursor ? View.GONE : View.VISIBLE);
        listView.setVisibility(hasCursor ? View.VISIBLE : View.GONE);

        // When the empty id finds a ViewStub it is inflated here, so its layout is only built once
        // the list has no rows to show.
        if (!hasCursor) {
            View view = getView();
            if (view != null) {
                View emptyV = view.findViewById(R.id.empty);
                if (emptyV instanceof ViewStub) {
                    ((ViewStub) emptyV).inflate();
                }
            }
        }
    }

    @Override
    public void putSyncParams(Bundle bundle) {
        bundle.putBoolean("sync_io", true);
        bundle.putString("sync_io_params", getSiteId());
    }

    /**
     * Called from onLoadFinished, it hands the new cursor to the list's adapter and then picks
     * which view shows.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor newCursor) {

        if (listView != null) {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.swapCursor(newCursor);
            }
        }

        updateVisibility(newCursor);
    }

    /**
     * Only changes made by the user write back, so checks set while binding do not
     * trigger an insert.
     */
    UserCheckListener checkListener = new UserCheckListener(
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
    },
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the row's key, set in the view binder before the listener is attached,
            // so it matches the row last bound to this recycled checkbox.
            String ioKey = (String) buttonView.getTag();
            int enabled = isChecked ? 1 : 0;

            ContentValues cv = new ContentValues();
            cv.put("_site", getSiteId());
            cv.put("_key", ioKey);
            cv.put("_name", "");
            cv.put("_value", enabled);
            // A _record of -1 keeps this row out of the loader's selection, which lists only rows
            // with _record above -1.
            cv.put("_record", -1);

            getActivity().getContentResolver().insert(
                    IxrarioProvider.buildContentUri("_io"), cv);
        }
    });

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Maps _key to the title, _name to the subtitle and _value to the checkbox; the binder
        // below handles only the checkbox and returns false so the adapter's default binding fills
        // the text views.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.listviewitem_io,
                null,
                new String[]{"_key", "_name", "_value"},
                new int[]{R.id.title, R.id.subtitle, R.id.enabled},
                0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean bound = true;
                switch (view.getId()) {
                    case R.id.enabled:
                        CheckBox cb = (CheckBox) view;
                        String ioKey = cursor.getString(cursor.getColumnIndex("_key"));
                        cb.setTag(ioKey);

                        // Any nonzero value counts as enabled, so a stored 2 checks the box the
                        // same as 1.
                        boolean checked = cursor.getInt(columnIndex) != 0;
                        cb.setChecked(checked);

                        // The same listener takes both touch and check events, and it is attached
                        // again on every bind because list rows are recycled.
                        cb.setOnTouchListener(checkListener);
                        cb.setOnCheckedChangeListener(checkListener);
                        break;
                    default:
                        bound = false;
                        break;
                }
                return bound;
            }
        });

        // The activity's content view is passed only for layout parameters; attachToRoot is false
        // and the dialog builder takes the view.
        View root = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_io,
                (ViewGroup) getActivity().findViewById(android.R.id.content), false);

        listView = (ListView) root.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        emptyView = root.findViewById(R.id.empty);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);

        return builder.create();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        android.support.v4.content.CursorLoader cursorLoader
                = new android.support.v4.content.CursorLoader(getActivity());

        cursorLoader.setUri(IxrarioProvider.buildContentUri("_io"));

        // Lists only this site's rows with a record number above -1, which leaves out the rows
        // written by the checkbox listener.
        String selection = "_site=? AND _record>-1";
        String[] selectionArgs = {getSiteId()};
        cursorLoader.setSelection(selection);
        cursorLoader.setSelectionArgs(selectionArgs);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (listView != null) {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
            if (adapter != null) {
                // Drops the adapter's hold on the old cursor and then shows the empty view.
                adapter.swapCursor(null);
            }
        }

        updateVisibility(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loader id 0 is used on every start, so a later start reconnects to the existing loader
        // instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        // Requests a sync for the activity each time the dialog stops, after any toggles have
        // already been inserted.
        AccountUtil.requestSyncFor(getActivity());
        super.onStop();
    }
}
