/*
 * Checks the I/O list dialog of a site screen: it lists only that site's _io rows, queues a change
 * as a row with record -1 only when the user touches a switch, and requests a sync when it closes.
 * The helper inserts _io rows through the content provider with record 0, the state of a row not
 * waiting to be sent.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoListTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.signInAndSyncStations();
    }

    private void io(String site, String key, String name, int value) {
        ContentValues cv = new ContentValues();
        cv.put("_site", site);
        cv.put("_key", key);
        cv.put("_name", name);
        cv.put("_value", value);
        cv.put("_record", 0);
        context.getContentResolver().insert(IxrarioProvider.buildContentUri("_io"), cv);
    }

    @Test
    public void userToggleQueuesRowAndClosingRequestsSync() throws Exception {
        io("20160002", "DI1", "Door", 1);
        io("20160002", "DO1", "Pump", 0);
        // A row of another site, so the list for 20160002 must show exactly two entries.
        io("20160001", "DI9", "Elsewhere", 1);
        SiteActivity activity = SyncHost.openSite("20160002", "502", "PRO-26000-B");

        Toolbar toolbar = activity.getToolbar();
        assertTrue(activity.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_io_list)));
        SyncHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("iolist") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("iolist");
        ListView list = dialog.getDialog().findViewById(R.id.listview);
        // Waits until both rows are bound into the list.
        SyncHost.idleUntil(() -> list.getChildCount() == 2);
        CheckBox door = list.getChildAt(0).findViewById(R.id.enabled);
        CheckBox pump = list.getChildAt(1).findViewById(R.id.enabled);
        assertTrue(door.isChecked());
        assertFalse(pump.isChecked());

        // Only a user's touch queues a row; a change made by the code does not.
        door.setChecked(false);
        // A down event before the click marks the change as a user's touch.
        pump.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        pump.performClick();
        // Rows ending "|-1" are the queued ones; cutting that three-character suffix leaves site,
        // key and value, so only the pump switched on is queued.
        assertEquals(Arrays.asList("20160002|DO1|1"),
                SyncTest.rows(context, "_io", "_site", "_key", "_value", "_record").stream()
                        .filter(r -> r.endsWith("|-1")).map(r -> r.substring(0, r.length() - 3))
                        .collect(java.util.stream.Collectors.toList()));

        dialog.dismiss();
        SyncHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("iolist") == null);
        // True shows that closing the dialog left a sync request pending.
        assertTrue(SyncHost.runPendingSync());
    }
}
