package resource.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A Glide resource holding one value: its class, size 1, and recycle keeps it. */
public class ValueResourceTest {
    @Test
    public void holdsOneValue() {
        StringBuilder value = new StringBuilder("x");
        ValueResource<StringBuilder> resource = new ValueResource<>(value);
        resource.recycle();
        assertSame(value, resource.get());
        assertEquals(StringBuilder.class, resource.getResourceClass());
        assertEquals(1, resource.getSize());
    }

    @Test(expected = NullPointerException.class)
    public void refusesNull() {
        new ValueResource<Object>(null);
    }
}
