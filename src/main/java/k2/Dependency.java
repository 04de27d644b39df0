package k2;

/**
 * What a component needs: type, how it is injected (kind 0 is direct) and how many (mode 2 is
 * the set of all providers).
 */
public final class Dependency {
    public final Class type;
    public final int kind;
    public final int mode;

    public Dependency(Class type, int mode, int kind) {
        this.type = type;
        this.mode = mode;
        this.kind = kind;
    }

    /** The interface depended on (the name the component builder reads). */
    public Class getInterfaceClass() {
        return type;
    }
}
