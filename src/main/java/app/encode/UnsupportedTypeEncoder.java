/*
 * Fallback object encoder: a stateless singleton whose encode always throws an EncodingException
 * naming the value's canonical class, so an unregistered type stops encoding instead of being
 * written.
 */
package app.encode;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;

final class UnsupportedTypeEncoder implements ObjectEncoder {
    private static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    private UnsupportedTypeEncoder() {
    }

    public static ObjectEncoder getInstance() {
        return INSTANCE;
    }

    @Override // com.google.firebase.encoders.ObjectEncoder
    public void encode(Object value, Object context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
