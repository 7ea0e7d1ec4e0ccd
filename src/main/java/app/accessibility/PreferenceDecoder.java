package app.accessibility;

import android.content.SharedPreferences;

public final class PreferenceDecoder {
    public static int stateA;
    public static int stateB;

    static {
        stateB = 1;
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
        int i4 = i2 + offset;
        int i5 = i4;
        if ((i5 == -1 ? 'F' : (char) 11) != 11) {
            if (!(!(data != null))) {
                int i6 = keyA + i3;
                i5 = (byte) (data[i6] + offset);
            } else {
                throw null;
            }
        }
        if (i5 > 0) {
            int i7 = ((i3 + i5) - 2) + keyA + (i4 == -1 ? 1 : 0);
            char c = (char) (i + keyB);
            sb.append(c);
            for (int i8 = 1; i8 < i5; i8++) {
                if (data == null) {
                    throw null;
                }
                int i9 = stateA + 123;
                stateB = i9 % 128;
                int i10 = i9 % 2;
                c = (char) (c + (((byte) (data[i7] + s)) ^ b));
                sb.append(c);
                int i11 = stateB + 71;
                stateA = i11 % 128;
                int i12 = i11 % 2;
                i7--;
            }
        }
        return sb.toString();
    }

}
