/*
 * Exercises the content provider through the ContentResolver. Rows are written with insert and
 * read back from tables and from the _vdashf, _vdashs, _vfield and _event views, to check which
 * rows each view keeps and in what order. One test fills the tables from a real sync request
 * instead. The last test checks that a URI of another authority is ignored by each provider
 * operation. The rows helper flattens a cursor into "a|b" strings, so each expectation is a plain
 * list comparison.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** Rows of a table or view as "a|b|..." in the provider's order. */
    private List<String> rows(String table, String selection, String[] args, String... columns) {
        List<String> rows = new ArrayList<>();
        // A null projection and a null sort order return all columns in the provider's own row
        // order; only the named columns are then kept.
        Cursor c = resolver.query(IxrarioProvider.buildContentUri(table), null, selection, args, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // getColumnIndexOrThrow makes a misspelled column fail the test instead of reading
                // some other field.
                row.append(row.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndexOrThrow(column)));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private void insert(String table, Object... kv) {
        ContentValues values = new ContentValues();
        // kv alternates column and value, so an odd count throws on kv[i + 1]. Each value is
        // stored as its String.valueOf text, which means stamps and flags go in as strings.
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        resolver.insert(IxrarioProvider.buildContentUri(table), values);
    }

    @Test
    public void syncedTablesAndViews() throws Exception {
        SyncHost.addSeedAccount();
        Bundle extras = new Bundle();
        extras.putBoolean("sync_region", true);
        extras.putBoolean("sync_now", true);
        extras.putBoolean("sync_alarm", true);
        // Alarms are requested for two of the three synced stations, given as a comma-separated
        // list.
        extras.putString("sync_alarm_params", "20160001,20160002");
        AccountUtil.requestSync(context, extras);
        assertTrue(SyncHost.runPendingSync());

        // The sync must leave exactly three station rows.
        assertEquals(3, rows("_stations", null, null, "_skey").size());
        assertEquals(Arrays.asList("20160001|3.21", "20160002|4.05"),
                rows("_vdashf", "_key=?", new String[] {"Pressure1"}, "_site", "_value"));
        assertEquals(Arrays.asList("Battery|87", "Chlorine1|0.62", "Flow1|152.4", "GPRS_strength|-71.0", "Pressure1|3.21"),
                rows("_vdashs", "_site=?", new String[] {"20160001"}, "_key", "_value"));
        assertEquals(Arrays.asList("Battery", "Chlorine1", "Flow1", "GPRS_strength", "Level1", "Pressure1"),
                rows("_vfield", null, null, "_fname"));
        assertEquals(Arrays.asList("Hillside Valve Pit|Pit level above 2.5 m", "Hillside Valve Pit|Solenoid valve no response"),
                rows("_event", "_site=?", new String[] {"20160002"}, "_name", "_title"));
    }

    @Test
    public void dashViewsKeepNewestRowPerSiteAndPerKey() {
        insert("_dash", "_site", "A", "_key", "K1", "_value", "old", "_stamp", 1);
        insert("_dash", "_site", "A", "_key", "K1", "_value", "new", "_stamp", 5);
        insert("_dash", "_site", "A", "_key", "K2", "_value", "a2", "_stamp", 2);
        insert("_dash", "_site", "B", "_key", "K1", "_value", "b1", "_stamp", 3);

        // Site A has two K1 rows, stamped 1 and 5; only the stamp 5 row ("new") is kept. B's
        // single K1 row stays as well.
        assertEquals(Arrays.asList("A|new|5", "B|b1|3"), rows("_vdashf", "_key=?", new String[] {"K1"}, "_site", "_value", "_stamp"));
        // Without a key filter, _vdashf still yields one row per site. For A, K1 at 5 wins over K2
        // at 2.
        assertEquals(Arrays.asList("A|new|5", "B|b1|3"), rows("_vdashf", null, null, "_site", "_value", "_stamp"));
        assertEquals(Arrays.asList("K1|new|5", "K2|a2|2"), rows("_vdashs", "_site=?", new String[] {"A"}, "_key", "_value", "_stamp"));
        // An empty selection behaves like null here. Across sites, K1's newest row is A's at 5,
        // which beats B's at 3.
        assertEquals(Arrays.asList("K1|new|5", "K2|a2|2"), rows("_vdashs", "", null, "_key", "_value", "_stamp"));
    }

    @Test
    public void fieldViewFiltersByRegionsAsTheDrawerAsks() {
        insert("_stations", "_skey", "A", "_region", "R01");
        insert("_stations", "_skey", "B", "_region", "R02");
        insert("_dash", "_site", "A", "_key", "K1");
        insert("_dash", "_site", "A", "_key", "K2");
        insert("_dash", "_site", "B", "_key", "K2");
        insert("_dash", "_site", "B", "_key", "K3");

        // K2 belongs to both sites but is listed once, and the names come back sorted.
        assertEquals(Arrays.asList("K1", "K2", "K3"), rows("_vfield", null, null, "_fname"));
        // Only station B is in region R02, so only its keys K2 and K3 remain.
        assertEquals(Arrays.asList("K2", "K3"), rows("_vfield", AccountUtil.makeInClause("_region", 1), new String[] {"R02"}, "_fname"));
    }

    @Test
    public void eventViewOrdersByReadFlagThenNewestAndNeedsItsStation() {
        insert("_stations", "_skey", "A", "_name", "Site A");
        insert("_event", "_site", "A", "_title", "read newest", "_stamp", 300, "_read", 1);
        insert("_event", "_site", "A", "_title", "unread old", "_stamp", 100, "_read", 0);
        insert("_event", "_site", "A", "_title", "unread new", "_stamp", 200, "_read", 0);
        insert("_event", "_site", "A", "_title", "read old", "_stamp", 50, "_read", 1);
        // This event's site has no _stations row. Although its stamp of 400 is the highest, the
        // view must drop it.
        insert("_event", "_site", "Z", "_title", "no station", "_stamp", 400, "_read", 0);

        // Rows with _read 1 come before rows with _read 0, and each group runs newest stamp first:
        // 300 then 50, then 200 then 100.
        assertEquals(Arrays.asList("read newest|Site A", "read old|Site A", "unread new|Site A", "unread old|Site A"),
                rows("_event", null, null, "_title", "_name"));
    }

    @Test
    public void otherAuthorityIsLeftAlone() {
        insert("_region", "_rkey", "R01", "_name", "North");
        // The provider object is taken from the client so that calls reach it directly, even with
        // a URI whose authority the resolver would not route to it.
        ContentProvider provider = resolver.acquireContentProviderClient(context.getString(R.string.auth_aquasprovider))
                .getLocalContentProvider();
        Uri other = Uri.parse("content://com.example.other/_region");
        ContentValues values = new ContentValues();
        values.put("_rkey", "R09");

        assertNull(provider.insert(other, values));
        assertNull(provider.query(other, null, null, null, null));
        assertEquals(0, provider.update(other, values, null, null));
        assertEquals(0, provider.delete(other, null, null));
        assertNull(provider.getType(other));
        // The rejected insert of R09 leaves the table with only its original row.
        assertEquals(Arrays.asList("R01|North"), rows("_region", null, null, "_rkey", "_name"));
    }
}
