package app.encode;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Stateless singleton. The value must be a Boolean and the context a ValueEncoderContext, or the
 * casts throw.
 */
final class BooleanEncoder implements ValueEncoder {
    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override // com.google.firebase.encoders.ValueEncoder
    public void encode(Object value, Object context) throws IOException {
        ((ValueEncoderContext) context).add((Boolean) value);
    }
}
