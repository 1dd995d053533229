/*
 * Pins TrigMath's results: sines scaled so that 90 degrees gives 4096, degree angles from atan2
 * and inverse sine, and integer square roots. It also checks random ranges and permutations or
 * samples of byte arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrigMathTest {
    @Test
    public void publicCalls() throws Exception {
        // sin(30) gives 2047, one short of half of 4096, and angles wrap, so cos(720) is 4096.
        assertEquals(2047, TrigMath.sin(30));
        assertEquals(-4096, TrigMath.sin(-90));
        assertEquals(4096, TrigMath.cos(720));
        // A vector of 3 across and -4 in y gives 53 degrees, the opposite vector adds 180, and
        // equal points return -1.
        assertEquals(53, TrigMath.atan2Degrees(0, 0, 3, -4));
        assertEquals(180 + 53, TrigMath.atan2Degrees(0, 0, -3, 4));
        assertEquals(-1, TrigMath.atan2Degrees(5, 5, 5, 5));
        assertEquals(45, TrigMath.atan2Degrees(0, 0, 1, -1));
        assertEquals(30, TrigMath.inverseSin(2047));
        assertEquals(90, TrigMath.inverseSin(4096));
        assertEquals(0, TrigMath.inverseSin(0));
        // isqrt rounds down: 31 squared is 961 and 32 squared is 1024.
        assertEquals(31, TrigMath.isqrt(1000));
        assertEquals(12, TrigMath.isqrt(144));
        for (int i = 0; i < 200; i++) {
            int r = TrigMath.randomRange(5, 8);
            assertTrue(r >= 5 && r < 8);
            assertTrue(TrigMath.randomAbs(4) >= 0 && TrigMath.randomAbs(4) < 4);
            assertTrue(Math.abs(TrigMath.randomMod(4)) < 4);
        }
        byte[] perm = TrigMath.shuffledIndices(10);
        boolean[] seen = new boolean[10];
        for (byte b : perm) {
            seen[b] = true;
        }
        for (boolean s : seen) {
            assertTrue(s);
        }
        byte[] sample = TrigMath.randomSample(new byte[] {1, 2, 3, 4, 5}, 5);
        java.util.Arrays.sort(sample);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, sample);
        try {
            TrigMath.randomSample(new byte[2], 3);
            fail();
        } catch (Exception expected) {
        }
    }
}
