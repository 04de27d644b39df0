/*
 * Subclasses gc holding two long fields, startMillis and endMillis, plus flags, with a shared
 * default instance registered at class load; i dispatches on action as the sibling types do.
 */
package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ed;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.re;

public final class TimeRangeMessage extends gc {
    private static final TimeRangeMessage DEFAULT_INSTANCE = new TimeRangeMessage();

    /**
     * Both longs are 0 in a fresh instance, which is also the state of DEFAULT_INSTANCE.
     */
    private long startMillis;

    private long endMillis;

    private int flags;

    static {
        gc.d(TimeRangeMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object i(int action, gc input) {

        switch (action - 1) {
            case 0:
                return (byte) 1;

            case 2:


                // Three entries and no Class object, unlike the list types, whose arrays name an
                // element class.
                Object[] pattern = {
                        "",
                        "",
                        ""
                };


                return new ed(DEFAULT_INSTANCE, "", pattern);

            case 3:

                return new TimeRangeMessage();

            case 4:

                return new re(DEFAULT_INSTANCE);

            case 5:

                return DEFAULT_INSTANCE;

            default:

                return null;
        }
    }
}
