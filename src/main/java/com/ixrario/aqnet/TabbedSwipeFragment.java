/*
 * Hosts a ViewPager of child pages with scrollable tabs, using an adapter handed in through
 * setPagerAdapter. When the view is created it opens the tab given by the "_focus" argument, or
 * tab 0. Each tab selection writes the current index to the subclass's preferences file. A sync
 * request first asks the fragment on the current page to add its own parameters to the extras,
 * then passes them to AccountUtil.requestSync.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class TabbedSwipeFragment extends Fragment implements
    SyncParamsWriter {
    protected FragmentPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    private int getDefaultTab() {
        return 0;
    }

    protected abstract String getPreferencesName();

    private void saveCurrentTab() {
        int currentTab = this.viewPager.getCurrentItem();

        SharedPreferences prefs = getActivity().getSharedPreferences(
            getPreferencesName(), Context.MODE_PRIVATE);

        // commit() writes synchronously and blocks the calling thread until the preferences are
        // stored.
        prefs.edit().putInt("default_tab", currentTab).commit();
    }

    /* (non-Javadoc)
     * @see com.ixrario.aqnet.SyncParamsWriter#putSyncParams(android.os.Bundle)
     */
    @Override public void putSyncParams(Bundle extras) {
        // The tag from getFragmentTag matches the tag FragmentPagerAdapter gives a page by
        // default, so this finds the fragment showing now.
        Fragment currentFragment = getFragmentManager().findFragmentByTag(getFragmentTag());
        // Pages that do not implement SyncParamsWriter leave the extras unchanged.
        if(currentFragment != null && currentFragment instanceof SyncParamsWriter) {
            SyncParamsWriter writer = (SyncParamsWriter)currentFragment;
            writer.putSyncParams(extras);
        }
    }

    /**
     * If called before onViewCreated, the adapter is only kept, and onViewCreated attaches it to
     * the pager.
     */
    public void setPagerAdapter(FragmentPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
        if(this.viewPager != null) {
            this.viewPager.setAdapter(pagerAdapter);
        }
    }

    public FragmentPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public String getFragmentTag() {
        // With pager id 42 on page 2 this gives "android:switcher:42:2". It needs viewPager, so it
        // works only after onViewCreated.
        return "android:switcher:" + this.viewPager.getId() + ":" + this.viewPager.getCurrentItem();
    }

    public void requestSync() {
        Bundle extras = new Bundle();
        putSyncParams(extras);
        // AccountUtil.requestSync adds the manual and expedited flags. When no network is
        // available, it only shows a toast and requests nothing.
        AccountUtil.requestSync(getActivity(), extras);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
            R.layout.swipe_tab, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires non-null arguments. -1 means no tab was asked for.
        final int focusTab = getArguments().getInt("_focus", -1);

        this.viewPager = (ViewPager)view.findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Choosing the tab is posted, so it runs after this method returns and the pager has its
        // adapter.
        this.viewPager.post(new Runnable() {
            @Override public void run() {
                if (focusTab != -1) {
                    viewPager.setCurrentItem(focusTab);
                } else {
                    viewPager.setCurrentItem(getDefaultTab());
                }
            }
        });

        this.tabLayout = (TabLayout)view.findViewById(R.id.sliding_tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Extending ViewPagerOnTabSelectedListener keeps a tab click moving the pager; the
        // override then saves the new index.
        this.tabLayout.setOnTabSelectedListener(
            new TabLayout.ViewPagerOnTabSelectedListener(this.viewPager) {
                @Override public void onTabSelected(TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    saveCurrentTab();
                }
            });
    }
}
