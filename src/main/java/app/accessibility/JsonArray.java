package app.accessibility;

import app.text.cipher.CharDecoder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class JsonArray implements Iterable<Object>
{

    // Rolling counters; their parity picks the branch taken in the methods below.
    public static int seed;
    public static int mark = 1;

    public final ArrayList<Object> values;

    public static String decodeString(String encoded) {
        int counter = seed;
        mark = (counter + 109) % 128;
        counter += 51;
        mark = counter % 128;
        char[] chars = encoded.toCharArray();
        seed = (mark + 7) % 128;

        char[] decoded = new char[chars.length];
        char[] pair = new char[2];

        for (int i = 0; (i < chars.length ? 'J' : 18) == 74; i += 2) {
            mark = (seed + 31) % 128;
            pair[0] = chars[i];
            pair[1] = chars[i + 1];
            CharDecoder.decodePair(pair, '\ud6fa', '\u1167', '\uebd7', '\uca7e');
            decoded[i] = pair[0];
            decoded[i + 1] = pair[1];
        }

        // The first decoded char holds the length of the text that follows.
        return new String(decoded, 1, decoded[0]);
    }

    public final Writer writeTo(Writer writer, int indentFactor, int indent) {
        int step = seed + 31;
        mark = step % 128;
        boolean primary = step % 2 != 0;
        try {
            int arraySize = this.values.size();
            boolean singleValue;
            boolean needsComma;
            if (primary) {
                writer.write(91);
                singleValue = arraySize == 1;
                needsComma = false;
            } else {
                writer.write(91);
                singleValue = arraySize == 1;
                needsComma = false;
            }

            if (singleValue) {
                step = seed + 39;
                mark = step % 128;
                boolean secondElement = step % 2 == 0;
                try {
                    JsonObject.writeValue(writer, secondElement ? this.values.get(0) : this.values.get(0), indentFactor, indent);
                } catch (Exception e) {
                    throw new JsonException(decodeString("").intern(), e);
                }
            } else if (arraySize != 0) {
                step = mark + 29;
                seed = step % 128;
                int newIndent = indent + indentFactor;

                for (int i = 0; i < arraySize; i++) {
                    if (needsComma) {
                        writer.write(44);
                    }

                    if (indentFactor > 0) {
                        step = mark + 109;
                        seed = step % 128;
                        if (step % 2 != 0) {
                            writer.write(10);
                        } else {
                            writer.write(10);
                        }
                    }

                    JsonObject.indent(writer, newIndent);

                    try {
                        JsonObject.writeValue(writer, this.values.get(i), indentFactor, newIndent);
                    } catch (Exception e) {
                        throw new JsonException(decodeString("").intern() + i, e);
                    }

                    step = seed + 73;
                    mark = step % 128;
                    needsComma = true;
                }

                if (indentFactor > 0) {
                    writer.write(10);
                }

                JsonObject.indent(writer, indent);
            }

            writer.write(93);
            step = seed + 93;
            mark = step % 128;
            return writer;
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public final String toJsonString() {
        StringWriter writer = new StringWriter();
        synchronized(writer.getBuffer()) {
            this.writeTo(writer, 0, 0);
           return writer.toString();
        }
    }

    @Override
    public final Iterator<Object> iterator() {
        mark = (seed + 85) % 128;
        Iterator<Object> iterator = this.values.iterator();
        mark = (seed + 51) % 128;
        return iterator;
    }

    @Override
    public final String toString() {
        int step = seed + 1;
        mark = step % 128;
        boolean direct = step % 2 != 0;

        String json;
        try {
            if (direct) {
                return this.toJsonString();
            }

            json = this.toJsonString();
        } catch (Exception e) {
            return null;
        }

        try {
            mark = (seed + 23) % 128;
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    public JsonArray() {
        this.values = new ArrayList();
    }

    public JsonArray(JsonTokener x) {
        this();
        if (x.nextClean() != '[') {
            String message = decodeString("").intern();
            throw new JsonException(new StringBuilder(message).append(x.toString()).toString());
        } else {
            char next = x.nextClean();
            if (next == 0) {
                String message = decodeString("").intern();
                throw new JsonException(new StringBuilder(message).append(x.toString()).toString());
            } else if (next != ']') {
                x.back();

                while(true) {
                    if (x.nextClean() == ',') {
                        x.back();
                        this.values.add(JsonObject.NULL);
                    } else {
                        x.back();
                        this.values.add(x.nextValue());
                    }

                    switch(x.nextClean()) {
                        case '\u0000':
                            String endMessage = decodeString("").intern();
                            throw new JsonException(new StringBuilder(endMessage).append(x.toString()).toString());
                        case ',':
                            next = x.nextClean();
                            if (next == 0) {
                                String message = decodeString("").intern();
                                throw new JsonException(new StringBuilder(message).append(x.toString()).toString());
                            } else if (next == ']') {
                                return;
                            }

                            x.back();
                            break;
                        case ']':
                            return;
                        default:
                            String message = decodeString("").intern();
                            throw new JsonException(new StringBuilder(message).append(x.toString()).toString());
                    }
                }
            }
        }

    }

    public JsonArray(Object array) {
        this();
        if (array.getClass().isArray()) {
            int length = Array.getLength(array);
            this.values.ensureCapacity(length);

            for(int i = 0; i < length; ++i) {
                Object value = JsonObject.wrap(Array.get(array, i));
                JsonObject.testValidity(value);
                this.values.add(value);
            }

        } else {
            throw new JsonException(decodeString("").intern());
        }
    }

    public JsonArray(Collection<?> collection) {
        if (collection == null) {
            this.values = new ArrayList();
        } else {
            this.values = new ArrayList(collection.size());
            for (Object item : collection) {
                this.values.add(JsonObject.wrap(item));
            }
        }

    }
}
