/*
 * Shows a site's photos as a two-column grid read from the _photo content URI, highest _record
 * first. Each card turns its _filename into a URL built by SyncAdapter.buildPhotoUrl and loads it
 * through ImageLoader; tapping a card opens that URL with ACTION_VIEW. A picked image returned to
 * onActivityResult is inserted as a row with _record -1, which the loader's _record>-1 selection
 * keeps out of the grid, and a sync is requested.
 */
package com.ixrario.aqnet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public class PhotoFragment extends CursorRecyclerFragment {

    /**
     * Holds one card; filePath is set on each bind, so a tap opens the photo the card currently
     * shows.
     */
    protected class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public String filePath;
        public ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.imageview);
        }

        @Override
        public void onClick(View view) {

            try {
                // Any exception from getToken, from building the URL or from a missing viewer app
                // ends in a toast with its message instead of a crash.
                ImageLoader.getInstance().getToken();
                String url = SyncAdapter.buildPhotoUrl(PhotoFragment.this.getActivity(), getAqlogId(), filePath);

                Intent photoViewer = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));

                PhotoFragment.this.startActivity(photoViewer);

            } catch (Exception e) {
                Toast.makeText(PhotoFragment.this.getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected class PhotoAdapter extends CursorRecyclerAdapter {

        public PhotoAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Cursor cursor) {
            View itemView = PhotoFragment.this.getLayoutInflater(Bundle.EMPTY).inflate(R.layout.card_photo, parent, false);
            return new PhotoViewHolder(itemView);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            PhotoViewHolder pvh = (PhotoViewHolder) holder;
            pvh.filePath = cursor.getString(cursor.getColumnIndex("_filename"));
            String url = SyncAdapter.buildPhotoUrl(PhotoFragment.this.getActivity(), getAqlogId(), pvh.filePath);

            // only reload when the view shows another image
            if (!url.equals(pvh.imageView.getTag())) {
                // A recycled holder still shows its previous photo, so the placeholder replaces
                // it. The tag records the URL now loading, so a later bind with the same URL
                // starts no second load.
                pvh.imageView.setImageResource(R.drawable.ic_action_refresh);
                pvh.imageView.setTag(url);
                ImageLoader.getInstance().load(url, new ImageLoader.ImageViewCallback(handler, pvh.imageView));
            }
        }
    }

    private static String TAG = "PhotoFragment";
    /**
     * Created with the fragment, so it is tied to the looper of the creating thread; each image
     * callback is given it along with the view.
     */
    private Handler handler = new Handler();

    @Override
    protected Uri getContentUri() {
        return IxrarioProvider.buildContentUri("_photo");
    }

    @Override
    public void putSyncParams(Bundle extras) {
        extras.putBoolean("sync_photo", true);
        extras.putString("sync_photo_params", this.getSiteId());
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(this.getActivity(), 2);
    }

    @Override
    protected CursorRecyclerAdapter createAdapter() {
        return new PhotoAdapter(this.getActivity(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Only this request code is handled; any result other than RESULT_OK, such as a
            // cancelled pick, inserts nothing.
            case 90:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    Uri contentUri = IxrarioProvider.buildContentUri("_photo");
                    ContentValues values = new ContentValues();

                    values.put("_record", -1);
                    values.put("_site", this.getSiteId());
                    // The picked content URI is stored in string form as _filename.
                    values.put("_filename", imageUri.toString());

                    this.getActivity().getContentResolver().insert(contentUri, values);

                    AccountUtil.requestSyncFor(this.getActivity());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);

        loader.setSelection("_site=? AND _record>-1");
        loader.setSelectionArgs(new String[]{this.getSiteId()});
        // Sorted by _record descending, so records 12, 9 and 3 appear in that order across the
        // grid.
        loader.setSortOrder("_record desc");

        return loader;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
