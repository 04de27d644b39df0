package k2;

import q2.Provider;

/**
 * Memoized under the name TransportLogger uses.
 */
public final class o_2 extends Memoized {
    public o_2(Provider provider) {
        super(provider);
    }
}
