/*
 * Writes a Boolean into a value context through addBoolean. getInstance always returns the one
 * shared instance, which holds no state.
 */
package encoding.impl;

import encoding.ValueEncoder;
import encoding.ValueEncoderContext;

import java.io.IOException;

/**
 * Serializes {@link Boolean} values.
 */
final class BooleanValueEncoder implements ValueEncoder {
    private BooleanValueEncoder() {}

    private static final BooleanValueEncoder instance = new BooleanValueEncoder();

    public static ValueEncoder getInstance() {
        return instance;
    }

    /**
     * v must be a Boolean and ctx a ValueEncoderContext, or the casts throw ClassCastException. A
     * null v throws NullPointerException when it is unboxed.
     */
    public void encode(Object v, Object ctx) throws IOException {
        ((ValueEncoderContext) ctx).addBoolean((Boolean) v);
    }
}
