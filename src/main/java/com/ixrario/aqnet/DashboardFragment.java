/*
 * Builds the dashboard screen for one site from three child fragments: a header with battery and
 * signal, a body listing the site's other readings, and a footer showing a time span for one
 * chosen reading. Choosing a card in the body, or tapping battery or signal in the header,
 * rewrites the footer's loader key and name arguments and reloads it. Card choices are also stored
 * per site in preferences, so the body can restore them on its next load. Sync parameters are
 * gathered from the body and footer children.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DashboardFragment extends SiteEntityLoaderFragment {

    private SiteFragment siteFragment;
    private TimeSpanFragment footerFragment;
    private DashboardHeaderFragment headerFragment;

    @Override
    protected Uri getContentUri() {
        // no data sets for this fragment
        return null;
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // no action here

    }

    @Override
    public void putSyncParams(Bundle out) {
        // Until onViewCreated has built the children, the body's parameters are written here
        // directly, with the same keys SiteFragment.putSyncParams writes, so the sync request is
        // the same either way.
        if (siteFragment != null) {
            siteFragment.putSyncParams(out);
        } else {
            out.putBoolean("sync_now", true);
            out.putString("sync_now_params", getSiteId());
            // this will also fetch the IO
            out.putBoolean("sync_io", true);
            out.putString("sync_io_params", getSiteId());
        }
        if (footerFragment != null) {
            footerFragment.putSyncParams(out);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_header_body_footer, container, false);
    }

    /**
     * The footer's own argument bundle is changed in place, so this needs the footer created by
     * onViewCreated; key and name each go in as a one-element array.
     */
    protected void reloadWith(String key, String name) {
        Bundle args = footerFragment.getArguments();
        args.putStringArray("_loaderkey", new String[]{key});
        args.putStringArray("_loadername", new String[]{name});
        footerFragment.reloadData();
    }

    SiteFragment.SelectionListener siteListener = new SiteFragment.SelectionListener() {
        @Override
        public void onItemSelected(String key, String title) {
            // Footer keys are scoped by site, e.g. site "S1" and reading "Temp" give "S1/Temp".
            // The bare key is what gets saved, because SiteFragment compares it against its rows'
            // _key values.
            String loaderKey = getSiteId() + "/" + key;
            reloadWith(loaderKey, title);
            saveSelection(key, title);
        }

        @Override
        public boolean hasLastSelection() {
            // A selection counts only when both key and name are stored for this site, so a
            // half-written pair is treated as none.
            String lastSelectionKey = getActivity().getSharedPreferences("DashboardFragment", Context.MODE_PRIVATE).getString("last_key_" + getSiteId(), null);
            String lastSelectionName = getActivity().getSharedPreferences("DashboardFragment", Context.MODE_PRIVATE).getString("last_name_" + getSiteId(), null);

            return (lastSelectionKey != null && lastSelectionName != null);
        }

        @Override
        public String getLastKey() {
            return getActivity().getSharedPreferences("DashboardFragment", Context.MODE_PRIVATE).getString("last_key_" + getSiteId(), null);
        }

        @Override
        public String getLastName() {
            return getActivity().getSharedPreferences("DashboardFragment", Context.MODE_PRIVATE).getString("last_name_" + getSiteId(),  null);
        }
    };
    
    /**
     * commit writes synchronously, so the stored choice is in place before the next body load
     * reads it back through the listener.
     */
    private void saveSelection(String key, String title) {
        SharedPreferences prefs = getActivity().getSharedPreferences("DashboardFragment", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("last_key_" + getSiteId(), key)
                .putString("last_name_" + getSiteId(), title)
                .commit();
    }



    DashboardHeaderFragment.HeaderListener headerListener = new DashboardHeaderFragment.HeaderListener() {
        @Override
        public void onBatteryClicked() {
            String title = getString(R.string.title_battery);
            // Battery uses a fixed reading key, while signal uses whichever signal key the header
            // last showed, which can be null before any signal row has loaded.
            String loaderKey = getSiteId() + "/Battery";
            reloadWith(loaderKey, title);
        }

        @Override
        public void onSignalClicked(String key) {
            String title = getString(R.string.title_signal);
            String loaderKey = getSiteId() + "/" + key;
            reloadWith(loaderKey, title);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = new Bundle();
        args.putBoolean("_loaderinplace", true);
        footerFragment = new TimeSpanFragment();
        footerFragment.setArguments(args);

        siteFragment = new SiteFragment();
        siteFragment.setArguments(getArguments());
        siteFragment.setListener(siteListener);

        headerFragment = new DashboardHeaderFragment();
        headerFragment.setArguments(getArguments());
        headerFragment.setListener(headerListener);

        // The children live in this fragment's own manager, so they go with it; replace() attaches
        // fresh children each time the view is created, so old instances do not build up.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.footer, footerFragment)
                .replace(R.id.body, siteFragment)
                .replace(R.id.header, headerFragment)
                .commit();

    }
}
