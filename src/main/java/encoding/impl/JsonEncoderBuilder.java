package encoding.impl;

import encoding.Encoder;
import encoding.EncodingException;
import encoding.ObjectEncoder;
import encoding.ValueEncoder;
import encoding.ValueEncoderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The builder is used to create an encoder instance.  The builder
 * will be already loaded with the default value encoders for strings,
 * booleans and dates. Further encoders can be added via the
 * register... methods.
 */
public final class JsonEncoderBuilder {
    /**
     * Shared by every builder; the date encoder guards its single formatter with a lock.
     */
    private static final ValueEncoder stringEncoder = StringValueEncoder.getInstance();
    private static final ValueEncoder booleanEncoder = BooleanValueEncoder.getInstance();
    private static final DateValueEncoder dateEncoder = new DateValueEncoder();

    /**
     * Raw maps keyed by Class; build() passes these map references to each JsonWriter.
     */
    private final Map objectEncoders;
    private final Map valueEncoders;

    public JsonEncoderBuilder() {
        objectEncoders = new HashMap();
        valueEncoders = new HashMap();

        // The defaults are registered here, so registering another encoder for String, Boolean or
        // Date throws IllegalArgumentException.
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    /**
     * Creates a new instance of encoder from the current builder.
     */
    public Encoder build() {
        return new Encoder() {

            public String encodeToString(Object v) throws EncodingException {
                StringWriter w = new StringWriter();
                try {
                    // An EncodingException still propagates; only IOException is swallowed.
                    encode(v, w);
                } catch (IOException ioe) {
                    // should never happen when encoding to string
                }
                return w.toString();
            }

            public void encode(Object v, Writer out) throws EncodingException, IOException {
                JsonWriter ctx = new JsonWriter(out, objectEncoders, valueEncoders);
                ctx.writeValue(v);

                // Flushed before returning, so the output has reached the writer when encode ends.
                ctx.flush();
            }
        };
    }

    /**
     * Add new object encoder to builder.
     */
    public JsonEncoderBuilder registerObjectEncoder(Class type, ObjectEncoder encoder) {
        // A second registration for the same class throws instead of replacing the first.
        if(objectEncoders.containsKey(type)) {
            throw new IllegalArgumentException("Encoder already registered for "+type.getName());
        } else {
            objectEncoders.put(type, encoder);
            return this;
        }
    }

    /**
     * Add new value encoder to builder.
     */
    public JsonEncoderBuilder registerValueEncoder(Class type, ValueEncoder encoder) {
        if(valueEncoders.containsKey(type)) {
            throw new IllegalArgumentException("Encoder already registered for "+type.getName());
        } else {
            valueEncoders.put(type, encoder);
            return this;
        }
    }


    private static final class DateValueEncoder implements ValueEncoder {

        private static final DateFormat formatter;
        private DateValueEncoder() {
        }
        static {
            // UTC with milliseconds and a literal Z, e.g. 1.5 s after the epoch gives
            // "1970-01-01T00:00:01.500Z". The US locale keeps the digits ASCII.
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public void encode(Object v, Object ctx) throws IOException {
            encodeDate((Date) v, (ValueEncoderContext) ctx);
        }

        public void encodeDate(Date d, ValueEncoderContext ctx) throws IOException {
            // the formatter is shared and a DateFormat is not thread-safe
            synchronized (formatter) {
                ctx.addString(formatter.format(d));
            }
        }
    }
}
