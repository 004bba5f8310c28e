/*
 * Lists monitoring stations from a loaded cursor, hands them to subclasses as JSON for display,
 * and lets the user open one in SiteActivity or open an overall chart. Each delivered cursor goes
 * through onCursorLoaded, which rebuilds the JSON items, moves the camera or shows multiple sites,
 * refreshes the options menu and swaps the cursor into the SimpleCursorAdapter. That same adapter,
 * created in onViewCreated, feeds the station picker dialog, so the picker shows the rows of the
 * last delivered cursor. Subclasses supply the view through clearItems, displayItems, moveCamera
 * and showMultipleSites.
 */
package com.ixrario.aqnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import lib.json.JsonArray;
import lib.json.JsonException;
import lib.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class CursorStationsFragment extends StationsLoaderFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Set to the _skey of the station last chosen in the picker, after SiteActivity has been
     * started for it.
     */
    protected String selectedSiteId;
    /**
     * Built in onViewCreated with no cursor; onCursorLoaded and showStationPicker both use it, so
     * neither may run before the view exists.
     */
    private SimpleCursorAdapter adapter;

    /**
     * Pattern shared with subclasses; SimpleDateFormat keeps state while formatting, so this
     * instance should be used from one thread at a time.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    protected abstract void clearItems();

    protected abstract void displayItems(JsonArray items);

    @Override
    protected void onCursorLoaded(Cursor cursor) {

        // Cleared first so that a null cursor leaves the subclass view empty.
        clearItems();

        if (cursor != null) {

            JsonArray items = new JsonArray();
            Location refLocation = null;

            // A redelivered cursor may have been moved by another reader, so it is read from the start.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {

                // Each row becomes {pos, name, key, aqlogid, model, icon}, where icon is the
                // resource id chosen from the _model string, the same lookup the list's ViewBinder
                // uses.
                JsonObject stationObject = new JsonObject();
                try {
                    stationObject.put("pos", cursor.getString(cursor.getColumnIndex("_pos")));
                    stationObject.put("name", cursor.getString(cursor.getColumnIndex("_name")));
                    stationObject.put("key", cursor.getString(cursor.getColumnIndex("_skey")));
                    stationObject.put("aqlogid", cursor.getString(cursor.getColumnIndex("_aqlogid")));
                    stationObject.put("model", cursor.getString(cursor.getColumnIndex("_model")));
                    stationObject.put("icon", IxrarioProvider.getStationIcon(cursor.getString(cursor.getColumnIndex("_model"))));
                    items.put(stationObject);

                    // A pos that does not parse yields null, so refLocation can stay null and no
                    // camera move follows.
                    Location pos = this.parseLocation(stationObject.getString("pos"));

                    // keep the first station's position
                    if (refLocation == null) {
                        refLocation = pos;
                    }

                } catch (JsonException e) {
                    // A JsonException skips the rest of that row's work; rows already put stay in
                    // items.
                    e.printStackTrace();
                }
            }

            this.displayItems(items);

            // Counts cursor rows, not items, so a row that failed JSON building still counts.
            // Example: one row with pos "22.3,114.1" zooms to level 17 on it; three rows call
            // showMultipleSites; zero rows do neither.
            int count = cursor.getCount();
            if (count == 1 && refLocation != null) {
                moveCamera(refLocation, 17.0F);
            } else if (count > 1) {
                showMultipleSites();
            }

            // Rebuilds the options menu, whose station and chart items depend on getSiteKeys in
            // onCreateOptionsMenu.
            this.getActivity().invalidateOptionsMenu();
        }

        // Runs for a null cursor too, so the picker adapter drops its old rows when there is
        // nothing loaded.
        adapter.swapCursor(cursor);
    }

    protected abstract void moveCamera(Location target, float level);

    /**
     * Expects "lat,lng": "22.3,114.1" gives latitude 22.3 and longitude 114.1. A null string, a
     * missing comma or a non-numeric part throws inside the try and returns null; extra
     * comma-separated parts are ignored.
     */
    protected Location parseLocation(String pos) {
        Location result = null;
        try {
            String[] latLng = pos.split(",");
            result = new Location("data");
            result.setLatitude(Double.parseDouble(latLng[0]));
            result.setLongitude(Double.parseDouble(latLng[1]));
        } catch (Exception e) {
            Log.e("NavigationFragment", "Location string format error " + pos);
            result = null;
        }
        return result;
    }

    protected abstract void showMultipleSites();

    protected void showStationPicker() {

        AlertDialog.Builder listDialog = new AlertDialog.Builder(this.getActivity());

        // Dialog rows come from the shared adapter, so which is the cursor position of the tapped
        // row.
        listDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cursor cursor = adapter.getCursor();
                // This moves the same cursor that onCursorLoaded reads, which is why that method
                // rewinds it first.
                cursor.moveToPosition(which);
                String key = cursor.getString(cursor.getColumnIndex("_skey"));
                String aqlogid = cursor.getString(cursor.getColumnIndex("_aqlogid"));
                String model = cursor.getString(cursor.getColumnIndex("_model"));

                Intent intent = new Intent(CursorStationsFragment.this.getActivity(), SiteActivity.class);
                // These are the same key names SiteEntityLoaderFragment reads from its arguments.
                intent.putExtra("_siteid", key);
                intent.putExtra("_aqlogid", aqlogid);
                intent.putExtra("_model", model);
                startActivity(intent);

                selectedSiteId = key;
            }

        });

        listDialog.create().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The cast requires the host to be a DrawerActivity; while detached, getActivity is null
        // and no items are added.
        DrawerActivity da = (DrawerActivity) this.getActivity();
        if (da != null) {

            String[] keys = this.getSiteKeys();

            // The station list item appears only when there are sites; the overall chart item also
            // needs a selected field.
            if (keys != null && keys.length > 0) {
                inflater.inflate(R.menu.stations, menu);
                if (da.getSelectedField() != null) {
                    inflater.inflate(R.menu.overallchart, menu);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {


        switch (menuItem.getItemId()) {

            case R.id.action_stations_list:
                this.showStationPicker();
                return true;


            case R.id.action_overall_chart:

                DrawerActivity da = (DrawerActivity) this.getActivity();
                // Without an activity, the chart item falls back to the station picker.
                if (da == null) {
                    this.showStationPicker();
                    return true;
                }

                // Each site key gets the selected field appended, so "S1" with the field
                // "pressure" becomes "S1/pressure". ChartActivity receives these keys with the
                // site names alongside them.
                String[] keys = this.getSiteKeys();
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = keys[i] + "/" + da.getSelectedField();
                }
                String[] names = this.getSiteNames();

                Intent intent = new Intent();
                intent.setClass(this.getActivity(), ChartActivity.class);
                intent.putExtra("_loaderkey", keys);
                intent.putExtra("_loadername", names);
                intent.putExtra("_loaderinplace", false);
                this.startActivity(intent);

                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        restartRegionLoader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Maps _model, _name and _skey to the image, title and subtitle views of each row. Flags 0
        // registers no content observer, so new rows arrive only through swapCursor.
        adapter = new SimpleCursorAdapter(
                this.getActivity(), R.layout.listviewitem_stations, null,
                new String[]{"_model", "_name", "_skey"},
                new int[]{R.id.image, R.id.title, R.id.subtitle}, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the image view is bound here, turning the _model text into an icon
                // resource; returning false for the other views lets the adapter set their text
                // itself.
                boolean result = false;
                switch (view.getId()) {
                    case R.id.image:
                        ImageView iv = (ImageView) view;
                        iv.setImageResource(IxrarioProvider.getStationIcon(cursor.getString(columnIndex)));
                        result = true;
                        break;
                    default:
                        break;
                }
                return result;
            }
        });
    }
}
