package app.activity;

import app.util.Clock;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * The encoder EncoderRegistry registers for m9: writes its clock's state.
 */
public final class m5 implements m2.d {
    public static final m5 a = new m5();
    private static final FieldDescriptor RUNNING = FieldDescriptor.of("running");
    private static final FieldDescriptor TICKING = FieldDescriptor.of("ticking");

    @Override
    public final void a(Object value, Object context) throws IOException {
        Clock clock = ((m9) value).clock;
        ((ObjectEncoderContext) context).add(RUNNING, clock.running).add(TICKING, clock.ticking);
    }
}
