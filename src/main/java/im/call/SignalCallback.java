/*
 * Stores the CallInfo returned by getCallInfo on the session, then starts the session's heartbeat.
 */
package im.call;

import app.chat.CallInfo;

import app.core.RestCallback;

public class SignalCallback extends RestCallback {
  public final RtcSessionManager session;
  public SignalCallback(RtcSessionManager session) {
    this.session = session;
  }
  @Override
  public void onSuccess(Object data) {
    CallInfo info = (CallInfo) data;
    session.setSession(info);
    session.startHeartbeat();
  }
}
