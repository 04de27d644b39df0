/*
 * Subclasses gc holding kind, flags, label and an untyped value, with a shared default instance
 * registered at class load. Its i method answers the same action numbers as the sibling types and
 * builds an re around the default instance for action 5.
 */
package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ed;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.re;

public final class ResultMessage extends gc {
    private static final ResultMessage DEFAULT_INSTANCE = new ResultMessage();

    private int kind = 0;
    private int flags;
    private String label = "";
    /**
     * Typed as Object; the field array built in i names TimeRangeListMessage.class as the only
     * class it lists.
     */
    private Object value;

    static {
        gc.d(ResultMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object i(int action, gc input) {

        switch (action - 1) {
            case 0:
                return (byte) 1;

            case 2:



                Object[] program = {
                        "",
                        "",
                        "",
                        "",
                        TimeRangeListMessage.class
                };
                ed desc = new ed(DEFAULT_INSTANCE, "", program);

                return desc;

            case 3:

                return new ResultMessage();

            case 4:

                return new re(DEFAULT_INSTANCE);

            case 5:

                return DEFAULT_INSTANCE;

            default:

                return null;
        }
    }
}
