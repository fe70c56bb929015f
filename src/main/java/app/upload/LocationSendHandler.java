/*
 * Sends a location message built from a Location's latitude and longitude plus optional text,
 * through the shared prepare-then-dispatch path.
 */
package app.upload;

import android.location.Location;
import android.util.Log;

import app.chat.MessagePacket;
import app.core.IMKit;

public class LocationSendHandler extends SendHandler {

  public LocationSendHandler(String conversationId) {
    super(conversationId);
  }

  public void sendLocation(Location location, String text) {
    IMKit.logDebug("SendLocationHandler", "send: " + location);
    // A null location is only logged; no message is created or sent.
    if (location == null) {
      Log.e("SendLocationHandler", "null location");
      return;
    }

    MessagePacket message = newMessage();
    message.setMessageType("location");
    message.setLatitude(location.getLatitude());
    message.setLongitude(location.getLongitude());
    message.setMessage(text);

    dispatchMessage(prepareMessage(message));
  }
}
