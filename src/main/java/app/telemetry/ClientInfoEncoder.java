/*
 * Encodes client info for the Firebase encoders as two fields written through the context.
 * clientType is always ClientType.ANDROID_FIREBASE, and androidClientInfo is taken from the
 * object.
 */
package app.telemetry;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

public final class ClientInfoEncoder implements ObjectEncoder {
    public static final FieldDescriptor ANDROID_CLIENT_INFO_KEY;
    public static final FieldDescriptor CLIENT_TYPE_KEY;
    public static final ClientInfoEncoder INSTANCE;

    static {
        INSTANCE = new ClientInfoEncoder();
        CLIENT_TYPE_KEY = FieldDescriptor.of("clientType");
        ANDROID_CLIENT_INFO_KEY = FieldDescriptor.of("androidClientInfo");
    }

    @Override
    public final void encode(Object obj, Object context) throws IOException {
        // The input must be a ClientInfo, or the cast throws ClassCastException. The getClass()
        // call below throws NullPointerException on null input before anything is written.
        ClientInfoBase clientInfoBase = (ClientInfoBase) obj;
        ((ClientInfo) clientInfoBase).getClass();
        ((ObjectEncoderContext) context).add(CLIENT_TYPE_KEY, ClientType.ANDROID_FIREBASE);
        ((ObjectEncoderContext) context).add(ANDROID_CLIENT_INFO_KEY, ((ClientInfo) clientInfoBase).androidClientInfo);
    }
}
