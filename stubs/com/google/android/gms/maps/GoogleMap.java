package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap: draws nothing, keeps the markers added and where
 * the camera was last moved.
 */
public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = null;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    /**
     * The camera lands at once.
     */
    public final void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /**
     * Where the camera is; null until it is first moved.
     */
    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Stand-in only (the real map has no such getter): the markers added, in order.
     */
    public final List<Marker> getMarkers() {
        return markers;
    }
}
