// Stand-in for Google Maps (the SDK needs Play services and a key, and no registry serves it here): a plain
// view and a map that keeps its camera, with only the members the SDK calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
