// Stand-in for the Maps API's CameraUpdateFactory: bounds become their centre at the widest zoom that fits them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Degrees are spanned linearly here, unlike the Maps API's Mercator fit, which also
        // handles bounds crossing the antimeridian.
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        int pixels = Math.max(1, Math.min(width, height) - 2 * padding);
        float zoom = span <= 0 ? 21f : (float) Math.min(21.0, Math.log(360.0 * pixels / (256.0 * span)) / Math.log(2));
        return new CameraUpdate(bounds.getCenter(), zoom);
    }
}
