// Stand-in for the crash-reporting SDK that MainActivity starts (a service that cannot be reached from here): it
// reports nothing.
package sdk;

import android.content.Context;

public class AppSdk {
    public static void init(Context context, String appId, boolean debug) {
    }
}
