/*
 * Drives the Operation tab of a station page: the sample-time picker and the schedule list are
 * edited through their dialogs. The edits are checked as rows queued in the _operation table.
 * After a pending sync, the page must show the value read back. setUp signs in and syncs stations
 * before each test, so the station's tab can be opened.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.signInAndSyncStations();
    }

    @Test
    public void sampleTimeAndLateScheduleHourAreSentAndReadBack() throws Exception {
        View page = ControlTest.openTab("20160002", "502", "PRO-26000-B", 5);
        SyncHost.idleUntil(() -> page.findViewWithTag("PRO_DATA_SAMPLE_TIME") != null);
        assertEquals("00:00:30", ControlTest.subtitle(page, "PRO_DATA_SAMPLE_TIME"));
        assertEquals("Scheduled", ControlTest.subtitle(page, "PRO_COMMNUNICATION_TYPE"));

        // Cancel writes nothing.
        ControlTest.press(ControlTest.open(page, "PRO_DATA_SAMPLE_TIME"), AlertDialog.BUTTON_NEGATIVE);
        // After a cancel, every _record value must be "0". An empty table also passes, since
        // allMatch is true when there are no rows.
        assertTrue(SyncTest.rows(context, "_operation", "_record").stream().allMatch("0"::equals));

        AlertDialog picker = ControlTest.open(page, "PRO_DATA_SAMPLE_TIME");
        ((NumberPicker) picker.findViewById(R.id.minute)).setValue(2);
        // The picker started at 00:00:30 and its minute is set to 2. The queued scan_time is
        // therefore 2 × 60 + 30 = 150 seconds, which is read back below as 00:02:30.
        ControlTest.press(picker, AlertDialog.BUTTON_POSITIVE);
        AlertDialog hours = ControlTest.open(page, "PRO_COMMNUNICATION_SCHEDULE");
        shadowOf(hours).clickOnItem(20);
        ControlTest.press(hours, AlertDialog.BUTTON_POSITIVE);
        // Queued rows are read as _record|_data, and rows for new edits carry -1 in _record.
        List<String> queued = SyncTest.rows(context, "_operation", "_record", "_data");
        assertTrue(queued.contains("-1|{\"item\":\"scan_time\",\"value\":150}"));
        assertTrue(queued.contains("-1|{\"item\":\"schedule_time\",\"value\":\"11111111111100000000100000000000\"}"));

        assertTrue(SyncHost.runPendingSync());
        SyncHost.idleUntil(() -> "00:02:30".equals(ControlTest.subtitle(page, "PRO_DATA_SAMPLE_TIME")));
        // After the sync, the third _operation row must still hold the same schedule value that
        // was queued.
        String communication = SyncTest.rows(context, "_operation", "_record", "_data").get(2);
        assertTrue(communication, communication.contains("\"value\":\"11111111111100000000100000000000\""));
    }
}
