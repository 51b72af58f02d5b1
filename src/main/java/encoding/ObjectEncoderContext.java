/*
 * Receives the named fields of an object being encoded; each add method returns the context, so
 * calls can be chained.
 */
package encoding;

import java.io.IOException;

public interface ObjectEncoderContext {
    ObjectEncoderContext add(String name, Object value) throws EncodingException, IOException;

    ObjectEncoderContext addLong(String name, long value) throws IOException;
    ObjectEncoderContext addInt(String name, int value) throws IOException;
}
