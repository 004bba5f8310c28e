/*
 * Shows the current site's control registers and turns the user's edits into command rows that a
 * sync sends out. When a value is written for one of six allowed addresses, writeValue builds an
 * "addr,NNNN" string, inserts it with _record -1 into the control content URI, and requests a
 * sync. The loader is limited to this site's rows with _record above -1, so only those rows are
 * passed to loadItems. The rows' _data values are read as items. Titles for register, mode and
 * status keys come from titleResIds, which is filled in onCreate.
 */
package com.ixrario.aqnet;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

/**
 * Fragment for the control panel page. It shows the control registers of
 * the current site and sends control commands for them.
 */
public class ControlFragment extends SitePreferenceFragment {

    /**
     * Simple identifier used when logging to Logcat.
     */
    private static String logTag = "ControlFragment";

    /**
     * Commands written by writeValue are inserted at this same URI.
     */
    @Override
    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_control");
    }

    @Override
    protected void writeValue(int addr, Object value) {
        // Any address other than these six is logged and dropped, with no insert and no sync
        // request.
        if (addr != 1044 && addr != 1045 && addr != 1024 &&
                addr != 1025 && addr != 1841 && addr != 1052) {
            Log.w(logTag, "Skip sendCommand - addr = " + addr +
                ", value = " + value);
            return;
        }
        String command;
        // Addresses 1044 and 1045 are on/off: a value of 0 sends "0000", and anything else sends
        // "0100".
        if (addr == 1044 || addr == 1045) {
            // The value must be an Integer here; any other type fails the cast with a
            // ClassCastException.
            command = addr + "," + (((Integer)
                value).intValue() == 0 ? "0000" : "0100");
        } else {
            // For the other four addresses, values 0 to 4 become a two-digit code followed by
            // "00", so address 1841 with value 3 gives "1841,0300". Any other value leaves the
            // command as just "1841," with nothing after the comma, and it is still inserted.
            command = addr + ",";
            switch ((Integer) value) {
                case 0:
                    command += "0000";
                    break;
                case 1:
                    command += "0100";
                    break;
                case 2:
                    command += "0200";
                    break;
                case 3:
                    command += "0300";
                    break;
                case 4:
                    command += "0400";
                    break;
            }
        }
        Log.d(logTag, "sendCommand - addr = " + addr + ", value = " +
            value + ", command = " + command);
        // A _record of -1 marks a pending command row; the loader selection "_record>-1" keeps
        // such rows out of the loaded items.
        ContentValues values = new ContentValues();
        values.put("_site", getSiteId());
        values.put("_record", -1);
        values.put("_data", command);
        getActivity().getContentResolver().insert(getContentUri(), values);
        // The sync is requested right after the insert, so the new command row is already in the
        // provider when it runs.
        AccountUtil.requestSyncFor(getActivity());
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // Items are rebuilt only for a non-null cursor; a null cursor still reaches the superclass
        // handler first.
        super.onCursorLoaded(cursor);
        if (cursor != null)
            loadItems(cursor, cursor.getColumnIndex("_data"));
    }

    @Override
    public void putSyncParams(Bundle parameters) {
        // The control sync flag follows isProductModel(), and the site id tells the sync which
        // site's controls to handle.
        parameters.putBoolean("sync_control", isProductModel());
        parameters.putString("sync_control_params", getSiteId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Several keys share one resource; for example, every *_ENABLE_ADDR key maps to
        // title_enabled, so those rows show the same title.
        titleResIds.put("DO1", R.string.title_channel_do1);
        titleResIds.put("DO2", R.string.title_channel_do2);
        titleResIds.put("Solenoid", R.string.title_channel_solenoid);
        titleResIds.put("PRV", R.string.title_channel_prv);
        titleResIds.put("PRO_DO1_ENABLE_ADDR", R.string.title_enabled);
        titleResIds.put("PRO_DO1_WORK_MODE_ADDR", R.string.title_mode);
        titleResIds.put("PRO_DO1_STATUS_ADDR", R.string.title_status);
        titleResIds.put("PRO_DO2_ENABLE_ADDR", R.string.title_enabled);
        titleResIds.put("PRO_DO2_WORK_MODE_ADDR", R.string.title_mode);
        titleResIds.put("PRO_DO2_STATUS_ADDR", R.string.title_status);
        titleResIds.put("PRO_SOLENOID_ENABLE_ADDR", R.string.title_enabled);
        titleResIds.put("PRO_SOLENOID_WORK_MODE_ADDR", R.string.title_mode);
        titleResIds.put("PRO_SOLENOID_STATUS_ADDR", R.string.title_status);
        titleResIds.put("PRO_SOLENOID_VALUE_TIME_TABLE_DATE_ADDR", R.string.title_timetable_date);
        titleResIds.put("PRO_SOLENOID_VALUE_TIME_TABLE_ADDR", R.string.title_timetable);
        titleResIds.put("PRO_PRV_ENABLE_ADDR", R.string.title_enabled);
        titleResIds.put("PRO_PRV_WORK_MODE_ADDR", R.string.title_mode);
        titleResIds.put("PRO_PRV_STATUS_ADDR", R.string.title_status);
        titleResIds.put("PRO_PRV_DEAD_BAND_ADDR", R.string.title_dead_band);
        titleResIds.put("PRO_PRV_TARGET_SET_VALUE_ADDR", R.string.title_target_set_value);
        titleResIds.put("PRO_PRV_TARGET_MODE_ADDR", R.string.title_target_mode);

        titleResIds.put("manual", R.string.title_control_mode_manual);
        titleResIds.put("alarm", R.string.title_control_mode_alarm);
        titleResIds.put("condition", R.string.title_control_mode_condition);
        titleResIds.put("timetable", R.string.title_control_mode_timetable);
        titleResIds.put("setpoint", R.string.title_control_mode_setpoint);
        titleResIds.put("controlrule", R.string.title_control_mode_rule);
        titleResIds.put("target", R.string.title_control_mode_target);
        titleResIds.put("flow", R.string.title_control_mode_flow);
        titleResIds.put("criticalpoint", R.string.title_control_mode_criticalpoint);

        titleResIds.put("off", R.string.title_status_off);
        titleResIds.put("on", R.string.title_status_on);
        titleResIds.put("stop", R.string.title_status_stop);
        titleResIds.put("close", R.string.title_status_close);
        titleResIds.put("open", R.string.title_status_open);
        titleResIds.put("start", R.string.title_status_start);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This assumes the superclass returns a CursorLoader. Its selection is replaced with one
        // limited to the current site that leaves out the -1 command rows.
        CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);
        loader.setSelection("_site=? AND _record>-1");
        loader.setSelectionArgs(new String[] { getSiteId() });
        return loader;
    }
}
