// Stand-in for Play services (not on this machine): the client connects at once, and the last location is
// the platform LocationManager's last fix; only the members the SDK calls.
package com.google.android.gms.common;

public final class ConnectionResult {
}
