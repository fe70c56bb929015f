/*
 * Relays WebRTC signaling socket events to one weakly held ChatEventListener, and wraps the REST
 * calls for ICE servers and call sessions. Each REST method builds an IceServerApi for IMKit's
 * current URL and queues its call with the caller's callback. joinCall chains two of these calls:
 * the ICE servers are fetched and handed back first, then the session is connected.
 */
package app.core;

import retrofit2.Call;

import android.util.Log;

import app.chat.CallInfo;
import app.chat.IceCandidate2;
import app.chat.SessionDescription2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class RtcSignalingClient {

    /**
     * A weak reference, so this client does not keep the listener alive; the caller must hold it
     * elsewhere, or events stop once it is collected.
     */
    public WeakReference<ChatEventListener> rtcListener;

    /**
     * Listening WebRTC signaling events.
     *
     * The handled message types are offer, answer, candidate, ready,
     * disconnected and end.
     */
    public Emitter.Listener mOnRtcEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (args == null || args.length < 1) {
                    Log.e("IMKitRTC", "[socket] mOnRtcEvent No data received");
                    return;
                }

                // A null result passes the cast and is caught by the check below. Data of any
                // other type makes the cast throw, and the catch logs it.
                JSONObject data = (JSONObject) IMKit.getInstance().socketManager.convertSocketData(args[0]);

                if (!(data instanceof JSONObject)) {
                    Log.e("IMKitRTC", "[socket] mOnRtcEvent Unexpected data received");
                    return;
                }

                IMKit.logDebug("IMKitRTC", "[socket] mOnRtcEvent:" + data.toString());

                // Do not handle any events if the listener WeakReference was cleared
                if (rtcListener == null) {
                    return;
                }
                ChatEventListener listener = rtcListener.get();
                if (listener == null) {
                    return;
                }

                // A missing type throws JSONException, which is logged below. Matching ignores
                // case, so OFFER counts as offer, and unknown types are dropped silently.
                String type = data.getString("type");
                if (type.equalsIgnoreCase("offer")) {
                    // The whole payload is turned back into text and parsed into the typed object.
                    listener.onOffer(SessionDescription2.fromJson(data.toString()));
                } else if (type.equalsIgnoreCase("answer")) {
                    listener.onAnswer(SessionDescription2.fromJson(data.toString()));
                } else if (type.equalsIgnoreCase("candidate")) {
                    listener.onCandidate(IceCandidate2.fromJson(data.toString()));
                } else if (type.equalsIgnoreCase("ready")) {
                    // For ready, disconnected and end, only the from field is passed on, as the
                    // peer's user id.
                    listener.onReady(data.getString("from"));
                } else if (type.equalsIgnoreCase("disconnected")) {
                    listener.onDisconnected(data.getString("from"));
                } else if (type.equalsIgnoreCase("end")) {
                    listener.onEnd(data.getString("from"));
                }
            } catch (Exception e) {
                Log.e("IMKitRTC", "[socket] mOnRtcEvent", e);
            }
        }
    };

    /**
     * Hands the ICE servers to the callback, which makes the peer connection, then joins the call
     * (its session marked connected), so the others' offer finds the peer connection.
     */
    public void joinCall(String channel,
                          RestCallback<JSONObject> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        fetchIceServers(new RestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject servers) {
                callback.onSuccess(servers);
                // The CallInfo from connecting is not passed to the caller, and the caller's
                // callback never learns the outcome of this second request.
                api.connectSession(channel).enqueue(new RestCallback<CallInfo>() {
                    @Override
                    public void onSuccess(CallInfo info) {
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<JSONObject>> call, Throwable t) {
                // Only failures of the ICE server fetch reach the caller.
                callback.onFailure(call, t);
            }
        });
    }

    public void createSession(String roomId,
                           RestCallback<CallInfo> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        Map<String, Object> data = new HashMap<>();
        // The room id is sent under the key room.
        data.put("room", roomId);
        api.createSession(data).enqueue(callback);
    }

    public void leaveSession(String roomId,
                          RestCallback<CallInfo> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        api.disconnectSession(roomId).enqueue(callback);
    }

    public void endSession(String roomId,
                          RestCallback<CallInfo> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        api.endSession(roomId).enqueue(callback);
    }

    public void fetchIceServers(RestCallback<JSONObject> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        // The wrapper's onSuccess is empty, so results reach the caller's callback only through
        // setNext.
        api.getIceServers().enqueue(new RestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
            }
        }.setNext(callback));
    }

    public void getCallInfo(String channel,
                           RestCallback<CallInfo> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        api.getSession(channel).enqueue(callback);
    }

    public void removeEventListener(ChatEventListener listener) {
        // Clears only when the stored listener is this same instance; a different listener stays
        // registered.
        if (rtcListener != null && rtcListener.get() == listener) {
            rtcListener.clear();
        }
    }

    public void addEventListener(ChatEventListener listener) {
        // Passing null clears the old reference and then stores a reference to null, which stops
        // delivery. A non-null listener replaces the previous one.
        if (listener == null && rtcListener != null) {
            rtcListener.clear();
        }
        rtcListener = new WeakReference<>(listener);
    }

    public void sendHeartbeat(String channel, RestCallback<CallInfo> callback) {
        IceServerApi api = ServiceGenerator.createService(IceServerApi.class,
                IMKit.getInstance().getUrl());

        api.sendHeartbeat(channel).enqueue(callback);
    }
}
