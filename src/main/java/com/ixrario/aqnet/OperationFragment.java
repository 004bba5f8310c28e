/*
 * Edits the operation settings of one site through the _operation content URI. Loaded rows pass
 * their _data column to the inherited loadItems. A changed setting goes through writeValue, which
 * inserts a new row holding a JSON item and value pair and requests a sync. Inserted rows carry
 * _record -1, and the loader's selection keeps only rows with _record>-1, so a pending write does
 * not appear among the loaded rows.
 */
package com.ixrario.aqnet;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import lib.json.JsonException;
import lib.json.JsonObject;

public class OperationFragment extends SitePreferenceFragment {

    private static String TAG = "OperationFragment";

    @Override
    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_operation");
    }

    /**
     * addr is a register number looked up in valueLabels; one missing there gives a null "item"
     * label.
     */
    @Override
    protected void writeValue(int addr, Object value) {

        // A JsonException from put drops the write silently: nothing is inserted and no sync is
        // requested.
        try {
            JsonObject jo = new JsonObject();
            // Example: addr 1795 with value 60 stores the item "log_time" and the value 60 in
            // _data.
            jo.put("item", valueLabels.get(addr));
            jo.put("value", value);

            ContentValues values = new ContentValues();
            values.put("_site", this.getSiteId());
            // -1 keeps this row out of the loaded cursor, whose selection requires _record>-1.
            values.put("_record", -1);
            values.put("_data", jo.toString());

            this.getActivity().getContentResolver().insert(this.getContentUri(), values);

            // Requested after the insert, so the sync started here can already find the new row.
            AccountUtil.requestSyncFor(this.getActivity());

        } catch (JsonException e) {
        }
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // super runs first; a null cursor skips loadItems.
        super.onCursorLoaded(cursor);
        if (cursor != null) {
            this.loadItems(cursor, cursor.getColumnIndex("_data"));
        }
    }

    @Override
    public void putSyncParams(Bundle extras) {
        // Flags an operation sync and passes this site's id as its parameter.
        extras.putBoolean("sync_operation", true);
        extras.putString("sync_operation_params", this.getSiteId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the inherited titleResIds map, from item keys and option values such as "schedule"
        // or "auto" to string resources.
        this.titleResIds.put("communication", R.string.title_communication);

        this.titleResIds.put("PRO_COMMNUNICATION_SCHEDULE", R.string.title_pro_communication_schedule);

        this.titleResIds.put("PRO_COMMNUNICATION_TYPE", R.string.title_pro_communication_type);
        this.titleResIds.put("schedule", R.string.title_pro_communication_type_schedule);
        this.titleResIds.put("periodic", R.string.title_pro_communication_type_periodic);

        this.titleResIds.put("PRO_LOG_DATA_TRANSMISSION_PERIOD_ADDR", R.string.title_pro_log_data_transmission_period_addr);
        this.titleResIds.put("PRO_NOTIFY_MODE_ADDR", R.string.title_pro_notify_mode_addr);
        this.titleResIds.put("PRO_WAKE_UP_PERIOD_ADDR", R.string.title_pro_wake_up_period_addr);

        this.titleResIds.put("sampletime", R.string.title_sampletime);
        this.titleResIds.put("PRO_DATA_SAMPLE_TIME", R.string.title_pro_data_sample_time);
        this.titleResIds.put("logcondition", R.string.title_logcondition);

        this.titleResIds.put("PRO_DATA_STORAGE_PERIOD_ADDR", R.string.title_pro_data_storage_period_addr);
        this.titleResIds.put("PRO_TURBO_SCAN_PERIOD_ADDR", R.string.title_pro_turbo_scan_period_addr);

        this.titleResIds.put("transient_pressure_log", R.string.title_transient_pressure_log);
        this.titleResIds.put("PRO_TRANSIENT_PRESSURE_LOG_PERIOD_ENABLE", R.string.title_pro_transient_pressure_log_period_enable);
        this.titleResIds.put("PRO_TRANSIENT_PRESSURE_LOG_INTERVAL_ADDR", R.string.title_pro_transient_pressure_log_interval_addr);
        this.titleResIds.put("ms", R.string.title_pro_transient_pressure_log_interval_addr_ms);
        this.titleResIds.put("PRO_TRANSIENT_PRESSURE_LOG_PERIOD_ADDR", R.string.title_pro_transient_pressure_log_period_addr);
        this.titleResIds.put("seconds", R.string.title_pro_transient_pressure_log_interval_addr_seconds);
        this.titleResIds.put("PRO_HIGHSESOR_ACTIVEMODE", R.string.title_pro_highsesor_activemode);
        this.titleResIds.put("auto", R.string.title_pro_highsesor_activemode_auto);
        this.titleResIds.put("manual", R.string.title_pro_highsesor_activemode_manual);
        this.titleResIds.put("PRO_TRANSIENT_HS_ADDR", R.string.title_pro_transient_hs_addr);
        this.titleResIds.put("hardware", R.string.title_pro_transient_hs_addr_hardware);
        this.titleResIds.put("software", R.string.title_pro_transient_hs_addr_software);
        this.titleResIds.put("PRO_TRANSIENT_SOFTWARE_CHECK_ADDR", R.string.title_pro_transient_software_check_addr);
        this.titleResIds.put("high", R.string.title_pro_transient_software_check_addr_high);
        this.titleResIds.put("low", R.string.title_pro_transient_software_check_addr_low);
        this.titleResIds.put("slope", R.string.title_pro_transient_software_check_addr_slop);

        this.titleResIds.put("PRO_HIGH_LEVEL", R.string.title_pro_high_level);
        this.titleResIds.put("PRO_LOW_LEVEL", R.string.title_pro_low_level);
        this.titleResIds.put("PRO_CBX_PRESS_SLOPE", R.string.title_pro_cbx_press_slope);


        this.titleResIds.put("PRO_TPLOG_SCAN_TIME", R.string.title_pro_tplog_scan_time);


        // valueLabels maps a register number to the item name that writeValue sends; eight
        // register numbers get labels here.
        valueLabels.put(1830, "scan_time");
        valueLabels.put(1795, "log_time");
        valueLabels.put(1796, "alarm_time");
        valueLabels.put(1794, "periodical_time");
        valueLabels.put(1285, "upload_mode");
        valueLabels.put(1291, "schedule_time");


        valueLabels.put(1802, "upload_alarm_immediately");

        valueLabels.put(1804, "upload_event_log_immediately");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cast requires the superclass loader to be a CursorLoader; only the selection is set
        // here.
        CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);

        // Rows for this site with _record -1, as inserted by writeValue, are left out.
        loader.setSelection("_site=? AND _record>-1");
        loader.setSelectionArgs(new String[]{this.getSiteId()});

        return loader;
    }
}
