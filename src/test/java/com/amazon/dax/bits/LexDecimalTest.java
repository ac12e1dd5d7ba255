/*
 * Checks that LexDecimal's encoding sorts, compared as unsigned bytes, in the same order as the
 * numbers, and that it decodes back to the same text.
 */
package com.amazon.dax.bits;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.Utils;
import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class LexDecimalTest {
    @Test
    void bytesSortLikeNumbers() {
        String[] ascending = {"-1000", "-2.5", "-0.125", "-0.12", "0", "0.012", "0.12", "0.125", "2.5", "1000"};
        byte[] prev = null;
        for (String s : ascending) {
            byte[] b = LexDecimal.encode(new BigDecimal(s), 0);
            if (prev != null) {
                assertTrue(Utils.compareUnsigned(prev, b) < 0, s);
            }
            BigDecimal[] out = new BigDecimal[1];
            // decode returns how many bytes it used, which must be the whole encoding.
            assertEquals(b.length, LexDecimal.decode(b, 0, out));
            assertEquals(s, out[0].toString());
            prev = b;
        }
    }
}
