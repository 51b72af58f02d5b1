/*
 * Writes a String into a value context through addString. getInstance always returns the one
 * shared instance, which holds no state.
 */
package encoding.impl;

import encoding.ValueEncoder;
import encoding.ValueEncoderContext;

import java.io.IOException;

/**
 * Serializes {@link String} values.
 */
final class StringValueEncoder implements ValueEncoder {
    private StringValueEncoder() {}

    private static final StringValueEncoder instance = new StringValueEncoder();

    public static ValueEncoder getInstance() {
        return instance;
    }

    /**
     * v must be a String or null, and ctx a ValueEncoderContext, or a cast throws
     * ClassCastException. A null v is passed on to addString unchanged.
     */
    public void encode(Object v, Object ctx) throws IOException {
        ((ValueEncoderContext) ctx).addString((String) v);
    }
}
