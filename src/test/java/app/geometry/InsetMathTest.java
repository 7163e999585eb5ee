package app.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Corners move by inset * (1 - cos 45); the scaled form multiplies x by 1.5 first. */
public class InsetMathTest {
    @Test
    public void applyInsetMovesOnlyCorners() {
        assertEquals(12.93f, InsetMath.applyInset(10f, 10f, true), 0.01f);
        assertEquals(10f, InsetMath.applyInset(10f, 10f, false), 0f);
    }

    @Test
    public void applyScaledInsetScalesX() {
        assertEquals(17.93f, InsetMath.applyScaledInset(10f, 10f, true), 0.01f);
        assertEquals(15f, InsetMath.applyScaledInset(10f, 10f, false), 0f);
    }
}
