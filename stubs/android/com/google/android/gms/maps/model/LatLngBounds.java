// Stand-in for Google Maps' LatLngBounds: the box spanned by some points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {

        private boolean empty = true;
        private double south;
        private double west;
        private double north;
        private double east;

        public Builder include(LatLng point) {
            if (empty) {
                south = point.latitude;
                north = point.latitude;
                west = point.longitude;
                east = point.longitude;
                empty = false;
            } else {
                // Plain min/max here; the real builder may wrap longitude across the antimeridian
                // to keep the box narrower.
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                throw new IllegalStateException("no points included");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
