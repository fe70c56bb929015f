/*
 * Hands the picker's last location and address to its callback on click; nothing happens until
 * both a callback and a location are set.
 */
package app.chat.ui;

import android.location.Location;
import android.view.View;

public class LocationClickListener implements View.OnClickListener {

    public final LocationPickerFragment host;

    public LocationClickListener(LocationPickerFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.callback != null && host.lastLocation != null) {
            host.callback.onLocationPicked(host.lastLocation, host.address);
        }
    }

}
