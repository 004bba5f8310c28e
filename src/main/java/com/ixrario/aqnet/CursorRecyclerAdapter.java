/*
 * Adapts a database Cursor to a RecyclerView. The cursor's row count is the item count, and each
 * row's "_id" column is its stable id. Binding moves the cursor to the row and hands it to the
 * subclass's bindViewHolder. Observers registered on the current cursor call notifyDataSetChanged
 * when its data changes or is invalidated. changeCursor moves those observers from the old cursor
 * to the new one before refreshing the list. A null cursor is accepted throughout and reads as an
 * empty list.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The single cursor the adapter reads from; getItem repositions it, so each holder is bound
     * with this same object at whatever row it was last moved to.
     */
    private Cursor cursor;
    private Context context;
    private DataSetObserver dataSetObserver;
    private ContentObserver contentObserver;


    public CursorRecyclerAdapter(Context c, Cursor cr) {
        init(c, cr);
    }

    private void init(Context c, Cursor cr) {
        this.cursor = cr;
        this.context = c;
        registerObservers(cursor);
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls by their "_id"
        // value instead of by position.
        setHasStableIds(true);
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Cursor cursor);

    /**
     * Returns the shared cursor moved to the given row, or null when there is no cursor; the
     * moveToPosition result is not checked, so an unreachable position still returns the cursor.
     */
    public Object getItem(int position) {
        Cursor cr = null;
        if (cursor != null) {
            cursor.moveToPosition(position);
            cr = cursor;
        }

        return cr;
    }

    /**
     * Observers are created on the first call and then reused, so the same instances can later be
     * unregistered from the cursor they were attached to.
     */
    protected void registerObservers(Cursor cursor) {
        if (contentObserver == null) {
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                }
            };
        }
        if (dataSetObserver == null) {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    notifyDataSetChanged();

                }
            };
        }
        if (cursor != null) {
            cursor.registerContentObserver(contentObserver);
            cursor.registerDataSetObserver(dataSetObserver);
        }
    }

    protected void unregisterObservers(Cursor cursor) {
        if (cursor != null) {
            cursor.unregisterContentObserver(contentObserver);
            cursor.unregisterDataSetObserver(dataSetObserver);
        }
    }

    /**
     * Order matters: observers must leave the old cursor before the field is overwritten, or they
     * would stay attached to it. The old cursor is not closed here.
     */
    public void changeCursor(Cursor cr) {
        unregisterObservers(cursor);
        cursor = cr;
        registerObservers(cursor);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the row cannot be reached.
        long id = 0;
        if (cursor != null && cursor.moveToPosition(position))
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        return id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder(viewHolder, (Cursor) getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view type, not a position, is passed to getItem as if it were one.
        return createViewHolder(viewGroup, (Cursor) getItem(viewType));
    }


}
