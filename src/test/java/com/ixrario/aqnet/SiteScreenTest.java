/*
 * Walks the SiteActivity station screen: its toolbar, tabs and menu, the dashboard header, cards
 * and footer chart, the event list, the maintenance list and dialog, and the photo grid. setUp
 * signs in and syncs the stations, and each test opens a station through SyncHost.openSite.
 * Loaders and menu actions request syncs. The tests catch these through the shadow sync status of
 * the account and provider authority, read their extras, then run them with
 * SyncHost.runPendingSync so the screen can load the synced data. Most checks wait with
 * SyncHost.idleUntil because the views fill in asynchronously.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SiteScreenTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.signInAndSyncStations();
    }

    private ShadowContentResolver.Status status() {
        // This is the sync status for the signed-in account and the provider authority. It can be
        // null, which sync() guards against before reading it.
        return ShadowContentResolver.getStatus(AccountUtil.getAccount(context), context.getString(R.string.auth_aquasprovider));
    }

    /** Runs the next sync the app requests (loaders ask for them from their own threads). */
    private Bundle sync() throws Exception {
        // The test waits for a request because loaders ask from their own threads, and the extras
        // are read before the sync runs.
        SyncHost.idleUntil(() -> status() != null && status().syncRequests > 0);
        Bundle extras = status().syncExtras;
        SyncHost.runPendingSync();
        return extras;
    }

    /** Refresh from the toolbar menu; returns the extras of the sync it requests, after running it. */
    private Bundle refresh(SiteActivity activity) throws Exception {
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        // The extras are read right after the menu action, without the wait that sync() uses.
        Bundle extras = status().syncExtras;
        SyncHost.runPendingSync();
        return extras;
    }

    private static Fragment page(SiteActivity activity, int tab) throws Exception {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, which is how
        // the tab's fragment is found here.
        String tag = "android:switcher:" + R.id.pager + ":" + tab;
        SyncHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, in their on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String legend(View footer) {
        View legend = footer.findViewById(R.id.legend);
        // Returns null when the legend is hidden. Callers compare with "x".equals(...), so a null
        // simply keeps them waiting.
        return legend.getVisibility() == View.VISIBLE ? text(legend, R.id.title) : null;
    }

    private static int points(View footer) {
        return ((LineChartView) footer.findViewById(R.id.chart)).getLineChartData().getLines().get(0).getValues().size();
    }

    private static int icon(View row) {
        // Returns the resource id the drawable was created from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void siteScreenShowsStationWithTabsMenuAndTabRefresh() throws Exception {
        SiteActivity eco = SyncHost.openSite("20160001", "501", "ECO-11000-A");
        SyncHost.idleUntil(() -> "North Reservoir Outlet".equals(String.valueOf(eco.getToolbar().getTitle())));
        // Each model gets its own toolbar logo: the ECO station shows eco1 and the PRO station
        // shows plus1.
        assertEquals(R.drawable.eco1, shadowOf(eco.getToolbar().getLogo()).getCreatedFromResId());

        SiteActivity pro = SyncHost.openSite("20160002", "502", "PRO-26000-B");
        SyncHost.idleUntil(() -> "Hillside Valve Pit".equals(String.valueOf(pro.getToolbar().getTitle())));
        assertEquals(R.drawable.plus1, shadowOf(pro.getToolbar().getLogo()).getCreatedFromResId());
        TabLayout tabs = (TabLayout) pro.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Dashboard", "Events", "Maintenance", "Photos", "Control", "Operation"), titles);

        assertTrue(pro.getToolbar().getMenu().performIdentifierAction(R.id.action_pathto, 0));
        Intent directions = shadowOf(pro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions open as a VIEW intent on a maps URL whose destination is the station's
        // coordinates.
        assertEquals("http://maps.google.com/maps?daddr=25.0478,121.5402", directions.getDataString());

        assertTrue(pro.getToolbar().getMenu().performIdentifierAction(R.id.action_io_list, 0));
        // The I/O list opens as an IoDialogFragment tagged iolist, added asynchronously.
        SyncHost.idleUntil(() -> pro.getSupportFragmentManager().findFragmentByTag("iolist") instanceof IoDialogFragment);

        // With tab 1 selected, the refresh asks only for this site's alarms.
        page(pro, 1);
        Bundle extras = refresh(pro);
        assertTrue(extras.getBoolean("sync_alarm"));
        assertEquals("20160002", extras.getString("sync_alarm_params"));
        // A refresh from this tab must set neither sync_maintenance nor sync_now.
        assertFalse(extras.containsKey("sync_maintenance") || extras.containsKey("sync_now"));
    }

    @Test
    public void dashboardShowsHeaderCardsAndChartsTheSelection() throws Exception {
        SiteActivity site = SyncHost.openSite("20160001", "501", "ECO-11000-A");
        View header = site.findViewById(R.id.header);
        RecyclerView cards = (RecyclerView) site.findViewById(R.id.body).findViewById(R.id.recyclerview);
        View footer = site.findViewById(R.id.footer);
        // The test waits for all three cards and the header text, since both load only after the
        // sync.
        SyncHost.idleUntil(() -> cards.getChildCount() == 3 && text(header, R.id.left).length() > 0);
        assertEquals("87%", text(header, R.id.left));
        assertEquals("-71.0dBm", text(header, R.id.right));
        // The header time is the stamp of the first _dash row, shown in the default locale's
        // yyyy-MM-dd HH:mm:ss form.
        long stamp = Long.parseLong(SyncTest.rows(context, "_dash", "_stamp").get(0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(stamp)),
                text(header, R.id.center));
        assertEquals(Arrays.asList("Residual chlorine", "Flow", "Outlet pressure"), texts(cards, R.id.title));
        assertEquals(Arrays.asList("0.62", "152.4", "3.21"), texts(cards, R.id.value));

        // the first card is charted over the last hour (ten logged values)
        assertEquals("20160001/Chlorine1/h", sync().getString("sync_history_params"));
        SyncHost.idleUntil(() -> "Residual chlorine".equals(legend(footer)));
        assertEquals(10, points(footer));

        assertTrue(cards.getChildAt(1).performClick());
        // Tapping the second card switches the request to that card's key, still with span h.
        assertEquals("20160001/Flow1/h", sync().getString("sync_history_params"));
        SyncHost.idleUntil(() -> "Flow".equals(legend(footer)));

        // Footer button 3 matches index 3 of the span tags, w; the Flow chart then shows 34
        // points.
        footer.findViewById(3).performClick(); // 1W
        assertEquals("20160001/Flow1/w", sync().getString("sync_history_params"));
        SyncHost.idleUntil(() -> points(footer) == 34);

        // battery and signal taps chart those
        assertTrue(header.findViewById(R.id.left).performClick());
        // The chosen w span carries over when the header switches the series to battery.
        assertEquals("20160001/Battery/w", sync().getString("sync_history_params"));
        SyncHost.idleUntil(() -> "Battery".equals(legend(footer)) && points(footer) == 5);
        assertTrue(header.findViewById(R.id.right).performClick());
        assertEquals("20160001/GPRS_strength/w", sync().getString("sync_history_params"));
        // The signal series appears in the legend as Signal, not under its key.
        SyncHost.idleUntil(() -> "Signal".equals(legend(footer)) && points(footer) == 5);

        // the selected card is remembered per site
        RecyclerView other = (RecyclerView) SyncHost.openSite("20160002", "502", "PRO-26000-B").findViewById(R.id.body).findViewById(R.id.recyclerview);
        // The second site has two cards; choosing its second card must not change the first site's
        // choice.
        SyncHost.idleUntil(() -> other.getChildCount() == 2);
        assertTrue(other.getChildAt(1).performClick());
        View again = SyncHost.openSite("20160001", "501", "ECO-11000-A").findViewById(R.id.footer);
        // Reopening the first site shows Flow again, the card chosen there earlier.
        SyncHost.idleUntil(() -> "Flow".equals(legend(again)));
    }

    @Test
    public void siteScreenAndDashboardAreRebuiltAfterRotation() throws Exception {
        SyncHost.openSite("20160001", "501", "ECO-11000-A");
        // recreate rebuilds the activity as a rotation does, and the new instance must load the
        // header and cards again.
        SiteActivity site = SyncHost.siteController.recreate().get();
        SyncHost.idleUntil(() -> site.findViewById(R.id.body) != null
                && ((RecyclerView) site.findViewById(R.id.body).findViewById(R.id.recyclerview)).getChildCount() == 3
                && "87%".equals(text(site.findViewById(R.id.header), R.id.left)));
    }

    @Test
    public void eventsListAlarmsWithLevelAndTimesNewestFirst() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String[][] sites = {{"20160001", "501", "ECO-11000-A"}, {"20160002", "502", "PRO-26000-B"}};
        String[][] titles = {{"Outlet pressure below 2.8 Kgf/cm2", "Flow above 400 m3/h"},
                {"Pit level above 2.5 m", "Solenoid valve no response"}};
        int[][] icons = {{R.drawable.ic_alarm_warning, R.drawable.ic_alarm_dangerous},
                {R.drawable.ic_alarm_alert, R.drawable.ic_alarm_emergency}};
        for (int s = 0; s < sites.length; s++) {
            SiteActivity site = SyncHost.openSite(sites[s][0], sites[s][1], sites[s][2]);
            RecyclerView list = (RecyclerView) page(site, 1).getView().findViewById(R.id.recyclerview);
            SyncHost.idleUntil(() -> list.getChildCount() == 2);
            Map<String, String> times = new HashMap<>();
            // Maps each event title to its start and end times, formatted the same way the rows
            // show them.
            for (String row : SyncTest.rows(context, "_event", "_title", "_stamp", "_stamp_end")) {
                String[] f = row.split("\\|");
                times.put(f[0], format.format(new Date(Long.parseLong(f[1]))) + "|" + format.format(new Date(Long.parseLong(f[2]))));
            }
            for (int i = 0; i < 2; i++) {
                View row = list.getChildAt(i);
                // Rows appear in the order of titles[s], each showing its title, start time and
                // end time.
                assertEquals(titles[s][i] + "|" + times.get(titles[s][i]),
                        text(row, R.id.subtitle) + "|" + text(row, R.id.stamp) + "|" + text(row, R.id.stamp_end));
                // Each of the four events shows its own alarm icon.
                assertEquals(icons[s][i], icon(row));
            }
        }
    }

    private AlertDialog addMaintenance(Fragment maintenance) throws Exception {
        assertTrue(maintenance.getView().findViewById(R.id.add).performClick());
        // The dialog fragment is added asynchronously, so the test waits before looking it up by
        // its tag, mainten.
        SyncHost.idleUntil(() -> maintenance.getFragmentManager().findFragmentByTag("mainten") != null);
        return (AlertDialog) ((MaintenanceDialogFragment) maintenance.getFragmentManager().findFragmentByTag("mainten")).getDialog();
    }

    @Test
    public void maintenanceRecordIsAddedWaitsAndIsUploaded() throws Exception {
        SiteActivity site = SyncHost.openSite("20160001", "501", "ECO-11000-A");
        Fragment maintenance = page(site, 2);
        RecyclerView list = (RecyclerView) maintenance.getView().findViewById(R.id.recyclerview);
        SyncHost.idleUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Replaced pressure transmitter"), texts(list, R.id.title));

        AlertDialog dialog = addMaintenance(maintenance);
        ((TextView) dialog.findViewById(R.id.edit_operator)).setText("Wang");
        ((TextView) dialog.findViewById(R.id.edit_title)).setText("Flushed hydrant");
        ((TextView) dialog.findViewById(R.id.edit_content)).setText("Ten minutes");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // The new record is listed at once, above the existing one, before any upload.
        SyncHost.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Flushed hydrant", "Replaced pressure transmitter"), texts(list, R.id.title));
        // Its wait marker stays visible until the upload sync has run.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.wait).getVisibility());

        sync(); // uploads it (SaveAPPMaintenanceData)
        SyncHost.idleUntil(() -> list.getChildAt(0).findViewById(R.id.wait).getVisibility() == View.GONE);
        // A refresh on this tab asks for maintenance records, after which the list is rebuilt from
        // the downloaded rows.
        assertTrue(refresh(site).getBoolean("sync_maintenance"));
        SyncHost.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Wang", "Chen"), texts(list, R.id.operator));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.wait).getVisibility());
        // the record now comes from GetAPPMaintenanceData, with the service's id
        List<String> rows = SyncTest.rows(context, "_maintenance", "_msg", "_note", "_op", "_record");
        // There are two rows, not three, so the uploaded record was not stored twice after the
        // download.
        assertEquals(2, rows.size());
        // The downloaded record keeps the entered title, note and operator, and now has _record 3.
        assertTrue(rows.contains("Flushed hydrant|Ten minutes|Wang|3"));
    }

    @Test
    public void maintenanceOkNeedsOperatorAndTitle() throws Exception {
        SiteActivity site = SyncHost.openSite("20160001", "501", "ECO-11000-A");
        AlertDialog dialog = addMaintenance(page(site, 2));
        TextView operator = (TextView) dialog.findViewById(R.id.edit_operator);
        TextView title = (TextView) dialog.findViewById(R.id.edit_title);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled, and the content field alone does not enable it.
        assertFalse(ok.isEnabled());
        ((TextView) dialog.findViewById(R.id.edit_content)).setText("note only");
        assertFalse(ok.isEnabled());
        operator.setText("Wang");
        assertFalse(ok.isEnabled());
        title.setText("Flushed hydrant");
        assertTrue(ok.isEnabled());
        SyncHost.siteController.pause().stop().restart().start().resume(); // the user leaves and comes back
        // Passing through pause, stop and restart must not reset the button's enabled state.
        assertTrue(ok.isEnabled());
        operator.setText("");
        // Clearing a required field disables OK again.
        assertFalse(ok.isEnabled());
    }

    @Test
    public void photosAreLoadedWithTokenAndOpenInViewer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // sets up the ImageLoader with its token provider
        SiteActivity site = SyncHost.openSite("20160001", "501", "ECO-11000-A");
        RecyclerView grid = (RecyclerView) page(site, 3).getView().findViewById(R.id.recyclerview);
        SyncHost.idleUntil(() -> grid.getChildCount() == 2);
        // Photo URLs are the server base plus the site's second openSite argument as a path
        // segment.
        String base = SyncAdapter.getServerUrl(context) + "/501/";
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.imageview);
            SyncHost.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                    && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_action_refresh);
            assertNotSame(ImageLoader.getInstance().placeholder, image.getDrawable());
            // Loaded bitmaps are 64 pixels wide.
            assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // Each image view's tag holds the URL it was loaded from.
            urls.add((String) image.getTag());
        }
        // Grid order is not asserted, so the URLs are sorted before comparison.
        urls.sort(null);
        assertEquals(Arrays.asList(base + "hillside-valve.png", base + "north-outlet.png"), urls);

        assertTrue(grid.getChildAt(0).performClick());
        Intent viewer = shadowOf(site).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Tapping a photo opens a VIEW intent on the same URL its thumbnail was loaded from.
        assertEquals(grid.getChildAt(0).findViewById(R.id.imageview).getTag(), viewer.getDataString());

        SiteActivity none = SyncHost.openSite("20160003", "503", "ONE-27000-C");
        View photos = page(none, 3).getView();
        // A station with no photos shows the empty view and hides the grid container.
        SyncHost.idleUntil(() -> photos.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, photos.findViewById(R.id.container).getVisibility());
    }
}
