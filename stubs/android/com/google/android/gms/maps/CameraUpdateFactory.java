// Stand-in for Google Maps' CameraUpdateFactory: builds CameraUpdates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    // The padding only matters for on-screen fitting, which this stand-in does not do.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Zoom stays; Maps zooms to fit.
        return new CameraUpdate(bounds.getCenter(), null);
    }
}
