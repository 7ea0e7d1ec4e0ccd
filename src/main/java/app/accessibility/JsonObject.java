/*
 * Static helpers for writing JSON, built on Android's org.json. writeValue wraps the value with
 * JSONObject.wrap and then writes it in the form its type needs. JsonArray values write
 * themselves, and org.json failures come out as JsonException.
 */
package app.accessibility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

// The JSONObject helpers JsonArray needs; Android's org.json does the work.
public final class JsonObject {
    public static final Object NULL = JSONObject.NULL;

    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }

    /**
     * Throws only for a Number whose double value is NaN or infinite, such as 1.0 / 0. Every other
     * value, including null, passes.
     */
    public static void testValidity(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new JsonException("JSON does not allow non-finite numbers.");
            }
        }
    }

    /**
     * Writes indent space characters; zero or a negative count writes nothing.
     */
    public static void indent(Writer writer, int indent) throws IOException {
        for (int i = 0; i < indent; i++) {
            writer.write(32);
        }
    }

    /**
     * Branch order matters. Null or JSON null prints null. A JsonArray is matched on the unwrapped
     * value, so it writes its own text at this indent. Numbers go through numberToString, booleans
     * print bare, and anything else is quoted. Returns the same writer so calls can chain.
     */
    public static Writer writeValue(Writer writer, Object value, int indentFactor, int indent) throws IOException {
        Object wrapped = wrap(value);
        try {
            if (wrapped == null || wrapped == NULL) {
                writer.write("null");
            } else if (value instanceof JsonArray) {
                ((JsonArray) value).writeTo(writer, indentFactor, indent);
            } else if (wrapped instanceof JSONObject) {
                writer.write(((JSONObject) wrapped).toString(indentFactor));
            } else if (wrapped instanceof JSONArray) {
                writer.write(((JSONArray) wrapped).toString(indentFactor));
            } else if (wrapped instanceof Number) {
                writer.write(JSONObject.numberToString((Number) wrapped));
            } else if (wrapped instanceof Boolean) {
                writer.write(wrapped.toString());
            } else {
                writer.write(JSONObject.quote(wrapped.toString()));
            }
        } catch (JSONException e) {
            // numberToString, for example, throws JSONException for non-finite numbers; callers
            // see it as unchecked.
            throw new JsonException(e);
        }
        return writer;
    }
}
