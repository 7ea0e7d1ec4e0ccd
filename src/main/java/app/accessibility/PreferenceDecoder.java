/*
 * Holds a SharedPreferences instance and a helper object, and provides a static routine that
 * builds strings from the static data table. Each character after the first is the previous one
 * plus a byte taken from the table, so the table holds differences rather than characters. The
 * routine also advances the static counters stateA and stateB modulo 128, and these counters are
 * shared by every caller.
 */
package app.accessibility;

import android.content.SharedPreferences;

public final class PreferenceDecoder {
    public static int stateA;
    public static int stateB;

    static {
        stateB = 1;
        // stateA is still 0 during class initialisation, so stateB becomes 55 % 128 = 55.
        stateB = (stateA + 55) % 128;
        int i = stateB % 2;
    }

    public static byte[] data = {};
    public static int keyA = 481632596;
    public static int keyB = 340129160;
    public static int offset = 12;

    public final SharedPreferences prefs;
    public final PrefsHolder helper;

    public PreferenceDecoder(SharedPreferences sharedPreferences, Cipher2 cipher2) {
        this.prefs = sharedPreferences;
        this.helper = cipher2;
    }

    // Builds a string by walking the data table backwards from a computed index.
    public static String decodeChars(int i, short s, int i2, int i3, byte b) {
        StringBuilder sb = new StringBuilder();
        // The length normally comes from i2 + offset. For example, i2 = -9 gives 3 characters.
        int lengthField = i2 + offset;
        int length = lengthField;
        // The character comparison holds only when the length is -1. In that case the real length
        // is read from data at keyA + i3, offset is added, and the sum is truncated to a byte.
        if ((length == -1 ? 'F' : (char) 11) != 11) {
            if (!(!(data != null))) {
                int lengthIndex = keyA + i3;
                length = (byte) (data[lengthIndex] + offset);
            } else {
                throw null;
            }
        }
        if (length > 0) {
            // This is where the backward walk through data starts. When the length came from the
            // table, the start moves one place further to skip the length byte that was read.
            int index = ((i3 + length) - 2) + keyA + (lengthField == -1 ? 1 : 0);
            char ch = (char) (i + keyB);
            sb.append(ch);
            for (int n = 1; n < length; n++) {
                if (data == null) {
                    throw null;
                }
                int step = stateA + 123;
                stateB = step % 128;
                int parity = step % 2;
                // The difference is the table byte plus s, truncated to a byte and then XORed with
                // b. Adding it to a char wraps at 16 bits.
                ch = (char) (ch + (((byte) (data[index] + s)) ^ b));
                sb.append(ch);
                int nextStep = stateB + 71;
                stateA = nextStep % 128;
                int nextParity = nextStep % 2;
                index--;
            }
        }
        return sb.toString();
    }

}
