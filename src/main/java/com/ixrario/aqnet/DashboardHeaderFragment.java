/*
 * Fills the header strip of one site's dashboard. It loads the site's battery and signal rows from
 * the dashboard view, shows the first row's timestamp, the battery level as a whole number and the
 * signal strength. Taps on battery or signal go to a listener. Its query selects exactly the three
 * keys SiteFragment excludes, so each reading appears in either the header or the body. Loading
 * starts in onStart, after onViewCreated has found the three text views that the cursor callback
 * writes to.
 */
package com.ixrario.aqnet;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DashboardHeaderFragment extends SiteEntityLoaderFragment {

    private static String TAG = "DashboardHeaderFragment";

    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private TextView mBatteryView;
    private TextView mTimeView;
    private TextView mSignalView;
    /**
     * Key of the signal row last displayed, handed to the listener on tap. It stays null until a
     * GPRS row or a non-zero WIFI row has been seen.
     */
    private String mSignalKey = null;

    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_vdashs");
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                // Only the first row's stamp is shown, read as milliseconds since the epoch.
                long stamp = cursor.getLong(cursor.getColumnIndex("_stamp"));
                Date date = new Date(stamp);
                mTimeView.setText(mDateFormat.format(date));

                do {
                    String key = cursor.getString(cursor.getColumnIndex("_key"));
                    String value = cursor.getString(cursor.getColumnIndex("_value"));
                    String unit = cursor.getString(cursor.getColumnIndex("_unit"));
                    if ("Battery".equals(key)) {
                        int intValue = 0;
                        try {
                            if (value == null) value = "0";
                            // The value is truncated toward zero, so "87.6" with unit "%" shows
                            // "87%". A missing value shows 0, and an unparsable one leaves the
                            // initial 0 in place.
                            intValue = (int) Float.parseFloat(value);
                        } catch (NumberFormatException e) {

                        }
                        mBatteryView.setText(intValue + unit);
                    } else if ("GPRS_strength".equals(key)) {
                        mSignalKey = "GPRS_strength";
                        mSignalView.setText(value + unit);
                    } else if ("WIFIstrength".equals(key) && !"0".equals(value)) {
                        // ignore WIFI ones with 0
                        mSignalKey = "WIFIstrength";
                        mSignalView.setText(value + unit);
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    @Override
    public void putSyncParams(Bundle out) {
        // Sets the force flag and asks for an immediate sync with this site's id as its parameter.
        out.putBoolean("force", true);
        out.putBoolean("sync_now", true);
        out.putString("sync_now_params", getSiteId());
    }

    public interface HeaderListener {
        public void onBatteryClicked();

        public void onSignalClicked(String key);
    }

    private HeaderListener listener;

    public void setListener(HeaderListener listener) {
        this.listener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // as default
        CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);
        // set site id and only load battery/signal
        cl.setSelection("_site=? AND _key IN (?,?,?)");
        // Arguments fill the four placeholders in order: site id first, then the three keys the
        // header shows.
        cl.setSelectionArgs(new String[]{getSiteId(), "Battery", "WIFIstrength", "GPRS_strength"});
        return cl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_header, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        loadData();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBatteryView = (TextView) view.findViewById(R.id.left);
        mBatteryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onBatteryClicked();
            }
        });
        mTimeView = (TextView) view.findViewById(R.id.center);
        mSignalView = (TextView) view.findViewById(R.id.right);
        mSignalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSignalClicked(mSignalKey);
            }
        });
    }


}
