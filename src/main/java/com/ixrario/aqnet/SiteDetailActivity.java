/*
 * Activity base that loads one station row through a CursorLoader, matching the "_siteid" extra,
 * and fills the toolbar from it. The loader starts in onStart. When it finishes, bindSiteCursor
 * reads the first row's "_name", "_skey", "_model" and "_pos" columns and keeps "_pos" for
 * subclasses through getPosition. Refresh is enabled at creation.
 */
package com.ixrario.aqnet;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Base activity that loads the station given by the "_siteid" extra
 * and shows its name and key in the toolbar.
 */
public abstract class SiteDetailActivity extends SyncStatusActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Fixed loader id; initLoader with an id that already exists reuses that loader and its last
     * result instead of starting a new query.
     */
    public static int loaderId = 897;
    private String position;

    public void bindSiteCursor(Loader<Cursor> loader, Cursor cursor) {
        // An empty result leaves the toolbar and the stored position unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            setToolbarTitle(cursor.getString(cursor.getColumnIndex("_name")));
            setToolbarSubtitle(cursor.getString(cursor.getColumnIndex("_skey")));
            // The station icon shows as the toolbar logo beside the "_skey" subtitle.
            setToolbarLogo(IxrarioProvider.getStationIcon(cursor.getString(cursor.getColumnIndex("_model"))));
            position = cursor.getString(cursor.getColumnIndex("_pos"));
        }
    }

    public void startLoader() {
        getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Null until the station row has loaded.
     */
    protected String getPosition() {
        return position;
    }

    /**
     * Null when the activity has no intent or no "_siteid" extra.
     */
    protected String getSiteId() {
        String id = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("_siteid")) {
            id = intent.getStringExtra("_siteid");
        }
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRefreshEnabled(true);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        CursorLoader loader = new CursorLoader(this);
        loader.setUri(IxrarioProvider.buildContentUri("_stations"));
        loader.setSelection("_skey=?");
        // The site id is matched against the "_skey" column.
        loader.setSelectionArgs(new String[]{getSiteId()});
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        bindSiteCursor(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        startLoader();
    }


}
