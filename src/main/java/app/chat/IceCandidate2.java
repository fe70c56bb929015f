/*
 * Reads an ICE candidate's SDP mid, m-line index and SDP text from JSON with Gson; fromJson logs
 * any parse error and returns null, so callers must check the result.
 */
package app.chat;

import android.util.Log;

import com.google.gson.Gson;

public class IceCandidate2 {
	private final String type = "candidate";
	private String sdpMid;
	private int sdpMLineIndex;
	private String sdp;


	public static IceCandidate2 fromJson(String serialized) {
		Gson gson = new Gson();
		IceCandidate2 value = null;
		try {
			value = gson.fromJson(serialized, IceCandidate2.class);
		} catch (Exception e) {
			Log.e("RTCIceCandidate","fromJSON",e);
		}
		return value;
	}

    public String getSdpMid() {
		return sdpMid;
	}

	public int getSdpMLineIndex() {
		return sdpMLineIndex;
	}

	public String getSdp() {
		return sdp;
	}
}
