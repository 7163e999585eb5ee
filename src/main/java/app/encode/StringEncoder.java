package app.encode;

import java.io.IOException;

import encoding.ScalarEncoder;
import encoding.ScalarEncoderContext;

/**
 * Stateless singleton. The value must be a String and the context a ScalarEncoderContext, or the
 * casts throw.
 */
final class StringEncoder implements ScalarEncoder {
    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static ScalarEncoder getInstance() {
        return INSTANCE;
    }

    @Override // encoding.ScalarEncoder
    public void encode(Object value, Object context) throws IOException {
        ((ScalarEncoderContext) context).writeString((String) value);
    }
}
