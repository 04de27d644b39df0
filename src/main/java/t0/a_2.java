package t0;

import java.util.Set;

/**
 * The log destination under the name TransportLogger uses: e the standard one, d its encodings.
 */
public final class a_2 extends Formats {
    public static final a_2 e = new a_2();
    public static final Set d = SUPPORTED;
}
