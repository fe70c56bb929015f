// Stand-in for Play services (not on this machine): the client connects at once, and the last location is
// the platform LocationManager's last fix; only the members the SDK calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
