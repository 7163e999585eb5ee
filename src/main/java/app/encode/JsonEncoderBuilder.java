/*
 * Collects per-class encoders for a JSON serializer and builds Serializer objects that pass them
 * to JsonWriter. Each class maps to either an object encoder or a scalar value writer, and
 * registering one kind removes the class from the other map. String, Boolean and Date writers are
 * registered on construction, and a class without an entry falls to a default encoder that throws.
 * The builder methods return this, so configuration calls can be chained before createSerializer.
 */
package app.encode;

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

import encoderconfig.EncoderRegistry;
import encoderconfig.RegistryConfigurator;

import encoding.ScalarEncoder;
import encoding.ScalarEncoderContext;
import encoding.Serializer;
import encoding.TypeEncoder;

public final class JsonEncoderBuilder implements EncoderRegistry<JsonEncoderBuilder> {
    private static final TypeEncoder<Object> unsupportedEncoder = UnsupportedTypeEncoder.getInstance();
    private static final ScalarEncoder<String> stringEncoder = StringEncoder.getInstance();
    private static final ScalarEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
    private static final DateEncoder dateEncoder = new DateEncoder();
    private final Map<Class<?>, TypeEncoder<?>> objectEncoders = new HashMap();
    private final Map<Class<?>, ScalarEncoder<?>> valueWriters = new HashMap();
    /**
     * Starts as the throwing UnsupportedTypeEncoder, and no method shown here changes it.
     */
    private TypeEncoder<Object> defaultEncoder = unsupportedEncoder;
    private boolean indent = false;

    public JsonEncoderBuilder() {
        registerWriter(String.class, stringEncoder);
        registerWriter(Boolean.class, booleanEncoder);
        registerWriter(Date.class, dateEncoder);
    }

    @Override // encoderconfig.EncoderRegistry
    public <T> JsonEncoderBuilder registerEncoder(Class<T> cls, TypeEncoder<? super T> encoder) {
        // Removing the class from valueWriters keeps it in one map only, so a later registration
        // of either kind replaces an earlier one; registering an object encoder for String, for
        // example, drops the built-in string writer.
        this.objectEncoders.put(cls, encoder);
        this.valueWriters.remove(cls);
        return this;
    }

    public <T> JsonEncoderBuilder registerWriter(Class<T> cls, ScalarEncoder<? super T> valueWriter) {
        this.valueWriters.put(cls, valueWriter);
        this.objectEncoders.remove(cls);
        return this;
    }

    public Serializer createSerializer() {
        // The serializer reads the builder's maps, default encoder and indent flag at each
        // encodeTo call, so changes made to the builder after createSerializer still affect it.
        return new Serializer() {
            @Override // encoding.Serializer
            public String encodeToString(Object value) {
                StringWriter stringWriter = new StringWriter();
                try {
                    encodeTo(value, stringWriter);
                } catch (IOException unused) {
                }
                return stringWriter.toString();
            }

            @Override // encoding.Serializer
            public void encodeTo(Object value, Writer writer) throws IOException {
                JsonWriter jsonWriter = new JsonWriter(writer, JsonEncoderBuilder.this.objectEncoders, JsonEncoderBuilder.this.valueWriters, JsonEncoderBuilder.this.defaultEncoder, JsonEncoderBuilder.this.indent);
                jsonWriter.writeObject(value, false);
                // close runs only when writeObject returns normally.
                jsonWriter.close();
            }
        };
    }

    /**
     * Lets a RegistryConfigurator register its encoders on this builder in a single chained call.
     */
    public JsonEncoderBuilder withExtension(RegistryConfigurator extension) {
        extension.configure(this);
        return this;
    }

    public JsonEncoderBuilder setIndent(boolean indent) {
        this.indent = indent;
        return this;
    }

    private static final class DateEncoder implements ScalarEncoder {
        private static final DateFormat isoDateFormat;

        static {
            // Formats in UTC with millisecond precision and a literal Z; for example, the epoch
            // instant becomes 1970-01-01T00:00:00.000Z.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoDateFormat = simpleDateFormat;
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private DateEncoder() {
        }

        @Override // encoding.ScalarEncoder
        public void encode(Object value, Object context) throws IOException {
            // The value must be a Date and the context a ScalarEncoderContext, or the casts throw.
            writeDate((Date) value, (ScalarEncoderContext) context);
        }

        public void writeDate(Date date, ScalarEncoderContext context) throws IOException {
            context.writeString(isoDateFormat.format(date));
        }
    }
}
