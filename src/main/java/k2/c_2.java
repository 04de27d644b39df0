package k2;

/**
 * A component registrar found in the manifest's metadata: kind 0 names it by its class name.
 */
public final class c_2 {
    public final int kind;
    public final String name;

    public c_2(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }
}
