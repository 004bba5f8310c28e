/*
 * Lists the maintenance rows of one site, newest first, as cards in a vertical RecyclerView, and
 * adds a button that opens MaintenanceDialogFragment to create a row. It fills in the hooks of
 * CursorRecyclerFragment: the content URI, the adapter, the layout manager, extra sync parameters
 * and the filter and order of the cursor loader.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MaintenanceFragment extends CursorRecyclerFragment {

    private static String TAG = "MaintenanceFragment";
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    @Override
    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_maintenance");
    }

    @Override
    public void putSyncParams(Bundle extras) {
        extras.putBoolean("sync_maintenance", true);
        extras.putString("sync_maintenance_params", getSiteId());
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected CursorRecyclerAdapter createAdapter() {
        return new MaintenanceAdapter(getActivity(), null);
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);
        loader.setSelection("_site=?");
        loader.setSelectionArgs(new String[] {
            getSiteId()
        });
        loader.setSortOrder("_stamp desc");
        return loader;
    };

    protected class MaintenanceAdapter extends CursorRecyclerAdapter {

        public MaintenanceAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Cursor cursor) {
            // Inflated without attaching, because RecyclerView adds the item view itself.
            View itemView = getLayoutInflater(Bundle.EMPTY).inflate(R.layout.card_maintenance, parent, false);
            return new MaintenanceViewHolder(itemView);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            MaintenanceViewHolder viewHolder = (MaintenanceViewHolder) holder;
            viewHolder.titleView.setText(cursor.getString(cursor.getColumnIndex("_msg")));
            viewHolder.noteView.setText(cursor.getString(cursor.getColumnIndex("_note")));
            viewHolder.operatorView.setText(cursor.getString(cursor.getColumnIndex("_op")));

            // _stamp holds epoch milliseconds, the form in which the dialog stores it.
            Date stamp = new Date(cursor.getLong(cursor.getColumnIndex("_stamp")));
            viewHolder.stampView.setText(dateFormat.format(stamp));

            // A negative _record, such as the -1 the dialog writes for a new row, shows the wait
            // indicator; zero or more hides it.
            int record = cursor.getInt(cursor.getColumnIndex("_record"));
            boolean isWaiting = record < 0;
            viewHolder.waitView.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
        }

    };

    /**
     * Looks up the card's views once per holder, so binding does not search the layout each time.
     */
    protected class MaintenanceViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView noteView;
        public TextView operatorView;
        public TextView stampView;
        public View waitView;

        public MaintenanceViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            noteView = (TextView) itemView.findViewById(R.id.note);
            operatorView = (TextView) itemView.findViewById(R.id.operator);
            stampView = (TextView) itemView.findViewById(R.id.stamp);
            waitView = itemView.findViewById(R.id.wait);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAddButton(R.drawable.ic_action_maintenance, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaintenanceDialogFragment dialog = new MaintenanceDialogFragment();
                // Passes this fragment's own arguments on, so the dialog finds "_siteid" there
                // when the fragment has one.
                dialog.setArguments(getArguments());
                dialog.show(getFragmentManager(), "mainten");
            }
        });
    }

}
