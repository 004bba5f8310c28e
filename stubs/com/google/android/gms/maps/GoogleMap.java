// Plain stand-in for Google Maps (no tiles, no map drawing) so the app's map screen runs without
// Play services.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows each marker as a row with its icon and title in the given container; tapping a row
 * reports that marker to the info window listener. Camera moves are only remembered.
 */
public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup markerList;
    private OnInfoWindowClickListener infoWindowClickListener;
    private CameraUpdate cameraUpdate;

    GoogleMap(ViewGroup markerList) {
        this.markerList = markerList;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition());
        TextView row = new TextView(markerList.getContext());
        row.setText(options.getTitle());
        // No icon means no image; the SDK draws a default marker.
        if (options.getIcon() != null)
            row.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().getResourceId(), 0, 0, 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the marker still applies.
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        markerList.addView(row);
        return marker;
    }

    public void clear() {
        markerList.removeAllViews();
    }

    /**
     * Only stored; the SDK would move the camera.
     */
    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    /**
     * Returns the last update passed to moveCamera, or null before the first move.
     */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
