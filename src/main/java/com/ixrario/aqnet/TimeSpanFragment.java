/*
 * Adds a row of time-span radio buttons to a chart and passes the chosen span to the chart through
 * its fragment arguments. Tags, date formats, units and steps come from four resource arrays that
 * run parallel to chart_timespan_names, and each button's id is its index in them. The default
 * span is written into the arguments before the view is returned. Each later change rewrites the
 * arguments, reloads the data and stores the index in preferences.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class TimeSpanFragment extends ChartFragment {
    private String[] tags;
    private String[] formats;
    private int[] units;
    private int[] steps;

    private RadioGroup radioGroup;

    private void saveDefaultSpan(int spanIdx) {
        SharedPreferences prefs = getActivity().getSharedPreferences(
            "TimeSpanChartFragment", Context.MODE_PRIVATE);

        prefs.edit().putInt("_default", spanIdx).commit();
    }

    private int getDefaultSpanIndex() {
        return 0;
    }

    /**
     * spanIdx must be valid in all four arrays, and getArguments() must not be null. For index 1,
     * each key gets the second entry of its array.
     */
    protected void putSpanArguments(int spanIdx) {
        Bundle bundle = getArguments();
        bundle.putString("_loaderspanformat", formats[spanIdx]);
        bundle.putString("_loaderspantag", tags[spanIdx]);
        bundle.putInt("_loaderspanstep", steps[spanIdx]);
        bundle.putInt("_loaderspanunit", units[spanIdx]);
    }

    @Override public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {

        Resources res = getResources();

        tags = res.getStringArray(R.array.chart_timespan_tags);
        formats = res.getStringArray(R.array.chart_timespan_datetime_formats);
        units = res.getIntArray(R.array.chart_timespan_units);
        steps = res.getIntArray(R.array.chart_timespan_steps);

        View rootView = inflater.inflate(
            R.layout.fragment_timespan, container, false);

        this.radioGroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);

        String[] names = res.getStringArray(R.array.chart_timespan_names);

        int defaultSpanIdx = getDefaultSpanIndex();

        for(int i = 0; i < names.length; i++) {
            RadioButton radioButton = (RadioButton)inflater.inflate(
                R.layout.button_timespan, this.radioGroup, false);
            // Using the index as the view id lets the listener pass getCheckedRadioButtonId()
            // straight to putSpanArguments.
            radioButton.setId(i);
            radioButton.setText(names[i]);
            this.radioGroup.addView(radioButton);
            // The default button is checked before the listener is set, so this first check
            // triggers no reload and no save.
            if (i == defaultSpanIdx) {
                radioButton.setChecked(true);
            }
        }

        this.radioGroup.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup group, int id) {
                    // Read from the group rather than the id parameter; both name the button just
                    // checked.
                    int checkedId = group.getCheckedRadioButtonId();
                    // Args are pre-bundled.
                    putSpanArguments(checkedId);
                    // Reload the report live.
                    reloadData();
                    // Save last range
                    saveDefaultSpan(checkedId);
                }
            });

        // Fills the arguments before the view is returned, so they hold a span before any reload
        // runs.
        putSpanArguments(defaultSpanIdx);

        return rootView;
    }
}
