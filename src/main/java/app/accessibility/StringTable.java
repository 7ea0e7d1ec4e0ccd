package app.accessibility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map filled with decoded string pairs. Lookups only match String keys and values;
 * the two static counters are stepped on every call and steer the branches taken.
 */
public final class StringTable extends HashMap {

    public static int flowStateA = 0;

    public static int flowStateB = 1;

    public static char[] encodedChars = {};

    public StringTable() {
        put(decodeString(new int[]{}, false, "").intern(),
                decodeString(new int[]{}, false,
                "")
                .intern());
        put(decodeString(new int[]{}, true, "").intern(),
                decodeString(new int[]{}, false,
                "")
                .intern());
    }

    /**
     * Builds a string from a slice of {@link #encodedChars}.
     * params holds start, length, a value subtracted from every char, and a rotation;
     * the bytes of str mark chars that get one added, reverse flips the result.
     */
    public static String decodeString(int[] params, boolean reverse, String str) {
        try {
            byte[] flags = (byte[]) (76 != 20 ? str.getBytes("") : (Object) str);
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = encodedChars;
            char[] chars = new char[length];
            System.arraycopy(table, start, chars, 0, length);
            if ((flags != null ? 0 : 1) != 1) {
                char[] decoded = new char[length];
                char previous = '\0';
                for (int index = 0; index < length; index++) {
                    if (flags[index] == 1) {
                        int step = flowStateA + 81;
                        flowStateB = step % 128;
                        if (step % 2 == 0) {
                            decoded[index] = (char) (chars[index] * 0 << 0 >>> previous);
                        } else {
                            decoded[index] = (char) ((chars[index] << 1) + 1 - previous);
                        }
                    } else {
                        decoded[index] = (char) ((chars[index] << 1) - previous);
                    }
                    previous = decoded[index];
                }
                chars = decoded;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int tail = length - rotation;
                System.arraycopy(copy, 0, chars, tail, rotation);
                System.arraycopy(copy, rotation, chars, 0, tail);
            }
            if (reverse) {
                char[] reversed = new char[length];
                int index = 0;
                while (index < length) {
                    int step = flowStateB + 5;
                    flowStateA = step % 128;
                    if ((step % 2 != 0 ? 0 : 1) != 0) {
                        reversed[index] = chars[length - index - 1];
                        index++;
                        continue;
                    }
                    reversed[index] = chars[length % index - 1];
                    index += 81;
                }
                chars = reversed;
            }
            if ((shift > 0 ? 73 : 34) != 34) {
                int step = flowStateB + 71;
                flowStateA = step % 128;
                int parity = step % 2;
                for (int index = 0; (index < length ? 0 : 1) == 0; index++) {
                    chars[index] -= params[2];
                }
            }
            return new String(chars);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean containsKey(Object obj) {
        int state = flowStateB + 51;
        flowStateA = state % 128;
        if (state % 2 == 0) {
            int check = !(obj instanceof String) ? 29 : 81;
            int zero = 0;
            if (check != 81) {
                int first = flowStateA + 81;
                flowStateB = first % 128;
                int firstParity = first % 2;
                int second = flowStateA + 21;
                flowStateB = second % 128;
                int secondParity = second % 2;
                return false;
            }
            String key = (String) obj;
            int next = flowStateB + 47;
            flowStateA = next % 128;
            if ((next % 2 != 0 ? 14 : 38) != 14) {
                boolean containsKey = super.containsKey(key);
                int after = flowStateA + 27;
                flowStateB = after % 128;
                if ((after % 2 == 0 ? 1 : zero) != 1) {
                    return containsKey;
                }
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            super.containsKey(key);
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
        boolean isString = obj instanceof String;
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final boolean containsValue(Object obj) {
        int one = 1;
        boolean isString;
        if (obj != null) {
            int state = flowStateA + 61;
            flowStateB = state % 128;
            if ((state % 2 == 0 ? 0 : 1) != 0) {
                isString = obj instanceof String;
            } else {
                isString = obj instanceof String;
                try {
                    int crash = 92 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
        } else {
            isString = true;
        }
        if (!isString) {
            return false;
        }
        String value = (String) obj;
        int next = flowStateA + 117;
        flowStateB = next % 128;
        int marker = next % 2 == 0 ? 82 : 38;
        boolean containsValue = super.containsValue(value);
        if (marker != 38) {
            try {
                int crash = 85 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = flowStateB + 43;
        flowStateA = after % 128;
        if ((after % 2 != 0 ? 0 : one) != 0) {
            int last = flowStateA + 45;
            flowStateB = last % 128;
            if ((last % 2 == 0 ? 13 : 57) == 57) {
                return containsValue;
            }
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final Set<Map.Entry<String, String>> entrySet() {
        int state = flowStateB + 41;
        flowStateA = state % 128;
        if ((state % 2 != 0 ? 29 : 17) == 17) {
            return super.entrySet();
        }
        super.entrySet();
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final Object get(Object obj) {
        int state = flowStateA + 65;
        flowStateB = state % 128;
        int parity = state % 2;
        boolean isString = obj instanceof String;
        int one = 1;
        if ((!isString ? 1 : 0) != 0) {
            int miss = flowStateB + 121;
            flowStateA = miss % 128;
            int missParity = miss % 2;
            return null;
        }
        String value = (String) super.get((String) obj);
        int next = flowStateB + 31;
        flowStateA = next % 128;
        if ((next % 2 != 0 ? 0 : one) != 0) {
            return value;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final Object getOrDefault(Object obj, Object defaultValue) {
        int state = flowStateB + 113;
        flowStateA = state % 128;
        int branch = state % 2 != 0 ? 29 : 98;
        int zero = 0;
        boolean isString;
        check: {
            if (branch != 29) {
                if (obj == null) {
                    isString = true;
                    break check;
                }
            } else {
                int nullFlag;
                try {
                    int crash = 46 / 0;
                    nullFlag = obj != null ? 62 : 18;
                } catch (Throwable e) {
                    throw e;
                }
                if (nullFlag == 18) {
                    isString = true;
                    break check;
                }
            }
            isString = obj instanceof String;
            int step = flowStateB + 121;
            flowStateA = step % 128;
            int parity = step % 2;
        }
        if ((!isString ? 1 : zero) != 1) {
            return (String) super.getOrDefault((String) obj, (String) defaultValue);
        }
        int next = flowStateB + 11;
        flowStateA = next % 128;
        if (next % 2 == 0) {
            return defaultValue;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final Set<String> keySet() {
        int state = flowStateA + 103;
        flowStateB = state % 128;
        int parity = state % 2;
        Set<String> keySet = super.keySet();
        int next = flowStateB + 81;
        flowStateA = next % 128;
        int nextParity = next % 2;
        return keySet;
    }

    @Override
    public final Object remove(Object obj) {
        if ((!(obj instanceof String) ? 1 : 0) != 1) {
            String value = (String) super.remove((String) obj);
            int state = flowStateB + 123;
            flowStateA = state % 128;
            int parity = state % 2;
            return value;
        }
        int state = flowStateB + 19;
        flowStateA = state % 128;
        if ((state % 2 != 0 ? 7 : 39) != 7) {
            return null;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final int size() {
        int state = flowStateA + 113;
        flowStateB = state % 128;
        if ((state % 2 == 0 ? 0 : 1) == 1) {
            return super.size();
        }
        super.size();
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final Collection<String> values() {
        int state = flowStateB + 85;
        flowStateA = state % 128;
        int parity = state % 2;
        Collection<String> values = super.values();
        int next = flowStateA + 95;
        flowStateB = next % 128;
        if ((next % 2 == 0 ? 81 : 64) != 81) {
            return values;
        }
        try {
            int crash = 7 / 0;
            return values;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final boolean remove(Object obj, Object value) {
        int state = flowStateA + 99;
        flowStateB = state % 128;
        int parity = state % 2;
        int one = 1;
        boolean keyIsString;
        if (obj != null) {
            int first = flowStateA + 57;
            flowStateB = first % 128;
            int firstParity = first % 2;
            keyIsString = obj instanceof String;
            int second = flowStateB + 117;
            flowStateA = second % 128;
            int secondParity = second % 2;
        } else {
            keyIsString = true;
        }
        if ((keyIsString ? 22 : 60) == 22) {
            boolean valueIsString;
            if ((value != null ? 1 : 0) != 1) {
                valueIsString = true;
            } else {
                int step = flowStateB + 15;
                flowStateA = step % 128;
                int stepParity = step % 2;
                valueIsString = value instanceof String;
            }
            if ((!valueIsString ? 0 : one) != 0) {
                String key = (String) obj;
                String expected = (String) value;
                int before = flowStateB + 55;
                flowStateA = before % 128;
                int beforeParity = before % 2;
                boolean remove = super.remove(key, expected);
                int after = flowStateB + 5;
                flowStateA = after % 128;
                if ((after % 2 != 0 ? 95 : 52) == 52) {
                    return remove;
                }
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
        return false;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
