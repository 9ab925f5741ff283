// Stand-in for Google Maps' UiSettings: remembers the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // Only stored; unlike the real map, no zoom buttons ever appear.
        zoomControlsEnabled = enabled;
    }
}
