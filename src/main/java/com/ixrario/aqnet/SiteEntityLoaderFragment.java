/*
 * Base for fragments that show one site's data: the site id, aqlog id and model come from the
 * fragment arguments, and a CursorLoader on the subclass's content URI supplies the rows. loadData
 * starts loader 0, or reuses it and gets its last cursor again if it already exists. Each finished
 * load goes through onCursorDelivered to onCursorLoaded, and a reset calls onCursorLoaded with
 * null, so subclasses must accept null.
 */
package com.ixrario.aqnet;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Single entity fragment
 */

public abstract class SiteEntityLoaderFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks, SyncParamsWriter {

    private static String TAG = "SiteEntityLoaderFragment";

    protected abstract Uri getContentUri();

    protected abstract void onCursorLoaded(Cursor cursor);

    /**
     * Subclasses can override this hook to see the loader as well as the cursor.
     */
    public void onCursorDelivered(Loader<Cursor> loader, Cursor cursor) {
        this.onCursorLoaded(cursor);
    }

    protected String getSiteId() {
        Bundle args = this.getArguments();
        // With no arguments bundle this returns null, as do the aqlog id and model getters below.
        return args != null
                ? args.getString("_siteid")
                : null;
    }

    protected String getAqlogId() {
        Bundle args = this.getArguments();
        return args != null
                ? args.getString("_aqlogid")
                : null;
    }

    protected String getModel() {
        Bundle args = this.getArguments();
        return args != null
                ? args.getString("_model")
                : null;
    }

    protected boolean isProductModel() {
        String model = this.getModel();
        // "PRO2" and "ONE" count as product models; "pro2" and null do not, because the check is
        // case-sensitive.
        return model != null && (model.startsWith("PRO") || model.startsWith("ONE"));
    }

    public void loadData() {
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(getContentUri());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorDelivered(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        onCursorLoaded(null);
    }

}
