/*
 * Exception type that carries only a message, which it passes unchanged to BaseException.
 */
package app.accessibility;

public final class MessageException extends BaseException {
    public MessageException(String msg) {
        super(msg);
    }
}
