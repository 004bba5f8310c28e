/*
 * Shows one site as six swipeable tabs, each a fragment built by the pager adapter with the
 * activity's launch extras as arguments. On creation the activity reuses or adds the tabs fragment
 * and gives it a fresh adapter. It then asks for one sync whose parameters are gathered from every
 * tab. The toolbar menu opens directions to the site in a maps app or shows a dialog listing I/O,
 * and refresh asks the tabs fragment to sync.
 */
package com.ixrario.aqnet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class SiteActivity extends SiteDetailActivity {

    /**
     * getItem, getPageTitle and getCount must agree: adding a tab needs a case in both switches
     * and a higher count.
     */
    protected class SitePagerAdapter extends FragmentPagerAdapter {
        public SitePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f = null;
            switch (i) {
                case 0: f = new DashboardFragment(); break;
                case 1: f = new EventFragment(); break;
                case 2: f = new MaintenanceFragment(); break;
                case 3: f = new PhotoFragment(); break;
                case 4: f = new ControlFragment(); break;
                case 5: f = new OperationFragment(); break;
            }
            // Every tab receives the same launch extras, which is how it knows which site to show.
            f.setArguments(getIntent().getExtras());
            return f;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int titleId = 0;
            switch (position) {
                case 0: titleId = R.string.title_dashboard; break;
                case 1: titleId = R.string.title_event; break;
                case 2: titleId = R.string.title_maintenance; break;
                case 3: titleId = R.string.title_photo; break;
                case 4: titleId = R.string.title_control_manual; break;
                case 5: titleId = R.string.title_operation; break;
            }
            return getString(titleId);
        }
    }

    private TabbedSwipeFragment tabsFragment;

    private void openMaps() {
        Log.d("SiteActivity", "path To " + getPosition());
        // The site's position is appended as the destination of a maps directions URL. ACTION_VIEW
        // leaves the choice of app to the system.
        String data = "http://maps.google.com/maps?daddr=" + getPosition();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        startActivity(intent);
    }

    @Override
    public void refresh() {
        if (tabsFragment != null)
            tabsFragment.requestSync();
    }

    protected void requestSyncForAllTabs() {
        // getItem builds fresh fragment instances, not the pages on screen, and they are used here
        // only to collect parameters. Each tab class must implement SyncParamsWriter or the cast
        // throws. All tabs write into one bundle, so a single sync request covers the whole site.
        Bundle arguments = new Bundle();
        FragmentPagerAdapter adapter = tabsFragment.getPagerAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SyncParamsWriter f = (SyncParamsWriter)adapter.getItem(i);
            if (f != null)
                f.putSyncParams(arguments);
        }
        AccountUtil.requestSync(this, arguments);
    }

    protected void showIoList() {
        IoDialogFragment dialog = new IoDialogFragment();
        // The dialog gets the same extras as the tabs, so it lists I/O for the same site.
        dialog.setArguments(getIntent().getExtras());
        dialog.show(getSupportFragmentManager(), "iolist");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Named and static so that the fragment manager can recreate it from saved state. */
    public static class SiteTabsFragment extends TabbedSwipeFragment {
        @Override
        protected String getPreferencesName() {
            return "site_fragment";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment);
        setupToolbar(R.drawable.ic_action_navigation_arrow_back);
        setBackNavigation();

        // After rotation the restored fragment is kept with its pages; it only needs the adapter.
        tabsFragment = (TabbedSwipeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (tabsFragment == null) {
            tabsFragment = new SiteTabsFragment();
            tabsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, tabsFragment)
                    .commit();
        }
        // The adapter is an inner class bound to this activity instance, so a new one is set on
        // every creation, whether the fragment was restored or not.
        tabsFragment.setPagerAdapter(new SitePagerAdapter(getSupportFragmentManager()));

        // Runs on every creation, so a rotation also requests another sync.
        requestSyncForAllTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.site, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_pathto:
                openMaps();
                break;
            case R.id.action_io_list:
                showIoList();
                break;
            default:
                handled = super.onMenuItemClick(menuItem);
                break;
        }

        return handled;
    }
}
