// Plain stand-in for Google Maps (no tiles, no map drawing) so the app's map screen runs without
// Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move as asked for: either a target with an optional zoom, or bounds with padding.
 */
public class CameraUpdate {

    /** Centre to move to; null for a bounds update. */
    public final LatLng target;
    /** Zoom level; NaN when the zoom is left as it is. */
    public final float zoom;
    /** Area to show; null for a target update. */
    public final LatLngBounds bounds;
    /** Padding around the bounds in pixels. */
    public final int padding;

    /**
     * The Maps SDK's CameraUpdate is opaque; these fields are public.
     */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
