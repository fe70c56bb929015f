// Stand-in for Google Maps (the SDK needs Play services and a key, and no registry serves it here): a plain
// view and a map that keeps its camera, with only the members the SDK calls.
package com.google.android.gms.maps;

public final class GoogleMap {
    /**
     * Does nothing here; Google Maps moves the camera.
     */
    public void moveCamera(CameraUpdate update) {
    }
}
