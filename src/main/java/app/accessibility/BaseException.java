/*
 * Checked exception that carries only a message string.
 */
package app.accessibility;

public class BaseException extends Exception {
    public BaseException(String msg) {
        super(msg);
    }
}
