/*
 * Adapter over org.json's JSONTokener that JsonArray reads through. Each call goes straight to the
 * wrapped tokener, and checked JSONException is rethrown as JsonException.
 */
package app.accessibility;

import org.json.JSONException;
import org.json.JSONTokener;

// Reads JSON text for JsonArray; Android's org.json does the work.
public class JsonTokener {
    private final JSONTokener tokener;

    public JsonTokener(String source) {
        this.tokener = new JSONTokener(source);
    }

    /**
     * Skips whitespace and comments and returns the next character, or 0 at the end of input.
     */
    public char nextClean() {
        try {
            return tokener.nextClean();
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public void back() {
        tokener.back();
    }

    public Object nextValue() {
        try {
            return tokener.nextValue();
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toString() {
        return tokener.toString();
    }
}
