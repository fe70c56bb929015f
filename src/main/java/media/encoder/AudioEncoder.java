/*
 * Contract for an audio encoder that is started, fed raw byte chunks, and then stopped.
 */
package media.encoder;

import android.system.ErrnoException;

import java.io.IOException;

public interface AudioEncoder {

    void start();

    void stop();

    void write(byte[] bytes) throws ErrnoException, IOException;
}
