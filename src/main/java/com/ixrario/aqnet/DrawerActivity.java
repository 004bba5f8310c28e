/*
 * Shows a navigation drawer listing regions and fields as checkboxes under two section titles, and
 * keeps the user's choice: any number of regions and at most one field. Rows come from the two
 * cursors delivered by BaseLoaderActivity's loaders. Each load prunes the stored choice to what
 * still exists, and every change is saved to preferences and announced to CursorStationsFragment
 * instances so they restart their loaders. The header shows the account name, kept current through
 * an account listener while the activity is resumed. Subclasses call setupDrawer once their layout
 * is set; it builds the header and adapter, restores the saved choice, and only then starts the
 * loaders.
 */
package com.ixrario.aqnet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DrawerActivity extends BaseLoaderActivity implements OnAccountsUpdateListener {

    private DrawerLayout mDrawerLayout;

    private ListView mListView;
    private DrawerAdapter mAdapter;
    private TextView mHeaderTitle;

    private final Handler handler = new Handler();

    /**
     * Null means no field is selected; otherwise it holds the text of the checked field checkbox,
     * which is that row's _fname.
     */
    private String selectedField = null;

    View.OnClickListener fieldClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            CheckBox cb = (CheckBox) v;

            Log.d("DrawerActivity", "m_checkChangedField " + cb.getText().toString() + "  " + cb.isChecked());

            // Checking a field replaces any earlier one and unchecking clears it, so at most one
            // field stays selected; the later notifyDataSetChanged unchecks the previous box.
            if (cb.isChecked()) {
                selectedField = cb.getText().toString();
            } else {
                selectedField = null;
            }


            // notify all site fragments that selected field changed
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CursorStationsFragment)
                    ((CursorStationsFragment) fragment).restartSiteLoader();
            }

            saveDrawerSelection();
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    };

    /**
     * Region keys (_rkey values) in the order they were chosen or restored. When empty,
     * getSelectedRegions returns a zero-length array and the fields query is left unfiltered.
     */
    private List<String> selectedRegions = new ArrayList<String>();
    View.OnClickListener regionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            Log.d("DrawerActivity", "m_checkChangedRegion " + cb.getTag() + "  " + cb.isChecked());
            String key = (String) cb.getTag();
            // Each click toggles membership, so a click never adds a key twice.
            int pos = selectedRegions.indexOf(key);
            if (pos > -1) {
                selectedRegions.remove(pos);

            } else {
                selectedRegions.add(key);
            }

            // notify all site fragments that selected region changed
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CursorStationsFragment)
                    ((CursorStationsFragment) fragment).restartRegionLoader();
            }

            saveDrawerSelection();
            mAdapter.notifyDataSetChanged();

        }
    };

    private void initHeader() {

        View rootView;
        rootView = getLayoutInflater().inflate(R.layout.header_account, mListView, false);
        mHeaderTitle = (TextView) rootView.findViewById(R.id.title);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.addHeaderView(rootView, null, false);
        updateAccountLabel();
    }

    private void updateAccountLabel() {
        String accountName = AccountUtil.getAccountName(this);
        mHeaderTitle.setText(accountName);
    }

    private void setupAdapter() {
        mAdapter = new DrawerAdapter();
        mListView.setAdapter(mAdapter);

        // restore selected region and field if any.
        restoreSelection();

        // Runs after restoreSelection because creating the fields loader calls getSelectedRegions;
        // starting earlier would query fields with no region filter.
        initLoaders();
    }

    /**
     * Drops the selected field when the freshly loaded field rows no longer contain its name, then
     * saves and redraws. For example, a saved "PM10" with loaded rows "NO2" and "O3" becomes null.
     * Nothing happens when no field is selected.
     */
    protected  void validateFieldSelection(Cursor cursor){
        if (selectedField != null) {

            String matchedField = null;
            if (cursor.moveToFirst()) {
                do {
                    String fname = cursor.getString(cursor.getColumnIndex("_fname"));
                    if (selectedField.equals(fname)) {
                        matchedField = fname;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            selectedField = matchedField;
            // persist the validated selection
            saveDrawerSelection();
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    public void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        initHeader();
        setupAdapter();
    }

    /**
     * Keeps only the selected regions that still appear in the region rows, in cursor order, and
     * saves the result; an empty cursor clears the whole selection.
     */
    protected  void cleanRegionSelection(Cursor cursor){
        Log.d("DrawerActivity", "cleanRegionSelection");
        List<String> validSelection = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            do {
                String rkey = cursor.getString(cursor.getColumnIndex("_rkey"));
                if (selectedRegions.contains(rkey)) {
                    validSelection.add(rkey);
                }
            } while (cursor.moveToNext());
        }
        selectedRegions.clear();
        selectedRegions.addAll(validSelection);
        saveDrawerSelection();
    }

    protected void saveDrawerSelection() {
        Log.d("DrawerActivity", "saveDrawerSelection ");
        SharedPreferences prefs = getSharedPreferences("DrawerActivity", MODE_PRIVATE);
        // A null field is stored as absent, so restoreSelection reads it back as null. Regions are
        // stored as a set, so their order is not kept across restarts.
        prefs.edit()
                .putString("field", selectedField)
                .putStringSet("region", new HashSet<String>(selectedRegions))
                .commit();
    }

    @Override
    public void onFieldsLoaded(Cursor cursor) {
        // A null cursor from a loader reset is passed on too, so the adapter stops reading a
        // released cursor; validation runs only on real data.
        mAdapter.setFieldCursor(cursor);
        if (cursor != null) {
            validateFieldSelection(cursor);
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void restoreSelection() {
        SharedPreferences prefs = getSharedPreferences("DrawerActivity", MODE_PRIVATE);
        selectedField = prefs.getString("field", null);
        Set<String> savedRegions = prefs.getStringSet("region", null);
        if (savedRegions != null) {
            selectedRegions.addAll(savedRegions);
        }
    }

    @Override
    public void onRegionsLoaded(Cursor cursor) {
        mAdapter.setRegionCursor(cursor);
        if (cursor != null) {
            cleanRegionSelection(cursor);
        }
        mAdapter.notifyDataSetChanged();

    }

    public String getSelectedField() {
        return selectedField;
    }

    @Override
    public String[] getSelectedRegions() {
        // Returns a copy, so callers cannot change the selection through it; an empty selection
        // gives a zero-length array.
        String[] regions = new String[selectedRegions.size()];
        Log.d("DrawerActivity", "selected Regions " + selectedRegions);
        selectedRegions.toArray(regions);
        return regions;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        updateAccountLabel();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The true flag fires the listener at once, so the account label is refreshed on every
        // resume. The handler, created with the activity, delivers later callbacks on that thread.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, handler, true);
        super.onResume();
    }

    /**
     * Lays out the list as follows. When regions exist, position 0 is the region title, followed
     * by one row per region, then the parameters title and one row per field. With 3 regions and 2
     * fields, positions are 0 title, 1–3 regions, 4 title and 5–6 fields, 7 rows in all.
     */
    protected class DrawerAdapter extends BaseAdapter {
        @Override
        public boolean isEnabled(int position) {
            int i = position;
            if (regionCursor != null && regionCursor.getCount() > 0) {
                // position 0 is the region separator
                if (i == 0) return false;
                i--;
                if (i < regionCursor.getCount()) return true;
                i -= regionCursor.getCount();
            }
            if (i == 0) return false;
            i--;
            if (fieldCursor != null) {
                if (i < fieldCursor.getCount()) return true;
                i -= fieldCursor.getCount();
            }

            return false;
        }

        class DrawerViewHolder {
            View separator;
            TextView separatorTitle;
            View container;
            CheckBox checkBox;
        }

        private Cursor fieldCursor;

        public void setFieldCursor(Cursor cursor) {
            fieldCursor = cursor;
            notifyDataSetChanged();
        }

        private Cursor regionCursor;

        public void setRegionCursor(Cursor cursor) {
            regionCursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (regionCursor != null && regionCursor.getCount() > 0) {
                // Separator for region
                count += 1;
                // Number of regions
                count += regionCursor.getCount();
            }

            if (fieldCursor != null && fieldCursor.getCount() > 0) {
                // Separator for field
                count += 1;
                // Number of fields
                count += fieldCursor.getCount();
            }
            return count;
        }

        /**
         * A data row is returned as the cursor itself, moved to that row, so the result stays
         * valid only until the next getItem call moves the cursor again.
         */
        @Override
        public Object getItem(final int position) {
            int i = position;
            if (regionCursor != null && regionCursor.getCount() > 0) {
                // Position 0 is the region title when there are regions.
                if (i == 0) return getString(R.string.title_region);
                i--;
                if (i < regionCursor.getCount()) {
                    regionCursor.moveToPosition(i);
                    return regionCursor;
                }
                i -= regionCursor.getCount();
            }
            if (i == 0) return getString(R.string.title_parameters);
            i--;
            if (fieldCursor != null && fieldCursor.getCount() > 0) {
                if (i < fieldCursor.getCount()) {
                    fieldCursor.moveToPosition(i);
                    return fieldCursor;
                }
                i -= fieldCursor.getCount();
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup parent) {

            final DrawerViewHolder holder;
            final View row;

            if (convertView == null) {
                row = getLayoutInflater().inflate(R.layout.listviewitem_drawer, parent, false);
                holder = new DrawerViewHolder();
                holder.separator = row.findViewById(R.id.container_seperator);
                holder.separatorTitle = (TextView) row.findViewById(R.id.container_seperator_title);
                holder.container = row.findViewById(R.id.container_entity);
                holder.checkBox = (CheckBox) row.findViewById(R.id.cb_title);

                row.setTag(holder);
            } else {
                //re-use the recycled view
                row = convertView;
                // Recycled rows carry their holder as a tag, so the view lookups run only once per
                // row.
                holder = (DrawerViewHolder) row.getTag();

            }

            final Object item = getItem(position);

            if (item instanceof String) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.separatorTitle.setText((String) item);
                holder.container.setVisibility(View.GONE);
            } else {
                final Cursor cursor = (Cursor) item;
                holder.separator.setVisibility(View.GONE);
                holder.container.setVisibility(View.VISIBLE);

                final int colFname = cursor.getColumnIndex("_fname");
                final int colRkey = cursor.getColumnIndex("_rkey");
                // The two cursors are told apart by column: region rows are recognised by _rkey,
                // and field rows by _fname.
                if (colRkey != -1) {
                    // is a region view
                    String rKey = cursor.getString(cursor.getColumnIndex("_rkey"));
                    String regionName = cursor.getString(cursor.getColumnIndex("_name"));

                    // set region name to checkbox
                    holder.checkBox.setText(regionName);
                    // The tag carries the region key to regionClickListener, while the visible
                    // text is the region name.
                    holder.checkBox.setTag(rKey);

                    if (selectedRegions.indexOf(rKey) > -1) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    // The listener is reattached on every bind because a recycled checkbox may
                    // last have shown the other kind of row.
                    holder.checkBox.setOnClickListener(regionClickListener);

                } else if (colFname != -1) {
                    // is a field view
                    String title = cursor.getString(cursor.getColumnIndex("_fname"));

                    // set field title to checkbox
                    holder.checkBox.setText(title);

                    //check if selected field
                    if (title != null && title.equals(selectedField)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.checkBox.setOnClickListener(fieldClickListener);
                }

            }
            return row;
        }
    }

}
