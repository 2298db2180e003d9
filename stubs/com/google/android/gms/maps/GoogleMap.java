// Stand-in for the Maps API's GoogleMap (the renderer is not rebuilt): it keeps the camera, the markers and
// the click listener that it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener clickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once here; the real map animates the move.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Not in the Maps API: returns a copy of the added markers.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** A tap at (x, y) pixels from the view's centre, turned into a position around the camera target. */
    void tap(float dx, float dy) {
        if (clickListener == null || !uiSettings.isScrollGesturesEnabled()) {
            return;
        }
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, zoom));
        clickListener.onMapClick(new LatLng(target.latitude - dy * degreesPerPixel, target.longitude + dx * degreesPerPixel));
    }
}
