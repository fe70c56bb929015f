// Stand-in for WebRTC (its native library is not on this machine): only the members the SDK calls. The peer
// connection makes offer, answer and candidate text, so that the project's own signalling runs for real;
// frames go to no renderer.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * Always false here, while WebRTC checks the device's cameras for Camera2 support.
     */
    public static boolean isSupported(Context context) {
        return false;
    }
}
