/*
 * Streams values to a Writer as JSON by looking up an encoder for each value's class, trying value
 * encoders before object encoders. An object encoder's output is wrapped in braces, and it emits
 * its members through add, addInt or addLong. The shared firstMember flag decides where commas go,
 * and writeValue saves and restores it around each nested object.
 */
package encoding.impl;

import encoding.EncodingException;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;
import encoding.ValueEncoder;
import encoding.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes values as JSON through the registered encoders: a value encoder writes a single value,
 * an object encoder fills one JSON object through add.
 */
final class JsonWriter implements ValueEncoderContext, ObjectEncoderContext {
    private final Writer out;
    private final Map objectEncoders;
    private final Map valueEncoders;
    private boolean firstMember = true;

    JsonWriter(Writer out, Map objectEncoders, Map valueEncoders) {
        this.out = out;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
    }

    void writeValue(Object v) throws EncodingException, IOException {
        if (v == null) {
            out.write("null");
            return;
        }
        // Lookup uses the exact runtime class, so a subclass does not match an encoder registered
        // for its parent.
        ValueEncoder valueEncoder = (ValueEncoder) valueEncoders.get(v.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(v, this);
            return;
        }
        ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(v.getClass());
        if (objectEncoder == null) {
            throw new EncodingException("No encoder for " + v.getClass().getName());
        }
        // For example, when writing {"a":1,"b":{"c":2}} the flag is false after "a". The nested
        // object resets it to true so "c" gets no comma, then restores false for any later outer
        // member.
        boolean outerFirst = firstMember;
        firstMember = true;
        out.write('{');
        objectEncoder.encode(v, this);
        out.write('}');
        firstMember = outerFirst;
    }

    void flush() throws IOException {
        out.flush();
    }

    private void writeName(String name) throws IOException {
        if (!firstMember) {
            out.write(',');
        }
        firstMember = false;
        addString(name);
        out.write(':');
    }

    public ObjectEncoderContext add(String name, Object value) throws EncodingException, IOException {
        writeName(name);
        writeValue(value);
        return this;
    }

    public ObjectEncoderContext addLong(String name, long value) throws IOException {
        writeName(name);
        out.write(Long.toString(value));
        return this;
    }

    public ObjectEncoderContext addInt(String name, int value) throws IOException {
        writeName(name);
        out.write(Integer.toString(value));
        return this;
    }

    public ValueEncoderContext addBoolean(boolean b) throws IOException {
        out.write(b ? "true" : "false");
        return this;
    }

    public ValueEncoderContext addString(String value) throws IOException {
        out.write('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.write('\\');
                out.write(c);
            } else if (c < 0x20) {
                out.write(String.format("\\u%04x", (int) c));
            } else {
                out.write(c);
            }
        }
        out.write('"');
        return this;
    }
}
