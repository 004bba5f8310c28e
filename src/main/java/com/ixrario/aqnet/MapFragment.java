/*
 * Draws one map marker per station from a JSON array and keeps per-station lookups for the marker,
 * the aqlog id and the model, all keyed by the station key. It overrides clearItems, displayItems,
 * moveCamera and showMultipleSites, and each of these goes through getMapAsync so the work waits
 * until the map is ready. Tapping a marker's info window finds its key by scanning the marker map
 * and opens SiteActivity with that station's ids. The MapView is created in onViewCreated and gets
 * the fragment's lifecycle calls forwarded to it.
 */
package com.ixrario.aqnet;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import lib.json.JsonArray;
import lib.json.JsonObject;

public class MapFragment extends CursorStationsFragment {

    /**
     * Holds the marker drawn for each station key; findSiteKey and computeBounds read it, and
     * clearItems empties it.
     */
    private Map<String, Marker> markers = new HashMap<>();

    private Map<String, String> aqlogIds = new HashMap<>();
    private Map<String, String> models = new HashMap<>();

    /**
     * Expects "lat,lng" in degrees, so "31.2,121.5" gives LatLng(31.2, 121.5); a null input, a
     * missing part or a non-number is caught and gives null.
     */
    protected LatLng parseLatLng(String latlng) {
        try {
            String[] parts = latlng.split(",");
            return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        } catch (Exception ex) {
            Log.e("GoogleMapFragment", "Location string format error " + latlng);
            return null;
        }
    }

    private MapView mapView;

    /**
     * A linear search by marker equality whose cost grows with the marker count; it returns null
     * for a marker that is not in the map.
     */
    protected String findSiteKey(Marker marker) {
        for (Map.Entry<String, Marker> entry : markers.entrySet()) {
            if (entry.getValue().equals(marker))
                return entry.getKey();
        }

        return null;
    }

    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            String siteKey = findSiteKey(marker);
            if (siteKey != null) {
                Intent intent = new Intent(getActivity(), SiteActivity.class);
                intent.putExtra("_siteid", siteKey);

                // Either lookup gives null for a key that was never stored, and the extra is then
                // null.
                String aqlogid = aqlogIds.get(siteKey);
                String model = models.get(siteKey);
                intent.putExtra("_aqlogid", aqlogid);
                intent.putExtra("_model", model);

                startActivity(intent);
                // Stores the opened station in the base class field after the activity is started.
                selectedSiteId = siteKey;
            }
        }
    };

    @Override
    protected void clearItems() {
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // Clears the drawn markers and all three lookups in the same callback, so no key
                // outlives its marker.
                map.clear(); // remove markers
                markers.clear();
                aqlogIds.clear();
                models.clear();
            }
        });
    }

    @Override
    protected void displayItems(final JsonArray jsa) {

        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // One try wraps the whole loop, so an exception on any entry skips every entry
                // after it, while markers already added stay.
                try {
                    map.setOnInfoWindowClickListener(infoWindowClickListener);
                    for (int i = 0; i < jsa.length(); ++i) {
                        JsonObject jso = jsa.getJsonObject(i);

                        String key = jso.getString("key");
                        String aqlogid = jso.getString("aqlogid");
                        String model = jso.getString("model");

                        String name = jso.getString("name");
                        // A missing or empty name falls back to the station key as the marker
                        // title.
                        if (name == null || name.isEmpty())
                            name = key;

                        LatLng position = parseLatLng(jso.getString("pos"));
                        // The icon field holds a drawable resource id that is used directly for
                        // the marker bitmap.
                        int iconResId = jso.getInt("icon");
                        // A repeated key replaces the map entry but the earlier marker stays drawn
                        // until clearItems.
                        markers.put(key, map.addMarker(
                                new MarkerOptions()
                                .position(position)
                                .title(name) //标题
                                .snippet(key) //内容
                                .icon(BitmapDescriptorFactory.fromResource(iconResId)))); //标记自定义图标
                        
                        aqlogIds.put(key, aqlogid);
                        models.put(key, model);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void moveCamera(final Location location, final float zoom) {
        Log.d("GoogleMapFragment", "centerAt " + location);
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // A zoom of zero or below only recenters and keeps the current zoom level, while a
                // zoom of 12 recenters and zooms to level 12.
                map.moveCamera(zoom > 0
                        ? CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom)
                        : CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        });
    }

    /**
     * Builds the smallest box that holds every marker position.
     */
    protected LatLngBounds computeBounds() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Marker marker : markers.values()) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bound = builder.build();
        Log.d("GoogleMapFragment", "mark bound = " + bound);
        return bound;
    }

    @Override
    protected void showMultipleSites() {
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // Skipped while the map view is not shown, since fitting bounds with padding needs
                // the view's size.
                if (mapView.isShown()) {
                    // 90 dp becomes pixels by screen density, giving 180 px at density 2.0, to
                    // keep markers clear of the edges.
                    float paddingDP = 90;
                    float padding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, paddingDP,
                            getResources().getDisplayMetrics());

                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBounds(),
                            (int) padding));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment add entries to the options menu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_map_view, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its owner's lifecycle calls forwarded, starting with onCreate here; the
        // overrides below pass on destroy, low memory, pause, resume and state saving.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // Pauses the map before the fragment, the reverse of the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
