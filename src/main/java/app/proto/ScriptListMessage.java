/*
 * Subclasses gc with one mc list field, items, which starts as dd.e; the field array built for
 * action 3 names ScriptInfoMessage.class. Its i method builds a MessageBuilder for action 5 and a
 * fresh instance for action 4, and returns the shared default instance for action 6.
 */
package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.dd;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ed;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.mc;

public final class ScriptListMessage extends gc {
    private static final ScriptListMessage DEFAULT_INSTANCE = new ScriptListMessage();

    private mc items =
            dd.e;

    static {
        // Registration happens once at class load, so every caller of i shares the same
        // DEFAULT_INSTANCE.
        gc.d(ScriptListMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object i(int action, gc input) {

        switch (action - 1) {
            case 0:
                return (byte) 1;

            case 2:
                Object[] info = {
                        "",
                        ScriptInfoMessage.class
                };

                return new ed(DEFAULT_INSTANCE, "", info);

            case 3:

                return new ScriptListMessage();

            case 4:

                return new MessageBuilder(DEFAULT_INSTANCE);

            case 5:

                return DEFAULT_INSTANCE;

            default:

                return null;
        }
    }
}
