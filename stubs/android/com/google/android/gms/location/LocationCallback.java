// Stand-in for the fused location LocationCallback: callers override onLocationResult.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
