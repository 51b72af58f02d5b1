/*
 * Turns an object into encoded text, either returned as a string or written to a given writer.
 */
package encoding;

import java.io.IOException;
import java.io.Writer;

public interface Encoder {
    String encodeToString(Object v) throws EncodingException;

    void encode(Object v, Writer out) throws EncodingException, IOException;
}
