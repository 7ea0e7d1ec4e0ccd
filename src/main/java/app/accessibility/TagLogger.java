package app.accessibility;

// Logs nothing: StringMap only needs a sentinel instance.
public final class TagLogger implements Logger {
    @Override
    public void debug() {
    }
}
