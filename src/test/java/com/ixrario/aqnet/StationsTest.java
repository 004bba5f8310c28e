package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * JUnit runs the rule's before ahead of setUp, so the settings already point at a server
     * started from the seed when the account is added, and the server is stopped after each test.
     */
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without this account AccountUtil.getAccount finds none, and runPendingSync returns
        // false, so no test could sync.
        SyncHost.addSeedAccount();
    }

    /**
     * Holds the map in an array because the lambda cannot assign a local; the result stays null if
     * getMapAsync has not called back by the time it returns.
     */
    private static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Checks the target class and the three extras that SyncHost.openSite also puts when it opens
     * a site directly.
     */
    private static void assertSite(Intent intent, String siteId, String aqlogId, String model) {
        assertEquals(SiteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(siteId, intent.getStringExtra("_siteid"));
        assertEquals(aqlogId, intent.getStringExtra("_aqlogid"));
        assertEquals(model, intent.getStringExtra("_model"));
    }

    private Bundle pendingSync() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                AccountUtil.getAccount(context), context.getString(R.string.auth_aquasprovider));
        // A count of zero means every recorded request has already run, since runPendingSync
        // subtracts the requests it ran.
        return status.syncRequests > 0 ? status.syncExtras : null;
    }

    @Test
    public void mapMarksStationsAndOpensSite() throws Exception {
        MainActivity activity = DrawerTest.startMain().get();
        assertEquals(Arrays.asList("North Reservoir Outlet", "Hillside Valve Pit", "South Intake PRV"), DrawerTest.markers(activity));
        // The map's first child's first child holds one TextView per marker, in the same order as
        // the marker names, so index i pairs with icons[i].
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(0)).getChildAt(0);
        int[] icons = {R.drawable.eco1, R.drawable.plus1, R.drawable.plus2};
        for (int i = 0; i < 3; i++)
            assertEquals(icons[i], shadowOf(((TextView) rows.getChildAt(i)).getCompoundDrawables()[0]).getCreatedFromResId());
        // With three stations the camera fits bounds around them: southwest 22.6273, 120.3014 and
        // northeast 25.0478, 121.5654.
        CameraUpdate camera = map(activity).getCameraUpdate();
        assertEquals(22.6273, camera.bounds.southwest.latitude, 1e-6);
        assertEquals(120.3014, camera.bounds.southwest.longitude, 1e-6);
        assertEquals(25.0478, camera.bounds.northeast.latitude, 1e-6);
        assertEquals(121.5654, camera.bounds.northeast.longitude, 1e-6);

        assertTrue(rows.getChildAt(1).performClick());
        assertSite(shadowOf(activity).getNextStartedActivity(), "20160002", "502", "PRO-26000-B");

        // After the district is chosen only one marker remains, and the camera then centres on
        // that station at zoom 17 instead of fitting bounds; its position equals the southwest
        // corner of the earlier bounds.
        assertTrue(DrawerTest.drawerEntry(activity, "South District").performClick());
        SyncHost.idleUntil(() -> DrawerTest.markers(activity).size() == 1);
        camera = map(activity).getCameraUpdate();
        assertEquals(22.6273, camera.target.latitude, 1e-6);
        assertEquals(120.3014, camera.target.longitude, 1e-6);
        assertEquals(17f, camera.zoom, 0f);
    }

    @Test
    public void stationPickerOpensChosenSite() throws Exception {
        // Started without any sync having run, so no stations are stored yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = activity.getToolbar().getMenu();
        // No stations yet, so no picker.
        assertNull(menu.findItem(R.id.action_stations_list));
        // Runs the sync MainActivity requested at startup; the picker item appears only once
        // stations are stored, which may take more than one looper pass.
        assertTrue(SyncHost.runPendingSync());
        SyncHost.idleUntil(() -> menu.findItem(R.id.action_stations_list) != null);

        assertTrue(menu.performIdentifierAction(R.id.action_stations_list, 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // Item 2 is the third entry, whose site carries id 20160003.
        shadowOf(dialog).clickOnItem(2);
        assertSite(shadowOf(activity).getNextStartedActivity(), "20160003", "503", "ONE-27000-C");
    }

    /**
     * One count per plotted line, in the chart's line order.
     */
    private static List<Integer> pointsPerLine(ChartActivity chart) {
        List<Integer> points = new ArrayList<>();
        for (Line line : ((LineChartView) chart.findViewById(R.id.chart)).getLineChartData().getLines())
            points.add(line.getValues().size());
        return points;
    }

    @Test
    public void overallChartPlotsFieldOfListedStations() throws Exception {
        DrawerTest.syncStationsAndDashboards("20160001", "20160002");
        MainActivity activity = DrawerTest.startMain().get();
        assertTrue(DrawerTest.drawerEntry(activity, "North District").performClick());
        SyncHost.idleUntil(() -> DrawerTest.markers(activity).size() == 2);
        SyncHost.idleUntil(() -> DrawerTest.drawerEntry(activity, "Pressure1") != null);
        assertTrue(DrawerTest.drawerEntry(activity, "Pressure1").performClick());
        Menu menu = activity.getToolbar().getMenu();
        SyncHost.idleUntil(() -> menu.findItem(R.id.action_overall_chart) != null);
        assertTrue(menu.performIdentifierAction(R.id.action_overall_chart, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());

        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        SyncHost.idleUntil(() -> pendingSync() != null);
        // The chart requests history of the chosen field at span h for each listed station; the
        // order of the comma-separated params is not fixed, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("20160001/Pressure1/h", "20160002/Pressure1/h")),
                new HashSet<>(Arrays.asList(pendingSync().getString("sync_history_params").split(","))));
        assertTrue(SyncHost.runPendingSync());
        SyncHost.idleUntil(() -> pointsPerLine(chart).equals(Arrays.asList(10, 10)));
        ViewGroup legend = (ViewGroup) chart.findViewById(R.id.legend);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < legend.getChildCount(); i++)
            names.add(((TextView) legend.getChildAt(i).findViewById(R.id.title)).getText().toString());
        // The legend holds one row per line, titled with the station name.
        assertEquals(new HashSet<>(Arrays.asList("North Reservoir Outlet", "Hillside Valve Pit")), new HashSet<>(names));

        // The 1D button: its history is missing, so it is synced and plotted.
        RadioGroup spans = (RadioGroup) chart.findViewById(R.id.radiogroup);
        assertEquals(8, spans.getChildCount());
        spans.getChildAt(2).performClick();
        SyncHost.idleUntil(() -> pendingSync() != null);
        assertTrue(pendingSync().getString("sync_history_params").contains("20160001/Pressure1/d"));
        assertTrue(SyncHost.runPendingSync());
        SyncHost.idleUntil(() -> pointsPerLine(chart).equals(Arrays.asList(23, 23)));

        // Refresh reloads, and expired history is synced again.
        ContentValues expired = new ContentValues();
        expired.put("_expired", 0L);
        // A null selection updates every history row, so all of them become expired and the
        // refresh has to request them again.
        context.getContentResolver().update(IxrarioProvider.buildContentUri("_history"), expired, null, null);
        assertTrue(chart.getToolbar().getMenu().findItem(R.id.action_refresh).isVisible());
        chart.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        SyncHost.idleUntil(() -> pendingSync() != null);
        // Checks that the second station's d history is requested again, not only the first's.
        assertTrue(pendingSync().getString("sync_history_params").contains("20160002/Pressure1/d"));
    }

    @Test
    public void malformedPositionGivesNoLocation() {
        // Both parsers take "lat,lng"; each bad input (no longitude, a non-numeric part, empty,
        // null) must give null rather than throw.
        MapFragment fragment = new MapFragment();
        Location location = fragment.parseLocation("25.0330,121.5654");
        assertEquals(25.0330, location.getLatitude(), 1e-9);
        assertEquals(121.5654, location.getLongitude(), 1e-9);
        LatLng latLng = fragment.parseLatLng("25.0330,121.5654");
        assertEquals(25.0330, latLng.latitude, 1e-9);
        assertEquals(121.5654, latLng.longitude, 1e-9);
        for (String bad : new String[]{"25.0330", "north,121.5", "", null}) {
            assertNull(bad, fragment.parseLocation(bad));
            assertNull(bad, fragment.parseLatLng(bad));
        }
    }
}
