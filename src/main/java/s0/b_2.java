package s0;

/**
 * Encoding under the name TransportLogger uses.
 */
public final class b_2 extends Encoding {
    public b_2(String name) {
        super(name);
    }
}
