/*
 * Exercises the control tab of a site screen and the control fragment's command queue, with
 * sign-in and synced stations set up before each test. Helpers open a site on a chosen tab, read a
 * row's subtitle by its tag, and open and answer the dialogs that rows show. Changing a control
 * queues a row in _control with record -1, and a later sync sends it and reads the new value back.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.signInAndSyncStations();
    }

    /** Opens the site screen as the map's info window does, runs its sync and selects the tab. */
    static View openTab(String serNo, String aqlogId, String model, int tab) throws Exception {
        SiteActivity activity = SyncHost.openSite(serNo, aqlogId, model);
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
        // how the selected tab's fragment is found.
        String tag = "android:switcher:" + R.id.pager + ":" + tab;
        // The page fragment and its view appear only after the pager has run, so the wait needs
        // both.
        SyncHost.idleUntil(() -> {
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return page != null && page.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static String subtitle(View page, String key) {
        // Each row is tagged with its key and shows its value in the subtitle view.
        return ((TextView) page.findViewWithTag(key).findViewById(R.id.subtitle)).getText().toString();
    }

    static AlertDialog latestDialog() {
        // The most recent dialog any code showed, which may be an earlier one already closed;
        // open() checks isShowing for that reason.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the row with that key and waits for the dialog it opens. */
    static AlertDialog open(View page, String key) throws Exception {
        page.findViewWithTag(key).performClick();
        SyncHost.idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog();
    }

    static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Waiting for the dismissal lets the button handler run before the caller checks what was
        // written.
        SyncHost.idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void solenoidModeChangeIsSentAndReadBackAndNonProductStationHasNoControls() throws Exception {
        View page = openTab("20160002", "502", "PRO-26000-B", 4);
        // Rows appear only once the site's sync has filled in the controls, hence the wait.
        SyncHost.idleUntil(() -> page.findViewWithTag("PRO_SOLENOID_WORK_MODE_ADDR") != null);
        assertEquals("Solenoid valve", ((TextView) page.findViewWithTag("Solenoid")).getText().toString());
        assertEquals("Condition", subtitle(page, "PRO_SOLENOID_WORK_MODE_ADDR"));
        assertEquals("On", subtitle(page, "PRO_SOLENOID_ENABLE_ADDR"));
        assertEquals("Off", subtitle(page, "PRO_SOLENOID_STATUS_ADDR"));

        AlertDialog modes = open(page, "PRO_SOLENOID_WORK_MODE_ADDR");
        // Item 1 of the mode list is checked, and OK then queues address 1052 with data 0100 and
        // record -1, meaning not yet sent.
        shadowOf(modes).clickOnItem(1);
        press(modes, AlertDialog.BUTTON_POSITIVE);
        assertTrue(SyncTest.rows(context, "_control", "_site", "_record", "_data").contains("20160002|-1|1052,0100"));

        // Sending leaves one row for the site with record 0 and no data, and the value read back
        // turns the subtitle from Condition to Timetable.
        assertTrue(SyncHost.runPendingSync());
        assertEquals(Arrays.asList("20160002|0"), SyncTest.rows(context, "_control", "_site", "_record"));
        SyncHost.idleUntil(() -> "Timetable".equals(subtitle(page, "PRO_SOLENOID_WORK_MODE_ADDR")));

        // ONE-27000-C is a product model with a pressure reducing valve
        View prv = openTab("20160003", "503", "ONE-27000-C", 4);
        SyncHost.idleUntil(() -> prv.findViewWithTag("PRO_PRV_WORK_MODE_ADDR") != null);
        assertEquals("Pressure reducing valve", ((TextView) prv.findViewWithTag("PRV")).getText().toString());

        // ECO-11000-A is no product model: its controls are not read, so the tab stays empty.
        View eco = openTab("20160001", "501", "ECO-11000-A", 4);
        // Only the empty view shows, and no row such as DO1 exists.
        assertEquals(View.VISIBLE, eco.findViewById(R.id.empty).getVisibility());
        assertEquals(null, eco.findViewWithTag("DO1"));
    }

    @Test
    public void writeValueQueuesOneCommandPerWritableAddress() throws Exception {
        // A bare host activity is enough. The fragment is added without a container, so it has no
        // view and only its writes are checked.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ControlFragment control = new ControlFragment();
        Bundle args = new Bundle();
        args.putString("_siteid", "20160001");
        control.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(control, "control").commit();
        // Runs the add at once so the fragment is attached, with its arguments, before writeValue
        // is called.
        host.getSupportFragmentManager().executePendingTransactions();

        // Pairs of address and value. Only the first seven queue a row, one row per call, so 1044
        // written twice gives two rows; the last six write nothing. Data is the address and four
        // digits, e.g. {1025, 3} gives "1025,0300", while {1044, 2} is expected as "1044,0100".
        int[][] writes = {{1044, 0}, {1044, 2}, {1045, 1}, {1024, 0}, {1025, 3}, {1841, 4}, {1052, 2},
                {1030, 1}, {1031, 1}, {1840, 1}, {1842, 1}, {1051, 1}, {1049, 1}};
        for (int[] w : writes) {
            control.writeValue(w[0], w[1]);
        }
        assertEquals(Arrays.asList("20160001|-1|1044,0000", "20160001|-1|1044,0100", "20160001|-1|1045,0100",
                "20160001|-1|1024,0000", "20160001|-1|1025,0300", "20160001|-1|1841,0400", "20160001|-1|1052,0200"),
                SyncTest.rows(context, "_control", "_site", "_record", "_data"));
    }
}
