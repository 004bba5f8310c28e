/*
 * Fragment base that lists loaded rows in a RecyclerView whose layout manager and
 * CursorRecyclerAdapter come from subclasses. Views are looked up in onViewCreated and loading
 * starts in onStart. Each loaded cursor switches between an empty view and the list container
 * before it is handed to the adapter. The floating add button is shown only once a subclass calls
 * setAddButton with an icon and a click handler.
 */
package com.ixrario.aqnet;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorRecyclerFragment extends SiteEntityLoaderFragment {
    private static String TAG = "SiteEntityRecyclerFragment";
    private View emptyView;
    private RecyclerView recyclerView;
    private View container;

    /**
     * Must be called after the view exists, since it reads getView(); if the layout has no add
     * button it does nothing.
     */
    protected void setAddButton(int drawable, View.OnClickListener listener) {
        View fab = getView().findViewById(R.id.add);
        if (fab != null) {
            ((FloatingActionButton) fab).setImageResource(drawable);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(listener);
        }
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // A null or zero-row cursor shows the empty view and hides the list container; one or more
        // rows does the opposite.
        if (cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }
        ((CursorRecyclerAdapter) recyclerView.getAdapter()).changeCursor(cursor);
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected abstract CursorRecyclerAdapter createAdapter();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_site_item_recycler, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Loading starts each time the fragment starts, after onViewCreated has set up the adapter
        // that onCursorLoaded later casts and fills.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty);
        container = view.findViewById(R.id.container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(createLayoutManager());
        // createAdapter must return a CursorRecyclerAdapter, because onCursorLoaded casts the
        // adapter to that type.
        recyclerView.setAdapter(createAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                CursorRecyclerFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }
}
