/*
 * Holds call details that Gson reads from JSON, mapping the _id key to callId; only the topic can
 * be changed afterwards, and toString writes the whole object back out as JSON.
 */
package app.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class CallInfo {

	@SerializedName("_id")
	private String callId;

	@SerializedName("initiator")
	private String initiator;

	private String topic;

	private Long timestamp;


	public Long getTimestamp() {
		return timestamp;
	}

	public String getCallId() {
		return callId;
	}

	public String getInitiator() {
		return initiator;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String toString() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
