package app.encode;

import encoding.EncodingFailureException;
import encoding.TypeEncoder;

final class UnsupportedTypeEncoder implements TypeEncoder {
    private static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    private UnsupportedTypeEncoder() {
    }

    public static TypeEncoder getInstance() {
        return INSTANCE;
    }

    @Override // encoding.TypeEncoder
    public void encode(Object value, Object context) {
        // Always throws, so a type with no registered encoder fails loudly; a null value throws
        // NullPointerException first.
        throw new EncodingFailureException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
