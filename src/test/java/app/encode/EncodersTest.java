package app.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoderContext;

/** The value encoders write through Firebase's ValueEncoderContext; the fallback refuses. */
public class EncodersTest {
    private final List<Object> written = new ArrayList<>();
    private final ValueEncoderContext context = new ValueEncoderContext() {
        public ValueEncoderContext add(String v) { written.add(v); return this; }
        public ValueEncoderContext add(float v) { written.add(v); return this; }
        public ValueEncoderContext add(double v) { written.add(v); return this; }
        public ValueEncoderContext add(int v) { written.add(v); return this; }
        public ValueEncoderContext add(long v) { written.add(v); return this; }
        public ValueEncoderContext add(boolean v) { written.add(v); return this; }
        public ValueEncoderContext add(byte[] v) { written.add(v); return this; }
    };

    @Test
    public void stringEncoderWritesTheString() throws Exception {
        StringEncoder.getInstance().encode("hello", context);
        assertEquals(List.of("hello"), written);
    }

    @Test
    public void booleanEncoderWritesTheBoolean() throws Exception {
        BooleanEncoder.getInstance().encode(Boolean.TRUE, context);
        assertEquals(List.of(true), written);
    }

    @Test
    public void unsupportedTypeEncoderNamesTheType() throws Exception {
        try {
            UnsupportedTypeEncoder.getInstance().encode(new StringBuilder(), null);
            fail();
        } catch (EncodingException e) {
            assertEquals("Couldn't find encoder for type java.lang.StringBuilder", e.getMessage());
        }
    }
}
