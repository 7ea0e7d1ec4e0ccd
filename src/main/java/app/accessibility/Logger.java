/*
 * Hook with a single no-argument debug method; implementers decide what it does.
 */
package app.accessibility;

public interface Logger {
    void debug();
}
