/*
 * Implements the JavaAudioDeviceModule record-error callback for the PeerConnectionClient held in
 * a public field; init, start and runtime recording errors each arrive at their own method.
 */
package im.call;

import org.webrtc.audio.JavaAudioDeviceModule;

public class AudioRecordErrorHandler
   implements JavaAudioDeviceModule.AudioRecordErrorCallback {
  public final PeerConnectionClient connection;
  public AudioRecordErrorHandler(PeerConnectionClient peerConnection) {
    connection = peerConnection;
  }

  @Override
  public void onWebRtcAudioRecordInitError(String errorMessage) {
  }

  @Override
  public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
  }

  @Override
  public void onWebRtcAudioRecordError(String errorMessage) {
  }
}
