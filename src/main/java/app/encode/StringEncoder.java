package app.encode;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Stateless singleton. The value must be a String and the context a ValueEncoderContext, or the
 * casts throw.
 */
final class StringEncoder implements ValueEncoder {
    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override // com.google.firebase.encoders.ValueEncoder
    public void encode(Object value, Object context) throws IOException {
        ((ValueEncoderContext) context).add((String) value);
    }
}
