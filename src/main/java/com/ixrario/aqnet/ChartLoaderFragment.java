package com.ixrario.aqnet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Abstract fragment which loads the history rows of a set of register keys
 * and requests a sync when the loaded data is missing or expired.  It does
 * not itself provide UI components used to display the loaded content;
 * extending classes receive the content through the onCursorReady()
 * callback method.
 */
abstract public class ChartLoaderFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, SyncParamsWriter {

    /**
     * Simple identifier used when logging to Logcat.
     */
    private static String logTag = "ChartLoaderFragment";

    /**
     * The name of the loader argument holding the keys of registers to be
     * loaded.
     */
    private static String keyArgument = "_key";

    /**
     * The arbitrary loader id used to query {@link IxrarioProvider}.
     */
    private static int loaderId = 963;

    /**
     * Array of keys for registers to be loaded.
     */
    private String[] keys = null;

    /**
     * Called when the database cursor is ready.
     *
     * @param cursor the cursor providing loaded content
     */
    abstract protected void onCursorReady(Cursor cursor);

    /**
     * Returns whether any row contained in the given cursor has an expiration
     * time less than the current time.
     *
     * @param cursor cursor containing the query results
     * @return whether this cursor contains an expired row
     */
    private boolean hasExpiredRows(Cursor cursor) {
        long current = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        // An empty cursor counts as not expired. handleLoaded() deals with the empty case
        // separately.
        if (cursor.moveToFirst())
            do {
                long etime = cursor.getLong(
                    cursor.getColumnIndex("_expired"));
                // Only the "_expired" column is compared with the device's current time.
                if (etime < current)
                    return true;
            } while (cursor.moveToNext());
        return false;
    }

    /**
     * Method for implementing {@link SyncParamsWriter} by giving extending
     * classes a chance to add additional parameters to be used as sync
     * adapter extras.
     *
     * @param parameters {@link Bundle} object to which one can add sync params
     */
    @Override
    public void putSyncParams(Bundle parameters) {
        // Nothing is added until startLoading() or restartLoading() has set keys, so a sync
        // requested before that carries no history parameters.
        if (keys != null) {
            parameters.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
            parameters.putBoolean(
                "sync_history", true);
            parameters.putString("sync_history_params",
                AccountUtil.joinArray(keys));
        }
    }

    /**
     * Handles the data loading process for the given cursor.
     *
     * @param loader the loader that was loading the cursor
     * @param cursor the loaded cursor
     */
    public void handleLoaded(Loader<Cursor> loader, Cursor cursor) {
        // The subclass receives the data first. A sync is then requested when keys were asked for
        // but nothing came back, or when any row has expired.
        onCursorReady(cursor);
        if (cursor != null && cursor.getCount() == 0 &&
                keys != null && keys.length > 0)
            requestSync();
        else if (cursor != null && hasExpiredRows(cursor)) {
            Log.d(logTag, "trend chart data expired");
            requestSync();
        }
    }

    /**
     * Initializes the loader for the given keys.  This method should be
     * called only once from an appropriate point in the fragment lifecycle.
     *
     * @param keys the array of keys to be loaded
     */
    public void startLoading(String[] keys) {
        this.keys = keys;
        Bundle args = new Bundle();
        args.putStringArray(keyArgument, keys);
        // initLoader() reuses an existing loader with this id and ignores the new args. Use
        // restartLoading() to switch keys.
        getLoaderManager().initLoader(loaderId, args, this);
    }

    /**
     * Restarts the loader for the given keys.
     *
     * @param keys the array of keys to be loaded
     */
    public void restartLoading(String[] keys) {
        this.keys = keys;
        Bundle args = new Bundle();
        args.putStringArray(keyArgument, keys);
        getLoaderManager().restartLoader(loaderId, args, this);
    }

    /**
     * Requests a sync with the parameters supplied by putSyncParams().
     */
    public void requestSync() {
        Bundle parameters = new Bundle();
        putSyncParams(parameters);
        AccountUtil.requestSync(getActivity(), parameters);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null keys array throws a NullPointerException here, so startLoading() must not be
        // given null.
        String[] keys = args.getStringArray(keyArgument);
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(IxrarioProvider.buildContentUri(
            "_history"));
        loader.setSelection(AccountUtil.makeInClause(
            "_key", keys.length));
        loader.setSelectionArgs(keys);
        // The descending sort fixes the cursor order that ChartFragment maps by position onto its
        // lines.
        loader.setSortOrder("_key DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        handleLoaded(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passing null tells the subclass the old cursor is no longer valid.
        onCursorReady(null);
    }
}
