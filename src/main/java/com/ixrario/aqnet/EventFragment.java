/*
 * Shows alarm events from the provider's event table as a vertical list of cards, one card per
 * cursor row. The base fragment supplies the loader, and this class narrows it to the current site
 * when one is set. The adapter binds each row's level, start time, end time and title into a card.
 * Sync requests from this screen ask for alarm data for the same site id.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventFragment extends CursorRecyclerFragment {

    /**
     * Formats millisecond timestamps from the cursor in the device's default locale, and one
     * instance serves every bound card.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_event");
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected CursorRecyclerAdapter createAdapter() {
        return new EventCursorAdapter(getActivity(), null);
    }

    @Override
    public void putSyncParams(Bundle bundle) {
        // The flag and the site id go in together, and when no site is set the params value is
        // stored as null.
        bundle.putBoolean("sync_alarm", true);
        bundle.putString("sync_alarm_params", getSiteId());
    }

    protected class EventCursorAdapter extends CursorRecyclerAdapter {

        public EventCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Cursor cursor) {
            View view = getLayoutInflater(Bundle.EMPTY).inflate(R.layout.card_event
                    , parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            EventViewHolder evh = (EventViewHolder) viewHolder;

            // This icon stays for levels outside 1 to 3 and for values that are not integers.
            int drawableId = R.drawable.ic_alarm_warning;
            try {
                // A null or non-numeric level makes parseInt throw, which keeps the warning icon;
                // for example "2" selects the dangerous icon and "7" keeps the warning one.
                String levelStr = cursor.getString(cursor.getColumnIndex("_level"));
                int level = Integer.parseInt(levelStr);
                switch (level) {
                    case 1:
                        drawableId = R.drawable.ic_alarm_alert;
                        break;
                    case 2:
                        drawableId = R.drawable.ic_alarm_dangerous;
                        break;
                    case 3:
                        drawableId = R.drawable.ic_alarm_emergency;
                        break;
                }
            } catch (NumberFormatException e) {
                // keep the warning icon
            }

            evh.iconView.setImageResource(drawableId);

            // Date takes milliseconds since the epoch, so a stored 0 formats as the epoch moment
            // in the local time zone.
            long stamp = cursor.getLong(cursor.getColumnIndex("_stamp"));
            Date stampDate = new Date(stamp);
            evh.stampView.setText(dateFormat.format(stampDate));

            stamp = cursor.getLong(cursor.getColumnIndex("_stamp_end"));
            stampDate = new Date(stamp);
            // An end stamp of zero or below shows as blank text instead of a date.
            evh.stampEndView.setText(stamp > 0 ? dateFormat.format(stampDate) : "");

            evh.subtitleView.setText(
                    cursor.getString(cursor.getColumnIndex("_title")));
        }
    }

    protected class EventViewHolder extends RecyclerView.ViewHolder
    {
        public TextView subtitleView;
        public TextView stampView;
        public TextView stampEndView;
        public ImageView iconView;

        public EventViewHolder(View view) {
            super(view);

            subtitleView = (TextView) view.findViewById(R.id.subtitle);
            stampView = (TextView) view.findViewById(R.id.stamp);
            stampEndView = (TextView) view.findViewById(R.id.stamp_end);
            iconView = (ImageView) view.findViewById(R.id.icon);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Reuses the loader built by the base class and only adds a filter, so the cast relies on
        // that loader being a CursorLoader.
        CursorLoader loader = (CursorLoader) super.onCreateLoader(i, bundle);

        String siteId = getSiteId();

        // Without a site id the selection is left as the base class set it, so this method adds no
        // site filter.
        if (siteId != null) {
            Log.d("EventFragment", "event with site " + siteId);
            String selection = "_site=?";
            String[] selectionArgs = {siteId};
            loader.setSelection(selection);
            loader.setSelectionArgs(selectionArgs);
        }

        return loader;
    }
}
