/*
 * Checks the history chart's time axis and the history expiry for each span. Each of the eight
 * tags in TAGS is a suffix on a history key. The chart test stores one synced row per span, opens
 * ChartActivity on the first span and taps each span button in turn, checking tick count, tick
 * spacing and viewport. The expiry test asks SyncAdapter.computeExpireMillis for each tagged key
 * and for one untagged key.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteChartTest {
    private static final String[] TAGS = {"h", "h8", "d", "w", "m", "m3", "m6", "y"};
    /**
     * Seconds in a day; axis values are seconds relative to now, with 0 at the right edge.
     */
    private static final int DAY = 86400;
    private TimeZone zone;
    private Context context;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight saving in the day spans
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** A synced history row: value low and low + spread, ten minutes ago, not expired. */
    private void history(String key, float low, float spread) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Both points share one timestamp ten minutes back, written as UTC ISO text with
        // milliseconds.
        String dt = utc.format(new Date(System.currentTimeMillis() - 600000));
        ContentValues values = new ContentValues();
        values.put("_key", key);
        values.put("_data", "[{\"dt\":\"" + dt + "\",\"v\":" + low + "},{\"dt\":\"" + dt + "\",\"v\":" + (low + spread) + "}]");
        values.put("_expired", System.currentTimeMillis() + 3600000);
        context.getContentResolver().insert(IxrarioProvider.buildContentUri("_history"), values);
    }

    @Test
    public void xAxisAndViewportFollowSpanAndValues() throws Exception {
        for (int i = 0; i < TAGS.length; i++) {
            // span 3 has equal values (padding 1), the others a spread of 20 (padding 2)
            history("20160001/Pressure1/" + TAGS[i], 10 * i, i == 3 ? 0 : 20);
        }
        // as the overall chart menu starts it
        Intent intent = new Intent(context, ChartActivity.class)
                .putExtra("_loaderkey", new String[]{"20160001/Pressure1"})
                .putExtra("_loadername", new String[]{"North Reservoir Outlet"})
                .putExtra("_loaderinplace", false);
        ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        LineChartView chart = (LineChartView) activity.findViewById(R.id.chart);

        // A year span runs from the first of this month back twelve months, so its width depends
        // on the lengths of the months in between.
        LocalDate month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        long year = ChronoUnit.DAYS.between(month.minusMonths(12), month);
        // These are the expected tick counts and spacing in seconds per span. For h, 13 ticks 300
        // s apart cover 12 × 300 = 3600 s; for d, 13 ticks 2 h apart cover 24 h. The zero counts
        // for m and m3 are not used because those counts vary with month length, and y has step 0,
        // so its spacing is not checked.
        int[] ticks = {13, 9, 13, 8, 0, 0, 18, 13};
        int[] step = {300, 3600, 2 * 3600, DAY, DAY, 6 * DAY, 12 * DAY, 0};
        for (int i = 0; i < TAGS.length; i++) {
            if (i > 0) {
                // Span buttons use their index in TAGS as view id, and span 0 is already shown on
                // opening.
                activity.findViewById(i).performClick(); // the span button
            }
            // Values 10i and 10i + 20 are padded by 2, so for i = 2 the viewport runs from 18 to
            // 42. Span 3 holds 30 twice, which is padded by 1 to give 29 to 31.
            float top = i == 3 ? 31 : 10 * i + 22;
            SyncHost.idleUntil(() -> chart.getMaximumViewport().top == top);
            Viewport viewport = chart.getMaximumViewport();
            assertEquals(TAGS[i], i == 3 ? 29 : 10 * i - 2, viewport.bottom, 0.001);

            List<AxisValue> axis = chart.getLineChartData().getAxisXBottom().getValues();
            int n = axis.size();
            if (i == 4) {
                assertTrue(TAGS[i] + " " + n, n >= 29 && n <= 32);
            } else if (i == 5) {
                assertTrue(TAGS[i] + " " + n, n >= 15 && n <= 18);
            } else {
                assertEquals(TAGS[i], ticks[i], n);
            }
            for (int t = 1; step[i] > 0 && t < n; t++) {
                // Ticks run newest first, each one step further back; for h every difference is
                // −300.
                assertEquals(TAGS[i], -step[i], axis.get(t).getValue() - axis.get(t - 1).getValue(), 0.001);
            }
            // The left edge is the oldest tick, for example −12 × 300 = −3600 for h. For y it is
            // the year's day count times DAY.
            float left = i == 7 ? -year * DAY : -(n - 1) * step[i];
            assertEquals(TAGS[i], left, viewport.left, 0.001);
            assertEquals(TAGS[i], 0, viewport.right, 0.001);
            // the newest tick is the start of the current step (of the month for a year)
            float first = axis.get(0).getValue();
            assertTrue(TAGS[i], first <= 0 && first > -(step[i] > 0 ? step[i] : 31 * DAY));
        }
    }

    @Test
    public void historyExpiresAfterTheSpansPeriod() {
        SyncAdapter adapter = new SyncAdapter(context, true);
        long[] seconds = {60, 600, 1800, 18000, 43200, 86400, 259200, 604800};
        for (int i = 0; i < TAGS.length; i++) {
            long before = System.currentTimeMillis();
            long expired = adapter.computeExpireMillis("20160001/Pressure1/" + TAGS[i]);
            // Expiry is now plus the span's period, with up to one second of drift allowed before
            // the call; for d that is 1800 s ahead.
            assertTrue(TAGS[i], expired > before + seconds[i] * 1000 - 1000 && expired <= System.currentTimeMillis() + seconds[i] * 1000);
        }
        // a key without a span expires at once
        long before = System.currentTimeMillis();
        long expired = adapter.computeExpireMillis("20160001/Pressure1");
        assertTrue(expired > before - 1000 && expired <= System.currentTimeMillis());
    }
}
