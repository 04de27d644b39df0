package app.activity;

import com.google.firebase.encoders.EncodingException;

/**
 * The encoder TransportLogger's writer falls back to for a class with no encoder: it fails.
 */
public final class e_2 implements m2.d {
    public static final e_2 INSTANCE = new e_2();

    @Override
    public void a(Object value, Object context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
