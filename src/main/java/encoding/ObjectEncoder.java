package encoding;

import java.io.IOException;

/**
 * Encodes objects into a context.
 */
public interface ObjectEncoder {
    /**
     * Encodes the given object into the context.
     */
    void encode(Object v, Object context) throws EncodingException, IOException;
}
