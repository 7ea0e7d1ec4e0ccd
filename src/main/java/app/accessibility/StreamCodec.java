/*
 * Runs byte arrays through stream wrapper classes chosen at runtime. decodeStream wraps the bytes
 * in a ByteArrayInputStream, builds the given InputStream subclass around it and drains it.
 * encodeStream builds the given OutputStream subclass over a ByteArrayOutputStream, writes
 * everything to it and returns what was collected. decodeText rebuilds message strings from char
 * pairs and the shared alphabet, for the exception and null-check messages. Failures from either
 * stream method are rethrown unchanged through sneakyThrow.
 */
package app.accessibility;

import app.crypto.AppUtilsKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCodec {

    public static int state;
    public static int counter = 1;
    /**
     * Lookups reach index 35 at most, so the alphabet needs 36 entries before decodeText reaches a
     * table case.
     */
    public static char[] alphabet = {};

    // Decodes char pairs against a 6x6 table.
    public static String decodeText(String text, byte salt, int offset) {
        char[] chars = text.toCharArray();
        int next = counter + 107;
        state = next % 128;
        char[] table = StreamCodec.alphabet;
        // The output length is offset, so offset must not exceed the length of text.
        char[] data = new char[offset];
        // With an odd length the last char is handled alone; in the else branch, for example, 57
        // becomes 56, data[56] = chars[56] - salt, and the pairs then cover indices 0 to 55.
        if (offset % 2 != 0) {
            int step = counter + 27;
            state = step % 128;
            if (step % 2 != 0) {
                offset += 126;
                data[offset] = (char) (chars[offset] - salt);
            } else {
                offset--;
                data[offset] = (char) (chars[offset] - salt);
            }
        }
        if (offset > 1) {
            for (int index = 0; index < offset; index += 2) {
                counter = (state + 55) % 128;
                char first = chars[index];
                int nextIndex = index + 1;
                char second = chars[nextIndex];
                if (first == second) {
                    int step = state + 87;
                    counter = step % 128;
                    if (step % 2 == 0) {
                        data[index] = (char) (first >> salt);
                        data[index >> 0] = (char) (second + salt);
                    } else {
                        data[index] = (char) (first - salt);
                        data[nextIndex] = (char) (second - salt);
                    }
                } else {
                    // A char's table position is row c / 6 and column c % 6, e.g. 14 is row 2,
                    // column 2.
                    int firstRow = first / 6;
                    int firstColumn = first % 6;
                    int secondRow = second / 6;
                    int secondColumn = second % 6;
                    if (firstColumn != secondColumn) {
                        if (firstRow == secondRow) {
                            // With the same row, each char keeps its row and takes its column
                            // through positiveRemainder(column, 6).
                            int shiftedFirst = AppUtilsKt.positiveRemainder(firstColumn, 6);
                            int shiftedSecond = AppUtilsKt.positiveRemainder(secondColumn, 6);
                            data[index] = table[firstRow * 6 + shiftedFirst];
                            data[nextIndex] = table[secondRow * 6 + shiftedSecond];
                        } else {
                            // With a different row and column, the columns swap: (1,2) and (3,4)
                            // give table[1*6+4] and table[3*6+2].
                            data[index] = table[firstRow * 6 + secondColumn];
                            data[nextIndex] = table[secondRow * 6 + firstColumn];
                        }
                    } else {
                        state = (counter + 75) % 128;
                        // With the same column, each char keeps its column and takes its row
                        // through positiveRemainder(row, 6).
                        int shiftedFirst = AppUtilsKt.positiveRemainder(firstRow, 6);
                        int shiftedSecond = AppUtilsKt.positiveRemainder(secondRow, 6);
                        data[index] = table[shiftedFirst * 6 + firstColumn];
                        data[nextIndex] = table[shiftedSecond * 6 + secondColumn];
                    }
                }
            }
        }
        return new String(data);
    }

    public static byte[] decodeStream(byte[] data, Class<? extends InputStream> clazz) {
        try {
            if (data == null) {
                int next = counter + 35;
                state = next % 128;
                if (!(next % 2 != 0)) {
                    return null;
                }
                throw null;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // The class must declare a constructor taking one InputStream; reflection failures
                // reach the outer catch.
                Object instance = clazz.getDeclaredConstructor(new Class[]{InputStream.class}).newInstance(new Object[]{bais});
                if (instance == null) {
                    throw new kotlin.TypeCastException(StreamCodec.decodeText("", (byte) 117, 56).intern());
                }
                InputStream stream = (InputStream) instance;
                // The output buffer is presized to the input length, and reads in 4096-byte chunks
                // run until read returns -1.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
                byte[] buffer = new byte[4096];
                try {
                    while (true) {
                        int read = stream.read(buffer);
                        if (read == -1) {
                            baos.flush();
                            break;
                        } else {
                            baos.write(buffer, 0, read);
                        }
                    }
                } catch (Throwable e) {
                    // The stream is closed with the failure attached as suppressed, then the same
                    // throwable propagates.
                    try {
                        throw e;
                    } catch (Throwable th) {
                        AppUtilsKt.closeWithSuppressed(stream, e);
                        throw th;
                    }
                }
                // A normal finish closes the wrapper with no primary exception.
                AppUtilsKt.closeWithSuppressed(stream, null);
                counter = (state + 55) % 128;
                if ((state + 55) % 2 == 0) {
                    byte[] out = baos.toByteArray();
                    int zero = 4 / 0;
                    return out;
                }
                return baos.toByteArray();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] encodeStream(byte[] data, Class<? extends OutputStream> clazz) {
        try {
            state = (counter + 109) % 128;
            if (0 != 0) {
                return new byte[0];
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The class must declare a constructor taking one OutputStream, which receives the
            // in-memory sink.
            Object instance = clazz.getDeclaredConstructor(new Class[]{OutputStream.class}).newInstance(new Object[]{baos});
            if (instance == null) {
                throw new kotlin.TypeCastException(StreamCodec.decodeText("", (byte) 38, 57).intern());
            }
            OutputStream stream = (OutputStream) instance;
            try {
                // The whole array is written and flushed, and the wrapper is closed before
                // toByteArray, so bytes a wrapper emits on close are also collected.
                stream.write(data);
                stream.flush();
            } catch (Throwable e) {
                try {
                    throw e;
                } catch (Throwable th) {
                    AppUtilsKt.closeWithSuppressed(stream, e);
                    throw th;
                }
            }
            AppUtilsKt.closeWithSuppressed(stream, null);
            int next = state + 51;
            counter = next % 128;
            // Both branches return the sink's contents after the same non-null check.
            if (!(next % 2 == 0)) {
                byte[] out = baos.toByteArray();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(out, StreamCodec.decodeText("", (byte) 37, 16).intern());
                return out;
            }
            byte[] out2 = baos.toByteArray();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(out2, StreamCodec.decodeText("", (byte) 93, 23).intern());
            return out2;
        } catch (Throwable thrown) {
            // Checked exceptions, including those from reflection, leave this method as they are,
            // without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type is not checked at runtime; the declared return type lets
        // callers write throw sneakyThrow(e) so the compiler treats the path as ending.
        throw (T) thrown;
    }
}
