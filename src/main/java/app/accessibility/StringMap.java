/*
 * Wraps a map with string keys as a TreeNode. Lookups return a value as a string, as a list of
 * strings or as a list of child nodes. Equality compares the wrapped maps deeply: mapsEqual,
 * deepEquals and arraysEqual call one another, so nested maps and arrays are compared recursively.
 * decodeString rebuilds message strings from slices of the static charData table. The static
 * counters stateA and stateB are stepped modulo 128 by most methods and shared by all instances,
 * and several branches choose their path by the parity of these counters.
 */
package app.accessibility;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StringMap implements TreeNode, Serializable {
    public static int stateA;
    public static int stateB ;
    public static char[] charData = {};
    /**
     * A single TagLogger shared by all instances. children, getString and getList call its debug()
     * before they check the key.
     */
    public static final Logger emptySentinel = new TagLogger();

    static {
        stateB = 1;
        // stateA is still 0 at class load, so i and stateB are both 105. Because 105 is odd, the
        // branch below is not taken.
        int i = stateA + 105;
        stateB = i % 128;
        if ((i % 2 == 0 ? '5' : '!') == '5') {
            try {
                int unused = 77 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * The map given to the constructor, stored by reference. Later changes made through that
     * reference show up in lookups, in equals and in hashCode.
     */
    public Map entries;

    public StringMap(Map map, TreeNode treeNode) {
        if (map == null) {
            // A null map is rejected before any field is set.
            throw new NullPointerException(decodeString(true, new int[]{}, null).intern());
        } else {
            this.entries = map;
            if (treeNode != null) {
                new WeakReference(treeNode);
            }
        }
    }

    // Rebuilds a string from a slice of charData: optional bit mask, rotation, reversal and shift.
    public static String decodeString(boolean reverse, int[] params, String str) {
        // params is read as {start, length, shift, rotation}. start + length must lie inside
        // charData, or arraycopy throws, and the throwable is passed on by sneakyThrow.
        try {
            // When str is null, flags stays null and the masking step below is skipped.
            byte[] flags = (byte[]) (str != null ? str.getBytes("") : str);
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charData;
            char[] chars = new char[length];
            System.arraycopy(table, start, chars, 0, length);
            if (flags != null) {
                char[] decoded = new char[length];
                char previous = 0;
                for (int index = 0; index < length; index++) {
                    stateA = (stateB + 45) % 128;
                    int parity = stateA % 2;
                    if (flags[index] != 1) {
                        // Each output char is twice the input char, plus 1 when its flag byte is
                        // 1, minus the previous output char. For example, input 40 with flag 1 and
                        // previous 30 gives 80 + 1 - 30 = 51.
                        decoded[index] = (char) ((chars[index] << 1) - previous);
                    } else {
                        decoded[index] = (char) ((chars[index] << 1) + 1 - previous);
                    }
                    previous = decoded[index];
                }
                chars = decoded;
            }
            if (rotation > 0) {
                stateA = (stateB + 97) % 128;
                int parity = stateA % 2;
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // This is a left rotation by rotation places. With length 4 and rotation 1, "abcd"
                // becomes "bcda".
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                int index = 0;
                while (index < length) {
                    reversed[index] = chars[(length - index) - 1];
                    index++;
                }
                stateA = (stateB + 53) % 128;
                int parity = stateA % 2;
                chars = reversed;
            }
            // The shift is subtracted last, after masking, rotation and reversal. With a shift of
            // 1, 'b' becomes 'a'.
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    stateB = (stateA + 27) % 128;
                    int parity = stateB % 2;
                    chars[index] = (char) (chars[index] - params[2]);
                }
            }
            return new String(chars);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Set<String> keys() {
        stateA = (stateB + 87) % 128;
        if ((stateA % 2 != 0 ? (char) 0 : 1) != 1) {
            // Both branches return the map's keySet view, so the set follows later changes to
            // entries.
            Set<String> keySet = this.entries.keySet();
            try {
                stateB = (stateA + 38) % 128;
            } catch (Throwable th) {
                throw th;
            }
            return keySet;
        } else {
            return this.entries.keySet();
        }
    }

    @Override
    public final List<TreeNode> children(String key) {
        stateA = (stateB + 75) % 128;
        int i = stateA % 2;
        Logger logger = emptySentinel;
        decodeString(false, new int[]{}, "").intern();
        logger.debug();
        if (key != null) {
            // An absent key gives null. A value that is not a List fails the cast with
            // ClassCastException, and element types are not checked here.
            List<TreeNode> list = (List) this.entries.get(key);
            stateB = (stateA + 81) % 128;
            if (!(stateB % 2 == 0)) {
                return list;
            }
            throw null;
        }
        throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final boolean hasKey(String key) {
        stateA = (stateB + 113) % 128;
        if (stateA % 2 != 0) {
            // Both branches need the key to be present with a non-null value. For example, a map
            // {"a": null} gives false for "a".
            this.entries.containsKey(key);
            return this.entries.get(key) != null;
        } else if (this.entries.containsKey(key)) {
            if (this.entries.get(key) != null) {
                stateB = (stateA + 79) % 128;
                if ((stateB % 2 == 0 ? (char) 0 : 'K') != 'K') {
                    try {
                        stateA = (stateB + 1) % 128;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                return true;
            }
            return false;
        } else {
            stateB = (stateA + 119) % 128;
            if (!(stateB % 2 == 0)) {
                return false;
            }
            return false;
        }
    }

    @Override
    public final String getString(String key) {
        stateA = (stateB + 59) % 128;
        if (stateA % 2 != 0) {
            Logger instance = emptySentinel;
            decodeString(false, new int[]{}, "").intern();
            instance.debug();
            if (key == null) {
                throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
            }
        } else {
            Logger instance2 = emptySentinel;
            decodeString(true, new int[]{}, "").intern();
            instance2.debug();
            if (key == null) {
                throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
            }
        }
        // A present value is returned directly when it is a String. Any other value goes through
        // String.valueOf, so an Integer 5 becomes "5".
        Object value = this.entries.get(key);
        if ((value != null ? '#' : 22) != '#') {
            stateA = (stateB + 125) % 128;
            if (stateA % 2 == 0) {
                return null;
            }
            throw null;
        } else if ((value instanceof String ? 'A' : 25) != 'A') {
            return String.valueOf(value);
        } else {
            stateB = (stateA + 57) % 128;
            int i = stateB % 2;
            return (String) value;
        }
    }

    @Override
    public final List<String> getList(String key) {
        stateB = (stateA + 89) % 128;
        int i = stateB % 2;
        Logger logger = emptySentinel;
        decodeString(false, new int[]{}, "").intern();
        logger.debug();
        if (key != null) {
            // Like children, this casts the raw value to a List without checking the element
            // types. An absent key gives null.
            List<String> list = (List) this.entries.get(key);
            stateB = (stateA + 113) % 128;
            int i2 = stateB % 2;
            return list;
        }
        throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final boolean equals(Object other) {
        // The identity check comes first. Another StringMap is then compared by the contents of
        // its entries, not by reference.
        if ((other == this ? 'S' : '=') != '=') {
            stateB = (stateA + 73) % 128;
            return true;
        } else if (!(other instanceof StringMap)) {
            return false;
        } else {
            StringMap stringMap = (StringMap) other;
            boolean mapsEqual = mapsEqual(this.entries, stringMap.entries);
            stateA = (stateB + 87) % 128;
            if (stateA % 2 != 0) {
                return mapsEqual;
            }
            return mapsEqual;
        }
    }

    public final boolean deepEquals(Object first, Object second) {
        stateB = (stateA + 111) % 128;
        int i = stateB % 2;
        // This condition holds only when both arguments are arrays. If only first is an array, the
        // call falls through to first.equals(second). first must be non-null, because getClass is
        // called on it.
        if (!((first.getClass().isArray() ? (char) 0 : '*') == '*' || !second.getClass().isArray())) {
            stateB = (stateA + 51) % 128;
            if (!(stateB % 2 == 0)) {
                return arraysEqual(first, second);
            }
            return arraysEqual(first, second);
        }
        if (first instanceof Map) {
            stateA = (stateB + 67) % 128;
            int i2 = stateA % 2;
            if (second instanceof Map) {
                return mapsEqual((Map) first, (Map) second);
            }
        }
        return first.equals(second);
    }

    public final boolean mapsEqual(Map first, Map second) {
        boolean secondIsPresent;
        boolean firstIsNull;
        stateB = (stateA + 33) % 128;
        if (stateB % 2 == 0) {
            try {
                firstIsNull = first == null;
                secondIsPresent = !(second == null);
                stateA = (stateB + 60) % 128;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            firstIsNull = first == null;
            secondIsPresent = !(second == null);
        }
        // Both maps are null here, and two absent maps count as equal.
        if (firstIsNull && !secondIsPresent) {
            return true;
        }
        if (!(first == null) && second == null) {
            stateA = (stateB + 115) % 128;
            int i3 = stateA % 2;
            return false;
        }
        // first is null and second is not, since the both-null case has already returned.
        if (!(!(first == null))) {
            return false;
        }
        if (first.size() != second.size()) {
            return false;
        }
        try {
            for (Object next : first.keySet()) {
                Object firstValue = first.get(next);
                Object secondValue = second.get(next);
                // A missing or null value in second ends the comparison with false. This happens
                // even when first also maps that key to null.
                if (secondValue != null) {
                    if (!deepEquals(firstValue, secondValue)) {
                        stateA = (stateB + 27) % 128;
                        return false;
                    }
                } else {
                    stateB = (stateA + 19) % 128;
                    return false;
                }
            }
            return true;
        } catch (ClassCastException | NullPointerException unused) {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        stateB = (stateA + 67) % 128;
        int i = stateB % 2;
        if (!(this.entries != null)) {
            return 0;
        }
        // The hash comes from the wrapped map, so equal entries give equal hashes under Map's own
        // equality.
        int hashCode = this.entries.hashCode();
        stateB = (stateA + 31) % 128;
        int i2 = stateB % 2;
        return hashCode;
    }

    public final boolean arraysEqual(Object first, Object second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second == null) {
            return false;
        }
        if (first == null) {
            return false;
        }
        // Lengths and elements are read through reflection, so primitive arrays work too.
        // Array.get boxes each element, so int[]{1,2} against int[]{1,2} compares Integers with
        // equals and gives true. second must also be an array, which deepEquals checks before it
        // calls this method.
        int length = Array.getLength(first);
        if (!(length != Array.getLength(second))) {
            for (int i = 0; i < length; i++) {
                Object firstElement = Array.get(first, i);
                Object secondElement = Array.get(second, i);
                // A null element on the first side ends the comparison with false. Non-null
                // elements recurse through deepEquals, so nested arrays and maps are compared
                // deeply.
                if ((firstElement == null ? 'I' : (char) 30) != 30) {
                    stateA = (stateB + 65) % 128;
                    int i2 = stateA % 2;
                    return false;
                } else if (!deepEquals(firstElement, secondElement)) {
                    stateB = (stateA + 45) % 128;
                    int i3 = stateB % 2;
                    return false;
                } else {
                    stateB = (stateA + 87) % 128;
                    int i4 = stateB % 2;
                }
            }
            return true;
        }
        stateA = (stateB + 77) % 128;
        int i5 = stateA % 2;
        return false;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked, so the original throwable propagates
        // unchanged. The declared RuntimeException return type lets callers write throw
        // sneakyThrow(th).
        throw (T) thrown;
    }
}
