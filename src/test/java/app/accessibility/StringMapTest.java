/*
 * Asks the same questions of one StringMap with both counters set to 0 and then to 1, resetting
 * them before each call. The questions cover keys, present and absent keys, and equality with
 * itself, with an equal map and with a different map.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

// StringMap answers the same whichever branch the parity of its counters picks.
public class StringMapTest {

    /**
     * Gives both counters the same value, so each loop pass checks a single parity.
     */
    private static void counters(int value) {
        StringMap.stateA = value;
        StringMap.stateB = value;
    }

    @Test
    public void answersTheSameOnEitherBranch() {
        Map<String, Object> entries = new HashMap<>();
        entries.put("a", "x");
        entries.put("n", new int[]{1, 2});
        StringMap map = new StringMap(entries, null);
        Map<String, Object> copy = new HashMap<>(entries);
        // The copy gets a new array with the same contents, so equality must compare the int[]
        // values by content.
        copy.put("n", new int[]{1, 2});
        Map<String, Object> other = new HashMap<>(copy);
        // Differs from copy only in the value under "a".
        other.put("a", "y");
        for (int value = 0; value < 2; value++) {
            counters(value);
            assertEquals(entries.keySet(), map.keys());
            counters(value);
            assertTrue(map.hasKey("a"));
            counters(value);
            assertFalse(map.hasKey("b"));
            counters(value);
            assertTrue(map.equals(map));
            counters(value);
            assertTrue(map.equals(new StringMap(copy, null)));
            counters(value);
            assertFalse(map.equals(new StringMap(other, null)));
        }
    }
}
