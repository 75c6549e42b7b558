/*
 * Checks that subStringStr cuts text longer than the limit and adds "...", while shorter text is
 * returned unchanged.
 */
package comm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UntilsTest {

    @Test
    public void cutsLongTextAndKeepsShortText() {
        assertEquals("abcd...", Untils.subStringStr("abcdef", 4));
        assertEquals("abc", Untils.subStringStr("abc", 4));
    }
}
