package k2;

import q2.Provider;

/**
 * The value of provider, fetched on the first get() only; later calls return the same value.
 */
public class Memoized implements Provider {
    private static final Object UNSET = new Object();
    private volatile Object value = UNSET;
    private volatile Provider provider;

    public Memoized(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Object get() {
        Object result = value;
        if (result == UNSET) {
            synchronized (this) {
                result = value;
                if (result == UNSET) {
                    result = provider.get();
                    value = result;
                    // The provider is not needed once the value is kept.
                    provider = null;
                }
            }
        }
        return result;
    }
}
