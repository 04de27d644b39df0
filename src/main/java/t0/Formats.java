package t0;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import s0.Encoding;

/**
 * A log destination; DEFAULT is the standard one, which takes the SUPPORTED encodings.
 */
public class Formats {
    public static final Set SUPPORTED;
    public static final Formats DEFAULT = new Formats();

    static {
        HashSet set = new HashSet();
        set.add(new Encoding("proto"));
        set.add(new Encoding("json"));
        SUPPORTED = Collections.unmodifiableSet(set);
    }

    /** The encodings this destination takes. */
    public Set getSupportedEncodings() {
        return SUPPORTED;
    }
}
