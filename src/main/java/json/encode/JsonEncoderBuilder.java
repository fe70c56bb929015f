/*
 * Builds JSON stream encoders from encoders registered by class, each class held either as an
 * object encoder or as a value encoder but never as both. Registering one kind removes the other
 * kind for that class. The constructor registers value encoders for String, Boolean and Date, and
 * the default encoder throws EncodingException. Each encode call creates a new JsonWriterContext
 * from the live maps, default encoder and indent flag, writes one value and finishes it.
 */
package json.encode;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoders.Encoder;
import encoders.EncoderContext;
import encoders.EncodingException;
import encoders.ObjectWriter;
import encoders.StreamEncoder;
import encoders.ValueEncoder;
import config.ConfigModule;
import config.Configurator;

/**
 * Configurator for encoding objects to JSON character stream.
 */
public final class JsonEncoderBuilder implements Configurator<JsonEncoderBuilder> {

    /**
     * Builds its message from the canonical class name, which is null for anonymous and local
     * classes.
     */
    private static final Encoder<Object> unsupportedEncoder = (self, context) -> throwUnsupported(self, context);

    private static void throwUnsupported(Object self, EncoderContext context) {
        throw new EncodingException("Couldn't find encoder for type " + self.getClass().getCanonicalName());
    }

    /**
     * String values go straight to writeString.
     */
    private static final ValueEncoder<String> stringEncoder = (self, encoder) -> encodeString(self, encoder);

    private static void encodeString(String self, ObjectWriter encoder) throws IOException {
        encoder.writeString(self);
    }


    /**
     * Boolean values go to writeBoolean, so a null Boolean unboxes and fails there.
     */
    private static final ValueEncoder<Boolean> booleanEncoder = (self, encoder) -> encodeBoolean(self, encoder);

    private static void encodeBoolean(Boolean self, ObjectWriter encoder) throws IOException {
        encoder.writeBoolean(self);
    }


    private static final DateEncoder dateEncoder = new DateEncoder();


    /**
     * False unless setIndentOutput changes it; the stream encoder reads it on each encode call, so
     * a change made after toStreamEncoder still takes effect.
     */
    private boolean indentOutput;

    /**
     * Object encoders registered per type.
     */
    private final Map<Class<?>, Encoder<?>> encoders = new HashMap<>();

    /**
     * Value encoders registered per type.
     */
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

    /**
     * Encoder that is used when no more specific one is found.
     * Default value is {@link JsonEncoderBuilder#unsupportedEncoder}, that throws {@link EncodingException}.
     */
    private Encoder<Object> defaultEncoder = unsupportedEncoder;

    public JsonEncoderBuilder() {
        this.indentOutput = false;
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);

        // A Date at 0 ms encodes as 1970-01-01T00:00:00.000Z, in UTC whatever the JVM's zone.
        registerValueEncoder(Date.class, dateEncoder);
    }

    /**
     * @return `Stream Encoder` instance, configured with the current registered `encoders`.
     */
    public StreamEncoder toStreamEncoder() {
        return new StreamEncoder() {
            @Override
            public void encode(Object obj, Writer writer) throws IOException {
                // The context gets the builder's own maps and flag at call time, so encoders
                // registered after toStreamEncoder are passed on too.
                JsonWriterContext encoderContext = new JsonWriterContext(writer, encoders, valueEncoders, defaultEncoder, indentOutput);
                encoderContext.encodeValue(obj, false);
                // finish runs only after the single top-level value has been written; an exception
                // from encodeValue skips it.
                encoderContext.finish();
            }
        };
    }

    /**
     * Hands this builder to the module, which may register encoders or set indentation, and
     * returns it for chaining.
     */
    public JsonEncoderBuilder configure(ConfigModule configModule) {
        configModule.configure(this);
        return this;
    }

    public JsonEncoderBuilder setIndentOutput(boolean indentOutput) {
        this.indentOutput = indentOutput;
        return this;
    }

    /**
     * Registers custom encoder for `type` type, replacing any value encoder registered for it.
     */
    @Override
    public <T> JsonEncoderBuilder registerEncoder(Class<T> type, Encoder<? super T> factory) {
        encoders.put(type, factory);
        // Removing the value entry enforces one kind per class: registerEncoder(Date.class, e)
        // drops the built-in date value encoder.
        valueEncoders.remove(type);

        return this;
    }

    public <T> JsonEncoderBuilder registerValueEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
        valueEncoders.put(type, encoder);
        // The reverse of registerEncoder: an object encoder for the same class is dropped.
        encoders.remove(type);

        return this;
    }


    private static final class DateEncoder implements ValueEncoder<Date> {

        /**
         * The 'Z' is a literal, so the text is only right because the zone is set to UTC below.
         */
        private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // Runs once when the class loads, before any encode call can use the format.
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date obj, ObjectWriter objectWriter) throws IOException {
            // The one format is shared by every thread that encodes, so it is used under its lock.
            String text;
            synchronized (isoFormat) {
                text = isoFormat.format(obj);
            }
            objectWriter.writeString(text);
        }
    }
}
