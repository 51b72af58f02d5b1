package encoding;

import java.io.IOException;

/**
 * Encodes single values into a context.
 */
public interface ValueEncoder {
    /**
     * The context is an untyped Object; the encoders here cast it to ValueEncoderContext.
     */
    void encode(Object v, Object context) throws IOException;
}
