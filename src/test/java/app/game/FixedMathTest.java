package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    /** 16.16 products, quotients and lengths as the physics and the sprite drawing use them. */
    @Test
    public void fixedPointArithmetic() {
        // 1.5 × 2 = 3 in 16.16: 98304 × 131072 >> 16 = 196608.
        assertEquals(196608, FixedMath.multiplyFixed(98304, 131072));
        assertEquals(-98304, FixedMath.multiplyFixed(-65536, 98304));
        assertEquals(32768, FixedMath.divideFixed(65536, 131072));
        // Division by zero gives Integer.MAX_VALUE instead of throwing.
        assertEquals(Integer.MAX_VALUE, FixedMath.divideFixed(65536, 0));
        assertEquals(327680, FixedMath.hypotFixed(196608, -262144));
        assertEquals(131072, FixedMath.sqrtFixed(262144));
    }
}
