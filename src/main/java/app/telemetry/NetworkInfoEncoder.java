/*
 * Encodes network info for the Firebase encoders as two fields written in order, networkType then
 * mobileSubtype, both read from the object.
 */
package app.telemetry;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

public final class NetworkInfoEncoder implements ObjectEncoder {
    public static final NetworkInfoEncoder INSTANCE;
    public static final FieldDescriptor MOBILE_SUBTYPE_KEY;
    public static final FieldDescriptor NETWORK_TYPE_KEY;

    static {
        INSTANCE = new NetworkInfoEncoder();
        // These strings are the encoded key names, so changing one changes the output.
        NETWORK_TYPE_KEY = FieldDescriptor.of("networkType");
        MOBILE_SUBTYPE_KEY = FieldDescriptor.of("mobileSubtype");
    }

    /**
     * The input must be a NetworkInfo, or the first cast throws ClassCastException and nothing is
     * written.
     */
    @Override
    public final void encode(Object obj, Object context) throws IOException {
        ((ObjectEncoderContext) context).add(NETWORK_TYPE_KEY, ((NetworkInfo) ((NetworkInfoBase) obj)).networkType);
        ((ObjectEncoderContext) context).add(MOBILE_SUBTYPE_KEY, ((NetworkInfo) ((NetworkInfoBase) obj)).mobileSubtype);
    }
}
