/*
 * Writes a String or Boolean as one bare JSON value through the value context; the type code given
 * at construction picks which.
 */
package json.encode;

import java.io.IOException;

import encoders.TypedEncoder;
import encoders.ValueEncoderContext;

public final class ValueEncoder implements TypedEncoder {

    public static final ValueEncoder STRING_ENCODER = new ValueEncoder(0);
    public static final ValueEncoder BOOLEAN_ENCODER = new ValueEncoder(1);
    /**
     * 0 treats obj as String; any other code treats it as Boolean, so another type throws
     * ClassCastException and a null Boolean throws NullPointerException.
     */
    public final int type;

    public ValueEncoder(int i) {
        this.type = i;
    }

    @Override
    public final void encode(Object obj, ValueEncoderContext valueEncoderContext) throws IOException {
        switch (type) {
            case 0:
                valueEncoderContext.value((String) obj);
                break;
            default:
                valueEncoderContext.value(((Boolean) obj).booleanValue());
                break;
        }
    }
}
