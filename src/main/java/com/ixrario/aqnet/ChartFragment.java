package com.ixrario.aqnet;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import lib.json.JsonArray;
import lib.json.JsonException;
import lib.json.JsonObject;

/**
 * A common fragment shared by all charts in the app.  Each instance loads the
 * data for the registers and the span given in its arguments.
 */
public class ChartFragment extends ChartLoaderFragment {

    /**
     * The chart view used to display the line chart to the screen.
     */
    private LineChartView chart;

    /**
     * Viewport which represents the desired visible chart area.
     */
    private Viewport viewport;

    /**
     * SimpleDateFormat instance used to parse datetime value.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Time in milliseconds for the right-most end of the chart.
     */
    private long startTime;

    /**
     * Empty view displayed only when the line chart is empty.
     */
    private View emptyView;

    /**
     * The toast used on the point selection callback.
     */
    private Toast toast;

    /**
     * List of line data used to render the line chart.
     */
    private List<Line> lines = new ArrayList<Line>();

    /**
     * List of labels used for the line chart legend.
     */
    private List<String> labels = new ArrayList<String>();

    /**
     * The container of legend items.
     */
    private LinearLayout legend;

    /**
     * A map of key-name pairs for registers loaded by this fragment.
     */
    private Map<String,String> nameByKey;

    /**
     * Adjusts the lines and labels list so that the size agrees with the given
     * count.
     *
     * @param count number of registers loaded by this fragment
     */
    private void resizeSeries(int count) {
        // resize the lines list
        while (count > lines.size())
            lines.add(new Line().setPointRadius(0).setStrokeWidth(2));
        // Lines beyond the requested count are dropped from the end, so the line at index i always
        // belongs to the cursor row at position i.
        while (count < lines.size())
            lines.remove(lines.size() - 1);

        // reset the color and the values of every line
        for (int i = 0; i < lines.size(); i++)
            lines.get(i).setColor(seriesColor(i, count)).setValues(null);

        // resize the labels list
        while (count > labels.size())
            labels.add("");
        // The labels list is trimmed the same way so that lines and labels keep the same length
        // and refreshLegend() can index both by i.
        while (count < labels.size())
            labels.remove(labels.size() - 1);
    }

    /**
     * Builds and returns a list of loader keys used to retrieve data from
     * the provider.
     *
     * @return list of loader keys
     */
    private List<String> buildLoaderKeys() {
        // The returned set is backed by nameByKey, so its iteration order is the HashMap order and
        // not the order of the "_loaderkey" argument.
        Set<String> keys = getKeys();
        List<String> result = new ArrayList<String>();
        for (String key : keys)
            result.add(withSpanTag(key));
        return result;
    }

    /**
     * Returns the chart line color for a register at the given zero-based
     * position. The algorithm allocates the hue in the HSV color space based
     * on how many series should be displayed onscreen.
     *
     * @param position index of the register
     * @param count number of registers
     * @return chart line color
     */
    protected int seriesColor(int position, int count) {
        // The hue is spread evenly over the circle. With 3 series the hues are 0, 120 and 240
        // degrees. A count of zero never gets here, because the loop in resizeSeries() does not
        // run.
        return Color.HSVToColor(
            new float[] { 360.0f * position / count, 1, 1 });
    }

    /**
     * Returns a loader key string with the current span tag attached.
     *
     * @param s original key
     * @return loader key with span tag
     */
    protected String withSpanTag(String s) {
        // Appends the "_loaderspantag" argument as a third slash-separated part. trimKeyParts()
        // removes it again when rows come back from the provider.
        return s + "/" + getArguments().getString("_loaderspantag");
    }

    /**
     * Returns a set of original keys from the fragment argument without the
     * span tag. The result set is used for generating the loader keys.
     *
     * @return set of original keys
     */
    protected Set<String> getKeys() {
        // The map is built lazily once and cached. reloadData() sets it back to null so the
        // arguments are read again.
        if (nameByKey == null) {
            nameByKey = new HashMap<String,String>();
            String[] keys = getArguments().getStringArray("_loaderkey");
            String[] names = getArguments().getStringArray("_loadername");
            // Pairs keys and names by index, so "_loadername" must be at least as long as
            // "_loaderkey". With either array missing the map stays empty and no series is loaded.
            if (keys != null && names != null)
                for (int i = 0; i < keys.length; i++)
                    nameByKey.put(keys[i], names[i]);
        }
        return nameByKey.keySet();
    }

    @Override
    protected void onCursorReady(Cursor cursor) {
        View view = getView();
        if (view != null) {
            // The chart view is made visible here and may be hidden again in updateChart() when no
            // points arrive. A null cursor, as passed by onLoaderReset(), leaves the chart
            // contents unchanged.
            view.findViewById(R.id.chart).setVisibility(View.VISIBLE);
            if (cursor != null) {
                try {
                    updateChart(cursor);
                } catch (JsonException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first two parts of the composite loader key.
     *
     * @param s the composite loader key
     * @return the key without the span tag
     */
    protected String trimKeyParts(String s) {
        // Expects at least two slash-separated parts. A key with no slash throws
        // ArrayIndexOutOfBoundsException. For "a/b/span", "a/b" is returned.
        String[] parts = s.split("/");
        return parts[0] + "/" + parts[1];
    }

    /**
     * Updates the chart with the given database cursor. Cursor positions
     * directly map to series indices.
     *
     * @param cursor cursor for queried database rows
     * @throws JsonException if the JSON array cannot be created
     * @throws ParseException if the datetime string cannot be parsed
     */
    protected void updateChart(Cursor cursor)
            throws JsonException, ParseException {
        // These start at the extreme opposite ends so that the first point sets both. They are
        // only read after at least one row has been visited.
        float maximum = -Float.MAX_VALUE;
        float minimum = Float.MAX_VALUE;
        boolean hasRows = false;
        if (cursor.moveToFirst()) {
            do {
                String key = trimKeyParts(cursor.getString(
                    cursor.getColumnIndex("_key")));
                String data = cursor.getString(
                    cursor.getColumnIndex("_data"));
                // Each "_data" cell holds an array of objects with a "dt" timestamp string and a
                // "v" value.
                JsonArray jsonArray = new JsonArray(data);
                long startTime = getStartTime();
                List<PointValue> values = new ArrayList<PointValue>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JsonObject object = jsonArray.getJsonObject(i);
                    Date dt = dateFormat.parse(object.getString("dt"));
                    // A value that fails to convert with NumberFormatException is plotted as 0
                    // instead of aborting the whole series.
                    float v = 0.0f;
                    try {
                        v = (float) object.getDouble("v");
                    } catch (NumberFormatException ignored) {}
                    long currentTime = dt.getTime();
                    // The x coordinate is in seconds relative to getStartTime(), so points in the
                    // past have negative x. For example, a point 90 000 ms before the start time
                    // gets x = -90.
                    values.add(new PointValue(
                        (currentTime - startTime) / 1000, v));
                    hasRows = true;
                    maximum = Math.max(maximum, v);
                    minimum = Math.min(minimum, v);
                }
                // Relies on the cursor position matching the line index set up by resizeSeries().
                // A cursor with more rows than keys throws IndexOutOfBoundsException.
                lines.get(cursor.getPosition()).setValues(values);
                // Stores the display name under the trimmed key. It is null if the provider
                // returns a key that is not in nameByKey.
                labels.set(cursor.getPosition(), nameByKey.get(key));
            } while (cursor.moveToNext());
            // Adds 10% headroom above and below the data. When every value is equal the spread is
            // zero, so a fixed margin of 1 is used instead. For example, min 10 and max 30 give a
            // viewport from 8 to 32.
            float padding = 0.1f * (maximum - minimum);
            if (padding == 0.0f)
                padding = 1.0f;
            viewport.top = maximum + padding;
            viewport.bottom = minimum - padding;
            // Viewport calculation is disabled in setupChart(), so the vertical range only changes
            // through these explicit calls.
            chart.setMaximumViewport(viewport);
            chart.setCurrentViewport(viewport);

            // reattach all lines to refresh possible changes to the data
            chart.setLineChartData(chart.getLineChartData());
        } else
            hasRows = false;
        // An empty "_data" array on every row counts the same as having no rows: the empty view is
        // shown.
        if (hasRows) {
            chart.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            chart.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        refreshLegend();
    }

    /**
     * Returns whether the chart is configured to be used as an embedded
     * in-place chart.
     *
     * @return whether the chart is configured to be used as an embedded
     *                 in-place chart
     */
    protected boolean isInPlace() {
        Bundle bundle = getArguments();
        // Returns false when the fragment has no arguments at all.
        return bundle != null && bundle.getBoolean("_loaderinplace", false);
    }

    /**
     * Sets up the data visualization. Properties such as axes and callbacks
     * of the chart should be configured here. Line data can be filled
     * lazily later when they are loaded from the provider.
     *
     * This method should be called once, before the first query of chart
     * data.
     */
    @SuppressLint("ShowToast")
    protected void setupChart() {
        Log.d("ChartFragment", "setupLineChart");

        // set up the toast which serves as on-click feedback on data points
        toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
        // A single toast instance is reused so that repeated taps replace its text instead of
        // stacking new toasts.
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Setup the LineChartData and attach the line data, so that any axis
        // changes are visible.
        LineChartData data = new LineChartData();
        // The LineChartData holds the same lines list that resizeSeries() mutates. Later value
        // changes only need the data to be reattached, not rebuilt.
        data.setLines(lines);
        Axis axisY = new Axis();
        axisY.setTextColor(Color.DKGRAY);
        axisY.setMaxLabelChars(4);
        data.setAxisYLeft(axisY);

        // initializes the viewport
        viewport = new Viewport();

        // find and configure the chart
        chart = (LineChartView) getView().findViewById(R.id.chart);
        // Automatic calculation would override the viewport that createXAxis() and updateChart()
        // set by hand.
        chart.setViewportCalculationEnabled(false);
        chart.setMaximumViewport(viewport);
        chart.setCurrentViewport(viewport);
        // Embedded charts turn off zoom and container scrolling, so that gestures reach the
        // enclosing layout.
        if (isInPlace()) {
            chart.setZoomEnabled(false);
            chart.setContainerScrollEnabled(false, ContainerScrollType.HORIZONTAL);
            chart.setContainerScrollEnabled(false, ContainerScrollType.VERTICAL);
        }

        // register the selection callback
        chart.setOnValueTouchListener(
            new LineChartOnValueSelectListener() {
                @Override
                public void onValueDeselected() {}

                @Override
                public void onValueSelected(int line, int point, PointValue value) {
                    Log.d("ChartFragment", "onValueSelected " + line + "/" + point);

                    // format and generate text for the toast
                    StringBuilder sb = new StringBuilder();
                    // The line index from the chart maps directly to the labels list, because both
                    // are kept the same size by resizeSeries().
                    sb.append(labels.get(line))
                        .append(System.getProperty("line.separator"))
                        .append(value.getLabelAsChars() != null ?
                            new String(value.getLabelAsChars()) :
                            value.getY())
                        .append(System.getProperty("line.separator"))
                        .append("@ ");
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.setTimeInMillis(getStartTime());
                    // This reverses the x mapping of updateChart(): x is in seconds from the start
                    // time. The float x is truncated toward zero to whole seconds.
                    calendar.add(Calendar.SECOND, (int) (long) value.getX());
                    sb.append(calendar.getTime().toString());

                    // display the text in a toast
                    toast.setText(sb.toString());
                    toast.show();
                }
            });
        chart.setLineChartData(data);
    }

    /**
     * Creates the X axis for the configured span, resetting the start time
     * and the horizontal range of the viewport.
     *
     * @return created axis object
     */
    protected Axis createXAxis() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Truncating to the whole minute keeps startTime stable within a minute, so axis values
        // and point x coordinates share the same origin.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        startTime = calendar.getTimeInMillis();
        // This is a local copy of the value just stored in the field. Calendar arithmetic below
        // then moves backward from it.
        long startTime = this.startTime;
        List<AxisValue> values = new ArrayList<AxisValue>();
        Bundle bundle = getArguments();
        int spanStep = bundle.getInt("_loaderspanstep");
        // An unknown span unit leaves values empty, and values.get() below would then throw
        // IndexOutOfBoundsException.
        switch (bundle.getInt("_loaderspanunit")) {
            case Calendar.HOUR_OF_DAY: {
                if (spanStep == 1) {
                    // round the initial minute down to the nearest multiple
                    // of five
                    int minute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.MINUTE, minute - minute % 5);
                    SimpleDateFormat timeFormat =
                        new SimpleDateFormat("m", Locale.getDefault());
                    // Produces 13 ticks, five minutes apart, covering the last hour. Each tick's
                    // position is its offset in seconds, which is zero or negative.
                    for (int i = 0; i <= 60; i += 5) {
                        long currentTime = calendar.getTimeInMillis();
                        values.add(new AxisValue((currentTime - startTime) / 1000).
                            setLabel(timeFormat.format(
                                calendar.getTime())));
                        calendar.add(Calendar.MINUTE, -5);
                    }
                } else {
                    calendar.set(Calendar.MINUTE, 0);
                    SimpleDateFormat timeFormat =
                        new SimpleDateFormat("H", Locale.getDefault());
                    // Produces 9 hourly ticks, reaching back 8 hours from the current hour.
                    for (int i = 0; i <= 8; i++) {
                        long currentTime = calendar.getTimeInMillis();
                        values.add(new AxisValue((currentTime - startTime) / 1000).
                            setLabel(timeFormat.format(calendar.getTime())));
                        calendar.add(Calendar.HOUR_OF_DAY, -1);
                    }
                }
                break;
            }
            case Calendar.DAY_OF_MONTH: {
                calendar.set(Calendar.MINUTE, 0);
                SimpleDateFormat timeFormat =
                    new SimpleDateFormat("H", Locale.getDefault());
                // Produces 13 ticks, two hours apart, covering the last 24 hours.
                for (int i = 0; i <= 24; i += 2) {
                    long currentTime = calendar.getTimeInMillis();
                    values.add(new AxisValue((currentTime - startTime) / 1000).
                        setLabel(timeFormat.format(calendar.getTime())));
                    calendar.add(Calendar.HOUR_OF_DAY, -2);
                }
                break;
            }
            case Calendar.WEEK_OF_MONTH: {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                SimpleDateFormat timeFormat =
                    new SimpleDateFormat("E", Locale.getDefault());
                // Produces 8 daily ticks that start at midnight today, labelled with the short
                // day-of-week name.
                for (int i = 0; i <= 7; i++) {
                    long currentTime = calendar.getTimeInMillis();
                    values.add(new AxisValue((currentTime - startTime) / 1000).
                        setLabel(timeFormat.format(calendar.getTime())));
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                break;
            }
            case Calendar.MONTH: {
                // calculate day labels according to the span step
                if (spanStep == 1) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    SimpleDateFormat dayFormat =
                        new SimpleDateFormat("d", Locale.getDefault());
                    // The upper bound is re-evaluated on every pass, so it follows the month that
                    // the calendar has stepped back into.
                    for (int i = 0;
                            i <= calendar.getActualMaximum(
                                Calendar.DAY_OF_MONTH);
                            i++) {
                        long currentTime = calendar.getTimeInMillis();
                        values.add(new AxisValue((currentTime - startTime) / 1000).
                            setLabel(dayFormat.format(calendar.getTime())));
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                    }
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    SimpleDateFormat dayFormat =
                        new SimpleDateFormat("MM/dd", Locale.getDefault());
                    // Ticks are spanStep*2 days apart. The inner bound is the length of whichever
                    // month the calendar is in at that moment. For example, spanStep 3 gives ticks
                    // every 6 days, about 5 per month over 3 month passes.
                    for (int i = 0; i < spanStep; i++) {
                        for (int j = 0;
                                j < calendar.getActualMaximum(
                                    Calendar.DAY_OF_MONTH);
                                j += spanStep * 2) {
                            long currentTime = calendar.getTimeInMillis();
                            values.add(new AxisValue((currentTime - startTime) / 1000).
                                setLabel(dayFormat.format(calendar.getTime())));
                            calendar.add(Calendar.DAY_OF_MONTH, spanStep * -2);
                        }
                    }
                }
                break;
            }
            case Calendar.YEAR: {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                SimpleDateFormat monthFormat =
                    new SimpleDateFormat("MM", Locale.getDefault());
                // Produces 13 ticks on the first day of each month, covering the last year.
                for (int i = 0; i <= 12; i++) {
                    long currentTime = calendar.getTimeInMillis();
                    values.add(new AxisValue((currentTime - startTime) / 1000).
                        setLabel(monthFormat.format(calendar.getTime())));
                    calendar.add(Calendar.MONTH, -1);
                }
                break;
            }
        }
        // The last tick is the oldest, so its value is negative. The difference equals that value,
        // because the first tick sits at or before 0. The result is a left edge such as -3600 for
        // the one-hour span.
        viewport.left =
            values.get(values.size() - 1).getValue() -
            values.get(0).getValue();
        viewport.right = 0.0f;
        return new Axis().setValues(values).setTextColor(Color.DKGRAY);
    }

    /**
     * Loads chart line data.
     */
    public void loadData() {
        if (getActivity() != null) {
            List<String> keys = buildLoaderKeys();
            resizeSeries(keys.size());
            // createXAxis() must run before loading starts, because it resets startTime, and
            // updateChart() measures point offsets from startTime.
            chart.getLineChartData().setAxisXBottom(createXAxis());
            startLoading(keys.toArray(new String[keys.size()]));
        }
    }

    /**
     * Reloads chart data by restarting the loader.
     */
    public void reloadData() {
        if (getActivity() != null) {
            // Clears the cached key/name map so that changed arguments produce new loader keys.
            nameByKey = null;
            List<String> keys = buildLoaderKeys();
            resizeSeries(keys.size());
            chart.getLineChartData().setAxisXBottom(createXAxis());
            restartLoading(keys.toArray(new String[keys.size()]));
        }
    }

    /**
     * Returns the time in milliseconds for the right-most end of the chart.
     *
     * @return the time in milliseconds for the right-most end of the chart
     */
    protected long getStartTime() {
        return startTime;
    }

    /**
     * Rebuilds in-screen legend items for this chart.
     */
    protected void refreshLegend() {
        if (legend == null)
            legend = (LinearLayout) getView().findViewById(R.id.legend);
        legend.removeAllViews();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            // Lines with no points are left out of the legend. getValues() must not be null at
            // this point, so updateChart() has to follow resizeSeries() before this runs.
            if (line.getValues().size() != 0) {
                String title = labels.get(i);
                // Masking with 0x44ffffff keeps the RGB channels and lowers the alpha to 0x44, so
                // the legend items are drawn translucent.
                int color = line.getColor() & 0x44ffffff;
                View view = getLayoutInflater(null).inflate(
                    R.layout.listviewitem_legend, legend, false);
                View block = view.findViewById(R.id.block);
                TextView label = (TextView) view.findViewById(R.id.title);
                block.setBackgroundColor(color);
                label.setTextColor(color);
                label.setText(title);
                legend.addView(view);
            }
        }
        legend.setVisibility(
            legend.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupChart();
        // Timestamps are parsed as UTC with a literal 'Z' and exactly three fractional digits.
        dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        emptyView = getView().findViewById(R.id.empty);
    }
}
