/*
 * Starts a sync of regions and stations when the activity is created, and runs two cursor loaders
 * against the content provider. Loader 0 reads all regions, and loader 1 reads fields narrowed to
 * the regions the subclass reports as selected. Finished and reset loads are routed by loader id
 * to the two abstract callbacks, with null sent on reset. Subclasses call initLoaders themselves,
 * once getSelectedRegions and the callbacks can be answered.
 */
package com.ixrario.aqnet;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public abstract class BaseLoaderActivity extends SyncStatusActivity implements
        LoaderManager.LoaderCallbacks, SyncParamsWriter {


    public abstract void onRegionsLoaded(final Cursor cursor);

    public abstract void onFieldsLoaded(final Cursor cursor);

    public abstract String[] getSelectedRegions();

    public void initLoaders() {
        this.getSupportLoaderManager().initLoader(0, null, this);
        this.getSupportLoaderManager().initLoader(1, null, this);
    }

    public void requestSync() {
        AccountUtil.requestSyncFor(this, "sync_region", "sync_station");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setRefreshEnabled(true);
        requestSync();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cl = new CursorLoader(this);

        // loader 1 loads the fields, loader 0 the regions
        if (id == 1) {
            cl.setUri(IxrarioProvider.buildContentUri("_vfield"));
            // The selection is read only when the loader is created, so a changed region choice
            // takes effect only once loader 1 is recreated or restarted.
            String[] selectedRegions = getSelectedRegions();
            // With no regions selected, the query has no selection, so every field row is returned
            // rather than none.
            if (selectedRegions != null && selectedRegions.length > 0) {
                cl.setSelection(AccountUtil.makeInClause("_region", selectedRegions.length));
                cl.setSelectionArgs(selectedRegions);
            }
        } else if (id == 0) {
            cl.setUri(IxrarioProvider.buildContentUri("_region"));
        }
        return cl;
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        dispatchCursor(loader, (Cursor) data);
    }

    public void dispatchCursor(final Loader<Cursor> loader, final Cursor cursor) {

        switch (loader.getId()) {
            case 0:
                onRegionsLoaded(cursor);
                break;
            case 1:
                onFieldsLoaded(cursor);
                break;
        }

    }


    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 0:
                // Null tells the subclass to drop its reference to the old cursor, which the
                // loader is about to release.
                onRegionsLoaded(null);
                break;
            case 1:
                onFieldsLoaded(null);
                break;
        }
    }

    @Override
    public void putSyncParams(final Bundle out) {

    }
}
