/*
 * Fills the body of the dashboard for one site: it loads the site's readings from the dashboard
 * view, except battery and signal, which the header shows, and lists them as cards in a vertical
 * RecyclerView. After each load it picks one reading. It restores the listener's last choice when
 * that key is still among the rows, or else takes the first row, and reports it through
 * onItemSelected. Tapping a card reports that card's key and title the same way. So the listener
 * is called on every non-empty load as well as on taps, and must be set before loading to take
 * part.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SiteFragment extends CursorRecyclerFragment {

    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_vdashs");
    }

    private SelectionListener listener;

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        super.onCursorLoaded(cursor);


        if (cursor != null) {

            String selectedKey = null;
            String selectedName = null;
            boolean found = false;

            // Only the key is checked against the rows; the stored name is reused as the title as
            // it is.
            if (listener != null && listener.hasLastSelection()) {
                selectedKey = listener.getLastKey();
                selectedName = listener.getLastName();
                // check if this item is available
                if (selectedKey != null && cursor.moveToFirst()) {
                    do {
                        String rowKey = cursor.getString(cursor.getColumnIndex("_key"));
                        if (selectedKey.equals(rowKey)) {
                            found = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }

            // For example, a stored key "Temp" with rows "Humidity" and "Pressure" falls back to
            // the first row's key and title. With no listener or no stored choice, found stays
            // false and the first row is used too.
            if (!found) {
                // last selection not available, fall back to the first item
                selectedKey = null;
                selectedName = null;
            }

            if (selectedKey == null && cursor.moveToFirst()) {
                // set the first as selection
                selectedKey = cursor.getString(cursor.getColumnIndex("_key"));
                selectedName = cursor.getString(cursor.getColumnIndex("_title"));
            }
            // An empty cursor leaves both null, so nothing is reported; a first row with a null
            // _title is skipped the same way.
            if (selectedKey != null && selectedName != null) {
                if (listener != null) {
                    listener.onItemSelected(selectedKey, selectedName);
                }
            }

        }
    }

    @Override
    public void putSyncParams(Bundle out) {
        out.putBoolean("sync_now", true);
        // Both the immediate sync and the IO sync take this site's id as their parameter.
        out.putString("sync_now_params", getSiteId());
        // this will also fetch the IO
        out.putBoolean("sync_io", true);
        out.putString("sync_io_params", getSiteId());
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }


    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected CursorRecyclerAdapter createAdapter() {
        return new CardAdapter(getActivity(), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // as default
        CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);
        // set site id and skip battery / signal
        loader.setSelection("_site=? AND _key NOT IN (?,?,?)");
        // Arguments fill the four placeholders in order: site id first, then the three keys left
        // to the header.
        loader.setSelectionArgs(new String[]{getSiteId(), "Battery", "WIFIstrength", "GPRS_strength"});
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_site_item_recycler, container, false);
    }


    protected class CardAdapter extends CursorRecyclerAdapter {


        public CardAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Cursor cursor) {
            LayoutInflater inflater = getLayoutInflater(Bundle.EMPTY);
            final View view = inflater.inflate(R.layout.card_dashboard, parent, false);
            return new CardViewHolder(view);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            CardViewHolder cvh = (CardViewHolder) holder;
            // Key and title are copied into the holder at bind time because the cursor moves on to
            // other rows; the click handler reads these copies.
            cvh.key = cursor.getString(cursor.getColumnIndex("_key"));
            cvh.title = cursor.getString(cursor.getColumnIndex("_title"));
            cvh.titleView.setText(cursor.getString(cursor.getColumnIndex("_title")));
            cvh.valueView.setText(cursor.getString(cursor.getColumnIndex("_value")));
            cvh.unitView.setText(cursor.getString(cursor.getColumnIndex("_unit")));
        }

    }

    /**
     * Holds one card per reading; the whole card is clickable and reports the key and title bound
     * to it last.
     */
    protected class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView valueView;
        public TextView unitView;
        public String key;
        public String title;

        public CardViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            titleView = (TextView) v.findViewById(R.id.title);
            valueView = (TextView) v.findViewById(R.id.value);
            unitView = (TextView) v.findViewById(R.id.unit);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemSelected(key, title);
            }
        }

    }

    /**
     * hasLastSelection is checked before getLastKey and getLastName are read, letting the host
     * supply a remembered choice for onCursorLoaded to verify.
     */
    public interface SelectionListener {
        public void onItemSelected(String key, String title);

        boolean hasLastSelection();

        String getLastKey();

        String getLastName();
    }

}
