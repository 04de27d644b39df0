/*
 * Writes Java values as JSON through android.util.JsonWriter, acting both as the object context
 * encoders add fields to and as the value context for scalar encoders. wrappedValue tries types in
 * a fixed order: null, Number, arrays, Collection, Map, registered object encoder, registered
 * value encoder, Enum, and finally the fallback encoder. Object encoders call add, which comes
 * back through wrappedField and wrappedValue, so nested values recurse. ignoreNullValues decides
 * whether null fields are left out or written as null.
 */
package json.encode;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import encoders.BiConsumerStub;
import com.google.firebase.encoders.EncodingException;
import encoders.FieldDescriptor;
import encoders.ObjectEncoderContext;
import encoders.TypedEncoder;
import encoders.ValueEncoderContext;

public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {

    public final BiConsumerStub fallbackEncoder;
    public final boolean ignoreNullValues;
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final JsonWriter writer;
    /**
     * Always true in this class, so checkOpen never throws here.
     */
    public final boolean valid = true;

    public JsonValueWriter(Writer writer, Map map, Map map2, BiConsumerStub fallbackEncoder, boolean ignoreNullValues) {
        this.writer = new JsonWriter(writer);
        this.objectEncoders = map;
        this.valueEncoders = map2;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public final void checkOpen() {
        if (!valid) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }

    /**
     * Order decides the outcome. A HashMap subclass with its own object encoder is still written
     * as a plain JSON object, because the Map check comes first.
     */
    public final JsonValueWriter wrappedValue(Object obj) throws IOException {
        JsonWriter jsonWriter = writer;
        if (obj == null) {
            jsonWriter.nullValue();
            return this;
        }
        if (obj instanceof Number) {
            jsonWriter.value((Number) obj);
            return this;
        }
        // A byte[] becomes one Base64 string rather than an array; flag 2 is Base64.NO_WRAP, so
        // the string has no line breaks.
        if (obj.getClass().isArray()) {
            if (obj instanceof byte[]) {
                byte[] bArr = (byte[]) obj;
                checkOpen();
                jsonWriter.value(Base64.encodeToString(bArr, 2));
                return this;
            }
            jsonWriter.beginArray();
            int i = 0;
            if (obj instanceof int[]) {
                int[] iArr = (int[]) obj;
                int length = iArr.length;
                while (i < length) {
                    jsonWriter.value(iArr[i]);
                    i++;
                }
            } else if (obj instanceof long[]) {
                long[] jArr = (long[]) obj;
                int length2 = jArr.length;
                while (i < length2) {
                    long j = jArr[i];
                    checkOpen();
                    jsonWriter.value(j);
                    i++;
                }
            } else if (obj instanceof double[]) {
                double[] dArr = (double[]) obj;
                int length3 = dArr.length;
                while (i < length3) {
                    jsonWriter.value(dArr[i]);
                    i++;
                }
            } else if (obj instanceof boolean[]) {
                boolean[] zArr = (boolean[]) obj;
                int length4 = zArr.length;
                while (i < length4) {
                    jsonWriter.value(zArr[i]);
                    i++;
                }
            } else if (obj instanceof Number[]) {
                // Elements of Number[] and Object[] recurse, so null elements become JSON null and
                // nested collections nest.
                Number[] numberArr = (Number[]) obj;
                int length5 = numberArr.length;
                while (i < length5) {
                    wrappedValue(numberArr[i]);
                    i++;
                }
            } else {
                Object[] objArr = (Object[]) obj;
                int length6 = objArr.length;
                while (i < length6) {
                    wrappedValue(objArr[i]);
                    i++;
                }
            }
            jsonWriter.endArray();
            return this;
        }
        // Elements are written in iterator order.
        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;
            jsonWriter.beginArray();
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                wrappedValue(it.next());
            }
            jsonWriter.endArray();
            return this;
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            jsonWriter.beginObject();
            // Keys must be Strings. A non-String key fails the cast, which becomes an
            // EncodingException naming the key and its type.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                try {
                    wrappedField(entry.getValue(), (String) key);
                } catch (ClassCastException e) {
                    String strFormat = String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass());
                    throw new EncodingException(strFormat, e);
                }
            }
            jsonWriter.endObject();
            return this;
        }
        // Looked up by exact runtime class, so a subclass of a registered class does not match.
        // Whatever the encoder adds is wrapped in braces.
        BiConsumerStub objectEncoder = (BiConsumerStub) objectEncoders.get(obj.getClass());
        if (objectEncoder != null) {
            jsonWriter.beginObject();
            objectEncoder.encode(obj, this);
            jsonWriter.endObject();
            return this;
        }
        // Value encoders write a bare value with no surrounding object.
        TypedEncoder typedEncoder = (TypedEncoder) valueEncoders.get(obj.getClass());
        if (typedEncoder != null) {
            typedEncoder.encode(obj, this);
            return this;
        }
        if (obj instanceof Enum) {
            String name = ((Enum) obj).name();
            checkOpen();
            jsonWriter.value(name);
            return this;
        }
        // The fallback gets an already-opened object. With FallbackEncoder it throws before
        // endObject is reached.
        jsonWriter.beginObject();
        BiConsumerStub biConsumerStub = fallbackEncoder;
        biConsumerStub.encode(obj, this);
        jsonWriter.endObject();
        return this;
    }

    public final JsonValueWriter wrappedField(Object obj, String str) throws IOException {
        // When nulls are ignored, a null value drops the field name as well; otherwise the name is
        // written followed by null.
        if (ignoreNullValues) {
            if (obj == null) {
                return this;
            }
            checkOpen();
            writer.name(str);
            wrappedValue(obj);
            return this;
        }
        checkOpen();
        writer.name(str);
        if (obj == null) {
            writer.nullValue();
            return this;
        }
        wrappedValue(obj);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, Object obj) throws IOException {
        wrappedField(obj, fieldDescriptor.name);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, long j) throws IOException {
        String str = fieldDescriptor.name;
        checkOpen();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(str);
        checkOpen();
        jsonWriter.value(j);
        return this;
    }

    @Override
    public final ValueEncoderContext value(String str) throws IOException {
        checkOpen();
        writer.value(str);
        return this;
    }

    @Override
    public final ValueEncoderContext value(boolean z) throws IOException {
        checkOpen();
        writer.value(z);
        return this;
    }
}
