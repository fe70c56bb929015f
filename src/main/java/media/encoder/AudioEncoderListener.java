/*
 * Callback receiving byte chunks and exceptions reported by an audio encoder.
 */
package media.encoder;

public interface AudioEncoderListener {

    void onData(byte[] bytes);

    void onError(Exception e);
}
