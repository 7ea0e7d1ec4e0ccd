/*
 * Reports whether a dotted class-method-suffix key occurs in the current thread's stack trace, and
 * caches each answer in a static map shared by all callers. verify delegates to checkCaller and
 * returns its result unchanged. checkCaller requires non-null arguments and joins them into the
 * key. It then either reuses the cached Boolean or scans the frames and stores the outcome. Every
 * method also rewrites the static position and counter fields from each other modulo 128.
 */
package app.accessibility;

import java.util.HashMap;
import java.util.Map;

public final class CallerChecker {

    /**
     * The constructor ignores its marker argument, and every member used here is static.
     */
    public static final Helper HELPER = new Helper((byte) 0);
    /**
     * Maps each joined key to its scan outcome; no shown code removes entries, so each key is
     * scanned at most once.
     */
    public static final Map<String, Boolean> verified = new HashMap<>();

    public static final class Helper {
        public static int position;
        public static int counter = 1;
        public static int[] table = {};

        public Helper(byte marker) {
        }

        /**
         * Every path returns checkCaller's answer; the parity tests only move position and
         * counter, e.g. position 0 gives counter 75, which is odd, so position becomes (75 + 79) %
         * 128 = 26.
         */
        public static boolean verify(String className, String methodName, String suffix) {
            int next = position + 75;
            counter = next % 128;
            char branch = 26;
            if (next % 2 == 0) {
                branch = 'F';
            }
            boolean checkCaller = Helper.checkCaller(className, methodName, suffix);
            if (branch != 26) {
                position = (counter + 23) % 128;
                return checkCaller;
            }
            int next2 = counter + 79;
            position = next2 % 128;
            if (next2 % 2 == 0) {
                return checkCaller;
            }
            return checkCaller;
        }

        // Unpacks two chars per int and decodes them four at a time with a copy of the table.
        public static String unpackString(int[] packed, int length) {
            int word;
            int next = counter + 83;
            char[] block;
            char[] result;
            int[] key;
            int index;
            position = next % 128;
            // The parity of counter + 83 picks the layout: even allocates twice packed.length
            // chars and starts at index 0, odd allocates half and starts at index 1.
            if (next % 2 == 0) {
                result = new char[(packed.length << 1)];
                key = (int[]) table.clone();
                index = 0;
                block = new char[4];
            } else {
                result = new char[(packed.length >>> 1)];
                key = (int[]) table.clone();
                index = 1;
                block = new char[5];
            }
            // Each pass consumes two ints, so index + 1 must stay within packed.
            while ((index < packed.length ? '1' : 'N') != 'N') {
                position = (counter + 73) % 128;
                word = packed[index];
                // The high 16 bits and then the low 16 bits of each int give two chars.
                block[0] = (char) (word >> 16);
                block[1] = (char) word;
                word = packed[index + 1];
                block[2] = (char) (word >> 16);
                block[3] = (char) word;
                // The four chars are read back from block after n1 runs on it with the cloned key,
                // so the shared table is not handed over.
                f.b.k.q.i.n1(block, key, false);
                // Two chars per int puts int index i at char offset 2i, e.g. index 2 fills chars 4
                // to 7.
                int offset = index << 1;
                result[offset] = block[0];
                result[offset + 1] = block[1];
                result[offset + 2] = block[2];
                result[offset + 3] = block[3];
                index += 2;
                counter = (position + 43) % 128;
            }
            // Only the first length chars are kept, and length may not exceed result.length.
            return new String(result, 0, length);
        }

        // Looks for "class.method.suffix" in the current stack trace; results are cached per key.
        public static boolean checkCaller(String className, String methodName, String suffix) {
            // Kotlin's intrinsic throws if a parameter is null, naming it with the unpacked
            // string.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(className, unpackString(new int[0], 11).intern());
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(methodName, unpackString(new int[0], 9).intern());
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(suffix, unpackString(new int[0], 8).intern());
            // For example "Foo", "run" and "x" give the key "Foo.run.x".
            StringBuilder sb = new StringBuilder();
            sb.append(className);
            sb.append('.');
            sb.append(methodName);
            sb.append('.');
            sb.append(suffix);
            String key = sb.toString();
            boolean containsKey = verified.containsKey(key);
            boolean found = true;
            if (containsKey) {
                Boolean bool = verified.get(key);
                // A stored null cannot become a boolean, so both parity branches end in an
                // exception.
                if ((bool == null ? (char) 14 : 4) != 4) {
                    position = (counter + 9) % 128;
                    if ((counter + 9) % 2 != 0) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
                found = bool;
            } else {
                try {
                    Thread currentThread = Thread.currentThread();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(currentThread, unpackString(new int[0], 22).intern());
                    // The trace is scanned from index 0, and the first frame whose text contains
                    // the key, compared case-sensitively, stops the loop.
                    StackTraceElement[] stackTrace = currentThread.getStackTrace();
                    int length = stackTrace.length;
                    counter = (position + 87) % 128;
                    found = false;
                    for (int index = 0; index < length; index++) {
                        position = (counter + 85) % 128;
                        // Both branches run the same containment test and differ only in the
                        // string passed to the null check.
                        if (!((counter + 85) % 2 == 0)) {
                            String frame = stackTrace[index].toString();
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(frame, unpackString(new int[0], 72).intern());
                            if (kotlin.text.StringsKt.contains(frame, key, false)) {
                                found = true;
                                break;
                            }
                        } else {
                            String frame = stackTrace[index].toString();
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(frame, unpackString(new int[0], 14).intern());
                            if (kotlin.text.StringsKt.contains(frame, key, false)) {
                                found = true;
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure during the scan is logged and counts as not found, and that
                    // false is cached like a real result.
                    ErrorLogger.printError(e);
                    found = false;
                }
                verified.put(key, found);
            }
            // Both returns give found, so the parity test only moves position.
            position = (counter + 115) % 128;
            if ((counter + 115) % 2 == 0) {
                return found;
            }
            return found;
        }
    }
}
