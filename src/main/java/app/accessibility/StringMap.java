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
    public static final Logger emptySentinel = new TagLogger();

    static {
        stateB = 1;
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

    public Map entries;

    public StringMap(Map map, TreeNode treeNode) {
        if (map == null) {
            throw new NullPointerException(decodeString(true, new int[]{}, null).intern());
        } else {
            this.entries = map;
            if (treeNode != null) {
                new WeakReference(treeNode);
            }
        }
    }

    // Rebuilds a string from a slice of charData: optional bit mask, rotation, reversal and shift.
    public static String decodeString(boolean z, int[] iArr, String str) {
        try {
            byte[] bytes = (byte[]) (str != null ? str.getBytes("") : str);
            int i = iArr[0];
            int i2 = iArr[1];
            int i3 = iArr[2];
            int i4 = iArr[3];
            char[] cArr = charData;
            char[] cArr2 = new char[i2];
            System.arraycopy(cArr, i, cArr2, 0, i2);
            if (bytes != null) {
                char[] cArr3 = new char[i2];
                char c = 0;
                for (int i5 = 0; i5 < i2; i5++) {
                    stateA = (stateB + 45) % 128;
                    int i6 = stateA % 2;
                    if (bytes[i5] != 1) {
                        cArr3[i5] = (char) ((cArr2[i5] << 1) - c);
                    } else {
                        cArr3[i5] = (char) ((cArr2[i5] << 1) + 1 - c);
                    }
                    c = cArr3[i5];
                }
                cArr2 = cArr3;
            }
            if (i4 > 0) {
                stateA = (stateB + 97) % 128;
                int i7 = stateA % 2;
                char[] cArr4 = new char[i2];
                System.arraycopy(cArr2, 0, cArr4, 0, i2);
                System.arraycopy(cArr4, 0, cArr2, i2 - i4, i4);
                System.arraycopy(cArr4, i4, cArr2, 0, i2 - i4);
            }
            if (z) {
                char[] cArr5 = new char[i2];
                int i8 = 0;
                while (i8 < i2) {
                    cArr5[i8] = cArr2[(i2 - i8) - 1];
                    i8++;
                }
                stateA = (stateB + 53) % 128;
                int i9 = stateA % 2;
                cArr2 = cArr5;
            }
            if (i3 > 0) {
                for (int i10 = 0; i10 < i2; i10++) {
                    stateB = (stateA + 27) % 128;
                    int i11 = stateB % 2;
                    cArr2[i10] = (char) (cArr2[i10] - iArr[2]);
                }
            }
            return new String(cArr2);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Set<String> keys() {
        stateA = (stateB + 87) % 128;
        if ((stateA % 2 != 0 ? (char) 0 : 1) != 1) {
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
    public final List<TreeNode> children(String str) {
        stateA = (stateB + 75) % 128;
        int i = stateA % 2;
        Logger logger = emptySentinel;
        decodeString(false, new int[]{}, "").intern();
        logger.debug();
        if (str != null) {
            List<TreeNode> list = (List) this.entries.get(str);
            stateB = (stateA + 81) % 128;
            if (!(stateB % 2 == 0)) {
                return list;
            }
            throw null;
        }
        throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final boolean hasKey(String str) {
        stateA = (stateB + 113) % 128;
        if (stateA % 2 != 0) {
            this.entries.containsKey(str);
            return this.entries.get(str) != null;
        } else if (this.entries.containsKey(str)) {
            if (this.entries.get(str) != null) {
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
    public final String getString(String str) {
        stateA = (stateB + 59) % 128;
        if (stateA % 2 != 0) {
            Logger instance = emptySentinel;
            decodeString(false, new int[]{}, "").intern();
            instance.debug();
            if (str == null) {
                throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
            }
        } else {
            Logger instance2 = emptySentinel;
            decodeString(true, new int[]{}, "").intern();
            instance2.debug();
            if (str == null) {
                throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
            }
        }
        Object obj = this.entries.get(str);
        if ((obj != null ? '#' : 22) != '#') {
            stateA = (stateB + 125) % 128;
            if (stateA % 2 == 0) {
                return null;
            }
            throw null;
        } else if ((obj instanceof String ? 'A' : 25) != 'A') {
            return String.valueOf(obj);
        } else {
            stateB = (stateA + 57) % 128;
            int i = stateB % 2;
            return (String) obj;
        }
    }

    @Override
    public final List<String> getList(String str) {
        stateB = (stateA + 89) % 128;
        int i = stateB % 2;
        Logger logger = emptySentinel;
        decodeString(false, new int[]{}, "").intern();
        logger.debug();
        if (str != null) {
            List<String> list = (List) this.entries.get(str);
            stateB = (stateA + 113) % 128;
            int i2 = stateB % 2;
            return list;
        }
        throw new NullPointerException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj == this ? 'S' : '=') != '=') {
            stateB = (stateA + 73) % 128;
            return true;
        } else if (!(obj instanceof StringMap)) {
            return false;
        } else {
            StringMap stringMap = (StringMap) obj;
            boolean mapsEqual = mapsEqual(this.entries, stringMap.entries);
            stateA = (stateB + 87) % 128;
            if (stateA % 2 != 0) {
                return mapsEqual;
            }
            return mapsEqual;
        }
    }

    public final boolean deepEquals(Object obj, Object obj2) {
        stateB = (stateA + 111) % 128;
        int i = stateB % 2;
        if (!((obj.getClass().isArray() ? (char) 0 : '*') == '*' || !obj2.getClass().isArray())) {
            stateB = (stateA + 51) % 128;
            if (!(stateB % 2 == 0)) {
                return arraysEqual(obj, obj2);
            }
            return arraysEqual(obj, obj2);
        }
        if (obj instanceof Map) {
            stateA = (stateB + 67) % 128;
            int i2 = stateA % 2;
            if (obj2 instanceof Map) {
                return mapsEqual((Map) obj, (Map) obj2);
            }
        }
        return obj.equals(obj2);
    }

    public final boolean mapsEqual(Map map, Map map2) {
        boolean z;
        boolean z2;
        stateB = (stateA + 33) % 128;
        if (stateB % 2 == 0) {
            try {
                z2 = map == null;
                z = !(map2 == null);
                stateA = (stateB + 60) % 128;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            z2 = map == null;
            z = !(map2 == null);
        }
        if (z2 && !z) {
            return true;
        }
        if (!(map == null) && map2 == null) {
            stateA = (stateB + 115) % 128;
            int i3 = stateA % 2;
            return false;
        }
        if (!(!(map == null))) {
            return false;
        }
        if (map.size() != map2.size()) {
            return false;
        }
        try {
            for (Object next : map.keySet()) {
                Object obj = map.get(next);
                Object obj2 = map2.get(next);
                if (obj2 != null) {
                    if (!deepEquals(obj, obj2)) {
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
        int hashCode = this.entries.hashCode();
        stateB = (stateA + 31) % 128;
        int i2 = stateB % 2;
        return hashCode;
    }

    public final boolean arraysEqual(Object array, Object array2) {
        if (array == null && array2 == null) {
            return true;
        }
        if (array != null && array2 == null) {
            return false;
        }
        if (array == null) {
            return false;
        }
        int length = Array.getLength(array);
        if (!(length != Array.getLength(array2))) {
            for (int i = 0; i < length; i++) {
                Object obj = Array.get(array, i);
                Object obj2 = Array.get(array2, i);
                if ((obj == null ? 'I' : (char) 30) != 30) {
                    stateA = (stateB + 65) % 128;
                    int i2 = stateA % 2;
                    return false;
                } else if (!deepEquals(obj, obj2)) {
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
        throw (T) thrown;
    }
}
