/*
 * Sets JsonArray.seed to 0 and then to 1 before each serialisation, so every call starts from the
 * chosen parity. It covers one element, an empty list, and indented output from writeTo.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

// JsonArray writes the same JSON whichever branch the parity of its counter picks.
public class JsonArrayTest {

    @Test
    public void writesTheSameJsonOnEitherBranch() {
        for (int seed = 0; seed < 2; seed++) {
            JsonArray.seed = seed;
            assertEquals("[5]", new JsonArray(Collections.singletonList(5)).toString());
            JsonArray.seed = seed;
            assertEquals("[]", new JsonArray(Collections.emptyList()).toString());
            JsonArray.seed = seed;
            // As the expected string shows, writeTo with 2 and 0 puts each element on its own line
            // with a two-space indent.
            assertEquals("[\n  1,\n  \"a\"\n]",
                    new JsonArray(Arrays.asList(1, "a")).writeTo(new StringWriter(), 2, 0).toString());
        }
    }
}
