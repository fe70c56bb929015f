/*
 * Reads a session description's type and SDP text from JSON with Gson; fromJson logs parse errors
 * and returns null instead of throwing.
 */
package app.chat;

import android.util.Log;

import com.google.gson.Gson;

public class SessionDescription2 {
	private String type;
	private String sdp;

	public static SessionDescription2 fromJson(String serialized) {
		Gson gson = new Gson();
		SessionDescription2 value = null;
		try {
			value = gson.fromJson(serialized, SessionDescription2.class);
		} catch (Exception e) {
			Log.e("RTCSessionDescription","fromJSON",e);
		}
		return value;
	}

	public String getType() {
		return type;
	}

	public String getSdp() {
		return sdp;
	}
}
