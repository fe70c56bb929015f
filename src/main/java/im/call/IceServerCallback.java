/*
 * Handles the joinCall reply: it gathers STUN and TURN entries into one ICE server list, creates
 * the peer connection with the session's sinks and an optional capturer, marks the session started
 * and requests the call info that SignalCallback stores. Exceptions while doing so, and a failed
 * request, are logged and shown as a toast.
 */
package im.call;

import android.util.Log;
import android.widget.Toast;

import app.core.IMKit;

import app.core.RestCallback;

import retrofit2.Call;

import java.util.ArrayList;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;

public class IceServerCallback extends RestCallback {
  private static final String TAG = "IMKitRTCSessionManager";
  public final RtcSessionManager session;
  public IceServerCallback(RtcSessionManager session) {
    this.session = session;
  }
  @Override
  public void onSuccess(Object data) {
    JSONObject json = (JSONObject) data;
    try {
      ArrayList<PeerConnection.IceServer> iceServers
          = new ArrayList<>();

      // Either key may be absent; STUN entries precede TURN entries, and with neither key the list
      // is empty.
      if(json.has("stunservers"))
        iceServers.addAll(
                RtcSessionManager.parseIceServers(
                session, json.getJSONArray("stunservers")));
      if(json.has("turnservers"))
        iceServers.addAll(
                RtcSessionManager.parseIceServers(
                session, json.getJSONArray("turnservers")));

      RtcSessionManager.SessionListener listener
         = session.getListener();

      VideoCapturer capturer = null;
      // A capturer is requested only for video calls with a registered listener; otherwise null is
      // passed.
      if(session.sessionConfig.videoCallEnabled &&
      (listener != null))
        capturer = listener.createCapturer();
      session.peerSession.createPeerConnection(
              session.remoteVideoSink,
              session.videoSinks, capturer, iceServers);
      // Set only after createPeerConnection returns, so an exception there leaves started false.
      session.started = true;
      IMKit.getInstance().rtcSignalingClient.getCallInfo(
            session.sessionId,
            new SignalCallback(session));
    } catch(Exception ex) {
      Log.e(TAG, "error parse ice servers", ex);
      String message = ex.getMessage();
      IMKit.logError(TAG, message);
      Toast.makeText(session.context, message, Toast.LENGTH_SHORT).show();
    }
  }
  @Override
  public void onFailure(
      Call error, Throwable exception) {
    Log.e(TAG, "getIceServers", exception);
    String message = exception.getMessage();
    IMKit.logError(TAG, message);
    Toast.makeText(session.context, message, Toast.LENGTH_SHORT).show();
  }
}
