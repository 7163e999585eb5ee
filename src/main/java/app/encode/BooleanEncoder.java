package app.encode;

import java.io.IOException;

import encoding.ScalarEncoder;
import encoding.ScalarEncoderContext;

/**
 * Stateless singleton. The value must be a Boolean and the context a ScalarEncoderContext, or the
 * casts throw.
 */
final class BooleanEncoder implements ScalarEncoder {
    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static ScalarEncoder getInstance() {
        return INSTANCE;
    }

    @Override // encoding.ScalarEncoder
    public void encode(Object value, Object context) throws IOException {
        ((ScalarEncoderContext) context).writeBoolean((Boolean) value);
    }
}
