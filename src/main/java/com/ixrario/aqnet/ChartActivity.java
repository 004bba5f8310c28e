/*
 * Hosts a TimeSpanFragment in a single-fragment layout with back navigation. The refresh action,
 * which onCreate enables, reloads that fragment's data.
 */
package com.ixrario.aqnet;

import android.os.Bundle;

public class ChartActivity extends SyncStatusActivity {

    private TimeSpanFragment chartFragment;

    @Override
    protected void refresh() {
        if (chartFragment != null)
            chartFragment.reloadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment);

        // replace fragment
        chartFragment = new TimeSpanFragment();
        // The fragment takes the activity's launch extras as its arguments, so the caller's intent
        // decides what it charts.
        chartFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, chartFragment)
                .commit();

        setupToolbar(R.drawable.ic_action_navigation_arrow_back);
        setBackNavigation();
        setRefreshEnabled(true);
    }
}
