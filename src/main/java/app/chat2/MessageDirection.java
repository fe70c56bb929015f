package app.chat2;

/**
 * Message Direction
 */
public enum MessageDirection {
	/**
	 * Sent msg
	 */
	sent,

	/**
	 * Received msg
	 */
	received;
}
