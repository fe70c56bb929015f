package app.chat.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Keeps the map once it is ready and moves its camera to the last known location.
 */
public class MapReadyListener implements OnMapReadyCallback {

    public final LocationPickerFragment host;

    public MapReadyListener(LocationPickerFragment host) {
        this.host = host;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        host.map = map;
        host.moveCamera(host.lastLocation);
    }

}
