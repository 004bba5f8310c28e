/*
 * Runs two cursor loaders on the same callbacks: one lists stations for the regions selected in
 * the drawer, the other reads field data for the stations that were found. Only the stations load
 * is handled here, where it is passed to onCursorLoaded and its _skey and _name columns are cached
 * in two parallel lists. restartSiteLoader builds its site filter from those cached keys, so it
 * sends an empty site list until a stations load has finished.
 */
package com.ixrario.aqnet;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class StationsLoaderFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    abstract protected void onCursorLoaded(Cursor data);

    /**
     * siteKeys and siteNames are filled together, one entry per row, so the same index refers to
     * the same station in both lists.
     */
    private List<String> siteKeys = new ArrayList<>();
    private List<String> siteNames = new ArrayList<>();

    /**
     * Results from the field loader also arrive here, but only the stations loader id is handled;
     * the subclass gets the cursor before the lists are rebuilt.
     */
    public void onSitesLoaded(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == STATIONS_LOADER_ID) {

            onCursorLoaded(data);

            siteKeys.clear();
            siteNames.clear();

            if (data.moveToFirst()) {
                do {
                    siteKeys.add(data.getString(data.getColumnIndex("_skey")));
                    siteNames.add(data.getString(data.getColumnIndex("_name")));
                } while (data.moveToNext());
            }
        }
    }

    /**
     * Returns without doing anything when the fragment is not attached to an activity. The
     * selected regions become the "_region" argument that onCreateLoader turns into an IN filter.
     */
    public void restartRegionLoader() {
        DrawerActivity drawer = (DrawerActivity) getActivity();
        if (drawer == null)
            return;

        Bundle args = new Bundle();
        args.putStringArray("_region", drawer.getSelectedRegions());
        getLoaderManager().restartLoader(STATIONS_LOADER_ID, args, this);
    }

    public void restartSiteLoader() {
        DrawerActivity drawer = (DrawerActivity) getActivity();
        if (drawer == null)
            return;

        Bundle args = new Bundle();
        // Uses the site keys cached by the last stations load, so the field query follows whatever
        // that load found.
        args.putStringArray("_sites", getSiteKeys());

        String loadField = drawer.getSelectedField();
        Log.d("StationsLoaderFragment", "loadField " + loadField);
        if (loadField != null)
            args.putString("_field", loadField);

        getLoaderManager().restartLoader(StationsLoaderFragment.FIELD_LOADER_ID, args, this);
    }

    /**
     * Copies the keys into a new array, so callers cannot change the cached list.
     */
    public String[] getSiteKeys() {
        String[] stations = new String[siteKeys.size()];
        siteKeys.toArray(stations);
        return stations;
    }

    public String[] getSiteNames() {
        String[] names = new String[siteNames.size()];
        siteNames.toArray(names);
        return names;
    }

    public static int STATIONS_LOADER_ID = 965;
    public static int FIELD_LOADER_ID = 964;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());

        // For example, regions {"a", "b"} give the selection "_region IN (?,?) " with both values
        // as arguments; a missing or empty region array means no filter.
        if (id == STATIONS_LOADER_ID) {
            loader.setUri(IxrarioProvider.buildContentUri("_stations"));

            String[] region = args.getStringArray("_region");
            if (region != null && region.length > 0) {
                String selection = "_region IN (";
                for (int i = 0; i < region.length; i++) {
                    if (i != 0) {
                        selection += ",";
                    }
                    selection += "?";
                }
                selection += ") ";

                loader.setSelection(selection);
                loader.setSelectionArgs(region);
            }
        } else if (id == FIELD_LOADER_ID) {
            loader.setUri(IxrarioProvider.buildContentUri("_vdashf"));

            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();

            // The field condition comes first, and the site condition is joined with AND only when
            // text is already present, so the arguments stay in the same order as their
            // placeholders.
            if (args.containsKey("_field")) {
                String field = args.getString("_field");
                Log.d("StationsLoaderFragment", "containsKey(ARG_FIELD) " + field);
                selection.append("_key").append("=?");
                selectionArgs.add(field);
            }

            if (args.containsKey("_sites")) {
                String[] stations = args.getStringArray("_sites");
                Log.d("StationsLoaderFragment", "containsKey(ARG_SITES) " + stations.length);
                // An empty site array adds no condition, and with no field either, the selection
                // is empty and the query is not filtered.
                if (stations.length > 0) {
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append(AccountUtil.makeInClause("_site", stations.length));
                    for (int i = 0; i < stations.length; i++) {
                        selectionArgs.add(stations[i]);
                    }
                }
            }

            String[] selectionArgsArray = new String[selectionArgs.size()];
            selectionArgs.toArray(selectionArgsArray);

            loader.setSelection(selection.toString());
            loader.setSelectionArgs(selectionArgsArray);

            Log.d("StationsLoaderFragment", "Selection " + selection.toString());
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSitesLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the stations loader clears state, telling the subclass there is no cursor and
        // emptying both cached lists.
        if (loader.getId() == STATIONS_LOADER_ID) {
            onCursorLoaded(null);

            siteKeys.clear();
            siteNames.clear();
        }
    }
}
