/*
 * Subclasses gc with a single mc field, items, which starts as dd.e; its field array names
 * TimeRangeMessage.class. ResultMessage in turn names this class, giving the nesting
 * ResultMessage, then TimeRangeListMessage, then TimeRangeMessage.
 */
package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.dd;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ed;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.mc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.re;

public final class TimeRangeListMessage extends gc {
    private static final TimeRangeListMessage DEFAULT_INSTANCE = new TimeRangeListMessage();

    private mc items =
            dd.e;

    static {
        gc.d(TimeRangeListMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object i(int action, gc input) {

        // Action 1 returns byte 1, 3 the ed description, 4 a new instance, 5 an re and 6 the
        // default instance; anything else returns null.
        switch (action - 1) {
            case 0:
                return (byte) 1;

            case 2:


                Object[] pattern = {
                        "",
                        TimeRangeMessage.class
                };


                return new ed(DEFAULT_INSTANCE, "", pattern);

            case 3:

                return new TimeRangeListMessage();

            case 4:

                return new re(DEFAULT_INSTANCE);

            case 5:

                return DEFAULT_INSTANCE;

            default:

                return null;
        }
    }
}
