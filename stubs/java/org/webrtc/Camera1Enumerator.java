// Stand-in for WebRTC (its native library is not on this machine): only the members the SDK calls. The peer
// connection makes offer, answer and candidate text, so that the project's own signalling runs for real;
// frames go to no renderer.
package org.webrtc;

/** Two cameras, front and back, that capture nothing. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"front", "back"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is never called and every method does nothing, while WebRTC's
        // capturer reports camera events and switchCamera moves to the next camera.
        return new CameraVideoCapturer() {
            @Override
            public void switchCamera(Object switchHandler) {
            }

            @Override
            public void changeCaptureFormat(int width, int height, int framerate) {
            }

            @Override
            public void dispose() {
            }
        };
    }
}
