/*
 * Checks the main screen's drawer, whose list holds a Regions section and a Parameters section,
 * and how its choices filter the map and are kept in preferences. Helpers sync regions, stations
 * and dashboards, find a drawer checkbox by its text and read marker titles from the map. Region
 * choices are a set saved under "region" and the field is one string under "field"; saved entries
 * that no longer match synced data are dropped on the next start. A last test drives DrawerAdapter
 * directly with hand-built cursors.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.addSeedAccount();
    }

    /** Syncs regions and stations, then the dashboards of the given stations (as their site screens do). */
    static void syncStationsAndDashboards(String... serNos) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One request asks for both regions and stations, and each runPendingSync is asserted
        // true, so a request that was never queued fails the test.
        AccountUtil.requestSyncFor(context, "sync_region", "sync_station");
        assertTrue(SyncHost.runPendingSync());
        for (String serNo : serNos) {
            // A "sync_now" request carrying the serial number as its parameter fetches that
            // station's dashboard, one sync per station.
            Bundle extras = new Bundle();
            extras.putBoolean("sync_now", true);
            extras.putString("sync_now_params", serNo);
            AccountUtil.requestSync(context, extras);
            assertTrue(SyncHost.runPendingSync());
        }
    }

    /** The drawer's checkbox showing the given text, as the ListView binds it. */
    static CheckBox drawerEntry(MainActivity activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built afresh from the adapter rather than read from the list's children, so
            // entries off screen are found too; a row without a visible checkbox is skipped.
            View row = adapter.getView(i, null, list);
            CheckBox box = (CheckBox) row.findViewById(R.id.cb_title);
            if (box != null && box.getVisibility() == View.VISIBLE && text.equals(box.getText().toString()))
                return box;
        }
        return null;
    }

    /** Titles of the markers the map shows. */
    static List<String> markers(MainActivity activity) {
        // The map view is expected to hold a scroll view whose first child lists one TextView per
        // marker.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(0);
        ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((android.widget.TextView) rows.getChildAt(i)).getText().toString());
        return titles;
    }

    static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Not asserted, unlike in syncStationsAndDashboards, so starting also works when no sync
        // is pending.
        SyncHost.runPendingSync();
        // Waits until the map shows at least one marker, so callers begin from a loaded screen.
        SyncHost.idleUntil(() -> markers(controller.get()).size() > 0);
        return controller;
    }

    private SharedPreferences drawerPrefs() {
        // Drawer choices live in the "DrawerActivity" preferences file.
        return context.getSharedPreferences("DrawerActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void regionsFilterStationsAndFieldDrivesOverallChart() throws Exception {
        syncStationsAndDashboards("20160001", "20160003");
        MainActivity activity = startMain().get();
        SyncHost.idleUntil(() -> drawerEntry(activity, "Flow1") != null);
        Menu menu = activity.getToolbar().getMenu();
        // All three stations show while no region is chosen, and the overall chart action exists
        // only once a field is chosen.
        assertEquals(3, markers(activity).size());
        assertNull(menu.findItem(R.id.action_overall_chart));

        // Checking one region narrows the map to that region's one station.
        assertTrue(drawerEntry(activity, "South District").performClick());
        SyncHost.idleUntil(() -> markers(activity).size() == 1);
        assertEquals(Arrays.asList("South Intake PRV"), markers(activity));
        assertTrue(drawerEntry(activity, "South District").isChecked());
        // A second region adds to the set, so all three stations show again and both keys are
        // saved.
        assertTrue(drawerEntry(activity, "North District").performClick());
        SyncHost.idleUntil(() -> markers(activity).size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("R01", "R02")), drawerPrefs().getStringSet("region", null));

        assertTrue(drawerEntry(activity, "Flow1").performClick());
        SyncHost.idleUntil(() -> menu.findItem(R.id.action_overall_chart) != null);
        assertEquals("Flow1", drawerPrefs().getString("field", null));
        // Fields are single choice, so checking Pressure1 unchecks Flow1.
        assertTrue(drawerEntry(activity, "Pressure1").performClick());
        assertEquals("Pressure1", activity.getSelectedField());
        assertFalse(drawerEntry(activity, "Flow1").isChecked());
        // Unchecking the field leaves none and takes the overall chart away.
        assertTrue(drawerEntry(activity, "Pressure1").performClick());
        SyncHost.idleUntil(() -> menu.findItem(R.id.action_overall_chart) == null);
        assertNull(drawerPrefs().getString("field", null));
    }

    @Test
    public void savedSelectionsRestoredAndDroppedWhenGone() throws Exception {
        syncStationsAndDashboards("20160001", "20160003");
        // R09 is no synced region: on start it is dropped and the saved set is written back as R02
        // alone.
        drawerPrefs().edit().putString("field", "Flow1")
                .putStringSet("region", new HashSet<>(Arrays.asList("R02", "R09"))).commit();
        ActivityController<MainActivity> first = startMain();
        MainActivity activity = first.get();
        // The restored region R02 leaves one marker.
        SyncHost.idleUntil(() -> markers(activity).size() == 1 && drawerEntry(activity, "Flow1") != null);
        assertTrue(drawerEntry(activity, "South District").isChecked());
        assertTrue(drawerEntry(activity, "Flow1").isChecked());
        assertEquals(new HashSet<>(Arrays.asList("R02")), drawerPrefs().getStringSet("region", null));
        assertEquals("Flow1", activity.getSelectedField());
        assertNotNull(activity.getToolbar().getMenu().findItem(R.id.action_overall_chart));

        // Chlorine1 is only measured in R01, so with R02 selected it is not a field any more.
        first.pause().stop().destroy();
        // Changed between the two starts, so the next start reads a field the data no longer
        // offers and clears it from both the activity and the preferences.
        drawerPrefs().edit().putString("field", "Chlorine1").commit();
        MainActivity again = startMain().get();
        SyncHost.idleUntil(() -> drawerEntry(again, "Flow1") != null);
        assertNull(again.getSelectedField());
        assertNull(drawerPrefs().getString("field", null));
    }

    private static List<String> items(DrawerActivity.DrawerAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Separators are the titles, and the only rows not enabled.
            assertEquals(!(item instanceof String), adapter.isEnabled(i));
            // A cursor item is read at its own row. Column 0 is _rkey for regions and _fname for
            // fields, so regions show as keys, not names.
            items.add(item instanceof String ? "[" + item + "]" : ((Cursor) item).getString(0));
        }
        return items;
    }

    @Test
    public void adapterPositionsAndSeparators() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // DrawerAdapter is an inner class, so it needs the activity as its outer instance.
        DrawerActivity.DrawerAdapter adapter = activity.new DrawerAdapter();
        MatrixCursor regions = new MatrixCursor(new String[]{"_rkey", "_name"});
        regions.addRow(new Object[]{"R01", "North District"});
        regions.addRow(new Object[]{"R02", "South District"});
        MatrixCursor fields = new MatrixCursor(new String[]{"_fname"});
        fields.addRow(new Object[]{"Flow1"});
        fields.addRow(new Object[]{"Pressure1"});

        // With no cursors there are no rows, not even headers.
        assertEquals(0, adapter.getCount());
        adapter.setFieldCursor(fields);
        assertEquals(Arrays.asList("[Parameters]", "Flow1", "Pressure1"), items(adapter));
        // An empty region cursor adds no Regions header.
        adapter.setRegionCursor(new MatrixCursor(new String[]{"_rkey", "_name"}));
        assertEquals(Arrays.asList("[Parameters]", "Flow1", "Pressure1"), items(adapter));
        adapter.setRegionCursor(regions);
        assertEquals(Arrays.asList("[Regions]", "R01", "R02", "[Parameters]", "Flow1", "Pressure1"), items(adapter));
        // A null field cursor removes the Parameters section together with its header.
        adapter.setFieldCursor(null);
        assertEquals(Arrays.asList("[Regions]", "R01", "R02"), items(adapter));
    }
}
