/*
 * Unchecked exception; JsonObject and JsonTokener wrap org.json's checked JSONException in it.
 */
package app.accessibility;

public class JsonException extends RuntimeException {
    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonException(Throwable cause) {
        super(cause);
    }
}
