package app.util;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Writes a logged event as protobuf fields to out (the logging code names it ModelCatalog). The
 * field descriptors carry no tags, so each added field takes the next number; a repeated value
 * repeats its number. Text and bytes are length-delimited, numbers and booleans varints, doubles
 * and floats fixed, and any other object a length-delimited message written by its encoder, or
 * by the fallback encoder when it has none.
 */
@SuppressWarnings({"rawtypes", "deprecation"})
public class ModelCatalog implements ObjectEncoderContext {
    private final OutputStream out;
    private final Map encoders;
    private final Map valueEncoders;
    private final Object fallback;
    private int field;

    public ModelCatalog(OutputStream out, Map encoders, Map valueEncoders, Object fallback) {
        this.out = out;
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
    }

    @Override
    public ObjectEncoderContext add(String name, Object value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor descriptor, Object value) throws IOException {
        write(++field, value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor descriptor, float value) throws IOException {
        return add(descriptor, (Object) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor descriptor, double value) throws IOException {
        return add(descriptor, (Object) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor descriptor, int value) throws IOException {
        return add(descriptor, (Object) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor descriptor, long value) throws IOException {
        return add(descriptor, (Object) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor descriptor, boolean value) throws IOException {
        return add(descriptor, (Object) value);
    }

    /** Writes the object's fields into this message, as its encoder gives them. */
    @Override
    public ObjectEncoderContext inline(Object value) throws IOException {
        encoderFor(value).a(value, this);
        return this;
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        throw new EncodingException("nested() is not implemented for protobuf encoding.");
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor descriptor) throws IOException {
        throw new EncodingException("nested() is not implemented for protobuf encoding.");
    }

    private void write(int tag, Object value) throws IOException {
        if (value == null) {
            return;
        }
        if (value instanceof CharSequence) {
            bytes(tag, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            bytes(tag, (byte[]) value);
        } else if (value instanceof Collection) {
            for (Object element : (Collection) value) {
                write(tag, element);
            }
        } else if (value instanceof Double) {
            varint(tag << 3 | 1);
            fixed(Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof Float) {
            varint(tag << 3 | 5);
            fixed(Float.floatToIntBits((Float) value), 4);
        } else if (value instanceof Number) {
            varint(tag << 3);
            varint(((Number) value).longValue());
        } else if (value instanceof Boolean) {
            varint(tag << 3);
            varint((Boolean) value ? 1 : 0);
        } else if (value instanceof Enum) {
            varint(tag << 3);
            varint(((Enum) value).ordinal());
        } else {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            encoderFor(value).a(value, new ModelCatalog(message, encoders, valueEncoders, fallback));
            bytes(tag, message.toByteArray());
        }
    }

    private m2.a_2 encoderFor(Object value) {
        Object encoder = encoders.get(value.getClass());
        return (m2.a_2) (encoder != null ? encoder : fallback);
    }

    private void bytes(int tag, byte[] data) throws IOException {
        varint(tag << 3 | 2);
        varint(data.length);
        out.write(data);
    }

    private void fixed(long bits, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            out.write((int) (bits >>> (8 * i)) & 0xFF);
        }
    }

    private void varint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }
}
