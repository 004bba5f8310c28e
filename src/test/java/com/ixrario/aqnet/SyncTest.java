/*
 * Runs under Robolectric with a seeded account added before each test, requests a region and
 * station sync, runs it, then reads the provider's tables back as pipe-joined rows and checks
 * their counts and sample rows.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.addSeedAccount();
    }

    /**
     * Builds one string per row by joining the named columns with "|"; columns _rkey and _name
     * give "R01|North District". The query passes no projection or selection, so it reads every
     * row of the table.
     */
    static List<String> rows(Context context, String table, String... columns) {
        List<String> rows = new ArrayList<>();
        Cursor c = context.getContentResolver().query(IxrarioProvider.buildContentUri(table), null, null, null, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                row.append(row.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void regionAndStationSyncFillsTables() throws Exception {
        AccountUtil.requestSyncFor(context, "sync_region", "sync_station");
        assertTrue(SyncHost.runPendingSync());

        List<String> regions = rows(context, "_region", "_rkey", "_name");
        assertEquals(2, regions.size());
        assertTrue(regions.contains("R01|North District"));
        // Station rows join key, name, position and region, so this also checks that a station is
        // linked to its region key.
        List<String> stations = rows(context, "_stations", "_skey", "_name", "_pos", "_region");
        assertEquals(3, stations.size());
        assertTrue(stations.contains("20160001|North Reservoir Outlet|25.0330,121.5654|R01"));
        assertEquals(6, rows(context, "_sensor", "_index").size());
    }
}
